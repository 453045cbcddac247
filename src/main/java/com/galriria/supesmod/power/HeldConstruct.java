package com.galriria.supesmod.power;

import com.galriria.supesmod.network.SyncHeldConstructS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shaping a construct up in your hand.
 *
 * <p>A held construct is charged up, then used: dynamite is planted and lit, a fist is thrown,
 * and a custom design is placed.
 */
public final class HeldConstruct {

    private HeldConstruct() {}

    /** Ticks to charge a construct up to full size and strength. */
    public static final int FULL_CHARGE = 70;

    /** Ticks the dynamite's wick burns once it's lit. */
    public static final int WICK_TICKS = 50;

    /** The longest a fist grows — the reach of the arm. */
    public static final double FIST_DRAW = 6.0;

    /** The furthest the fist reaches past the construct's distance when thrown. */
    public static final double FIST_THROW = 12.0;

    /** How long a fist takes to fly out and home back in. */
    public static final int PUNCH_TICKS = 10;

    /** The tick the fist lands its blow — mid-flight, not on the release. */
    private static final int PUNCH_LANDS = 5;

    /** Base lantern energy spent per tick while holding a construct. */
    private static final float DRAIN = 0.0004f;

    // ---- the fist, at full charge ----

    /** Fist damage at full charge. */
    private static final float FIST_DAMAGE = 24.0f;

    /** Closest the construct can be shaped, ahead of yourself. */
    public static final double NEAR = 4.0;

    /** Farthest the construct can be shaped. */
    public static final double FAR = 16.0;

    /** How far ahead this player's construct forms. */
    public static double distance(net.minecraft.server.level.ServerPlayer player) {
        // Clamps whatever is stored into 4 to 16 blocks. A stored 20 reads as 16, and a stored 0
        // reads as 4.
        return Math.max(NEAR, Math.min(FAR, player.getData(GalririaAttachments.CONSTRUCT_DISTANCE.get())));
    }

    /**
     * Pull the construct in, or push it out.
     *
     * <p>Only fists, dynamite and custom designs can be moved, and not once they're placed.
     */
    public static void reach(net.minecraft.server.level.ServerPlayer player, double by) {
        String id = out(player);
        if (!ConstructKind.FIST.id().equals(id) && !ConstructKind.TNT.id().equals(id)
                && !ConstructKind.isCustom(id)) return;
        // Once planted, the spot is already fixed in CONSTRUCT_AT, so changing the distance is
        // refused.
        if (player.getData(GalririaAttachments.CONSTRUCT_PLACED.get())) return;
        player.setData(GalririaAttachments.CONSTRUCT_DISTANCE.get(),
                Math.max(NEAR, Math.min(FAR, distance(player) + by)));
        broadcast(player);
    }

    /** Which construct you're holding — an id, not an ordinal. */
    public static String out(net.minecraft.server.level.ServerPlayer player) {
        return player.getData(GalririaAttachments.HELD_CONSTRUCT.get());
    }

    public static boolean holding(net.minecraft.server.level.ServerPlayer player) {
        // letGo clears the id, which makes this false. Every per-tick and trigger path bails out
        // on it.
        return !out(player).isEmpty();
    }

    /**
     * Is the hand already full — holding a construct, or with a drill out?
     */
    public static boolean handsFull(net.minecraft.server.level.ServerPlayer player) {
        return holding(player) || LanternDrill.out(player);
    }

    public static int charge(net.minecraft.server.level.ServerPlayer player) {
        return player.getData(GalririaAttachments.CONSTRUCT_CHARGE.get());
    }

    /** 0→1, how built up the held construct is — it's the size and the strength. */
    public static float grown(net.minecraft.server.level.ServerPlayer player) {
        // A charge of 35 gives 0.5. Charge at or past 70 stays at 1.
        return Math.min(1f, charge(player) / (float) FULL_CHARGE);
    }

    /** Shape a construct in your hand, if you're a lantern with energy left. */
    public static void summon(net.minecraft.server.level.ServerPlayer player, String id) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        boolean hand = player.getData(GalririaAttachments.CONSTRUCT_HAND.get());
        // Needs the Lantern power and more than 0.005 energy in the hand chosen by CONSTRUCT_HAND.
        if (data.getPower().orElse(null) != Power.LANTERN
                || data.getLanternEnergy(hand) <= 0.005f) return;
        // Only custom designs and constructs that can be held are raised here.
        ConstructKind kind = ConstructKind.byId(id);
        boolean custom = ConstructKind.isCustom(id);
        if (!custom && (kind == null || !kind.held())) return;

        // A drill is handled by LanternDrill rather than shaped here.
        if (kind == ConstructKind.DRILL) {
            LanternDrill.summon(player, data);
            return;
        }

        // Resets every piece of per-construct state, so nothing from the last construct carries
        // over. letGo leaves distance, position and turn as they were, and they are reset here.
        player.setData(GalririaAttachments.HELD_CONSTRUCT.get(), id);
        player.setData(GalririaAttachments.CONSTRUCT_CHARGE.get(), 0);
        player.setData(GalririaAttachments.CONSTRUCT_WICK.get(), 0);
        player.setData(GalririaAttachments.CONSTRUCT_DISTANCE.get(), NEAR); // under your own nose to start
        player.setData(GalririaAttachments.CONSTRUCT_PLACED.get(), false);
        player.setData(GalririaAttachments.CONSTRUCT_AT.get(), Vec3.ZERO);
        player.setData(GalririaAttachments.CONSTRUCT_ACTION.get(), 0);
        player.setData(GalririaAttachments.CONSTRUCT_SIZED.get(), false);
        player.setData(GalririaAttachments.CONSTRUCT_TURN.get(), 0);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.7f, 1.7f);
        broadcast(player);
    }

    /**
     * Remove the placed construct you're looking at, if there is one; let go of the held one if not.
     */
    public static void dismiss(net.minecraft.server.level.ServerPlayer player) {
        // A placed construct in view takes priority. In that case the held one stays in hand.
        if (PlacedConstructs.removeLookedAt(player)) return;
        letGo(player);
    }

    /** Let go — discards whatever's shaped, built but not yet used. */
    public static void letGo(net.minecraft.server.level.ServerPlayer player) {
        if (!holding(player)) return;
        player.setData(GalririaAttachments.HELD_CONSTRUCT.get(), "");
        player.setData(GalririaAttachments.CONSTRUCT_CHARGE.get(), 0);
        player.setData(GalririaAttachments.CONSTRUCT_WICK.get(), 0);
        player.setData(GalririaAttachments.CONSTRUCT_PLACED.get(), false);
        player.setData(GalririaAttachments.CONSTRUCT_ACTION.get(), 0);
        player.setData(GalririaAttachments.CONSTRUCT_SIZED.get(), false);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.7f);
        broadcast(player);
    }

    /** Tell everyone what's in this player's hand and how built up it is. */
    public static void broadcast(net.minecraft.server.level.ServerPlayer player) {
        Vec3 set = player.getData(GalririaAttachments.CONSTRUCT_AT.get());
        // Goes to the player and to everyone tracking them, so the holder's own client also
        // renders from this state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncHeldConstructS2C(player.getId(), out(player), charge(player),
                        player.getData(GalririaAttachments.CONSTRUCT_WICK.get()), (float) distance(player),
                        player.getData(GalririaAttachments.CONSTRUCT_PLACED.get()),
                        set.x, set.y, set.z,
                        player.getData(GalririaAttachments.CONSTRUCT_ACTION.get()),
                        player.getData(GalririaAttachments.CONSTRUCT_HAND.get()),
                        player.getData(GalririaAttachments.CONSTRUCT_TURN.get())));
    }

    /** Where this player's construct has been planted. */
    public static Vec3 where(net.minecraft.server.level.ServerPlayer player) {
        return player.getData(GalririaAttachments.CONSTRUCT_AT.get());
    }

    /**
     * Press or release the use trigger.
     *
     * <p>Pressing plants unplanted dynamite and places a custom design; otherwise the trigger
     * state is stored for the tick to act on.
     */
    public static void using(net.minecraft.server.level.ServerPlayer player, boolean down) {
        if (!holding(player)) return;
        String id = out(player);
        ConstructKind kind = ConstructKind.byId(id);
        // The first press plants the dynamite at the aimed block.
        if (kind == ConstructKind.TNT && down && !player.getData(GalririaAttachments.CONSTRUCT_PLACED.get())) {
            // USING is cleared so this press only plants. Sizing starts with the next press, which
            // falls through to the last line of this method.
            player.setData(GalririaAttachments.CONSTRUCT_PLACED.get(), true);
            player.setData(GalririaAttachments.CONSTRUCT_AT.get(), aimed(player));
            player.level().playSound(null, BlockPos.containing(aimed(player)),
                    SoundEvents.AMETHYST_BLOCK_PLACE, SoundSource.PLAYERS, 0.8f, 1.2f);
            player.setData(GalririaAttachments.CONSTRUCT_USING.get(), false);
            broadcast(player);
            return;
        }
        // A custom design is set down rather than used; once placed, the hand lets go.
        if (down && ConstructKind.isCustom(id)) {
            // place reports success. On failure the design stays in hand, and the broadcast
            // refreshes clients.
            if (PlacedConstructs.place(player, id,
                    player.getData(GalririaAttachments.CONSTRUCT_HAND.get()), distance(player))) {
                letGo(player);
            } else {
                broadcast(player);
            }
            return;
        }
        // All releases, and presses on an already planted dynamite or a fist, only record the
        // trigger for tick to act on.
        player.setData(GalririaAttachments.CONSTRUCT_USING.get(), down);
    }

    /** Advances the held construct, once a tick. */
    public static void tick(net.minecraft.server.level.ServerPlayer player, PowerData data) {
        if (!holding(player)) return;
        String id = out(player);
        ConstructKind kind = ConstructKind.byId(id);
        boolean using = player.getData(GalririaAttachments.CONSTRUCT_USING.get());

        // Custom designs drain extra on top of the base cost.
        float cost = DRAIN;
        if (ConstructKind.isCustom(id)) {
            CustomConstruct design = player.getData(GalririaAttachments.CONSTRUCTS.get())
                    .design(ConstructKind.customIndex(id));
            // A design that no longer resolves costs only the base DRAIN.
            cost = design == null ? DRAIN : DRAIN + design.drain();
        }
        if (LanternConfig.energyDepletion()) {
            boolean hand = player.getData(GalririaAttachments.CONSTRUCT_HAND.get());
            // The spend is scaled by the player's drain factor before it is taken from the hand's
            // energy.
            data.spendLantern(hand, cost * SpectrumManager.drainFactor(player));
            if (data.getLanternEnergy(hand) <= 0f) {
                letGo(player);
                // Returns straight away so nothing advances on a tick that ran out of energy.
                return;
            }
        }

        if (kind == ConstructKind.TNT) tickDynamite(player, using);
        else if (kind == ConstructKind.FIST) tickFist(player, using);
        else {
            // Other held kinds only grow while the trigger is held, up to 70. A chime plays every
            // 10 ticks, with pitch rising from 0.8 to 1.4 as it grows.
            if (using && charge(player) < FULL_CHARGE) {
                player.setData(GalririaAttachments.CONSTRUCT_CHARGE.get(), charge(player) + 1);
                if (charge(player) % 10 == 0) {
                    player.level().playSound(null, player.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                            0.4f, 0.8f + 0.6f * grown(player));
                }
            }
        }
        // The periodic sync carries charge growth, which otherwise triggers no broadcast of its
        // own.
        if (player.tickCount % 4 == 0) broadcast(player);
    }

    /**
     * Planted dynamite waiting on you.
     *
     * <p>Holding the trigger first sizes it; once sized, holding it again burns the wick until it
     * goes off.
     */
    private static void tickDynamite(net.minecraft.server.level.ServerPlayer player, boolean using) {
        if (!player.getData(GalririaAttachments.CONSTRUCT_PLACED.get())) return; // not planted yet
        int wick = player.getData(GalririaAttachments.CONSTRUCT_WICK.get());
        boolean sized = player.getData(GalririaAttachments.CONSTRUCT_SIZED.get());

        // The order is planted, then hold to size, then release to mark it sized, then hold again
        // to burn the wick.
        if (!sized && using) {
            // Still sizing — holding grows the charge.
            player.setData(GalririaAttachments.CONSTRUCT_CHARGE.get(), Math.min(FULL_CHARGE, charge(player) + 1));
            return;
        }
        if (!using) {
            // Releasing with zero charge leaves it unsized, so the next hold sizes it rather than
            // lighting it.
            if (!sized && charge(player) > 0) {
                player.setData(GalririaAttachments.CONSTRUCT_SIZED.get(), true);
            }
            return; // unlit — still planted, still safe
        }
        // Releasing mid-burn keeps the wick where it is, and it resumes on the next hold. 50 ticks
        // of holding is 2.5 seconds at 20 ticks per second.
        wick++;
        player.setData(GalririaAttachments.CONSTRUCT_WICK.get(), wick);
        if (wick % 4 == 0) {
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.TNT_PRIMED, SoundSource.PLAYERS, 0.3f, 1.6f);
        }
        if (wick >= WICK_TICKS) detonate(player);
    }

    /** The centre of the block you're aiming at, at the construct's distance. */
    public static Vec3 aimed(net.minecraft.server.level.ServerPlayer player) {
        return PlacedConstructs.snap(PlacedConstructs.aimPoint(player, distance(player))).getCenter();
    }

    /**
     * It goes off where it has been put — not back by your feet. The centre of the block you set.
     */
    private static void detonate(net.minecraft.server.level.ServerPlayer player) {
        // Blast size runs from 2 at no charge to 8 at full. Half charge (35) gives 5.
        float size = 2.0f + 6.0f * grown(player);
        // The spot is read before letGo, because letGo clears CONSTRUCT_PLACED.
        Vec3 at = player.getData(GalririaAttachments.CONSTRUCT_PLACED.get()) ? where(player) : aimed(player);
        letGo(player);
        // letGo has already run, so the held construct is gone even when no explosion follows.
        if (!(player.level() instanceof ServerLevel level)) return;
        level.explode(player, at.x, at.y, at.z, size, Level.ExplosionInteraction.TNT);
    }

    /**
     * The arm's length a fist grows to, by how far it's charged.
     */
    public static double drawn(ServerPlayer player) {
        // Grows from 0 to 6 blocks as the charge fills.
        return FIST_DRAW * grown(player);
    }

    /** Damage by how drawn back it is. */
    public static float fistDamage(ServerPlayer player) {
        // Damage runs from 6 at no charge to 24 at full, then is scaled by the damage factor. Half
        // charge gives 15 before scaling.
        float size = 6f + (FIST_DAMAGE - 6f) * grown(player);
        return size * SpectrumManager.damageFactor(player);
    }

    /**
     * The fist, which is a different held construct than the others: it throws itself rather than
     * being placed. Charging draws the arm back; letting go flies it out and back, and strikes
     * with it.
     */
    private static void tickFist(net.minecraft.server.level.ServerPlayer player, boolean using) {
        // CONSTRUCT_ACTION is the fist's flight counter. 0 means it is in hand, and release sets
        // it to 1. While it is above 0, the trigger is ignored.
        int flying = player.getData(GalririaAttachments.CONSTRUCT_ACTION.get());
        if (flying > 0) {
            flying++;
            player.setData(GalririaAttachments.CONSTRUCT_ACTION.get(), flying);
            // The blow lands on the 5th flight tick, and flight ends on the 10th.
            if (flying == PUNCH_LANDS) land(player);
            if (flying >= PUNCH_TICKS) {
                player.setData(GalririaAttachments.CONSTRUCT_ACTION.get(), 0);
                // Zeroing the charge stops the release branch from firing again straight away,
                // because that branch needs charge above 0.
                player.setData(GalririaAttachments.CONSTRUCT_CHARGE.get(), 0); // cocked back again
            }
            broadcast(player);
            return;
        }
        if (using) {
            if (charge(player) < FULL_CHARGE) {
                player.setData(GalririaAttachments.CONSTRUCT_CHARGE.get(), charge(player) + 1);
                if (charge(player) % 12 == 0) {
                    player.level().playSound(null, player.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                            0.4f, 0.6f + 0.5f * grown(player));
                }
            }
        } else if (charge(player) > 0) {
            // Released with some charge — the fist flies.
            player.setData(GalririaAttachments.CONSTRUCT_ACTION.get(), 1);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.9f - 0.3f * grown(player));
            broadcast(player);
        }
    }

    /**
     * Turn the custom construct you're shaping, a quarter at a time.
     */
    public static void turn(net.minecraft.server.level.ServerPlayer player) {
        if (!ConstructKind.isCustom(out(player))) return;
        int was = player.getData(GalririaAttachments.CONSTRUCT_TURN.get());
        // floorMod keeps the quarter turn in 0 to 3, so a fourth turn brings it back to 0.
        player.setData(GalririaAttachments.CONSTRUCT_TURN.get(), Math.floorMod(was + 1, 4));
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.PLAYERS, 0.7f, 1.4f);
        broadcast(player);
    }

    /**
     * Where the fist is swung to, along your view from your eyes.
     */
    private static Vec3 punchPoint(net.minecraft.server.level.ServerPlayer player) {
        // The punch point lies 12 blocks past the construct's distance. That is 16 blocks at the
        // nearest setting and 28 at the farthest.
        return player.getEyePosition().add(player.getViewVector(1f).scale(distance(player) + FIST_THROW));
    }

    /** Strikes everything between your eyes and the punch point, then blasts at the end of it. */
    private static void land(net.minecraft.server.level.ServerPlayer player) {
        float power = grown(player);
        // The blast goes off at the end of the punch.
        Vec3 from = player.getEyePosition();
        Vec3 to = punchPoint(player);
        // The box is axis-aligned from eye to punch point, so a diagonal swing covers more than
        // the line itself. It is widened by 1 to 3 blocks with charge.
        strike(player, new net.minecraft.world.phys.AABB(from, to).inflate(1.0 + 2.0 * power),
                fistDamage(player));
        if (player.level() instanceof ServerLevel level) {
            // Blast power runs from 1.5 at no charge to 4.5 at full.
            level.explode(player, to.x, to.y, to.z, 1.5f + 3.0f * power, Level.ExplosionInteraction.TNT);
        }
    }

    private static void strike(net.minecraft.server.level.ServerPlayer player,
                               net.minecraft.world.phys.AABB box, float damage) {
        var source = player.damageSources().playerAttack(player);
        // The player is excluded from the search, and only living entities are struck.
        for (var hit : player.level().getEntities(player, box,
                e -> e instanceof net.minecraft.world.entity.LivingEntity)) {
            hit.hurt(source, damage);
            Vec3 away = hit.position().subtract(player.position()).normalize().scale(1.2);
            // Knockback is 1.2 horizontally, directed away from the player, plus a fixed 0.4
            // upward.
            hit.setDeltaMovement(hit.getDeltaMovement().add(away.x, 0.4, away.z));
            // Marks the velocity change so the server sends it to clients.
            hit.hurtMarked = true;
        }
    }
}
