// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {

    <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<T> guiHandler);
}
