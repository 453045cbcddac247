// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;
import standin.GameHost;
import standin.Out;

/**
 * The server's side of a player: its server and level, its connection (game packets go
 * nowhere in the stand-in; the mod's payloads go through standin.Loopback), its game mode and
 * the abilities that come with it, the camera entity, the respawn point, and menus.
 */
public class ServerPlayer extends Player {
    /**
     * For the host: told of each menu the server opens, with its title and the extra data the
     * opener wrote, so that the client side can open the matching screen.
     */
    public static MenuListener menuListener = (player, menu, title, extraData) -> { };

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    @Nullable
    private Entity camera;
    private boolean disconnected;
    private int containerCounter;
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    /** The host makes the player when it logs in. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // ---- game mode

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** Changes the game mode and the abilities that come with it (creative and spectator fly and take no harm). */
    public boolean setGameMode(GameType mode) {
        // Unlike the game, no NeoForge game-mode change event is posted (which there may cancel
        // the change), and leaving spectator does not reset the camera to the player.
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        Abilities abilities = getAbilities();
        boolean creative = mode == GameType.CREATIVE;
        boolean spectator = mode == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        // The game sets noPhysics from isSpectator every tick and clears mayBuild in adventure
        // mode; this stub sets noPhysics once here and never touches mayBuild.
        noPhysics = spectator;
        onUpdateAbilities();
        return true;
    }

    // ---- camera, respawn, connection

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    /** Views the world through the entity (itself when null). */
    public void setCamera(@Nullable Entity entity) {
        this.camera = entity == null || entity == this ? null : entity;
    }

    /** The player's own respawn point, the bed last lain in; none (the world spawn is used) until then. */
    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    /** Sets the respawn point; asked to, the player is told when it moved, as the game tells them. */
    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, boolean sendMessage) {
        if (sendMessage && pos != null && !(pos.equals(respawnPosition) && dimension.equals(respawnDimension))) {
            sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        }
        // The game's setRespawnPosition also takes and keeps an angle and a forced flag; this stub
        // keeps neither.
        respawnPosition = pos == null ? null : pos.immutable();
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
    }

    /** The player file keeps the respawn point. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (respawnPosition == null) return;
        tag.putInt("SpawnX", respawnPosition.getX());
        tag.putInt("SpawnY", respawnPosition.getY());
        tag.putInt("SpawnZ", respawnPosition.getZ());
        // The game also saves SpawnAngle and SpawnForced.
        tag.putString("SpawnDimension", respawnDimension.location().toString());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("SpawnX")) return;
        respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
        respawnDimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("SpawnDimension")));
    }

    /** A bed lain in becomes the respawn point, even when the player may not sleep yet, as in the game. */
    @Override
    public boolean startSleepInBed(BlockPos pos) {
        // The game sets the spawn only after the bed passes its range and obstruction checks; here
        // a far or blocked bed still becomes it.
        setRespawnPosition(level().dimension(), pos, true);
        return super.startSleepInBed(pos);
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** For the host: the player has logged out. */
    public void disconnect() {
        // This stub only sets the flag; the game's disconnect also ejects passengers and wakes a
        // sleeping player.
        disconnected = true;
    }

    // ---- travel

    /**
     * Moves the player, into another level if given one (getting off what it rides first, and
     * posting the changed-dimension event); the chunks around generate.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        boolean changed = level != level();
        // The game stops riding on every teleport, even within one level; here only a change of
        // level takes the player off its mount.
        if (changed) stopRiding();
        super.teleportTo(level, x, y, z, relative, yRot, xRot);
        level.getChunkSource().chunkMap.move(this);
        if (changed) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, level.dimension()));
        return true;
    }

    /** A player is not made anew in another level: the same player goes there. */
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        Vec3 to = transition.pos();
        teleportTo(transition.newLevel(), to.x, to.y, to.z, Set.of(), transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** The host's own player's messages are printed as they are; another player's with its name. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (getGameProfile().getName().equals(GameHost.PLAYER_NAME)) super.displayClientMessage(message, actionBar);
        else Out.line((actionBar ? "[actionbar " : "[chat ") + getGameProfile().getName() + "] " + message.getString());
    }

    // ---- menus

    /** Each tick a menu no longer valid (by its own rule: too far, its block gone) closes; the open one sends the client what changed. */
    @Override
    public void tick() {
        super.tick();
        if (!containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    /**
     * Opens the provider's menu: any open menu is closed first, the new one gets the next
     * container id (1 to 100) and becomes the player's menu; the host is told, with the extra
     * data the writer puts in the buffer.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // The game also attaches the sync listener through initMenu and posts
        // PlayerContainerEvent.Open; this stub only makes it the player's menu.
        containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        menuListener.opened(this, menu, provider.getDisplayName(), buf);
        return OptionalInt.of(containerCounter);
    }

    /** Hears each menu a server player opens. */
    @FunctionalInterface
    public interface MenuListener {
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData);
    }
}
