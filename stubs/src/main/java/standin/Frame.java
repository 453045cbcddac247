// Part of the stand-in host for galriria: the frame the game draws each client tick, drawing nothing.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * What the game does each frame, as the mod sees it: the camera is set up (its distance asked
 * through {@link CalculateDetachedCameraDistanceEvent} when detached, its angles through
 * {@link ViewportEvent.ComputeCameraAngles}, then the fog colour and the field of view asked);
 * each entity in view is drawn by its renderer, each block entity by its own; the level's stages
 * are posted; in first person the hands are drawn between {@link RenderHandEvent} and
 * {@link RenderArmEvent}; then the HUD between {@link RenderGuiEvent.Pre} and {@code Post}, each
 * layer after its {@link RenderGuiLayerEvent.Pre}. Nothing is drawn and nothing is printed, except
 * an {@code [error]} line naming the mod's code where a part of the frame fails; the frame goes on.
 */
final class Frame {

    private Frame() {}

    /** The game's own HUD layers the mod names: they draw nothing here, but their events are posted. */
    private static final List<ResourceLocation> GAME_LAYERS = List.of(VanillaGuiLayers.FOOD_LEVEL);

    private static final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    /** The package of the mod's classes, whose frames name a fault. */
    private static String modPackage = "";

    /**
     * Builds the renderers the mod registered (and the player's, by skin model) into the client's
     * dispatchers, keeps the HUD layers in order, and gives the player renderers for AddLayers.
     */
    static Map<PlayerSkin.Model, EntityRenderer<?>> build(Minecraft client, Class<?> modClass,
            EntityRenderersEvent.RegisterRenderers registered, RegisterGuiLayersEvent layers) {
        modPackage = modClass.getPackageName() + ".";
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(client);
        Map<EntityType<?>, EntityRenderer<?>> entities = new LinkedHashMap<>();
        registered.getEntityRenderers().forEach((type, provider) -> entities.put(type, provider.create(context)));
        Map<PlayerSkin.Model, EntityRenderer<?>> players = new LinkedHashMap<>();
        players.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        players.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        client.getEntityRenderDispatcher().setRenderers(entities, players);
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(client);
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntities = new LinkedHashMap<>();
        registered.getBlockEntityRenderers().forEach((type, provider) -> blockEntities.put(type, provider.create(blockContext)));
        client.getBlockEntityRenderDispatcher().setRenderers(blockEntities);
        // Other game layers, such as the hotbar, health and crosshair, get no events in this stub,
        // though the game posts them for every layer.
        for (ResourceLocation name : GAME_LAYERS) guiLayers.put(name, (graphics, delta) -> {});
        guiLayers.putAll(layers.getLayers());
        return players;
    }

    /** One frame over the client's level, after the open screen. */
    static void draw(Minecraft client) {
        LocalPlayer local = client.player;
        if (local == null || client.level == null) return;
        DeltaTracker delta = client.getTimer();
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        Camera camera = client.gameRenderer.getMainCamera();
        Entity viewer = client.getCameraEntity();
        CameraType view = client.options.getCameraType();
        part("the camera", () -> camera.setup(client.level, viewer, !view.isFirstPerson(),
                view == CameraType.THIRD_PERSON_FRONT, partialTick));
        part("the camera angles", () -> {
            ViewportEvent.ComputeCameraAngles angles = post(new ViewportEvent.ComputeCameraAngles(camera, partialTick,
                    camera.getYRot(), camera.getXRot(), 0.0F));
            camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        });
        // The fog colour starts fixed in this stub, and neither its result nor the field of view's
        // is read; the game starts from the sky and biome and from the player's movement, and uses
        // both results.
        part("the fog colour", () -> post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0.75F, 0.85F, 1.0F)));
        part("the field of view", () -> post(new ComputeFovModifierEvent(local, 1.0F)));

        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        Vec3 cam = camera.getPosition();
        double range = client.options.getEffectiveRenderDistance() * 16.0;
        Frustum frustum = new Frustum();
        EntityRenderDispatcher entities = client.getEntityRenderDispatcher();
        for (Entity e : client.level.entitiesForRendering()) {
            // The player's own body is seen only from a detached camera.
            if (e.isRemoved() || e == viewer && view.isFirstPerson() || !e.position().closerThan(cam, range)) continue;
            part(entities.getRenderer(e), () -> {
                if (entities.shouldRender(e, frustum, cam.x, cam.y, cam.z)) {
                    entities.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z, e.getYRot(), partialTick,
                            pose, buffers, entities.getPackedLightCoords(e, partialTick));
                }
            });
        }
        BlockEntityRenderDispatcher blockEntities = client.getBlockEntityRenderDispatcher();
        for (BlockEntity be : new ArrayList<>(client.level.blockEntityList())) {
            part(blockEntities.getRenderer(be), () -> blockEntities.render(be, partialTick, camera, pose, buffers));
        }
        // Only these two stages are posted in this stub; the game also posts others, such as after
        // the sky, the particles, the weather and the level.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)) {
            part(stage, () -> post(new RenderLevelStageEvent(stage, pose, delta, camera)));
        }
        // Hands are drawn in this stub even when the GUI is hidden; the game skips them then, as
        // it does for a spectator.
        if (view.isFirstPerson()) {
            for (InteractionHand hand : InteractionHand.values()) part(hand, () -> hand(client, local, hand, partialTick));
        }
        if (client.options.hideGui) return;
        GuiGraphics graphics = new GuiGraphics(client, buffers);
        part("the HUD", () -> {
            if (post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) return;
            guiLayers.forEach((name, layer) -> part(name, () -> {
                // No RenderGuiLayerEvent.Post follows a layer in this stub, unlike NeoForge, which
                // posts it after each layer it draws.
                if (!post(new RenderGuiLayerEvent.Pre(name)).isCanceled()) layer.render(graphics, delta);
            }));
            post(new RenderGuiEvent.Post(graphics, delta));
        });
    }

    /**
     * A first-person hand, unless RenderHandEvent is cancelled: its item, or with none the bare
     * main arm, unless RenderArmEvent is cancelled (the stand-in draws no arm).
     */
    private static void hand(Minecraft client, LocalPlayer local, InteractionHand hand, float partialTick) {
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        // Always full-bright in this stub; the game passes the light at the player's position.
        int light = LightTexture.FULL_BRIGHT;
        ItemStack stack = local.getItemInHand(hand);
        if (post(new RenderHandEvent(hand, pose, buffers, light, partialTick, 0.0F, stack)).isCanceled()) return;
        boolean right = (hand == InteractionHand.MAIN_HAND) == (local.getMainArm() == HumanoidArm.RIGHT);
        HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND && !local.isInvisible()) {
                post(new RenderArmEvent(pose, buffers, light, local, arm));
            }
            return;
        }
        client.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(local, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, buffers, light);
    }

    private static <E extends Event> E post(E event) {
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /** Runs one part of the frame; a fault prints an error line naming where it came from, and the frame goes on. */
    private static void part(Object what, Runnable part) {
        // A fault is printed in this stub and the frame goes on; in the game an uncaught fault
        // while rendering ends the run with a crash report.
        try {
            part.run();
        } catch (RuntimeException | Error e) {
            Out.line("[error] drawing " + named(e, what) + ": " + e);
            e.printStackTrace();
        }
    }

    /** The outermost of the mod's methods in the fault's stack (the handler or renderer the game called), else what was drawn. */
    private static String named(Throwable e, Object what) {
        StackTraceElement[] stack = e.getStackTrace();
        for (int i = stack.length - 1; i >= 0; i--) {
            String name = stack[i].getClassName();
            if (name.startsWith(modPackage)) {
                return name.substring(name.lastIndexOf('.') + 1) + "." + stack[i].getMethodName() + ":"
                        + stack[i].getLineNumber();
            }
        }
        // A renderer is named by its class; a stage, hand, layer or part of the frame by itself.
        return what instanceof EntityRenderer<?> || what instanceof BlockEntityRenderer<?>
                ? what.getClass().getSimpleName() : String.valueOf(what);
    }
}
