package com.galriria.supesmod.power;

import com.galriria.supesmod.client.ClientFirestorm;
import com.galriria.supesmod.item.QuantumSplicerItem;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The Firestorm matrix. Two carriers within touch reach can fuse: one becomes
 * the driver, the other is hidden inside him.
 *
 * <p>A player rider stays in the world, bound to the driver: invisible,
 * invulnerable and looking through the driver's camera. Any other rider is
 * saved to NBT and removed from the level; that NBT is also persisted on the
 * driver so the fusion can be restored after a relog. {@link #swap} lets two
 * players trade places, and {@link #unfuse} puts the rider back beside the
 * driver.</p>
 */
public final class Firestorm {
    private Firestorm() {
    }

    public static final int SLOT_FUSE = 0;
    public static final int SLOT_BEAM = 1;
    public static final int SLOT_BLAST = 2;
    public static final int SLOT_WALL = 3;

    /** Reach within which a carrier can be fused with. */
    public static final double TOUCH = 2.0;

    /** Search radius used by {@link #partnerFor}. */
    private static final double PARTNER_RANGE = 16.0;

    private static final int WELD_TICKS = 40;

    /** Ability bars: no partner, a partner in reach, and fused. */
    private static final List<PowerAbility> ALONE = List.of();
    private static final List<PowerAbility> READY = List.of(PowerAbility.FUSE);
    private static final List<PowerAbility> FUSED = List.of(
            PowerAbility.FUSE, PowerAbility.FLAME_BEAM, PowerAbility.FLAME_BLAST, PowerAbility.FIRE_WALL);

    /**
     * Who is inside a driver: a player rider is tracked by UUID, anyone else
     * travels as the NBT he had in the world.
     */
    private record Rider(UUID id, CompoundTag nbt, boolean player) {
    }

    /** Driver UUID → the half who is inside him. Transient: see {@link #forget}. */
    private static final Map<UUID, Rider> DRIVERS = new HashMap<>();

    // --- The matrix --------------------------------------------------------

    /** Whether the entity has been implanted with the Firestorm matrix. */
    public static boolean carries(LivingEntity entity) {
        return entity.getData(GalririaAttachments.FIRESTORM_MATRIX);
    }

    /** Implant the matrix and show its mark. */
    public static void implant(LivingEntity entity) {
        entity.setData(GalririaAttachments.FIRESTORM_MATRIX, true);
        showMatrix(entity);
    }

    /** Give the carrier the infinite, visible matrix effect if he lacks it. */
    public static void showMatrix(LivingEntity entity){
        // Checked first so the infinite effect is not reapplied on every call.
        if(!entity.hasEffect(GalririaMobEffects.FIRESTORM_MATRIX))
            entity.addEffect(new MobEffectInstance(GalririaMobEffects.FIRESTORM_MATRIX, MobEffectInstance.INFINITE_DURATION, 0, false, false, true));
    }

    /** Show the mark on carriers within 48 blocks of a carrying player. */
    private static void refreshNearby(ServerPlayer player){
        if(!carries(player)) return;
        for(LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(48), o -> o != player && o.isAlive()))
            if(carries(e)) showMatrix(e);
    }

    // --- Finding a partner -------------------------------------------------

    /**
     * A partner nearby: the first powerless, non-carrying player, otherwise the
     * closest non-carrying villager. Only returned if either side wears the splicer.
     */
    public static LivingEntity partnerFor(ServerLevel level, ServerPlayer player){
        AABB around = player.getBoundingBox().inflate(PARTNER_RANGE);
        ServerPlayer otherPlayer = null;
        for(ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class, around, p -> p != player && p.isAlive())){
            // Takes the first qualifying player in iteration order, not the closest.
            if(PowerManager.get(other).isEmpty() && !carries(other)) {
                otherPlayer = other;
                break;
            }
        }
        LivingEntity partner = otherPlayer;
        if(partner == null) {
            // no player partner, fall back to the closest villager
            double closest = Double.MAX_VALUE;
            for(Villager villager : level.getEntitiesOfClass(Villager.class, around, v -> v.isAlive() && !carries(v))){
                double d = player.distanceToSqr(villager);
                if(d < closest) {
                    closest = d;
                    partner = villager;
                }
            }
        }

        if(partner == null)
            return null;

        // The splicer check happens after a partner is chosen. If neither this partner nor the
        // player wears it, the result is null even when another candidate would have qualified.
        boolean spliced = QuantumSplicerItem.worn(player) || QuantumSplicerItem.worn(partner);
        return spliced ? partner : null;
    }

    /** The closest unfused carrier within touch reach; one of the two must wear the splicer. */
    public static LivingEntity partnerNear(ServerPlayer player){
        if(!carries(player)) return null;

        boolean mine = QuantumSplicerItem.worn(player);
        LivingEntity best = null;
        double closest = Double.MAX_VALUE;
        // The search box is a cube of TOUCH around the player's box; the nearest match within it
        // wins.
        for(LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(TOUCH), o -> o != player && o.isAlive())){
            // has the matrix, and isn't already mid-fusion
            if(!carries(e) || fused(e)) continue;
            if(!(mine || QuantumSplicerItem.worn(e))) continue;
            double d = player.distanceToSqr(e);
            if(d < closest){
                closest = d;
                best = e;
            }
        }
        return best;
    }

    // --- Who is in the driver's seat ---------------------------------------

    /** Whether this entity is either half of a fusion. */
    public static boolean fused(Entity entity){
        return controlling(entity) || riding(entity);
    }

    /** Whether this entity is the driver of a fusion. */
    public static boolean controlling(Entity entity){
        return DRIVERS.containsKey(entity.getUUID());
    }

    /**
     * Whether anybody is fused: the synced view on the client, any held fusion
     * on the server.
     */
    public static boolean anyHidden(Level level){
        // The client class is only touched when running on a physical client; a dedicated server
        // returns false here.
        if(level.isClientSide)
            return FMLEnvironment.dist.isClient() && ClientFirestorm.anyHidden();

        return !DRIVERS.isEmpty();
    }

    /** Whether this entity is a player hidden inside a driver. */
    public static boolean hiddenNow(Entity entity){
        return entity instanceof Player p && hiddenNow(p);
    }

    /** Whether this player is hidden inside a driver; the synced view on the client. */
    public static boolean hiddenNow(Player player){
        if(player.level().isClientSide)
            return FMLEnvironment.dist.isClient() && ClientFirestorm.hidden(player.getId());

        return riding(player);
    }

    /** Whether this entity is the rider hidden inside some driver. */
    public static boolean riding(Entity entity){
        for(Rider rider : DRIVERS.values())
            if(entity.getUUID().equals(rider.id())) return true;
        return false;
    }

    /** The ability bar for this player. A hidden half has nothing of his own. */
    public static List<PowerAbility> abilities(ServerPlayer player){
        // A hidden rider gets an empty bar even while his driver is fused.
        if(riding(player)) return ALONE;

        return abilitiesFor(controlling(player), partnerNear(player) != null);
    }

    /** The ability bar for a given fused / ready state. */
    public static List<PowerAbility> abilitiesFor(boolean fused, boolean ready){
        if(fused) return FUSED;
        return ready ? READY : ALONE;
    }

    // --- The held half -----------------------------------------------------

    /** What {@link #broadcastState} last sent for each player. */
    private static final Map<UUID, Integer> SHOWN = new HashMap<>();

    /**
     * Send this player's fused, ready and hidden flags to clients, only when
     * one of them has changed.
     */
    public static void broadcastState(ServerPlayer player){
        boolean fused = controlling(player);
        boolean ready = !fused && !riding(player) && partnerNear(player) != null;
        boolean hidden = riding(player);
        // Packs the three flags into one int so a change in any of them is detected: 1 is ready, 2
        // is fused, 4 is hidden. Ready is only set when the player neither drives nor rides, so a
        // driver sends 2 and a hidden rider sends 4.
        int state = (fused ? 2 : 0) | (ready ? 1 : 0) | (hidden ? 4 : 0);
        Integer was = SHOWN.get(player.getUUID());
        // The first call for a player finds no entry and always sends; after that, only a changed
        // state goes out.
        if(was != null && was == state) return;
        SHOWN.put(player.getUUID(), state);
        GalririaNetwork.broadcastFirestorm(player, fused, ready, hidden);
    }

    /**
     * Fuse with the carrier in reach. Between two players the driver is
     * chosen at random.
     */
    public static boolean fuse(ServerPlayer player, PowerData data){
        LivingEntity partner = partnerNear(player);
        if(partner == null){
            player.displayClientMessage(Component.translatable("power.galriria.firestorm.alone"), true);
            return false;
        }
        // with two players, either one can end up driving
        ServerPlayer driver = player;
        LivingEntity rider = partner;
        // Only a player partner can end up driving; any other partner is always the rider.
        if(partner instanceof ServerPlayer other && player.getRandom().nextBoolean()){
            driver = other;
            rider = player;
        }
        ServerLevel level = player.serverLevel();
        // The driver is turned to face the rider's eyes before both are frozen.
        driver.lookAt(EntityAnchorArgument.Anchor.EYES, rider.getEyePosition());
        hold(driver);
        hold(rider);
        burn(level, driver.position());
        burn(level, rider.position());
        Rider taken = take(rider, driver);
        DRIVERS.put(driver.getUUID(), taken);
        remember(driver, taken);
        PowerData theirs = driver.getData(GalririaAttachments.POWER);
        theirs.setToggleFor(Power.FIRE_STORM.id(), SLOT_FUSE, true);
        PowerManager.sync(driver);
        broadcastState(driver);
        // data is the caller's. When the partner was chosen to drive, the caller becomes the rider
        // and his fuse toggle is switched off.
        if(driver != player){
            data.setToggleFor(Power.FIRE_STORM.id(), SLOT_FUSE, false);
            PowerManager.sync(player);
            broadcastState(player);
        }
        level.playSound(null, driver.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0F, 0.6F);
        driver.displayClientMessage(Component.translatable("power.galriria.firestorm.fused"), false);
        broadcastState(driver);
        return true;
    }

    /**
     * Take the rider into the driver: a player is bound to him, anyone else is
     * saved to NBT and removed from the level.
     */
    private static Rider take(LivingEntity rider, ServerPlayer driver){
        if(rider instanceof ServerPlayer passenger){
            bind(passenger, driver);
            passenger.displayClientMessage(Component.translatable("power.galriria.firestorm.riding"), false);
            return new Rider(passenger.getUUID(), null, true);
        }
        CompoundTag tag = new CompoundTag();
        if(rider.isPassenger()) rider.stopRiding();
        rider.save(tag);
        UUID id = rider.getUUID();
        // The UUID is read before discard so riding can still match this entity while it is held.
        rider.discard();
        return new Rider(id, tag, false);
    }

    /**
     * Persist the rider on the driver so {@link #restore} can rebuild the fusion.
     * Only a non-player rider's NBT is stored; otherwise the tag is empty.
     */
    private static void remember(ServerPlayer driver, Rider rider){
        driver.setData(GalririaAttachments.FIRESTORM_RIDER.get(),
                !rider.player() && rider.nbt() != null ? rider.nbt().copy() : new CompoundTag());
    }

    /**
     * Keep a player rider with the driver: moved onto him, invisible,
     * invulnerable, not burning, looking through the driver's camera and erased.
     * Safe to repeat every tick.
     */
    private static void bind(ServerPlayer passenger, ServerPlayer driver){
        if(passenger.isPassenger()) passenger.stopRiding();
        // Teleports only when more than 0.1 block away (0.01 squared), so a rider who is already
        // in place is not teleported every tick.
        if(passenger.level() != driver.level() || passenger.distanceToSqr(driver) > 0.01){
            passenger.teleportTo(driver.serverLevel(), driver.getX(), driver.getY(), driver.getZ(), passenger.getYRot(), passenger.getXRot());
            passenger.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            passenger.fallDistance = 0;
        }
        if(!passenger.hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY))
            passenger.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.INVISIBILITY,
                    net.minecraft.world.effect.MobEffectInstance.INFINITE_DURATION, 0, false, false, false));
        // Compared first so the camera is not reset on every tick.
        if(passenger.getCamera() != driver) passenger.setCamera(driver);
        if(!passenger.isInvulnerable()) passenger.setInvulnerable(true);
        if(passenger.getRemainingFireTicks() > 0) passenger.setRemainingFireTicks(0);
        PowerData theirs = passenger.getData(GalririaAttachments.POWER);
        // Topped up to 20 on every bind, so it does not run out while the rider stays bound;
        // unbind resets it to 0.
        if(theirs.getErasedTicks() < 20) theirs.setErasedTicks(20);
    }

    /** Undo whatever {@link #bind} applied to a player rider. */
    private static void unbind(ServerPlayer passenger){
        if(passenger.isPassenger()) passenger.stopRiding();
        passenger.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
        passenger.setInvisible(false);
        passenger.setInvulnerable(false);
        passenger.setCamera(passenger);
        PowerData theirs = passenger.getData(GalririaAttachments.POWER);
        theirs.setErasedTicks(0);
    }

    /** Re-bind this driver's player rider; called every tick from {@link #tick}. */
    private static void holdRider(ServerPlayer driver){
        Rider rider = DRIVERS.get(driver.getUUID());
        if(rider == null || !rider.player() || rider.id() == null) return;
        Entity e = driver.getServer().getPlayerList().getPlayer(rider.id());
        if(e instanceof ServerPlayer passenger) bind(passenger, driver);
    }

    /** Put the hidden half back into the world behind his driver and end the fusion. */
    public static void unfuse(ServerPlayer driver){
        Rider rider = DRIVERS.remove(driver.getUUID());

        // The persisted rider is cleared before the null check, so a stale tag cannot make restore
        // rebuild a fusion that has already ended.
        driver.setData(GalririaAttachments.FIRESTORM_RIDER.get(), new CompoundTag());
        if(rider == null) return;
        ServerLevel level = driver.serverLevel();
        // 1.2 blocks against the look vector, vertical part included: looking straight down puts
        // the rider 1.2 blocks above the driver.
        Vec3 beside = driver.position().add(driver.getLookAngle().scale(-1.2));
        put(level, rider, beside);
        burn(level, driver.position());
        level.playSound(null, driver.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.6F, 0.8F);
        PowerData data = driver.getData(GalririaAttachments.POWER);
        data.setToggle(SLOT_FUSE, false);
        PowerManager.sync(driver);
        broadcastState(driver);
    }

    /**
     * Put a rider back into the world at {@code at}: a player is unbound and
     * teleported there, anyone else is rebuilt from his NBT.
     */
    private static void put(ServerLevel level, Rider rider, Vec3 at){
        if(rider.player()){
            Entity e = rider.id() == null ? null : level.getServer().getPlayerList().getPlayer(rider.id());
            if(e instanceof ServerPlayer passenger){
                unbind(passenger);
                passenger.teleportTo(level, at.x, at.y, at.z, passenger.getYRot(), passenger.getXRot());
            }
            return;
        }
        if(rider.nbt() == null) return;
        // Loads passengers with the entity. moveTo keeps the saved rotation and changes only the
        // position.
        Entity rebuilt = EntityType.loadEntityRecursive(rider.nbt(), level, entity -> entity);
        if(rebuilt != null){
            rebuilt.moveTo(at.x, at.y, at.z, rebuilt.getYRot(), rebuilt.getXRot());
            level.addFreshEntity(rebuilt);
        }
    }

    /**
     * Trade places with a player rider: he becomes the driver and the old
     * driver rides inside him. Non-player riders cannot swap.
     *
     * @return {@code true} if the swap happened
     */
    public static boolean swap(ServerPlayer driver){
        Rider rider = DRIVERS.get(driver.getUUID());
        if(rider == null) return false;
        if(!rider.player()){
            driver.displayClientMessage(Component.translatable("power.galriria.firestorm.no_swap"), true);
            return false;
        }
        Entity e = rider.id() == null ? null : driver.serverLevel().getEntity(rider.id());
        if(e instanceof ServerPlayer incoming){
            // Order matters. unfuse drops the old entry, unbinds the incoming player, puts him
            // behind the driver and turns off the driver's toggle. Only after that can take bind
            // the old driver to him.
            unfuse(driver);
            Rider swapped = take(driver, incoming);
            DRIVERS.put(incoming.getUUID(), swapped);
            // The new rider is a player, so this writes an empty tag; the swapped fusion does not
            // survive a relog.
            remember(incoming, swapped);
            PowerData theirs = incoming.getData(GalririaAttachments.POWER);
            theirs.setToggle(SLOT_FUSE, true);
            PowerManager.sync(incoming);
            broadcastState(incoming);
            burn(incoming.serverLevel(), incoming.position());
            incoming.displayClientMessage(Component.translatable("power.galriria.firestorm.took_over"), false);
            driver.displayClientMessage(Component.translatable("power.galriria.firestorm.riding"), false);
            return true;
        }
        return false;
    }

    // --- Ticking -----------------------------------------------------------

    /**
     * Per-tick work: restore a persisted fusion; a driver keeps his rider bound,
     * shows flames and does not burn; anyone else gets the matrix implanted.
     */
    public static void tick(ServerPlayer player, PowerData data){
        restore(player);
        if(controlling(player)){
            broadcastState(player);
            holdRider(player);
            // Flames every third tick.
            if(player.tickCount % 3 == 0){
                ServerLevel level = player.serverLevel();
                level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 1.9, player.getZ(), 4, 0.22, 0.18, 0.22, 0.01);
            }
            if(player.isOnFire()) player.clearFire();
            return;
        }
        broadcastState(player);
        // Every ticked player who is not driving gets the matrix implanted.
        if(!carries(player)) implant(player);
    }

    /**
     * Periodic upkeep: a carrier without the power loses the matrix; otherwise
     * the marks are refreshed and the carrier is told who carries nearby.
     */
    public static void upkeep(ServerPlayer player){
        restore(player);
        // Losing the power also ends any fusion, because strip calls clear first.
        if(carries(player) && !player.getData(GalririaAttachments.POWER).hasPowerId(Power.FIRE_STORM.id())){
            strip(player);
            tellCarrier(player);
            return;
        }
        if(carries(player))
            showMatrix(player);
        refreshNearby(player);
        tellCarrier(player);
    }

    /** Remove the matrix, ending any fusion the player is part of first. */
    public static void strip(ServerPlayer player){
        clear(player);
        player.setData(GalririaAttachments.FIRESTORM_MATRIX.get(), false);
        player.removeEffect(GalririaMobEffects.FIRESTORM_MATRIX);
    }

    /**
     * Rebuild a fusion from the rider persisted on this player (after a relog or
     * restart) and keep the fuse toggle in line with it.
     */
    private static void restore(ServerPlayer player){
        boolean flagged = player.getData(GalririaAttachments.POWER).toggleFor(Power.FIRE_STORM.id(), SLOT_FUSE);
        // Runs every tick and on upkeep. Returning while already driving keeps the stored tag from
        // being read again, which would replace the live rider.
        if(controlling(player)) return;
        CompoundTag stored = player.getData(GalririaAttachments.FIRESTORM_RIDER.get());
        // An empty tag means no rider is persisted, including after a player rider, because
        // remember stores nothing for players. A fuse toggle still on from before is switched off.
        if(stored == null || stored.isEmpty()){
            // nobody stored, so the fuse toggle must be off
            if(flagged){
                PowerData data = player.getData(GalririaAttachments.POWER);
                data.setToggleFor(Power.FIRE_STORM.id(), SLOT_FUSE, false);
                PowerManager.sync(player);
                broadcastState(player);
            }
            return;
        }
        // A fusion rebuilt from storage has no UUID and is never a player rider, so holdRider
        // skips it, swap refuses it and put rebuilds the entity from the NBT copy.
        DRIVERS.put(player.getUUID(), new Rider(null, stored.copy(), false));

        if(!flagged){
            PowerData data = player.getData(GalririaAttachments.POWER);
            data.setToggleFor(Power.FIRE_STORM.id(), SLOT_FUSE, true);
            PowerManager.sync(player);
        }
        broadcastState(player);
    }

    /**
     * Send the carrier the sorted ids of carriers within 64 blocks, only when
     * the list has changed.
     */
    public static void tellCarrier(ServerPlayer carrier){
        List<Integer> seen = new java.util.ArrayList<>();
        if(carries(carrier)){
            for(LivingEntity e : carrier.serverLevel().getEntitiesOfClass(
                    LivingEntity.class, carrier.getBoundingBox().inflate(64), o -> o != carrier && o.isAlive())){
                if(carries(e)) seen.add(e.getId());
            }
            // Sorting makes the comparison below independent of entity order. A player who does
            // not carry the matrix sends one empty list, and only when that is a change.
            seen.sort(null);
        }
        PowerData data = carrier.getData(GalririaAttachments.POWER);
        if(!seen.equals(data.getMatrixSeen())){
            data.setMatrixSeen(seen);
            GalririaNetwork.sendMatrix(carrier, seen);
        }
    }

    // --- Cleanup -----------------------------------------------------------

    /** The driver UUIDs currently fused. */
    public static List<UUID> drivers(){
        // A copy, so callers can iterate while fusions end.
        return new ArrayList<>(DRIVERS.keySet());
    }

    /**
     * End whatever fusion {@code player} is part of: a driver releases his rider,
     * a held player is unbound.
     */
    public static void clear(ServerPlayer player){
        if(controlling(player)){
            unfuse(player);
            return;
        }
        // Iterates over a copy so the entry can be removed inside the loop.
        for(Map.Entry<UUID, Rider> entry : new ArrayList<>(DRIVERS.entrySet())){
            if(!player.getUUID().equals(entry.getValue().id())) continue;
            DRIVERS.remove(entry.getKey());
            unbind(player);
            return;
        }
    }

    /** Release the fusion state of a player who logs out. */
    public static void onLogout(ServerPlayer player){
        Rider rider = DRIVERS.get(player.getUUID());
        if(rider != null){
            if(rider.player()){
                unfuse(player);
            } else {
                // the non-player rider stays persisted on the driver for his next login
                DRIVERS.remove(player.getUUID());
                SHOWN.remove(player.getUUID());
            }
            return;
        }
        // a rider logging out ends the fusion he was held in
        for(Map.Entry<UUID, Rider> entry : new ArrayList<>(DRIVERS.entrySet())){
            if(!player.getUUID().equals(entry.getValue().id())) continue;
            Entity driver = player.serverLevel().getEntity(entry.getKey());
            // A driver not found in this level is dropped from the map without an unfuse.
            if(driver instanceof ServerPlayer sp) unfuse(sp);
            else DRIVERS.remove(entry.getKey());
            unbind(player);
            return;
        }
    }

    /** Drop all runtime fusion state. */
    public static void forget(){
        // Clears only the runtime maps. A persisted non-player rider stays on the driver, and
        // restore rebuilds it when that driver is next ticked.
        DRIVERS.clear();
        SHOWN.clear();
    }

    // --- Effects -----------------------------------------------------------

    /** Stop an entity and freeze it in place for two seconds. */
    private static void hold(LivingEntity e){
        e.setDeltaMovement(Vec3.ZERO);
        // Marks the zeroed velocity so it reaches the client.
        e.hurtMarked = true;
        // Amplifier 250 for 40 ticks is two seconds of near-total slowdown.
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 250, false, false, false));
    }

    /** A burst of flame and smoke at a position. */
    private static void burn(ServerLevel level, Vec3 at){
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 1.0, at.z, 90, 0.5, 1.0, 0.5, 0.12);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.0, at.z, 24, 0.4, 0.8, 0.4, 0.02);
    }

    // --- Shatter: breaking the fusion by force -----------------------------

    /** Shatter damage at the centre, and its radius. */
    private static final float BURST_DAMAGE = 14.0F;
    private static final double BURST_RADIUS = 7.0;

    /** A driver takes no fire damage. */
    public static boolean immune(ServerPlayer player, DamageSource source){
        return controlling(player) && source.is(DamageTypeTags.IS_FIRE);
    }

    /**
     * A blow that would kill a driver breaks the fusion instead: he survives at
     * a quarter of his health, and the blast hurts, knocks back and ignites
     * everyone around who does not carry the matrix.
     */
    public static boolean shatter(ServerPlayer player, float amount){
        // Triggers only on a blow of at least the driver's current health; weaker hits pass
        // through untouched.
        if(!controlling(player) || amount < player.getHealth()) return false;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        // Releases the rider before the blast. A player rider had to carry the matrix to be fused,
        // so the carrier filter below spares him.
        unfuse(player);
        // At least 2 health, otherwise a quarter of the maximum: 20 max health gives 5.
        player.setHealth(Math.max(2.0F, player.getMaxHealth() * 0.25F));
        for(LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(BURST_RADIUS),
                e -> e != player && e.isAlive() && !carries(e))){
            // Goes linearly from 1 at the centre to 0 at the radius. The box is a cube, so corners
            // beyond 7 blocks are clamped to 0. At 3.5 blocks: falloff 0.5, damage 14 × (0.35 +
            // 0.325) = 9.45, knockback 1.1.
            double falloff = 1.0 - Math.min(1.0, target.position().distanceTo(at) / BURST_RADIUS);
            // at least 35% of the damage even at the rim
            target.hurt(player.damageSources().playerAttack(player), (float) (BURST_DAMAGE * (0.35 + 0.65 * falloff)));
            // Direction is centre minus target, which pushes the target away from the centre. At
            // the rim the strength is 0.
            target.knockback(2.2 * falloff, at.x - target.getX(), at.z - target.getZ());
            // Marks the velocity change so it reaches the client.
            target.hurtMarked = true;
            target.igniteForSeconds(5.0F);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1.0, at.z, 3, 1.2, 0.6, 1.2, 0.0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 1.0, at.z, 160, 1.6, 1.0, 1.6, 0.28);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 0.7F);
        player.displayClientMessage(Component.translatable("power.galriria.firestorm.shattered"), false);
        return true;
    }

    // --- Fire wall ---------------------------------------------------------

    /**
     * Raise a wall of fire across the player's path three blocks ahead, and
     * burn whoever already stands in it.
     *
     * @return whether any fire was placed
     */
    public static boolean fireWall(ServerPlayer player){
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // looking straight up or down falls back to +Z
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // Horizontal perpendicular to the facing, so the wall runs across the player's path.
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Vec3 base = player.position().add(flat.scale(3.0));
        int width = 4;
        int height = 4;
        int laid = 0;
        for(int w = -width; w <= width; w++){
            Vec3 column = base.add(side.scale(w));
            BlockPos ground = Ice.groundAt(level, BlockPos.containing(column));
            // tallest in the centre and tapering at the ends
            int tall = Math.max(1, height - Math.abs(w) * height / (width + 1));
            for(int h = 0; h < tall; h++){
                BlockPos at = ground.above(h + 1);
                // Solid blocks are skipped without stopping the column, so fire can appear above
                // an obstacle.
                if(!level.getBlockState(at).canBeReplaced()) continue;
                level.setBlock(at, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
                laid++;
            }
        }
        // The box spans 4 blocks in every direction around the wall's centre, including below it.
        // Targets are hit whether or not fire was placed, and carriers are not excluded.
        for(LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(base, base).inflate(width, height, width),
                e -> e != player && e.isAlive())){
            target.igniteForSeconds(8.0F);
            target.hurt(player.damageSources().playerAttack(player), 6.0F);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.6F, 0.7F);
        // Reports only on placed fire; damage dealt above does not count.
        return laid > 0;
    }
}
