// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier;

/** Text a command error carries. */
public interface Message {
    String getString();
}
