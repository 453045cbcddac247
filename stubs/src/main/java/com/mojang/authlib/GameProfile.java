// Stand-in of the game's account profile for galriria: not the library's code, written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name (no sign-in service behind it). */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
