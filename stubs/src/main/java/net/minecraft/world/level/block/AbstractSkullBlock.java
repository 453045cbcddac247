// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

/** A mob head or skull block of some type. */
public abstract class AbstractSkullBlock extends Block {
    private final SkullBlock.Type type;

    protected AbstractSkullBlock(SkullBlock.Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public SkullBlock.Type getType() {
        return type;
    }
}
