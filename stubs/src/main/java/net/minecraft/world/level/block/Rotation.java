// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A quarter-turn count about the vertical axis. */
public enum Rotation {
    NONE(0),
    CLOCKWISE_90(1),
    CLOCKWISE_180(2),
    COUNTERCLOCKWISE_90(3);

    private final int quarters;

    Rotation(int quarters) {
        this.quarters = quarters;
    }

    /** Turns a horizontal direction clockwise (seen from above); up and down stay. */
    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        Direction out = direction;
        for (int i = 0; i < quarters; i++) out = out.getClockWise();
        return out;
    }

    /** Turns a 0..count-1 rotation value (e.g. a sign's 16 steps). */
    public int rotate(int value, int count) {
        // Input is always wrapped into 0..count-1 here, even for NONE, which in the game returns
        // it unchanged.
        return Math.floorMod(value + quarters * count / 4, count);
    }
}
