package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The bone claws' cycle. A press toggles both claws; a crouching press
 * toggles a single claw. The state rides {@link PowerData}'s toggle slot and
 * its single-claw flag.
 */
public final class BoneClaws {
    /**
     * Index of the claws' entry in PowerData's toggle slots.
     */
    public static final int SLOT_CLAWS = 0;

    private BoneClaws() {}

    /**
     * Handle a press of the claws key. Returns {@code true} (the key is
     * consumed). States: both out → press = retract, crouch = down to one;
     * one out → press = deploy both, crouch = retract; neither out →
     * press = deploy both, crouch = deploy one.
     */
    public static boolean press(ServerPlayer player, PowerData data) {
        boolean sneak = player.isShiftKeyDown();
        boolean out = data.getToggle(SLOT_CLAWS);
        boolean single = data.getClawsSingle();

        // Sneak: both out goes to one, one out retracts, none deploys one. Plain press: both out
        // retracts, one or none deploys both.
        boolean wantOut;
        boolean wantSingle;
        if (sneak) {
            wantOut = !out || !single;     // crouch: retract the single one,
            wantSingle = wantOut;          // else show a single claw
        } else {
            wantOut = !out || single;      // press: retract both, else deploy both
            wantSingle = false;
        }

        data.setToggle(SLOT_CLAWS, wantOut);
        // A retract always clears the single flag, so sheathed claws never keep it.
        data.setClawsSingle(wantOut && wantSingle);

        // Sounds on a fresh deploy and on a resize while out (both to one, one to both). A retract
        // is silent.
        if ((wantOut && !out) || (wantOut && single != wantSingle)) {
            snikt(player, wantSingle);   // audible Snikt on deploy + resize
        }
        // Only a fresh deploy counts here, not a resize.
        if (wantOut && !out) {
            Wolverine.popped(player);
        }
        return true;
    }

    /**
     * The claws' sound, played to everyone nearby; quieter for a single claw.
     */
    public static void snikt(ServerPlayer player, boolean single) {
        ServerLevel level = player.serverLevel();
        // The second sound plays at 0.55 of this volume: about 0.25 for both claws, 0.165 for one.
        float vol = single ? 0.3f : 0.45f;
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, vol, 1.9f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, vol * 0.55f, 2.0f);
    }

    /** Clears the single-claw flag when the claws are sheathed. */
    public static void sheathed(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Writes back only when the flag was set.
        if (data.getClawsSingle()) {
            data.setClawsSingle(false);
            player.setData(GalririaAttachments.POWER.get(), data);
        }
    }
}
