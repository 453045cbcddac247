package com.galriria.supesmod.power;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Visual-only lightning that strikes around players inside either speedforce dimension.
 */
public final class SpeedforceStorm {
    private SpeedforceStorm() {}

    /** A dimension key in the mod's namespace. */
    private static ResourceKey<Level> realm(String path) {
        // Both speedforce dimensions live in the "galriria" namespace.
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("galriria", path));
    }

    private static final ResourceKey<Level> GOLD = realm("speedforce");
    private static final ResourceKey<Level> RED = realm("negative_speedforce");

    /** One chance in this many, per tick, of a bolt. */
    private static final int CHANCE = 80;

    /** Bolts land between NEAR and FAR blocks away from the player. */
    private static final int NEAR = 12;
    private static final int FAR = 40;

    public static boolean inside(Level level) {
        var dim = level.dimension();
        // ResourceKey.create returns interned keys, which lets the dimension be compared with ==.
        return dim == GOLD || dim == RED;
    }

    /** Occasionally strike a harmless bolt at a random spot around the player. */
    public static void tick(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!inside(level)) return;

        // One chance in 80 per tick is about one bolt every 4 seconds on average.
        if (player.getRandom().nextInt(CHANCE) != 0) return;

        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        // The distance falls in [12, 40) blocks from the player.
        double dist = NEAR + player.getRandom().nextDouble() * (FAR - NEAR);
        // The bolt keeps the player's own height; no ground is searched for.
        BlockPos at = BlockPos.containing(player.getX() + Math.cos(angle) * dist,
            player.getY(), player.getZ() + Math.sin(angle) * dist);

        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        // create can return null, in which case nothing strikes.
        if (bolt == null) return;
        bolt.moveTo(Vec3.atBottomCenterOf(at));
        bolt.setVisualOnly(true); // no fire and no damage
        level.addFreshEntity(bolt);
    }
}
