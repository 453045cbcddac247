// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.nbt;

/** The empty tag: what NbtOps gives for "nothing". */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return "END";
    }
}
