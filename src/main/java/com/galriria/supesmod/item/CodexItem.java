/*
 * An item whose use opens CodexScreen on the client and does nothing else.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.client.screen.CodexScreen;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/** The hero codex: using it opens the Codex reference screen. */
public class CodexItem extends Item {
    public CodexItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen is client-only and the server has nothing to do. The dist check comes first,
        // so the screen class is never reached on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT && level.isClientSide) CodexScreen.open();
        // sidedSuccess reports success on the client, so the hand swings, and consume on the
        // server; the item is never used up.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
