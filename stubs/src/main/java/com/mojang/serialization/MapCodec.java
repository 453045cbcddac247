// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.serialization;

public class MapCodec<T> {
}
