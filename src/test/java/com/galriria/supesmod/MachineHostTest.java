package com.galriria.supesmod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import standin.GameHost;
import standin.Out;

/** What the machine tests share: the block entity at a place, and the clicks a machine screen sends. */
abstract class MachineHostTest extends HostTest {

    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T blockEntity(int x, int y, int z) {
        return (T) player().level().getBlockEntity(new BlockPos(x, y, z));
    }

    static BlockState block(int x, int y, int z) {
        return player().level().getBlockState(new BlockPos(x, y, z));
    }

    /** A button of the open machine screen, sent as the screen sends it; gives the lines it printed. */
    static List<String> clickButton(int id) {
        List<String> out = new ArrayList<>();
        Consumer<String> listener = out::add;
        Out.listen(listener);
        try {
            GameHost.client().gameMode.handleInventoryButtonClick(GameHost.client().player.containerMenu.containerId, id);
        } finally {
            Out.unlisten(listener);
        }
        return out;
    }

    /** The stack in a slot of the open menu (with none open, of the player's inventory). */
    static ItemStack slot(int index) {
        return player().containerMenu.slots.get(index).getItem();
    }
}
