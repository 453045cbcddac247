/*
 * Tells a client to open the optic output menu, sending the currently selected option as an
 * integer. The VarInt field is decoded into a new record, and the handler passes it to
 * CyclopsOutputScreen.open on the main game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.CyclopsOutputScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the optic output menu with the current selection. */
public record OpenOpticMenuS2C(int current) implements CustomPacketPayload {

    public static final Type<OpenOpticMenuS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_optic_menu"));

    /**
     * With one VarInt field, selections 0 to 127 take a single byte on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenOpticMenuS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenOpticMenuS2C::current,
                    OpenOpticMenuS2C::new
            );

    @Override
    public Type<OpenOpticMenuS2C> type() { return TYPE; }

    public static void handle(OpenOpticMenuS2C msg, IPayloadContext context) {
        // Non-client dists return here, so CyclopsOutputScreen is only called on a client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> CyclopsOutputScreen.open(msg.current));
    }
}
