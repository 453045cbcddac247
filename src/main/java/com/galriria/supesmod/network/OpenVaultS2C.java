/*
 * Server-to-client payload with two string lists, the held powers and the shelved powers, which
 * the client passes to ClientPacketHandlers.openVault on its main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Open the player's Vault: the powers they hold and the ones already shelved.
 */
public record OpenVaultS2C(List<String> powers, List<String> shelved) implements CustomPacketPayload {

    public static final Type<OpenVaultS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_vault"));

    /**
     * Each list is a varint count followed by its strings; powers is written and read before
     * shelved, so reordering the two pairs changes the wire format on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenVaultS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenVaultS2C::powers,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenVaultS2C::shelved,
                    OpenVaultS2C::new);

    @Override
    public Type<OpenVaultS2C> type() {
        return TYPE;
    }

    public static void handle(OpenVaultS2C msg, IPayloadContext context) {
        // Non-client sides return at once without queueing any work.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientPacketHandlers.openVault(msg.powers(), msg.shelved()));
    }
}
