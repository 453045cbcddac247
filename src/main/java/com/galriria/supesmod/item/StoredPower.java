package com.galriria.supesmod.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A stored power.
 *
 * @param id           the power id
 * @param variant      an optional variant name of the power
 * @param arachnidSkin whether the stored power wears an arachnid skin
 * @param arachnidHost whether the stored power is an arachnid host
 * @param hidden       whether the stored power is hidden
 */
public record StoredPower(String id, Optional<String> variant, boolean arachnidSkin, boolean arachnidHost,
        boolean hidden) {
    /**
     * Absent boolean keys decode as false and an absent variant as Optional.empty, so only id is
     * required.
     */
    public static final Codec<StoredPower> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("id").forGetter(StoredPower::id),
            Codec.STRING.optionalFieldOf("variant").forGetter(StoredPower::variant),
            Codec.BOOL.optionalFieldOf("arachnidSkin", false).forGetter(StoredPower::arachnidSkin),
            Codec.BOOL.optionalFieldOf("arachnidHost", false).forGetter(StoredPower::arachnidHost),
            Codec.BOOL.optionalFieldOf("hidden", false).forGetter(StoredPower::hidden)).apply(inst, StoredPower::new));

    /**
     * Field order must be identical on both ends. Every field is always written; the variant is
     * sent with a presence flag.
     */
    public static final StreamCodec<ByteBuf, StoredPower> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StoredPower::id, ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8),
            StoredPower::variant, ByteBufCodecs.BOOL, StoredPower::arachnidSkin,
            ByteBufCodecs.BOOL, StoredPower::arachnidHost, ByteBufCodecs.BOOL, StoredPower::hidden,
            StoredPower::new);
}
