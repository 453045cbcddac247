/*
 * Tells a client to open the socket menu, sending an integer mask as a VarInt. The handler returns
 * early on a non-client dist and otherwise calls SocketMenuScreen.open with the mask on the main
 * game thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.SocketMenuScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open the socket menu, handing it the current mask. */
public record OpenSocketMenuS2C(int mask) implements CustomPacketPayload {

    public static final Type<OpenSocketMenuS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_socket_menu"));

    /**
     * A VarInt mask costs one byte while it stays below 128; for example, 0b101 is 5. A mask with
     * the top bit set is negative and takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSocketMenuS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenSocketMenuS2C::mask,
                    OpenSocketMenuS2C::new
            );

    @Override
    public Type<OpenSocketMenuS2C> type() { return TYPE; }

    public static void handle(OpenSocketMenuS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> SocketMenuScreen.open(msg.mask));
    }
}
