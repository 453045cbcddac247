// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** A sound played once at a volume and pitch. */
public class SimpleSoundInstance implements SoundInstance {

    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A menu sound, heard the same wherever the player stands. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        // Only the id, volume and pitch are kept; the game's instance also plays in the master
        // source, relative to the listener, with no attenuation.
        return new SimpleSoundInstance(sound.getLocation(), volume, pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }
}
