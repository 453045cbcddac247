/*
 * Carries no data; its arrival alone tells the client to close the death screen. On the client
 * dist only, the handler checks on the main thread whether the current screen is a DeathScreen
 * and, if so, clears it with setScreen(null).
 */
package com.galriria.supesmod.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client to dismiss the death screen if it is open. Does nothing
 * outside the client dist.
 */
public record CloseDeathScreenS2C() implements CustomPacketPayload {

    public static final CloseDeathScreenS2C INSTANCE = new CloseDeathScreenS2C();

    public static final Type<CloseDeathScreenS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "close_death_screen"));

    /**
     * StreamCodec.unit writes nothing and decodes to INSTANCE, so every received message is that
     * same object.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloseDeathScreenS2C> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<CloseDeathScreenS2C> type() { return TYPE; }

    public static void handle(CloseDeathScreenS2C msg, IPayloadContext context) {
        if (!FMLEnvironment.dist.isClient()) return;
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Any other open screen is left as it is, so this packet only ever closes a death
            // screen.
            if (mc.screen instanceof DeathScreen) {
                mc.setScreen(null);
            }
        });
    }
}
