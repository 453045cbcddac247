/*
 * Feeds the Spectrum power from gameplay through a per-tick update, syncing on login and respawn,
 * and a damage bonus. A set of deeds is each credited through SpectrumSources: kills, long falls,
 * raid wins, villager cures, breeding, taming, trading, feeding, healing others and sleeping near
 * others. On waking, an unbonded player whose dominant color is calling gets it offered through
 * SpectrumManager.offer, unless it matches the ring they wear. Each handler credits only
 * ServerPlayer instances.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.network.SyncLoadoutS2C;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.PlacedConstructs;
import com.galriria.supesmod.power.Spectrum;
import com.galriria.supesmod.power.SpectrumManager;
import com.galriria.supesmod.power.SpectrumSources;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SpectrumEvents {
    /**
     * Radius in blocks used both to credit a villager cure to the nearest player and to decide
     * that another player slept nearby, where it is compared squared as 256.
     */
    private static final double BEDSIDE = 16.0;

    @SubscribeEvent
    public void onTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpectrumManager.tick(player);
        }
    }

    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // seed runs before sync and before the loadout packet, so both are sent after seeding.
            SpectrumManager.seed(player);
            SpectrumManager.sync(player);
            PacketDistributor.sendToPlayer(player, SyncLoadoutS2C.of(player));
        }
    }

    @SubscribeEvent
    public void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlacedConstructs.clear(player);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Respawning sends the same sync and loadout packet as login, without seeding again.
            SpectrumManager.sync(player);
            PacketDistributor.sendToPlayer(player, SyncLoadoutS2C.of(player));
        }
    }

    @SubscribeEvent
    public void onDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            float factor = SpectrumManager.damageFactor(player);
            // Only boosts are applied: a factor of 1 or less leaves the hit unchanged, while 1.25
            // turns 8 damage into 10.
            if (factor > 1f) {
                event.setAmount(event.getAmount() * factor);
            }
        }
    }

    @SubscribeEvent
    public void onKill(LivingDeathEvent event) {
        // Self-inflicted deaths are not counted as kills.
        if (event.getSource().getEntity() instanceof ServerPlayer killer && event.getEntity() != killer) {
            SpectrumSources.killed(killer, event.getEntity());
        }
    }

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getDistance() >= 12f) {
            float distance = event.getDistance();
            MinecraftServer server = player.serverLevel().getServer();
            // The credit is queued as a server task stamped with the current tick instead of being
            // given now, and the isAlive check inside means a fall the player does not survive
            // earns nothing. The distance is captured in a local so the task uses this event's
            // value.
            server.tell(new TickTask(server.getTickCount(), () -> {
                if (player.isAlive()) {
                    SpectrumSources.fell(player, distance);
                }
            }));
        }
    }

    @SubscribeEvent
    public void onEffect(MobEffectEvent.Added event) {
        if (event.getEntity() instanceof ServerPlayer player
            && event.getEffectInstance().getEffect() == MobEffects.HERO_OF_THE_VILLAGE) {
            // The effect's amplifier is passed along, so a stronger Hero of the Village grant
            // reaches raidWon as a higher number.
            SpectrumSources.raidWon(player, event.getEffectInstance().getAmplifier());
        }
    }

    @SubscribeEvent
    public void onConverted(LivingConversionEvent.Post event) {
        if (event.getOutcome() instanceof Villager villager) {
            // Any conversion that ends in a villager is credited to the nearest player within 16
            // blocks of it; with no player that close, nobody is credited.
            Player nearest = villager.level().getNearestPlayer(villager, BEDSIDE);
            if (nearest instanceof ServerPlayer player) {
                SpectrumSources.cured(player);
            }
        }
    }

    @SubscribeEvent
    public void onBred(BabyEntitySpawnEvent event) {
        if (event.getCausedByPlayer() instanceof ServerPlayer player) {
            SpectrumSources.bred(player);
        }
    }

    @SubscribeEvent
    public void onTamed(AnimalTameEvent event) {
        if (event.getTamer() instanceof ServerPlayer player) {
            SpectrumSources.tamed(player);
        }
    }

    @SubscribeEvent
    public void onTraded(TradeWithVillagerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
            && event.getAbstractVillager() instanceof Villager villager) {
            // The villager's level at trade time is passed on; traders that are not a Villager are
            // skipped.
            SpectrumSources.traded(player, villager.getVillagerData().getLevel());
        }
    }

    @SubscribeEvent
    public void onFed(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player
            && event.getTarget() instanceof Animal animal) {
            ItemStack held = player.getItemInHand(event.getHand());
            // Credit is given when the held item is food for the animal, checked at interaction
            // time, whatever the interaction then does.
            if (!held.isEmpty() && animal.isFood(held)) {
                SpectrumSources.tended(player, animal);
            }
        }
    }

    @SubscribeEvent
    public void onHeal(LivingHealEvent event) {
        LivingEntity healed = event.getEntity();
        if (!(healed.level() instanceof ServerLevel level)) {
            return;
        }
        if (healed instanceof Player) {
            // Nearest other player, so the healed player is not credited for their own healing.
            Player helper = level.getNearestPlayer(healed.getX(), healed.getY(), healed.getZ(), 12.0,
                e -> e != healed && !e.isSpectator());
            if (helper instanceof ServerPlayer player && player != healed) {
                SpectrumSources.healed(player, event.getAmount());
            }
        }
    }

    @SubscribeEvent
    public void onWake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Spectrum spectrum = SpectrumManager.of(player);
        for (ServerPlayer other : player.serverLevel().players()) {
            // One nearby player is enough, and the loop stops at the first, so the credit is given
            // once per wake-up however many others are close.
            if (other != player && other.distanceToSqr(player) <= BEDSIDE * BEDSIDE) {
                SpectrumSources.sleptTogether(player);
                break;
            }
        }
        // Bonded players still get the shared-sleep credit above, but no new offer.
        if (spectrum.bonded()) {
            return;
        }
        ItemStack worn = CuriosCompat.inSlot(player, "power_ring");
        // With no ring, a different item in the slot, or an unknown color id, on stays null, so
        // any calling color counts as different.
        LanternColor on = worn.getItem() instanceof LanternRingItem
            ? LanternColor.byId(LanternRingItem.colorOf(worn)).orElse(null)
            : null;
        LanternColor calling = spectrum.dominant();
        // An offer needs a dominant color that is currently calling and is not the color of the
        // worn ring.
        if (calling != null && spectrum.calling(calling) && calling != on) {
            SpectrumManager.offer(player, calling);
        }
    }
}
