// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments;

/** Which point of an entity a look-at aims from. */
public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
