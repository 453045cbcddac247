// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A crafting table block: right-clicked, it opens the crafting menu. */
public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }

    /** Opens the crafting menu on the server. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The game's table also ties the menu to the table's position and counts a use stat;
            // this stub does neither.
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, p) -> new CraftingMenu(id, inventory),
                    Component.translatable("container.crafting")));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
