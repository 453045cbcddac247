/*
 * Runs after the player model each frame and draws every power and gear effect in a fixed order,
 * from suits through forms, symbiote, Ghost Rider, other powers' renderers, cowling, auras and
 * claws to trinkets. Most skins go through one shared inflated mesh, skin, whose pose is copied
 * from the parent model at the start of render and whose part visibility each step sets just
 * before it draws. The static ownBody flag is written at the start of every render and read by
 * renderGlasses, so its value is whatever the most recent body left. TORCH_LIT and TORCH_OFF keep
 * per-entity state across frames for torchChange.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.AiChip;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.ArcReactorItem;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.item.KryptoniteRingItem;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.item.QuantumSplicerItem;
import com.galriria.supesmod.item.SkinSuit;
import com.galriria.supesmod.item.StarkGlassesItem;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.OneForAllWielder;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.RaimiSuit;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a player's powers and gear put on the body: the suits' skins and lights, the forms'
 * replacement skins as they take and leave the body, the Ghost Rider's burn, the symbiote's
 * strands and tendrils, the per-power overlays, claws in third person, and the worn trinkets.
 *
 * <p>Skins go on a copy of the player mesh inflated by a quarter pixel, posed like the player,
 * so they sit over the body instead of fighting it. The trinket helpers are static so the suit
 * stand can dress its figure with them.
 */
public class PowerSkinLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Used wherever geometry takes its colour from the vertex tint alone: trinket boxes, rings,
     * the reactor disc and the aura glows.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    /**
     * Texture for the Ghost Rider's flame sheets, which are its only user.
     */
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");
    /**
     * Plain RGB with no alpha; drawRing adds the alpha when it builds the colour.
     */
    private static final int KRYPTONITE = 0x7CE24A;
    /** The Ghost Rider's char, and the embers under it. */
    private static final int CHAR = 0x2A1A12, EMBER = 0xFF6A10;
    /** The stones' colours, in socket order: space, mind, reality, power, time, soul. */
    private static final int[] STONES = {0x2F6BFF, 0xFFD02A, 0xE0202A, 0x9A28E8, 0x2AD060, 0xFF8A1E};
    /** Suit lights this worn start to fail. */
    private static final float FAILING = 0.5F;

    /**
     * True while the body drawn is the camera's own, seen from its eyes; head gear would fill the
     * view then, so it is left off. Every body this layer draws sets it.
     */
    private static boolean ownBody;

    /** The Human Torch's flame-on, per entity: lit last seen, and when an unlit change began. */
    private static final Set<Integer> TORCH_LIT = ConcurrentHashMap.newKeySet();
    /**
     * Game time at which each entity's flame went out. An entry exists only while a reverse is
     * running: it is removed when the reverse ends or the entity lights again.
     */
    private static final Map<Integer, Long> TORCH_OFF = new ConcurrentHashMap<>();

    /** The inflated player mesh the skins are drawn on. */
    private final PlayerModel<AbstractClientPlayer> skin;

    /**
     * The skin mesh is baked once per layer and reused for every player this layer draws; render
     * overwrites its pose, and each step overwrites its visibility.
     */
    public PowerSkinLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                          EntityModelSet models) {
        super(parent);
        // The suit stand's mesh: wide arms, inflated by 0.25.
        this.skin = new PlayerModel<>(models.bakeLayer(SuitStandRenderer.SUIT), false);
    }

    /** For bodies that are never the camera's own, such as a stand's figure. */
    public static void notOwnBody() {
        // Needed because ownBody keeps whatever the last render set; a figure drawn right after
        // the camera's own body would otherwise have its glasses left off.
        ownBody = false;
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float age,
                       float netHeadYaw, float headPitch) {
        Minecraft mc = Minecraft.getInstance();
        // Set before the invisibility return, so the flag always matches the most recent body
        // passed in, drawn or not. While any screen is open the body never counts as the camera's
        // own, so glasses still show in previews.
        ownBody = FirstPersonHands.own(player) && mc.screen == null;
        // An invisible player gets none of these effects, trinkets and claws included.
        if (player.isInvisible()) return;
        PlayerModel<AbstractClientPlayer> m = getParentModel();
        // The skin mesh takes the player's pose, overlays included.
        m.copyPropertiesTo(skin);
        // Each overlay part takes its base part's transform, so a skin's outer layer lines up with
        // the limb under it.
        skin.jacket.copyFrom(skin.body);
        skin.rightSleeve.copyFrom(skin.rightArm);
        skin.leftSleeve.copyFrom(skin.leftArm);
        skin.rightPants.copyFrom(skin.rightLeg);
        skin.leftPants.copyFrom(skin.leftLeg);

        // Each step that draws on skin sets its visibility first, so no step depends on what the
        // step before it left visible.
        suits(ps, buffers, light, player, partialTick, age);
        forms(ps, buffers, light, player, partialTick);
        symbiote(ps, buffers, light, player, m, partialTick, age);
        ghostRider(ps, buffers, light, player, m, age);
        // These renderers get the parent model m rather than the inflated skin, so they work on
        // the player's real proportions.
        ClientSandman.render(ps, buffers, m, player, light, age);
        ClientOsmosian.render(ps, buffers, m, player, light);
        ClientCellRegen.overlay(ps, buffers, m, player, light);
        ClientAfoFx.layer(ps, buffers, m, player, age);
        cowl(ps, buffers, m, player, age);
        auras(ps, buffers, player, age);
        claws(ps, buffers, light, player, m, partialTick);
        trinkets(ps, buffers, light, player, m);
    }

    // ---------------------------------------------------------------- suits ---

    /**
     * Each worn suit piece dresses its slice of the body, as on the stand, in its skin worn down
     * by damage. A suit-up fades the pieces in, and the Mark 5 shows each piece once its fold is
     * done. Iron suits light up in their wearer's light colour.
     */
    private void suits(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float partialTick, float age) {
        int id = player.getId();
        // As with armour, a worn form hides the suit, unless the Raimi suit keeps the symbiote off.
        if (!RaimiSuit.suppressesSymbioteSkin(player)) {
            // One active form is enough to end the method before anything is drawn, suit lights
            // included.
            for (ClientFormStates.Form f : ClientFormStates.all(id)) if (f.active()) return;
        }
        // The Mark 5 folds on instead of fading.
        boolean folds = SuitUpEffect.folds(player);
        // A folding suit is drawn at full opacity, and its pieces are revealed one by one at the
        // fold check below; any other suit takes its fade fraction, from 0 to 1.
        float seated = folds ? 1F : SuitUpEffect.seated(player, partialTick);
        // With nothing seated yet, neither skins nor lights are drawn.
        if (seated <= 0F) return;
        // FEET has no slot of its own here: it is read only as the legs' fallback, so boots alone
        // dress the legs slice, and leggings win when both are suits.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS};
        for (EquipmentSlot slot : slots) {
            ItemStack stack = player.getItemBySlot(slot);
            // The legs are dressed from the legs slot, falling back to the boots.
            if (slot == EquipmentSlot.LEGS && !(stack.getItem() instanceof SkinSuit)) {
                stack = player.getItemBySlot(EquipmentSlot.FEET);
            }
            if (!(stack.getItem() instanceof SkinSuit piece)) continue;
            // During a fold, each piece stays hidden until its own progress reaches 1; outside a
            // fold, or for a fading suit, this check never skips.
            if (folds && MarkFiveAssembly.folding(id) && MarkFiveAssembly.piece(id, slot, partialTick) < 1F) continue;
            boolean plate = piece instanceof IronSuitItem;
            // For a skin id s, the path is textures/entity/suit/s.png; ClientSuitDamage.texture
            // gets that path, the stack, the id and whether the piece is plate, and returns the
            // texture actually drawn.
            ResourceLocation texture = ClientSuitDamage.texture(player, ResourceLocation.fromNamespaceAndPath(
                    "galriria", "textures/entity/suit/" + piece.skinId(stack) + ".png"),
                    stack, piece.skinId(stack), plate);
            // Each slot shows only its own slice, so a helmet alone never paints the body.
            show(slot == EquipmentSlot.HEAD, slot == EquipmentSlot.CHEST, slot == EquipmentSlot.LEGS);
            // seated 0.5 gives alpha 128, which draw renders translucent; only 255 takes the
            // cutout path.
            draw(ps, buffers, light, texture, Math.round(seated * 255));
            // The helmet's eyes stay dark until the faceplate is down.
            if (!plate || (slot == EquipmentSlot.HEAD && MarkFiveAssembly.faceOpen(id, partialTick))) continue;
            // A badly worn suit's lights dim and stutter.
            float wear = ClientSuitDamage.worn(stack);
            // Wear dims the lights by up to 40 percent: with seated 1, wear 0.5 gives 0.8 and wear
            // 1 gives 0.6.
            float lit = seated * (1F - 0.4F * wear);
            // Past FAILING, the lights drop to 30 percent whenever the sine is above 0.6; the
            // entity id offsets the phase, so worn suits on different players don't flicker in
            // step.
            if (wear > FAILING && Mth.sin(age * 1.7F + id) > 0.6F) lit *= 0.3F;
            ResourceLocation glow = ResourceLocation.fromNamespaceAndPath("galriria",
                    "textures/entity/suit/" + piece.skinId(stack) + "_glow.png");
            // The glow is drawn full bright and tinted with the wearer's light colour, so it shows
            // in the dark; it uses the same slice that show set for this slot.
            skin.renderToBuffer(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(glow)),
                    FxGeometry.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, FxGeometry.argb(lit, IronMan.light(player)));
        }
    }

    // ---------------------------------------------------------------- forms ---

    /**
     * The forms' replacement skins, fading in while a form takes the body; a lantern's mask from
     * its uniform, shifted as its wearer set it; a lantern uniform fading out once the ring is
     * off; and a symbiote peeling off once let go.
     */
    private void forms(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float partialTick) {
        int id = player.getId();
        // One alpha is shared by every form: the change progress clamped to 0..1 and scaled, so
        // 0.3 gives 77, and any value past 1 is opaque.
        int alpha = Math.round(Mth.clamp(ClientTransformAnim.get(id), 0F, 1F) * 255);
        boolean head = ClientFormStates.replacementCoversHead(id);
        for (ClientFormStates.Form f : ClientFormStates.all(id)) {
            ResourceLocation texture = ClientFormStates.replacementSkinFor(f, player).orElse(null);
            // A form without a replacement skin, or a change not yet visible, draws nothing here.
            if (texture == null || alpha <= 0) continue;
            // Body and legs always show; the head shows only when the form's skin covers it.
            show(head, true, true);
            draw(ps, buffers, light, texture, alpha);
            // The mask is drawn after the uniform with only the hat layer visible, so it lands on
            // the already drawn face.
            if (f.power() == Power.LANTERN && ClientFormStates.replacementMasksFace(id)) {
                skin.setAllVisible(false);
                skin.hat.visible = true;
                draw(ps, buffers, light, MaskShift.of(texture, ClientFormStates.lanternMaskShift(id)), alpha);
            }
        }
        // ringDown is the uniform's remaining fraction once the ring is off, and corps names
        // textures/entity/lantern/<corps>.png; both must be set for the fade-out to draw.
        float down = ClientTransformAnim.ringDown(id);
        String corps = ClientTransformAnim.ringDownCorps(id);
        if (down > 0F && corps != null) {
            // The head is left bare while the uniform fades out.
            show(false, true, true);
            draw(ps, buffers, light, ResourceLocation.fromNamespaceAndPath("galriria",
                    "textures/entity/lantern/" + corps + ".png"), Math.round(down * 255));
        }
        float peel = ClientSuitRetract.remaining(id, partialTick);
        if (peel > 0F) {
            ResourceLocation symbiote = ClientFormStates.symbioteSkin(id, player).orElse(null);
            if (symbiote != null) {
                // The peeling symbiote covers the whole body, head included, at the alpha of its
                // remaining fraction.
                show(true, true, true);
                draw(ps, buffers, light, symbiote, Math.round(peel * 255));
            }
        }
    }

    /** Shows the skin mesh's slices: head and hat; body, arms and their overlays; legs and pants. */
    private void show(boolean head, boolean body, boolean legs) {
        // Every part is reset first, so nothing the previous draw showed stays visible.
        skin.setAllVisible(false);
        skin.head.visible = skin.hat.visible = head;
        skin.body.visible = skin.jacket.visible = body;
        skin.rightArm.visible = skin.leftArm.visible = body;
        skin.rightSleeve.visible = skin.leftSleeve.visible = body;
        skin.rightLeg.visible = skin.leftLeg.visible = legs;
        skin.rightPants.visible = skin.leftPants.visible = legs;
    }

    /** The skin mesh's visible parts in one texture; below full alpha it is drawn translucent. */
    private void draw(PoseStack ps, MultiBufferSource buffers, int light, ResourceLocation texture, int alpha) {
        // Full alpha takes the cutout type; anything less takes the translucent type.
        RenderType type = alpha >= 255 ? RenderType.entityCutoutNoCull(texture) : RenderType.entityTranslucent(texture);
        // Alpha is clamped to 0..255 before it fills the colour's top byte, so it can't spill into
        // the RGB bits; the RGB stays white, which leaves the texture's own colours. For example,
        // alpha 128 gives 0x80FFFFFF.
        skin.renderToBuffer(ps, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY,
                (Math.max(0, Math.min(255, alpha)) << 24) | 0xFFFFFF);
    }

    // ------------------------------------------------------------- symbiote ---

    /** Strands weaving over the body while a symbiote takes it, its tendrils, and its bulwark. */
    private static void symbiote(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                 PlayerModel<AbstractClientPlayer> m, float partialTick, float age) {
        int id = player.getId();
        int colour = SymbioteLimbRenderer.colourOf(player);
        // The strands and the tendrils share one cutout buffer on SymbioteLimbRenderer.SLIME,
        // tinted with the symbiote's colour.
        RenderType slime = RenderType.entityCutoutNoCull(SymbioteLimbRenderer.SLIME);
        ClientFormStates.Form form = ClientFormStates.get(id).orElse(null);
        float change = ClientTransformAnim.get(id);
        // Strands are woven only while the change is below 1, and they stop once it completes.
        if (form != null && form.power() == Power.SYMBIOTE && form.active() && change < 1F) {
            SymbioteLimbRenderer.weave(ps, buffers.getBuffer(slime), light, m, colour, change, age);
        }
        float emerge = ClientTendrils.emerge(id, partialTick);
        // Tendrils still shrinking back after being called in are drawn too.
        if (ClientTendrils.out(id) || emerge > 0.001F) {
            // strikeSide turns the struck entity's id into a value from -1 to 1 for the side the
            // strike leans to.
            SymbioteLimbRenderer.tendrils(ps, buffers.getBuffer(slime), light, m, colour, age,
                    ClientTendrils.pushProgress(id, partialTick), ClientTendrils.strikeProgress(id, partialTick),
                    strikeSide(player, ClientTendrils.struckAt(id)), player.onGround(), emerge,
                    ClientTendrils.pushIsStep(id));
        }
        // The bulwark is kept shown by the server's effect 109; other 1 means it is raised.
        ClientActionFx.Fx bulwark = ClientActionFx.get(id, ActionFx.SY_BULWARK);
        if (bulwark != null) ClientSymbioteFx.bulwark(ps, buffers, m, player, light, age, bulwark.other() == 1);
    }

    /** Which side a struck target is on: 1 on the body's left, -1 on its right, 0 for none. */
    private static float strikeSide(Player player, int targetId) {
        // A negative id means no target; an id the level can't find also gives 0.
        Entity target = targetId < 0 ? null : player.level().getEntity(targetId);
        if (target == null) return 0F;
        Vec3 to = target.position().subtract(player.position());
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        // A target straight above or below has no horizontal direction, so it counts as neither
        // side.
        if (flat < 1.0E-4) return 0F;
        // Facing yaw 0 is facing south, whose left is east: the left is (cos yaw, sin yaw).
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        // The horizontal offset divided by its length, dotted with the left vector, gives the
        // sideways share. With yaw 0, left is (1, 0), so a target 3 east and 4 south gives 3/5 =
        // 0.6, toward the left. The clamp holds the result within -1..1 against rounding.
        return (float) Mth.clamp((to.x * Mth.cos(yaw) + to.z * Mth.sin(yaw)) / flat, -1.0, 1.0);
    }

    // ---------------------------------------------------------- ghost rider ---

    /**
     * The Ghost Rider's change: each part chars on its own clock over glowing embers, and once the
     * skull is out the head burns, the flames flaring as it breaks free.
     */
    private void ghostRider(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            PlayerModel<AbstractClientPlayer> m, float age) {
        int id = player.getId();
        ClientFormStates.Form form = ClientFormStates.get(id).orElse(null);
        // Only an active Ghost Rider form draws anything here.
        if (form == null || form.power() != Power.GHOST_RIDER || !form.active()) return;
        float p = ClientTransformAnim.get(id);
        // The char and the embers are drawn with the player's own skin texture, tinted dark or
        // orange.
        ResourceLocation own = player.getSkin().texture();
        if (p < 1F) {
            // Part order follows charredPart: head, body, right arm, left arm, right leg, left leg.
            ModelPart[] parts = {skin.head, skin.body, skin.rightArm, skin.leftArm, skin.rightLeg, skin.leftLeg};
            // Every part is made visible because the ember pass below renders the whole mesh; the
            // char pass renders part by part.
            skin.setAllVisible(true);
            VertexConsumer ash = buffers.getBuffer(RenderType.entityTranslucent(own));
            for (int i = 0; i < parts.length; i++) {
                // Each part takes its own char amount from charredPart; parts under 0.01 are
                // skipped as not visible.
                float c = ClientGhostRiderAnim.charredPart(p, i);
                // A part's char alpha is 0.9 times its amount: a part half charred is drawn in
                // CHAR at 0.45.
                if (c > 0.01F) parts[i].render(ps, ash, light, OverlayTexture.NO_OVERLAY, FxGeometry.argb(0.9F * c, CHAR));
            }
            // The embers flicker under the char and die down as the change ends.
            float flicker = 0.7F + 0.3F * Mth.sin(age * 1.3F);
            // The ember alpha is 0.4 × charred × (1 − p) × flicker, so it reaches zero as p
            // reaches 1. With charred 1, p 0.5 and flicker 1, that is 0.2; the flicker itself
            // swings between 0.4 and 1.
            skin.renderToBuffer(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(own)), FxGeometry.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, FxGeometry.argb(0.4F * ClientGhostRiderAnim.charred(p) * (1F - p) * flicker, EMBER));
        }
        // The burning head is drawn whenever skullShown holds for this progress, whether or not
        // the char stage above ran.
        if (!ClientGhostRiderAnim.skullShown(p)) return;
        // The player's head is hidden once the skull is out; the burnt skull stands in for it.
        skin.head.visible = true;
        // Drawn opaque, with a full-alpha CHAR tint over the player's skin texture.
        skin.head.render(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(own)), light, OverlayTexture.NO_OVERLAY,
                0xFF000000 | CHAR);
        ps.pushPose();
        // The flames go into the parent model's head space, so they turn with the real head and
        // not with the inflated mesh.
        m.head.translateAndRotate(ps);
        // The flame height is 0.55 × fireScale, pulsing between 90 and 100 percent; with fireScale
        // 1 it runs from about 0.5 to 0.55 of a block.
        float size = 0.55F * ClientGhostRiderAnim.fireScale(p) * (0.9F + 0.1F * Mth.sin(age * 2.3F));
        VertexConsumer fire = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
        // Two crossed sheets of flame rising off the crown (model y points down).
        for (int sheet = 0; sheet < 2; sheet++) {
            // Rotations build up inside the pushed pose: sheet 0 turns 0°, sheet 1 turns a further
            // 90°, which crosses the two.
            ps.mulPose(Axis.YP.rotationDegrees(90F * sheet));
            PoseStack.Pose pose = ps.last();
            // The base is 0.3 block up from the head's pivot, and the tip is size further up,
            // since y is negative upward; size 0.55 gives a half-width w of 0.275 and a tip of
            // -0.85.
            float w = size * 0.5F, base = -0.3F, tip = base - size;
            // The base corners are EMBER at 0.9 and the tip corners a paler yellow at 0.5, so each
            // sheet fades toward its tip; v runs from 1 at the base to 0 at the tip.
            FxGeometry.vertex(fire, pose, new Vec3(-w, base, 0), 0F, 1F, FxGeometry.argb(0.9F, EMBER));
            FxGeometry.vertex(fire, pose, new Vec3(-w, tip, 0), 0F, 0F, FxGeometry.argb(0.5F, 0xFFC040));
            FxGeometry.vertex(fire, pose, new Vec3(w, tip, 0), 1F, 0F, FxGeometry.argb(0.5F, 0xFFC040));
            FxGeometry.vertex(fire, pose, new Vec3(w, base, 0), 1F, 1F, FxGeometry.argb(0.9F, EMBER));
        }
        // Popping undoes the head transform and both sheet turns before the next step.
        ps.popPose();
    }

    // -------------------------------------------------------------- overlays ---

    /**
     * One For All's Full Cowling: green arcs for the Ninth, the wielder's own colour for the
     * others, stronger with the output.
     */
    private static void cowl(PoseStack ps, MultiBufferSource buffers, PlayerModel<AbstractClientPlayer> m,
                             AbstractClientPlayer player, float age) {
        for (ClientFormStates.Form f : ClientFormStates.all(player.getId())) {
            if (f.power() != Power.ONE_FOR_ALL || !f.active()) continue;
            // Output is a percentage: 60 gives 0.6, and anything over 100 is capped at 1.
            float o = Mth.clamp(f.output() / 100F, 0F, 1F);
            // This returns rather than continuing: zero output ends the search, even if another
            // One For All form follows.
            if (o <= 0F) return;
            if (OneForAllWielder.isNinth(f.variant())) {
                ClientCowlFx.render(ps, buffers, m, player, age, o);
            } else {
                // A variant with no match falls back to EIGHTH's colour, and the alpha byte is
                // dropped before mixing.
                int c = OneForAllWielder.byId(f.variant()).orElse(OneForAllWielder.EIGHTH).displayColor() & 0xFFFFFF;
                // Three shades come from the one colour: a mix with black at 0.5, the colour
                // itself, and toWhite at 0.85.
                ClientCowlFx.renderTinted(ps, buffers, m, player, age, o,
                        FxGeometry.mix(c, 0x000000, 0.5F), c, FxGeometry.toWhite(c, 0.85F));
            }
            // Only the first active One For All form is ever drawn.
            return;
        }
    }

    /**
     * Glows over the whole body: the Time Stone's green on whoever stops time, and a vibrating
     * speedster's blurred echoes, gold or, when negative, red.
     */
    private void auras(PoseStack ps, MultiBufferSource buffers, AbstractClientPlayer player, float age) {
        int id = player.getId();
        boolean stopper = ClientTimeStone.active(id), shaking = ClientVibration.on(id);
        if (!stopper && !shaking) return;
        // Both glows cover the whole body, so every part is shown.
        skin.setAllVisible(true);
        // Both auras share one emissive buffer on WHITE, and each draw sets its own tint.
        VertexConsumer glow = buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        if (stopper) {
            // The Time Stone glow's alpha swings from 0.12 to 0.32 on a slow sine.
            skin.renderToBuffer(ps, glow, FxGeometry.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    FxGeometry.argb(0.22F + 0.1F * Mth.sin(age * 0.3F), 0x3CFF8A));
        }
        if (shaking) {
            int c = ClientVibration.negative(id) ? 0xE02810 : 0xFFC02A;
            // Two echoes: echo 2 moves at twice the frequency with half the alpha, 0.15 against
            // 0.3, and each is offset up to 0.06 block sideways.
            for (int echo = 1; echo <= 2; echo++) {
                // Each echo pushes its own pose, so the offsets don't add up across echoes.
                ps.pushPose();
                ps.translate(0.06F * Mth.sin(age * 5.1F * echo), 0F, 0.06F * Mth.cos(age * 4.3F * echo));
                skin.renderToBuffer(ps, glow, FxGeometry.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, FxGeometry.argb(0.3F / echo, c));
                ps.popPose();
            }
        }
    }

    /**
     * The claws in third person, on the posed arms; the player's own first-person arm gets them
     * from {@link ClawsRenderer}. The local player's claws are metal once the server has said so.
     */
    private static void claws(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              PlayerModel<AbstractClientPlayer> m, float partialTick) {
        // Claws that are retracting keep drawing until shown falls to 0.001.
        if (!ClawsRenderer.out(player) && ClawsRenderer.shown(player, partialTick) <= 0.001F) return;
        // The adamantium check applies only to the local player; every other player uses
        // ClawsRenderer.texture.
        ResourceLocation texture = player == Minecraft.getInstance().player && ClientWolverine.adamantium()
                ? ClawsRenderer.ADAMANTIUM : ClawsRenderer.texture(player);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The middle and outer extension amounts are read once and used for both hands.
        float middle = ClawsRenderer.middleOut(player, partialTick);
        float outer = ClawsRenderer.outerOut(player, partialTick);
        for (HumanoidArm arm : HumanoidArm.values()) {
            // A single claw shows on the main arm only.
            if (ClawsRenderer.single(player) && arm != player.getMainArm()) continue;
            boolean left = arm == HumanoidArm.LEFT;
            ps.pushPose();
            (left ? m.leftArm : m.rightArm).translateAndRotate(ps);
            // hand works in the arm's space, and the left flag tells it which hand it is placing.
            ClawsRenderer.hand(ps, vc, light, left, middle, outer);
            ps.popPose();
        }
    }

    // ------------------------------------------------------------- trinkets ---

    /** The worn trinkets, from their Curios slots; the gauntlet may be held in the off hand. */
    private static void trinkets(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                 PlayerModel<AbstractClientPlayer> m) {
        if (QuantumSplicerItem.worn(player)) renderSplicer(ps, buffers, m, light);
        if (StarkGlassesItem.worn(player)) renderGlasses(ps, buffers, m, light, AiChip.worn(player));
        ItemStack glove = InfinityGauntletItem.worn(player);
        // stones is a bit mask of the sockets filled; renderGauntletOn draws a gem for each set
        // bit.
        if (!glove.isEmpty()) renderGauntletOn(ps, buffers, m, light, InfinityGauntletItem.stones(glove));
        // A chest piece covers the reactor.
        ItemStack reactor = ArcReactor.worn(player);
        // The reactor needs both an ArcReactorItem from ArcReactor.worn and an empty chest slot.
        if (reactor.getItem() instanceof ArcReactorItem && player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
            renderReactorOn(ps, buffers, m, reactor, ArcReactorItem.charge(reactor));
        }
        ItemStack right = CuriosCompat.inSlot(player, CuriosCompat.SLOT_POWER_RING);
        // The power ring slot dresses the right hand and the left ring slot the left.
        if (right.getItem() instanceof LanternRingItem) handRing(ps, buffers, m, corps(right), false);
        ItemStack left = CuriosCompat.inSlot(player, CuriosCompat.SLOT_POWER_RING_LEFT);
        if (left.getItem() instanceof LanternRingItem) handRing(ps, buffers, m, corps(left), true);
        // The kryptonite ring always goes on the left hand, in the fixed KRYPTONITE tint.
        if (CuriosCompat.inSlot(player, CuriosCompat.SLOT_KRYPTONITE_RING).getItem() instanceof KryptoniteRingItem) {
            handRing(ps, buffers, m, KRYPTONITE, true);
        }
    }

    /** A lantern ring's tint, from its colour; an uncoloured ring reads as will. */
    private static int corps(ItemStack ring) {
        String id = LanternRingItem.colorOf(ring);
        // A null colour id reads as will; an id LanternColor can't resolve falls back to 0x2FAE34.
        return LanternColor.byId(id == null ? "will" : id).map(LanternColor::rgb).orElse(0x2FAE34);
    }

    /** The splicer: a band round the right wrist with a lit seam on its outer side. */
    public static void renderSplicer(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, int light) {
        ps.pushPose();
        model.rightArm.translateAndRotate(ps);
        // The band spans x -3.4 to 1.4 px and 6.5 to 8.5 px down the arm; the seam is a strip 0.1
        // px thick just outside its -x face, at alpha 0xE0.
        cube(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), light, 0xFF3A3F48,
                -3.4F, 6.5F, -2.4F, 1.4F, 8.5F, 2.4F);
        cube(ps.last(), buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)), FxGeometry.FULL_BRIGHT,
                0xE07FE8FF, -3.5F, 7F, -1.2F, -3.4F, 8F, 1.2F);
        ps.popPose();
    }

    /**
     * Stark Glasses across the eyes: a dark frame with its arms back to the ears, the lenses lit in
     * the worn chip's colour, or smoked without a chip. Left off the camera's own head.
     */
    public static void renderGlasses(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, int light,
                                     @Nullable AiChip chip) {
        // Does nothing while ownBody is set, which includes a figure drawn right after the
        // camera's body unless notOwnBody ran first.
        if (ownBody) return;
        ps.pushPose();
        model.head.translateAndRotate(ps);
        VertexConsumer frame = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        // A front bar across the face at z -4.4 to -4.2, then two side arms running from the front
        // back to z 0, the middle of the head.
        cube(ps.last(), frame, light, 0xFF1C1C20, -4.3F, -4.7F, -4.4F, 4.3F, -4.1F, -4.2F);
        cube(ps.last(), frame, light, 0xFF1C1C20, -4.4F, -4.7F, -4.2F, -4.2F, -4.1F, 0F);
        cube(ps.last(), frame, light, 0xFF1C1C20, 4.2F, -4.7F, -4.2F, 4.4F, -4.1F, 0F);
        // With a chip, the lenses glow full bright in its colour at alpha 0xB0; without one, they
        // take a fixed dark tint lit by the world.
        VertexConsumer lens = chip == null ? buffers.getBuffer(RenderType.entityTranslucent(WHITE))
                : buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        int tint = chip == null ? 0xC0202830 : 0xB0000000 | chip.rgb();
        int lensLight = chip == null ? light : FxGeometry.FULL_BRIGHT;
        // Each lens is 3 px wide and 1.5 px tall, with a 1.2 px gap between them at the bridge.
        cube(ps.last(), lens, lensLight, tint, -3.6F, -4.2F, -4.35F, -0.6F, -2.7F, -4.2F);
        cube(ps.last(), lens, lensLight, tint, 0.6F, -4.2F, -4.35F, 3.6F, -2.7F, -4.2F);
        ps.popPose();
    }

    /**
     * The Infinity Gauntlet over the left forearm and hand, with a lit gem for each stone it
     * holds: the mind stone on the thumb, four on the knuckles, the time stone on the back.
     */
    public static void renderGauntletOn(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, int light,
                                        int stones) {
        ps.pushPose();
        model.leftArm.translateAndRotate(ps);
        // The glove box spans 5 px across the arm and 6.5 px down it, from 4 to 10.5 px below the
        // shoulder pivot.
        cube(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), light, 0xFFD8A830,
                -1.5F, 4F, -2.5F, 3.5F, 10.5F, 2.5F);
        VertexConsumer gem = buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        // Gem corners {x, y, z} by socket: space, mind, reality, power, time, soul.
        float[][] at = {{3.5F, 9F, -0.5F}, {0.5F, 7F, -2.7F}, {3.5F, 9F, 0.5F},
                {3.5F, 9F, -1.5F}, {3.5F, 6F, -0.5F}, {3.5F, 9F, 1.5F}};
        // A gem shows when its socket's bit is set; the ordinal indexes both at and STONES, so the
        // Socket order must match both arrays.
        for (InfinityGauntletItem.Socket s : InfinityGauntletItem.Socket.values()) {
            if ((stones & s.bit()) == 0) continue;
            float[] p = at[s.ordinal()];
            // The thumb's gem sits on the front face, the rest on the outer one.
            boolean thumb = s == InfinityGauntletItem.Socket.MIND;
            // Gems are 1 px square and 0.3 px thick, the thumb's thin along z and the others along
            // x; space at {3.5, 9, -0.5} becomes a box to {3.8, 10, 0.5}.
            cube(ps.last(), gem, FxGeometry.FULL_BRIGHT, 0xFF000000 | STONES[s.ordinal()],
                    p[0], p[1], p[2], p[0] + (thumb ? 1F : 0.3F), p[1] + 1F, p[2] + (thumb ? 0.3F : 1F));
        }
        ps.popPose();
    }

    /** The arc reactor on a bare chest, glowing with its charge. */
    public static void renderReactorOn(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model,
                                       ItemStack reactor, float charge) {
        ps.pushPose();
        // The disc alpha runs from 0.25 when empty to 0.85 when full, with charge clamped to 0..1:
        // charge 0.5 gives 0.55.
        model.body.translateAndRotate(ps);
        // The glow disc, just in front of the chest, brighter the fuller the reactor.
        cube(ps.last(), buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)), FxGeometry.FULL_BRIGHT,
                FxGeometry.argb(0.25F + 0.6F * Mth.clamp(charge, 0F, 1F), 0x9FE8FF), -1.5F, 2F, -2.35F, 1.5F, 5F, -2.3F);
        // The item itself, as the stand's chip badge: down 3.5 px and out of the chest.
        ps.translate(0F, 0.22F, -0.14F);
        // The half turn, and the scale with y and z negated, set the item's facing in body space,
        // where y points down; 0.3 shrinks it to badge size.
        ps.mulPose(Axis.YP.rotationDegrees(180F));
        ps.scale(0.3F, -0.3F, -0.3F);
        // Rendered full bright, so the item, like the disc, ignores world light.
        Minecraft.getInstance().getItemRenderer().renderStatic(reactor, ItemDisplayContext.FIXED, FxGeometry.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, ps, buffers, Minecraft.getInstance().level, 0);
        ps.popPose();
    }

    /** A ring in the given tint on the right hand. */
    public static void renderHandRing(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, int rgb) {
        // Public entry point for a right-hand ring in any tint.
        handRing(ps, buffers, model, rgb, false);
    }

    /** A ring round the hand's end, widened to fit the blocky hand. */
    private static void handRing(PoseStack ps, MultiBufferSource buffers, PlayerModel<?> model, int rgb, boolean left) {
        ps.pushPose();
        (left ? model.leftArm : model.rightArm).translateAndRotate(ps);
        // The arm's centre line is a pixel inward of its pivot; the ring sits 9 px down it.
        ps.translate((left ? 1F : -1F) / 16F, 9F / 16F, 0F);
        // Scaling x and z by 1.85 widens the 0.075 band to about 0.139 block, past the hand's
        // half-width of 2 px, or 0.125.
        ps.scale(1.85F, 1F, 1.85F);
        renderLooseRing(ps, buffers, rgb, left);
        ps.popPose();
    }

    /**
     * A ring at the current pose, around its y axis, with a soft glow about it. The signet faces
     * -x, or +x for a left hand, so it sits on the back of either hand.
     */
    public static void renderLooseRing(PoseStack ps, MultiBufferSource buffers, int rgb, boolean left) {
        ps.pushPose();
        // Mirroring x moves the signet from -x to +x for the left hand.
        if (left) ps.scale(-1F, 1F, 1F);
        drawRing(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), rgb, 1F);
        // The glow shell is the same ring, 25 percent larger and at 0.35 alpha.
        ps.scale(1.25F, 1.25F, 1.25F);
        drawRing(ps.last(), buffers.getBuffer(GalririaRenderTypes.glow(WHITE)), rgb, 0.35F);
        ps.popPose();
    }

    /** Ring sides around the band. */
    private static final int SIDES = 16;
    /**
     * In blocks: a band with outer radius 0.075 and inner radius 0.06, 0.035 tall, since HALF is
     * half its height.
     */
    private static final float OUTER = 0.075F, INNER = 0.06F, HALF = 0.0175F;

    /**
     * A lantern ring in block units: a band around the y axis, 0.15 across, and a square signet
     * standing off it toward -x. Full bright, in one colour.
     */
    public static void drawRing(PoseStack.Pose pose, VertexConsumer vc, int rgb, float alpha) {
        int argb = FxGeometry.argb(alpha, rgb);
        for (int k = 0; k < SIDES; k++) {
            // With 16 sides, each step spans 22.5°.
            double a0 = Math.PI * 2 * k / SIDES, a1 = Math.PI * 2 * (k + 1) / SIDES;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Outer wall, inner wall, then the top and bottom rims.
            ringQuad(vc, pose, argb, OUTER, OUTER, -HALF, HALF, c0, s0, c1, s1);
            // The inner wall gives y from HALF to -HALF, the reverse of the outer wall's vertex
            // order.
            ringQuad(vc, pose, argb, INNER, INNER, HALF, -HALF, c0, s0, c1, s1);
            // The top rim runs inner to outer at y HALF; the bottom runs outer to inner at -HALF.
            ringQuad(vc, pose, argb, INNER, OUTER, HALF, HALF, c0, s0, c1, s1);
            ringQuad(vc, pose, argb, OUTER, INNER, -HALF, -HALF, c0, s0, c1, s1);
        }
        // The signet, in pixels as the other trinkets are.
        cube(pose, vc, FxGeometry.FULL_BRIGHT, argb, -1.6F, -0.45F, -0.45F, -1.15F, 0.45F, 0.45F);
    }

    /** One quad between two angles, from radius r0 at height y0 to radius r1 at height y1. */
    private static void ringQuad(VertexConsumer vc, PoseStack.Pose pose, int argb, float r0, float r1,
                                 float y0, float y1, float c0, float s0, float c1, float s1) {
        // u runs from 0 to 1 across the angle, and v from 0 to 1 between the first and second
        // radius and height.
        FxGeometry.vertex(vc, pose, new Vec3(c0 * r0, y0, s0 * r0), 0F, 0F, argb);
        FxGeometry.vertex(vc, pose, new Vec3(c0 * r1, y1, s0 * r1), 0F, 1F, argb);
        FxGeometry.vertex(vc, pose, new Vec3(c1 * r1, y1, s1 * r1), 1F, 1F, argb);
        FxGeometry.vertex(vc, pose, new Vec3(c1 * r0, y0, s1 * r0), 1F, 0F, argb);
    }

    /** A box given by two corners in model pixels, each face lit with its own normal. */
    private static void cube(PoseStack.Pose pose, VertexConsumer vc, int light, int argb,
                             float x0, float y0, float z0, float x1, float y1, float z1) {
        // Corners are converted from pixels to blocks. The normals are fixed per face, so they
        // point outward only when each first corner coordinate is the smaller one.
        float a = x0 / 16F, b = y0 / 16F, c = z0 / 16F, d = x1 / 16F, e = y1 / 16F, f = z1 / 16F;
        float[][][] faces = {
                {{a, b, c}, {d, b, c}, {d, b, f}, {a, b, f}, {0, -1, 0}},
                {{a, e, f}, {d, e, f}, {d, e, c}, {a, e, c}, {0, 1, 0}},
                {{a, b, c}, {a, e, c}, {d, e, c}, {d, b, c}, {0, 0, -1}},
                {{d, b, f}, {d, e, f}, {a, e, f}, {a, b, f}, {0, 0, 1}},
                {{a, b, f}, {a, e, f}, {a, e, c}, {a, b, c}, {-1, 0, 0}},
                {{d, b, c}, {d, e, c}, {d, e, f}, {d, b, f}, {1, 0, 0}}};
        // Every face maps the whole texture, corner for corner.
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        // Six faces of four vertices each, 24 vertices per box, in quad order.
        for (float[][] face : faces) for (int i = 0; i < 4; i++) {
            vc.addVertex(pose, face[i][0], face[i][1], face[i][2]).setColor(argb).setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, face[4][0], face[4][1], face[4][2]);
        }
    }

    // ----------------------------------------------------------- the torch ---

    /**
     * The Human Torch's body change: rising 0 to 1 while flame-on takes the body, -1 rising to 0
     * over the same time once the flame goes out, and 0 otherwise.
     */
    public static float torchChange(int entityId) {
        boolean lit = false;
        for (ClientFormStates.Form f : ClientFormStates.all(entityId)) {
            // Any one active Human Torch form counts as lit.
            if (f.power() == Power.HUMAN_TORCH && f.active()) lit = true;
        }
        Minecraft mc = Minecraft.getInstance();
        if (lit) {
            // Recording lit and dropping any running reverse means relighting mid-fade goes back
            // to the forward change.
            TORCH_LIT.add(entityId);
            TORCH_OFF.remove(entityId);
            float p = ClientTransformAnim.get(entityId);
            // Returns 0, not 1, once the change completes, so a non-zero value means only that a
            // change is in progress; p 0.4 returns 0.4.
            return p < 1F ? p : 0F;
        }
        // Without a level there is no clock, so no reverse can start or advance; TORCH_LIT keeps
        // its entry until one can.
        if (mc.level == null) return 0F;
        // The first unlit look after a lit one starts the reverse.
        if (TORCH_LIT.remove(entityId)) TORCH_OFF.put(entityId, mc.level.getGameTime());
        Long off = TORCH_OFF.get(entityId);
        if (off == null) return 0F;
        // Elapsed ticks plus the partial tick, over the Torch's change duration: with a duration
        // of 20, 5 ticks after going out and a partial tick of 0, t is 0.25 and the result is
        // -0.75.
        float t = (mc.level.getGameTime() - off + mc.getTimer().getGameTimeDeltaPartialTick(false))
                / ClientTransformAnim.duration(Power.HUMAN_TORCH);
        // A finished reverse is removed, so the map holds only running ones.
        if (t >= 1F) {
            TORCH_OFF.remove(entityId);
            return 0F;
        }
        // Half way through the reverse reads -0.5.
        return t - 1F;
    }
}
