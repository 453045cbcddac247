/*
 * Registers three variable-range sound events in the galriria namespace; each holder resolves only
 * after register has hooked the deferred register into the mod event bus. Every registry name is
 * repeated verbatim as the event's own location, so the id the event is registered under and the
 * id it plays under stay the same.
 */
package com.galriria.supesmod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for modded sound events. All are variable-range events.
 */
public final class GalririaSounds {

    private GalririaSounds() {}

    /**
     * Kept private, so other code reaches these events only through the public holders below.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "galriria");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLOBBERIN_TIME =
            SOUNDS.register("thing.clobberin_time",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("galriria", "thing.clobberin_time")));

    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_TRANSFORM =
            SOUNDS.register("titan.transform",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("galriria", "titan.transform")));

    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_ROAR =
            SOUNDS.register("titan.roar",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("galriria", "titan.roar")));

    /** Wires the sound DeferredRegister into the supplied mod event bus. */
    public static void register(IEventBus modEventBus) {
        // Must run during mod construction, before the registry events fire, or the holders never
        // bind.
        SOUNDS.register(modEventBus);
    }
}
