// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

/**
 * Something a block entity can offer its neighbours (an inventory, an energy store), asked for
 * with a context (the side). Providers are registered per block-entity type.
 */
public final class BlockCapability<T, C> {

    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** What the block entity at that position offers, or null. Level.getCapability answers with this. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable C context) {
        BlockEntity be = level.getBlockEntity(pos);
        // Only block-entity providers are asked here; NeoForge also asks providers registered per
        // block, even with no block entity.
        if (be == null) return null;
        ICapabilityProvider<BlockEntity, C, T> provider = providers.get(be.getType());
        return provider == null ? null : provider.getCapability(be, context);
    }
}
