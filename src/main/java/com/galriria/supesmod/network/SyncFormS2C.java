/*
 * Mirrors an entity's form state from server to client in one payload. The codec writes the scalar
 * fields, then a count-prefixed list of extra id and variant pairs, then the two mask fields.
 * handle passes every decoded value to ClientFormStates.set on the main thread. Reader and writer
 * walk the fields in the same order, so adding or moving a field means changing both lambdas
 * together.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientFormStates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: an entity's form state (power, variant, extra forms and mask
 * settings), mirrored into the {@link ClientFormStates} map.
 */
public record SyncFormS2C(
        int entityId, String powerId, String variant, boolean formActive, boolean arachnid,
        int output, int owned, List<String> extraIds, List<String> extraVariants,
        boolean maskless, int maskShift) implements CustomPacketPayload {

    public static final Type<SyncFormS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "sync_form"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFormS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId);
                        buf.writeUtf(msg.powerId);
                        buf.writeUtf(msg.variant);
                        buf.writeBoolean(msg.formActive);
                        buf.writeBoolean(msg.arachnid);
                        buf.writeVarInt(msg.output);
                        buf.writeVarInt(msg.owned);
                        // Only extraIds sets the pair count. extraVariants is padded with empty
                        // strings when it is shorter, and any surplus entries are not sent.
                        buf.writeVarInt(msg.extraIds.size());
                        for (int i = 0; i < msg.extraIds.size(); i++) {
                            buf.writeUtf(msg.extraIds.get(i));
                            // For example, ids [a, b] with variants [x] go out as a, x, b, and an
                            // empty string, and decode to ids [a, b] and variants [x, ""]. After
                            // decoding, both lists always have the same length.
                            buf.writeUtf(i < msg.extraVariants.size() ? msg.extraVariants.get(i) : "");
                        }
                        buf.writeBoolean(msg.maskless);
                        // A negative maskShift still encodes, but as a five-byte VarInt.
                        buf.writeVarInt(msg.maskShift);
                    },
                    buf -> {
                        int e = buf.readVarInt();
                        String p = buf.readUtf();
                        String v = buf.readUtf();
                        boolean f = buf.readBoolean();
                        boolean ar = buf.readBoolean();
                        int o = buf.readVarInt();
                        int h = buf.readVarInt();
                        int n = buf.readVarInt();
                        List<String> ids = new ArrayList<>(n);
                        List<String> vars = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            ids.add(buf.readUtf());
                            vars.add(buf.readUtf());
                        }
                        boolean ml = buf.readBoolean();
                        int ms = buf.readVarInt();
                        // The locals are passed back in record component order, so o fills output
                        // and h fills owned.
                        return new SyncFormS2C(e, p, v, f, ar, o, h, ids, vars, ml, ms);
                    });

    @Override
    public Type<SyncFormS2C> type() {
        return TYPE;
    }

    public static void handle(SyncFormS2C msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientFormStates.set(
                msg.entityId, msg.powerId, msg.variant, msg.formActive, msg.arachnid,
                msg.output, msg.owned, msg.extraIds, msg.extraVariants,
                msg.maskless, msg.maskShift));
    }
}
