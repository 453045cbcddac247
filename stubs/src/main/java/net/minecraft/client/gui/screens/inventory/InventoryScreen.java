// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The player's own inventory screen. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {

    /**
     * The game adds the recipe book and its toggle button in init; no widgets are added here.
     */
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /** Draws the entity as a figure in a GUI box (nothing is drawn in the stand-in). */
    public static void renderEntityInInventoryFollowsAngle(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                                           int scale, float yOffset, float angleXComponent,
                                                           float angleYComponent, LivingEntity entity) {
    }

    /**
     * Draws nothing here, where the game renders the entity.
     */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale,
                                               Vector3f translate, Quaternionf pose,
                                               Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
