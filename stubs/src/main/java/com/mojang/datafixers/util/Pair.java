// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.datafixers.util;

/** Two values. */
public record Pair<F, S>(F first, S second) {
}
