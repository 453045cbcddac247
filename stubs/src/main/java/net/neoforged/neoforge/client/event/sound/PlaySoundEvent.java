// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

/** Posted before the client plays a sound; the sound it ends with is played (none if null). */
public class PlaySoundEvent extends Event {

    @Nullable
    private SoundInstance sound;

    public PlaySoundEvent(@Nullable SoundInstance sound) {
        this.sound = sound;
    }

    @Nullable
    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(@Nullable SoundInstance sound) {
        this.sound = sound;
    }
}
