// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** One entity's curio slots. */
public interface ICuriosItemHandler {

    /** The stacks of the slot with that identifier, or empty if the slot is unknown. */
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** The first stack, in slot order, that the filter accepts. */
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);
}
