/*
 * Spawns and animates one translucent smoke puff. The provider builds each particle with the
 * shared sprite set. The constructor fixes its speed, colour, size and a lifetime of 140 to 180
 * ticks. Each tick then picks the sprite frame for the current age and lowers the alpha over the
 * last quarter of life.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Smokescreen;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * One puff of the smokescreen's ink: a large, slow cloud in the smokescreen's colour that drifts
 * on its launch speed, hangs for about as long as the blindness it brings, and thins out at the
 * end.
 */
public class SmokescreenParticle extends TextureSheetParticle {

    /**
     * Kept so that tick can choose the frame that matches the particle's age.
     */
    private final SpriteSet sprites;

    protected SmokescreenParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // The speed given is kept; only friction slows it.
        this.friction = 0.96F;
        this.gravity = 0F;
        // 140 to 180 ticks, around the 160 the blindness lasts.
        this.lifetime = 140 + this.random.nextInt(41);
        // Size ranges from 0.6 up to just under 1.2.
        this.quadSize = 0.6F + this.random.nextFloat() * 0.6F;
        // The packed 0xRRGGBB colour is split into channels scaled to 0..1, and the masks drop
        // anything above the low 24 bits.
        this.rCol = ((Smokescreen.COLOR >> 16) & 0xFF) / 255F;
        this.gCol = ((Smokescreen.COLOR >> 8) & 0xFF) / 255F;
        this.bCol = (Smokescreen.COLOR & 0xFF) / 255F;
        this.alpha = 0.85F;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // Once the base tick has removed the particle at the end of its life, no more frame or
        // alpha updates are done.
        if (removed) return;
        setSpriteFromAge(sprites);
        // The last quarter of the life thins out to nothing.
        float left = 1F - (float) age / lifetime;
        // With a lifetime of 160 at age 140, left is 0.125 and alpha is 0.85 * 0.5 = 0.425. Before
        // age 120, left * 4 is at least 1, so the min holds alpha at 0.85.
        this.alpha = 0.85F * Math.min(1F, left * 4F);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is what lets the fading alpha show.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Registered with the smokescreen's sprite set. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz) {
            return new SmokescreenParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
