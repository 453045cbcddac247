// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.Out;

/** Plays client sounds: the stand-in prints each sound the player hears, unless a PlaySoundEvent listener silenced it. */
public class SoundManager {

    public void play(SoundInstance sound) {
        SoundInstance heard = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        // Nothing is played: only the id is printed, so volume and pitch go unused.
        if (heard != null) Out.line("[sound] " + heard.getLocation());
    }
}
