// Part of the stand-in host for galriria: the loopback between the client and its integrated server.
package standin;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Carries payloads between the one client and the integrated server. Each payload is encoded
 * with the codec it was registered with into a buffer, decoded again on the other side, printed
 * as "[c2s] id" or "[s2c] id", and handed to the registered handler with the receiving side's
 * player. The host sets the three suppliers.
 */
public final class Loopback {

    private Loopback() {}

    /** The server's player of the one connected client (while the client shows another player's view, that player). */
    public static Supplier<ServerPlayer> serverPlayer = () -> null;
    /** The client's own player. */
    public static Supplier<Player> clientPlayer = () -> null;
    /** The registries the buffers carry. */
    public static Supplier<RegistryAccess> registries = () -> null;

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new HashMap<>();
    /** The last payload of each type the server sent to each player (by id), in the order sent, as that player's client holds it. */
    static final Map<UUID, Map<ResourceLocation, CustomPacketPayload>> SENT = new HashMap<>();
    /** Whose payload of each type the client got last. */
    static final Map<ResourceLocation, UUID> HELD_FROM = new HashMap<>();

    /** Records a payload type, its codec and its handler for one direction. */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Entry<>(codec, handler));
    }

    /** Each registered payload type's codec, of both directions (for a test's round trips). */
    public static Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs() {
        Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> all = new HashMap<>();
        TO_SERVER.forEach((id, entry) -> all.put(id, entry.codec()));
        TO_CLIENT.forEach((id, entry) -> all.put(id, entry.codec()));
        return all;
    }

    public static void toServer(CustomPacketPayload payload) {
        deliver(payload, TO_SERVER, "[c2s] ", serverPlayer());
    }

    /** A payload to one player: kept as that player's, and delivered when the client is that player's. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Map<ResourceLocation, CustomPacketPayload> sent = SENT.computeIfAbsent(player.getUUID(), id -> new LinkedHashMap<>());
        sent.remove(payload.type().id());
        sent.put(payload.type().id(), payload);
        // A payload to any other player stops here and is only kept, unlike a real server, which
        // sends it over that player's own connection straight away.
        if (!isLocal(player)) return;
        HELD_FROM.put(payload.type().id(), player.getUUID());
        toClient(payload);
    }

    /**
     * For the host: the client takes the player's point of view. Of each type the server sent that
     * player, the client gets again the last one, where what it holds came from another player.
     */
    static void view(ServerPlayer player) {
        SENT.getOrDefault(player.getUUID(), Map.of()).forEach((id, payload) -> {
            if (!player.getUUID().equals(HELD_FROM.put(id, player.getUUID()))) toClient(payload);
        });
    }

    public static void toClient(CustomPacketPayload payload) {
        deliver(payload, TO_CLIENT, "[s2c] ", clientPlayer.get());
    }

    @Nullable
    public static ServerPlayer serverPlayer() {
        return serverPlayer.get();
    }

    /** For the client's own lines: nothing while it shows the host's player, else " name" of the player it shows. */
    public static String viewer() {
        ServerPlayer shown = serverPlayer();
        String name = shown == null ? GameHost.PLAYER_NAME : shown.getGameProfile().getName();
        return name.equals(GameHost.PLAYER_NAME) ? "" : " " + name;
    }

    /** Whether the entity is the connected client's own server player. */
    public static boolean isLocal(Entity entity) {
        ServerPlayer local = serverPlayer();
        return local != null && local == entity;
    }

    /** Whether the connected player sees the entity: it is in the same level. */
    public static boolean tracks(Entity entity) {
        ServerPlayer local = serverPlayer();
        return local != null && local.level() == entity.level();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload,
            Map<ResourceLocation, Entry<?>> direction, String prefix, @Nullable Player receiver) {
        ResourceLocation id = payload.type().id();
        Entry<T> entry = (Entry<T>) direction.get(id);
        if (entry == null) {
            throw new IllegalStateException("Payload " + id + " is not registered to go to the "
                    + (direction == TO_SERVER ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries.get());
        T decoded;
        try {
            entry.codec().encode(buf, (T) payload);
            decoded = entry.codec().decode(buf);
        } finally {
            buf.release();
        }
        Out.line(prefix + id);
        // The handler runs at once on the sending thread, inside the send call, unlike NeoForge,
        // where a payload is received later from the network connection.
        entry.handler().handle(decoded, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task at once on the calling thread and returns an already completed
                // future. NeoForge instead queues the task for the main thread and completes the
                // future only after the task has run.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public <R> CompletableFuture<R> enqueueWork(Supplier<R> task) {
                return CompletableFuture.completedFuture(task.get());
            }
        });
    }
}
