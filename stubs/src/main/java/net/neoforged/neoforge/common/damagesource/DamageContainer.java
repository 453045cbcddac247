// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

/**
 * One instance of incoming damage: its source, the amount as listeners change it, and the
 * functions that change each kind of reduction (armour, ...) when the game works it out.
 */
public class DamageContainer {

    public enum Reduction {
        ARMOR
    }

    private final DamageSource source;
    private float newDamage;
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float amount) {
        this.source = source;
        this.newDamage = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    public void addModifier(Reduction type, IReductionFunction function) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(function);
    }

    /** For the stand-in game: the reduction of that kind after every added function, in order. */
    public float modifyReduction(Reduction type, float reduction) {
        for (IReductionFunction f : modifiers.getOrDefault(type, List.of())) {
            reduction = f.modify(this, reduction);
        }
        return reduction;
    }
}
