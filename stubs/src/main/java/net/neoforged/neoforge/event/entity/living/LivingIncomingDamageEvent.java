// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.damagesource.IReductionFunction;

/**
 * Posted first when a living entity is about to take damage. Cancelling it prevents the damage;
 * the amount it ends with is the damage dealt.
 */
public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {

    private final DamageContainer container;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
    }

    /**
     * A convenience constructor that NeoForge's event lacks; there only the container form exists.
     */
    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        this(entity, new DamageContainer(source, amount));
    }

    public DamageContainer getContainer() {
        return container;
    }

    public DamageSource getSource() {
        return container.getSource();
    }

    /**
     * NeoForge also has getOriginalAmount and setInvulnerabilityTicks, which are absent here.
     */
    public float getAmount() {
        return container.getNewDamage();
    }

    public void setAmount(float amount) {
        container.setNewDamage(amount);
    }

    public void addReductionModifier(DamageContainer.Reduction type, IReductionFunction function) {
        container.addModifier(type, function);
    }
}
