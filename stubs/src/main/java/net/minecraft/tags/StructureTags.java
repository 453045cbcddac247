// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** The structure tags the mod names, each under minecraft:<lower-case name>. */
public final class StructureTags {
    private StructureTags() {
    }

    public static final TagKey<Structure> EYE_OF_ENDER_LOCATED = create("eye_of_ender_located");
    public static final TagKey<Structure> ON_OCEAN_EXPLORER_MAPS = create("on_ocean_explorer_maps");
    public static final TagKey<Structure> ON_WOODLAND_EXPLORER_MAPS = create("on_woodland_explorer_maps");
    public static final TagKey<Structure> RUINED_PORTAL = create("ruined_portal");
    public static final TagKey<Structure> VILLAGE = create("village");

    private static TagKey<Structure> create(String name) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
