package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.item.StarshipItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Suit repair: damaged pieces in the player's inventory are mended for a bill of materials,
 * scaled by how worn the pieces are.
 */
public final class SuitRepair {
    private SuitRepair() {}

    /** One line of the bill. */
    public record Cost(Item item, int count) {}

    // --- The pieces to mend -------------------------------------------------------- //

    /** Damaged pieces of the given hero's costume in the inventory. */
    public static List<ItemStack> damagedCostume(Inventory inv, HeroSuit hero) {
        // Matches on the suit the piece belongs to, compared by identity.
        return damaged(inv, s -> s.getItem() instanceof HeroSuitItem p && p.suit() == hero);
    }

    /** The Iron family: Mark pieces and the Starship. */
    public static List<ItemStack> damagedIron(Inventory inv) {
        return damaged(inv, s -> s.getItem() instanceof IronSuitItem || s.getItem() instanceof StarshipItem);
    }

    private static List<ItemStack> damaged(Inventory inv, Predicate<ItemStack> which) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Empty and undamaged stacks are skipped. The list holds the inventory's own stacks,
            // which repair() mutates in place.
            if (!s.isEmpty() && s.isDamaged() && which.test(s)) out.add(s);
        }
        return out;
    }

    /** Summed damage fraction across the pieces. */
    private static float wear(List<ItemStack> pieces) {
        float f = 0f;
        // max(1, …) avoids dividing by zero. Example: 120 damage of 240 is 0.5; two such pieces
        // sum to 1.0.
        for (ItemStack s : pieces) f += s.getDamageValue() / (float) Math.max(1, s.getMaxDamage());
        return f;
    }

    /** A share of a cost, by wear and rounded up: never less than one. */
    private static int share(int full, float wear) {
        // Example: full 8 at wear 1.0 gives 4; at wear 0.1 gives ceil(0.4) = 1. With several worn
        // pieces, wear can pass 2, so a share can exceed full.
        return Math.max(1, (int) Math.ceil(full * wear / 2f));
    }

    // --- The bills ----------------------------------------------------------------- //

    /**
     * The non-armor ingredients of every print for this hero, scaled by wear, plus string.
     */
    public static List<Cost> costumeCost(HeroSuit hero, List<ItemStack> pieces) {
        List<Cost> out = new ArrayList<>();
        // No pieces means an empty bill; repair() also refuses an empty piece list.
        if (pieces.isEmpty()) return out;
        float w = wear(pieces);
        for (CradlePrint print : CradlePrint.ALL) {
            if (print.suit() != hero) continue;
            for (CradlePrint.Need need : print.needs()) {
                Item item = need.item().get();
                // Armor ingredients are skipped, so a repair never asks for suit pieces.
                if (item instanceof ArmorItem) continue;
                out.add(new Cost(item, share(need.count(), w)));
            }
        }
        out.add(new Cost(Items.STRING, share(4, w)));
        return out;
    }

    /** A fixed bill for the Iron family, scaled by wear. */
    public static List<Cost> ironCost(List<ItemStack> pieces) {
        List<Cost> out = new ArrayList<>();
        if (pieces.isEmpty()) return out;
        float w = wear(pieces);
        out.add(new Cost(Items.IRON_INGOT, share(8, w)));
        out.add(new Cost(Items.GOLD_INGOT, share(3, w)));
        out.add(new Cost(Items.REDSTONE, share(6, w)));
        out.add(new Cost(Items.COPPER_INGOT, share(4, w)));
        return out;
    }

    // --- Payment ------------------------------------------------------------------- //

    /** Counts held items the same way the cradle prints do. */
    public static int held(Inventory inv, Item item) {
        return CradlePrint.held(inv, item);
    }

    public static boolean affordable(Inventory inv, List<Cost> bill) {
        Map<Item, Integer> sum = new LinkedHashMap<>();
        // The same item can appear on several lines, so totals are summed. Checking each line
        // alone could pass while the total exceeds what is held.
        for (Cost c : bill) sum.merge(c.item(), c.count(), Integer::sum);
        for (Map.Entry<Item, Integer> e : sum.entrySet()) {
            if (held(inv, e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /**
     * Materials out, pieces whole, or nothing moves. The mended slots are sent to the client
     * explicitly.
     *
     * @return true if there were pieces and the bill was paid
     */
    public static boolean repair(Player player, List<ItemStack> pieces, List<Cost> bill) {
        Inventory inv = player.getInventory();
        // The whole bill is checked before anything is taken, so an unaffordable bill takes
        // nothing.
        if (pieces.isEmpty() || !affordable(inv, bill)) return false;
        for (Cost c : bill) {
            int left = c.count();
            // Takes from the lowest slots first, across as many stacks as needed.
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(c.item())) {
                    int take = Math.min(left, s.getCount());
                    s.shrink(take);
                    left -= take;
                }
            }
        }
        // The pieces are the inventory's own stacks, so this mends them in place.
        for (ItemStack s : pieces) s.setDamageValue(0);
        inv.setChanged();
        // Send each mended slot to the client so it shows the repaired piece.
        if (player instanceof ServerPlayer sp) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                for (ItemStack p : pieces) {
                    // Container id -2 has the client set the player-inventory slot i directly.
                    // Identity comparison finds the slot of each mended stack, and the copy keeps
                    // the packet off the live stack.
                    if (s == p) sp.connection.send(new ClientboundContainerSetSlotPacket(-2, 0, i, s.copy()));
                }
            }
        }
        // Pushes the consumed materials through the open menu.
        player.containerMenu.broadcastChanges();
        return true;
    }
}
