// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HorseModel;
import net.minecraft.world.entity.Mob;

/** Draws a horse-like mob, scaled. */
public abstract class AbstractHorseRenderer<T extends Mob, M extends HorseModel<T>> extends MobRenderer<T, M> {

    private final float scale;

    public AbstractHorseRenderer(EntityRendererProvider.Context context, M model, float scale) {
        super(context, model, 0.75F);
        this.scale = scale;
    }

    @Override
    protected void scale(T entity, PoseStack pose, float partialTick) {
        pose.scale(scale, scale, scale);
    }
}
