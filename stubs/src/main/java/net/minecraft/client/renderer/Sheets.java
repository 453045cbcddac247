// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** The texture sheets that block, item and armour-trim models draw from. */
public class Sheets {

    public static final ResourceLocation ARMOR_TRIMS_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/armor_trims.png");

    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType armorTrimsSheet(boolean decal) {
        // decal is ignored; the game gives a separate decal type for it.
        return RenderType.armorCutoutNoCull(ARMOR_TRIMS_SHEET);
    }
}
