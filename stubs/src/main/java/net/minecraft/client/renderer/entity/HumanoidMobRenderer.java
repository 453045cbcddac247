// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Mob;

/** Draws a mob with a humanoid model. */
public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        // The game's constructor also adds the head, elytra and held-item layers, but none are
        // added here.
        super(context, model, shadowRadius);
    }
}
