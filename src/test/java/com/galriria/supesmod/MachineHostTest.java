/*
 * Adds lookups the machine tests use after driving a machine with verbs. They read the block
 * entity and block state at a position in the player's level, and the stack in a slot of the
 * player's current container menu.
 */
package com.galriria.supesmod;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** What the machine tests share: the block entity at a place, a block, and a slot of the open menu. */
abstract class MachineHostTest extends HostTest {

    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T blockEntity(int x, int y, int z) {
        // The unchecked cast takes the type the caller assigns to. A wrong type throws
        // ClassCastException at that assignment, and an empty position gives null.
        return (T) player().level().getBlockEntity(new BlockPos(x, y, z));
    }

    static BlockState block(int x, int y, int z) {
        return player().level().getBlockState(new BlockPos(x, y, z));
    }

    /** The stack in a slot of the open menu (with none open, of the player's inventory). */
    static ItemStack slot(int index) {
        // Indexes the menu's slot list, so an index past its size throws from List.get.
        return player().containerMenu.slots.get(index).getItem();
    }
}
