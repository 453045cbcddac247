/*
 * Lets the client pick a construct by loadout slot index, while the server resolves the index
 * itself. On the main thread, for a ServerPlayer sender, the handler reads the player's CONSTRUCTS
 * attachment, takes loadout.slot(index) and hands the result to PowerManager.construct.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.ConstructLoadout;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client requests the construct in loadout slot {@code index}. */
public record ConstructC2S(int index) implements CustomPacketPayload {

    public static final Type<ConstructC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "construct"));

    /**
     * The slot index is the whole payload, sent as a single VarInt; the construct itself never
     * crosses the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ConstructC2S::index,
            ConstructC2S::new);

    @Override
    public Type<ConstructC2S> type() { return TYPE; }

    public static void handle(ConstructC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ConstructLoadout loadout = player.getData(GalririaAttachments.CONSTRUCTS.get());
                // The index is not bounds-checked here, so handling of negative or too-large
                // values rests with ConstructLoadout.slot.
                PowerManager.construct(player, loadout.slot(msg.index()));
            }
        });
    }
}
