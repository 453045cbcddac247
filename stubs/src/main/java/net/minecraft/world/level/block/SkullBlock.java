// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

/** A head or skull standing on the ground. */
public class SkullBlock extends AbstractSkullBlock {
    public SkullBlock(Type type, Properties properties) {
        super(type, properties);
    }

    /** A kind of head. */
    public interface Type {
    }

    /** The game's heads. */
    public enum Types implements Type {
        /**
         * The game has more heads, such as SKELETON and ZOMBIE.
         */
        WITHER_SKELETON
    }
}
