// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The kinds of point of interest the mod asks about. */
public final class PoiTypes {
    private PoiTypes() {
    }

    public static final ResourceKey<PoiType> MEETING =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace("meeting"));
}
