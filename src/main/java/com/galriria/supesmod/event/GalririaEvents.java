/*
 * Reacts to NeoForge game events for the mod: each subscribed method receives one event, checks
 * whether a power, item, block or dimension rule applies, and then either hands the work to a
 * static helper in the power, item or network packages or cancels or edits the event. Much of the
 * shared state sits on entities as data attachments (karma, power data, freeze end time, Ghost
 * Rider flags), read here and changed here or by the helpers. Per-tick work is driven from the
 * player, entity and server tick handlers, some of it gated to fixed tick intervals. Helpers that
 * keep their own state between ticks are told to forget it when the server stops. In the
 * incoming-damage handler the checks run in a fixed order and the first one that cancels the blow
 * ends the chain, so moving a check changes which power wins.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.command.GalririaCommand;
import com.galriria.supesmod.entity.MephistoEntity;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.power.Accelerator;
import com.galriria.supesmod.power.Adaptation;
import com.galriria.supesmod.power.AllForOne;
import com.galriria.supesmod.power.Blackwhip;
import com.galriria.supesmod.power.Cicada;
import com.galriria.supesmod.power.CosmicRays;
import com.galriria.supesmod.power.Cosmos;
import com.galriria.supesmod.power.DangerSense;
import com.galriria.supesmod.power.Explosion;
import com.galriria.supesmod.power.Firestorm;
import com.galriria.supesmod.power.FloatQuirk;
import com.galriria.supesmod.power.Gamma;
import com.galriria.supesmod.power.GammaRevive;
import com.galriria.supesmod.power.GhostRider;
import com.galriria.supesmod.power.HalfColdHalfHot;
import com.galriria.supesmod.power.Ice;
import com.galriria.supesmod.power.IceMelt;
import com.galriria.supesmod.power.LanternGrip;
import com.galriria.supesmod.power.Magnetism;
import com.galriria.supesmod.power.MindStone;
import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.Nidavellir;
import com.galriria.supesmod.power.OathScheduler;
import com.galriria.supesmod.power.Phoenix;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.PureTitan;
import com.galriria.supesmod.power.Quirks;
import com.galriria.supesmod.power.RaimiSuit;
import com.galriria.supesmod.power.RealityInfection;
import com.galriria.supesmod.power.RealityStone;
import com.galriria.supesmod.power.Rogue;
import com.galriria.supesmod.power.Sandman;
import com.galriria.supesmod.power.Search;
import com.galriria.supesmod.power.SentryVoid;
import com.galriria.supesmod.power.ShazamTemple;
import com.galriria.supesmod.power.ShockAbsorption;
import com.galriria.supesmod.power.SoulSight;
import com.galriria.supesmod.power.SpaceStone;
import com.galriria.supesmod.power.SpaceTravel;
import com.galriria.supesmod.power.SpeedforceStorm;
import com.galriria.supesmod.power.SpeedforceTravel;
import com.galriria.supesmod.power.SteelSkin;
import com.galriria.supesmod.power.Tendrils;
import com.galriria.supesmod.power.TheGauntlet;
import com.galriria.supesmod.power.ThunderClap;
import com.galriria.supesmod.power.TimeLoop;
import com.galriria.supesmod.power.TimeStone;
import com.galriria.supesmod.power.TimeVault;
import com.galriria.supesmod.power.TitanPaths;
import com.galriria.supesmod.power.VestigeDream;
import com.galriria.supesmod.power.VestigeRealm;
import com.galriria.supesmod.power.WaterRun;
import com.galriria.supesmod.power.Wolverine;
import com.galriria.supesmod.power.XGenes;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/** Global forge events: item interplay, karma, the Mephisto omen. */
public final class GalririaEvents {
    /**
     * Right-clicking a sword with an empty basic injection in the off hand draws the player's
     * own blood: the injection becomes a human blood vial and the player takes a little damage.
     */
    @SubscribeEvent
    public void onDrawBlood(PlayerInteractEvent.RightClickItem event) {
        // Only main-hand uses of an item tagged as a sword go on; an off-hand use returns before
        // the off-hand vial is even read.
        Player player = event.getEntity();
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !event.getItemStack().is(ItemTags.SWORDS)) return;
        ItemStack vial = player.getOffhandItem();
        // The off-hand item must be a basic injection with no INJECTION_CONTENTS component at all;
        // a filled injection, or any other item, leaves the click alone.
        if (!vial.is(GalririaItems.BASIC_INJECTION.get())
                || vial.has(GalririaDataComponents.INJECTION_CONTENTS.get())) return;
        // The cancel is set on both logical sides, so neither the client nor the server goes on to
        // use the sword; SUCCESS reports the click as handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Everything that changes the world or the inventory runs only on the server; the client
        // only needs the cancellation above.
        if (player.level().isClientSide) return;
        // In creative mode (instabuild) the empty injection is kept, but a blood vial is still
        // made below, so creative players can draw without limit.
        if (!player.getAbilities().instabuild) {
            vial.shrink(1);
        }
        ItemStack blood = new ItemStack(GalririaItems.HUMAN_BLOOD_VIAL.get());
        // Inventory.add returns false when the vial can't fit; it is then dropped at the player's
        // feet instead of being lost.
        if (!player.getInventory().add(blood)) player.drop(blood, false);
        // One point of generic damage, half a heart; it goes through the normal hurt path, so
        // onIncomingDamage further down sees it like any other blow.
        player.hurt(player.damageSources().generic(), 1.0F);
        // The true flag sends the swing to the player's own client as well as to players watching.
        player.swing(InteractionHand.MAIN_HAND, true);
        // A null player argument plays the sound to everyone nearby, including the player who drew
        // blood.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS, 0.8F, 1.0F);
        player.displayClientMessage(
                Component.translatable("item.galriria.human_blood_vial.drawn"), true);
    }

    /** While bound to the suit, armour can't be put on by right-click outside creative. */
    @SubscribeEvent
    public void onSwapArmour(PlayerInteractEvent.RightClickItem event) {
        // Any ArmorItem counts, whatever slot it goes in; creative players and players for whom
        // RaimiSuit.bound is false equip as usual.
        if (event.getItemStack().getItem() instanceof ArmorItem
                && !event.getEntity().isCreative()
                && RaimiSuit.bound(event.getEntity())) {
            // Only the cancel flag is set, so the cancellation result stays at its default.
            event.setCanceled(true);
        }
    }

    /**
     * Only the server side is checked: on the client the player is not a ServerPlayer, so
     * LanternGrip.punch is never called there and this handler doesn't cancel the client-side
     * click.
     */
    @SubscribeEvent
    public void onPunchCage(PlayerInteractEvent.LeftClickBlock event) {
        // A punch taken by the lantern grip doesn't hit the block.
        if (event.getEntity() instanceof ServerPlayer sp && LanternGrip.punch(sp)) {
            event.setCanceled(true);
        }
    }

    /** A punch taken by the lantern grip doesn't hit the entity. */
    @SubscribeEvent
    public void onPunchBubble(AttackEntityEvent event) {
        // Same rule as onPunchCage, for a left-click on an entity; once cancelled, the attack
        // never reaches the target's damage handling.
        if (event.getEntity() instanceof ServerPlayer sp && LanternGrip.punch(sp)) {
            event.setCanceled(true);
        }
    }

    // ---------------------------------------------------------------------- players

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // NeoForge fires this whenever the command tree is built, so register may run more than
        // once in a single process.
        GalririaCommand.register(event.getDispatcher());
    }

    /**
     * Login restores the player's powers and pushes the stored karma, Ghost Rider flag and suit
     * dials to that player's own client. onLoggedIn further down also listens to the same event.
     */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Reapplying comes before the syncs and the birth rolls, so those run against the
            // powers already restored.
            PowerManager.reapply(player);
            GalririaNetwork.syncKarma(player, player.getData(GalririaAttachments.KARMA));
            GalririaNetwork.syncGhostRider(player, player.getData(GalririaAttachments.GHOST_RIDER_ACTIVE));
            GalririaNetwork.syncSuitDials(player);
            // Both birth rolls are called on every login, not only the first one.
            Quirks.rollBirth(player);
            XGenes.rollBirth(player);
        }
    }

    /**
     * A respawn gives the player a new entity, so powers are reapplied and karma and the Ghost
     * Rider flag synced again; unlike login, suit dials are not re-sent and no birth roll happens.
     */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PowerManager.reapply(player);
            GalririaNetwork.syncKarma(player, player.getData(GalririaAttachments.KARMA));
            GalririaNetwork.syncGhostRider(player, player.getData(GalririaAttachments.GHOST_RIDER_ACTIVE));
        }
    }

    /** Jumping with the tendrils out launches the player. */
    @SubscribeEvent
    public void onJump(net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent event) {
        // Only the server launches; the jump event also fires on the client, where the
        // ServerPlayer pattern fails.
        if (event.getEntity() instanceof ServerPlayer sp && Tendrils.out(sp)) {
            Tendrils.launch(sp);
        }
    }

    /**
     * The steps run in a fixed order: the Gamma revive, then the player-only death hooks, then the
     * time stone and karma for every other death. Any cancel keeps the entity from dying.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // A Gamma revive denies the killing blow.
        if (event.getEntity() instanceof ServerPlayer gamma
                && GammaRevive.answers(event.getSource()) && GammaRevive.eligible(gamma)) {
            // The return skips the player death hooks, the time stone and karma once GammaRevive
            // takes over.
            event.setCanceled(true);
            GammaRevive.begin(gamma);
            return;
        }
        // Dying players: reality infection and the time loop get their say; no karma from them.
        if (event.getEntity() instanceof Player) {
            // RealityInfection hears of every server player death before TimeLoop decides whether
            // to cancel it, so the infection hook runs even when the loop saves the player.
            if (event.getEntity() instanceof ServerPlayer entombed) {
                RealityInfection.onDeath(entombed);
                if (TimeLoop.onDeath(entombed)) {
                    event.setCanceled(true);
                    return;
                }
            }
            // A dying player, saved or not, earns the killer no karma and isn't remembered by the
            // time stone.
            return;
        }
        // The time stone remembers every other creature that dies.
        if (event.getEntity() instanceof LivingEntity living) {
            // Every non-player death reaches TimeStone.remember, whoever or whatever caused it.
            TimeStone.remember(living);
        }
        // getEntity is the entity that owns the damage, not the one that landed the hit, so a
        // player's arrow or other projectile credits that player.
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            // For example a player at karma 3 who kills a zombie (MONSTER) goes to 4, and after
            // killing a cow (CREATURE) back to 3; a zero delta skips both the write and the
            // packet.
            int delta = karmaDelta(event.getEntity());
            if (delta != 0) {
                // Karma is a plain int sum with no clamp in this method; the attachment is written
                // first and then synced so the client shows the new value.
                int karma = killer.getData(GalririaAttachments.KARMA) + delta;
                killer.setData(GalririaAttachments.KARMA, karma);
                GalririaNetwork.syncKarma(killer, karma);
            }
        }
    }

    /** Killing monsters raises karma, killing peaceful creatures lowers it. */
    private static int karmaDelta(Entity victim) {
        // The category comes from the entity type, not the individual entity, so every member of a
        // type scores the same.
        MobCategory category = victim.getType().getCategory();
        return switch (category) {
            case MONSTER -> 1;
            // All six passive categories, including underground water creatures and axolotls, cost
            // one karma each kill.
            case CREATURE, AMBIENT, WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> -1;
            // MISC and any other category not listed above leaves karma unchanged.
            default -> 0;
        };
    }

    /** Powers are reapplied in the new dimension. */
    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the server acts; powers are reapplied before ShazamTemple.crossed hears which
        // dimension the player arrived in (getTo).
        if (event.getEntity() instanceof ServerPlayer player) {
            PowerManager.reapply(player);
            ShazamTemple.crossed(player, event.getTo());
        }
    }

    /**
     * Post runs after the player's own tick, on both sides; only server players go on. Each helper
     * below is called every tick, except the Quirks and Nidavellir checks gated by tickCount.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PowerManager.serverTick(player);
            SpeedforceStorm.tick(player);
            // A sound when the Raimi suit's state is reconciled.
            if (RaimiSuit.reconcile(player)) {
                // RaimiSuit.reconcile is called every tick; the slime sound plays only on ticks
                // when it returns true, heard by anyone nearby.
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.SLIME_BLOCK_PLACE, SoundSource.PLAYERS, 0.7F, 0.6F);
            }
            // Called every tick, but it returns at once except on every 200th tick of the player's
            // own age.
            trySpawnMephisto(player);
            ShazamTemple.tick(player);
            PureTitan.tick(player);
            TitanPaths.tickPlayer(player);
            // Quirks are checked for manifesting every five seconds.
            if (player.tickCount % 100 == 0) Quirks.tickManifest(player);
            // Build Nidavellir once a player is in it and it isn't built yet.
            if (player.tickCount % 20 == 0
                    && player.level() instanceof ServerLevel here
                    && Nidavellir.is(here) && !Nidavellir.built(here)) {
                // The check runs once a second (every 20 ticks) in any level Nidavellir.is
                // accepts, until Nidavellir.built reports true, so prepare may be asked again each
                // second until then.
                Nidavellir.prepare(here);
            }
            // The beam, the Accelerator, water running and wielder flight are updated every tick,
            // after the gated checks.
            Nidavellir.tickBeam(player);
            Accelerator.tick(player);
            WaterRun.swim(player);
            PowerManager.updateWielderFlight(player);
        }
    }

    /**
     * Karma at or below this value (-25, -30 and so on) makes a player eligible; -24 or higher
     * never does.
     */
    private static final int MEPHISTO_KARMA = -25;

    /** Mephisto haunts the corrupted after dark, now and then. */
    private static void trySpawnMephisto(ServerPlayer player) {
        // At 20 ticks a second this tries once every ten seconds, counted on the player's own
        // tickCount.
        if (player.tickCount % 200 != 0) return;
        // A ServerPlayer lives in a ServerLevel, so the cast holds.
        ServerLevel level = (ServerLevel) player.level();
        // A player who is already a Ghost Rider is never approached.
        boolean alreadyRider = PowerManager.hasPower(player, Power.GHOST_RIDER);
        // All five tests must pass: night, no deal struck yet (GHOST_RIDER_DEALT false), karma low
        // enough, no Ghost Rider power, and a nextFloat roll at or below 0.25, about one try in
        // four. Through a long night that averages roughly one approach per forty seconds, unless
        // one is already near.
        if (!level.isNight()
                || player.getData(GalririaAttachments.GHOST_RIDER_DEALT)
                || player.getData(GalririaAttachments.KARMA) > MEPHISTO_KARMA
                || alreadyRider
                || level.getRandom().nextFloat() > 0.25F) {
            return;
        }
        // Only one Mephisto near a player at a time.
        AABB near = player.getBoundingBox().inflate(48.0);
        // The 48-block inflate of the player's box looks for any existing MephistoEntity; finding
        // one stops the spawn, so they don't pile up around a player.
        if (!level.getEntitiesOfClass(MephistoEntity.class, near).isEmpty()) return;

        // Place him 8 to 16 blocks away, on real ground — so he comes walking, not
        // stepping from solid stone and falling.
        for (int attempt = 0; attempt < 12; attempt++) {
            // Up to twelve random spots are tried; if all of them fail, nothing spawns until the
            // next 200-tick try.
            double ang = level.getRandom().nextDouble() * Math.PI * 2.0;
            // nextInt(9) gives 0 to 8, so the distance is 8 to 16 blocks; for example angle 0 and
            // distance 10 put the spot at player X + 10, same Z.
            double dist = 8 + level.getRandom().nextInt(9);
            int sx = Mth.floor(player.getX() + Math.cos(ang) * dist);
            int sz = Mth.floor(player.getZ() + Math.sin(ang) * dist);
            // MOTION_BLOCKING_NO_LEAVES gives the first Y above the highest motion-blocking block
            // that isn't leaves, so a canopy doesn't count as the surface.
            int sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
            BlockPos pos = new BlockPos(sx, sy, sz);
            BlockState ground = level.getBlockState(pos.below());
            // The block under the spot must be neither air nor holding any fluid, so water, lava
            // and waterlogged blocks are rejected.
            if (ground.isAir() || !ground.getFluidState().isEmpty()) continue;
            // Two blocks of open space, at the spot and the one above it, are needed for his body.
            if (level.getBlockState(pos).blocksMotion()
                    || level.getBlockState(pos.above()).blocksMotion()) continue;
            MephistoEntity mephisto = GalririaEntities.MEPHISTO.get().create(level);
            // If the entity type gives no entity, the whole attempt ends rather than trying other
            // spots.
            if (mephisto == null) return;
            // The half-block offsets centre him in the column; yaw is random and pitch level.
            mephisto.moveTo(sx + 0.5, sy, sz + 0.5, level.getRandom().nextFloat() * 360F, 0F);
            level.addFreshEntity(mephisto);
            // Forty dark red dust particles of size 2, spread around his body height, mark the
            // arrival.
            level.sendParticles(new DustParticleOptions(new Vector3f(0.55F, 0F, 0F), 2F),
                    sx + 0.5, sy + 1.0, sz + 0.5, 40, 0.4, 0.8, 0.4, 0.1);
            level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.4F, 1.4F);
            // Only one spawn per try: the loop ends after the first success.
            return;
        }
    }

    /**
     * A second listener for the login event; nothing in this class orders it before or after
     * onLogin.
     */
    @SubscribeEvent
    public void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            VestigeDream.recoverOnLogin(player);
        }
    }

    /**
     * Only server players are handled; each call hands the leaving player to the helper that
     * tracks their leftovers.
     */
    @SubscribeEvent
    public void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clear what the player leaves behind in the world.
        if (event.getEntity() instanceof ServerPlayer player) {
            Blackwhip.clear(player);
            Magnetism.dropLids(player);
            Firestorm.onLogout(player);
        }
    }

    /** Static state is cleared when the server stops. */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Search.clearAll is the only call here handed the server, and it runs before
        // Search.forget.
        Search.clearAll(event.getServer());
        Search.forget();
        IceMelt.forget();
        VestigeRealm.forget();
        Blackwhip.forget();
        SpeedforceTravel.forget();
        VestigeDream.forget();
        FloatQuirk.forget();
        RealityInfection.forget();
        TimeVault.forget();
        SoulSight.forget();
        TimeStone.forget();
        TimeLoop.forget();
        TheGauntlet.forget();
        RealityStone.forget();
        MindStone.forget();
        SpaceStone.forget();
        Firestorm.forget();
        // Java statics live as long as the process, which can outlast one server, as when a
        // single-player world is closed and another opened; whatever these helpers keep that way
        // is dropped on every stop.
        PowerManager.forgetSuits();
    }

    /**
     * Post fires once per server tick, after the levels have ticked; each call gets the server
     * rather than a single level or player.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        OathScheduler.tick(event.getServer());
        Search.serverTick(event.getServer());
        IceMelt.tick(event.getServer());
        VestigeRealm.tick(event.getServer());
        VestigeDream.tick(event.getServer());
        RealityInfection.tick(event.getServer());
        TimeVault.tick(event.getServer());
        SpaceTravel.tick(event.getServer());
        SoulSight.tick(event.getServer());
        SoulSight.tickWatchers(event.getServer());
        // holdDay runs before release within the same tick.
        TimeStone.holdDay(event.getServer());
        TimeStone.release(event.getServer());
    }

    /**
     * Mobs under a Ghost Rider's penance drop their path and target; frozen non-player
     * entities are held in place until the freeze runs out.
     */
    @SubscribeEvent
    public void onEntityTick(EntityTickEvent.Pre event) {
        // Pre fires before the entity's own tick, so motion and pathing cleared here take effect
        // before the entity moves this tick. The penance check runs only on the server, and
        // navigation and target are cleared only for a Mob when tickPenance returns true.
        if (event.getEntity() instanceof LivingEntity rite
                && !rite.level().isClientSide
                && GhostRider.tickPenance(rite) && rite instanceof Mob conscripted) {
            conscripted.getNavigation().stop();
            conscripted.setTarget(null);
        }
        // Non-living entities stop here, and below so do players and every client-side entity;
        // freezing applies only to server-side non-player living entities.
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living instanceof Player || living.level().isClientSide) return;
        // FROZEN_UNTIL holds a game time, and the entity stays frozen while it lies in the future;
        // set to gameTime + 60 it is held for 60 ticks, three seconds.
        long until = living.getData(GalririaAttachments.FROZEN_UNTIL);
        if (until <= living.level().getGameTime()) return;
        // Hold the entity in place, keeping only its vertical motion.
        living.setDeltaMovement(0, living.getDeltaMovement().y, 0);
        // hurtMarked makes the server send the new velocity to clients, so they don't keep drawing
        // the old motion.
        living.hurtMarked = true;
        // Mobs lose their path and target on every frozen tick, so they can't resume chasing until
        // the freeze ends.
        if (living instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        // Snowflakes show the freeze.
        if (living.tickCount % 5 == 0 && living.level() instanceof ServerLevel sl) {
            // Every fifth tick of the entity's own age, three snowflakes appear around its middle.
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                    living.getX(), living.getY() + 0.6, living.getZ(), 3, 0.25, 0.35, 0.25, 0);
        }
    }

    // ---------------------------------------------------------------------- blocks

    /** Explosions in Nidavellir break no blocks. */
    @SubscribeEvent
    public void onExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        // Clearing only the block list leaves the explosion's damage and knockback to entities in
        // place.
        if (Nidavellir.is(event.getLevel())) event.getAffectedBlocks().clear();
    }

    /** Nothing breaks in Nidavellir, and a resting Mjolnir or Stormbreaker can't be broken. */
    @SubscribeEvent
    public void onBlockBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        // Any block break in a Nidavellir level is refused before the weapon and core rules are
        // checked.
        if (event.getLevel() instanceof net.minecraft.world.level.Level lvl && Nidavellir.is(lvl)) {
            event.setCanceled(true);
            return;
        }
        // Every block but the two resting weapons goes through this branch and returns; only
        // Mjolnir and Stormbreaker blocks reach the cancel at the end.
        if (!event.getState().is(GalririaBlocks.MJOLNIR.get())
                && !event.getState().is(GalririaBlocks.STORMBREAKER.get())) {
            // Only a netherite pickaxe breaks the Kree energy core; it grants Kree hybrid
            // powers to a player without a primary power.
            if (event.getState().is(GalririaBlocks.KREE_ENERGY_CORE.get())) {
                Player player = event.getPlayer();
                // The held item is checked even for creative players; without a netherite pickaxe
                // the core stays.
                if (!player.getMainHandItem().is(Items.NETHERITE_PICKAXE)) {
                    event.setCanceled(true);
                } else if (player instanceof ServerPlayer sp && !PowerManager.hasPrimary(sp)) {
                    PowerManager.grant(sp, Power.KREE_HYBRID);
                    sp.displayClientMessage(
                            Component.translatable("power.galriria.kree_gained"), true);
                }
            }
            return;
        }
        // Resting Mjolnir and Stormbreaker blocks can't be broken by anyone; liftMjolnir and
        // liftStormbreaker are the way to take them up.
        event.setCanceled(true);
    }

    /**
     * discard removes the dropped ItemEntity, so a construct item is gone rather than lying on the
     * ground.
     */
    @SubscribeEvent
    public void onItemToss(net.neoforged.neoforge.event.entity.item.ItemTossEvent event) {
        // Construct items vanish when tossed.
        if (GalririaItems.isConstruct(event.getEntity().getItem())) {
            event.getEntity().discard();
            return;
        }
        // A tossed Thor weapon comes to rest as a block, keeping its owner.
        if (com.galriria.supesmod.item.ThorWeapon.is(event.getEntity().getItem())
                && event.getEntity().level() instanceof net.minecraft.server.level.ServerLevel level
                && restMjolnir(level, event.getEntity())) {
            // The item entity is removed only when a block was placed; if restMjolnir fails the
            // weapon stays a normal dropped item.
            event.getEntity().discard();
        }
    }

    /**
     * Returns true only after placing the weapon block; the caller then removes the item entity.
     */
    private static boolean restMjolnir(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.world.entity.item.ItemEntity ie) {
        net.minecraft.core.BlockPos pos = ie.blockPosition();
        // sink into yielding ground, at most 12 blocks, until it strikes something solid
        for (int i = 0; i < 12 && pos.getY() > level.getMinBuildHeight() + 1
                && level.getBlockState(pos.below()).canBeReplaced(); i++) pos = pos.below();
        // For example an item at y 70 over grass at 69 and stone at 68: grass is replaceable so
        // pos moves to 69, stone isn't so the loop stops, and the weapon replaces the grass at 69.
        // If the final block isn't replaceable, nothing is placed and false is returned.
        if (!level.getBlockState(pos).canBeReplaced()) return false;
        ItemStack stack = ie.getItem();
        boolean axe = com.galriria.supesmod.item.StormbreakerItem.isStormbreaker(stack);
        // Stormbreaker stacks become the STORMBREAKER block and every other Thor weapon the
        // MJOLNIR block; flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, (axe ? com.galriria.supesmod.registry.GalririaBlocks.STORMBREAKER.get()
                : com.galriria.supesmod.registry.GalririaBlocks.MJOLNIR.get()).defaultBlockState(), 3);
        String owner = com.galriria.supesmod.item.ThorWeapon.owner(stack);
        // A missing owner-name component becomes the empty string.
        String name = stack.getOrDefault(
                com.galriria.supesmod.registry.GalririaDataComponents.THOR_OWNER_NAME.get(), "");
        // The block entity type decides which setter runs; if neither type is found the block is
        // left without an owner.
        if (level.getBlockEntity(pos)
                instanceof com.galriria.supesmod.block.entity.MjolnirBlockEntity mbe) {
            mbe.setOwner(owner, name);
        } else if (level.getBlockEntity(pos)
                instanceof com.galriria.supesmod.block.entity.StormbreakerBlockEntity sbe) {
            sbe.setOwner(owner, name);
        }
        level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6F, 0.7F);
        return true;
    }

    // ---------------------------------------------------------------------- fall damage

    /**
     * No fall damage for Float, powers that negate it, One For All's fall-proofing, or a
     * smash landing in progress.
     */
    @SubscribeEvent
    public void onLivingFall(net.neoforged.neoforge.event.entity.living.LivingFallEvent event) {
        // Any one of the four conditions zeroes the multiplier; only players are considered, so
        // mobs take their normal fall damage here.
        if (event.getEntity() instanceof Player p
                && (p.getData(GalririaAttachments.POWER).hasPowerId(Power.FLOAT.id())
                || PowerManager.negatesFallDamage(p)
                || com.galriria.supesmod.power.OneForAll.fallProof(p)
                || p.getData(GalririaAttachments.POWER).getSmashLandingTicks() > 0)) {
            // A multiplier of 0 scales the fall damage to nothing while the fall itself still
            // happens.
            event.setDamageMultiplier(0F);
        }
    }

    // ---------------------------------------------------------------------- damage

    /** Damage taken feeds rage, darkness and kinetic charge. */
    @SubscribeEvent
    public void onDamagePost(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // Post runs after the damage has been applied, so getNewDamage is what got through every
        // reduction; Gamma.landed sees it for every living entity, not just players.
        Gamma.landed(event.getEntity(), event.getSource(), event.getNewDamage());
        if (event.getEntity() instanceof ServerPlayer player) {
            // Rage, darkness and kinetic charge each grow by that same final amount.
            PowerManager.addRage(player, event.getNewDamage());
            PowerManager.addDarkness(player, event.getNewDamage());
            PowerManager.addKinetic(player, event.getNewDamage());
            // near death: the Gamma revive starts
            if (player.getHealth() > 0 && player.getHealth() < 3) {
                // Health strictly between 0 and 3 triggers it: 2.5 does, 3 doesn't, and 0 is left
                // to onLivingDeath. Each further hit while health stays that low calls begin
                // again.
                com.galriria.supesmod.power.GammaRevive.begin(player);
            }
        }
    }

    /**
     * Checks run in a fixed order before armour is applied; the first one that cancels returns, so
     * later powers never see that blow, and changed amounts carry on to the checks below.
     */
    @SubscribeEvent
    public void onIncomingDamage(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        Gamma.incoming(event);
        // Gamma.incoming may cancel the event itself; this ends the chain if it did.
        if (event.isCanceled()) return;
        // Down and reviving: blows the revive answers to are ignored.
        if (event.getEntity() instanceof ServerPlayer gamma
                && GammaRevive.down(gamma) && GammaRevive.answers(event.getSource())) {
            // While GammaRevive.down is true, sources that GammaRevive.answers accepts are dropped
            // entirely.
            event.setCanceled(true);
            return;
        }
        // A thunder clap can block the blow; hard hits count as a full swing.
        if (event.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker
                && ThunderClap.onBlock(attacker, event.getEntity(), event.getAmount() >= 12F)) {
            // The third argument marks hits of 12 or more (six hearts) as hard; only attacks with
            // a living source reach ThunderClap.onBlock.
            event.setCanceled(true);
            return;
        }
        // Sheltered by the Accelerator.
        if (event.getEntity() instanceof Player sleeper && Accelerator.sheltered(sleeper)) {
            // Any player sheltered by the Accelerator is spared, not just server players.
            event.setCanceled(true);
            return;
        }
        // Firestorm is immune to some sources.
        if (event.getEntity() instanceof ServerPlayer flames
                && Firestorm.immune(flames, event.getSource())) {
            // Firestorm's immunity is checked before its shatter, so an immune source never costs
            // a shatter.
            event.setCanceled(true);
            return;
        }
        // A Firestorm fusion may shatter instead of taking the hit.
        if (event.getEntity() instanceof ServerPlayer fused
                && Firestorm.shatter(fused, event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Cicada emerges from a lethal blow instead of taking it.
        if (event.getEntity() instanceof ServerPlayer cicada
                && Cicada.emergeOnLethal(cicada, event.getSource(), event.getAmount())) {
            // Cicada, Sandman, Phoenix, Wolverine and the X-gene each get a chance in this order;
            // the first to return true takes the blow and the rest are skipped.
            event.setCanceled(true);
            return;
        }
        // Sandman emerges from a lethal blow instead of taking it.
        if (event.getEntity() instanceof ServerPlayer sandy
                && Sandman.emergeOnLethal(sandy, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // The Phoenix may be reborn from the blow.
        if (event.getEntity() instanceof ServerPlayer jean
                && Phoenix.rebirth(jean, event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Wolverine revives, unless the damage bypasses invulnerability.
        if (event.getEntity() instanceof ServerPlayer logan
                && !event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && Wolverine.revive(logan, event.getAmount(), event.getSource())) {
            // Wolverine.revive isn't called at all for sources tagged as bypassing
            // invulnerability.
            event.setCanceled(true);
            return;
        }
        // a lethal blow may awaken an X-gene instead
        if (event.getEntity() instanceof ServerPlayer sp
                && com.galriria.supesmod.power.XGenes.emergeOnLethal(sp, event.getAmount())) {
            // An X-gene is only tried after every revive above has passed on the blow.
            event.setCanceled(true);
            return;
        }
        // adaptation may escape the blow
        if (event.getEntity() instanceof ServerPlayer adapting
                && Adaptation.escape(adapting, event.getAmount(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // steel skin deflects some damage outright
        if (SteelSkin.deflects(event.getEntity(), event.getSource())) {
            // A deflected source ends the chain; otherwise the blast-through amount below may
            // lower the blow.
            event.setCanceled(true);
            return;
        }
        // what gets through steel skin is dulled
        float dulled = SteelSkin.blastThrough(event.getEntity(), event.getSource(), event.getAmount());
        // The amount is replaced only when it changed; every later check, shock absorption
        // included, works with the dulled value.
        if (dulled != event.getAmount()) event.setAmount(dulled);
        // Explosion users are immune to explosions.
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player blaster
                && event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)
                && Explosion.immune(blaster)) {
            // Only explosion-tagged sources qualify, and Explosion.immune has the final say.
            event.setCanceled(true);
            return;
        }
        // Shock absorption soaks up part or all of the blow.
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player bracing) {
            // Shock absorption returns the damage left over: for example 10 in and 4 back sets the
            // amount to 4, while 0 or less cancels the blow.
            float left = ShockAbsorption.absorb(bracing, event.getSource(), event.getAmount());
            if (left <= 0) {
                event.setCanceled(true);
                return;
            }
            if (left != event.getAmount()) event.setAmount(left);
        }
        // cold air knows its own
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player frozen
                && event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_FREEZING)
                && (Ice.immune(frozen) || HalfColdHalfHot.immune(frozen))) {
            // Freezing damage is dropped for players immune through either Ice or HalfColdHalfHot.
            event.setCanceled(true);
            return;
        }
        // Danger sense can dodge projectiles.
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player sensed
                && event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)
                && DangerSense.dodgeProjectile(sensed)) {
            // Only projectile-tagged damage can be dodged, and only when
            // DangerSense.dodgeProjectile agrees.
            event.setCanceled(true);
            return;
        }
        // fire powers ignore fire damage
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player player
                && event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                && (PowerManager.hasPower(player, Power.HUMAN_TORCH)
                || PowerManager.hasPower(player, Power.RED_HULK)
                || PowerManager.hasPower(player, Power.EXPLOSION_QUIRK)
                || PowerManager.hasPower(player, Power.FLAME)
                || PowerManager.hasPower(player, Power.HALF_COLD_HALF_HOT))) {
            // Unlike the checks above, this cancel doesn't return, so the fire-aspect and
            // frozen-attacker steps below still run for the cancelled fire damage.
            event.setCanceled(true);
        }
        // a player's direct hits may set the victim alight
        if (event.getSource().getDirectEntity() instanceof ServerPlayer attacker
                && event.getEntity() != attacker) {
            // getDirectEntity is the entity that landed the hit, so a player's own hits count but
            // their arrows don't; hurting oneself is skipped.
            PowerManager.applyFireAspect(attacker, event.getEntity());
        }
        // a frozen attacker harms nothing
        if (event.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity src
                && src.getData(GalririaAttachments.FROZEN_UNTIL) > src.level().getGameTime()) {
            // FROZEN_UNTIL is compared with the attacker's own level time, the same test
            // onEntityTick uses; damage from a frozen attacker is dropped whether it is a player
            // or a mob.
            event.setCanceled(true);
        }
    }

    /**
     * Only a new target that is a player is inspected; clearing a target or switching to a mob
     * goes through.
     */
    @SubscribeEvent
    public void onChangeTarget(LivingChangeTargetEvent event) {
        // Mobs can't target a player with invisibility toggled on.
        if (event.getNewAboutToBeSetTarget() instanceof Player player) {
            PowerData data = player.getData(GalririaAttachments.POWER);
            // Nothing happens when the player has no power.
            data.getPower().ifPresent(power -> {
                // The slot is the ability's position in the power's ability list; -1 means the
                // power lacks invisibility, and otherwise the toggle at that slot must be on.
                int slot = power.abilities().indexOf(com.galriria.supesmod.power.PowerAbility.INVISIBILITY);
                if (slot >= 0 && data.getToggle(slot)) event.setCanceled(true);
            });
        }
    }

    /**
     * StartTracking fires when a player begins receiving another entity, so these four packets
     * bring the watcher up to date with state sent while it was out of range. Only
     * player-to-player tracking is handled.
     */
    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        // A watcher coming into range learns the form, tendrils, claws and arsenal of the tracked player.
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer watcher) {
            // Each packet goes to the watcher alone and names the tracked player by entity id.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    watcher, PowerManager.formPayload(target));
            PowerData targetData = target.getData(GalririaAttachments.POWER);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(watcher,
                    new com.galriria.supesmod.network.SyncTendrilsS2C(
                            target.getId(), Tendrils.out(target)));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(watcher,
                    new com.galriria.supesmod.network.SyncClawsS2C(target.getId(),
                            targetData.getClawsShownOut(), targetData.getClawsShownSingle()));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(watcher,
                    new com.galriria.supesmod.network.SyncArsenalS2C(target.getId(), Magnetism.arsenal(target)));
        }
    }

    // ---------------------------------------------------------------------- Vestige Realm

    /** Players can't place blocks inside the Vestige Realm. */
    @SubscribeEvent
    public void onPlaceInVestigeRealm(BlockEvent.EntityPlaceEvent event) {
        // Only server players inside the realm are refused; other entities placing blocks aren't
        // checked here.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp
                && VestigeRealm.inRealm(sp)) {
            event.setCanceled(true);
        }
    }

    // ---------------------------------------------------------------------- interaction

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Returns on the client at once, so none of the interactions below are cancelled
        // client-side.
        if (event.getLevel().isClientSide) return;
        // The clicked block state is read once and reused for the weapon and portal checks below.
        BlockState state = event.getLevel().getBlockState(event.getPos());

        // In Nidavellir the gear opens the iris and the mould casts.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer smith
                && event.getLevel() instanceof net.minecraft.server.level.ServerLevel forgeLevel
                && Nidavellir.is(forgeLevel)) {
            // Gear and mould positions matter only inside a Nidavellir level; elsewhere the click
            // falls through to the checks below.
            if (Nidavellir.isGear(event.getPos())) {
                Nidavellir.openIris(forgeLevel, smith);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            if (Nidavellir.isMould(event.getPos())) {
                Nidavellir.cast(forgeLevel, smith);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }

        // Lift a resting Stormbreaker.
        if (state.is(GalririaBlocks.STORMBREAKER.get())
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer axeLifter) {
            // The event is cancelled and SUCCESS reported whatever the lift does, even when the
            // player turns out unworthy.
            liftStormbreaker(axeLifter, event.getPos());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Lift a resting Mjolnir.
        if (state.is(GalririaBlocks.MJOLNIR.get())
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
            liftMjolnir(sp, event.getPos());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // A glass bottle used on the End portal or its frame.
        if (!event.getItemStack().is(Items.GLASS_BOTTLE)) return;
        // Any other block clicked with a glass bottle is left alone; on the portal or its frame
        // the player only gets the message from fillCosmicBottle.
        if (state.is(Blocks.END_PORTAL) || state.is(Blocks.END_PORTAL_FRAME)) {
            fillCosmicBottle(event.getEntity(), event.getItemStack());
            event.setCanceled(true);
        }
    }

    /** A worthy player takes up a resting Stormbreaker; an owned axe keeps its owner. */
    private static void liftStormbreaker(net.minecraft.server.level.ServerPlayer player,
                                         net.minecraft.core.BlockPos pos) {
        // Unworthy players get the message and the block stays where it is.
        if (!com.galriria.supesmod.item.MjolnirItem.isWorthy(player)) {
            player.displayClientMessage(Component.translatable(
                    "item.galriria.stormbreaker.not_worthy"), true);
            return;
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        String owner = "";
        String ownerName = "";
        // The owner is read before removeBlock, because removing the block also removes its block
        // entity.
        if (level.getBlockEntity(pos)
                instanceof com.galriria.supesmod.block.entity.StormbreakerBlockEntity sbe
                && sbe.hasOwner()) {
            owner = sbe.owner();
            ownerName = sbe.ownerName();
        }
        level.removeBlock(pos, false);
        net.minecraft.world.item.ItemStack axe =
                new net.minecraft.world.item.ItemStack(
                        com.galriria.supesmod.registry.GalririaItems.STORMBREAKER.get());
        // An empty owner means the block entity was missing or unowned; the new axe then carries
        // no owner data at all.
        if (!owner.isEmpty()) {
            axe.set(com.galriria.supesmod.registry.GalririaDataComponents.THOR_OWNER.get(), owner);
            axe.set(com.galriria.supesmod.registry.GalririaDataComponents.THOR_OWNER_NAME.get(), ownerName);
        }
        // An empty main hand takes the axe directly; otherwise it goes into the inventory, or
        // drops at the player when that is full.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, axe);
        } else if (!player.getInventory().add(axe)) {
            player.drop(axe, false);
        }
        // The sound plays at the former block position.
        level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                0.7F, 1.1F);
    }

    /**
     * A worthy player lifts a resting Mjolnir under a harmless bolt; an unowned hammer
     * binds to the lifter.
     */
    private static void liftMjolnir(net.minecraft.server.level.ServerPlayer player,
                                    net.minecraft.core.BlockPos pos) {
        if (!com.galriria.supesmod.item.MjolnirItem.isWorthy(player)) {
            player.displayClientMessage(Component.translatable("item.galriria.mjolnir.not_worthy"), true);
            return;
        }
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) player.level();
        String owner = "";
        String ownerName = "";
        if (level.getBlockEntity(pos)
                instanceof com.galriria.supesmod.block.entity.MjolnirBlockEntity mbe && mbe.hasOwner()) {
            owner = mbe.owner();
            ownerName = mbe.ownerName();
        }
        // Whether the hammer was owned decides below between keeping that owner and binding it to
        // the lifter.
        boolean restingBound = !owner.isEmpty();
        level.removeBlock(pos, false);
        // A visual-only bolt shows the strike without fire or damage; if no bolt can be created
        // the lift still goes on.
        net.minecraft.world.entity.LightningBolt bolt =
                net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        net.minecraft.world.item.ItemStack hammer =
                new net.minecraft.world.item.ItemStack(com.galriria.supesmod.registry.GalririaItems.MJOLNIR.get());
        if (restingBound) {
            // Already owned: the hammer keeps its owner.
            hammer.set(com.galriria.supesmod.registry.GalririaDataComponents.THOR_OWNER.get(), owner);
            hammer.set(com.galriria.supesmod.registry.GalririaDataComponents.THOR_OWNER_NAME.get(), ownerName);
        } else {
            // An unowned hammer is bound to the lifter through PowerManager.bindThor before it is
            // handed over.
            com.galriria.supesmod.power.PowerManager.bindThor(player, hammer);
            // The gain message is skipped when PowerManager.worthyOnly reports true for the
            // player.
            if (!com.galriria.supesmod.power.PowerManager.worthyOnly(player)) {
                player.displayClientMessage(Component.translatable("power.galriria.thor_gained"), true);
            }
        }
        // Delivery follows the same hand, inventory, drop order as liftStormbreaker; unlike it, no
        // sound plays here.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, hammer);
        } else if (!player.getInventory().add(hammer)) {
            player.drop(hammer, false);
        }
    }

    /** The time stone toggles holding the day, from an item or a block right-click. */
    @SubscribeEvent
    public void onHoldDay(PlayerInteractEvent.RightClickItem event) {
        // The event is cancelled only when holdDay returns true, so other item uses go on as
        // usual.
        if (holdDay(event)) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onHoldDayOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (holdDay(event)) event.setCanceled(true);
    }

    /**
     * The && chain stops early, so TimeStone.toggleDayHold is called only on the server, for the
     * main hand and a ServerPlayer; its result decides the cancel.
     */
    private boolean holdDay(PlayerInteractEvent event) {
        return !event.getLevel().isClientSide
                && event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp
                && TimeStone.toggleDayHold(sp);
    }

    // ---------------------------------------------------------------------- prising sockets

    /**
     * Shift + right-click with the sceptre or the Eye of Agamotto prises out its stone:
     * the item is used up and the Mind or Time Stone given in its place.
     */
    @SubscribeEvent
    public void onPriseMindStone(PlayerInteractEvent.RightClickItem event) {
        // This and the block variant share priseSceptre, so a crouching right-click yields the
        // stone whether or not a block was targeted.
        if (priseSceptre(event, event.getItemStack())) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onPriseMindStoneOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (priseSceptre(event, event.getItemStack())) event.setCanceled(true);
    }

    /**
     * Blocks that answer a click themselves; an empty-handed crouching click on them is left
     * to the block.
     */
    private static boolean answersACrouchClick(BlockState state) {
        // Any block with a block entity, such as chests and furnaces, counts before the explicit
        // class list is checked.
        if (state.hasBlockEntity()) return true;
        net.minecraft.world.level.block.Block block = state.getBlock();
        // Interactive blocks without a block entity are matched by class, subclasses included.
        return block instanceof net.minecraft.world.level.block.DoorBlock
                || block instanceof net.minecraft.world.level.block.TrapDoorBlock
                || block instanceof net.minecraft.world.level.block.FenceGateBlock
                || block instanceof net.minecraft.world.level.block.ButtonBlock
                || block instanceof net.minecraft.world.level.block.LeverBlock
                || block instanceof net.minecraft.world.level.block.BedBlock
                || block instanceof net.minecraft.world.level.block.CraftingTableBlock
                || block instanceof net.minecraft.world.level.block.AnvilBlock
                || block instanceof net.minecraft.world.level.block.CakeBlock
                || block instanceof net.minecraft.world.level.block.NoteBlock
                || block instanceof net.minecraft.world.level.block.RepeaterBlock
                || block instanceof net.minecraft.world.level.block.ComparatorBlock
                || block instanceof net.minecraft.world.level.block.DaylightDetectorBlock;
    }

    private boolean priseSceptre(PlayerInteractEvent event, ItemStack held) {
        // Only a crouching main-hand use on the server goes on; anything else returns false and
        // the click proceeds.
        if (event.getLevel().isClientSide
                || event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND
                || !event.getEntity().isShiftKeyDown()) return false;
        Item yields;
        // Sceptres yield the Mind Stone and the Eye of Agamotto the Time Stone; any other held
        // item returns false.
        if (held.getItem() instanceof com.galriria.supesmod.item.SceptreItem) {
            yields = com.galriria.supesmod.registry.GalririaItems.MIND_STONE.get();
        } else if (held.getItem() instanceof com.galriria.supesmod.item.EyeOfAgamottoItem) {
            yields = com.galriria.supesmod.registry.GalririaItems.TIME_STONE.get();
        } else {
            return false;
        }
        // One item is used up even in creative mode; there is no instabuild check here.
        held.shrink(1);
        ItemStack stone = new ItemStack(yields);
        // A full inventory drops the stone at the player's feet.
        if (!event.getEntity().getInventory().add(stone)) {
            event.getEntity().drop(stone, false);
        }
        event.getLevel().playSound(null, event.getEntity().blockPosition(),
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.2F, 0.7F);
        event.getEntity().displayClientMessage(
                Component.translatable("item.galriria.stone.prised"), true);
        // true tells both callers to cancel the click.
        return true;
    }

    // ---------------------------------------------------------------------- infinity gauntlet

    /**
     * A crouching click with an empty main hand opens the gauntlet's socket menu, unless the
     * block answers the click itself.
     */
    @SubscribeEvent
    public void onOpenSocketsOnBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only an empty main hand goes on; the crouch test is left to openSockets.
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND
                || !event.getItemStack().isEmpty()) return;
        // Blocks that react to clicks keep them, so a crouching player can still use doors, chests
        // and the like empty-handed.
        if (answersACrouchClick(event.getLevel().getBlockState(event.getPos()))) return;
        // On the client openSockets returns false, so only the server cancels the click.
        if (openSockets(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Opens the socket menu for a crouching server player who wears the gauntlet;
     * {@code false} otherwise, so the click goes on as usual.
     */
    public static boolean openSockets(Player who) {
        // A non-server player, or one not crouching, returns false without the gauntlet being
        // looked at.
        if (!(who instanceof ServerPlayer player) || !player.isShiftKeyDown()) return false;
        ItemStack glove = InfinityGauntletItem.worn(player);
        // An empty stack from worn means no gauntlet is worn.
        if (glove.isEmpty()) return false;
        // The menu is opened through the network layer with the stones read from the glove.
        GalririaNetwork.openSocketMenu(player, InfinityGauntletItem.stones(glove));
        return true;
    }

    /**
     * Right-clicking a stone while wearing the gauntlet sets it into its socket; a lower
     * pitch marks the gauntlet complete.
     */
    @SubscribeEvent
    public void onSocketStone(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide
                || event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        ItemStack held = event.getItemStack();
        InfinityGauntletItem.Socket socket = InfinityGauntletItem.Socket.of(held.getItem());
        // Socket.of gives null for any item that has no socket, which ends the handler.
        if (socket == null) return;
        ItemStack glove = InfinityGauntletItem.worn(event.getEntity());
        if (glove.isEmpty()) return;
        // socket returns false when that socket is taken; the player is told, keeps the stone, and
        // the use isn't cancelled.
        if (!InfinityGauntletItem.socket(glove, socket)) {
            event.getEntity().displayClientMessage(
                    Component.translatable("item.galriria.infinity_gauntlet.occupied"), true);
            return;
        }
        // The stone is used up only after a successful socketing.
        held.shrink(1);
        event.setCanceled(true);
        event.getEntity().displayClientMessage(
                Component.translatable("item.galriria.infinity_gauntlet.set", Component.translatable(socket.key())), true);
        // complete is checked after this stone went in, so the stone that fills the last socket
        // plays at pitch 0.6 and the others at 1.4.
        event.getLevel().playSound(null, event.getEntity().blockPosition(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1F,
                InfinityGauntletItem.complete(glove) ? 0.6F : 1.4F);
    }

    // ---------------------------------------------------------------------- All For One

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Off-hand clicks on players fail while a steal, a transfer or a channel is armed.
        if (event.getHand() == net.minecraft.world.InteractionHand.OFF_HAND
                && event.getTarget() instanceof Player) {
            // This check runs on both sides, before the client return below, so the off-hand use
            // fails on the client too; afoHand is true when All For One's toggle 0 is on, when a
            // transfer slot exists and is toggled, or when the channel type is 1 or 2.
            PowerData od = event.getEntity().getData(GalririaAttachments.POWER);
            boolean afoHand = (od.getPower().orElse(null) == Power.ALL_FOR_ONE
                    && od.getToggle(0))
                    || (AllForOne.transferSlot(od) >= 0
                    && od.getToggle(AllForOne.transferSlot(od)))
                    || od.getChannelType() == 1 || od.getChannelType() == 2;
            if (afoHand) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                return;
            }
        }
        // Everything below starts server-side actions only.
        if (event.getLevel().isClientSide) return;
        // All For One: steal a player's power, or give one.
        if (event.getEntity() instanceof ServerPlayer afo
                && event.getTarget() instanceof ServerPlayer targetPlayer) {
            PowerData d = afo.getData(GalririaAttachments.POWER);
            // Steal and transfer start only when the channel type is 0; when both toggles are on,
            // the steal wins.
            if (d.getChannelType() == 0) {
                if (d.getPower().orElse(null) == Power.ALL_FOR_ONE
                        && d.getToggle(0)) {
                    AllForOne.tryStartSteal(afo, targetPlayer);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    return;
                }
                // with the transfer slot toggled on, the power is given instead
                int giveSlot = AllForOne.transferSlot(d);
                // A negative slot from transferSlot skips the transfer.
                if (giveSlot >= 0 && d.getToggle(giveSlot)) {
                    AllForOne.tryStartTransfer(afo, targetPlayer);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    return;
                }
            }
        }
        // All For One can also steal from mobs that carry powers.
        if (event.getEntity() instanceof ServerPlayer afo
                && !(event.getTarget() instanceof Player)
                && event.getTarget() instanceof net.minecraft.world.entity.LivingEntity mobTarget
                && MobPowers.of(mobTarget).isPresent()) {
            // Mobs count only when MobPowers.of finds powers for them; only steals are offered to
            // mobs, not transfers.
            PowerData d = afo.getData(GalririaAttachments.POWER);
            if (d.getChannelType() == 0
                    && d.getPower().orElse(null) == Power.ALL_FOR_ONE
                    && d.getToggle(0)) {
                AllForOne.tryStartStealMob(afo, mobTarget);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
        // Rogue's touch, when toggled on, starts on whoever she clicks.
        if (event.getEntity() instanceof ServerPlayer rogue
                && event.getTarget() instanceof net.minecraft.world.entity.LivingEntity grabbed) {
            PowerData rd = rogue.getData(GalririaAttachments.POWER);
            // Rogue's touch needs channel type 0 and toggle slot 4 on; it is tried on any living
            // target, player or mob, once the All For One branches have passed.
            if (rd.getChannelType() == 0
                    && rd.getPower().orElse(null) == Power.ROGUE && rd.getToggle(4)) {
                Rogue.tryStart(rogue, grabbed);
                // No cancellation result is set here, so the event keeps its default result.
                event.setCanceled(true);
                return;
            }
        }
        // A crouching Sentry with void time left returns a banished target to where it came from.
        if (event.getEntity().isShiftKeyDown()
                && event.getTarget() instanceof net.minecraft.world.entity.LivingEntity target) {
            // There is no server check in this branch, but it is only reached on the server
            // because of the client return above; the Sentry power, remaining void ticks, a
            // banished target and a successful return must all hold before the click is cancelled.
            PowerData data = event.getEntity().getData(GalririaAttachments.POWER);
            if (data.getPower().orElse(null) == Power.SENTRY
                    && data.getVoidTicks() > 0
                    && SentryVoid.isBanished(target)
                    && SentryVoid.returnToOrigin(target)) {
                event.setCanceled(true);
            }
        }
    }

    // ---------------------------------------------------------------------- cosmic bottle

    /**
     * A glass bottle fills with cosmic energy close to a cosmic-ray storm; in the End only a
     * message is shown.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only server-side glass-bottle uses are handled.
        if (event.getLevel().isClientSide || !event.getItemStack().is(Items.GLASS_BOTTLE)) return;
        // In the End the bottle isn't filled; fillCosmicBottle only shows the message, and the
        // cancel keeps the bottle's own use from running.
        if (event.getLevel().dimension() == Level.END) {
            fillCosmicBottle(event.getEntity(), event.getItemStack());
            event.setCanceled(true);
            return;
        }
        // Within range of the storm the bottle fills wherever the player stands.
        if (event.getEntity() instanceof ServerPlayer sp) {
            net.minecraft.world.level.Level zone = sp.level();
            // CosmicRays.here must accept the level, and the storm's position for the current game
            // time must lie within 260 blocks of the position Cosmos.real gives for the player.
            if (CosmicRays.here(zone) && CosmicRays.storm(zone.getGameTime())
                    .distanceTo(Cosmos.real(sp)) < 260.0) {
                ItemStack bottle = event.getItemStack();
                // Creative players keep their empty bottle; the filled one is added either way, or
                // dropped when the inventory is full.
                if (!sp.getAbilities().instabuild) bottle.shrink(1);
                ItemStack filled = new ItemStack(
                        com.galriria.supesmod.registry.GalririaItems.BOTTLE_OF_COSMIC_ENERGY.get());
                if (!sp.getInventory().add(filled)) sp.drop(filled, false);
                // Two sounds play together: the bottle filling at a low pitch and a high beacon
                // tone.
                sp.level().playSound(null, sp.blockPosition(), SoundEvents.BOTTLE_FILL,
                        SoundSource.PLAYERS, 1.0F, 0.7F);
                sp.level().playSound(null, sp.blockPosition(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F, 1.6F);
                // Outside the storm's range the event is left alone, so the bottle behaves as
                // usual.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        }
    }

    /** Nothing is bottled here any more; the player is only told so. */
    private static void fillCosmicBottle(net.minecraft.world.entity.player.Player player, ItemStack glassBottle) {
        // The glass bottle argument isn't touched; only an action-bar message is shown.
        player.displayClientMessage(Component.translatable("item.galriria.bottle_of_cosmic_energy.gone"), true);
    }

    /** Chance that a cave spider from a spawner comes out irradiated instead. */
    private static final float IRRADIATED_SPAWN_CHANCE = 0.05F;

    /**
     * Only spawner spawns are considered; about one plain cave spider in twenty is replaced by an
     * irradiated spider at the same spot, and the original spawn is cancelled.
     */
    @SubscribeEvent
    public void onFinalizeSpawn(net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent event) {
        if (event.getSpawnType() != net.minecraft.world.entity.MobSpawnType.SPAWNER) return;
        // The IrradiatedSpider test keeps an irradiated spider, if it also counts as a cave
        // spider, from being replaced again.
        net.minecraft.world.entity.Mob mob = event.getEntity();
        // only plain cave spiders
        if (!(mob instanceof net.minecraft.world.entity.monster.CaveSpider)
                || mob instanceof com.galriria.supesmod.entity.IrradiatedSpider) return;
        net.minecraft.world.level.ServerLevelAccessor level = event.getLevel();
        // nextFloat lies in [0, 1), so only values below 0.05 go on: 0.03 replaces the spider,
        // 0.05 or more keeps it.
        if (level.getLevel().random.nextFloat() >= IRRADIATED_SPAWN_CHANCE) return;
        com.galriria.supesmod.entity.IrradiatedSpider spider =
                com.galriria.supesmod.registry.GalririaEntities.IRRADIATED_SPIDER.get().create(level.getLevel());
        // When no spider is created, the cave spider spawns as usual.
        if (spider == null) return;
        // The replacement takes the original's position and facing.
        spider.moveTo(mob.getX(), mob.getY(), mob.getZ(), mob.getYRot(), mob.getXRot());
        // finalizeSpawn is called directly with the SPAWNER type and no spawn data, using the
        // difficulty at the spider's own block.
        spider.finalizeSpawn(level, level.getCurrentDifficultyAt(spider.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.SPAWNER, null);
        // The irradiated spider is added first, then the original spawn is cancelled, so only the
        // replacement appears.
        level.addFreshEntity(spider);
        event.setSpawnCancelled(true);
    }
}
