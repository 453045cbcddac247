package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * <b>Vormir, the final price</b>: a high ground over the spawn point where the
 * <b>Soul Altar</b> stands. On the altar the player lays a power or a life and
 * receives the Soul Stone.
 *
 * <p>The altar owns the trade: the price is paid here and the stone is given
 * here.
 */
public final class Vormir {

    /** The cliff's sample point and its height over the surface there. */
    private static final int CLIFF_X = 0;
    private static final int CLIFF_Z = 0;
    private static final int CLIFF_HEIGHT = 56;
    private static final int RADIUS = 24;
    /** How close to the altar a player must stand to make the swap. */
    private static final double ALTAR_RANGE = 6.0D;
    /** How far around the player an offered life may be. */
    private static final double OFFER_RANGE = 8.0D;

    private Vormir() {}

    /**
     * The summit: the surface at the cliff point (never below eight over the
     * build floor) plus the cliff's full height, capped twelve below the build
     * ceiling.
     */
    public static int summitOf(ServerLevel level) {
        // Example: with the build floor at -64 and the surface at 64 at the cliff point, the floor
        // clamp keeps 64. Adding 56 gives 120, which is under the cap of 308 for a ceiling of 320.
        // A surface of 280 would give 336, capped to 308.
        int spawnY = Math.max(level.getMinBuildHeight() + 8, level.getHeight(Heightmap.Types.WORLD_SURFACE, CLIFF_X, CLIFF_Z));
        return Math.min(level.getMaxBuildHeight() - 12, spawnY + CLIFF_HEIGHT);
    }

    /** Where the teleport drops you: the surface at the world spawn, never lower
     *  than two above the build floor. */
    public static BlockPos landingSite(ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        // WORLD_SURFACE gives the block above the highest non-air block, so this is a height a
        // player can stand at.
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, spawn.getX(), spawn.getZ());
        return new BlockPos(spawn.getX(), Math.max(level.getMinBuildHeight() + 2, surface), spawn.getZ());
    }

    /** Powers that can be offered: everything owned except All For One, Lantern and vestige variants. */
    public static List<String> offerablePowers(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        List<String> offerable = new ArrayList<>();
        for (String id : data.ownedPowerIds()) {
            // These are excluded by id even when owned. A power with no variant at all still
            // counts as offerable.
            if (id.equals(Power.ALL_FOR_ONE.id()) || id.equals(Power.LANTERN.id())) continue;
            if ("vestige".equals(data.getVariantFor(id).orElse(""))) continue;
            offerable.add(id);
        }
        return offerable;
    }

    /** Is a Soul Altar near enough to trade at? */
    public static boolean atAltar(ServerPlayer player) {
        return nearestAltar(player) != null;
    }

    /** The altar block close enough to stand before, or null. */
    public static BlockPos nearestAltar(ServerPlayer player) {
        BlockPos centre = player.blockPosition();
        // r is 6, so a 13-block cube around the player is scanned, and its corners reach past 6
        // blocks. The first altar in scan order wins. immutable() is needed because betweenClosed
        // reuses one mutable position.
        int r = (int) Math.ceil(ALTAR_RANGE);
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            if (player.level().getBlockState(pos).is(GalririaBlocks.SOUL_ALTAR.get())) return pos.immutable();
        }
        return null;
    }

    /**
     * Lives that can be offered: the player's own living tame wolves and other
     * living players within {@link #OFFER_RANGE}.
     */
    public static List<net.minecraft.world.entity.LivingEntity> offerableLives(ServerPlayer player) {
        List<net.minecraft.world.entity.LivingEntity> lives = new ArrayList<>();
        net.minecraft.world.phys.AABB near = player.getBoundingBox().inflate(OFFER_RANGE);
        for (net.minecraft.world.entity.animal.Wolf wolf : player.serverLevel().getEntitiesOfClass(
                net.minecraft.world.entity.animal.Wolf.class, near, w -> w.isTame() && w.isOwnedBy(player) && w.isAlive())) {
            lives.add(wolf);
        }
        for (ServerPlayer other : player.serverLevel().getEntitiesOfClass(ServerPlayer.class, near,
                p -> p != player && p.isAlive())) {
            lives.add(other);
        }
        return lives;
    }

    /**
     * Pay the price: lay one power on the altar, or one life. Grants the Soul
     * Stone (into the inventory, or at the player's feet).
     */
    public static boolean pay(ServerPlayer player, String powerId, int lifeEntityId) {
        if (!atAltar(player)) {
            player.displayClientMessage(Component.translatable("vormir.galriria.not_at_altar"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        // A non-empty power id takes precedence over a life id. With neither, nothing is paid and
        // no stone is given.
        if (powerId != null && !powerId.isEmpty()) {
            // The id is checked against the offerable list again here, so All For One, Lantern, a
            // vestige variant or an unowned power is refused.
            if (!offerablePowers(player).contains(powerId)) {
                player.displayClientMessage(Component.translatable("vormir.galriria.not_yours"), true);
                return false;
            }
            // The power is looked up before removal. An unregistered id is shown as its raw text.
            Power lost = Power.byId(powerId).orElse(null);
            PowerManager.removeOwnedPower(player, powerId);
            PowerUse.forget(player, powerId);
            player.displayClientMessage(Component.translatable("vormir.galriria.gave_power",
                    lost == null ? Component.literal(powerId) : Component.translatable(lost.nameKey())), false);
        } else if (lifeEntityId >= 0) {
            // The entity must still resolve and still be offerable right now: a tame wolf of this
            // player, or another living player, in range.
            if (!(level.getEntity(lifeEntityId) instanceof LivingEntity life) || !offerableLives(player).contains(life)) {
                player.displayClientMessage(Component.translatable("vormir.galriria.not_yours"), true);
                return false;
            }
            // Move the offered life to the surface height sampled 24 blocks south of the
            // altar, then kill it.
            net.minecraft.world.phys.Vec3 body = player.position();
            // The altar is found again to get its position. If none is found, the height falls
            // back to two above the build floor.
            BlockPos altar = nearestAltar(player);
            int ground = altar == null ? level.getMinBuildHeight() + 2
                    : level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                        altar.getX(), altar.getZ() + 24);
            life.teleportTo(body.x, ground + 1, body.z);
            // Out-of-world damage at the largest float, so armour and resistance don't save the
            // offered life.
            life.hurt(level.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
            player.displayClientMessage(Component.translatable("vormir.galriria.gave_life",
                    life.getDisplayName()), false);
        } else {
            return false;
        }
        net.minecraft.world.item.ItemStack stone = new net.minecraft.world.item.ItemStack(
                com.galriria.supesmod.registry.GalririaItems.SOUL_STONE.get());
        // Whatever doesn't fit in the inventory is dropped at the player's feet, so the stone is
        // always handed over.
        if (!player.getInventory().add(stone)) player.drop(stone, false);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                player.getX(), player.getY() + 1.0, player.getZ(), 80, 1.0, 1.2, 1.0, 0.04);
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4F, 0.5F);
        return true;
    }
}
