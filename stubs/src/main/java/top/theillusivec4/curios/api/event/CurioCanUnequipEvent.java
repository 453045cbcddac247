// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import top.theillusivec4.curios.api.SlotContext;

/**
 * Posted when a curio is about to be taken off: FALSE forbids it, TRUE allows it, DEFAULT leaves
 * it to the slot's own rules.
 */
public class CurioCanUnequipEvent extends LivingEvent {

    private final ItemStack stack;
    private TriState unequipResult = TriState.DEFAULT;

    /**
     * Only the entity is kept from the slot context, whereas Curios' own event also hands the
     * context back through getSlotContext, which this stub lacks.
     */
    public CurioCanUnequipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }

    public void setUnequipResult(TriState result) {
        this.unequipResult = result;
    }

    public TriState getUnequipResult() {
        return unequipResult;
    }
}
