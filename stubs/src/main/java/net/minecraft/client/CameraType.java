// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client;

/** Where the camera sits: in the player's eyes, behind, or in front looking back. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
