/*
 * Draws extra client layers on a player from the SAND_STATE effect held by ClientActionFx: the
 * model repainted with the giant texture, a funnel of spinning sand ribbons, a slightly enlarged
 * glass shell, and a sand-and-sandstone mace on the right arm. render reads the flags once and
 * draws the parts in that fixed order. The tornado, glass and mace parts push and pop their own
 * pose, so the caller's pose stack is left as it was found. The tornado and mace take their look
 * from the vanilla sand and sandstone blocks.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 流沙侠的 client 叠加：沙锤、沙龙卷、巨像与玻璃化
 * （FX 78：a.x 沙锤 / a.y 沙龙卷 / a.z 巨像，other == 1 玻璃化）。
 */
public final class ClientSandman {
    private ClientSandman() {}

    private static final ResourceLocation GLASS =
            ResourceLocation.withDefaultNamespace("textures/block/glass.png");
    /** 巨像形态用的贴图 */
    private static final ResourceLocation GIANT =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/sandman_giant.png");

    /**
     * 沙龙卷：两层旋转沙带绕着身体，越往下越细（漏斗）。纹理复用原版沙方块的粒子贴图。
     */
    private static void tornado(PoseStack ps, MultiBufferSource buffer, PlayerModel<?> model,
                                int light, float age) {
        // The sand block's particle icon is a sprite on the block atlas, which is why the buffer
        // below binds BLOCK_ATLAS instead of a texture file.
        TextureAtlasSprite sand = Minecraft.getInstance()
                .getBlockRenderer().getBlockModel(Blocks.SAND.defaultBlockState())
                .getParticleIcon();
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();
        // 定到 body 框里
        model.body.translateAndRotate(ps);
        PoseStack.Pose pose = ps.last();
        float y0 = 0.7f, depth = 1.0f; // 起点与长度（body 坐标，y 向下）
        // Each ribbon is a strip of 14 quads built from 15 rings of points, because s runs from 0
        // to 14 inclusive.
        int segs = 14;
        // 两层：里层 3 条较实，外层 5 条更宽更淡。
        for (int layer = 0; layer < 2; layer++) {
            boolean outer = layer == 1;
            int ribbons = outer ? 5 : 3;
            for (int r = 0; r < ribbons; r++) {
                float[] prevL = null, prevR = null;
                float vPrev = 0;
                for (int s = 0; s <= segs; s++) {
                    float f = (float) s / segs;
                    float y = y0 + depth * f;
                    // Width shrinks from 0.45 (outer) or 0.33 (inner) at the top to 0.03 at the
                    // bottom as (1 - f)^0.7 goes from 1 to 0; the 0.03 keeps the tip from
                    // collapsing to a point.
                    float width = (outer ? 0.42f : 0.30f) * (float) Math.pow(1 - f, 0.7) + 0.03f;
                    // 内层转得更快，越往下转得越快；各条带均匀错开
                    float turn = age * (outer ? 0.25f : 0.45f) * (1 + f * 1.5f) + f * 7.0f
                            + r * (float) (2 * Math.PI / ribbons);
                    float ang = outer ? 0.55f : 0.75f; // 带的半角宽（越小越细）
                    // pL and pR are the ribbon's two edges, at angles turn ± ang on a circle of
                    // radius width at height y.
                    float[] pL = {
                            (float) Math.cos(turn - ang) * width, y, (float) Math.sin(turn - ang) * width};
                    float[] pR = {
                            (float) Math.cos(turn + ang) * width, y, (float) Math.sin(turn + ang) * width};
                    // The first ring only seeds prevL and prevR; from s = 1 on, each step emits a
                    // quad from the previous ring to the current one.
                    if (prevL != null) {
                        // Alpha fades with depth: the inner layer goes from 230 at the top to 92
                        // at the bottom, the outer from 90 down to 0.
                        int alpha = outer ? (int) (90 * (1 - f)) : (int) (230 * (1 - f * 0.6f));
                        // White with that alpha leaves the sprite's own colours unchanged and only
                        // sets transparency.
                        int color = (alpha << 24) | 0xFFFFFF;
                        // V 随时间滚动，纹理不静止
                        float v1 = vPrev * 4 + age * 0.05f;
                        float v2 = f * 4 + age * 0.05f;
                        // When the scrolling V wraps inside one quad, vB would fall below vA and
                        // the whole sprite would be squeezed backwards into that quad; clamping vB
                        // to vA paints it with a single row instead.
                        float vA = sand.getV(v1 % 1), vB = sand.getV(Math.min(0.999f, v2 % 1));
                        if (vB < vA) {
                            vB = vA;
                        }
                        // The corners run prevL, prevR, pR, pL around the quad, and U spans the
                        // full sprite width across the ribbon.
                        vert(vc, pose, prevL, sand.getU0(), vA, light, color);
                        vert(vc, pose, prevR, sand.getU1(), vA, light, color);
                        vert(vc, pose, pR, sand.getU1(), vB, light, color);
                        vert(vc, pose, pL, sand.getU0(), vB, light, color);
                    }
                    prevL = pL;
                    prevR = pR;
                    vPrev = f;
                }
            }
        }
        // Popping here drops the body transform so it does not carry into the glass and mace
        // passes.
        ps.popPose();
    }

    /**
     * Emits one entity vertex; every vertex gets the same fixed normal.
     */
    private static void vert(VertexConsumer vc, PoseStack.Pose pose, float[] p,
                             float u, float v, int light, int color) {
        vc.addVertex(pose, p[0], p[1], p[2]).setColor(color)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0, -1, 0);
    }

    public static void render(PoseStack ps, MultiBufferSource buffer, PlayerModel<?> model,
                              Player player, int light, float age) {
        // With no SAND_STATE effect recorded for this player nothing is drawn.
        ClientActionFx.Fx fx = ClientActionFx.get(player.getId(), ActionFx.SAND_STATE);
        if (fx == null) return;
        // The flags travel as vector components, and any value above 0.5 counts as on.
        boolean mace = fx.a().x > 0.5, tornadoOn = fx.a().y > 0.5, giant = fx.a().z > 0.5;
        boolean glass = fx.other() == 1;

        // 巨像：用巨像贴图把模型整体再画一遍，沙龙卷开着时不画腿。
        if (giant) {
            // Visibility is forced on for the giant pass and then restored from this array, so any
            // part the normal render had hidden stays hidden afterwards.
            boolean[] saved = {
                    model.head.visible, model.hat.visible, model.body.visible, model.jacket.visible,
                    model.rightArm.visible, model.leftArm.visible, model.rightSleeve.visible,
                    model.leftSleeve.visible, model.rightLeg.visible, model.leftLeg.visible,
                    model.rightPants.visible, model.leftPants.visible};
            model.head.visible = model.hat.visible = model.body.visible = model.jacket.visible =
                    model.rightArm.visible = model.leftArm.visible =
                            model.rightSleeve.visible = model.leftSleeve.visible = true;
            // While the tornado is on the legs are hidden, so the funnel takes their place.
            model.rightLeg.visible = model.leftLeg.visible =
                    model.rightPants.visible = model.leftPants.visible = !tornadoOn;
            model.renderToBuffer(ps, buffer.getBuffer(RenderType.entityCutoutNoCull(GIANT)),
                    light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            model.head.visible = saved[0]; model.hat.visible = saved[1];
            model.body.visible = saved[2]; model.jacket.visible = saved[3];
            model.rightArm.visible = saved[4]; model.leftArm.visible = saved[5];
            model.rightSleeve.visible = saved[6]; model.leftSleeve.visible = saved[7];
            model.rightLeg.visible = saved[8]; model.leftLeg.visible = saved[9];
            model.rightPants.visible = saved[10]; model.leftPants.visible = saved[11];
        }

        if (tornadoOn) tornado(ps, buffer, model, light, age);

        // 玻璃化：略放大的半透明玻璃外壳。
        if (glass) {
            ps.pushPose();
            // 以 y=0.75 为中心放大
            ps.translate(0, 0.75f, 0);
            ps.scale(1.03f, 1.02f, 1.03f);
            ps.translate(0, -0.75f, 0);
            model.renderToBuffer(ps, buffer.getBuffer(RenderType.entityTranslucent(GLASS)), light,
                    OverlayTexture.NO_OVERLAY, 0xD8E8F4FF);
            ps.popPose();
        }

        // 沙锤：右臂上接沙柄 + 砂岩锤头，随时间微微胀缩。
        if (mace) {
            BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
            BlockState sand = Blocks.SAND.defaultBlockState();
            BlockState packed = Blocks.SANDSTONE.defaultBlockState();
            // breathe swings between 0.96 and 1.04 with a period of about 31 ticks (2π / 0.2);
            // only x and z use it, so the height stays fixed.
            float breathe = 1 + 0.04f * (float) Math.sin(age * 0.2f);
            ps.pushPose();
            // Everything after this is in right-arm space, so the mace follows the arm's swing.
            model.rightArm.translateAndRotate(ps);
            ps.pushPose();
            ps.translate(-0.0625f, 0.35f, 0);     // 柄
            ps.scale(0.32f * breathe, 0.45f, 0.32f * breathe);
            // renderSingleBlock draws a unit cube from 0 to 1, so shifting by -0.5 on x and z
            // after scaling centres the block on the arm axis.
            ps.translate(-0.5f, 0, -0.5f);
            blocks.renderSingleBlock(sand, ps, buffer, light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
            // The shaft's pose was popped, so this offset is measured from the arm origin again;
            // the shaft spans 0.35 to 0.80 down the arm, so a head starting at 0.78 overlaps it
            // slightly.
            ps.translate(-0.0625f, 0.78f, 0);     // 锤头：比柄更宽
            ps.scale(0.55f * breathe, 0.5f, 0.55f * breathe);
            ps.translate(-0.5f, 0, -0.5f);
            blocks.renderSingleBlock(packed, ps, buffer, light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
    }
}
