// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;

/** The player a head item shows, by name and/or id. */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
}
