// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A server-side world and the level it belongs to. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
