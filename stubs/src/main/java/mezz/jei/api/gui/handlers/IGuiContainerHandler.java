// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

/** Tells JEI about a container screen: the areas it covers and where a click opens recipes. */
public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {

    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }

    default Collection<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double guiMouseX, double guiMouseY) {
        return List.of();
    }
}
