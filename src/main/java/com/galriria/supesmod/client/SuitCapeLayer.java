/*
 * Draws suit capes on players and on still figures. capeTexture decides which skins have a cape
 * and builds the sheet path from the skin id. render reads the chest suit, follows the body part
 * and widens the swing with walking speed, while drawStill uses the rest angle alone. Both go
 * through draw, which bakes the single shared cape box on first use and picks the translucent or
 * cutout type from the alpha.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.SuitAlt;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The cape of a caped suit: on a wearer it hangs from the shoulders and swings back with the
 * pace; on stands and cradles it hangs still. Capes are 64x32 sheets in the usual cape layout.
 */
public class SuitCapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Degrees the cape stands off the back at rest. */
    private static final float REST = 6F;
    /** Degrees the cape swings back more at a full run. */
    private static final float SWING = 45F;

    /** The cape's one box, baked on first use. */
    private static ModelPart cape;

    public SuitCapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** The cape sheet of a suit skin, or null for a suit without a cape. */
    public static @Nullable ResourceLocation capeTexture(String skinId) {
        // An alternate skin id resolves to its hero through SuitAlt.
        SuitAlt alt = SuitAlt.byId(skinId);
        HeroSuit hero = alt != null ? alt.hero() : null;
        // A base suit's id names its hero directly. A match here overrides the alternate lookup,
        // and an id that matches nothing leaves hero null, so the check below returns null.
        for (HeroSuit h : HeroSuit.values()) if (h.id().equals(skinId)) hero = h;
        // Superman's, Supergirl's and Batman's suits, alternates included, wear capes.
        if (hero != HeroSuit.SUPERMAN && hero != HeroSuit.SUPERGIRL && hero != HeroSuit.BATMAN) return null;
        // For example, galriria:textures/entity/suit/batman_66_cape.png.
        return ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/suit/" + skinId + "_cape.png");
    }

    /**
     * The cape hanging still from a figure's shoulders, in the figure's model frame. An alpha
     * below full draws it translucent, for figures that fade in.
     */
    public static void drawStill(PoseStack ps, MultiBufferSource buffers, int light, String skinId, int argb) {
        ResourceLocation texture = capeTexture(skinId);
        // A skin without a cape draws nothing.
        if (texture == null) return;
        ps.pushPose();
        draw(ps, buffers, light, texture, REST, argb);
        ps.popPose();
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float age,
                       float netHeadYaw, float headPitch) {
        // An invisible player shows no cape.
        if (player.isInvisible()) return;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Only a hero suit worn in the chest slot can bring a cape.
        if (!(chest.getItem() instanceof HeroSuitItem suit)) return;
        // A gliding Batman spreads the cape as wings; WebWingsLayer draws that.
        if (player.isFallFlying() && HeroSuitItem.capeGlider(chest)) return;
        ResourceLocation texture = capeTexture(suit.skinId(chest));
        if (texture == null) return;
        ps.pushPose();
        // Riding on the body keeps the cape on the back through a crouch or a lean.
        getParentModel().body.translateAndRotate(ps);
        // Walking speed, clamped to 0..1, scales the extra swing. At 0.5 the cape stands 6 + 45 *
        // 0.5 = 28.5 degrees off the back.
        float pace = Mth.clamp(player.walkAnimation.speed(partialTick), 0F, 1F);
        // Opaque white leaves the texture's colours as they are and selects the cutout type.
        draw(ps, buffers, light, texture, REST + SWING * pace, 0xFFFFFFFF);
        ps.popPose();
    }

    /** The cape two pixels behind the frame's origin, swung back by the given degrees. */
    private static void draw(PoseStack ps, MultiBufferSource buffers, int light, ResourceLocation texture,
                             float swing, int argb) {
        // The box is built once into a static field and shared by every layer and every still
        // figure.
        if (cape == null) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("cape",
                    CubeListBuilder.create().texOffs(0, 0).addBox(-5F, 0F, -1F, 10F, 16F, 1F), PartPose.ZERO);
            // A 10x16x1 box mapped on a 64x32 sheet. Its top edge lies at the origin, so the cape
            // hangs down from there.
            cape = LayerDefinition.create(mesh, 64, 32).bakeRoot().getChild("cape");
        }
        // 0.125 block is two of sixteen model pixels. The shift comes before the swing, so the
        // cape pivots at its top edge behind the back.
        ps.translate(0F, 0F, 0.125F);
        // A positive turn about x lifts the cape's hem away from the back.
        ps.mulPose(Axis.XP.rotationDegrees(swing));
        // The half turn shows the sheet's front face outward, as worn capes are drawn.
        ps.mulPose(Axis.YP.rotationDegrees(180F));
        // The top byte of argb is the alpha, and the unsigned shift keeps 0xFF from reading as -1.
        // Full alpha, as in 0xFFFFFFFF, uses cutout without culling, while 0x80FFFFFF is drawn
        // translucent.
        RenderType type = (argb >>> 24) < 0xFF ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
        cape.render(ps, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY, argb);
    }
}
