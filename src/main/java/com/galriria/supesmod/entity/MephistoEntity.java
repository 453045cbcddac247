/*
 * Defines a villager that, instead of trading, asks the server to open a deal screen for the
 * player who uses it, and never despawns by distance. When completeDeal is called, it hands that
 * player a contract item stamped with their UUID and name, sets a per-player flag, and removes
 * itself with red dust, smoke and a sound. Its own server AI step is overridden with an empty
 * body.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Mephisto - a named, persistent villager that opens the deal screen when
 * interacted with instead of trading.
 */
public class MephistoEntity extends Villager {

    /**
     * Applied as the custom name in the constructor, shown in red.
     */
    public static final Component MEPHISTO_NAME = Component.literal("Mephisto").withStyle(ChatFormatting.RED);

    /**
     * RGB colour in the 0 to 1 range for the dust particles spawned when Mephisto departs.
     */
    private static final Vector3f RED = new Vector3f(0.55F, 0.0F, 0.0F);

    public MephistoEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        // Set on every construction, so both new and loaded instances carry the visible red name
        // and are marked persistent.
        setCustomName(MEPHISTO_NAME);
        setCustomNameVisible(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Reuses the plain villager attribute set unchanged.
        return Villager.createAttributes();
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Returning false keeps it from despawning when no player is nearby, on top of the
        // persistence flag set in the constructor.
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A sneaking player (secondary use) falls through to the normal villager interaction;
        // otherwise the click is consumed here.
        if (isAlive() && !player.isSecondaryUseActive()) {
            // Only the server side sends the request, and it passes this entity's id so the deal
            // can find this Mephisto again.
            if (player instanceof ServerPlayer sp) GalririaNetwork.openMephistoDeal(sp, getId());
            // Reports success on both sides, so the hand swings and no further interaction
            // handling runs.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Server side: gives the buyer a contract bound to him, marks the deal as made,
     * then plays the departure effects and removes Mephisto.
     */
    public void completeDeal(ServerPlayer buyer) {
        // Client calls, and any call after the entity is already removed or dead, do nothing, so a
        // repeated completeDeal cannot hand out a second contract.
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        ItemStack contract = new ItemStack(GalririaItems.CONTRACT.get());
        contract.set(GalririaDataComponents.CONTRACT_OWNER.get(), buyer.getStringUUID());
        contract.set(GalririaDataComponents.CONTRACT_OWNER_NAME.get(), buyer.getGameProfile().getName());
        // If the inventory has no room, the contract is dropped into the world at the player's
        // position.
        if (!buyer.getInventory().add(contract)) buyer.drop(contract, false);
        buyer.setData(GalririaAttachments.GHOST_RIDER_DEALT.get(), true);

        level.sendParticles(new DustParticleOptions(RED, 2.0F), getX(), getY() + 1.0, getZ(), 60, 0.4, 0.8, 0.4, 0.1);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.8, getZ(), 40, 0.4, 0.7, 0.4, 0.02);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 0.5F, 1.6F);
        // Removes the entity without a death, so no death loot or death handling runs.
        discard();
    }

    @Override
    protected void customServerAiStep() {
        // intentionally empty: skips the villager's server-side AI step
    }
}
