// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.player;

/** The movement keys as the local player reads them this tick: impulses from -1 to 1 and flags. */
public class Input {

    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0E-5F;
    }
}
