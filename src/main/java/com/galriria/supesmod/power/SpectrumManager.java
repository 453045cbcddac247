package com.galriria.supesmod.power;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.network.RingOfferS2C;
import com.galriria.supesmod.network.RingPairS2C;
import com.galriria.supesmod.network.SyncSpectrumS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages the player's {@link Spectrum}: gaining sympathy, seeding, the ambient trickle,
 * the periodic tie and bond checks, the ring handover, and keeping the client in sync.
 */
public final class SpectrumManager {
    private SpectrumManager() {}

    /**
     * Every change below is followed by setData on this attachment, so the stored spectrum is
     * updated whether or not this returns a shared instance.
     */
    public static Spectrum of(ServerPlayer player) {
        return player.getData(GalririaAttachments.SPECTRUM.get());
    }

    /** Send the current spectrum to the player's client for the HUD. */
    public static void sync(ServerPlayer player) {
        // A full sync carries any pending change, so clearing the flag first stops the
        // once-a-second flush from sending it again.
        DIRTY.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, SyncSpectrumS2C.of(player));
    }

    /** Players whose spectrum changed and haven't been pushed to their client yet (flushed on a cadence). */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();

    /** Add sympathy to one emotion (the single chokepoint every source funnels through). */
    public static void feel(ServerPlayer player, LanternColor colour, float amount) {
        // Zero or negative amounts never reach the spectrum, so no source can lower an emotion
        // through this path.
        if (amount <= 0f) return;
        Spectrum s = of(player);
        // Taken before the add so a change of dominant emotion can be detected afterwards.
        LanternColor was = s.dominant();
        // When add reports no change, nothing is stored, marked dirty or synced.
        if (!s.add(colour, amount)) return;
        player.setData(GalririaAttachments.SPECTRUM.get(), s);
        DIRTY.add(player.getUUID()); // gauges may have moved; re-sync on the next tick-sync pass
        // The dominant shift is synced at once rather than waiting for the flush, and only then
        // may the ring be taken.
        if (s.dominant() != was) {
            sync(player); // the wearer notices the shift at once
            tookOver(player, s, s.dominant());
        }
    }

    /** Give a player their first reading: a small, random mix of everything, so the dominant emotion is a discovery. */
    public static void seed(ServerPlayer player) {
        Spectrum s = of(player);
        // The seeded flag makes this run once per player; later calls change nothing.
        if (s.seeded()) return;
        RandomSource random = player.getRandom();
        for (LanternColor color : LanternColor.values()) {
            // Each emotion starts in [0, 0.4), for example a roll of 0.5 gives 0.2, so nothing
            // starts near the 0.75 bond threshold.
            s.set(color, random.nextFloat() * 0.4f);
        }
        s.setSeeded(true);
        player.setData(GalririaAttachments.SPECTRUM.get(), s);
        sync(player);
    }

    /** The emotion on the player's ring, or {@code null} if they wear no coloured ring. */
    private static LanternColor worn(ServerPlayer player) {
        // Only the main slot counts here; a ring whose colour id does not parse reads as no ring.
        ItemStack stack = CuriosCompat.inSlot(player, "power_ring");
        if (!(stack.getItem() instanceof LanternRingItem)) return null;
        return LanternColor.byId(LanternRingItem.colorOf(stack)).orElse(null);
    }

    /**
     * A new dominant emotion may take the worn ring off the finger. With a small chance the ring is
     * taken back and the new colour is offered in its place (rage is bound outright). A rage ring only
     * leaves once {@link Lantern#canRemoveRage} allows it, and bonded wearers are never affected.
     */
    private static void tookOver(ServerPlayer player, Spectrum s, LanternColor now) {
        if (now == null || s.bonded()) return;
        LanternColor on = worn(player);
        // No ring, or a ring already matching the new dominant emotion, leaves nothing to take.
        if (on == null || on == now) return;

        // Anger does not get to lose a ring it has not truly bled out first.
        if (on == LanternColor.RAGE && !Lantern.canRemoveRage(player)) return;

        // A slight roll keeps it from being twitchy.
        if (player.getRandom().nextFloat() >= WANDERING_EYE) return;

        // The slot must be empty before offering, because offer refuses a colour the player
        // already wears.
        takeBack(player, on);

        if (now == LanternColor.RAGE) {
            bind(player, LanternColor.RAGE); // the vengeance never asks
        } else {
            offer(player, now); // hold them and ask leave
        }
    }

    /** Empty the main ring slot, with a message, a sound and a burst of particles. */
    private static void takeBack(ServerPlayer player, LanternColor colour) {
        // The taken ring is replaced with an empty stack, not returned to the inventory.
        CuriosCompat.put(player, "power_ring", ItemStack.EMPTY);

        player.displayClientMessage(Component.translatable("spectrum.galriria.ring_leaves",
            Component.translatable("lantern.galriria.color." + colour.id())), false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDER_EYE_LAUNCH,
            SoundSource.PLAYERS, 0.8f, 1.3f);
        // Particles need a ServerLevel; the message and sound are sent either way.
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.4,
                player.getZ(), 30, 0.3, 0.3, 0.3, 0.08);
        }
    }

    /** Offer a ring, holding the player still until they answer for it. Rage is given, not asked. */
    public static void offer(ServerPlayer player, LanternColor colour) {
        // Rage never opens an offer: no hold, no countdown, no prompt packet.
        if (colour == LanternColor.RAGE) {
            bind(player, colour);
            return;
        }
        // Only one offer is open at a time; a second one is dropped, not queued.
        if (!player.getData(GalririaAttachments.RING_OFFER.get()).isEmpty()) return;
        if (worn(player) == colour) return;

        // A non-empty offer id is what marks the offer as open for tick, accept and decline.
        player.setData(GalririaAttachments.RING_OFFER.get(), colour.id());
        // 400 ticks is 20 seconds at 20 ticks per second.
        player.setData(GalririaAttachments.RING_OFFER_TICKS.get(), OFFER_TICKS);
        // The hold lasts 60 ticks, so tick renews it each tick for as long as the offer is open.
        hold(player);

        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
            SoundSource.PLAYERS, 0.9f, 1.5f);
        PacketDistributor.sendToPlayer(player, new RingOfferS2C(colour.id(), true));
    }

    /** Lock the eyes shut and the legs still while the offer is open. */
    private static void hold(ServerPlayer player) {
        // 60 ticks is 3 seconds; amplifier 3 is Slowness IV; the three false flags hide ambient
        // styling, particles and the icon.
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3, false, false, false));
    }

    private static void release(ServerPlayer player) {
        // This removes any blindness or slowness the player has, not only the hold's.
        player.removeEffect(MobEffects.BLINDNESS);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // An empty id and zero ticks together mean no offer is open.
        player.setData(GalririaAttachments.RING_OFFER.get(), "");
        player.setData(GalririaAttachments.RING_OFFER_TICKS.get(), 0);
    }

    /** The player has taken the ring: make it theirs and close the offer. */
    public static void accept(ServerPlayer player) {
        String id = player.getData(GalririaAttachments.RING_OFFER.get());
        // Released before binding so the offer closes even when the stored id does not parse.
        LanternColor colour = LanternColor.byId(id).orElse(null);
        release(player);
        // An unparsable id binds nothing and sends no closing packet.
        if (colour == null) return;

        bind(player, colour);
        OathScheduler.reciteOath(player, colour);
        // The false flag mirrors the true sent when the offer opened.
        PacketDistributor.sendToPlayer(player, new RingOfferS2C(colour.id(), false));
    }

    /** They will not have it. (Also what happens when the offering times out, which is the same thing.) */
    public static void decline(ServerPlayer player) {
        // Read before release clears it, so the closing packet can still name the colour.
        String id = player.getData(GalririaAttachments.RING_OFFER.get());
        release(player);
        // With no offer open, release still runs but no message or packet is sent.
        if (id.isEmpty()) return;

        player.displayClientMessage(Component.translatable("spectrum.galriria.declined"), false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDER_EYE_LAUNCH,
            SoundSource.PLAYERS, 0.8f, 1.2f);
        PacketDistributor.sendToPlayer(player, new RingOfferS2C(id, false));
    }

    /**
     * Puts a new ring of this colour in the main slot; a ring already there is overwritten, any
     * other item is kept.
     */
    public static void bind(ServerPlayer player, LanternColor colour) {
        ItemStack ring = new ItemStack(GalririaItems.LANTERN_RING.get());
        ring.set(GalririaDataComponents.LANTERN_COLOR.get(), colour.id());

        // A non-ring item in the slot is handed back to the inventory, or dropped if there is no room.
        ItemStack old = CuriosCompat.inSlot(player, "power_ring");
        // Copies are handed out because the put below replaces the stack held in the slot.
        if (!old.isEmpty() && !(old.getItem() instanceof LanternRingItem)
                && !player.getInventory().add(old.copy())) {
            player.drop(old.copy(), false);
        }
        // If the slot will not take the ring, it goes to the inventory, and failing that to the
        // ground.
        if (!CuriosCompat.put(player, "power_ring", ring)) {
            if (!player.getInventory().add(ring)) player.drop(ring, false);
        }

        player.displayClientMessage(Component.translatable("spectrum.galriria.ring_chose",
            Component.translatable("lantern.galriria.color." + colour.id())), false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
            SoundSource.PLAYERS, 1f, 1f);
    }

    /** Periodic upkeep: the offer countdown, ambient sources, HUD sync, and the tie and bond checks. */
    public static void tick(ServerPlayer player) {
        Spectrum s = of(player);
        if (!s.seeded()) seed(player);

        // Mid-offering, nothing else may run: only the countdown and the hold.
        String pending = player.getData(GalririaAttachments.RING_OFFER.get());
        // While an offer is open the method returns early, so ambient sources, sync and the tie
        // and bond checks all wait.
        if (!pending.isEmpty()) {
            // Counting from 400, the offer is declined on the 400th tick after it opened.
            int left = player.getData(GalririaAttachments.RING_OFFER_TICKS.get()) - 1;
            player.setData(GalririaAttachments.RING_OFFER_TICKS.get(), left);
            if (left <= 0) {
                decline(player); // the wearer had their chance
            } else {
                hold(player);
            }
            return;
        }

        // Ambient readings run every 5 ticks, four times a second.
        if (player.tickCount % 5 == 0) {
            SpectrumSources.ambient(player);
        }
        // Push dirty spectrums to the HUD at most once a second.
        if (player.tickCount % 20 == 0 && DIRTY.contains(player.getUUID())) {
            sync(player);
        }
        // 200 ticks is 10 seconds.
        if (player.tickCount % 200 == 0) {
            // Every 200 ticks: note today's tie for dominant emotion...
            day(player, s);
            // ...and check whether a bonded pair still holds.
            bond(player, s);
        }
    }

    /**
     * Record today's tie for the dominant emotion; an unbonded player with a tie is offered the pair.
     */
    private static void day(ServerPlayer player, Spectrum s) {
        // 24000 ticks make one day, so a day time of 50000 gives day 2.
        long today = player.level().getDayTime() / 24000L;
        // A non-null result is read as two colours.
        LanternColor[] both = s.noteTie(today);
        player.setData(GalririaAttachments.SPECTRUM.get(), s);
        // Bonded players already hold a pair and are not offered another.
        if (both != null && !s.bonded()) {
            PacketDistributor.sendToPlayer(player,
                new RingPairS2C(both[0].id(), both[1].id()));
        }
        sync(player);
    }

    /**
     * A bonded player keeps both rings only while both colours stay at 0.75 or above. Otherwise the
     * bond ends and the weaker ring is taken off; if the main ring goes, the left ring moves into the
     * main slot. A missing second ring ends the bond quietly.
     */
    private static void bond(ServerPlayer player, Spectrum s) {
        if (!s.bonded()) return;
        // An empty main slot reads as WILL here.
        LanternColor main = first(player);
        LanternColor other = second(player);
        // Losing the left ring ends the bond with no message and no sync.
        if (other == null) {
            s.setBonded(false);
            player.setData(GalririaAttachments.SPECTRUM.get(), s);
            return;
        }
        // Two composed rings settle nothing: the pair holds until one of them falters.
        boolean mainHolds = s.get(main) >= 0.75f;
        boolean otherHolds = s.get(other) >= 0.75f;
        if (mainHolds && otherHolds) return;

        // The faltering ring goes; if both falter, the weaker one (the left ring on a draw).
        boolean dropOther = !otherHolds && (mainHolds || s.get(other) <= s.get(main));
        LanternColor going = dropOther ? other : main;
        s.setBonded(false);
        player.setData(GalririaAttachments.SPECTRUM.get(), s);

        if (dropOther) {
            CuriosCompat.put(player, "power_ring_left", ItemStack.EMPTY);
        } else {
            // Copied before the left slot is emptied; the main ring it replaces is overwritten,
            // not returned.
            ItemStack keep = CuriosCompat.inSlot(player, "power_ring_left").copy();
            CuriosCompat.put(player, "power_ring_left", ItemStack.EMPTY);
            CuriosCompat.put(player, "power_ring", keep);
        }

        player.displayClientMessage(Component.translatable("spectrum.galriria.outshone",
            Component.translatable("lantern.galriria.color." + going.id())), false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDER_EYE_LAUNCH,
            SoundSource.PLAYERS, 0.8f, 1.1f);
        sync(player);
    }

    /** Take one colour of the tied pair and bind it. */
    public static void takeOne(ServerPlayer player, String which) {
        LanternColor colour = LanternColor.byId(which).orElse(null);
        Spectrum s = of(player);
        // Only a colour from the stored tied pair can be taken.
        if (colour == null || !s.tiedPair().contains(which)) return;
        s.noteTie(-1L);
        player.setData(GalririaAttachments.SPECTRUM.get(), s);
        bind(player, colour);
        sync(player);
    }

    /** Take both colours of the tied pair: one on each finger, bonded. */
    public static void takeBoth(ServerPlayer player) {
        Spectrum s = of(player);
        // Fewer than two tied colours leaves nothing to take both of.
        if (s.tiedPair().size() < 2) return;
        LanternColor first = LanternColor.byId(s.tiedPair().get(0)).orElse(null);
        LanternColor second = LanternColor.byId(s.tiedPair().get(1)).orElse(null);
        if (first == null || second == null) return;
        // Bonded is stored before the rings go on, so the next bond check sees both.
        s.setBonded(true);
        player.setData(GalririaAttachments.SPECTRUM.get(), s);
        bind(player, first);
        bindLeft(player, second);
        player.displayClientMessage(Component.translatable("spectrum.galriria.bonded",
            Component.translatable("lantern.galriria.color." + first.id()),
            Component.translatable("lantern.galriria.color." + second.id())), false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
            SoundSource.PLAYERS, 1f, 0.7f);
        sync(player);
    }

    private static void bindLeft(ServerPlayer player, LanternColor colour) {
        ItemStack ring = new ItemStack(GalririaItems.LANTERN_RING.get());
        ring.set(GalririaDataComponents.LANTERN_COLOR.get(), colour.id());
        if (!CuriosCompat.put(player, "power_ring_left", ring)) {
            if (!player.getInventory().add(ring)) player.drop(ring, false);
        }
    }

    /** The ring on the other finger, or {@code null} if there is none. */
    public static LanternColor second(LivingEntity entity) {
        ItemStack stack = CuriosCompat.inSlot(entity, "power_ring_left");
        if (!(stack.getItem() instanceof LanternRingItem)) return null;
        return LanternColor.byId(LanternRingItem.colorOf(stack)).orElse(null);
    }

    /** The colour of the main ring, or WILL if no coloured ring is worn there. */
    public static LanternColor first(LivingEntity entity) {
        ItemStack stack = CuriosCompat.inSlot(entity, "power_ring");
        LanternColor colour = (stack.getItem() instanceof LanternRingItem)
            ? LanternColor.byId(LanternRingItem.colorOf(stack)).orElse(null) : null;
        // Falling back to WILL means callers never get null from this method.
        return colour == null ? LanternColor.WILL : colour;
    }

    /** Does this person wield two powers at once? */
    public static boolean twinned(LivingEntity entity) {
        return second(entity) != null;
    }

    /**
     * Which of their colours a given construct answers to. With one ring the answer is obvious; with
     * two, it hangs on the construct's own id, so the same construct answers the same way every
     * moment of its life, and on every client.
     */
    public static LanternColor colourFor(LivingEntity entity, String construct) {
        LanternColor second = second(entity);
        LanternColor first = first(entity);
        if (second == null || construct == null || construct.isEmpty()) return first;
        // String.hashCode is fixed by Java, so the same id picks the same ring everywhere; "a"
        // hashes to 97, odd, so it takes the second colour.
        return (construct.hashCode() & 1) == 0 ? first : second;
    }

    // ---- Conviction gauges ----
    // The stronger the emotion the worn ring is drawn from, the less of you it costs and the harder you hit.

    /** Ticks an offer stays open before it counts as declined. */
    public static final int OFFER_TICKS = 400;

    /** Chance that a change of dominant emotion actually takes the worn ring. */
    private static final float WANDERING_EYE = 0.2f;

    /** Ticks between ambient source checks. */
    private static final int AMBIENT = 5;

    public static float conviction(ServerPlayer player) {
        LanternColor colour = worn(player);
        // No coloured ring in the main slot means no conviction, so both factors below stay at
        // 1.0.
        return colour == null ? 0f : of(player).get(colour);
    }

    /** 1.0 with no sympathy for your ring; falling toward 0.5 as it becomes most of you. */
    public static float drainFactor(ServerPlayer player) {
        // Conviction 0.5 gives 1/1.5, about 0.667; conviction 1 gives 0.5.
        return 1f / (1f + conviction(player));
    }

    /** 1.0 with no sympathy for your ring; rising to 1.5 for a fully felt emotion. */
    public static float damageFactor(ServerPlayer player) {
        // Conviction 0.5 gives 1.25.
        return 1f + 0.5f * conviction(player);
    }
}
