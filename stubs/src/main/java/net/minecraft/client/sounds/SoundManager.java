// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import standin.Out;

/** Plays client sounds: the stand-in prints each sound the player hears. */
public class SoundManager {

    public void play(SoundInstance sound) {
        Out.line("[sound] " + sound.getLocation());
    }
}
