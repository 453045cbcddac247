// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound as it plays on the client. */
public interface SoundInstance {

    ResourceLocation getLocation();
}
