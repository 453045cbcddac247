/*
 * Draws a suit stand block entity as an adult player body wearing whatever its slots hold.
 * render() sets the pose stack on the lower block, faces it the block's way and flips it into
 * model space, then draws in a fixed order: suit slices, a lantern uniform, plain armour, an
 * elytra, trinkets, a head item and two held items. The player, armour, wing and skull models are
 * baked once per renderer and reused on every call, so each pass sets the visibility of the parts
 * it needs before drawing. Hooks that expect a living entity get one reused armour stand, moved to
 * the block and dressed in the stack being drawn.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.SuitStandBlock;
import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.item.AiChipItem;
import com.galriria.supesmod.item.ArcReactorItem;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.item.KryptoniteRingItem;
import com.galriria.supesmod.item.QuantumSplicerItem;
import com.galriria.supesmod.item.SkinSuit;
import com.galriria.supesmod.item.StarkGlassesItem;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Renders the suit, armour and trinkets placed on a suit stand on a player-shaped body. */
public class SuitStandRenderer implements BlockEntityRenderer<SuitStandBlockEntity> {
    /**
     * The constructor bakes this location, so a definition from suitLayer() must be registered
     * under it or baking the stand's player model fails.
     */
    public static final ModelLayerLocation SUIT =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("galriria", "suit_stand"), "suit");

    /** The player mesh, baked under its own layer for the stand. */
    public static LayerDefinition suitLayer() {
        // Inflated so the suit renders over the body instead of clipping into it.
        return LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.25F), false), 64, 64);
    }

    /**
     * Wing texture, looked up in the default namespace rather than under "galriria".
     */
    private static final ResourceLocation WINGS =
            ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");

    /**
     * The order matches slot indices 0 to 3 of the block entity: render() pairs SLOTS[i] with
     * be.get(i).
     */
    private static final EquipmentSlot[] SLOTS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Player mesh inflated by 0.25, used for suit slices, the lantern uniform, trinket placement
     * and the chip badge.
     */
    private final PlayerModel<LivingEntity> suit;
    /**
     * Used only for leggings, which draw on the inner armour layer.
     */
    private final HumanoidModel<LivingEntity> inner;
    /**
     * Used for every other armour slot, and as the pose reference for the head item and both held
     * items.
     */
    private final HumanoidModel<LivingEntity> outer;
    /**
     * The wings model, drawn only by elytra().
     */
    private final ElytraModel<LivingEntity> wings;
    /**
     * One model per skull type; head() draws nothing for a type missing from this map.
     */
    private final Map<SkullBlock.Type, SkullModelBase> skulls;
    private final ItemInHandRenderer heldRenderer;
    /**
     * Created on first use and recreated when the level changes; see wearer().
     */
    private ArmorStand body;
    /**
     * A fixed tint passed to the hand-ring helper for the kryptonite ring, not taken from the
     * stack.
     */
    private static final int KRYPTONITE = 0x7CE24A;

    /**
     * Bakes every model once, so the visibility flags set by later passes carry over between draws
     * until the next pass resets them.
     */
    public SuitStandRenderer(BlockEntityRendererProvider.Context context) {
        suit = new PlayerModel<>(context.bakeLayer(SUIT), false);
        inner = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
        outer = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
        wings = new ElytraModel<>(context.bakeLayer(ModelLayers.ELYTRA));
        skulls = SkullBlockRenderer.createSkullRenderers(context.getModelSet());
        heldRenderer = context.getEntityRenderer().getItemInHandRenderer();

        // The stand is always drawn at adult size.
        suit.young = false;
        inner.young = false;
        outer.young = false;
        wings.young = false;
    }

    @Override
    public void render(SuitStandBlockEntity be, float partialTick, PoseStack ps,
            MultiBufferSource buffer, int light, int overlay) {
        // The stand is someone else's body, so the first-person hide must not
        // touch it.
        PowerSkinLayer.notOwnBody();
        // Read before the pose is pushed; the upper and lower halves carry the same FACING, so
        // both render the same way.
        Direction facing = be.getBlockState().getValue(SuitStandBlock.FACING);
        ps.pushPose();

        // Stand on the lower block, centred, turned to the block's facing and
        // flipped into model space.
        if (be.getBlockState().getValue(SuitStandBlock.HALF) == DoubleBlockHalf.UPPER) ps.translate(0, -1, 0);
        ps.translate(0.5, 0.0, 0.5);
        // For a stand facing south (yaw 0) this turns 180 degrees; for one facing east (yaw 270)
        // it turns -90.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        // Model parts are built with Y pointing down, so flipping Y and X here lets them draw
        // upright while keeping the facing set just above.
        ps.scale(-1.0F, -1.0F, 1.0F);
        // In the flipped space a negative Y lifts the model, raising its 1.5-block pivot so the
        // feet rest on the block.
        ps.translate(0, -1.501, 0);

        // The legs are dressed from the legs slot, falling back to the feet slot.
        suit(SuitPart.HEAD,  be.get(0),                        ps, buffer, light, lamp(be));
        // Slot 1 dresses the torso and arms; only suit() reads the part, so ordinary chest armour
        // here draws nothing.
        suit(SuitPart.CHEST, be.get(1),                        ps, buffer, light, lamp(be));
        // If slot 2 holds no suit, slot 3 is tried, so a suit in the feet slot still dresses the
        // legs.
        suit(SuitPart.LEGS,  be.get(2).getItem() instanceof SkinSuit ? be.get(2) : be.get(3), ps, buffer, light, lamp(be));
        // Drawn after the suit slices, so it paints over any suit torso and legs while the head
        // keeps the suit's look.
        ring(be, ps, buffer, light);

        // Each slot is filtered again inside armour(), which skips suit pieces and armour placed
        // in the wrong slot.
        for (int i = 0; i < SLOTS.length; i++) armour(be, SLOTS[i], be.get(i), ps, buffer, light, partialTick);
        // Reads the chest slot, as the wings are chest-slot gear.
        elytra(be, be.get(1), ps, buffer, light);
        trinkets(be, ps, buffer, light);
        head(be, be.get(0), ps, buffer, light);
        hands(be, ps, buffer, light);
        // Pops the pose pushed before the placement transforms, so the caller's stack comes back
        // unchanged.
        ps.popPose();
    }

    /** What part of the suit a slot dresses. */
    private enum SuitPart { HEAD, CHEST, LEGS }

    /** A ringed stand wears the lantern uniform of its ring's colour, without the head. */
    private void ring(SuitStandBlockEntity be, PoseStack ps, MultiBufferSource buffer, int light) {
        // ringed() decides whether the uniform shows; the ring stack is only read for its colour.
        if (!be.ringed()) return;
        String corps = be.ring().get(GalririaDataComponents.LANTERN_COLOR.get());
        // A ring with no or an empty colour id draws galriria:textures/entity/lantern/will.png.
        if (corps == null || corps.isEmpty()) corps = "will";
        // Every part is turned on first because earlier suit() passes leave only their own slice
        // visible.
        suit.setAllVisible(true);
        suit.head.visible = false;
        suit.hat.visible = false;
        ResourceLocation skin = ResourceLocation.fromNamespaceAndPath("galriria",
                "textures/entity/lantern/" + corps + ".png");
        // A colour of -1 sets every channel to full, so the skin draws untinted.
        suit.renderToBuffer(ps, buffer.getBuffer(RenderType.entityCutoutNoCull(skin)),
                light, OverlayTexture.NO_OVERLAY, -1);
    }

    /** The smaller things: splicer, glasses, gauntlet, reactor, rings and the
     *  chip badge, drawn with the same helpers as on a worn body. */
    private void trinkets(SuitStandBlockEntity be, PoseStack ps, MultiBufferSource buffer, int light) {
        // Each trinket is looked up by item class; an absent one comes back as an empty stack,
        // which the isEmpty checks below rely on.
        ItemStack glasses = be.trinket(StarkGlassesItem.class);
        ItemStack chip    = be.trinket(AiChipItem.class);
        ItemStack splicer = be.trinket(QuantumSplicerItem.class);
        ItemStack glove   = be.trinket(InfinityGauntletItem.class);
        ItemStack reactor = be.trinket(ArcReactorItem.class);
        ItemStack kryptonite = be.trinket(KryptoniteRingItem.class);
        ItemStack ring    = be.ring();

        if (!splicer.isEmpty()) PowerSkinLayer.renderSplicer(ps, buffer, suit, light);
        // The chip's data goes to the glasses only when the chip stack really is an AiChipItem;
        // otherwise the helper gets null.
        if (!glasses.isEmpty()) PowerSkinLayer.renderGlasses(ps, buffer, suit, light,
                chip.getItem() instanceof AiChipItem worn ? worn.chip() : null);
        if (!glove.isEmpty()) PowerSkinLayer.renderGauntletOn(ps, buffer, suit, light,
                InfinityGauntletItem.stones(glove));
        // The reactor only shows when the chest slot is empty.
        if (!reactor.isEmpty() && be.get(1).isEmpty()) PowerSkinLayer.renderReactorOn(ps, buffer, suit, reactor,
                ArcReactorItem.charge(reactor));
        // The ring is tinted by corps(), while the kryptonite ring uses the fixed KRYPTONITE tint;
        // with both present, both are drawn.
        if (!ring.isEmpty()) PowerSkinLayer.renderHandRing(ps, buffer, suit, corps(ring));
        if (!kryptonite.isEmpty()) PowerSkinLayer.renderHandRing(ps, buffer, suit,
                KRYPTONITE);
        // With glasses on, the chip is shown through them, so the badge is only
        // drawn without glasses.
        if (!chip.isEmpty() && glasses.isEmpty()) badge(be, chip, ps, buffer, light);
    }

    /** The ring's tint, from its lantern colour. */
    private static int corps(ItemStack ring) {
        // A missing id is treated as "will", the same default that ring() uses for the uniform
        // texture.
        String id = ring.get(GalririaDataComponents.LANTERN_COLOR.get());
        // An id that byId does not resolve falls back to the fixed tint in orElse.
        return LanternColor.byId(id == null ? "will" : id)
                .map(LanternColor::rgb).orElse(0x2FAE34);
    }

    /** The chip, drawn as a badge on the chest. */
    private void badge(SuitStandBlockEntity be, ItemStack stack, PoseStack ps, MultiBufferSource buffer, int light) {
        ps.pushPose();
        // Enters the torso part's pose so the badge follows the body; the offsets below are in
        // that part's space.
        suit.body.translateAndRotate(ps);
        ps.translate(0.0F, 0.22F, -0.17F);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F));
        // The negative Y and Z scales undo the model-space flip from render(), and with the 180
        // degree turn the item faces outward at 35% size.
        ps.scale(0.35F, -0.35F, -0.35F);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, ps, buffer, be.getLevel(), 0);
        ps.popPose();
    }

    /** The glow colour from the chip, scaled up to full brightness. */
    private static int lamp(SuitStandBlockEntity be) {
        // Unlike trinkets(), this colour is used whether or not glasses are worn.
        ItemStack chip = be.trinket(AiChipItem.class);
        // The chip colour's alpha byte is dropped; a missing chip or chip data falls back to the
        // fixed default.
        int colour = chip.getItem() instanceof AiChipItem item && item.chip() != null
                ? (item.chip().colour() & 0xFFFFFF) : 0x4FC8F0;
        float r = ((colour >> 16) & 0xFF) / 255.0F;
        float g = ((colour >> 8)  & 0xFF) / 255.0F;
        float b = ( colour        & 0xFF) / 255.0F;
        // Dividing by the brightest channel stretches it to 255 and keeps the ratios: 0x402010 has
        // peaks r = 64/255, giving r 255, g 127.5 rounded to 128, b 63.75 rounded to 64, so
        // 0xFFFF8040. The 0.001 floor keeps black from dividing by zero and leaves it 0xFF000000.
        float peak = Math.max(0.001F, Math.max(r, Math.max(g, b)));
        // Alpha is always forced to full, so the glow passes are never faded by the chip colour.
        return 0xFF000000 | (Math.round(r / peak * 255.0F) << 16)
                          | (Math.round(g / peak * 255.0F) << 8)
                          | Math.round(b / peak * 255.0F);
    }

    /**
     * Draws one slot's slice of a suit piece on the shared player mesh; stacks that are not
     * SkinSuit items, empty ones included, draw nothing.
     */
    private void suit(SuitPart part, ItemStack stack, PoseStack ps, MultiBufferSource buffer,
            int light, int lamp) {
        if (!(stack.getItem() instanceof SkinSuit piece)) return;

        // One full-body cutout pass, showing only the slice this slot wears.
        suit.setAllVisible(false);
        // Jacket, sleeves, pants and hat are the overlay layer of each part, so each slice turns
        // on both layers to match its body part.
        switch (part) {
            case HEAD -> { suit.head.visible = true; suit.hat.visible = true; }
            case CHEST -> {
                suit.body.visible = true; suit.jacket.visible = true;
                suit.rightArm.visible = true; suit.leftArm.visible = true;
                suit.rightSleeve.visible = true; suit.leftSleeve.visible = true;
            }
            case LEGS -> {
                suit.rightLeg.visible = true; suit.leftLeg.visible = true;
                suit.rightPants.visible = true; suit.leftPants.visible = true;
            }
        }

        // The skin as the piece's damage shows it.
        ResourceLocation skin = ClientSuitDamage.texture(null,
                ResourceLocation.fromNamespaceAndPath("galriria",
                        "textures/entity/suit/" + piece.skinId(stack) + ".png"),
                stack, piece.skinId(stack), piece instanceof IronSuitItem);
        // Only the visible slice is drawn even though the texture covers the whole body, so each
        // slot's piece can use a different skin.
        suit.renderToBuffer(ps, buffer.getBuffer(RenderType.entityCutoutNoCull(skin)),
                light, OverlayTexture.NO_OVERLAY, -1);
        // The cape, hanging still.
        if (part == SuitPart.CHEST) SuitCapeLayer.drawStill(ps, buffer, light, piece.skinId(stack), -1);

        // Iron pieces get a second texture named <skinId>_glow.png, drawn twice over the same
        // visible slice, through an emissive translucent pass and an eyes pass, both tinted by the
        // lamp colour.
        if (piece instanceof IronSuitItem) {
            ResourceLocation glow = ResourceLocation.fromNamespaceAndPath("galriria",
                    "textures/entity/suit/" + piece.skinId(stack) + "_glow.png");
            // The glow map at full brightness, tinted by the lamp colour.
            suit.renderToBuffer(ps, buffer.getBuffer(RenderType.entityTranslucentEmissive(glow)),
                    0xF000F0, OverlayTexture.NO_OVERLAY, lamp);
            suit.renderToBuffer(ps, buffer.getBuffer(RenderType.eyes(glow)),
                    0xF000F0, OverlayTexture.NO_OVERLAY, lamp);
        }
    }

    private void armour(SuitStandBlockEntity be, EquipmentSlot slot, ItemStack stack,
            PoseStack ps, MultiBufferSource buffer, int light, float partialTick) {
        // A suit piece is dressed by suit(), not here.
        if (stack.getItem() instanceof SkinSuit) return;
        // Armour whose own slot differs from the slot being drawn, such as a helmet in the chest
        // slot, is skipped here.
        if (!(stack.getItem() instanceof ArmorItem piece) || piece.getEquipmentSlot() != slot) return;

        boolean legs = slot == EquipmentSlot.LEGS;
        HumanoidModel<LivingEntity> humanoid = legs ? inner : outer;
        // Parts are cleared first because the shared model keeps the flags set by the previous
        // slot.
        humanoid.setAllVisible(false);
        switch (slot) {
            case HEAD -> { humanoid.head.visible = true; humanoid.hat.visible = true; }
            case CHEST -> { humanoid.body.visible = true; humanoid.rightArm.visible = true; humanoid.leftArm.visible = true; }
            case LEGS -> { humanoid.body.visible = true; humanoid.rightLeg.visible = true; humanoid.leftLeg.visible = true; }
            case FEET -> { humanoid.rightLeg.visible = true; humanoid.leftLeg.visible = true; }
            // SLOTS holds only the four armour slots, so other slots only return here if called
            // from elsewhere.
            default -> { return; }
        }

        // Hooks below take this entity, which now wears the stack in this slot.
        ArmorStand worn = wearer(be, slot, stack);
        IClientItemExtensions extensions = IClientItemExtensions.of(stack);

        // Custom armour models get the same setup as when worn.
        Model model = ClientHooks.getArmorModel(worn, stack, slot, humanoid);
        // The motion, age and look arguments are all zero, so animated models get a still pose;
        // only partialTick passes through.
        extensions.setupModelAnimations(worn, stack, slot, model, 0.0F, 0.0F, partialTick, 0.0F, 0.0F, 0.0F);

        ArmorMaterial material = piece.getMaterial().value();
        // The default dye colour is offered to each layer, and the extension returns the tint
        // actually used.
        int fallback = extensions.getDefaultDyeColor(stack);
        for (int i = 0; i < material.layers().size(); i++) {
            ArmorMaterial.Layer layer = material.layers().get(i);
            int tint = extensions.getArmorLayerTintColor(stack, worn, layer, i, fallback);
            // A tint of 0 skips that layer entirely, so a material's layers can be switched off
            // per stack.
            if (tint != 0) {
                model.renderToBuffer(ps, buffer.getBuffer(RenderType.armorCutoutNoCull(
                        ClientHooks.getArmorTexture(worn, stack, layer, legs, slot))),
                        light, OverlayTexture.NO_OVERLAY, tint);
            }
        }

        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim != null) {
            TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(Sheets.ARMOR_TRIMS_SHEET);
            var material2 = trim.outerTexture(piece.getMaterial());
            // Leggings take the inner trim texture to match their inner model; every other piece
            // takes the outer one.
            if (legs) material2 = trim.innerTexture(piece.getMaterial());
            TextureAtlasSprite sprite = atlas.getSprite(material2);
            // Wrapping the buffer maps the model's UVs into the trim sprite's area on the trims
            // atlas.
            VertexConsumer trimmed = sprite.wrap(
                    buffer.getBuffer(Sheets.armorTrimsSheet(trim.pattern().value().decal())));
            model.renderToBuffer(ps, trimmed, light, OverlayTexture.NO_OVERLAY);
        }

        // The glint is drawn as a separate pass over the same model.
        if (stack.hasFoil()) {
            model.renderToBuffer(ps, buffer.getBuffer(RenderType.armorEntityGlint()),
                    light, OverlayTexture.NO_OVERLAY);
        }
    }

    private void elytra(SuitStandBlockEntity be, ItemStack stack, PoseStack ps,
            MultiBufferSource buffer, int light) {
        // The wearer is dressed before the empty check, so canElytraFly sees the stand wearing
        // this stack.
        ArmorStand worn = wearer(be, EquipmentSlot.CHEST, stack);
        if (stack.isEmpty() || !stack.canElytraFly(worn)) return;
        // Suit chests draw no wings here.
        if (stack.getItem() instanceof SkinSuit) return;

        ps.pushPose();
        // Sets the wings slightly behind the body, in the flipped model space.
        ps.translate(0.0F, 0.0F, 0.125F);
        wings.setupAnim(worn, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        VertexConsumer consumer = ItemRenderer.getArmorFoilBuffer(
                buffer, RenderType.armorCutoutNoCull(WINGS), stack.hasFoil());
        wings.renderToBuffer(ps, consumer, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    private void hands(SuitStandBlockEntity be, PoseStack ps, MultiBufferSource buffer, int light) {
        // Index 6 is the right hand and 7 the left; an empty hand is skipped.
        for (int i = 0; i < 2; i++) {
            ItemStack stack = be.get(6 + i);
            if (stack.isEmpty()) continue;
            boolean left = i == 1;

            ps.pushPose();
            (left ? outer.leftArm : outer.rightArm).translateAndRotate(ps);
            ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
            ps.mulPose(Axis.YP.rotationDegrees(180.0F));
            // The sideways offset is mirrored per hand: +1/16 for the right, -1/16 for the left.
            ps.translate((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
            Minecraft.getInstance().getItemRenderer().renderStatic(stack,
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                         : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    light, OverlayTexture.NO_OVERLAY, ps, buffer, be.getLevel(), 0);
            ps.popPose();
        }
    }

    private void head(SuitStandBlockEntity be, ItemStack stack, PoseStack ps,
            MultiBufferSource buffer, int light) {
        // Suit heads are drawn by suit(), and head armour below is drawn by armour(), so only
        // other items reach the drawing code.
        if (stack.isEmpty() || stack.getItem() instanceof SkinSuit) return;
        boolean skull = stack.getItem() instanceof BlockItem block
                && block.getBlock() instanceof AbstractSkullBlock;
        // Skull items are not armour, so this return only catches real head armour and leaves
        // skulls to the branch below.
        if (!skull && stack.getItem() instanceof ArmorItem piece && piece.getEquipmentSlot() == EquipmentSlot.HEAD) return;

        ps.pushPose();
        outer.head.translateAndRotate(ps);
        if (skull) {
            SkullBlock.Type type = ((AbstractSkullBlock) ((BlockItem) stack.getItem()).getBlock()).getType();
            SkullModelBase model = skulls.get(type);
            if (model != null) {
                // Scales the skull up and flips it back from model space; the translate centres
                // the one-block skull on the head.
                ps.scale(1.1875F, -1.1875F, -1.1875F);
                ps.translate(-0.5, 0.0, -0.5);
                // The profile picks a player skin for player heads; with no profile the type's
                // default render type is used.
                ResolvableProfile profile = stack.get(DataComponents.PROFILE);
                SkullBlockRenderer.renderSkull(null, 180.0F, 0.0F, ps, buffer, light, model,
                        SkullBlockRenderer.getRenderType(type, profile));
            }
        } else {
            // Non-skull items, such as blocks, draw through the held-item renderer in the HEAD
            // display context, lifted onto the head.
            ps.translate(0.0F, -0.25F, 0.0F);
            ps.mulPose(Axis.YP.rotationDegrees(180.0F));
            ps.scale(0.625F, -0.625F, -0.625F);
            heldRenderer.renderItem(wearer(be, EquipmentSlot.HEAD, stack), stack,
                    ItemDisplayContext.HEAD, false, ps, buffer, light);
        }
        ps.popPose();
    }

    /** A reused armour stand at the block, wearing the stack, for hooks that
     *  need an entity. */
    private ArmorStand wearer(SuitStandBlockEntity be, EquipmentSlot slot, ItemStack stack) {
        Level level = be.getLevel();
        // One stand serves every call and is rebuilt only when the level differs, so it never
        // points at an unloaded level.
        if (body == null || body.level() != level) body = new ArmorStand(level, 0.0, 0.0, 0.0);
        // Moved to the block centre on each call, so position-based hooks see the stand being
        // drawn.
        body.setPos(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY(), be.getBlockPos().getZ() + 0.5);
        // Only this slot is overwritten; the other slots keep whatever earlier calls put there.
        body.setItemSlot(slot, stack);
        return body;
    }

    @Override
    public boolean shouldRenderOffScreen(SuitStandBlockEntity be) { return true; }

    @Override
    public int getViewDistance() { return 96; }

    @Override
    public AABB getRenderBoundingBox(SuitStandBlockEntity be) {
        // For a stand at (0,0,0) this gives the box (-1,0,-1) to (2,3.5,2), wide enough for held
        // items and wings.
        return new AABB(be.getBlockPos()).inflate(1.0, 0.0, 1.0).expandTowards(0, 2.5, 0);
    }
}
