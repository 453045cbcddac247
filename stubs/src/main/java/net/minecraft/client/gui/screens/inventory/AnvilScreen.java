// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

/**
 * The anvil's screen (it draws nothing in the stand-in), with its name field, focused when it
 * opens: with an item on the anvil, a changed name goes to the menu on each side, as the game's
 * rename packet carries it to the server's.
 */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    private EditBox name;

    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        name = new EditBox(font, leftPos + 62, topPos + 24, 103, 12, Component.translatable("container.repair"));
        name.setMaxLength(50);
        name.setResponder(this::onNameChanged);
        addRenderableWidget(name);
        setFocused(name);
    }

    private void onNameChanged(String text) {
        // The game blanks a name that matches the item's own and sends only when the menu accepts
        // it; here each change is sent.
        if (!menu.getSlot(0).hasItem()) return;
        menu.setItemName(text);
        minecraft.getConnection().renameItem(text);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
