// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion that turns about it by an angle. */
@FunctionalInterface
public interface Axis {

    Axis XP = angle -> new Quaternionf().rotationX(angle);
    Axis YP = angle -> new Quaternionf().rotationY(angle);
    Axis ZP = angle -> new Quaternionf().rotationZ(angle);

    /** The angle in radians. */
    Quaternionf rotation(float angle);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
