// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

/** Mod-bus event: when each entity type may spawn naturally (into {@link SpawnPlacements}). */
public class RegisterSpawnPlacementsEvent extends Event {

    /** How a registration combines with one already made for the type. */
    public enum Operation {
        REPLACE
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // Passes on only the type and predicate, while NeoForge also keeps the placement type,
        // heightmap and operation.
        SpawnPlacements.register(entityType, predicate);
    }
}
