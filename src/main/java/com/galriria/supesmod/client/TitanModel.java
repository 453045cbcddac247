package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The titan drawn from the part hierarchy of its spec, baked once per
 * spec and posed by name.
 */
public final class TitanModel {

    public final TitanSpecs.Spec spec;
    private final ModelPart root;
    private final Map<String, ModelPart> parts = new HashMap<>();

    /**
     * One model per spec, so every caller of the same spec shares its part poses; pose() starts
     * with reset() for this reason.
     */
    private static final Map<TitanSpecs.Spec, TitanModel> MADE = new HashMap<>();

    public static TitanModel of(TitanSpecs.Spec spec) {
        return MADE.computeIfAbsent(spec, TitanModel::new);
    }

    private TitanModel(TitanSpecs.Spec spec) {
        this.spec = spec;
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> defs = new HashMap<>();
        defs.put("", mesh.getRoot());
        // Parents must come before their children in spec.parts(), or defs.get finds no parent and
        // the next line throws. A part whose parent is empty hangs off the mesh root.
        for (TitanSpecs.Part p : spec.parts()) {
            PartDefinition parent = defs.get(p.parent());
            defs.put(p.name(), parent.addOrReplaceChild(p.name(),
                    CubeListBuilder.create().texOffs(p.u(), p.v())
                            .addBox(p.x(), p.y(), p.z(), p.w(), p.h(), p.d()),
                    PartPose.offsetAndRotation(p.px(), p.py(), p.pz(), p.rx(), p.ry(), p.rz())));
        }
        // The spec's texture size is what bakeRoot maps the texOffs coordinates against.
        root = LayerDefinition.create(mesh, spec.texW(), spec.texH()).bakeRoot();
        for (TitanSpecs.Part p : spec.parts()) parts.put(p.name(), find(root, p));
    }

    /** Walks the baked tree to the part.
     * @param from Baked root to start from
     * @param p Part to resolve
     * @return The baked part */
    private ModelPart find(ModelPart from, TitanSpecs.Part p) {
        // parts may chain; walk the parent path
        ArrayDeque<String> chain = new ArrayDeque<>();
        String at = p.name();
        // Builds the chain from the part up to the root. push puts each parent in front, so the
        // loop below walks from the root down. A parent name missing from the spec makes get()
        // throw.
        while (!at.isEmpty()) {
            chain.push(at);
            String n = at;
            at = Arrays.stream(spec.parts()).filter(q -> q.name().equals(n)).findFirst()
                    .get().parent();
        }
        ModelPart part = from;
        for (String n : chain) part = part.getChild(n);
        return part;
    }

    /**
     * Null for a name the spec does not define.
     */
    public ModelPart part(String name) { return parts.get(name); }

    /** Height in blocks. */
    public float heightBlocks() { return (spec.feet() - spec.top()) / 16.0F; }

    /* ─────────────────────────── pose ─────────────────────────── */

    /**
     * All animation inputs for one frame — locomotion plus the action
     * playing and the style tells.
     */
    public static final class Pose {
        /** Locomotion cycle phase, free-running. */
        public float walk;
        /** Walk swing amount, 0 standing to 1 at full stride. */
        public float stride;
        public float headYaw;
        public float headPitch;
        /** Jaw opening amount. */
        public float jaw;
        /** Ambient clock, breathing and the pure tell. */
        public float time;
        /** Action id; unknown ids play no action. */
        public int action;
        /** 0 to 1 through the action. */
        public float actionP;
        /** Pure style tell — head and arms drop. */
        public boolean pure;
        /** Slump amount, 0 for none. */
        public float slump;
        /** Locomotion state, so movement reads as movement. */
        public boolean crouch;
        public boolean sprint;
        /** Airborne, so the body curls and reaches. */
        public boolean air;
    }

    /** Resting shin-plus-foot offset of the right leg, the crouch drop. */
    private float legLength() {
        ModelPart shin = parts.get("right_shin"), foot = parts.get("right_foot");
        // Zero when either part is missing, so the crouch then drops the hips by nothing.
        return shin != null && foot != null
                ? shin.getInitialPose().y + foot.getInitialPose().y : 0.0F;
    }

    /**
     * Body shape for being airborne, crouching or sprinting, on top of
     * the walk cycle.
     */
    private void movement(Pose p, float legR, float legL) {
        ModelPart hips = parts.get("hips");
        if (p.air) {
            // mid-jump tuck
            rot("right_thigh", -1.0F - legR, 0.0F, 0.0F);
            rot("right_shin", 1.3F, 0.0F, 0.0F);
            rot("left_thigh", -0.35F - legL, 0.0F, 0.0F);
            rot("left_shin", 0.8F, 0.0F, 0.0F);
            rot("right_upper_arm", -0.5F, 0.0F, 0.55F);
            rot("left_upper_arm", 0.3F, 0.0F, -0.55F);
            rot("right_forearm", -0.4F, 0.0F, 0.0F);
            rot("left_forearm", -0.4F, 0.0F, 0.0F);
            rot("chest", 0.15F, 0.0F, 0.0F);
            return;
        }
        if (p.crouch) {
            // a steady knee bend; the hips drop so the feet stay under them
            float a = 0.75F;
            // Thigh -a, shin +2a and foot -a sum to zero, so the foot stays level with the ground.
            rot("right_thigh", -a, 0.0F, 0.0F);
            rot("left_thigh", -a, 0.0F, 0.0F);
            rot("right_shin", 2.0F * a, 0.0F, 0.0F);
            rot("left_shin", 2.0F * a, 0.0F, 0.0F);
            rot("right_foot", -a, 0.0F, 0.0F);
            rot("left_foot", -a, 0.0F, 0.0F);
            // Adding to y lowers the hips by the height the bent leg loses. For example, with a =
            // 0.75, 1 - cos a ≈ 0.27, so a 20-unit leg drops about 5.4 units.
            if (hips != null) hips.y += legLength() * (1.0F - Mth.cos(a));
            rot("abdomen", 0.25F, 0.0F, 0.0F);
            rot("chest", 0.30F, 0.0F, 0.0F);
            rot("head", -0.45F, 0.0F, 0.0F);
            rot("right_upper_arm", -0.40F, 0.0F, 0.10F);
            rot("left_upper_arm", -0.40F, 0.0F, -0.10F);
            rot("right_forearm", -0.50F, 0.0F, 0.0F);
            rot("left_forearm", -0.50F, 0.0F, 0.0F);
            return;
        }
        if (p.sprint) {
            rot("abdomen", 0.25F, 0.0F, 0.0F);
            rot("chest", 0.35F, 0.0F, 0.0F);
            rot("head", -0.50F, 0.0F, 0.0F);
            // This comes on top of the walk swing, making the thighs swing 1.5 times as far and
            // the arms (-0.8 plus -0.7) 1.5 times as far.
            rot("right_thigh", -0.20F + legR * 0.5F, 0.0F, 0.0F);
            rot("left_thigh", -0.20F + legL * 0.5F, 0.0F, 0.0F);
            rot("right_upper_arm", -legR * 0.7F, 0.0F, 0.0F);
            rot("left_upper_arm", -legL * 0.7F, 0.0F, 0.0F);
            rot("right_forearm", -0.90F, 0.0F, 0.0F);
            rot("left_forearm", -0.90F, 0.0F, 0.0F);
        }
    }

    public void reset() {
        for (ModelPart p : parts.values()) {
            // Restores the baked pose, because rot adds to the current angles and would otherwise
            // pile up from frame to frame.
            p.resetPose();
            p.visible = true;
        }
    }

    public void render(PoseStack ps, VertexConsumer vc,
                       int light, int overlay, int colour) {
        root.render(ps, vc, light, overlay, colour);
    }

    /**
     * Adds rather than sets, so each layer in pose() stacks on the ones before it, and the order
     * of calls matters. Names the spec lacks are skipped.
     */
    private void rot(String name, float x, float y, float z) {
        ModelPart p = parts.get(name);
        if (p == null) return;
        p.xRot += x;
        p.yRot += y;
        p.zRot += z;
    }

    public void pose(Pose p) {
        reset();

        // shrink the head; the attack titan's a touch smaller
        ModelPart head = parts.get("head");
        if (head != null) {
            // Set every frame, after reset().
            float f = spec == TitanSpecs.ATTACK ? 0.20F : 0.25F;
            head.zScale = f;
            head.yScale = f;
            head.xScale = f;
        }

        float s = p.stride;
        // walk swing
        float w = p.walk;
        float legR = Mth.cos(w) * 0.9F * s;
        // Shifting by PI gives -cos(w), so the legs always swing opposite each other. A stride of
        // 0 stills both; the largest swing is 0.9.
        float legL = Mth.cos(w + Mth.PI) * 0.9F * s;
        rot("right_thigh", legR, 0, 0);
        rot("left_thigh", legL, 0, 0);
        // drag the foot up when the leg swings back
        rot("right_shin", Math.max(0, -legR) * 1.2F + 0.05F, 0, 0);
        rot("left_shin", Math.max(0, -legL) * 1.2F + 0.05F, 0, 0);
        // arms counter-swing, elbows forward a touch
        rot("right_upper_arm", -legR * 0.8F, 0, 0.08F);
        rot("left_upper_arm", -legL * 0.8F, 0, -0.08F);
        rot("right_forearm", -0.25F - Math.max(0, legR) * 0.4F, 0, 0);
        rot("left_forearm", -0.25F - Math.max(0, legL) * 0.4F, 0, 0);

        // idle breathing plus a chest twist with the walk
        float breathe = Mth.sin(p.time * 0.08F) * 0.03F;
        rot("chest", breathe, Mth.sin(w) * 0.06F * s, 0);

        // head follows the look direction
        rot("neck", 0, p.headYaw * 0.4F, 0);
        rot("head", p.headPitch, p.headYaw * 0.6F, 0);

        // the attack and armored figures get the movement states
        if (spec == TitanSpecs.ATTACK || spec == TitanSpecs.ARMORED) movement(p, legR, legL);

        // pure style tell: head drops and sways, arms hang forward
        if (p.pure) {
            rot("head", 0.15F, 0, Mth.sin(p.time * 0.05F) * 0.18F);
            rot("right_upper_arm", -0.25F, 0, 0.12F);
            rot("left_upper_arm", -0.25F, 0, -0.12F);
            rot("chest", 0.2F, 0, 0);
        }

        // slump: chest and head sag, cancelling the look
        if (p.slump > 0) {
            float sl = p.slump;
            rot("chest", 0.3F * sl, 0, 0);
            // At slump 1 these remove exactly the look yaw and pitch added above. Smaller amounts
            // remove it in proportion.
            rot("neck", 0.7F * sl, -p.headYaw * 0.4F * sl, 0);
            rot("head", 0.6F * sl - p.headPitch * sl, -p.headYaw * 0.6F * sl, 0);
            rot("right_upper_arm", -0.25F * sl, 0, 0.05F * sl);
            rot("left_upper_arm", -0.25F * sl, 0, -0.05F * sl);
            rot("right_forearm", 0.2F * sl, 0, 0);
            rot("left_forearm", 0.2F * sl, 0, 0);
        }

        float jaw = p.jaw;
        float k = p.actionP;

        switch (p.action) {
            // The arm is fully up at k = 1/3 and stays up.
            case ActionFx.TITAN_BITE -> {
                // arm raises and holds, jaw opens mid-way
                float up = smooth(Math.min(1.0F, k * 3.0F));
                rot("right_upper_arm", -1.35F * up, 0.45F * up, 0);
                rot("right_forearm", -1.7F * up, 0, 0);
                // Actions only ever open the jaw further than the input, never close it.
                jaw = Math.max(jaw, k > 0.3F && k < 0.6F ? 0.8F : 0.2F);
            }
            case ActionFx.TITAN_PUNCH -> {
                // draw back, then swing out
                float back = k < 0.5F ? smooth(k / 0.5F)
                        : 1.0F - smooth((k - 0.5F) / 0.15F);
                float out = k < 0.5F ? 0 : smooth(Math.min(1.0F, (k - 0.5F) / 0.12F));
                rot("right_upper_arm", 0.7F * back - 1.6F * out, 0.3F * back, 0);
                rot("right_forearm", -1.4F * back + 0.25F * out, 0, 0);
                rot("chest", 0, 0.5F * back - 0.4F * out, 0);
                jaw = Math.max(jaw, 0.4F * out);
            }
            case ActionFx.TITAN_KICK -> {
                // leg lifts and sweeps with a hip turn
                float up = Mth.sin(Math.min(1.0F, k) * Mth.PI);
                rot("right_thigh", -1.3F * up, 0, 0.6F * up);
                rot("right_shin", -0.2F * up, 0, 0);
                // The hip turns from +0.8 at the start to -0.8 at k = 1.
                rot("hips", 0, -1.6F * k + 0.8F, 0);
                rot("chest", 0, 0.5F * up, 0);
            }
            case ActionFx.TITAN_ROAR -> {
                // head back, arms out, jaw wide
                float r = Mth.sin(Math.min(1.0F, k * 1.2F) * Mth.PI);
                rot("head", -0.6F * r, 0, 0);
                rot("chest", -0.3F * r, 0, 0);
                rot("right_upper_arm", 0.4F * r, 0, 0.6F * r);
                rot("left_upper_arm", 0.4F * r, 0, -0.6F * r);
                rot("right_forearm", -0.8F * r, 0, 0);
                rot("left_forearm", -0.8F * r, 0, 0);
                jaw = Math.max(jaw, r);
            }
            case ActionFx.TITAN_SMASH -> {
                // both arms raise high, then bring down
                float raise = k < 0.65F ? smooth(k / 0.65F)
                        : 1.0F - smooth((k - 0.65F) / 0.1F);
                float down = k < 0.65F ? 0 : smooth(Math.min(1.0F, (k - 0.65F) / 0.1F));
                rot("right_upper_arm", -2.9F * raise - 1.0F * down, 0, 0.1F);
                rot("left_upper_arm", -2.9F * raise - 1.0F * down, 0, -0.1F);
                rot("right_forearm", -0.4F * raise, 0, 0);
                rot("left_forearm", -0.4F * raise, 0, 0);
                rot("chest", -0.25F * raise + 0.7F * down, 0, 0);
            }
            case ActionFx.TITAN_CHARGE -> {
                // hunched reach with the right arm
                rot("chest", 0.55F, 0.35F, 0);
                rot("right_upper_arm", -0.6F, 0.6F, 0);
                rot("right_forearm", -1.2F, 0, 0);
                rot("left_upper_arm", 0.3F, 0, 0);
                rot("head", 0.2F, 0, 0);
            }
            case ActionFx.TITAN_FORTRESS -> {
                rot("right_upper_arm", -1.2F, -0.7F, 0);
                rot("left_upper_arm", -1.3F, 0.7F, 0);
                rot("right_forearm", -1.3F, 0, 0);
                rot("left_forearm", -1.3F, 0, 0);
                rot("right_thigh", -0.5F, 0, 0.2F);
                rot("left_thigh", -0.5F, 0, -0.2F);
                rot("right_shin", 0.9F, 0, 0);
                rot("left_shin", 0.9F, 0, 0);
                rot("chest", 0.35F, 0, 0);
            }
            case ActionFx.TITAN_SWEEP -> {
                // gather back with the trail arm level, then sweep through
                float wind = k < 0.5F ? smooth(k / 0.5F) : 1.0F;
                float sweep = k < 0.5F ? 0 : smooth((k - 0.5F) / 0.4F);
                rot("right_upper_arm", -1.4F * wind, 1.2F * wind - 2.4F * sweep, 0.3F);
                rot("right_forearm", -0.3F, 0, 0);
                rot("chest", 0, 0.6F * wind - 1.1F * sweep, 0);
            }
            case ActionFx.TITAN_STOMP -> {
                // high knee lift with the arms out, then a quick drop
                float lift = k < 0.55F ? smooth(k / 0.55F)
                        : 1.0F - smooth((k - 0.55F) / 0.08F);
                rot("right_thigh", -1.4F * lift, 0, 0);
                rot("right_shin", 1.3F * lift, 0, 0);
                rot("right_upper_arm", 0.0F, 0, 0.7F * lift);
                rot("left_upper_arm", 0.0F, 0, -0.7F * lift);
            }
            case ActionFx.TITAN_STEAM -> {
                // arms out, head up
                rot("right_upper_arm", 0.0F, 0, 0.5F);
                rot("left_upper_arm", 0.0F, 0, -0.5F);
                rot("head", -0.3F, 0, 0);
            }
            case ActionFx.PURE_DEVOUR -> {
                // both arms reach forward, jaw opens
                float g = Mth.sin(Math.min(1.0F, k) * Mth.PI);
                rot("right_upper_arm", -1.5F * g, -0.3F * g, 0);
                rot("left_upper_arm", -1.5F * g, 0.3F * g, 0);
                rot("chest", 0.5F * g, 0, 0);
                jaw = Math.max(jaw, g);
            }
            default -> {
            }
        }

        // Applied last, so every raise of jaw above takes effect.
        rot("jaw", 0.75F * jaw, 0, 0);
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        // Smoothstep: clamped to 0..1, flat at both ends, and 0.5 at t = 0.5.
        return t * t * (3 - 2 * t);
    }
}
