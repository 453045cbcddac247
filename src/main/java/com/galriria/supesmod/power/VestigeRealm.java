/*
 * Runs a duel in the Vestige Realm over One For All. begin strips both players into stashes,
 * places them on a stone disc and spawns a ring of vestiges set on the collector, and tick checks
 * every duel each server tick until end. end discards the vestiges, moves One For All between the
 * two stashes when the collector wins, and restores both players, so restore applies the transfer.
 * DUELS and LOCKED_OUT are static maps keyed by collector UUID, and forget clears them.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.VestigeEntity;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class VestigeRealm {
    private VestigeRealm() {}

    public static final ResourceKey<Level> REALM = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("galriria", "vestige_realm"));

    private static final int RADIUS = 32;
    /**
     * Y of the platform floor; players and vestiges stand at FLOOR_Y + 1, and VestigeDream uses it
     * too.
     */
    static final int FLOOR_Y = 64;

    /**
     * 2400 ticks, two minutes at 20 ticks per second, during which a losing collector is refused
     * by begin.
     */
    private static final int LOCKOUT_TICKS = 20 * 60 * 2;

    private record Duel(UUID collector, UUID holder, List<Integer> vestiges, long started) {}


    private static final Map<UUID, Duel> DUELS = new HashMap<>();

    /**
     * Maps a collector UUID to the server tick at which their lockout ends. Entries are only
     * overwritten or cleared by forget, and lockedOut ignores expired ones.
     */
    private static final Map<UUID, Long> LOCKED_OUT = new HashMap<>();

    public static boolean inRealm(ServerPlayer player) {
        return player.level().dimension().equals(REALM);
    }

    public static boolean lockedOut(ServerPlayer collector) {
        Long until = LOCKED_OUT.get(collector.getUUID());
        return until != null && collector.server.getTickCount() < until;
    }

    /**
     * Returns false if the collector is locked out (shown as an action-bar message) or the realm
     * is absent, in both cases before anyone is stripped or moved. Otherwise it registers the duel
     * and returns true.
     */
    public static boolean begin(ServerPlayer collector, ServerPlayer holder) {
        if (lockedOut(collector)) {
            collector.displayClientMessage(Component.translatable("power.galriria.vestige.locked_out"), true);
            return false;
        }
        MinecraftServer server = collector.server;
        ServerLevel realm = server.getLevel(REALM);
        if (realm == null) {
            return false;
        }
        buildPlatform(realm);

        PowerData holderData = holder.getData(GalririaAttachments.POWER.get());
        boolean ninth = OneForAllWielder.isNinth(
                holderData.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""));
        // A holder with the ninth variant is guarded by eight vestiges, any other holder by seven.
        int count = ninth ? 8 : 7;

        strip(collector);
        strip(holder);
        place(realm, collector, -6);
        place(realm, holder, 6);


        // Ring of guardians around the holder's side
        List<Integer> ids = new ArrayList<>();
        // Vestiges are spaced evenly on a radius-5 circle centred at x = 6.5, around the holder at
        // x = 6. With eight of them, i = 2 gives angle pi/2 and position (6.5, 5). A failed create
        // is skipped, so ids can hold fewer than count.
        for (int i = 0; i < count; i++) {
            VestigeEntity vestige = VestigeEntity.create(realm);
            if (vestige == null) {
                continue;
            }
            double angle = (double) i / count * Math.PI * 2;
            vestige.setPos(6.5 + Math.cos(angle) * 5, FLOOR_Y + 1, Math.sin(angle) * 5);
            vestige.setTint(i);
            vestige.setQuarry(collector.getUUID());
            vestige.setCustomName(Component.translatable("entity.galriria.vestige.numbered", i + 1));
            realm.addFreshEntity(vestige);
            ids.add(vestige.getId());
        }
        DUELS.put(collector.getUUID(), new Duel(collector.getUUID(), holder.getUUID(), ids, server.getTickCount()));
        collector.displayClientMessage(Component.translatable("power.galriria.vestige.entered"), false);
        holder.displayClientMessage(Component.translatable("power.galriria.vestige.defend"), false);
        return true;
    }

    /**
     * Offline players or a missing realm end a duel as not stolen. The holder is invulnerable
     * while any listed vestige lives. A collector who dies or leaves ends the duel and is locked
     * out. Only when no vestige is alive does the holder dying or leaving count as stolen.
     */
    public static void tick(MinecraftServer server) {
        if (DUELS.isEmpty()) {
            return;
        }
        ServerLevel realm = server.getLevel(REALM);
        for (Duel duel : new ArrayList<>(DUELS.values())) {
            ServerPlayer collector = server.getPlayerList().getPlayer(duel.collector());
            ServerPlayer holder = server.getPlayerList().getPlayer(duel.holder());
            if (collector == null || holder == null || realm == null) {
                end(server, duel, false);
                continue;
            }
            boolean guarded = duel.vestiges().stream().anyMatch(id -> {
                net.minecraft.world.entity.Entity entity = realm.getEntity(id);
                return entity instanceof VestigeEntity v && v.isAlive();
            });
            holder.setInvulnerable(guarded);

            // The collector is checked before the holder, so if both fall on the same tick the
            // collector's loss decides the outcome.
            if (collector.isDeadOrDying() || !inRealm(collector)) {
                end(server, duel, false);
                LOCKED_OUT.put(duel.collector(), server.getTickCount() + (long) LOCKOUT_TICKS);
                continue;
            }
            if (!guarded && (holder.isDeadOrDying() || !inRealm(holder))) {
                end(server, duel, true);
            }
        }
    }

    /**
     * On a steal, One For All and its variant move from the holder's stash to the collector's
     * before both restores run, so restore hands the power over.
     */
    private static void end(MinecraftServer server, Duel duel, boolean stolen) {
        DUELS.remove(duel.collector());
        ServerLevel realm = server.getLevel(REALM);
        if (realm != null) {
            for (int id : duel.vestiges()) {
                if (realm.getEntity(id) instanceof VestigeEntity vestige) {
                    vestige.discard();
                }
            }
        }
        ServerPlayer collector = server.getPlayerList().getPlayer(duel.collector());
        ServerPlayer holder = server.getPlayerList().getPlayer(duel.holder());
        if (holder != null) {
            holder.setInvulnerable(false);
        }
        if (stolen && collector != null && holder != null) {

            CompoundTag held = holder.getData(GalririaAttachments.VESTIGE_STASH.get());
            // The variant is read from the stash because strip already removed the live powers. If
            // no entry is found, it stays empty and restore turns it into null.
            ListTag heldPowers = held.getList("Powers", Tag.TAG_COMPOUND);
            String variant = "";
            for (int i = 0; i < heldPowers.size(); i++) {
                if (heldPowers.getCompound(i).getString("id").equals(Power.ONE_FOR_ALL.id())) {
                    variant = heldPowers.getCompound(i).getString("variant");
                    break;
                }
            }
            stashRemovePower(holder, Power.ONE_FOR_ALL.id());
            stashAddPower(collector, Power.ONE_FOR_ALL.id(), variant);
            collector.displayClientMessage(Component.translatable("power.galriria.vestige.taken"), false);
            holder.displayClientMessage(Component.translatable("power.galriria.vestige.lost"), false);
        } else if (collector != null && holder != null) {
            collector.displayClientMessage(Component.translatable("power.galriria.vestige.repelled"), false);
            holder.displayClientMessage(Component.translatable("power.galriria.vestige.held"), false);
        }
        restore(collector);
        restore(holder);
    }

    /**
     * The centre (0, 0) always hashes to pick 0, which is stone. A stone centre is therefore taken
     * as proof the disc exists, and the loops are skipped.
     */
    static void buildPlatform(ServerLevel realm) {
        BlockPos centre = new BlockPos(0, FLOOR_Y, 0);
        if (realm.getBlockState(centre).is(net.minecraft.world.level.block.Blocks.STONE)) {
            return;
        }
        BlockState[] palette = {
                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),
                net.minecraft.world.level.block.Blocks.CRACKED_STONE_BRICKS.defaultBlockState(),
                net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState()
        };
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                if (x * x + z * z > RADIUS * RADIUS) {
                    continue;
                }
                // Position hash picks a block, so the pattern is the same every time
                int pick = Math.floorMod(x * 73856093 ^ z * 19349663, palette.length);
                // Flag 2 sends the change to clients without neighbour block updates.
                realm.setBlock(new BlockPos(x, FLOOR_Y, z), palette[pick], 2);
            }
        }
    }

    /**
     * Places the player on the floor at z = 0; a negative x gets yaw 90 and any other x gets yaw
     * -90.
     */
    private static void place(ServerLevel realm, ServerPlayer player, double x) {
        player.teleportTo(realm, x, FLOOR_Y + 1, 0, Set.of(), x < 0 ? 90f : -90f, 0f);
    }

    /**
     * Uses the same stash layout as VestigeDream.strip except that tolerance is not stored, and it
     * heals the emptied player to full.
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
        stash.put("Powers", powers);
        stash.put("Inventory", player.getInventory().save(new ListTag()));
        player.setData(GalririaAttachments.VESTIGE_STASH.get(), stash);
        PowerManager.remove(player);
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Returns at once for a null player or an empty stash, skipping the teleport and heal.
     * Otherwise it re-adds the powers, reloads the inventory, empties the stash, then moves the
     * player to their respawn point or the world spawn and heals them.
     */
    private static void restore(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag stash = player.getData(GalririaAttachments.VESTIGE_STASH.get());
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
        player.getInventory().clearContent();
        player.getInventory().load(stash.getList("Inventory", Tag.TAG_COMPOUND));
        player.setData(GalririaAttachments.VESTIGE_STASH.get(), new CompoundTag());
        ServerLevel home = player.server.getLevel(player.getRespawnDimension());
        if (home == null) {
            home = player.server.overworld();
        }
        BlockPos to = player.getRespawnPosition() != null
                ? player.getRespawnPosition() : home.getSharedSpawnPos();
        player.teleportTo(home, to.getX() + 0.5, to.getY() + 1, to.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot());
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Removes only the first entry with a matching id, then writes the list and the stash back
     * through setData.
     */
    private static void stashRemovePower(ServerPlayer player, String id) {
        CompoundTag stash = player.getData(GalririaAttachments.VESTIGE_STASH.get());
        ListTag powers = stash.getList("Powers", Tag.TAG_COMPOUND);
        for (int i = 0; i < powers.size(); i++) {
            if (powers.getCompound(i).getString("id").equals(id)) {
                powers.remove(i);
                break;
            }
        }
        stash.put("Powers", powers);
        player.setData(GalririaAttachments.VESTIGE_STASH.get(), stash);
    }

    /**
     * The added entry carries no arachnid flags, so restore reads both as false.
     */
    private static void stashAddPower(ServerPlayer player, String id, String variant) {
        CompoundTag stash = player.getData(GalririaAttachments.VESTIGE_STASH.get());
        ListTag powers = stash.getList("Powers", Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.putString("id", id);
        entry.putString("variant", variant == null ? "" : variant);
        powers.add(entry);
        stash.put("Powers", powers);
        player.setData(GalririaAttachments.VESTIGE_STASH.get(), stash);
    }

    /**
     * Clears duel and lockout tracking only; spawned vestiges and player stashes are left as they
     * are.
     */
    public static void forget() {
        DUELS.clear();
        LOCKED_OUT.clear();
    }
}
