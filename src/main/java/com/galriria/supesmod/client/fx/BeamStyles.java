/*
 * Resolves a beam type to a shared singleton renderer. Several types share one look: FLAME and
 * HELLFIRE both draw as flame, and FROST and CRYO both draw as frost. A null type throws from the
 * enum switch.
 */
package com.galriria.supesmod.client.fx;

import com.galriria.supesmod.power.BeamType;

/** Maps each {@link BeamType} to its renderer. */
public final class BeamStyles
{
    private BeamStyles()
    {
    }

    public static BeamStyle of(BeamType type)
    {
        return switch (type)
        {
            case LANTERN -> LanternBeamStyle.INSTANCE;
            case FLAME, HELLFIRE -> ElementalBeamStyle.FLAME;
            case FROST, CRYO -> ElementalBeamStyle.FROST;
            case LIGHTNING -> ElementalBeamStyle.ARC;
            case VOID -> ElementalBeamStyle.VOID;
            case OPTIC_VISOR -> OpticBarBeamStyle.INSTANCE;
            // Any type not listed here draws as the plain bolt.
            default -> ElementalBeamStyle.BOLT;
        };
    }
}
