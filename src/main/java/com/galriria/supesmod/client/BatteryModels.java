package com.galriria.supesmod.client;

import com.galriria.supesmod.power.LanternColor;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Box-built models of the power batteries, one per lantern colour, built
 * once and cached. Each battery stands on y = 0 and grows along +Y.
 */
public final class BatteryModels
{
    private BatteryModels()
    {
    }

    /**
     * frame: the body parts, drawn in the frame colour.
     * light: the parts that show the light colour.
     * beam: the optional tall beam above the battery, or null when it has none.
     * height: the overall height of the battery.
     */
    public record Battery(ModelPart frame, ModelPart light, ModelPart beam, float height)
    {
    }

    private static final Map<LanternColor, Battery> MADE = new EnumMap<>(LanternColor.class);

    public static Battery of(LanternColor color)
    {
        // Each colour is built on its first request only; later calls return the same Battery
        // instance, so its ModelParts are shared by every caller.
        return MADE.computeIfAbsent(color, BatteryModels::build);
    }

    /**
     * Collects boxes into the frame, light and beam meshes and bakes them.
     */
    private static final class ModelBuilder
    {
        final MeshDefinition frameMesh = new MeshDefinition();
        final MeshDefinition lightMesh = new MeshDefinition();
        final MeshDefinition beamMesh = new MeshDefinition();
        final PartDefinition frame = frameMesh.getRoot();
        final PartDefinition light = lightMesh.getRoot();
        final PartDefinition beam = beamMesh.getRoot();
        /**
         * Child names come from this counter, so every box gets a distinct name ("b0", "b1", ...).
         * addOrReplaceChild would otherwise overwrite an earlier box that had the same name. The
         * counter is shared by all three meshes, which keeps names unique within each one.
         */
        int n = 0;
        boolean hasBeam = false;

        /** A flat box: corner (x,y,z), size, pivot (px,py,pz), rotation rx/ry/rz. */
        void box(PartDefinition part, float x, float y, float z,
                float w, float h, float d, float px, float py, float pz, float rx, float ry, float rz)
        {
            part.addOrReplaceChild("b" + n++, CubeListBuilder.create().addBox(x, y, z, w, h, d),
                    PartPose.offsetAndRotation(px, py, pz, rx, ry, rz));
        }

        /** A polygonal barrel around +Y: a ring of boxes flat to the wall. */
        void barrel(PartDefinition part, float r, float y, float h, int count, float w, float t, float phase)
        {
            for (int k = 0; k < count; k++)
            {
                float a = phase + (float) (2 * Math.PI * k / count);
                // The stave spans z = r - t to r, centred on x, and turns about the axis at the
                // origin, so its outer face sits at radius r.
                box(part, -w / 2, y, r - t, w, h, t, 0, 0, 0, 0, a, 0);
            }
        }

        /** A solid round column: a barrel whose staves reach all the way to the axis. */
        void round(PartDefinition part, float r, float y, float h)
        {
            // More staves on wider columns: r = 10 gives 40, while anything under 2.5 keeps the
            // floor of 8.
            int count = Math.max(8, Math.round(r * 4));
            // Each stave is 15% wider than its share of the circumference so neighbours overlap
            // without gaps. For r = 10: 2π·10/40 ≈ 1.571, times 1.15 ≈ 1.81. Thickness r makes
            // each stave reach the axis.
            barrel(part, r, y, h, count, (float) (2 * Math.PI * r / count) * 1.15f, r, 0);
        }

        /** One straight box from a start point along (azimuth a, polar phi); returns its end point. */
        float[] ray(PartDefinition part, float px, float py, float pz, float a, float phi, float len, float t)
        {
            box(part, -t / 2, 0, -t / 2, t, len, t, px, py, pz, phi, a, 0);
            // The end point follows the direction (sin phi·sin a, cos phi, sin phi·cos a). phi = 0
            // points straight up, and a = 0 leans toward +Z.
            return new float[] { px + (float) (Math.sin(phi) * Math.sin(a) * len),
                    py + (float) (Math.cos(phi) * len),
                    pz + (float) (Math.sin(phi) * Math.cos(a) * len) };
        }

        /** A chain of rays that bends a little and thins out each step - horns and spikes. */
        void horn(PartDefinition part, float px, float py, float pz, float a, float phi0, float bend, int segs, float len, float t0)
        {
            float[] at = { px, py, pz };
            // Each segment starts at the previous tip and tilts a further bend radians. Thickness
            // falls by 18% of t0 per step with a floor of 0.35; t0 = 1.8 over 4 segments gives
            // 1.8, 1.476, 1.152, 0.828.
            for (int i = 0; i < segs; i++)
                at = ray(part, at[0], at[1], at[2], a, phi0 + bend * i, len, Math.max(0.35f, t0 * (1f - 0.18f * i)));
        }

        /** A half-circle arch of small cubes in the XY plane, rising from height y. */
        void arch(PartDefinition part, float r, float y, float t, int segs)
        {
            // k runs to segs inclusive, so both feet (θ = 0 and π) get a cube: segs + 1 cubes in
            // all.
            for (int k = 0; k <= segs; k++)
            {
                double th = Math.PI * k / segs;
                // Each cube is also rolled by θ about Z so it follows the curve.
                box(part, -t / 2, -t / 2, -t / 2, t, t, t,
                        (float) (Math.cos(th) * r), y + (float) (Math.sin(th) * r), 0, 0, 0, (float) th);
            }
        }

        /** A tall thin column in the beam mesh, starting at height y. */
        void skyBeam(float y, float r)
        {
            // Without this flag bake leaves beam null; colours that never call skyBeam (GREED,
            // COMPASSION) return a null beam.
            hasBeam = true;
            round(beam, r, y, 220);
        }

        Battery bake(float height)
        {
            // addBox is used without a texture offset, so every box maps from UV 0,0 on this 16×16
            // layer.
            ModelPart frameRoot = LayerDefinition.create(frameMesh, 16, 16).bakeRoot();
            ModelPart lightRoot = LayerDefinition.create(lightMesh, 16, 16).bakeRoot();
            ModelPart beamRoot = hasBeam ? LayerDefinition.create(beamMesh, 16, 16).bakeRoot() : null;
            return new Battery(frameRoot, lightRoot, beamRoot, height);
        }
    }

    private static Battery build(LanternColor color)
    {
        ModelBuilder b = new ModelBuilder();
        // This switch statement is not checked for exhaustiveness; a colour missing here bakes
        // empty meshes. The height switch and frameColour do fail to compile if a constant is
        // missing.
        switch (color)
        {
            case WILL ->
            {
                b.round(b.frame, 10, 0, 2); b.round(b.frame, 8.5f, 2, 2);
                b.barrel(b.frame, 7.6f, 4, 2, 24, 2.2f, 1.6f, 0);
                b.round(b.light, 6.8f, 6, 22);
                b.barrel(b.frame, 7.3f, 6, 22, 8, 1.3f, 1.0f, (float) (Math.PI / 8));
                b.barrel(b.frame, 7.4f, 12, 0.8f, 28, 1.8f, 0.7f, 0);
                b.barrel(b.frame, 7.4f, 21, 0.8f, 28, 1.8f, 0.7f, 0);
                b.barrel(b.frame, 8.0f, 28, 2, 28, 2.0f, 2.5f, 0);
                b.round(b.frame, 7, 30, 2); b.round(b.frame, 5.2f, 32, 2); b.round(b.frame, 3.4f, 34, 2);
                b.round(b.light, 1.8f, 36, 1.5f);
                b.arch(b.frame, 4.6f, 36, 1.3f, 16); b.skyBeam(37, 1.2f);
            }
            case FEAR ->
            {
                b.round(b.frame, 8, 0, 2);
                for (int k = 0; k < 8; k++) // the jaws: toothed arms curving out of the base ring
                {
                    // The half-step offset of π/8 sets the jaws between the eight compass
                    // directions.
                    float a = (float) (2 * Math.PI * k / 8 + Math.PI / 8);
                    b.horn(b.frame, (float) Math.sin(a) * 7, 1, (float) Math.cos(a) * 7,
                            a, 1.9f, 0.15f, 2, 2.5f, 1.4f);
                }
                b.round(b.frame, 6.5f, 2, 2);
                b.round(b.light, 5.4f, 4, 20);
                b.barrel(b.frame, 5.9f, 4, 20, 6, 1.5f, 1.0f, 0);
                b.barrel(b.frame, 6.0f, 14, 1, 24, 1.7f, 0.8f, 0);
                b.round(b.frame, 6.8f, 24, 2);
                for (int k = 0; k < 4; k++) // curved horns bending above the core
                {
                    float a = (float) (2 * Math.PI * k / 4 + Math.PI / 4);
                    b.horn(b.frame, (float) Math.sin(a) * 5.5f, 25, (float) Math.cos(a) * 5.5f,
                            a, 0.25f, 0.28f, 4, 3.6f, 1.8f);
                }
                b.round(b.frame, 4.4f, 26, 2.5f);
                b.round(b.frame, 2.8f, 28.5f, 2);
                b.round(b.light, 1.4f, 30.5f, 2);
                b.horn(b.frame, 0, 32.5f, 0, 0, 0, 0, 1, 4, 0.9f);
                b.skyBeam(33, 1.0f);
            }
            case RAGE ->
            {
                b.round(b.frame, 7.5f, 0, 3);
                b.round(b.light, 5.6f, 3, 18);
                // Ten widths, one per fin in the loop below; the array length and the loop count
                // must stay equal.
                float[] widths = { 1.8f, 0.9f, 1.4f, 2.2f, 1.0f, 1.6f, 0.8f, 2.0f, 1.2f, 1.5f };
                for (int k = 0; k < 10; k++) // the fins, each a different width
                    b.box(b.frame, -widths[k] / 2, 3, 5.0f, widths[k], 18, 1.2f, 0, 0, 0, 0, (float) (2 * Math.PI * k / 10), 0);
                // uneven light shafts between the fins
                for (int k = 0; k < 16; k++)
                {
                    float a = (float) (2 * Math.PI * (k + 0.5) / 16);
                    // Lengths cycle unevenly through 3..13 (k = 0, 1, 2 give 3, 10, 6). Every
                    // shaft starts at 21 - len, so all of them end at y = 21 under the ring above.
                    float len = 3 + (k * 7 % 11);
                    b.box(b.light, -0.35f, 21 - len, 6.0f, 0.7f, len, 0.7f, 0, 0, 0, 0, a, 0);
                }
                b.round(b.frame, 7, 21, 2.5f);
                for (int k = 0; k < 10; k++) // erratic horns: reach and bend vary around the ring
                {
                    float a = (float) (2 * Math.PI * k / 10);
                    b.horn(b.frame, (float) Math.sin(a) * 5.8f, 23, (float) Math.cos(a) * 5.8f,
                            a, 0.35f + (k % 3) * 0.12f, 0.12f, 3, 2.6f + (k % 2), 1.3f);
                }
                b.round(b.frame, 4.2f, 23.5f, 2.5f);
                b.round(b.light, 2.0f, 26, 3);
                b.horn(b.frame, 0, 29, 0, 0, 0, 0.05f, 3, 2.4f, 1.4f); // the upward horn
                b.skyBeam(30, 1.0f);
            }
            case GREED -> // stepped base, pillared glowing core and a small arch on top
            {
                b.box(b.frame, -3.5f, 0, -3.5f, 7.0f, 1, 7.0f, 0, 0, 0, 0, 0, 0); // base tier
                b.box(b.frame, -3.0f, 1, -3.0f, 6.0f, 0.6f, 6.0f, 0, 0, 0, 0, 0, 0); // second tier
                b.box(b.light, -2.6f, 1.6f, -2.6f, 5.2f, 7.4f, 5.2f, 0, 0, 0, 0, 0, 0); // glowing core
                // corner pillars, each topped by a short bent finial
                for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
                {
                    b.box(b.frame, -0.5f, 1, -0.5f, 1, 8.6f, 1, sx * 2.9f, 0, sz * 2.9f, 0, 0, 0);
                    // atan2(sx, sz) uses the same sin = x, cos = z convention as ray, so each
                    // finial leans out along its diagonal. Its negative bend curls it back toward
                    // vertical.
                    b.horn(b.frame, sx * 3.2f, 9.6f, sz * 3.2f, (float) Math.atan2(sx, sz), 1, -0.4f, 2, 1.0f, 0.6f);
                }
                b.box(b.frame, -0.3f, 1.6f, -2.8f, 0.6f, 7.4f, 0.4f, 0, 0, 0, 0, 0, 0); // front furrow
                b.box(b.frame, -2.8f, 1.6f, -0.3f, 0.4f, 7.4f, 0.6f, 0, 0, 0, 0, 0, 0); // side furrow
                b.box(b.frame, -3.6f, 9.6f, -3.6f, 7.2f, 0.8f, 7.2f, 0, 0, 0, 0, 0, 0); // top shelf
                b.box(b.frame, -2.6f, 10.4f, -2.6f, 5.2f, 0.8f, 5.2f, 0, 0, 0, 0, 0, 0);
                b.box(b.frame, -1.6f, 11.2f, -1.6f, 3.2f, 0.8f, 3.2f, 0, 0, 0, 0, 0, 0);
                b.box(b.light, -0.7f, 12, -0.7f, 1.4f, 1, 1.4f, 0, 0, 0, 0, 0, 0); // the glowing gem
                b.arch(b.frame, 1.6f, 13, 0.5f, 12);
            }
            case HOPE ->
            {
                b.round(b.frame, 7, 0, 2);
                { // glowing body: five overlapping rounds
                    float[][] body = { { 4.5f, 2, 3 }, { 5.8f, 5, 4 }, { 6.4f, 9, 8 }, { 5.8f, 17, 4 }, { 4.5f, 21, 3 } };
                    for (float[] s : body) b.round(b.light, s[0], s[1], s[2]);
                }
                b.barrel(b.frame, 6.2f, 5, 0.8f, 28, 1.6f, 0.8f, 0);
                b.barrel(b.frame, 6.8f, 12.5f, 1, 30, 1.6f, 0.8f, 0);
                b.barrel(b.frame, 6.2f, 20.2f, 0.8f, 28, 1.6f, 0.8f, 0);
                // wings: a frame plane with a glowing panel at each quarter turn
                for (int k = 0; k < 4; k++)
                {
                    float a = (float) (Math.PI * 0.5 * k); // quarter turns
                    float span = k % 2 == 0 ? 7 : 5, drop = 6; // alternating wide and narrow wings
                    b.box(b.frame, -0.3f, 0, -span / 2, 0.6f, 15, span, (float) Math.sin(a) * 6.6f, drop, (float) Math.cos(a) * 6.6f, 0, a + (float) (Math.PI / 2), 0);
                    // The panel sits 0.1 further out than its frame plane and is inset 0.6 at each
                    // edge, so it shows inside the frame's border.
                    b.box(b.light, -0.15f, 1, -span / 2 + 0.6f, 0.3f, 13, span - 1.2f, (float) Math.sin(a) * 6.7f, drop, (float) Math.cos(a) * 6.7f, 0, a + (float) (Math.PI / 2), 0); // glowing wing panel
                }
                b.round(b.frame, 5.2f, 24, 1.5f); b.round(b.frame, 4.2f, 25.5f, 2); b.round(b.frame, 3, 27.5f, 2); b.round(b.frame, 1.8f, 29.5f, 1.5f);
                b.box(b.frame, -0.4f, 31, -0.4f, 0.8f, 5, 0.8f, 0, 0, 0, 0, 0, 0);
                b.round(b.light, 1, 36, 1);
                b.skyBeam(37, 1.1f);
            }
            case LOVE ->
            {
                b.round(b.frame, 6, 0, 2); b.round(b.frame, 4, 2, 3);
                float[] radii = { 2, 4, 6, 7.5f, 8, 7.5f, 6, 4, 2 };
                for (int i = 0; i < radii.length; i++)
                    b.round(b.light, radii[i], 5 + i * 2.4f, 2.4f);
                for (int k = 0; k < 4; k++) // four arcs of small blocks around the core
                {
                    float a = (float) (Math.PI * 0.5 * k + Math.PI / 4);
                    for (int s = 0; s <= 12; s++)
                    {
                        double th = -Math.PI / 2 + Math.PI * s / 12.0;
                        // θ sweeps from -π/2 to π/2: radius 0 at both ends (y = 4.8 and 26.8),
                        // widest at 9 when y = 15.8.
                        float r = (float) (Math.cos(th) * 9), dy = 15.8f + (float) (Math.sin(th) * 11);
                        b.box(b.frame, -0.5f, -0.5f, -0.5f, 1, 1.4f, 1, (float) Math.sin(a) * r, dy, (float) Math.cos(a) * r, 0, a, 0);
                    }
                }
                for (int k = 0; k < 5; k++) // halo of thin glowing spikes
                    b.ray(b.light, 0, 27.5f, 0, (float) (2 * Math.PI * k / 5), 1.2f, 3.5f, 0.6f);
                b.round(b.light, 1, 27, 2);
                b.skyBeam(30, 0.9f);
            }
            case COMPASSION ->
            {
                for (int k = 0; k < 3; k++) // three legs splayed out from the base
                    b.ray(b.frame, 0, 0, 0, (float) (2 * Math.PI * k / 3), 2.3f, 5, 1.0f);
                b.box(b.frame, -0.7f, 0, -0.7f, 1.4f, 18, 1.4f, 0, 0, 0, 0, 0, 0); // spine: pillar up the middle
                for (float y : new float[] { 4, 8, 12, 16 }) // sleeves gripping the spine
                    b.barrel(b.frame, 1.1f, y, 0.6f, 8, 1.0f, 0.4f, 0);
                // bent tip above the spine
                b.horn(b.frame, 0, 18, 0, 0, 0.2f, 0.55f, 5, 2, 1.2f);
                // side lantern: glowing core between two plates and four posts
                b.box(b.frame, -0.15f, 15, 2.9f, 0.3f, 3.6f, 0.3f, 0, 0, 0, 0, 0, 0); // rod above the lantern
                b.box(b.light, -1.4f, 11, 1.6f, 2.8f, 4, 2.8f, 0, 0, 0, 0, 0, 0); // glowing core
                b.box(b.frame, -1.6f, 10.6f, 1.4f, 3.2f, 0.5f, 3.2f, 0, 0, 0, 0, 0, 0);
                b.box(b.frame, -1.6f, 15, 1.4f, 3.2f, 0.5f, 3.2f, 0, 0, 0, 0, 0, 0);
                for (int sx = -1; sx <= 1; sx += 2) for (int sz = 0; sz <= 1; sz++)
                    b.box(b.frame, -0.2f, 11, -0.2f, 0.4f, 4, 0.4f, sx * 1.45f, 0, 1.65f + sz * 2.7f, 0, 0, 0);
                // glowing shards hanging around the spine
                for (int k = 0; k < 6; k++)
                {
                    float a = (float) (2 * Math.PI * k / 6);
                    // Each shard hangs downward from y = 16 to 13.5.
                    b.box(b.light, -0.2f, -2.5f, -0.2f, 0.4f, 2.5f, 0.4f, (float) Math.sin(a) * 1.4f, 16, (float) Math.cos(a) * 1.4f, 0, 0, 0);
                }
            }
        }
        // Heights are set by hand, not measured from the boxes; change them when a shape changes.
        // For WILL, the arch top at 36 + 4.6 = 40.6 fits under 41.
        float height = switch (color)
        {
            case WILL -> 41;
            case FEAR -> 38;
            case RAGE -> 36;
            case GREED -> 15;
            case HOPE -> 37;
            case LOVE -> 33;
            case COMPASSION -> 25;
        };
        return b.bake(height);
    }

    public static int frameColour(LanternColor color)
    {
        // A 24-bit 0xRRGGBB value with no alpha byte.
        return switch (color)
        {
            case WILL -> 0x1F5A2A;
            case FEAR -> 0x4A3A1A;
            case RAGE -> 0x4A1010;
            case GREED -> 0xC89A2A;
            case HOPE -> 0xD4DCEA;
            case LOVE -> 0xD8C8E8;
            case COMPASSION -> 0x5A3E2A;
        };
    }
}
