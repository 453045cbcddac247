package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Soul stone: soul sight and curing.
 *
 * <p>Living entities around the user are put on one of three scoreboard
 * teams (hostile, neutral, powered) and given a short Glowing effect, so the
 * client draws them outlined in the team's colour. Entities already on a
 * team that is not one of ours are left alone, and team membership is
 * removed again once the glow has run out.
 */
public final class SoulSight {
    private SoulSight() {}

    /** Search radius around the user (blocks). */
    private static final double RANGE = 48.0;

    /** Glow duration in ticks. */
    private static final int DURATION = 60;

    /** Toggle slot. */
    public static final int SLOT_SIGHT = 0;

    private static final String TEAM_HOSTILE = "galriria_soul_hostile";
    private static final String TEAM_NEUTRAL = "galriria_soul_neutral";
    private static final String TEAM_POWERED = "galriria_soul_powered";

    /** Who we illuminated and until which server tick. */
    private static final Map<String, Integer> LIT = new HashMap<>();

    /**
     * Re-applies the sight once a second for every player who has the soul
     * stone with the sight toggled on.
     */
    public static void tickWatchers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PowerData data = player.getData(GalririaAttachments.POWER.get());
            if (!data.hasPowerId(Power.SOUL_STONE.id())) continue;
            if (!data.toggleFor(Power.SOUL_STONE.id(), SLOT_SIGHT)) continue;
            // Runs once a second per player (every 20 ticks). With a 60-tick glow this refreshes
            // the outline well before it fades, so it stays on without gaps.
            if (player.tickCount % 20 == 0) reveal(player, false);
        }
    }

    public static boolean reveal(ServerPlayer player) {
        return reveal(player, true);
    }

    /**
     * Always returns true, even when nothing was in range. announce only controls the sound and
     * the count message.
     */
    private static boolean reveal(ServerPlayer player, boolean announce) {
        MinecraftServer server = player.server;
        Scoreboard board = server.getScoreboard();
        ensureTeams(board);
        ServerLevel level = player.serverLevel();

        int count = 0;
        // The search area is a box, not a sphere: the player's box grown by RANGE on every side.
        // Corners are further than 48 blocks away.
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive())) {

            String team = classify(target);
            String name = target.getScoreboardName();
            PlayerTeam existing = board.getPlayersTeam(name);
            // Leave anyone who is already on a team that is not one of ours.
            if (existing != null && !isOurs(existing.getName())) continue;

            board.addPlayerToTeam(name, board.getPlayerTeam(team));
            // Ambient, particles and icon are all off, so only the outline shows.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, DURATION, 0, false, false, false));
            // Keyed by scoreboard name. Each refresh overwrites the expiry, so the entry ends
            // DURATION ticks after the last reveal. Example: revealed at tick 1000, it expires at
            // tick 1060. This uses the server tick count, the same clock tick() reads.
            LIT.put(name, server.getTickCount() + DURATION);
            count++;
        }

        if (announce) {
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 0.8f, 1.8f);
            player.displayClientMessage(
                    Component.translatable("power.galriria.stone.soul_sight", count), true);
        }
        return true;
    }

    /** Takes expired entries off our teams. Cheap when empty. */
    public static void tick(MinecraftServer server) {
        // Returns early so the scoreboard isn't touched on ticks with nothing tracked.
        if (LIT.isEmpty()) return;
        Scoreboard board = server.getScoreboard();
        int now = server.getTickCount();
        // Expired names are collected first and removed afterwards, because removing from LIT
        // while iterating its entry set would throw.
        Set<String> done = new HashSet<>();
        for (var e : LIT.entrySet()) {
            if (e.getValue() > now) continue;
            done.add(e.getKey());
        }
        for (String name : done) {
            LIT.remove(name);
            PlayerTeam team = board.getPlayersTeam(name);
            // Only leaves our own teams. If the name has meanwhile joined a foreign team, that
            // membership is kept.
            if (team != null && isOurs(team.getName())) {
                board.removePlayerFromTeam(name, team);
            }
        }
    }

    /**
     * Picks the team for a target: players owning any power are powered,
     * enemies are hostile, everything else is neutral.
     */
    private static String classify(LivingEntity target) {
        if (target instanceof Player p) {
            // A player owning no power counts as neutral, not hostile.
            if (!p.getData(GalririaAttachments.POWER.get()).ownedPowerIds().isEmpty()) {
                return TEAM_POWERED;
            }
            return TEAM_NEUTRAL;
        }
        return target instanceof Enemy ? TEAM_HOSTILE : TEAM_NEUTRAL;
    }

    private static boolean isOurs(String name) {
        return TEAM_HOSTILE.equals(name) || TEAM_NEUTRAL.equals(name) || TEAM_POWERED.equals(name);
    }

    private static void ensureTeams(Scoreboard board) {
        team(board, TEAM_HOSTILE, ChatFormatting.RED);
        team(board, TEAM_NEUTRAL, ChatFormatting.GOLD);
        team(board, TEAM_POWERED, ChatFormatting.AQUA);
    }

    private static void team(Scoreboard board, String name, ChatFormatting colour) {
        // Creates a team only once, but reapplies the colour on every call.
        PlayerTeam team = board.getPlayerTeam(name);
        if (team == null) team = board.addPlayerTeam(name);
        team.setColor(colour);
        team.setSeeFriendlyInvisibles(false);
    }

    /** Starts curing the zombie villager the player is looking at. */
    public static boolean cure(ServerPlayer player) {
        LivingEntity target = looking(player);
        if (!(target instanceof ZombieVillager zombie)) {
            player.displayClientMessage(Component.translatable("power.galriria.stone.nothing_to_cure"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        // Passes the player's UUID as the converter, with a conversion time of 1.
        zombie.startConverting(player.getUUID(), 1);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                zombie.getX(), zombie.getY() + 1.0, zombie.getZ(),
                40, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, zombie.blockPosition(),
                net.minecraft.sounds.SoundEvents.ZOMBIE_VILLAGER_CURE,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        player.displayClientMessage(Component.translatable("power.galriria.stone.cured"), true);
        return true;
    }

    private static LivingEntity looking(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        // Reach is 16 blocks from the eyes. The search box around the ray is widened by one block.
        Vec3 end = eye.add(player.getLookAngle().scale(16.0));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1.0), e -> e != player && e.isPickable() && e.isAlive());
        // Returns null on a miss or when the entity hit is not living.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** Drops all tracked glow entries. */
    public static void forget() {
        LIT.clear();
    }
}
