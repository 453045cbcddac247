// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted with the items a broken block drops; listeners may change the list. */
public class BlockDropsEvent extends Event implements ICancellableEvent {

    private final ServerLevel level;
    private final BlockState state;
    private final List<ItemEntity> drops;
    private final ItemStack tool;

    public BlockDropsEvent(ServerLevel level, BlockState state, List<ItemEntity> drops, ItemStack tool) {
        this.level = level;
        this.state = state;
        this.drops = drops;
        this.tool = tool;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockState getState() {
        return state;
    }

    public List<ItemEntity> getDrops() {
        return drops;
    }

    public ItemStack getTool() {
        return tool;
    }
}
