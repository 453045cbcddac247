// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

/** A few ints a menu keeps in step between the server and the screen. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
