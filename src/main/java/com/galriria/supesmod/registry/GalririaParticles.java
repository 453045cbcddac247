/*
 * Registers a single particle type, smokescreen, in a deferred register that register(bus)
 * attaches to the mod bus.
 */
package com.galriria.supesmod.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GalririaParticles {
    private GalririaParticles() {}

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "galriria");

    /**
     * The true argument sets the type's override-limiter flag, which lets server-sent particles of
     * this type show beyond the usual distance limit.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SMOKESCREEN =
            PARTICLES.register("smokescreen", () -> new SimpleParticleType(true));

    public static void register(IEventBus modEventBus) {
        PARTICLES.register(modEventBus);
    }
}
