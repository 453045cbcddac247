package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.recipe.WebWingsRecipe;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** A mirrored pair of wings on the player's back while gliding with fitted web wings or a
 *  cape-glider suit, or while the Beyond wings are active. */
public class WebWingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/web_wings.png");

    /** Angle of the wing's shoulder-to-elbow edge from the body axis. */
    public static final float GLIDE_ROLL = (float) Math.toRadians(72);

    private static final int BANDS = 8;                             // strips per wing (UV bands)

    private static ItemStack flying(AbstractClientPlayer player) {
        // Web wings show only while fall-flying with a chest item that WebWingsRecipe reports as
        // fitted.
        if (!player.isFallFlying()) return ItemStack.EMPTY;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return WebWingsRecipe.fitted(chest) ? chest : ItemStack.EMPTY;
    }

    private static final ResourceLocation BEYOND =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/beyond_wings.png");

    public WebWingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** True while any wing flight is on: web wings, cape glider or Beyond wings. */
    public static boolean gliding(Player player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (player.isFallFlying()
                && (WebWingsRecipe.fitted(chest) || HeroSuitItem.capeGlider(chest))) return true;
        return beyondFlying(player);
    }

    /** The Beyond wings are active while the matching client action effect is present. */
    public static boolean beyondFlying(Player player) {
        return ClientActionFx.get(player.getId(), ActionFx.BEYOND_FLY) != null;
    }

    /**
     * These are set by render before any wing is drawn. u() and v() read them, so every render
     * branch must assign all four.
     */
    private float u0, u1, v0, v1;

    /** One wing as BANDS strips, each drawn front and back; s = -1 mirrors it to the other side. */
    private void wing(VertexConsumer vc, PoseStack ps, int light, int rgb, float s) {
        PoseStack.Pose pose = ps.last();
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        for (int i = 0; i < BANDS; i++) {
            // With 8 bands, band 3 spans t = 0.375 to 0.5.
            float t0 = i / (float) BANDS, t1 = (i + 1) / (float) BANDS;
            quad(vc, pose, light, r, g, b, s, t0, t1, false);   // front face
            quad(vc, pose, light, r, g, b, s, t0, t1, true);    // back face
        }
    }

    /** One quad between fractions t0 and t1; back=true draws it facing -z. */
    private void quad(VertexConsumer vc, PoseStack.Pose pose, int light, float r, float g, float b, float s, float t0, float t1, boolean back) {
        Vector3f a = inner(t0, s), bb = inner(t1, s), c = outer(t0, s), d = outer(t1, s);
        float nz = back ? -1 : 1;
        // The back face uses the reverse vertex order of the front face, with its normal flipped
        // to -z.
        if (back) {
            vert(vc, pose, light, a, u(0, s), v(t0), r, g, b, nz);
            vert(vc, pose, light, c, u(1, s), v(t0), r, g, b, nz);
            vert(vc, pose, light, d, u(1, s), v(t1), r, g, b, nz);
            vert(vc, pose, light, bb, u(0, s), v(t1), r, g, b, nz);
        } else {
            vert(vc, pose, light, bb, u(0, s), v(t1), r, g, b, nz);
            vert(vc, pose, light, d, u(1, s), v(t1), r, g, b, nz);
            vert(vc, pose, light, c, u(1, s), v(t0), r, g, b, nz);
            vert(vc, pose, light, a, u(0, s), v(t0), r, g, b, nz);
        }
    }

    // Geometry constants, pixels (16px = 1 block); x is mirrored by s:
    private static final float SIDE = -4;                            // x of the straight inner edge
    private static final float TOP = 2, BOTTOM = 11;
    private static final float SHOULDER_X = -5, SHOULDER_Y = TOP;
    private static final float TO_ELBOW = 5.5f;                      // shoulder-to-elbow length
    private static final float BELLY = 2.6f;                         // outward bulge mid-wing
    private static final float TRAIL = 3.2f;                         // how far back the lower end swings

    /** Inner edge: a straight line down the body side. */
    private static Vector3f inner(float t, float s) {
        // A straight line at x = -4 px (mirrored by s), from y 2 to 11, set 0.6 px out from the
        // body.
        return at(SIDE * s, TOP + (BOTTOM - TOP) * t, 0.6f);
    }

    /** Outer edge: from the elbow down to the hip, bowed out and swept back. */
    private static Vector3f outer(float t, float s) {
        // sin 72° ≈ 0.951 and cos 72° ≈ 0.309, so the elbow is at about x = -10.2, y = 3.7 px.
        float ex = SHOULDER_X + TO_ELBOW * (float) -Math.sin(GLIDE_ROLL);
        float ey = SHOULDER_Y + TO_ELBOW * (float) Math.cos(GLIDE_ROLL);
        float hx = -4.6f, hy = BOTTOM;
        // sag is 0 at both ends and 1 at mid-wing. At t = 0.5 the edge moves 1.1 px outward and z
        // = 0.4 + 2.6 + 0.8 = 3.8 px.
        float sag = (float) Math.sin(t * Math.PI);
        float x = ex + (hx - ex) * t - sag * 1.1f;
        float y = ey + (hy - ey) * t;
        // At the hip end (t = 1) sag vanishes and z is about 0.4 + 3.2 = 3.6 px.
        float z = 0.4f + BELLY * sag + TRAIL * t * t;
        return at(x * s, y, z);
    }

    /** U across the wing; a sub-rectangle of the sheet is mirrored per side from its middle. */
    private float u(float t, float s) {
        // The bounds are only ever set to the literals 0 and 1, so exact comparison is reliable
        // here.
        if (u0 == 0 && u1 == 1) return t;                 // full sheet: straight mapping
        float mid = (u0 + u1) * 0.5f;
        // Each wing uses one half of the region, running from the middle outward. For the cape
        // (1/64 to 11/64) the s = 1 wing ends at 1/64 and the s = -1 wing ends at 11/64.
        return s > 0 ? (mid - (mid - u0) * t) : (mid + (u1 - mid) * t);
    }

    private float v(float t) {
        return v0 + (v1 - v0) * t;
    }

    private static Vector3f at(float x, float y, float z) {
        // Pixels to blocks, at 16 px per block.
        return new Vector3f(x / 16, y / 16, z / 16);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, int light, Vector3f p, float u, float v, float r, float g, float b, float nz) {
        vc.addVertex(pose, p.x, p.y, p.z)
                .setColor(r, g, b, 1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0, 0, nz);
    }

    private static final float ELBOW_Z = 0.4f;
    private static final float RIB_Z = 0.6f;

    @Override
    public void render(PoseStack ps, MultiBufferSource buffer, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        VertexConsumer vc;
        int rgb;
        // Beyond wings take priority over the cape glider and web wings, even when not
        // fall-flying.
        if (beyondFlying(player)) {
            vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(BEYOND));
            rgb = 0xffffff;
            // Packed full block and sky light.
            light = 0xf000f0;   // full brightness, night or day
            u0 = 0; u1 = 1; v0 = 0; v1 = 1;
        } else if (player.isFallFlying() && HeroSuitItem.capeGlider(worn)) {
            // The suit's cape texture used as the glider.
            ResourceLocation cape = SuitCapeLayer.capeTexture(
                    ((HeroSuitItem) worn.getItem()).skinId(worn));
            // A suit with no cape texture draws no glider.
            if (cape == null) return;
            vc = buffer.getBuffer(RenderType.entityCutoutNoCull(cape));
            rgb = 0xffffff;
            // The cape's region on its 64x32 sheet.
            u0 = 1 / 64f; u1 = 11 / 64f; v0 = 1 / 32f; v1 = 17 / 32f;
        } else {
            ItemStack chest = flying(player);
            // flying() returns EMPTY unless fall-flying with fitted web wings, so nothing is drawn
            // then.
            if (chest.isEmpty()) return;
            // Wing colour as a vertex tint over the sheet.
            rgb = WebWingsRecipe.colour(chest);
            vc = buffer.getBuffer(RenderType.entityTranslucent(SHEET));
            u0 = 0; u1 = 1; v0 = 0; v1 = 1;
        }
        ps.pushPose();
        // Follow the body part's position and rotation.
        ((PlayerModel<?>) getParentModel()).body.translateAndRotate(ps);
        // Mirrored pair.
        wing(vc, ps, light, rgb, 1);
        // s = -1 mirrors x, and u() then samples the other half of the texture region.
        wing(vc, ps, light, rgb, -1);
        ps.popPose();
    }
}
