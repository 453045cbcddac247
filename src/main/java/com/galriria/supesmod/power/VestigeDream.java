/*
 * Runs the sleeping path to a vestige quirk. tick watches every online player for the moment they
 * fall asleep, maybeBegin or force registers a Dream, and advance moves that Dream through a
 * settle countdown, a fixed meeting in the Vestige Realm, and a wake-up. pullUnder stashes the
 * player's powers, tolerance and inventory through strip before the meeting. wakeUp sends the
 * player home, calls restore and then grants the quirk's power. DREAMS and ASLEEP are static
 * server-wide state keyed by player UUID, and forget clears them.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.Galriria;
import com.galriria.supesmod.entity.VestigeEntity;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VestigeDream {
    private VestigeDream() {}


    /**
     * Chance each time a player falls asleep: maybeBegin aborts when nextFloat() is at or above
     * 0.10, so roughly one sleep in ten starts a dream.
     */
    private static final float CHANCE = 0.10f;
    private static final int SETTLE_TICKS = 40;
    private static final int MEETING_TICKS = 200;
    private static final double REACH = 0.9;
    private static final double SPOT_X = 0;
    private static final double SPOT_Z = 0;
    private static final float FACING = 0;

    /**
     * Per-player dream state captured when the dream begins. The dimension, position and rotation
     * saved here are where wakeUp returns the player, wherever they were when pulled under.
     */
    private static final class Dream {
        final UUID player;
        final VestigeQuirk quirk;
        final ResourceKey<Level> home;
        final Vec3 homePos;
        final float homeYaw;
        final float homePitch;
        int settle = SETTLE_TICKS;
        int remaining = MEETING_TICKS;
        /**
         * Network id of the spawned wielder, which stays -1 until pullUnder succeeds. advance
         * treats an id that resolves to no VestigeEntity as having no wielder.
         */
        int vestigeId = -1;

        Dream(ServerPlayer player, VestigeQuirk quirk) {
            this.player = player.getUUID();
            this.quirk = quirk;
            this.home = player.level().dimension();
            this.homePos = player.position();
            this.homeYaw = player.getYRot();
            this.homePitch = player.getXRot();
        }
    }

    private static final Map<UUID, Dream> DREAMS = new HashMap<>();
    /**
     * Players seen asleep on earlier ticks, so a dream is rolled only on the change into sleep and
     * not on every tick spent in bed.
     */
    private static final Set<UUID> ASLEEP = new HashSet<>();

    public static boolean dreaming(ServerPlayer player) {
        return DREAMS.containsKey(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean asleep = player.isSleeping();
            // Set.add returns true only when the UUID was absent, so maybeBegin runs once per
            // sleep. The entry is removed on the first tick the player is awake.
            if (asleep && ASLEEP.add(player.getUUID())) {
                maybeBegin(player);
            } else if (!asleep) {
                ASLEEP.remove(player.getUUID());
            }
        }
        if (DREAMS.isEmpty()) {
            return;
        }
        for (Dream dream : new ArrayList<>(DREAMS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(dream.player);
            // An offline player's dream is dropped without wakeUp. Any stash written by strip
            // stays in their VESTIGE_STASH data, and recoverOnLogin restores it once no dream is
            // registered for them.
            if (player == null) {
                DREAMS.remove(dream.player);
                continue;
            }
            advance(server, player, dream);
        }
    }

    /**
     * Starts a dream only when the player is neither dreaming nor already in the realm, has at
     * least one open quirk and wins the CHANCE roll. The quirk is then drawn uniformly from the
     * open list.
     */
    private static void maybeBegin(ServerPlayer player) {
        if (DREAMS.containsKey(player.getUUID()) || VestigeRealm.inRealm(player)) {
            return;
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        List<VestigeQuirk> open = VestigeQuirk.availableTo(data);
        if (open.isEmpty() || player.getRandom().nextFloat() >= CHANCE) {
            return;
        }
        begin(player, open.get(player.getRandom().nextInt(open.size())));
    }

    /**
     * Skips the sleep and chance checks. Returns a translatable error for an existing dream, a
     * missing realm or no open quirk, and returns null once the dream is registered.
     */
    public static Component force(ServerPlayer player, VestigeQuirk quirk) {
        if (DREAMS.containsKey(player.getUUID())) {
            return Component.translatable("power.galriria.vestige.already_dreaming");
        }
        if (player.server.getLevel(VestigeRealm.REALM) == null) {
            return Component.translatable("power.galriria.vestige.no_realm");
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        List<VestigeQuirk> open = VestigeQuirk.availableTo(data);
        if (open.isEmpty()) {
            return Component.translatable("power.galriria.vestige.nothing_open");
        }
        // A null or unavailable quirk falls back to the first open one, which has the lowest
        // threshold because availableTo keeps enum order.
        begin(player, quirk != null && open.contains(quirk) ? quirk : open.get(0));
        return null;
    }

    private static void begin(ServerPlayer player, VestigeQuirk quirk) {
        DREAMS.put(player.getUUID(), new Dream(player, quirk));
    }

    /**
     * While settle is positive this only counts down, and pullUnder runs on the tick it reaches
     * zero. After that, each tick pins the player in place and counts remaining down to wakeUp.
     */
    private static void advance(MinecraftServer server, ServerPlayer player, Dream dream) {

        if (dream.settle > 0) {
            dream.settle--;
            // A failed pullUnder drops the dream; the meeting phase starts on the following tick,
            // not this one.
            if (dream.settle == 0 && !pullUnder(server, player, dream)) {
                DREAMS.remove(dream.player);
            }
            return;
        }


        ServerLevel realm = server.getLevel(VestigeRealm.REALM);
        if (realm == null) {
            DREAMS.remove(dream.player);
            return;
        }
        VestigeEntity wielder = realm.getEntity(dream.vestigeId) instanceof VestigeEntity v ? v : null;
        // Hold the dreamer on the spot for the whole meeting
        player.setDeltaMovement(Vec3.ZERO);
        player.connection.teleport(SPOT_X, VestigeRealm.FLOOR_Y + 1, SPOT_Z, FACING, 0f);
        // Particles fire when remaining is a multiple of 5 before the decrement. With 200 ticks
        // that is 200, 195, ..., 5, which is forty bursts.
        if (wielder != null && dream.remaining % 5 == 0) {
            realm.sendParticles(ParticleTypes.END_ROD, wielder.getX(), wielder.getY() + 1.2,
                    wielder.getZ(), 2, 0.2, 0.3, 0.2, 0.01);
        }
        // The pre-decrement makes wakeUp run on the tick remaining goes from 1 to 0, exactly
        // MEETING_TICKS ticks into the meeting.
        if (--dream.remaining > 0) {
            return;
        }
        wakeUp(server, player, dream, wielder);
    }

    /**
     * Returns false if the realm dimension is absent or the wielder cannot be created; either way
     * advance then drops the dream. From strip onward, the player's powers and inventory exist
     * only in the stash.
     */
    private static boolean pullUnder(MinecraftServer server, ServerPlayer player, Dream dream) {
        ServerLevel realm = server.getLevel(VestigeRealm.REALM);
        if (realm == null) {
            Galriria.LOGGER.warn("Vestige Realm dimension is missing from this world; the dream cannot happen.");
            player.displayClientMessage(Component.translatable("power.galriria.vestige.no_realm"), false);
            return false;
        }
        VestigeRealm.buildPlatform(realm);
        player.stopSleeping();
        player.teleportTo(realm, SPOT_X, VestigeRealm.FLOOR_Y + 1, SPOT_Z, Set.of(), FACING, 0f);
        strip(player);

        VestigeEntity wielder = VestigeEntity.create(realm);
        if (wielder == null) {
            return false;
        }
        // The wielder stands REACH blocks along +Z from the player, with yaw 180 so it faces back
        // toward a player at FACING 0.
        wielder.setPos(SPOT_X, VestigeRealm.FLOOR_Y + 1, SPOT_Z + REACH);
        wielder.setYRot(180f);
        wielder.setYHeadRot(180f);
        wielder.setTint(dream.quirk.tint());
        wielder.setQuarry(null);
        wielder.setNoAi(true);
        wielder.setInvulnerable(true);
        wielder.setCustomName(Component.translatable(dream.quirk.power().nameKey()));
        wielder.setCustomNameVisible(true);
        realm.addFreshEntity(wielder);
        dream.vestigeId = wielder.getId();
        player.displayClientMessage(Component.translatable("power.galriria.vestige.dream"), false);
        realm.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.6f, 0.6f);
        return true;
    }

    /**
     * Removes the dream before anything else, then discards the wielder. A home dimension that no
     * longer loads falls back to the overworld with the same saved coordinates.
     */
    private static void wakeUp(MinecraftServer server, ServerPlayer player, Dream dream,
                               VestigeEntity wielder) {
        DREAMS.remove(dream.player);
        if (wielder != null) {
            wielder.discard();
        }
        ServerLevel home = server.getLevel(dream.home);
        if (home == null) {
            home = server.overworld();
        }
        player.teleportTo(home, dream.homePos.x, dream.homePos.y, dream.homePos.z,
                Set.of(), dream.homeYaw, dream.homePitch);
        // restore runs before the grant, so the stashed powers and tolerance return first and the
        // new power, under variant vestige, is added on top.
        restore(player);
        PowerManager.addOwnedPower(player, dream.quirk.power().id(), "vestige", false, false);
        player.displayClientMessage(Component.translatable("power.galriria.vestige.granted",
                Component.translatable(dream.quirk.power().nameKey())), false);
        home.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /**
     * Every owned power (id, variant as an empty string when none, and both arachnid flags), the
     * tolerance and the whole inventory are written to VESTIGE_STASH before the powers are removed
     * and the inventory cleared. A missing Owned entry throws before anything is removed.
     */
    private static void strip(ServerPlayer player) {

        CompoundTag stash = new CompoundTag();
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        ListTag powers = new ListTag();
        for (String id : data.ownedPowerIds()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", id);
            entry.putString("variant", data.getVariantFor(id).orElse(""));
            PowerData.Owned owned = data.ownedById(id).orElseThrow();
            entry.putBoolean("arachnidSkin", owned.arachnidSkin());
            entry.putBoolean("arachnidHost", owned.arachnidHost());
            powers.add(entry);
        }
        stash.putFloat("Tolerance", data.getTolerance());
        stash.put("Powers", powers);
        stash.put("Inventory", player.getInventory().save(new ListTag()));
        player.setData(GalririaAttachments.VESTIGE_STASH.get(), stash);

        PowerManager.remove(player);
        player.getInventory().clearContent();
    }

    private static void restore(ServerPlayer player) {
        CompoundTag stash = player.getData(GalririaAttachments.VESTIGE_STASH.get());
        // An empty stash means nothing is pending, so a second call does nothing.
        if (stash.isEmpty()) {
            return;
        }
        ListTag powers = stash.getList("Powers", Tag.TAG_COMPOUND);
        for (int i = 0; i < powers.size(); i++) {
            CompoundTag entry = powers.getCompound(i);
            String variant = entry.getString("variant");
            PowerManager.addOwnedPower(player, entry.getString("id"),
                    variant.isEmpty() ? null : variant, entry.getBoolean("arachnidSkin"),
                    entry.getBoolean("arachnidHost"));
        }

        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.setTolerance(stash.getFloat("Tolerance"));
        player.setData(GalririaAttachments.POWER.get(), data);
        player.getInventory().clearContent();
        player.getInventory().load(stash.getList("Inventory", Tag.TAG_COMPOUND));
        // Resetting to an empty tag marks the stash as consumed, which the isEmpty checks here and
        // in recoverOnLogin rely on.
        player.setData(GalririaAttachments.VESTIGE_STASH.get(), new CompoundTag());
    }

    /**
     * Repairs a player who has no live dream. It restores any leftover stash, and if the player is
     * still in the realm it sends them to their respawn point, or to the world spawn when none is
     * set, centred on the block and one block above it.
     */
    public static void recoverOnLogin(ServerPlayer player) {
        if (DREAMS.containsKey(player.getUUID())) {
            return;
        }
        CompoundTag stash = player.getData(GalririaAttachments.VESTIGE_STASH.get());
        if (!stash.isEmpty()) {
            restore(player);
        }
        if (VestigeRealm.inRealm(player)) {
            ServerLevel home = player.server.getLevel(player.getRespawnDimension());
            if (home == null) {
                home = player.server.overworld();
            }
            BlockPos to = player.getRespawnPosition() != null
                    ? player.getRespawnPosition() : home.getSharedSpawnPos();
            player.teleportTo(home, to.getX() + 0.5, to.getY() + 1, to.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot());
        }
    }

    public static void forget() {
        DREAMS.clear();
        ASLEEP.clear();
    }
}
