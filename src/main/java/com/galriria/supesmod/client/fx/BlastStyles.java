/*
 * Resolves a blast type to a shared singleton renderer. FLAME and EXPLOSION share the flame look,
 * and any unlisted type falls back to the bolt.
 */
package com.galriria.supesmod.client.fx;

import com.galriria.supesmod.power.BlastType;

/** Maps each {@link BlastType} to its renderer. */
public final class BlastStyles
{
    private BlastStyles()
    {
    }

    public static BlastStyle of(BlastType type)
    {
        return switch (type)
        {
            case LANTERN -> LanternBlastStyle.INSTANCE;
            case FLAME, EXPLOSION -> ElementalBlastStyle.FLAME;
            case CRYO -> ElementalBlastStyle.FROST;
            case VOID -> ElementalBlastStyle.VOID;
            default -> ElementalBlastStyle.BOLT;
        };
    }
}
