package com.galriria.supesmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The Float power: gravity off while toggled on, with a faint particle trail. */
public final class FloatQuirk {

    private FloatQuirk() {
    }

    /** Movement-speed modifier id used while floating. */
    private static final ResourceLocation FLOAT_SPEED =
            ResourceLocation.fromNamespaceAndPath("galriria", "float_drift");

    /* display colour (ARGB) */
    public static final int COLOR = 0xFFE9A8D8;

    /* toggle slot that switches floating on */
    public static final int SLOT_FLOAT = 0;

    /**
     * Keyed by player UUID. Entries are removed only by clear (one player) or forget (everyone).
     */
    private static final Map<UUID, Boolean> RISING = new HashMap<>();
    private static final Map<UUID, Boolean> SINKING = new HashMap<>();

    /** Is this player actually floating right now? (has Float + toggle on) */
    public static boolean floating(PowerData data) {
        return data.hasPowerId(Power.FLOAT.id()) && data.toggleFor(Power.FLOAT.id(), SLOT_FLOAT);
    }

    /** Record the latest rise/sink keys from the player's steering packet. */
    public static void setInput(ServerPlayer player, boolean rise, boolean sink) {
        RISING.put(player.getUUID(), rise);
        SINKING.put(player.getUUID(), sink);
    }

    /** Called every tick for every player: keep floaters weightless, restore the rest. */
    public static void tick(ServerPlayer player, PowerData data) {
        if (!floating(data)) {
            // Any no-gravity flag on a player who isn't floating is cleared here, whatever set it.
            // The check also stops clear running every tick.
            if (player.isNoGravity()) clear(player);
            return;
        }
        player.setNoGravity(true);
        // Reset every tick, so fall distance only builds up after floating ends.
        player.resetFallDistance(); // never take fall damage hovering around

        /* a faint trail of light beneath floating players */
        if (player.tickCount % 6 == 0) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(ParticleTypes.END_ROD,
                    player.getX(), player.getY() + 0.1, player.getZ(), 2, 0.25, 0.1, 0.25, 0.005);
        }
    }

    /** Apply the floating walking pace; 0 clears it (normal ground speed). */
    private static void drift(ServerPlayer player, double amount) {
        AttributeInstance inst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        // Removed first so a new amount replaces the old one. The same id cannot be applied twice.
        inst.removeModifier(FLOAT_SPEED);
        // ADD_MULTIPLIED_TOTAL with 0.5 makes speed ×1.5. Amounts of 0.001 or less, including
        // negatives, leave no modifier.
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(FLOAT_SPEED, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Return a player to normal gravity and clear their input, used on toggle-off. */
    public static void clear(ServerPlayer player) {
        player.setNoGravity(false);
        drift(player, 0);
        RISING.remove(player.getUUID());
        SINKING.remove(player.getUUID());
    }

    /** Drop all input state. */
    public static void forget() {
        // Clears every player at once, not one.
        RISING.clear();
        SINKING.clear();
    }
}
