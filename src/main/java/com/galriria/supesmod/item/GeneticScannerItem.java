/*
 * Reads a player's power collection on the server and ships it to the user's client as an
 * OpenStabilityS2C packet. Using the item in the air and using it on another player both lead to
 * scan, with the user and the subject; the in-air path passes the user as both. scan returns at
 * once for the client's copy of the player, so the packet and the sound come only from the logical
 * server. The interaction result is still worked out on both sides.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.network.OpenStabilityS2C;
import com.galriria.supesmod.power.GeneticStability;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The genetic stability scanner. Used in the air it reads the user; used on another player it reads
 * him. The reading opens the stability screen on the user's client, and the scanner sounds a
 * warning when the subject's stability is failing.
 */
public class GeneticScannerItem extends Item {
    public GeneticScannerItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Scanning oneself: the user is both the reader and the subject.
        scan(player, player);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the arm swing
        // plays once, on the client. The stack is handed back unchanged, since a scan uses nothing
        // up.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // Only players carry a power collection to read; any other target is left to its own
        // interaction.
        if (!(target instanceof Player subject)) return InteractionResult.PASS;
        // The subject is read on the server in scan; the scan never changes the subject.
        scan(player, subject);
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    /** Sends the user the subject's powers, their costs and his stability. */
    private static void scan(Player user, Player subject) {
        // On the client the player is not a ServerPlayer, so nothing is sent from there and the
        // reading goes out once, from the server.
        if (!(user instanceof ServerPlayer reader)) return;
        PowerData data = subject.getData(GalririaAttachments.POWER.get());
        // Every value in the packet comes from the same PowerData read: the subject's display
        // name, an unmodifiable copy of his power ids, the costs, the stability and what
        // GeneticStability.collector reports.
        PacketDistributor.sendToPlayer(reader, new OpenStabilityS2C(subject.getName().getString(),
                List.copyOf(data.ownedPowerIds()), GeneticStability.costsOf(data),
                GeneticStability.stability(data), GeneticStability.collector(data)));
        // A null player plays the sound to everyone in range, the reader included, at the reader's
        // position. GeneticStability.failing on the subject picks which of the two beacon sounds
        // plays.
        reader.serverLevel().playSound(null, reader.blockPosition(), GeneticStability.failing(subject)
                ? SoundEvents.BEACON_DEACTIVATE : SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F, 1.8F);
    }
}
