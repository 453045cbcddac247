/*
 * Carries a scan result from server to client: the target's entity id, health, max health, and two
 * string lists of effects and power ids. On the client thread it stores them through
 * ClientScan.set. Each list goes on the wire as a varint count followed by that many UTF strings,
 * and the decoder rebuilds both lists in the same order.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientScan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → Client: the result of a {@link ScanRequestC2S}. {@code effects} are
 *  {@code "descriptionId|amplifier|durationTicks"}; durationTicks is -1 for an infinite effect. */
public record ScanResultS2C(int entityId, float health, float maxHealth,
                            List<String> effects, List<String> powers) implements CustomPacketPayload {

    public static final Type<ScanResultS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "scan_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScanResultS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.entityId);
                buf.writeFloat(msg.health);
                buf.writeFloat(msg.maxHealth);
                // The count goes first so the decoder knows how many strings to read; an empty
                // list writes only a zero count.
                buf.writeVarInt(msg.effects.size());
                for (String e : msg.effects) buf.writeUtf(e);
                buf.writeVarInt(msg.powers.size());
                for (String p : msg.powers) buf.writeUtf(p);
            },
            buf -> {
                int id = buf.readVarInt();
                float hp = buf.readFloat();
                float max = buf.readFloat();
                // For example, a target with two effects and no powers decodes n = 2 and reads two
                // strings, then reads m = 0 and builds an empty powers list.
                int n = buf.readVarInt();
                List<String> effects = new ArrayList<>(n);
                for (int i = 0; i < n; i++) effects.add(buf.readUtf());
                int m = buf.readVarInt();
                List<String> powers = new ArrayList<>(m);
                for (int i = 0; i < m; i++) powers.add(buf.readUtf());
                return new ScanResultS2C(id, hp, max, effects, powers);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScanResultS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientScan.set(
                msg.entityId(), msg.health(), msg.maxHealth(), msg.effects(), msg.powers()));
    }
}
