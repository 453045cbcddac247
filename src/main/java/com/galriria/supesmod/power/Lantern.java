package com.galriria.supesmod.power;

import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared helpers for the Lantern power: which hand makes a construct, ring colours and corps, shedding
 * armour, the Will and Hope bonuses, the mask and the construct wall.
 */
public final class Lantern {

    /**
     * Static helpers only; never instantiated.
     */
    private Lantern() {}

    /** Whether the main hand makes the next construct. */
    public static boolean makingHand(ServerPlayer player) {
        return makingHand(player, player.getData(GalririaAttachments.POWER.get()));
    }

    /**
     * As {@link #makingHand(ServerPlayer)}, with the power data already at hand. With a second colour the
     * hand is picked at random, weighted by each hand's stored energy; otherwise it is always the main hand.
     */
    public static boolean makingHand(ServerPlayer player, PowerData data) {
        // Without a second colour only the main hand makes.
        if (SpectrumManager.second(player) == null) return true;
        // Negative energy counts as zero, so it cannot skew the pick.
        float right = Math.max(0f, data.getLanternEnergy(true));
        float left  = Math.max(0f, data.getLanternEnergy(false));
        float total = right + left;
        // With both hands empty the main hand makes the construct, and there is no zero total to
        // weight by.
        if (total <= 0.0001f) return true;
        // Main 0.6 and off 0.2 give a total of 0.8, so the main hand is picked when the roll times
        // 0.8 is below 0.6: 75% of the time.
        return player.getRandom().nextFloat() * total < right;
    }

    /** The colour of the given hand's constructs. */
    public static int makingColour(ServerPlayer player, PowerData data, boolean mainHand) {
        return LanternGrip.handColour(player, data, mainHand);
    }

    /** Same as {@link #makingHand(ServerPlayer, PowerData)}. */
    public static boolean pick(ServerPlayer player, PowerData data) {
        return makingHand(player, data);
    }

    /** Same as {@link #makingColour}. */
    public static int colourOf(ServerPlayer player, PowerData data, boolean mainHand) {
        return makingColour(player, data, mainHand);
    }

    // =================================================================================
    //  Armour and rings
    // =================================================================================

    /** The armour slots, head to toe. */
    private static final EquipmentSlot[] PLATE = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * Moves all worn armour into the player's inventory, dropping what does not fit, and tells the player.
     *
     * @return whether anything was taken off.
     */
    public static boolean shedArmour(ServerPlayer player) {
        boolean took = false;
        for (EquipmentSlot slot : PLATE) {
            ItemStack worn = player.getItemBySlot(slot);
            if (worn.isEmpty()) continue;
            // Copied before the slot is cleared, so the stack still exists to move or drop.
            ItemStack off = worn.copy();
            player.setItemSlot(slot, ItemStack.EMPTY);
            if (!player.getInventory().add(off)) player.drop(off, false);
            took = true;
        }
        // Sent to the action bar, and only when something came off.
        if (took) player.displayClientMessage(Component.translatable("power.galriria.lantern.no_armour"), true);
        return took;
    }

    /** The stack in the entity's power ring Curios slot. */
    public static ItemStack ring(LivingEntity entity) {
        return com.galriria.supesmod.compat.CuriosCompat.inSlot(entity, "power_ring");
    }

    /** The colour of the worn ring, or {@code null} when no Lantern ring is worn. */
    public static LanternColor wornColour(LivingEntity entity) {
        ItemStack stack = ring(entity);
        // Any other item in the slot reads as no ring. An unknown colour id also gives null.
        if (!(stack.getItem() instanceof LanternRingItem)) return null;
        return LanternColor.byId(LanternRingItem.colorOf(stack)).orElse(null);
    }

    /** The corps colour stored as the Lantern power's variant, or {@code null} without the Lantern power. */
    public static LanternColor corpsOf(PowerData data) {
        if (!data.hasPowerId(Power.LANTERN.id())) return null;
        // A missing or unknown variant gives no corps.
        return LanternColor.byId(data.getVariant().orElse("")).orElse(null);
    }

    /** Construct width: wider for the Fear corps. */
    public static float width(PowerData data) {
        // Only the Fear corps widens; no corps keeps the normal width.
        return corpsOf(data) == LanternColor.FEAR ? 1.6f : 1.0f;
    }

    /** The corps' RGB colour, or Will's when there is no corps. */
    public static int lightOf(PowerData data) {
        LanternColor colour = corpsOf(data);
        return colour == null ? LanternColor.WILL.rgb() : colour.rgb();
    }

    /** Whether the player wears, or holds in either hand, a ring of the wanted colour. */
    public static boolean carries(Player player, LanternColor want) {
        if (wornColour(player) == want) return true;
        for (ItemStack held : new ItemStack[]{ player.getMainHandItem(), player.getOffhandItem() }) {
            // Held rings are matched by colour id, while a worn ring is matched by its parsed
            // colour.
            if (held.getItem() instanceof LanternRingItem
                    && want.id().equals(LanternRingItem.colorOf(held))) return true;
        }
        return false;
    }

    /** Whether another living player within {@link #SIGHT} wears a ring of the wanted colour. */
    public static boolean nearAnother(Player player, LanternColor want) {
        // Always false on the client.
        if (!(player.level() instanceof ServerLevel level)) return false;
        // A cube around the player with no distance trim, so a wearer near a corner of the box
        // still counts. Dead players are skipped.
        for (Player other : level.getEntitiesOfClass(Player.class,
                player.getBoundingBox().inflate(SIGHT),
                candidate -> candidate != player && candidate.isAlive())) {
            if (wornColour(other) == want) return true;
        }
        return false;
    }

    /**
     * Whether a Rage ring may come off: only with Hope at hand, as a Hope ring carried, a Hope ring worn
     * nearby, or a Hope battery within {@link #SIGHT}.
     */
    public static boolean canRemoveRage(Player player) {
        // The cheap check on the player's own hands runs before the area scans.
        return carries(player, LanternColor.HOPE) || nearAnother(player, LanternColor.HOPE)
                || LanternWorlds.nearBattery(player, LanternColor.HOPE, SIGHT);
    }

    /** Whether the stack is a Rage ring. */
    public static boolean isRage(ItemStack stack) {
        return stack.getItem() instanceof LanternRingItem
                && LanternColor.RAGE.id().equals(LanternRingItem.colorOf(stack));
    }

    // =================================================================================
    //  The Will
    // =================================================================================

    /** Id of the attack bonus given while Will Lanterns stand together. */
    private static final ResourceLocation WILL_ATK = ResourceLocation.fromNamespaceAndPath("galriria", "lantern/will_together");
    public static final float WILL_DAMAGE = 1.6f;
    /**
     * Added as a flat +4 to attack damage.
     */
    private static final double WILL_ATTACK = 4.0;
    /** The energy cost factor while Will Lanterns stand together. */
    private static final float WILL_THRIFT = 0.45f;
    public static final float HOPE_DAMAGE = 2.105f;

    /** Whether a Will Lantern has another Will ring wearer nearby. */
    public static boolean willTogether(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Needs another wearer of a Will ring. A Will ring that is only held does not count.
        return corpsOf(data) == LanternColor.WILL && nearAnother(player, LanternColor.WILL);
    }

    /** Whether a Will Lantern has Hope with them: a Hope ring carried or worn nearby, or standing on a Hope world. */
    public static boolean hopeBoosted(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return corpsOf(data) == LanternColor.WILL
                && (carries(player, LanternColor.HOPE) || nearAnother(player, LanternColor.HOPE)
                        || LanternWorlds.on(player, LanternColor.HOPE));
    }

    /**
     * Refills the main-hand energy while Hope is with the player, and adds or removes the Will attack bonus
     * as {@link #willTogether} changes.
     */
    public static void tickWill(ServerPlayer player) {
        // Hope refills only the main hand, to full, on every tick it holds.
        if (hopeBoosted(player)) {
            PowerData data = player.getData(GalririaAttachments.POWER.get());
            data.setLanternEnergy(true, 1.0f);
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance attack = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        // An entity without the attack attribute gets no bonus.
        if (attack == null) return;
        boolean want = willTogether(player);
        boolean has = attack.getModifier(WILL_ATK) != null;
        // Changes only on a flip. Adding a modifier whose id is already present throws, and the
        // transient bonus is not saved, so it is re-added on the first tick after loading.
        if (want == has) return;
        if (want) attack.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                WILL_ATK, WILL_ATTACK, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        else attack.removeModifier(WILL_ATK);
    }

    /** Removes the Will attack bonus. */
    public static void clearWill(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attack = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(WILL_ATK);
    }

    /** The energy cost factor: free with Hope, reduced with Will together, full otherwise. */
    public static float thrift(ServerPlayer player) {
        // Hope wins: free even while Will Lanterns stand together.
        if (hopeBoosted(player)) return 0f;
        return willTogether(player) ? WILL_THRIFT : 1f;
    }

    // =================================================================================
    //  Placed constructs
    // =================================================================================

    /** The largest shift either way the mask may take. */
    private static final int MASK_LIMIT = 4;

    /** How far other ring wearers and batteries are noticed. */
    private static final double SIGHT = 16.0;
    /** One tile either way of the line ahead makes the wall three wide. */
    private static final int WALL_HALF_WIDTH = 1;
    /** The wall's height in tiles. */
    private static final int WALL_HEIGHT = 3;
    /** The wall stands two tiles ahead. */
    private static final int WALL_REACH = 2;

    /** The percent slot the mask setting is stored in. */
    public static final int SLOT_SUIT = 0;

    /** Whether the Lantern's mask is off. */
    public static boolean maskless(PowerData data) {
        // Half or more counts as maskless. The setter writes only 0 or 100.
        return data.getPercentFor(Power.LANTERN.id(), SLOT_SUIT) >= 50;
    }

    public static void setMaskless(PowerData data, boolean maskless) {
        data.setPercentFor(Power.LANTERN.id(), SLOT_SUIT, maskless ? 100 : 0);
    }

    /** The wearer's mask shift, within {@link #MASK_LIMIT} either way. */
    public static int maskShift(LivingEntity wearer) {
        // Clamped on read as well, so a stored 7 reads as 4 and -9 as -4.
        return clampMask(wearer.getData(GalririaAttachments.MASK_SHIFT.get()));
    }

    public static void setMaskShift(LivingEntity wearer, int shift) {
        wearer.setData(GalririaAttachments.MASK_SHIFT.get(), clampMask(shift));
    }

    private static int clampMask(int shift) {
        return Math.max(-MASK_LIMIT, Math.min(MASK_LIMIT, shift));
    }

    /** The wall tiles: three wide and three tall, two tiles ahead in the player's facing. */
    private static Set<BlockPos> wallPositions(ServerPlayer player) {
        // Horizontal facings only, so the wall snaps to the four compass directions.
        Direction facing = player.getDirection();
        Direction side = facing.getClockWise();
        // Facing north from (0,64,0) puts the base at (0,64,-2). With the side pointing east, the
        // wall covers x -1 to 1 and y 64 to 66: nine tiles.
        BlockPos base = player.blockPosition().relative(facing, WALL_REACH);
        Set<BlockPos> want = new HashSet<>();
        for (int u = -WALL_HALF_WIDTH; u <= WALL_HALF_WIDTH; u++)
            for (int v = 0; v < WALL_HEIGHT; v++)
                want.add(base.relative(side, u).above(v)); // base is feet level, so v counts up
        return want;
    }

    /**
     * Keeps the construct wall in front of the player as they turn: placed tiles no longer in the wall are
     * cleared (if still a construct block), and replaceable wall tiles are filled with the given state.
     */
    public static void holdWall(ServerPlayer player, PowerData data, BlockState state) {
        ServerLevel level = player.serverLevel();
        Set<BlockPos> want = wallPositions(player);
        Set<BlockPos> placed = data.getLanternBlocks();

        // Clear tiles that are no longer part of the wall.
        for (BlockPos pos : new HashSet<>(placed)) {
            if (!want.contains(pos)) {
                // A tile taken over by another block is only forgotten, never cleared.
                if (level.getBlockState(pos).is(com.galriria.supesmod.registry.GalririaBlocks.LANTERN_CONSTRUCT.get()))
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                placed.remove(pos);
            }
        }
        // Fill the open tiles of the new facing.
        for (BlockPos pos : want) {
            // Tiles that are not replaceable are left out and tried again on the next call.
            if (placed.contains(pos)) continue;
            if (level.getBlockState(pos).canBeReplaced()) {
                level.setBlockAndUpdate(pos, state);
                placed.add(pos);
            }
        }
    }

}
