/*
 * Implements the Worthiness enchantment, marked by the galriria:worthiness key in a stack's
 * applied enchantments. Helpers sort a stack into weapon, tool or pickaxe from its mining speeds,
 * correct-tool check and attack-damage modifiers. That sorting picks both the tooltip line and
 * which bonus levels are added when the game asks for enchantment levels. An anvil handler lets a
 * book put Worthiness on tools and weapons it would not normally accept. Players who fail
 * MjolnirItem.isWorthy cannot pick marked items up, and non-creative ones shed them every 20
 * ticks. Block and mob drops get a one-in-four chance to be doubled.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.item.MjolnirItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Behaviour of the Worthiness enchantment: tooltips, bonus enchantment levels, applying it from a
 * book on an anvil, keeping marked items away from unworthy players, and a chance of extra drops.
 */
public class WorthinessEvents {
    /**
     * Holders are matched against this key with Holder.is, so no registry lookup is needed to
     * detect the enchantment.
     */
    public static final ResourceKey<Enchantment> WORTHINESS =
            ResourceKey.create(Registries.ENCHANTMENT,
                    ResourceLocation.fromNamespaceAndPath("galriria", "worthiness"));

    /** Enchantment levels conferred on a marked item. */
    private static final int SHARPNESS = 3;
    private static final int LOOTING = 2;
    private static final int EFFICIENCY = 2;
    private static final int FORTUNE = 2;
    /**
     * nextFloat returns values in [0, 1), so a roll below 0.25 wins: one chance in four.
     */
    private static final float BONUS_CHANCE = 0.25f;

    /** Interval in ticks between inventory sweeps and refusal messages. */
    private static final int SWEEP = 20;

    public static boolean locked(ItemStack stack) {
        // Checks only applied enchantments; a book merely storing Worthiness is not locked.
        if (stack.isEmpty()) return false;
        return marked(stack.get(DataComponents.ENCHANTMENTS));
    }

    /** Whether the enchantment set contains Worthiness. */
    private static boolean marked(ItemEnchantments on) {
        // Null when the stack has no enchantments component at all.
        if (on == null) return false;
        for (Holder<Enchantment> held : on.keySet()) if (held.is(WORTHINESS)) return true;
        return false;
    }

    private static Holder<Enchantment> holderOn(ItemEnchantments on) {
        // Returns the holder itself so the anvil can use its definition and upgrade with it;
        // callers test marked first, but null is still returned if it is absent.
        for (Holder<Enchantment> held : on.keySet()) if (held.is(WORTHINESS)) return held;
        return null;
    }

    /** Whether the stack breaks the block noticeably faster than a bare hand. */
    private static boolean digs(ItemStack stack, BlockState state) {
        // An item that does not speed up mining reports 1.0, so the margin excludes it; a wooden
        // pickaxe on stone (2.0) passes.
        return stack.getDestroySpeed(state) > 1.2f;
    }

    /** A tool speeds up stone, logs or dirt, or is a hoe. */
    private static boolean tool(ItemStack stack) {
        // Pickaxes, axes and shovels each speed up one of these three blocks; hoes are matched by
        // tag instead.
        return digs(stack, Blocks.STONE.defaultBlockState())
                || digs(stack, Blocks.OAK_LOG.defaultBlockState())
                || digs(stack, Blocks.DIRT.defaultBlockState())
                || stack.is(ItemTags.HOES);
    }

    private static boolean picks(ItemStack stack) {
        // Iron ore needs a stone-tier or better pickaxe, so a wooden pickaxe does not count here.
        return stack.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState());
    }

    private static boolean weapon(ItemStack stack) {
        if (stack.is(ItemTags.SWORDS)) return true;
        // A digger is never a weapon unless tagged as a sword, so an axe counts as a tool; a
        // non-digging item with positive attack damage, such as a trident, counts as a weapon.
        return !tool(stack) && hits(stack);
    }

    private static boolean hits(ItemStack stack) {
        // Only the stack's attribute-modifier component is read; a stack without it cannot be a
        // weapon by this path.
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) return false;
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers())
            if (Attributes.ATTACK_DAMAGE.equals(entry.attribute())
                    && entry.modifier().amount() > 0) return true;
        return false;
    }

    /** Adds a line describing what Worthiness grants: by item kind, or for a book holding it. */
    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        // Weapon is tested first; a marked item that is none of the three gets a null key and no
        // tooltip line.
        if (locked(stack)) key = weapon(stack) ? "weapon" : picks(stack) ? "pickaxe"
                : tool(stack) ? "tool" : null;
        else {
            // Unmarked items that are not books holding Worthiness leave the tooltip untouched.
            if (!marked(stack.get(DataComponents.STORED_ENCHANTMENTS))) return;
            key = "book";
        }
        if (key != null) event.getToolTip().add(
                Component.translatable("enchantment.galriria.worthiness.grants." + key)
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Raises the effective enchantment levels of a marked weapon or tool. */
    @SubscribeEvent
    public void onLevels(GetEnchantmentLevelEvent event) {
        ItemStack stack = event.getStack();
        if (!locked(stack)) return;
        if (weapon(stack)) {
            confer(event, Enchantments.SHARPNESS, SHARPNESS);
            confer(event, Enchantments.LOOTING, LOOTING);
        }
        if (tool(stack)) {
            confer(event, Enchantments.EFFICIENCY, EFFICIENCY);
            if (picks(stack)) confer(event, Enchantments.FORTUNE, FORTUNE);
        }
    }

    private static void confer(GetEnchantmentLevelEvent event, ResourceKey<Enchantment> which, int level) {
        // When the game asks for one specific enchantment, only a matching call proceeds; when all
        // levels are gathered (no target), each call applies.
        if (event.getTargetEnchant() != null && !event.isTargetting(which)) return;
        event.getHolder(which).ifPresent(holder -> event.getEnchantments().upgrade(holder, level));
    }

    @SubscribeEvent
    public void onAnvil(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        // Requires a non-empty left item and exactly one enchanted book on the right.
        if (left.isEmpty() || !right.is(Items.ENCHANTED_BOOK) || right.getCount() != 1) return;
        ItemEnchantments stored = right.get(DataComponents.STORED_ENCHANTMENTS);
        if (!marked(stored)) return;
        Holder<Enchantment> worthiness = holderOn(stored);
        // Items already marked, and items that are neither tools nor weapons, get no output.
        if (worthiness == null || locked(left) || (!tool(left) && !weapon(left))) return;
        // Items the enchantment normally applies to are left to the regular anvil logic.
        if (worthiness.value().canEnchant(left)) return;
        // Produces a single item even when the left slot holds a stack.
        ItemStack out = left.copyWithCount(1);
        // Upgrading to level 1 adds Worthiness without lowering any other enchantment.
        EnchantmentHelper.updateEnchantments(out, levels -> levels.upgrade(worthiness, 1));
        // A blank rename is ignored, so any custom name on the copy is kept.
        if (event.getName() != null && !event.getName().isBlank())
            out.set(DataComponents.CUSTOM_NAME, Component.literal(event.getName()));
        event.setOutput(out);
        event.setCost(worthiness.value().definition().anvilCost());
        // One unit of the right-hand input, the book, is consumed.
        event.setMaterialCost(1);
    }

    /** Worthiness is decided by {@link MjolnirItem#isWorthy}. */
    private static boolean worthy(Player player) {
        return MjolnirItem.isWorthy(player);
    }

    /** Unworthy players cannot pick up marked items; the refusal message is throttled. */
    @SubscribeEvent
    public void onPickup(ItemEntityPickupEvent.Pre event) {
        ItemStack stack = event.getItemEntity().getItem();
        // Unmarked items and worthy players fall through to normal pickup.
        if (!locked(stack) || worthy(event.getPlayer())) return;
        event.setCanPickup(TriState.FALSE);
        // Pickup is retried while the player touches the item, so the tick check limits the
        // message to about once a second.
        if (event.getPlayer() instanceof ServerPlayer sp && sp.tickCount % SWEEP == 0)
            sp.displayClientMessage(Component.translatable("enchantment.galriria.worthiness.refused"), true);
    }

    @SubscribeEvent
    public void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs once every 20 ticks; creative players keep marked items.
        if (player.tickCount % SWEEP != 0 || player.isCreative() || worthy(player)) return;
        // Walks every slot the inventory exposes, armor and offhand included.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!locked(stack)) continue;
            // Dropped, not destroyed.
            player.getInventory().setItem(slot, ItemStack.EMPTY);
            player.drop(stack, false);
            // One message is sent per stack dropped in the same sweep.
            player.displayClientMessage(Component.translatable("enchantment.galriria.worthiness.slips"), true);
        }
    }

    /** Ores broken with a marked tool have a chance to drop everything twice. */
    @SubscribeEvent
    public void onBlockDrops(BlockDropsEvent event) {
        // An empty or unmarked tool, or no drops, skips the roll.
        if (!locked(event.getTool()) || event.getDrops().isEmpty()) return;
        if (!event.getState().is(Tags.Blocks.ORES)) return;
        if (event.getLevel().getRandom().nextFloat() >= BONUS_CHANCE) return;
        // The copies are built into a separate list before being added, so the list is not changed
        // while it is read; one diamond becomes two.
        event.getDrops().addAll(copies(event.getDrops()));
    }

    /** Mobs killed by a player holding a marked item have a chance to drop everything twice. */
    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        // The credited entity is used, so a kill by a projectile the player fired also counts; the
        // item checked is whatever is in the main hand when drops are made.
        if (!(event.getSource().getEntity() instanceof Player killer)) return;
        if (!locked(killer.getMainHandItem()) || event.getDrops().isEmpty()) return;
        if (killer.getRandom().nextFloat() >= BONUS_CHANCE) return;
        event.getDrops().addAll(copies(event.getDrops()));
    }

    /** A fresh item entity with a copied stack for each drop, at the same position. */
    private static List<ItemEntity> copies(Collection<ItemEntity> drops) {
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity dropped : drops) {
            ItemEntity copy = new ItemEntity(dropped.level(), dropped.getX(), dropped.getY(),
                    dropped.getZ(), dropped.getItem().copy());
            // Both copies get the normal pickup delay; they are returned for the event's drop list
            // to spawn, not added to the level here.
            copy.setDefaultPickUpDelay();
            extra.add(copy);
        }
        return extra;
    }

}
