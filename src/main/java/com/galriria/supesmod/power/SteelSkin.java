package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Steel-skin plating. Steeled, bare skin gets a steady {@value #BARE_ARMOUR} of
 * armour, projectiles that ring and fall away, and blasts knocked down to a fifth
 * of their force.
 *
 * <p>The armour only applies to a player in bare skin: put any armour piece on
 * and it drops out, so the plating never stacks over worn armour.
 */
public final class SteelSkin {
    /**
     * All state is static, and every ability here reads it from the player's power data, so the
     * class is never instantiated.
     */
    private SteelSkin() {}

    public static final int SLOT_FORM = 0;

    /** The plating's armour. */
    private static final double BARE_ARMOUR = 15.0;
    private static final ResourceLocation ARMOUR_ID =
            ResourceLocation.fromNamespaceAndPath("galriria", "steel_skin_armour");

    /**
     * Only players can be steeled. Any other living entity returns false, so deflects and
     * blastThrough leave its damage untouched.
     */
    public static boolean steeled(LivingEntity entity) {
        if (entity instanceof Player player)
            return player.getData(GalririaAttachments.POWER.get()).formActiveFor(Power.STEEL_SKIN.id());
        return false;
    }

    /** Keeps the plating on or off. Steeled and bare gets {@value #BARE_ARMOUR}; any armour, or stood down, strips it. */
    public static void tick(ServerPlayer player, PowerData data) {
        // The move tick runs whenever the held power is Steel Skin, whether or not the form is up.
        // The armour upkeep below runs for every player.
        if (data.getPower().orElse(null) == Power.STEEL_SKIN) ColossusMoves.tick(player);
        AttributeInstance armour = player.getAttribute(Attributes.ARMOR);
        if (armour == null) return;
        boolean wants = data.formActiveFor(Power.STEEL_SKIN.id()) && bare(player);
        // Checking for the modifier first keeps the add to once. The attribute rejects a second
        // modifier under the same id.
        AttributeModifier existing = armour.getModifier(ARMOUR_ID);
        if (wants && existing == null) {
            // A transient modifier is not saved with the player, so this per-tick check is also
            // what restores it after a relog.
            armour.addTransientModifier(new AttributeModifier(ARMOUR_ID, BARE_ARMOUR,
                    AttributeModifier.Operation.ADD_VALUE));
        } else if (!wants && existing != null) {
            armour.removeModifier(ARMOUR_ID);
        }
    }

    /** True when every armour slot is empty — the plating only shows against skin. */
    private static boolean bare(Player player) {
        // Only the four armour slots count. Items in the hands never break bareness.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!player.getItemBySlot(slot).isEmpty()) return false;
        }
        return true;
    }

    /** Arrows and thrown things ring off a steeled body and fall away. */
    public static boolean deflects(LivingEntity victim, DamageSource source) {
        return steeled(victim) && source.is(DamageTypeTags.IS_PROJECTILE);
    }

    /**
     * A blast still hurts a steeled body, just far less — one fifth.
     */
    public static float blastThrough(LivingEntity victim, DamageSource source, float amount) {
        if (!steeled(victim) || !source.is(DamageTypeTags.IS_EXPLOSION)) return amount;
        // For example, a 20-point blast does 4 points to a steeled body.
        return amount * 0.2F;
    }

    /** The skin's sound — an anvil clang when {@code on}, an iron-door thud otherwise. */
    public static void clang(ServerPlayer player, boolean on) {
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(),
                on ? SoundEvents.ANVIL_LAND : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.PLAYERS, 0.6F, on ? 1.4F : 1.1F);
    }

    /**
     * This strips the plating regardless of form or armour state, and does nothing when it is
     * already off.
     */
    public static void clear(ServerPlayer player) {
        AttributeInstance armour = player.getAttribute(Attributes.ARMOR);
        if (armour != null && armour.getModifier(ARMOUR_ID) != null) armour.removeModifier(ARMOUR_ID);
    }

    public static Holder<Attribute> armour() { return Attributes.ARMOR; }
}
