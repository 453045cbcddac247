/*
 * Tells a client to open the recall choice screen, with the current selection sent as one VarInt.
 * The composite codec rebuilds the record from that value. On the client dist, the handler passes
 * it to ClientPacketHandlers.openRecallChoice on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the player to open the recall choice screen with the current selection. */
public record OpenRecallChoiceS2C(int current) implements CustomPacketPayload {

    public static final Type<OpenRecallChoiceS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_recall_choice"));

    /**
     * Field order in a composite is the order on the wire; with a single field the payload body is
     * just that VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRecallChoiceS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenRecallChoiceS2C::current,
                    OpenRecallChoiceS2C::new
            );

    @Override public Type<OpenRecallChoiceS2C> type() { return TYPE; }

    public static void handle(OpenRecallChoiceS2C msg, IPayloadContext context) {
        // On a non-client dist the payload is ignored before anything is queued.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientPacketHandlers.openRecallChoice(msg.current));
    }
}
