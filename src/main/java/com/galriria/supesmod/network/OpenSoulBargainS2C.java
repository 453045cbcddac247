/*
 * Server-to-client payload listing the powers on offer and the lives that can be traded. The codec
 * writes the power list, then the lives as interleaved id and name pairs, and the client handler
 * opens the Soul Bargain screen with the whole message on its main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.SoulBargainScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server opens the Soul Bargain screen: the powers on offer, and the ids and
 * names of the lives that can be traded for.
 */
public record OpenSoulBargainS2C(List<String> powers, List<Integer> lifeIds,
                                  List<String> lifeNames) implements CustomPacketPayload {

    public static final Type<OpenSoulBargainS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_soul_bargain"));

    /**
     * Wire layout: varint power count, each power string, varint life count, then for each life
     * its varint id followed by its name. For powers ["a"] and one life (7, "Bo") the stream is 1,
     * "a", 1, 7, "Bo".
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSoulBargainS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.powers.size());
                        for (String p : msg.powers) buf.writeUtf(p);
                        buf.writeVarInt(msg.lifeIds.size());
                        // The life count comes from lifeIds alone, so lifeNames must hold at least
                        // as many entries as lifeIds; a shorter list throws here, and names past
                        // that count are not sent.
                        for (int i = 0; i < msg.lifeIds.size(); i++) {
                            buf.writeVarInt(msg.lifeIds.get(i));
                            buf.writeUtf(msg.lifeNames.get(i));
                        }
                    },
                    buf -> {
                        // Reads must mirror the writer's order exactly; the decoded counts only
                        // presize the lists.
                        int pc = buf.readVarInt();
                        List<String> powers = new ArrayList<>(pc);
                        for (int i = 0; i < pc; i++) powers.add(buf.readUtf());
                        int lc = buf.readVarInt();
                        List<Integer> ids = new ArrayList<>(lc);
                        List<String> names = new ArrayList<>(lc);
                        for (int i = 0; i < lc; i++) {
                            ids.add(buf.readVarInt());
                            names.add(buf.readUtf());
                        }
                        return new OpenSoulBargainS2C(powers, ids, names);
                    });

    @Override
    public Type<OpenSoulBargainS2C> type() {
        return TYPE;
    }

    public static void handle(OpenSoulBargainS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Skipped on a dedicated server so the client screen class is reached only on a
            // client.
            if (FMLEnvironment.dist.isClient()) SoulBargainScreen.open(msg);
        });
    }
}
