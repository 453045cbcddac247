// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/** A change to an attribute's value, known by its id. */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {

    /**
     * How a modifier changes the value: ADD_VALUE adds to the base; ADD_MULTIPLIED_BASE adds
     * amount times that sum; ADD_MULTIPLIED_TOTAL multiplies the result by (1 + amount).
     */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
