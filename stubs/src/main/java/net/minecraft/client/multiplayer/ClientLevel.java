// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's copy of a level. The stand-in syncs nothing, so it answers from the server level
 * it is linked to: the same blocks, block entities, time and entities, except that the server's
 * player appears as this client's own player, and the vehicle it rides as the client's own copy
 * (each shares an id with the server's). Sounds go through the client's sound manager.
 */
public class ClientLevel extends Level {

    final ServerLevel linked;

    public ClientLevel(ServerLevel linked) {
        super(linked.dimension(), linked.dimensionType(), true);
        this.linked = linked;
    }

    /** The server's registries, which the game sends its clients (added by the host: REQUESTS). */
    @Override
    public RegistryAccess registryAccess() {
        return linked.registryAccess();
    }

    private static Entity asSeen(Entity entity) {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null) return entity;
        Entity ride = self.getVehicle();
        if (ride != null && entity.getId() == ride.getId()) return ride;
        return entity.getId() == self.getId() ? self : entity;
    }

    @Override
    protected Collection<Entity> entityList() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : linked.getAllEntities()) out.add(asSeen(e));
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return linked.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return linked.getBlockEntity(pos);
    }

    @Override
    public Collection<BlockEntity> blockEntityList() {
        return linked.blockEntityList();
    }

    @Override
    public long getGameTime() {
        return linked.getGameTime();
    }

    @Override
    public long getDayTime() {
        return linked.getDayTime();
    }

    /** The client hears a sound played for its own player's action. */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (except == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        // The sound keeps none of x, y, z, source or distanceDelay here, while the game's level
        // plays it at that spot and, with distanceDelay, delays it by distance.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), volume, pitch));
    }
}
