package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;

/**
 * Turns a power's attribute specs into and out of applied modifiers
 * on the player. Modifiers have ids derived from the specific power, kind
 * and attribute, so two powers sharing an attribute never overwrite each
 * other. Every apply first removes every power's modifiers, so leftovers
 * from an earlier apply can't add up.
 */
public final class PowerAttributes {

    private PowerAttributes() {}

    // Raise the caps of vanilla armour and armour toughness.
    public static void raiseArmourCaps() {
        // This changes the shared attribute's cap for every entity. Taking the max keeps any
        // higher cap already set, so repeat calls do nothing more.
        if (Attributes.ARMOR.value() instanceof RangedAttribute a) {
            a.maxValue = Math.max(a.maxValue, 60.0);
        }
        if (Attributes.ARMOR_TOUGHNESS.value() instanceof RangedAttribute t) {
            t.maxValue = Math.max(t.maxValue, 50.0);
        }
    }

    private static ResourceLocation modifierId(Power power, String kind, Holder<Attribute> attr) {
        // Gives galriria:power_bonus/<power>/<kind>/<attr>, with dots in the attribute path turned to
        // underscores. Two specs for the same attribute in one power and kind share an id, so the
        // later one replaces the earlier.
        String attrName = attr.unwrapKey()
                .map(k -> k.location().getPath())
                .orElse("unknown")
                .replace('.', '_'); // keep path legal
        return ResourceLocation.fromNamespaceAndPath(
                "galriria", "power_bonus/" + power.id() + "/" + kind + "/" + attrName);
    }

    public static void apply(Player player) {
        // Clears every known power's modifiers, including those of powers no longer owned.
        clearAll(player);
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // An erased player gets no power modifiers at all.
        if (Erasure.erased(data)) {
            clampHealth(player);
            return;
        }

        // Apply every owned power's numbers.
        for (String id : data.ownedPowerIds()) {
            Power power = Power.byId(id).orElse(null);
            // Ids with no matching power are skipped.
            if (power == null) continue;
            for (Power.AttrSpec spec : power.attributes()) applyModifier(player, power, "base", spec);

            // Form attributes apply only while that power's form is active.
            boolean formOn = data.formActiveFor(id);
            if (formOn) {
                for (Power.AttrSpec spec : power.formAttributes()) applyModifier(player, power, "form", spec);
            }
        }
        // Lowering max health does not lower current health, so the clamp follows.
        clampHealth(player);
    }

    public static void remove(Player player) {
        clearAll(player);
        clampHealth(player);
    }

    private static void applyModifier(Player player, Power power, String kind, Power.AttrSpec spec) {
        AttributeInstance inst = player.getAttribute(spec.attribute());
        if (inst == null) return;
        ResourceLocation id = modifierId(power, kind, spec.attribute());
        // The attribute instance throws when adding an id already present, so any earlier modifier
        // is removed first.
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, spec.amount(), spec.operation()));
    }

    private static void clearAll(Player player) {
        for (Power p : Power.values()) {
            removeSpecs(player, p, "base", p.attributes());
            removeSpecs(player, p, "form", p.formAttributes());
        }
    }

    private static void removeSpecs(Player player, Power power, String kind, Iterable<Power.AttrSpec> specs) {
        for (Power.AttrSpec spec : specs) {
            AttributeInstance inst = player.getAttribute(spec.attribute());
            if (inst != null) {
                inst.removeModifier(modifierId(power, kind, spec.attribute()));
            }
        }
    }

    private static void clampHealth(Player player) {
        // This only lowers health, never raises it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }
}
