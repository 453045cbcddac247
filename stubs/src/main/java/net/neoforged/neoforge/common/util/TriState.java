// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.common.util;

/** A yes/no answer that may also leave the choice to the default rule. */
public enum TriState {
    /**
     * Only the three constants are kept here, while NeoForge's TriState also has isTrue, isDefault
     * and isFalse.
     */
    TRUE,
    DEFAULT,
    FALSE
}
