// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

/** Gives an object's capability for a context, or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {

    @Nullable
    T getCapability(O object, C context);
}
