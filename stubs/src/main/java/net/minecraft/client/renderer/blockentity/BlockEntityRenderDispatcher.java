// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Hands each block entity to its renderer. The stand-in builds none (nothing is drawn). */
public class BlockEntityRenderDispatcher {

    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}
