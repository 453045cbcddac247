/*
 * Builds the four titan skeletons once, as static specs, from sets of proportions. body lays out
 * the parts in parent-first order, and box appends each one while packing its texture region onto
 * a 256-wide sheet through a cursor shared across one body's calls. body then derives the sheet
 * height and the y of the soles and crown from the same proportions. The order of the box calls
 * fixes both the parent order and where each region lands on the sheet, so reordering them moves
 * the texture offsets.
 */
package com.galriria.supesmod.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The titans' skeletons, one {@link Spec} per body: named boxes in model pixels, y pointing
 * down, each hung from its parent's pivot, with texture offsets packed onto one sheet.
 *
 * <p>All four share one layout, built by {@link #body}, and differ in proportions. The head box
 * is drawn several times too large because {@link TitanModel#pose} shrinks it every frame (to a
 * fifth on the Attack Titan, a quarter on the others), so the head is sized by what it shows
 * after that. Right-hand parts sit at negative x, as on the player model.
 */
public final class TitanSpecs {
    private TitanSpecs() {}

    /** A body: its parts, parents first; the sheet size; and the soles' and crown's y. */
    public record Spec(Part[] parts, int texW, int texH, float feet, float top) {}

    /**
     * One box: texture offset (u, v), corner and size (x, y, z, w, h, d), pivot relative to the
     * parent (px, py, pz) and resting rotation in radians (rx, ry, rz). A parent of "" is the root.
     */
    public record Part(String name, String parent, int u, int v,
                       float x, float y, float z, float w, float h, float d,
                       float px, float py, float pz, float rx, float ry, float rz) {}

    /** The proportions one body is built from, all in model pixels; "hw"/"hd" are half widths and depths. */
    private record Shape(float thigh, float shin, float foot, float thighHw, float shinHw, float footHw, float footLen,
                         float hipsHw, float hipsHd, float abdomen, float abdomenHw, float abdomenHd,
                         float chest, float chestHw, float chestHd, float neck, float neckHw,
                         float head, float shrink, float upperArm, float upperHw, float forearm, float foreHw,
                         float hand, float handHw, boolean traps, boolean plates) {}

    /** The mindless titan: short legs, a paunch, thin arms hanging long, a big head. */
    public static final Spec PURE = body(new Shape(12, 12, 2, 2.0F, 1.7F, 1.9F, 6,
            4.2F, 2.6F, 9, 3.6F, 2.6F, 10, 5.0F, 2.8F, 2, 1.6F,
            40, 0.25F, 11, 1.6F, 11, 1.4F, 5, 1.5F, false, false));
    /** Lean and long-legged, the most human of them, with the smallest head. */
    public static final Spec ATTACK = body(new Shape(15, 14, 2, 2.6F, 2.1F, 2.2F, 7,
            4.8F, 2.8F, 8, 3.8F, 2.5F, 11, 6.0F, 3.2F, 3, 1.8F,
            40, 0.2F, 12, 2.2F, 11, 1.9F, 5, 1.8F, false, false));
    /** Broad and heavy, with plates over the hips and knees. */
    public static final Spec ARMORED = body(new Shape(14, 13, 3, 3.2F, 2.7F, 2.8F, 8,
            5.6F, 3.2F, 8, 4.6F, 3.0F, 12, 7.2F, 3.8F, 3, 2.4F,
            36, 0.25F, 12, 2.8F, 11, 2.5F, 5, 2.2F, false, true));
    /** Towering and gaunt: long limbs, a long torso, and the neck sunk between raised traps. */
    public static final Spec COLOSSAL = body(new Shape(20, 19, 3, 2.6F, 2.1F, 2.4F, 8,
            5.0F, 3.0F, 13, 3.8F, 2.6F, 14, 6.5F, 3.4F, 5, 2.0F,
            32, 0.25F, 17, 2.2F, 16, 1.9F, 6, 1.9F, true, false));

    /** Sheet width; the height grows to fit the parts. */
    private static final int SHEET = 256;

    private static Spec body(Shape s) {
        List<Part> parts = new ArrayList<>();
        int[] cursor = {0, 0, 0};   // u, v and the current row's height while packing
        // The hips' pivot is the origin: the legs hang below it and the torso stacks above.
        box(parts, cursor, "hips", "", -s.hipsHw(), -3, -s.hipsHd(), 2 * s.hipsHw(), 6, 2 * s.hipsHd(), 0, 0, 0, 0);
        // Torso boxes span negative y from their pivot, so each rises above it. The abdomen pivots
        // at -3, the top of the hips box.
        box(parts, cursor, "abdomen", "hips", -s.abdomenHw(), -s.abdomen(), -s.abdomenHd(),
                2 * s.abdomenHw(), s.abdomen(), 2 * s.abdomenHd(), 0, -3, 0, 0);
        // The chest pivots at the abdomen's top, which lies the abdomen's height above the
        // abdomen's pivot.
        box(parts, cursor, "chest", "abdomen", -s.chestHw(), -s.chest(), -s.chestHd(),
                2 * s.chestHw(), s.chest(), 2 * s.chestHd(), 0, -s.abdomen(), 0, 0);
        // Without traps, the neck pivots at the chest's top.
        String neckParent = "chest";
        float neckY = -s.chest();
        if (s.traps()) {
            // The traps rise 4 px off the chest's top; the neck sits sunk a pixel into them.
            box(parts, cursor, "traps", "chest", -s.chestHw() * 0.7F, -4, -s.chestHd() * 0.75F,
                    1.4F * s.chestHw(), 4, 1.5F * s.chestHd(), 0, -s.chest(), 0, 0);
            neckParent = "traps";
            neckY = -1;
        }
        // The neck pivots half a pixel forward, toward -z.
        box(parts, cursor, "neck", neckParent, -s.neckHw(), -s.neck(), -s.neckHw(),
                2 * s.neckHw(), s.neck(), 2 * s.neckHw(), 0, neckY, -0.5F, 0);
        // The skull is the upper three quarters; the jaw hinges under its front half.
        float h = s.head();
        // The head box spans from -h to -h/4 above its pivot and is h wide and deep. For the
        // Attack Titan's 40, the skull is 30 px tall before the 0.2 shrink and 6 px after it.
        box(parts, cursor, "head", "neck", -h / 2, -h, -h / 2, h, 0.75F * h, h, 0, -s.neck(), 0, 0);
        // The jaw pivots at -0.25h, the skull's lower face, and hangs 0.22h below it, which is 8.8
        // px at full size on the mindless titan.
        box(parts, cursor, "jaw", "head", -0.35F * h, 0, -0.5F * h, 0.7F * h, 0.22F * h, 0.5F * h,
                0, -0.25F * h, 0, 0);
        // side is -1 for the right parts and +1 for the left, and it flips every x pivot.
        for (int side = -1; side <= 1; side += 2) {
            String n = side < 0 ? "right_" : "left_";
            // Thighs pivot 2 px below the hips' pivot, spread to 0.52 of the hips' half width. For
            // the mindless titan that is ±2.184.
            box(parts, cursor, n + "thigh", "hips", -s.thighHw(), 0, -s.thighHw(),
                    2 * s.thighHw(), s.thigh(), 2 * s.thighHw(), side * s.hipsHw() * 0.52F, 2, 0, 0);
            // Each lower leg part pivots at the bottom of its parent, so the thigh, shin and foot
            // stack end to end.
            box(parts, cursor, n + "shin", n + "thigh", -s.shinHw(), 0, -s.shinHw(),
                    2 * s.shinHw(), s.shin(), 2 * s.shinHw(), 0, s.thigh(), 0, 0);
            // The foot reaches forward (toward -z) from a heel just behind the shin.
            box(parts, cursor, n + "foot", n + "shin", -s.footHw(), 0, s.shinHw() - s.footLen(),
                    2 * s.footHw(), s.foot(), s.footLen(), 0, s.shin(), 0, 0);
            // Arms hang from the chest's upper corners, 2 px below its top.
            box(parts, cursor, n + "upper_arm", "chest", -s.upperHw(), -s.upperHw(), -s.upperHw(),
                    2 * s.upperHw(), s.upperArm(), 2 * s.upperHw(),
                    side * (s.chestHw() + s.upperHw() - 0.5F), 2 - s.chest(), 0, 0);
            // The upper arm's box starts upperHw above its pivot. Its lower end is therefore at
            // upperArm - upperHw, and that is where the forearm pivots.
            box(parts, cursor, n + "forearm", n + "upper_arm", -s.foreHw(), 0, -s.foreHw(),
                    2 * s.foreHw(), s.forearm(), 2 * s.foreHw(), 0, s.upperArm() - s.upperHw(), 0, 0);
            // The hand is flattened to 0.7 of its width from front to back.
            box(parts, cursor, n + "hand", n + "forearm", -s.handHw(), 0, -s.handHw() * 0.7F,
                    2 * s.handHw(), s.hand(), 1.4F * s.handHw(), 0, s.forearm(), 0, 0);
            // Only a shape with plates set gets these parts, and of the four that is the armored
            // one.
            if (s.plates()) {
                // A tasset hangs off each front hip, tipped out a little; a plate caps each knee.
                box(parts, cursor, n + "tasset", "hips", -2.5F, 0, -0.8F, 5, 7, 1.2F,
                        side * s.hipsHw() * 0.55F, 2, -s.hipsHd() - 0.2F, -0.12F);
                // The knee plate pivots on the shin's front face, at -shinHw in z, and reaches 2.5
                // px above and below the shin's top.
                box(parts, cursor, n + "knee", n + "shin", -s.shinHw() - 0.6F, -2.5F, -1.4F,
                        2 * s.shinHw() + 1.2F, 5, 1.6F, 0, 0, -s.shinHw(), 0);
            }
        }
        // The soles lie a thigh, a shin and a foot below the thigh pivots, 2 px under the hips.
        float feet = 2 + s.thigh() + s.shin() + s.foot();
        // The crown is the head pivot's height (the neck sits a pixel up on the traps) less the
        // shrunken skull.
        float top = -3 - s.abdomen() - s.chest() - (s.traps() ? 1 : 0) - s.neck() - h * s.shrink();
        // The sheet's height is the packed rows rounded up to a power of two.
        int texH = Integer.highestOneBit(Math.max(1, cursor[1] + cursor[2] - 1)) << 1;
        // texH doubles the highest set bit of the used height less one. A used height of 300 gives
        // 256 << 1 = 512, while exactly 256 gives 128 << 1 = 256.
        return new Spec(parts.toArray(new Part[0]), SHEET, texH, feet, top);
    }

    /**
     * Adds a part, placing its texture region on the next free spot of the sheet: left to right
     * along a row, and on to a new row when the region doesn't fit. A w x h x d box takes
     * 2(w + d) by d + h texels.
     */
    private static void box(List<Part> parts, int[] cursor, String name, String parent,
                            float x, float y, float z, float w, float h, float d,
                            float px, float py, float pz, float rx) {
        // Sizes are rounded up so a fractional box is never given too small a region. The mindless
        // titan's 8.4 x 6 x 5.2 hips take ceil(27.2) = 28 by ceil(11.2) = 12 texels.
        int regionW = (int) Math.ceil(2 * (w + d));
        int regionH = (int) Math.ceil(d + h);
        // A region that would run past 256 starts a new row below the tallest region of the
        // current one. A region wider than the sheet still goes in at u 0.
        if (cursor[0] + regionW > SHEET) {
            cursor[0] = 0;
            cursor[1] += cursor[2];
            cursor[2] = 0;
        }
        // Only the x rotation is passed on; ry and rz are always 0.
        parts.add(new Part(name, parent, cursor[0], cursor[1], x, y, z, w, h, d, px, py, pz, rx, 0, 0));
        cursor[0] += regionW;
        // The row height tracks the tallest region so far, which sets where the next row begins.
        cursor[2] = Math.max(cursor[2], regionH);
    }
}
