// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Asks how far a third-person camera sits from the player; the distance it ends with is used. */
public class CalculateDetachedCameraDistanceEvent extends Event {

    private float distance;
    private final float entityScalingFactor;

    public CalculateDetachedCameraDistanceEvent(float distance, float entityScalingFactor) {
        this.distance = distance;
        this.entityScalingFactor = entityScalingFactor;
    }

    /** The camera entity's scale, which the vanilla distance is multiplied by. */
    public float getEntityScalingFactor() {
        return entityScalingFactor;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
