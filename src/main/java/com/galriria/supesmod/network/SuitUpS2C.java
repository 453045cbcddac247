/*
 * Server-to-client cue that an entity started suiting up in, or stowing, the Mark V suit. The
 * message holds an entity id as a var-int and a flag that is true for suiting up. On a client,
 * with a level loaded, the handler runs on the main thread and starts the suit-up effect stamped
 * with the current game time. When suiting up, it also starts the full assembly visual; stowing
 * starts only the suit-up effect, with up set to false.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSuitUp;
import com.galriria.supesmod.client.MarkFiveAssembly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A player began suiting up (or stowing) the Mark V — start the client-side
 * suit-up effect for that entity.
 */
public record SuitUpS2C(int entityId, boolean up) implements CustomPacketPayload {

    public static final Type<SuitUpS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "suit_up"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SuitUpS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.entityId);
                buf.writeBoolean(msg.up);
            },
            buf -> new SuitUpS2C(buf.readVarInt(), buf.readBoolean())
    );

    @Override
    public Type<SuitUpS2C> type() {
        return TYPE;
    }

    public static void handle(SuitUpS2C msg, IPayloadContext context) {
        // Outside a client distribution the message is dropped before any client-only class such
        // as Minecraft is referenced.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                ClientSuitUp.start(msg.entityId(), msg.up(), level.getGameTime());
                // The full assembly visual rides the same cue (suiting up only).
                if (msg.up()) {
                    MarkFiveAssembly.start(msg.entityId());
                }
            }
        });
    }
}
