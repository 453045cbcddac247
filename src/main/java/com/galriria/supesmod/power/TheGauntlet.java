/*
 * Lets a player pick one of four gauntlet workings and later carry it out across the whole server.
 * choose sends the working ids to a client menu, set stores the picked id in the player's power
 * data, and invoke reads it back and dispatches to snap, restore, cull or unmake. SNAPPED is one
 * static list shared by every player and level: snap fills it with saved entity data, restore
 * respawns those entities and empties it, and unmake and forget empty it. Results are announced to
 * every online player, and the flash plays only when a working reports success.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TheGauntlet {

    public static final int SLOT_CHOOSE = 0;

    public static final int SLOT_INVOKE = 1;

    private TheGauntlet() {}

    public enum Working {
        SNAP, RESTORE, CULL, UNMAKE;
        /**
         * The id is the lower-cased constant name in the root locale, so CULL gives "cull" on any
         * server locale, and both translation keys are built from it.
         */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
        public String nameKey()  { return "gauntlet.galriria." + id(); }
        public String descKey()  { return "gauntlet.galriria." + id() + ".desc"; }
        /**
         * Linear search over the four constants; an unknown or null id returns null, which set and
         * invoke treat as no valid working.
         */
        public static Working byId(String id) {
            for (Working w : values()) if (w.id().equals(id)) return w;
            return null;
        }
        /**
         * Ids come out in declaration order, which is the order the picker menu receives them.
         */
        public static java.util.List<String> ids() {
            return java.util.Arrays.stream(values()).map(Working::id).toList();
        }
    }

    /** A snapped entity's saved data and the dimension it was taken from. */
    private record Taken(net.minecraft.resources.ResourceKey<Level> level, CompoundTag nbt) {}

    /**
     * Held only in memory by this class and shared by all players, so one player's snap can be
     * restored by another.
     */
    private static final List<Taken> SNAPPED = new ArrayList<>();


    /** Whether the worn gauntlet is complete. */
    public static boolean complete(ServerPlayer player) {
        return com.galriria.supesmod.item.InfinityGauntletItem.complete(
                com.galriria.supesmod.item.InfinityGauntletItem.worn(player));
    }

    /** Opens the picker menu. */
    public static void choose(ServerPlayer player) {
        GalririaNetwork.openGauntletMenu(player, Working.ids());
    }

    /** Stores the chosen working in the player's power data. */
    public static void set(ServerPlayer player, String id) {
        // An unrecognised id is ignored silently, leaving any earlier working in place.
        Working working = Working.byId(id);
        if (working == null) return;
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.setGauntletWorking(working.id());
        // Writes the mutated data back to the player's attachment.
        player.setData(GalririaAttachments.POWER.get(), data);
        player.displayClientMessage(net.minecraft.network.chat.Component
                .translatable("gauntlet.galriria.set",
                        net.minecraft.network.chat.Component.translatable(working.nameKey()))
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Invoke the chosen working. */
    public static boolean invoke(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // A stored id that is unset or no longer matches a constant yields null, so the player is
        // told to choose first.
        Working working = Working.byId(data.getGauntletWorking());
        if (working == null) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("gauntlet.galriria.unset"), true);
            return false;
        }
        MinecraftServer server = player.server;
        boolean did = switch (working) {
            case SNAP    -> snap(server, player);
            case RESTORE -> restore(server, player);
            case CULL    -> cull(server, player);
            case UNMAKE  -> unmake(player);
        };
        if (did) flash(player);
        return did;
    }

    /** Removes a random half of all non-player living entities, saving them for a restore. */
    private static boolean snap(MinecraftServer server, ServerPlayer player) {
        // Candidates are collected first and discarded later, so no level's entity iteration is
        // changed while it runs.
        List<LivingEntity> alive = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities())
                if (e instanceof LivingEntity living && !(e instanceof ServerPlayer)) alive.add(living);
        }
        if (alive.isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("gauntlet.galriria.nothing"), true);
            return false;
        }
        // The shuffle is seeded with the overworld game time, so two snaps in the same tick over
        // the same list pick the same victims.
        java.util.Collections.shuffle(alive, new java.util.Random(server.overworld().getGameTime()));
        // Integer division rounds down: seven entities remove three, and a single entity removes
        // none yet still returns true and announces zero.
        int half = alive.size() / 2;
        for (int i = 0; i < half; i++) {
            LivingEntity victim = alive.get(i);
            CompoundTag tag = new CompoundTag();
            // When save returns false the entity is still discarded but nothing is stored, so
            // restore cannot bring it back and the announced count can exceed what is saved.
            if (victim.save(tag)) SNAPPED.add(new Taken(victim.level().dimension(), tag));
            dust(victim);
            victim.discard();
        }
        announce(server, net.minecraft.network.chat.Component
                .translatable("gauntlet.galriria.snapped", half));
        return true;
    }

    private static boolean restore(MinecraftServer server, ServerPlayer player) {
        if (SNAPPED.isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("gauntlet.galriria.none_taken"), true);
            return false;
        }
        int back = 0;
        for (Taken taken : SNAPPED) {
            ServerLevel level = server.getLevel(taken.level());
            // An entry whose dimension is not loaded is skipped and then dropped by the clear
            // below.
            if (level == null) continue;
            // The callback returns null for any entity whose UUID already exists in that level, so
            // a repeat restore never duplicates a living entity and made stays null.
            Entity made = EntityType.loadEntityRecursive(taken.nbt(), level, e -> {
                if (level.getEntity(e.getUUID()) != null) return null;
                level.addFreshEntity(e);
                return e;
            });
            if (made != null) {
                back++;
                level.sendParticles(ParticleTypes.END_ROD, made.getX(),
                        made.getY() + made.getBbHeight() * 0.5, made.getZ(),
                        30, 0.4, 0.6, 0.4, 0.05);
            }
        }
        // Cleared unconditionally after the loop, so skipped entries are lost rather than kept for
        // a later restore.
        SNAPPED.clear();
        announce(server, net.minecraft.network.chat.Component
                .translatable("gauntlet.galriria.returned", back));
        return true;
    }

    private static boolean cull(MinecraftServer server, ServerPlayer player) {
        int killed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Copied into a list first because discard would otherwise modify the level's entity
            // collection mid-iteration.
            List<Entity> all = new ArrayList<>();
            level.getAllEntities().forEach(all::add);
            for (Entity e : all)
                if (e instanceof Enemy && e instanceof LivingEntity living) {
                    dust(living);
                    living.discard();
                    killed++;
                }
        }
        // Returns true even when nothing was culled, so the flash still plays with a count of
        // zero.
        announce(server, net.minecraft.network.chat.Component
                .translatable("gauntlet.galriria.culled", killed));
        return true;
    }

    /** Strips every stone from the worn gauntlet and forgets the snapped entities. */
    private static boolean unmake(ServerPlayer player) {
        ItemStack glove = com.galriria.supesmod.item.InfinityGauntletItem.worn(player);
        if (glove.isEmpty()) return false;   // can't destroy the absent
        // Setting the stones component to zero also clears SNAPPED below, so nothing taken before
        // the unmaking can be restored.
        glove.set(GalririaDataComponents.GAUNTLET_STONES.get(), 0);
        SNAPPED.clear();
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 1.2, player.getZ(),
                12, 0.6, 0.6, 0.6, 0.0);
        announce(player.server, net.minecraft.network.chat.Component
                .translatable("gauntlet.galriria.unmade"));
        return true;
    }

    /** A puff of ash. */
    private static void dust(LivingEntity victim) {
        // Only a server level can broadcast particles; on any other level the puff is skipped.
        if (!(victim.level() instanceof ServerLevel level)) return;
        // Forty ash particles centred at half the victim's bounding-box height.
        level.sendParticles(ParticleTypes.ASH, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5,
                victim.getZ(), 40, 0.3, 0.5, 0.3, 0.03);
    }

    /** A brief, bright flash on the wearer. */
    private static void flash(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.2, player.getZ(),
                3, 0.2, 0.2, 0.2, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 2.0f, 0.4f);
    }

    private static void announce(MinecraftServer server, net.minecraft.network.chat.Component what) {
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            p.displayClientMessage(what.copy().withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Forgets every snapped entity. */
    public static void forget() {
        SNAPPED.clear();
    }
}
