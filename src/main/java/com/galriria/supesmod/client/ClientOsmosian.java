package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws an Osmosian coated in a block: the player's own model, its outer layers wrapped in
 * that block's texture, plus an optional weapon made of the same block. When the block's
 * texture can't be read the coat is plain grey.
 */
public final class ClientOsmosian {

    private ClientOsmosian() {}

    /** Block skins, built once per block and registered as a texture. */
    private static final Map<Block, ResourceLocation> SKINS = new ConcurrentHashMap<>();

    /** The block state the player is coated in, from ClientActionFx; null when not coated. */
    public static BlockState coat(Player player) {
        // The effect stored under 75 carries the coat, and its other() field is read as a block
        // registry id. No effect means no coat.
        ClientActionFx.Fx f = ClientActionFx.get(player.getId(), ActionFx.OSMO_COAT);
        if (f == null) return null;
        // Only the block's default state is used, so every coat of one block looks the same
        // whatever state was synced.
        Block b = BuiltInRegistries.BLOCK.byId(f.other());
        return b == null ? null : b.defaultBlockState();
    }

    /** a.x = 0 → unarmed, 1 → blade, anything else → club. */
    public static int weapon(Player player) {
        ClientActionFx.Fx f = ClientActionFx.get(player.getId(), ActionFx.OSMO_COAT);
        // Rounding makes a synced 0.9999 select the blade. A missing effect counts as unarmed.
        return f == null ? 0 : (int) Math.round(f.a().x);
    }

    /** UV rectangles of the player-model faces, as [u, v, width, height] in the 64x64 skin layout. */
    private static final int[][] FACES = faces();

    /**
     * Each box is unfolded into the six faces of the standard cube net. For example, the head box
     * (u 0, v 0, w 8, h 8, d 8) gives top (8,0,8x8), bottom (16,0), right (0,8), front (8,8), left
     * (16,8) and back (24,8).
     */
    private static int[][] faces() {
        // Template in the modern 64x64 layout: origin u, v, then W, H, D.
        int[][] boxes = {
                {0, 0, 8, 8, 8},      // head
                {32, 0, 8, 8, 8},     // head overlay
                {16, 16, 8, 12, 4},   // body
                {16, 32, 8, 12, 4},   // body overlay
                {40, 16, 4, 12, 4},   // right arm
                {40, 32, 4, 12, 4},   // right arm overlay
                {32, 48, 4, 12, 4},   // left arm (1.8+ layout)
                {48, 48, 4, 12, 4},   // left arm overlay
                {0, 16, 4, 12, 4},    // right leg
                {0, 32, 4, 12, 4},    // right leg overlay
                {16, 48, 4, 12, 4},   // left leg
                {0, 48, 4, 12, 4},    // left leg overlay
        };
        List<int[]> out = new ArrayList<>();
        for (int[] b : boxes) {
            int u = b[0], v = b[1], w = b[2], h = b[3], d = b[4];
            // top, bottom, right, front, left, back
            out.add(new int[]{u + d, v, w, d});
            out.add(new int[]{u + d + w, v, w, d});
            out.add(new int[]{u, v + d, d, h});
            out.add(new int[]{u + d, v + d, w, h});
            out.add(new int[]{u + d + w, v + d, d, h});
            out.add(new int[]{u + d + w + d, v + d, w, h});
        }
        // The result is 12 boxes × 6 faces = 72 rectangles.
        return out.toArray(new int[0][]);
    }

    private static ResourceLocation skin(BlockState state) {
        // The cache is keyed by Block, not state, so the texture and id are built and registered
        // once per block until clear().
        return SKINS.computeIfAbsent(state.getBlock(), block -> {
            // The registry key's ':' is not allowed in a path, so it becomes '_'. For example,
            // minecraft:stone becomes galriria:osmosian/minecraft_stone.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("galriria",
                    "osmosian/" + BuiltInRegistries.BLOCK.getKey(block).toString().replace(':', '_'));

            // The sheet is not closed here. It is handed to the DynamicTexture below.
            NativeImage sheet = new NativeImage(64, 64, true);
            NativeImage tile = read(state);
            // Pixels outside the 72 face rectangles stay fully transparent.
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) sheet.setPixelRGBA(x, y, 0);

            // The pixel scale comes from the tile's width only, so a tall animated strip samples
            // just its top frame. For a 32-wide tile, face pixel 5 samples tile pixel 5*32/16 =
            // 10.
            int w = tile == null ? 16 : tile.getWidth();
            for (int[] f : FACES) {
                for (int y = 0; y < f[3]; y++)
                    for (int x = 0; x < f[2]; x++) {
                        int c = tile == null
                                ? 0xFF808080 // plain grey when the texture couldn't be read
                                : tile.getPixelRGBA(x * w / 16 % w, y * w / 16 % w) | 0xFF000000;
                        sheet.setPixelRGBA(f[0] + x, f[1] + y, c);
                    }
            }
            // The tile is only needed for sampling, so its native memory is released here.
            if (tile != null) tile.close();

            // The texture is registered under the id so that the RenderType in render() can bind
            // it by name.
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(sheet));
            return id;
        });
    }

    /** The block's particle texture, read from the client's resources. */
    private static NativeImage read(BlockState state) {
        // Any failure, such as a missing model, resource or unreadable PNG, yields null, which
        // gives the grey coat.
        try {
            Minecraft mc = Minecraft.getInstance();
            TextureAtlasSprite sprite = mc.getBlockRenderer().getBlockModel(state).getParticleIcon();
            // A sprite named minecraft:block/stone maps to the file
            // minecraft:textures/block/stone.png.
            ResourceLocation tex = sprite.contents().name();
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(
                    tex.getNamespace(), "textures/" + tex.getPath() + ".png");
            Optional<Resource> res = mc.getResourceManager().getResource(file);
            if (res.isEmpty()) return null;
            // The stream is closed here. The caller owns the returned image and must close it.
            try (InputStream in = res.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Overlay the Osmosian skin onto the player's own model. */
    public static void render(PoseStack ps, MultiBufferSource buffer,
                               PlayerModel<?> model, Player player, int light) {
        BlockState s = coat(player);
        if (s == null) return;

        // Hide the inner parts and draw only the outer layers (hat, jacket, sleeves, pants)
        // with the block skin. Every part's visibility is restored after the render.
        boolean h = model.head.visible, b = model.body.visible,
                ra = model.rightArm.visible, la = model.leftArm.visible,
                rl = model.rightLeg.visible, ll = model.leftLeg.visible;
        boolean oh = model.hat.visible, oj = model.jacket.visible,
                ors = model.rightSleeve.visible, ols = model.leftSleeve.visible,
                orp = model.rightPants.visible, olp = model.leftPants.visible;
        model.head.visible = model.body.visible = model.rightArm.visible = model.leftArm.visible
                = model.rightLeg.visible = model.leftLeg.visible = false;
        model.hat.visible = model.jacket.visible = model.rightSleeve.visible
                = model.leftSleeve.visible = model.rightPants.visible = model.leftPants.visible = true;
        // The transform maps y to 0.75 + 1.006·(y − 0.75). A point at y = 0 moves to about
        // −0.0045, and y = 0.75 stays put.
        ps.pushPose();
        // Grow slightly around y = 0.75 so the coat sits over the player's own layers.
        ps.translate(0, 0.75f, 0);
        ps.scale(1.012f, 1.006f, 1.012f);
        ps.translate(0, -0.75f, 0);
        model.renderToBuffer(ps, buffer.getBuffer(RenderType.entityCutoutNoCull(skin(s))),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        ps.popPose();
        // The model is shared with the rest of the player's rendering, so every flag is restored
        // before the weapon code can return.
        model.head.visible = h;
        model.body.visible = b;
        model.rightArm.visible = ra;
        model.leftArm.visible = la;
        model.rightLeg.visible = rl;
        model.leftLeg.visible = ll;
        model.hat.visible = oh;
        model.jacket.visible = oj;
        model.rightSleeve.visible = ors;
        model.leftSleeve.visible = ols;
        model.rightPants.visible = orp;
        model.leftPants.visible = olp;

        // The weapon, held in the right arm.
        int weapon = weapon(player);
        if (weapon == 0) return; // unarmed
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        ps.pushPose();
        // This places the weapon in the arm's space so it follows the arm's swing.
        model.rightArm.translateAndRotate(ps);
        if (weapon == 1) {
            // A blade out of the fist, textured with the block's sprite along its length.
            blade(ps, buffer, s, light);
        } else {
            // Club: a thin haft out of the fist, then a larger head at its end.
            ps.pushPose();
            // The haft is a 0.1 × 0.55 × 0.1 block centred on the arm axis, running from y 0.5 to
            // 1.05.
            ps.translate(-0.0625f, 0.5f, 0.0f);
            ps.scale(0.1f, 0.55f, 0.1f);
            ps.translate(-0.5f, 0.0f, -0.5f);
            dispatcher.renderSingleBlock(s, ps, buffer, light, OverlayTexture.NO_OVERLAY);
            // Popping here means the head is placed from arm space, not inside the haft's scale.
            ps.popPose();

            // The head is a 0.5 × 0.45 × 0.5 block from y 1.0 to 1.45, overlapping the haft's end
            // by 0.05.
            ps.translate(-0.0625f, 1.0f, 0.0f);
            ps.scale(0.5f, 0.45f, 0.5f);
            ps.translate(-0.5f, 0.0f, -0.5f);
            dispatcher.renderSingleBlock(s, ps, buffer, light, OverlayTexture.NO_OVERLAY);
        }
        ps.popPose();
    }

    /**
     * A tapering blade running out of the fist along +Y in the arm's space, built from
     * diamond-shaped rings joined by quads. The block's particle sprite is wrapped around it,
     * with V running along its length.
     */
    private static void blade(PoseStack ps, MultiBufferSource buffer,
                              BlockState s, int light) {
        TextureAtlasSprite sprite
                = Minecraft.getInstance().getBlockRenderer().getBlockModel(s).getParticleIcon();
        // The particle sprite lives in the block atlas, so the atlas is bound and the sprite's U/V
        // values address it directly.
        VertexConsumer vc
                = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        PoseStack.Pose pose = ps.last();

        final float bladeX = -0.0625f;          // centred on the fist
        final float bladeLo = 0.3f, bladeHi = 1.35f;
        // Ten slabs give 11 rings and 10 × 4 quads.
        final int slabs = 10;
        float[][] prevRing = null;
        float prevV = 0f;
        for (int i = 0; i <= slabs; i++) {
            float t = (float) i / slabs;
            float u = bladeLo + (bladeHi - bladeLo) * t;
            // Width widens over the first 30% of the length, then tapers to a point.
            float width = t < 0.3f
                    ? 0.14f + 0.10f * (t / 0.3f)
                    : 0.24f * (1f - (float) Math.pow((t - 0.3f) / 0.7f, 1.6));
            // At t 0 the depth is 0.055, and at t 1 it is 0.019. The +0.01 keeps the tip from
            // flattening to zero thickness.
            float depth = 0.045f * (1f - t * 0.8f) + 0.01f;
            float sweep = 0.06f * t * t;     // the blade curves forward toward the tip
            // Ring corners; the texture wraps A→B→C→D→A round the blade.
            float[][] ring = {
                    {bladeX, u, sweep + width * 0.5f},
                    {bladeX + depth, u, sweep},
                    {bladeX, u, sweep - width * 0.5f},
                    {bladeX - depth, u, sweep}
            };
            float v = t;                     // V runs along the length
            // The first ring only seeds prevRing, so quads start from the second ring.
            if (prevRing != null) {
                for (int k = 0; k < 4; k++) {
                    // Side k joins corner k to corner k+1 of both rings. The no-cull render type
                    // shows it from either side.
                    float[] p0 = prevRing[k], p1 = prevRing[(k + 1) % 4],
                            p2 = ring[(k + 1) % 4], p3 = ring[k];
                    // Each of the four sides takes one quarter of the sprite's width.
                    float u0 = sprite.getU(0.25f * k),      u1 = sprite.getU(0.25f * (k + 1));
                    float v0 = sprite.getV(prevV),          v1 = sprite.getV(v);
                    bladeVert(vc, pose, p0, u0, v0, light);
                    bladeVert(vc, pose, p1, u1, v0, light);
                    bladeVert(vc, pose, p2, u1, v1, light);
                    bladeVert(vc, pose, p3, u0, v1, light);
                }
            }
            prevRing = ring;
            prevV = v;
        }
    }

    private static void bladeVert(VertexConsumer vc, PoseStack.Pose pose,
                                  float[] p, float u, float v, int light) {
        vc.addVertex(pose, p[0], p[1], p[2])
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 1, 0, 0);
    }

    public static void clear() {
        // After this, the next skin() for a block builds a new texture and registers it under the
        // same id.
        SKINS.clear();
    }
}
