// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.Out;

/**
 * The client: its player, level, settings, open screen and the parts that draw (which draw
 * nothing in the stand-in). Making one installs it as the instance getInstance returns; the
 * stand-in host makes it and sets player, level and gameMode.
 */
public class Minecraft {

    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final ClientPacketListener connection = new ClientPacketListener(this);
    private final Window window = new Window();
    /**
     * The partial tick is always 0 in this stub, whatever the frame, unlike the game's timer.
     */
    private final DeltaTracker timer = runsNormally -> 0.0F;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = new ResourceManager("assets");
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.getMainCamera());
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Opens a screen (null closes the open one) unless a listener of ScreenEvent.Opening cancels
     * it. The screen is laid out for the window and the player sees "[screen] ClassName title".
     */
    public void setScreen(Screen newScreen) {
        // The old screen is not told it is removed and no closing event is posted, unlike the
        // game.
        if (newScreen != null && NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, newScreen)).isCanceled()) return;
        screen = newScreen;
        // Null just clears the screen here; the game opens the title screen when there is no
        // level, or the death screen for a dead player.
        if (newScreen == null) return;
        newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        // Printing a line is this stub's own; the game prints nothing when a screen opens.
        Out.line("[screen] " + newScreen.getClass().getSimpleName() + " " + newScreen.getTitle().getString());
    }

    /** A single-player game pauses while a pausing screen is open. */
    public boolean isPaused() {
        // Ignores whether the world is single-player; the game pauses only a single-player world
        // that is not opened to others.
        return screen != null && screen.isPauseScreen();
    }

    public Entity getCameraEntity() {
        // Always the player in this stub; the game's can be another entity, as when spectating.
        return player;
    }

    /** Null while not connected, that is while there is no player. */
    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }
}
