/*
 * Defines the Lex Luthor armor's fixed material bill and its three output pieces, and performs the
 * build against a player's inventory. build first checks the whole bill with
 * SuitRepair.affordable, then removes each cost slot by slot, then hands over the pieces and plays
 * two sounds.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Cost and output of building the Lex Luthor armor.
 */
public final class LexBuild {

    /**
     * Only static members; never instantiated.
     */
    private LexBuild() {}

    /** The materials the armor costs. */
    public static List<SuitRepair.Cost> bill() {
        return List.of(
                new SuitRepair.Cost(Items.NETHERITE_INGOT, 4),
                new SuitRepair.Cost(GalririaItems.KRYPTONITE_BLOCK.get(), 2),
                new SuitRepair.Cost(Items.AMETHYST_SHARD, 16),
                new SuitRepair.Cost(Items.DIAMOND, 8));
    }

    /**
     * The pieces it produces: chestplate, leggings and boots.
     */
    public static List<ItemStack> pieces() {
        return List.of(
                new ItemStack(GalririaItems.piece(IronSuit.LEX_LUTHOR, ArmorItem.Type.CHESTPLATE).get()),
                new ItemStack(GalririaItems.piece(IronSuit.LEX_LUTHOR, ArmorItem.Type.LEGGINGS).get()),
                new ItemStack(GalririaItems.piece(IronSuit.LEX_LUTHOR, ArmorItem.Type.BOOTS).get()));
    }

    /**
     * Takes the bill from the player's inventory and gives them the pieces. Returns false
     * without touching anything when the player cannot cover the whole bill.
     */
    public static boolean build(Player player) {
        // All items are taken from and added to this one inventory.
        Inventory inv = player.getInventory();
        // Checking the full bill first means a player who lacks any single material loses nothing.
        if (!SuitRepair.affordable(inv, bill())) {
            return false;
        }
        // Removes each cost by walking slots from the first and shrinking matching stacks; e.g. 4
        // netherite ingots across stacks of 3 and 5 takes 3 from the first and 1 from the second.
        for (SuitRepair.Cost c : bill()) {
            int left = c.count();
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(c.item())) {
                    int take = Math.min(left, s.getCount());
                    s.shrink(take);
                    left -= take;
                }
            }
        }
        // placeItemBackInInventory drops a piece at the player when it cannot fit, so a full
        // inventory does not lose the output.
        for (ItemStack piece : pieces()) {
            inv.placeItemBackInInventory(piece);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.BLOCKS, 1.0F, 0.8F);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 0.8F, 1.6F);
        return true;
    }
}
