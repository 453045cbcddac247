package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;

/**
 * How much of a nullified body a frame should show, read off the {@link ClientActionFx} beats and the sentry form
 * state.
 */
public final class SentryLook {

    private SentryLook() {
    }

    /**
     * 0 off, 1 fully voided.
     */
    public static float shade(int entityId) {
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // The out beat is checked first, so it wins if both beats are running. It fades from 1 to
        // 0.
        ClientActionFx.Fx out = ClientActionFx.get(entityId, ActionFx.VOID_LIFT);
        if (out != null) {
            return 1f - out.progress(partial);
        }
        ClientActionFx.Fx in = ClientActionFx.get(entityId, ActionFx.VOID_RISE);
        if (in != null) {
            // The in beat reaches full at a third of its progress, so progress 0.2 gives 0.6.
            return Math.min(1f, in.progress(partial) * 3f);
        }
        // No beat running: shade only while the sentry form is active.
        boolean held = ClientFormStates.get(entityId)
                .map(f -> f.power() == Power.SENTRY && f.active()).orElse(false);
        if (!held) {
            return 0;
        }
        ClientActionFx.Fx down = ClientActionFx.get(entityId, ActionFx.VOID_FALL);
        // With the form held, the down beat ramps the shade up. Without that beat, the shade is
        // fully on.
        return down != null ? down.progress(partial) : 1f;
    }
}
