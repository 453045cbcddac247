/*
 * Connects many power classes to NeoForge events, and most hooks change an event only when a
 * power's static check returns true. Several event types have more than one handler here: incoming
 * damage and target changes have two each, and post player ticks drive four separate handlers. The
 * Beyond suit hook keeps its own state in a static set of player UUIDs backed by a saved player
 * tag. Server ticks drive the timed world effects, server start loads the settings, server
 * stopping lets two powers undo their world changes, and logout clears per-player state.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.ColossusMoves;
import com.galriria.supesmod.power.ElectroMoves;
import com.galriria.supesmod.power.Engine;
import com.galriria.supesmod.power.ExplosionMoves;
import com.galriria.supesmod.power.FaJin;
import com.galriria.supesmod.power.Flame;
import com.galriria.supesmod.power.Gambit;
import com.galriria.supesmod.power.Gearshift;
import com.galriria.supesmod.power.HalfColdHalfHot;
import com.galriria.supesmod.power.OfaMoves;
import com.galriria.supesmod.power.OfaNinth;
import com.galriria.supesmod.power.OneForAll;
import com.galriria.supesmod.power.Phoenix;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.RogueMoves;
import com.galriria.supesmod.power.ShockAbsorption;
import com.galriria.supesmod.power.SpaceTravel;
import com.galriria.supesmod.power.StarshipEntity;
import com.galriria.supesmod.power.StormMoves;
import com.galriria.supesmod.power.GalririaSettings;
import com.galriria.supesmod.power.Telekinesis;
import com.galriria.supesmod.power.Telepath;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Event hooks for the mind, mutant and related powers: damage, targeting,
 * item use, ticks, deaths, server lifecycle and logout cleanup. Each hook
 * is one guarded line; the logic lives in the power classes.
 */
public final class MindEvents {

    /**
     * Each power only sees damage that is not yet cancelled, so earlier entries take priority: if
     * Telekinesis cancels the hit, Phoenix and everything after it never run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        Telekinesis.incoming(event);
        if (!event.isCanceled()) Phoenix.incoming(event);
        if (!event.isCanceled()) Telepath.incoming(event);
        if (!event.isCanceled()) Gambit.incoming(event);
        if (!event.isCanceled()) RogueMoves.incoming(event);
        if (!event.isCanceled()) ColossusMoves.incoming(event);
        if (!event.isCanceled()) StormMoves.incoming(event);
        if (!event.isCanceled()) ElectroMoves.incoming(event);
        if (!event.isCanceled()) FaJin.incoming(event);
        if (!event.isCanceled()) Gearshift.incoming(event);
    }

    @SubscribeEvent
    public void onTarget(LivingChangeTargetEvent event) {
        // A null target means the mob is dropping its target, which is always allowed; Phoenix is
        // asked only when Telepath says no.
        if (event.getEntity() instanceof Mob m
                && event.getNewAboutToBeSetTarget() != null
                && (Telepath.forgot(m, event.getNewAboutToBeSetTarget())
                    || Phoenix.bound(m, event.getNewAboutToBeSetTarget()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onUseStart(LivingEntityUseItemEvent.Start event) {
        Item item = event.getItem().getItem();
        // Cancelling Start stops a bow, crossbow or trident from being drawn at all while the arms
        // are useless.
        if (event.getEntity() instanceof Player p
                && (item instanceof BowItem || item instanceof CrossbowItem
                    || item instanceof TridentItem)
                && OfaNinth.armsUseless(p)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onUseTick(LivingEntityUseItemEvent.Tick event) {
        if (event.getEntity() instanceof Player p
                && event.getItem().getItem() instanceof BowItem
                && RogueMoves.mimicking(p)) {
            // Lowering the remaining use time by one extra tick each tick makes the draw charge
            // twice as fast, so a full 20-tick bow pull takes about 10 ticks.
            event.setDuration(event.getDuration() - 1);
        }
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        // Only server-side arrows are passed on, and each one goes to both RogueMoves and
        // Gearshift.
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof AbstractArrow a) {
            RogueMoves.steady(a);
            Gearshift.decoy(a);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Post ticks fire on both sides; the ServerPlayer check limits OfaMoves to the server.
        if (event.getEntity() instanceof ServerPlayer p) {
            OfaMoves.tick(p);
        }
    }

    @SubscribeEvent
    public void onWake(PlayerWakeUpEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && !event.wakeImmediately()) {
            OneForAll.slept(p);
        }
    }

    @SubscribeEvent
    public void onStruck(EntityStruckByLightningEvent event) {
        // ElectroMoves is asked only if StormMoves returns false; cancelling spares the entity the
        // strike's effects.
        if (StormMoves.struck(event.getEntity())
                || ElectroMoves.struck(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onKnockback(LivingKnockBackEvent event) {
        if (ColossusMoves.immovable(event.getEntity())
                || Gearshift.immovable(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Half-cold-half-hot: cancels damage the victim's power blocks;
     * otherwise lets a player attacker's power react to the hit.
     */
    @SubscribeEvent
    public void onThermalHit(LivingIncomingDamageEvent event) {
        // Normal priority puts this after the HIGH chain in onIncoming, and by the event bus's
        // default it is skipped once that chain has cancelled the event.
        if (event.getEntity().level().isClientSide()) return;
        // A player victim whose power doesn't block still falls through to the attacker branch
        // below.
        if (event.getEntity() instanceof Player avatar
                && HalfColdHalfHot.avatarBlocks(avatar, event.getSource())) {
            event.setCanceled(true);
        } else if (event.getSource().getEntity() instanceof Player attacker) {
            HalfColdHalfHot.onHit(attacker, event.getEntity(), event.getSource());
        }
    }

    @SubscribeEvent
    public void onBlueflame(PlayerInteractEvent.RightClickBlock event) {
        // Only sneaking right-clicks are tried, and cancelling stops the block's normal
        // interaction.
        if (event.getEntity() instanceof ServerPlayer p
                && p.isShiftKeyDown()
                && Flame.tryBlueflame(p, p.level().getBlockState(event.getPos()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onHazeTarget(LivingChangeTargetEvent event) {
        // Unlike onTarget this applies to any entity changing target, not only mobs.
        if (event.getNewAboutToBeSetTarget() != null
                && Flame.hazed(event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * The Thing can't wear ordinary armour: every 5 ticks, any worn piece
     * that isn't a Fantastic Four suit is moved to the inventory, or dropped
     * if there is no room.
     */
    @SubscribeEvent
    public void onThingArmour(PlayerTickEvent.Post event) {
        // At 20 ticks a second the modulo runs this check four times a second.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 0) return;
        if (!PowerManager.hasPower(p, Power.THING)) return;
        // Only the four armour slots are checked; held items are left alone.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack worn = p.getItemBySlot(slot);
            if (!worn.isEmpty()
                    && !(worn.getItem() instanceof HeroSuitItem s
                        && s.suit() == HeroSuit.FANTASTIC_FOUR)) {
                // The slot is emptied first so the stack is never in two places; if Inventory.add
                // can't take it all, it returns false and drop throws out what is left.
                p.setItemSlot(slot, ItemStack.EMPTY);
                if (!p.getInventory().add(worn)) {
                    p.drop(worn, false);
                }
                // Sent once for each removed piece, shown above the hotbar.
                p.displayClientMessage(Component.translatable("power.galriria.thing.too_big"), true);
            }
        }
    }

    /**
     * While the Human Torch form is active, every damageable non-Fantastic-Four
     * armour piece loses a point of durability every half-second, sometimes
     * giving off smoke at the slot's height.
     */
    @SubscribeEvent
    public void onTorchMelt(PlayerTickEvent.Post event) {
        // Every 10 ticks means each qualifying piece loses about 2 durability a second.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 0) return;
        PowerData d = p.getData(GalririaAttachments.POWER.get());
        // Form state comes from the power attachment, not from worn items.
        if (!d.formActiveFor(Power.HUMAN_TORCH.id())) return;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack worn = p.getItemBySlot(slot);
            if (!worn.isEmpty() && worn.isDamageableItem()
                    && !(worn.getItem() instanceof HeroSuitItem s
                        && s.suit() == HeroSuit.FANTASTIC_FOUR)) {
                // Passing the slot lets a piece that runs out of durability break in that slot.
                worn.hurtAndBreak(1, p, slot);
                // One chance in four, so smoke appears on average once every two seconds per
                // piece.
                if (p.getRandom().nextInt(4) == 0) {
                    // Heights go from about head height at 1.8 down to the feet at 0.2, so the
                    // smoke rises from the piece that is melting.
                    double h = slot == EquipmentSlot.HEAD ? 1.8
                            : slot == EquipmentSlot.CHEST ? 1.2
                            : slot == EquipmentSlot.LEGS ? 0.7 : 0.2;
                    p.serverLevel().sendParticles(ParticleTypes.SMOKE,
                            p.getX(), p.getY() + h, p.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
                }
            }
        }
    }

    /**
     * Blocks sneaking out of a starship while it is launching, or while in
     * space when the player can't survive outside it.
     */
    @SubscribeEvent
    public void onShipDismount(EntityMountEvent event) {
        // Only sneaking dismounts are blocked, and never from a removed ship, so a despawned ship
        // can't trap its rider.
        if (event.isDismounting()
                && event.getEntityBeingMounted() instanceof StarshipEntity ship
                && event.getEntityMounting() instanceof ServerPlayer p
                && !ship.isRemoved() && p.isShiftKeyDown()
                && (ship.launch() >= 0
                    || (ship.level().dimension().equals(SpaceTravel.SPACE)
                        && !SpaceTravel.canLeaveTheWorld(p)))) {
            event.setCanceled(true);
            p.displayClientMessage(Component.translatable("entity.galriria.starship.vacuum"), true);
        }
    }

    /** Players who were granted flight by the Beyond suit. */
    private static final Set<UUID> BEYOND = ConcurrentHashMap.newKeySet();

    /** Saved player tag that keeps the Beyond flight grant across restarts. */
    private static final String BEYOND_TAG = "galriria_beyond_flight";

    /**
     * Grants flight while the Beyond suit is worn and takes it back once it
     * is removed; while flying, shows thruster particles at the feet.
     */
    @SubscribeEvent
    public void onBeyondTick(PlayerTickEvent.Post event) {
        // Creative and spectator players are skipped so this hook never touches their own flight.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || p.isCreative() || p.isSpectator()) return;
        boolean wearing = HeroSuitItem.beyond(p);
        // The UUID and saved tag are only recorded when this hook grants flight. If mayfly was already true,
        // taking off the suit does not revoke flight that came from elsewhere.
        if (wearing && !p.getAbilities().mayfly) {
            p.getAbilities().mayfly = true;
            p.onUpdateAbilities();
            BEYOND.add(p.getUUID());
            p.getPersistentData().putBoolean(BEYOND_TAG, true);
        } else if (!wearing && (BEYOND.remove(p.getUUID())
                | p.getPersistentData().getBoolean(BEYOND_TAG))) {
            // This succeeds only for players this hook granted flight, and both the set entry and
            // the saved tag are cleared so the revoke runs once.
            p.getPersistentData().remove(BEYOND_TAG);
            // Clearing flying as well drops a player who is in the air when the suit comes off.
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            PowerManager.refreshToggles(p);
        }
        if (wearing && p.getAbilities().flying) {
            // The ActionFx cue is sent every 4 ticks, while the particles below are sent every
            // tick.
            if (p.tickCount % 4 == 0) ActionFx.send(p, ActionFx.BEYOND_FLY, 8);
            ServerLevel level = p.serverLevel();
            // side takes the values -1 and 1, giving two thrusters, one on each side of the body.
            for (int side = -1; side <= 1; side += 2) {
                double yaw = Math.toRadians(p.yBodyRot);
                // Cos and sin of the body yaw point sideways to the facing direction: at yaw 0 the
                // offsets are ox = ±0.12 and oz = 0.
                double ox = Math.cos(yaw) * 0.12 * side, oz = Math.sin(yaw) * 0.12 * side;
                // Red dust is sent every tick and flame only on even ticks.
                level.sendParticles(new DustParticleOptions(
                                new Vector3f(1.0F, 0.15F, 0.1F), 0.9F),
                        p.getX() + ox, p.getY() - 0.05, p.getZ() + oz, 1, 0.03, 0.03, 0.03, 0.0);
                if (p.tickCount % 2 == 0) {
                    level.sendParticles(ParticleTypes.FLAME,
                            p.getX() + ox, p.getY() - 0.1, p.getZ() + oz, 1, 0.02, 0.0, 0.02, 0.01);
                }
            }
        }
    }

    /** A shock-absorbing slam landing cancels the fall; otherwise the engine may scale its damage down. */
    @SubscribeEvent
    public void onEngineFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player slammer
                && ShockAbsorption.slamLanding(slammer, event.getDistance())) {
            // The early return stops Engine from also scaling a fall that is already cancelled.
            event.setCanceled(true);
            return;
        }
        float k = Engine.fallMultiplier(event.getEntity());
        if (k < 1.0F) {
            // Multiplying keeps other listeners' reductions: 0.5 already set and k = 0.5 give
            // 0.25, and k of 1 or more never raises damage.
            event.setDamageMultiplier(event.getDamageMultiplier() * k);
        }
    }

    @SubscribeEvent
    public void onProjectile(ProjectileImpactEvent event) {
        // Only server-side hits on entities count, and Engine is asked only if ColossusMoves
        // doesn't bounce the projectile.
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && !event.getEntity().level().isClientSide()
                && (ColossusMoves.bounce(event.getProjectile(), hit.getEntity())
                    || Engine.deflect(event.getProjectile(), hit.getEntity()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // The current speed goes in and whatever ColossusMoves returns replaces it, so that method
        // decides both whether and how much to change it.
        event.setNewSpeed(ColossusMoves.digSpeed(
                event.getEntity(), event.getState(), event.getNewSpeed()));
    }

    @SubscribeEvent
    public void onHarvest(PlayerEvent.HarvestCheck event) {
        // This only ever grants harvesting and never revokes a grant made by another listener.
        if (ColossusMoves.canHarvest(event.getEntity(), event.getTargetBlock())) {
            event.setCanHarvest(true);
        }
    }

    @SubscribeEvent
    public void onEnderTeleport(EntityTeleportEvent.EnderEntity event) {
        if (RogueMoves.silencedMob(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Death clears some power state right away, without waiting for logout.
        if (event.getEntity() instanceof ServerPlayer p) {
            Phoenix.died(p);
            ElectroMoves.died(p);
            Flame.clearCharred(p);
            Telepath.forgetSilently(p);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick; Engine and HalfColdHalfHot take no server, while RogueMoves
        // is ticked once for each loaded level.
        Telekinesis.tickBridge(event.getServer());
        Gambit.tickBombs(event.getServer());
        StormMoves.tickFrost(event.getServer());
        Gearshift.tickLaunches(event.getServer());
        ExplosionMoves.tickMicros(event.getServer());
        Engine.tickWorld();
        HalfColdHalfHot.tickWorld();
        for (ServerLevel l : event.getServer().getAllLevels()) {
            RogueMoves.tickSilentMobs(l);
        }
    }

    @SubscribeEvent
    public void onStarted(ServerStartedEvent event) {
        GalririaSettings.load(event.getServer());
    }

    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        // Runs once at shutdown so Telekinesis and StormMoves can undo what they hold across all
        // levels.
        Telekinesis.restoreAll(event.getServer());
        StormMoves.thawAll(event.getServer());
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // BEYOND is not cleared here; a returning player without the suit is still revoked by the
        // saved tag check in onBeyondTick.
        if (event.getEntity() instanceof ServerPlayer p) {
            Telepath.forget(p);
            Telekinesis.forget(p);
            Phoenix.forget(p);
            Gambit.forget(p);
            RogueMoves.forget(p);
            ColossusMoves.forget(p);
            StormMoves.forget(p);
            ElectroMoves.forget(p);
            FaJin.forget(p);
            Gearshift.forget(p);
            OfaMoves.forget(p);
            OfaNinth.forget(p);
            ExplosionMoves.forget(p);
            Engine.forget(p);
            ShockAbsorption.forget(p);
            HalfColdHalfHot.forget(p);
            Flame.forget(p);
        }
    }
}
