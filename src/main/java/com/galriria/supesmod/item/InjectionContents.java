/*
 * Holds a syringe's contents as an immutable value, with a Codec for saved data and a StreamCodec
 * for network sync. The factories build the three usual shapes: blood, one power, or a power with
 * extras.
 */
package com.galriria.supesmod.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a syringe carries: blood, an optional power id, and any extra stored
 * powers that go with it.
 */
public record InjectionContents(boolean blood, Optional<String> powerId, List<StoredPower> extras) {
    public static final InjectionContents EMPTY =
            new InjectionContents(false, Optional.empty(), List.of());

    /**
     * Keys that are absent decode to their defaults (false, no power, empty list), so an empty
     * object decodes to the same value as EMPTY.
     */
    public static final Codec<InjectionContents> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.BOOL.optionalFieldOf("blood", false).forGetter(InjectionContents::blood),
            Codec.STRING.optionalFieldOf("power").forGetter(InjectionContents::powerId),
            StoredPower.CODEC.listOf().optionalFieldOf("extras", List.of())
                    .forGetter(InjectionContents::extras)
    ).apply(inst, InjectionContents::new));

    /**
     * Fields are written and read in this order, so both sides must share the same codec.
     */
    public static final StreamCodec<ByteBuf, InjectionContents> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, InjectionContents::blood,
            ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), InjectionContents::powerId,
            StoredPower.STREAM_CODEC.apply(ByteBufCodecs.list()), InjectionContents::extras,
            InjectionContents::new);

    public static InjectionContents ofBlood() {
        return new InjectionContents(true, Optional.empty(), List.of());
    }

    /** A single power, with no extras. */
    public static InjectionContents ofPower(String id) {
        // A null id gives no power, which makes ofPower(null) equal to EMPTY.
        return new InjectionContents(false, Optional.ofNullable(id), List.of());
    }

    /** A primary power plus a copy of the given extra powers. */
    public static InjectionContents ofCollection(String primaryId, List<StoredPower> extras) {
        // List.copyOf keeps the contents from seeing later changes to the caller's list, and it
        // rejects a null list or null elements.
        return new InjectionContents(false, Optional.ofNullable(primaryId), List.copyOf(extras));
    }

    /**
     * Extras are ignored here, so ofCollection(null, extras) counts as empty even when extras is
     * non-empty.
     */
    public boolean isEmpty() {
        return !blood && powerId.isEmpty();
    }

    public boolean hasPower() {
        return powerId.isPresent();
    }
}
