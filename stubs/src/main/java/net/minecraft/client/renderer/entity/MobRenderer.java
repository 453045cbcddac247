// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

/** Draws a mob. */
public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {

    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        // The game's mob renderer also draws a held leash, while this one adds nothing to the
        // living renderer.
        super(context, model, shadowRadius);
    }
}
