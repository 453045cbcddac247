/*
 * Registers every entity data attachment of the mod in one DeferredRegister, grouped by how long
 * each value lives. The three helpers at the bottom encode the grouping: kept adds a codec and
 * copyOnDeath, saved adds only the codec, and session adds neither. Each holder resolves to its
 * AttachmentType only after register has hooked ATTACHMENTS to the mod event bus and registration
 * has run, so no holder may be dereferenced earlier. Code reads and writes the values with
 * entity.getData and the holder's get(), as GeneticScannerItem does for POWER.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.power.ConstructLoadout;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.Spectrum;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Data attachments on players and other living entities. Saved ones carry a codec; the ones a
 * player keeps through death are also copied onto the respawned player, since the mod has no clone
 * handler of its own. The rest is per-session state that starts from its default.
 */
public final class GalririaAttachments {

    private GalririaAttachments() {}

    /**
     * The namespace prefixes every attachment id, as in galriria:power; saved data is stored under
     * these ids, so renaming one detaches values already written under the old id.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "galriria");

    /* ───────────────────────── kept through death ───────────────────────── */

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PowerData>> POWER =
            ATTACHMENTS.register("power", () -> AttachmentType.builder(PowerData::new)
                    .serialize(PowerData.CODEC).copyOnDeath().build());

    /**
     * Built with the same calls as kept: a fresh default for each entity, a codec for saving, and
     * copyOnDeath.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Spectrum>> SPECTRUM =
            ATTACHMENTS.register("spectrum", () -> AttachmentType.builder(Spectrum::new)
                    .serialize(Spectrum.CODEC).copyOnDeath().build());

    /**
     * ConstructLoadout::fresh supplies the default for each entity that has no value yet.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ConstructLoadout>> CONSTRUCTS =
            ATTACHMENTS.register("constructs", () -> AttachmentType.builder(ConstructLoadout::fresh)
                    .serialize(ConstructLoadout.CODEC).copyOnDeath().build());

    /**
     * Number values default to zero, which is also what a player who never had the value reads, so
     * code cannot tell unset from zero.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> KARMA = kept("karma", () -> 0, Codec.INT);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> VILTRUMITE_AGE = kept("viltrumite_age", () -> 0, Codec.INT);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> VILTRUMITE_LAST_DAY = kept("viltrumite_last_day", () -> 0L, Codec.LONG);
    /**
     * Boolean values here and below default to false.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> XGENE_ROLLED = kept("xgene_rolled", () -> false, Codec.BOOL);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> XGENE_PENDING = kept("xgene_pending", () -> "", Codec.STRING);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> QUIRK_ROLLED = kept("quirk_rolled", () -> false, Codec.BOOL);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> QUIRK_PENDING = kept("quirk_pending", () -> "", Codec.STRING);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> QUIRK_BIRTH_DAY = kept("quirk_birth_day", () -> 0L, Codec.LONG);
    /** Bitmasks. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> BOUND_THOR = kept("bound_thor", () -> 0, Codec.INT);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> RECALL_CHOICE = kept("recall_choice", () -> 0, Codec.INT);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MASK_SHIFT = kept("mask_shift", () -> 0, Codec.INT);
    /**
     * The supplier makes a new tag for each entity, so no two entities share one mutable tag.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> POWERS_USED = kept("powers_used", CompoundTag::new, CompoundTag.CODEC);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> MAGNETO_ARSENAL = kept("magneto_arsenal", CompoundTag::new, CompoundTag.CODEC);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GHOST_RIDER_ACTIVE = kept("ghost_rider_active", () -> false, Codec.BOOL);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GHOST_RIDER_AWAITING = kept("ghost_rider_awaiting", () -> false, Codec.BOOL);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GHOST_RIDER_DEALT = kept("ghost_rider_dealt", () -> false, Codec.BOOL);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GHOST_RIDER_FORCED_DONE = kept("ghost_rider_forced_done", () -> false, Codec.BOOL);
    /**
     * FIRESTORM_MATRIX follows the player through death, while FIRESTORM_RIDER below is saved but
     * starts empty again after respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> FIRESTORM_MATRIX = kept("firestorm_matrix", () -> false, Codec.BOOL);
    /**
     * ROGUE_BORROWED and ROGUE_BORROWED_UNTIL are both kept, so death never separates the value
     * from its time.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> ROGUE_BORROWED = kept("rogue_borrowed", () -> "", Codec.STRING);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> ROGUE_BORROWED_UNTIL = kept("rogue_borrowed_until", () -> 0L, Codec.LONG);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> LEFT_RING_BATTERY = kept("left_ring_battery", () -> "", Codec.STRING);
    /** The inventory held back while its owner is in the vestige realm, recovered on login. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> VESTIGE_STASH = kept("vestige_stash", CompoundTag::new, CompoundTag.CODEC);

    /* ──────────── saved, but not carried over death: return points and deadlines ──────────── */

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> ACCELERATOR_RETURN = saved("accelerator_return", () -> "", Codec.STRING);
    /**
     * Like ACCELERATOR_RETURN above: saved to disk, so it lasts through a logout or restart, but a
     * respawned player starts from the default.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> ACCELERATOR_PENDING = saved("accelerator_pending", () -> "", Codec.STRING);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> SPEEDFORCE_DEST = saved("speedforce_dest", () -> "", Codec.STRING);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SPEEDFORCE_UNTIL = saved("speedforce_until", () -> 0L, Codec.LONG);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> DISSOLVE_END = saved("dissolve_end", () -> 0L, Codec.LONG);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> BANISHED_ORIGIN = saved("banished_origin", () -> "", Codec.STRING);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> FROZEN_UNTIL = saved("frozen_until", () -> 0L, Codec.LONG);
    /**
     * A CompoundTag like the kept ones, but not copied on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> FIRESTORM_RIDER = saved("firestorm_rider", CompoundTag::new, CompoundTag.CODEC);

    /* ───────────────────────── per-session state ───────────────────────── */

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> PENANCE_TICKS = session("penance_ticks", () -> 0);
    /**
     * Like PENANCE_TICKS above: with no codec, the value is neither saved nor copied, and it
     * returns to its default after a reload or a respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> GAMMA_DOWN = session("gamma_down", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> RING_OFFER = session("ring_offer", () -> "");
    /**
     * RING_OFFER and RING_OFFER_TICKS are separate attachments, stored and reset independently.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> RING_OFFER_TICKS = session("ring_offer_ticks", () -> 0);
    /** -1 marks no steed. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> HELL_STEED_ID = session("hell_steed_id", () -> -1);
    /**
     * As a session value, it is false again after a reload or respawn, whatever it held before.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> KRYPTONITE_RING = session("kryptonite_ring", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> LANTERN_DRILL = session("lantern_drill", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> RING_TURN = session("ring_turn", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GRIP_HAND = session("grip_hand", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> BEAM_HAND = session("beam_hand", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> WALL_HAND = session("wall_hand", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> HELD_CONSTRUCT = session("held_construct", () -> "");
    /**
     * Every construct value here is session state, so a construct in progress is lost on logout,
     * respawn or restart, while the loadout in CONSTRUCTS is kept.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CONSTRUCT_CHARGE = session("construct_charge", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CONSTRUCT_ACTION = session("construct_action", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CONSTRUCT_WICK = session("construct_wick", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CONSTRUCT_TURN = session("construct_turn", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CONSTRUCT_PLACED_AT = session("construct_placed_at", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> CONSTRUCT_PLACED = session("construct_placed", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> CONSTRUCT_HAND = session("construct_hand", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> CONSTRUCT_SIZED = session("construct_sized", () -> false);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> CONSTRUCT_USING = session("construct_using", () -> false);
    /** Starts at the near limit, where a fresh construct forms. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Double>> CONSTRUCT_DISTANCE = session("construct_distance", () -> 4.0);
    /**
     * Vec3 is immutable, so unlike the tag defaults one shared instance can serve every entity.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Vec3>> CONSTRUCT_AT = session("construct_at", () -> Vec3.ZERO);

    /**
     * Registers one id; a repeated id in the same register fails at registration. The fresh
     * supplier gives each entity its default, and copyOnDeath copies the value onto the respawned
     * player.
     */
    private static <T> DeferredHolder<AttachmentType<?>, AttachmentType<T>> kept(String id, Supplier<T> fresh, Codec<T> codec) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(fresh).serialize(codec).copyOnDeath().build());
    }

    /**
     * The same as kept without copyOnDeath: saved with the entity, but a respawned player starts
     * from the default.
     */
    private static <T> DeferredHolder<AttachmentType<?>, AttachmentType<T>> saved(String id, Supplier<T> fresh, Codec<T> codec) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(fresh).serialize(codec).build());
    }

    /**
     * No serialize call, so the value lives only in memory.
     */
    private static <T> DeferredHolder<AttachmentType<?>, AttachmentType<T>> session(String id, Supplier<T> fresh) {
        return ATTACHMENTS.register(id, () -> AttachmentType.builder(fresh).build());
    }

    public static void register(IEventBus bus) {
        // Must be called with the mod event bus while the mod is being constructed; until then
        // none of the holders above resolve.
        ATTACHMENTS.register(bus);
    }
}
