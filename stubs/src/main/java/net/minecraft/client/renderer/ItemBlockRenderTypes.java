// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

/** The render type an item model is drawn with: the stand-in draws every item from the block sheet. */
public class ItemBlockRenderTypes {

    public static RenderType getRenderType(ItemStack stack, boolean direct) {
        // Always the translucent cull sheet; the game chooses by the item's block layer.
        return Sheets.translucentCullBlockSheet();
    }
}
