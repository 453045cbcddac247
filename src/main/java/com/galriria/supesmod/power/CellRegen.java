package com.galriria.supesmod.power;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.LanternRingItem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * CELLULAR REGENERATION. Heavy hits can sever a limb or the torso; missing
 * parts slow movement, jumping, attacking and mining in proportion, and a
 * missing arm can't hold or wear anything. Parts regrow over time (torso
 * first) and health regenerates. A killing blow is survived by a full rebuild
 * into a shrunken body that grows back to full size.
 */
public final class CellRegen {

    /** Part ids: 0 right arm, 1 left arm, 2 right leg, 3 left leg, 4 torso. */
    public static final int R_ARM = 0, L_ARM = 1, R_LEG = 2, L_LEG = 3, TORSO = 4;
    /**
     * Must match State.part's length. The torso is last, so loops bounded by TORSO cover exactly
     * the four limbs.
     */
    private static final int PARTS = 5;

    /** Ticks for a part to regrow from zero at 100% rate. */
    private static final float GROW_TICKS = 1500f;
    /** Ticks for a rebuilt body to grow back to full size at 100% rate. */
    private static final float GROW_UP_TICKS = 24000f;
    /** Scale of a freshly rebuilt body, as a fraction of full size. */
    private static final double BABY = 0.55;

    /** Per-part remaining fraction, persisted. */
    private static final class State {
        final float[] part = { 1f, 1f, 1f, 1f, 1f };
        /** Game time of rebirth, or -1 — drives the growth back to full size. */
        long rebornAt = -1L;
        /**
         * Set by regrowth and cleared by save. Regrowth saves are throttled to every 40 ticks.
         */
        boolean dirty;
    }

    /**
     * One entry per player UUID, loaded lazily. tick removes the entry once the power is gone.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    // Four attribute modifiers (speed/jump/attack/mining) + scale, one key each.
    private static final ResourceLocation SPEED = id("speed");
    private static final ResourceLocation JUMP = id("jump");
    private static final ResourceLocation ATTACK = id("attack_speed");
    private static final ResourceLocation MINE = id("mining");
    private static final ResourceLocation SCALE = id("scale");

    private CellRegen() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria",
                "cell_regen/" + path);
    }

    public static boolean has(Player player) {
        return PowerManager.hasPower(player, Power.CELLULAR_REGENERATION);
    }

    /**
     * Regrowth rate as a PERCENT of the baseline (100 → normal speed,
     * 200 → twice as fast, 0 → frozen). Kept for the session only.
     */
    public static final int DEFAULT_RATE = 1000;
    /**
     * Static, so it is shared by every player. The default 1000 is ten times the baseline.
     */
    private static int ratePercent = DEFAULT_RATE;

    public static int ratePercent() { return ratePercent; }

    public static void setRatePercent(int value) {
        // Negative values clamp to 0, which freezes regrowth, healing and the growth back to full
        // size.
        ratePercent = Math.max(0, value);
    }

    private static float rate(ServerPlayer player) { return ratePercent / 100f; }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), u -> load(player));
    }

    private static State load(ServerPlayer player) {
        State s = new State();
        // getCompound yields an empty tag when absent, which leaves every part whole and no
        // rebirth. A missing key defaults the same way.
        CompoundTag tag = player.getPersistentData().getCompound("galriria_cell_regen");
        if (!tag.isEmpty()) {
            for (int i = 0; i < PARTS; i++)
                s.part[i] = tag.contains("p" + i) ? tag.getFloat("p" + i) : 1f;
            s.rebornAt = tag.contains("born") ? tag.getLong("born") : -1L;
        }
        return s;
    }

    private static void save(ServerPlayer player, State s) {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < PARTS; i++) tag.putFloat("p" + i, s.part[i]);
        // Keys p0..p4 and born under galriria_cell_regen must stay in step with load.
        tag.putLong("born", s.rebornAt);
        player.getPersistentData().put("galriria_cell_regen", tag);
        s.dirty = false;
    }

    // ------------------------------------------------------------------
    // TICK — regrowth, attribute modifiers, status packet
    // ------------------------------------------------------------------

    /** Per-tick update for a player; cleans up if the power is gone. */
    public static void tick(ServerPlayer player) {
        if (!has(player)) {
            State old = STATES.remove(player.getUUID());
            // Cleanup runs once. After the map entry and the tag are gone, later ticks skip it.
            // 240 matches the id the status packet is sent on.
            if (old != null || player.getPersistentData().contains("galriria_cell_regen")) {
                player.getPersistentData().remove("galriria_cell_regen");
                clearModifiers(player);
                ActionFx.stop(player, ActionFx.CELL_REGEN);
            }
            return;
        }
        State s = state(player);
        float rate = rate(player);

        // Regrowth: the torso first, then the limbs.
        if (player.isAlive() && rate > 0f) {
            // Regrowth per tick is rate / 1500. At the default rate 10 this is about 0.0067, so a
            // part regrows from zero in 150 ticks. At 100% it takes 1500 ticks.
            float per = rate / GROW_TICKS;
            // The torso must be whole before any limb grows. The limbs then grow side by side.
            if (s.part[TORSO] < 1f) {
                s.part[TORSO] = Math.min(1f, s.part[TORSO] + per);
                s.dirty = true;
            } else {
                for (int i = 0; i < TORSO; i++) {
                    if (s.part[i] < 1f) {
                        s.part[i] = Math.min(1f, s.part[i] + per);
                        s.dirty = true;
                    }
                }
            }
            if (player.getHealth() < player.getMaxHealth()) {
                // At rate 10 this is round(4) = 4 ticks per health point; at rate 0.25 it is 160.
                // The max keeps the modulo divisor at least 1, e.g. rate 100 rounds 0.4 to 0.
                int interval = Math.max(1, Math.round(40f / rate)); // 1 hp per 40 ticks at 100%
                if (player.tickCount % interval == 0) player.heal(1f);
            }
        }
        // Up to 40 ticks of regrowth can stay unsaved in memory.
        if (s.dirty && player.tickCount % 40 == 0) save(player, s);

        // Runs even while dead or frozen, so modifiers and hand rules follow the current parts.
        applyModifiers(player, s, rate);
        enforceHands(player, s);

        // Every 5 ticks, while anything is short of whole, send the packed
        // state: a 4-bit value per part plus the wound level at bit 20.
        if (player.tickCount % 5 == 0) {
            // Example: 5 of 20 health leaves 0.75 missing, and round(11.25) gives a wound of 11.
            float miss = Math.max(0f, 1f - player.getHealth() / player.getMaxHealth());
            int wound = Math.round(miss * 15f);
            // Part i takes bits 4i..4i+3, so the five parts fill bits 0..19. The 0..15 wound sits
            // in bits 20..23.
            int packed = wound << 20;
            boolean notFull = wound > 0;
            for (int i = 0; i < PARTS; i++) {
                // Example: a half-grown part gives round(7.5) = 8.
                int nib = Math.round(s.part[i] * 15f);
                packed |= nib << (i * 4);
                notFull |= nib < 15;
            }
            if (notFull) ActionFx.send(player, ActionFx.CELL_REGEN, 10, packed);
        }
    }

    private static void applyModifiers(ServerPlayer player, State s, float rate) {
        // Each fraction runs 0..1; one leg gone gives 0.5. With the torso whole that is speed −35%
        // and jump −40%. Every cut is capped at 0.9, so nothing reaches zero.
        float legL = (2f - s.part[R_LEG] - s.part[L_LEG]) / 2f;   // missing-leg fraction
        float armL = (2f - s.part[R_ARM] - s.part[L_ARM]) / 2f;
        float torsoL = 1f - s.part[TORSO];

        // Slow — legs dominate, body weighs in.
        double slow = Math.min(0.9, 0.7 * legL + 0.2 * torsoL);
        set(player, Attributes.MOVEMENT_SPEED, SPEED, -slow,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Can't push your foot off the ground.
        set(player, Attributes.JUMP_STRENGTH, JUMP, -Math.min(0.9, 0.8 * legL + 0.1 * torsoL),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Attack speed follows the arms.
        set(player, Attributes.ATTACK_SPEED, ATTACK, -Math.min(0.9, 0.7 * armL),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Mining is arm work.
        set(player, Attributes.BLOCK_BREAK_SPEED, MINE, -Math.min(0.9, 0.8 * armL),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Scale — a rebuilt body starts small and grows back to full size.
        double scale = 0.0;
        if (s.rebornAt >= 0) {
            // Fraction of the growth done: elapsed ticks × rate / 24000. At rate 10 full size
            // comes after 2400 ticks. Rate 0 holds the body at its smallest.
            float t = rate <= 0f ? 0f : (player.level().getGameTime() - s.rebornAt) * rate / GROW_UP_TICKS;
            if (t >= 1f) {
                // Fully grown: clear the timer.
                s.rebornAt = -1L;
                // Saved at once, because clearing the timer doesn't set dirty.
                save(player, s);
            } else {
                // At t = 0 the modifier is −0.45, leaving 0.55 of full size; t = 0.5 gives −0.225.
                // The max covers a game time earlier than rebornAt.
                scale = (BABY - 1.0) * (1f - Math.max(0f, t));
            }
        }
        set(player, Attributes.SCALE, SCALE, scale,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Apply/update/remove a transient modifier only when the value moved. */
    private static void set(ServerPlayer player, Holder<Attribute> attr,
                            ResourceLocation key, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        // Near-zero amounts remove the modifier rather than keep a zero one.
        if (Math.abs(amount) < 1.0E-4) {
            inst.removeModifier(key);
            return;
        }
        AttributeModifier cur = inst.getModifier(key);
        // Only changes over 0.001 are re-applied, so a steady value isn't re-added every tick.
        if (cur == null || Math.abs(cur.amount() - amount) > 1.0E-3) {
            // Transient modifiers aren't saved with the player, so tick re-applies them each time.
            inst.addOrUpdateTransientModifier(new AttributeModifier(key, amount, op));
        }
    }

    private static void clearModifiers(ServerPlayer player) {
        for (var e : List.of(
                java.util.Map.entry(Attributes.MOVEMENT_SPEED, SPEED),
                java.util.Map.entry(Attributes.JUMP_STRENGTH, JUMP),
                java.util.Map.entry(Attributes.ATTACK_SPEED, ATTACK),
                java.util.Map.entry(Attributes.BLOCK_BREAK_SPEED, MINE),
                java.util.Map.entry(Attributes.SCALE, SCALE))) {
            AttributeInstance inst = player.getAttribute(e.getKey());
            if (inst != null) inst.removeModifier(e.getValue());
        }
    }

    // ------------------------------------------------------------------
    // HURT — severance
    // ------------------------------------------------------------------

    /** A hit of 5 or more may sever a part. */
    public static void hurt(ServerPlayer player, DamageSource source, float cap) {
        if (!has(player) || cap < 5f || !player.isAlive()) return;
        State s = state(player);

        // Chance to lose a part: 25% at 5 damage, +5% per point above, at most 80%.
        float trigger = Math.min(0.8f, 0.25f + (cap - 5f) * 0.05f);
        // Example: 10 damage gives 0.5. From 16 damage up the chance stays at 0.8.
        if (player.getRandom().nextFloat() >= trigger) return;

        // Weights: each limb above 30% counts 4; the torso counts 1, only
        // above 30% and for hits of 10 or more.
        int[] w = new int[PARTS];
        int sum = 0;
        for (int i = 0; i < TORSO; i++) {
            // Parts at or under 0.3 can't be picked, so a regrowing stub isn't cut again.
            w[i] = s.part[i] > 0.3f ? 4 : 0;
            sum += w[i];
        }
        boolean severing = s.part[TORSO] > 0.3f && cap >= 10f;
        w[TORSO] = severing ? 1 : 0;
        sum += w[TORSO];
        // Also keeps nextInt from receiving 0, which would throw.
        if (sum == 0) return; // nothing left to lose

        // Example: all parts whole and 10+ damage give a sum of 17. Rolls 0–3 pick the right arm
        // and 16 picks the torso.
        int roll = player.getRandom().nextInt(sum);
        int hit = 0;
        for (int i = 0; i < PARTS; i++) {
            roll -= w[i];
            if (roll < 0) { hit = i; break; }
        }
        sever(player, s, hit);
    }

    /** Apply loss, drop what it carries, show the wound. */
    private static void sever(ServerPlayer player, State s, int part) {
        if (part == TORSO) {
            // Losing the torso zeroes every part and empties both hands.
            Arrays.fill(s.part, 0f);
            drop(player, true);
            drop(player, false);
        } else {
            s.part[part] = 0f;
            // The limb that holds things comes off with what's held in it.
            if (part == R_ARM || part == L_ARM) {
                boolean holds = part == R_ARM;
                // For a right-handed player the right arm holds the main hand.
                boolean mainHand = holds == (player.getMainArm() == HumanoidArm.RIGHT);
                drop(player, mainHand);
            }
        }
        // Severance saves at once rather than waiting for the throttled save.
        save(player, s);

        ServerLevel level = player.serverLevel();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.REDSTONE_BLOCK.defaultBlockState()),
                player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                40, 0.3, 0.4, 0.3, 0.15);
        level.playSound(null, player.blockPosition(), SoundEvents.SLIME_SQUISH,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        player.displayClientMessage(
                Component.translatable("power.galriria.cell_regen.lost." + part), true);
    }

    private static void drop(ServerPlayer player, boolean mainHand) {
        InteractionHand hand = mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return;
        player.setItemInHand(hand, ItemStack.EMPTY);
        // The selected hotbar slot is skipped so the stack can't land back in the hand it just
        // left. For the off hand, -1 skips nothing.
        stash(player, stack, mainHand ? player.getInventory().selected : -1);
    }

    /**
     * Put a displaced stack away: merge it into existing stacks of the same
     * item/components first, then into empty slots; only what doesn't fit is
     * dropped on the ground. {@code avoid} skips the slot the stack just left.
     */
    private static void stash(ServerPlayer player, ItemStack stack, int avoid) {
        Inventory inv = player.getInventory();
        // 1. merge into existing stacks
        for (int i = 0; i < inv.items.size() && !stack.isEmpty(); i++) {
            ItemStack into = inv.items.get(i);
            if (i == avoid || into.isEmpty()) continue;
            if (ItemStack.isSameItemSameComponents(into, stack)
                    && into.getCount() < into.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), into.getMaxStackSize() - into.getCount());
                into.grow(move);
                stack.shrink(move);
            }
        }
        // 2. first empty main-inventory slot
        for (int i = 0; i < inv.items.size() && !stack.isEmpty(); i++) {
            if (i == avoid) continue;
            if (inv.items.get(i).isEmpty()) {
                // A copy goes in and the original is emptied, which ends both loops.
                inv.items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        // 3. only a full inventory spills
        if (!stack.isEmpty()) player.drop(stack.copy(), true);
    }

    // ------------------------------------------------------------------
    // HANDS
    // ------------------------------------------------------------------

    /**
     * A missing arm can't hold or wear anything: a part under half whole has
     * its hand item, ring and (left arm) gauntlet put away. When the left arm
     * is back, the remembered left ring is put back on.
     */
    private static void enforceHands(ServerPlayer player, State s) {
        boolean mainR = player.getMainArm() == HumanoidArm.RIGHT;
        boolean rightGone = s.part[R_ARM] < 0.5f;
        boolean leftGone = s.part[L_ARM] < 0.5f;

        // Runs every tick while the arm is under half, so anything put into that hand is taken out
        // again. Note that 0.5 here differs from the 0.3 used for severance.
        if (rightGone) {
            drop(player, mainR);
            unwear(player, "power_ring", false);
        }
        if (leftGone) {
            drop(player, !mainR);
            unwear(player, "power_ring_left", true);
            unwear(player, "gauntlet", false);
        }

        // Left arm back — put back the ring it lost.
        CompoundTag tag = player.getPersistentData();
        // Runs once the left arm reaches half. Only the first ring of the remembered colour goes
        // on, and only into an empty slot. The remembered colour is dropped whether or not a ring
        // was put on.
        if (!leftGone && tag.contains("galriria_cell_left_ring")) {
            String color = tag.getString("galriria_cell_left_ring");
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (st.getItem() instanceof LanternRingItem
                        && color.equals(LanternRingItem.colorOf(st))
                        && CuriosCompat.inSlot(player, "power_ring_left").isEmpty()) {
                    CuriosCompat.put(player, "power_ring_left", st.copy());
                    inv.setItem(i, ItemStack.EMPTY);
                    break;
                }
            }
            tag.remove("galriria_cell_left_ring");
        }
    }

    /** Remove a worn item and put it away (see {@link #stash}). */
    private static void unwear(ServerPlayer player, String slot, boolean rememberRingColor) {
        ItemStack worn = CuriosCompat.inSlot(player, slot);
        if (worn.isEmpty()) return;
        // Only the left ring slot passes true here.
        if (rememberRingColor && worn.getItem() instanceof LanternRingItem) {
            player.getPersistentData().putString("galriria_cell_left_ring",
                    LanternRingItem.colorOf(worn));
        }
        // Copied before the slot is cleared so the stash works on its own stack.
        ItemStack off = worn.copy();
        CuriosCompat.put(player, slot, ItemStack.EMPTY);
        stash(player, off, -1);
    }

    /**
     * True when the arm of the hand that {@code mainHand} selects is under
     * half whole. False for players without the power.
     */
    public static boolean handGone(ServerPlayer player, boolean mainHand) {
        if (!has(player)) return false;
        State s = state(player);
        // Maps the hand to the arm through the player's main-arm setting.
        boolean rightHand = mainHand == (player.getMainArm() == HumanoidArm.RIGHT);
        return s.part[rightHand ? R_ARM : L_ARM] < 0.5f;
    }

    // ------------------------------------------------------------------
    // KILL — rebirth or clean death
    // ------------------------------------------------------------------

    /**
     * Survive a killing blow by a full rebuild in place. @return true if the
     * death is prevented; /kill and falling out of the world stay deaths.
     */
    public static boolean rebuild(ServerPlayer player, DamageSource source) {
        if (!has(player)) return false;
        // These two damage types still kill.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return false;
        }
        State s = state(player);
        // Every part is restored at once, including parts still regrowing.
        Arrays.fill(s.part, 1f);
        s.rebornAt = player.level().getGameTime(); // growth back to full size starts now
        save(player, s);

        player.setHealth(player.getMaxHealth());
        player.removeAllEffects();
        player.clearFire();
        player.setAirSupply(player.getMaxAirSupply());
        player.fallDistance = 0f;
        // Applied now so the shrunken size shows this tick instead of the next.
        applyModifiers(player, s, rate(player)); // scale applies immediately

        ServerLevel level = player.serverLevel();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.REDSTONE_BLOCK.defaultBlockState()),
                player.getX(), player.getY() + 0.5, player.getZ(), 80, 0.4, 0.4, 0.4, 0.2);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.PLAYERS, 1.2f, 1.4f);
        level.playSound(null, player.blockPosition(), SoundEvents.SLIME_BLOCK_PLACE,
                SoundSource.PLAYERS, 1f, 0.5f);
        player.displayClientMessage(Component.translatable("power.galriria.cell_regen.reborn"), true);
        return true;
    }

}
