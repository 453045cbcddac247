// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.renderer.RenderType;

/** A mob head's figure. */
public abstract class SkullModelBase extends Model {

    /**
     * The game's class also declares a setupAnim for mouth and head angles, and this one has none.
     */
    public SkullModelBase() {
        super(RenderType::entityTranslucent);
    }
}
