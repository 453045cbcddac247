/*
 * Routes server and client game events to the Osmosian power: a wall update on every server tick,
 * bouncy landings, a sweep that spreads a bladed player's melee hit to nearby mobs, near-instant
 * mining for the hammer, and a hammer break that also clears a 3x3 ring around the mined block.
 * Every player shares two static flags, sweeping and breaking, which act as re-entry guards. Each
 * flag is set before the handler causes more damage or block breaks and is cleared in a finally
 * block, so nested events fired by that work return early.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.client.ClientOsmosian;
import com.galriria.supesmod.power.Osmosian;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Osmosian weapon combat and hammer block clearing.
public final class OsmosianEvents {
    /**
     * True only while onHit is hurting the extra targets, whose own damage events would otherwise
     * start another sweep.
     */
    private static boolean sweeping;
    /**
     * True only while onBreak destroys the surrounding ring, so a break event raised from inside
     * that loop does not start another ring.
     */
    private static boolean breaking;

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        Osmosian.tickWalls(event.getServer());
    }

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Osmosian.bouncy(p)) return;
        // Long falls bounce the player back up, capped; short drops and sneaking just cushion the landing.
        if (event.getDistance() > 2.5f && !p.isShiftKeyDown()) {
            Vec3 m = p.getDeltaMovement();
            // Upward speed is 0.25 plus 0.06 per block fallen, capped at 1.6: a 10-block fall
            // gives 0.85, and any fall past 22.5 blocks hits the cap; horizontal motion is kept.
            Osmosian.fling(p, new Vec3(m.x, Math.min(1.6, 0.25 + event.getDistance() * 0.06), m.z));
        }
        // Zeroing the distance and cancelling happen on every bouncy landing, so no fall damage is
        // taken whether or not the player was flung.
        event.setDistance(0);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onHit(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer p)) return;
        // Only direct melee counts: the direct and the causing entity must both be the player,
        // which rules out projectiles and other indirect hits.
        if (event.getSource().getEntity() != p || !Osmosian.blade(p) || !PowerManager.hasPower(p, Power.OSMOSIAN)) return;
        LivingEntity target = event.getEntity();
        ServerLevel level = p.serverLevel();
        if (sweeping) return; // the sweep's own hits must not trigger another sweep
        sweeping = true;
        try {
            List<LivingEntity> others = level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(1.8, 0.4, 1.8),
                e -> e != p && e != target && e.isAlive());
            for (LivingEntity e : others) {
                // Each nearby entity takes 60% of the original hit; a 10-damage strike deals 6 to
                // every other entity within 1.8 blocks sideways and 0.4 up or down of the target's
                // box.
                e.hurt(p.damageSources().playerAttack(p), event.getAmount() * 0.6f);
            }
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 1, 0, 0, 0, 0);
        } finally {
            sweeping = false;
        }
    }

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (event.getEntity() instanceof ServerPlayer sp && Osmosian.hammerBreaks(sp, event.getState())) {
            // A floor of 1000 makes the block break almost at once, while any faster speed set
            // earlier is kept.
            event.setNewSpeed(Math.max(event.getNewSpeed(), 1000.0F));
            return;
        }
        // Client half: predicts the server's hammer speed from the client-side weapon and coat.
        if (event.getEntity().level().isClientSide
                && ClientOsmosian.weapon(event.getEntity()) == 2) {
            BlockState coat = ClientOsmosian.coat(event.getEntity());
            // The prediction applies only when the block's tier is at or below the tier of the
            // coat block; a null coat means no boost.
            if (coat != null && Osmosian.tier(event.getState()) <= Osmosian.tier(coat)) {
                event.setNewSpeed(Math.max(event.getNewSpeed(), 1000.0F));
            }
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        // Sneaking mines a single block and skips the ring.
        if (!(event.getPlayer() instanceof ServerPlayer p) || p.isShiftKeyDown()) return;
        if (!Osmosian.hammerBreaks(p, event.getState())) return;
        if (breaking) return;
        ServerLevel level = p.serverLevel();
        BlockHitResult hit = Osmosian.sight(p, 6.0);
        // The ring lies flat on the face the player is looking at, found with a 6-block ray; if
        // the ray hits no block, a horizontal ring is used.
        Direction.Axis axis = hit.getType() == HitResult.Type.BLOCK ? hit.getDirection().getAxis() : Direction.Axis.Y;
        BlockPos c = event.getPos();
        breaking = true;
        try {
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    // The centre is skipped because the triggering break already handles it, which
                    // leaves eight neighbours.
                    if (a == 0 && b == 0) continue;
                    BlockPos pos = switch (axis) {
                        case X -> c.offset(0, a, b);
                        case Y -> c.offset(a, 0, b);
                        default -> c.offset(a, b, 0);
                    };
                    BlockState state = level.getBlockState(pos);
                    // Air, unbreakable blocks (negative destroy speed) and blocks with block
                    // entities are left alone; the rest must still pass the hammer's tier check.
                    if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity()) continue;
                    // Passing true drops the block's items, and the player is passed as the
                    // breaking entity.
                    if (Osmosian.hammerBreaks(p, state)) level.destroyBlock(pos, true, p);
                }
            }
        } finally {
            breaking = false;
        }
    }
}
