// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Supplier;

/** A value with a lower-case name used in data files and block-state properties. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec that writes an enum constant as its serialized name and reads it back by that name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        // This codec always writes the name here, while the game's codec writes the ordinal
        // instead when the ops are compressed.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E input) {
                return DataResult.success(ops.createString(input.getSerializedName()));
            }

            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getStringValue(input).flatMap(name -> {
                    for (E e : values.get()) {
                        if (e.getSerializedName().equals(name)) return DataResult.success(e);
                    }
                    return DataResult.error(() -> "Unknown element name: " + name);
                });
            }
        };
    }
}
