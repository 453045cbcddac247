// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.datafixers.util;

/** A function of 3 arguments, as record and stream codecs combine their fields. */
@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
