package com.galriria.supesmod.client;

import com.galriria.supesmod.item.AiChip;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.power.SuitDial;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Vector3f;

/**
 * The in-suit display: a <b>reactor ring</b> showing the charge that is left,
 * a readout that grows a line for every dial of a dialled suit, a status line,
 * corner framing, a crosshair and <b>lock-on brackets</b> over whatever the
 * visor is pointed at. A frozen or unpowered suit blacks the view out except
 * for the visor slits.
 *
 * <p>Every mark is drawn from axis-aligned fills. The accent colours come from
 * the worn AI chip's rgb. The HUD is hidden when the gui is hidden.
 */
public final class SuitHudOverlay {
    // reactor ring (top-left anchor)
    private static final int RING_X = 48, RING_Y = 48;
    /**
     * Ticks run from radius 27 to 32. The outline circle sits inside them at radius 23.
     */
    private static final int RING_IN = 27, RING_OUT = 32;
    private static final int RING_EDGE = 23;
    private static final int RING_SEGMENTS = 36;

    /** Text left edge: the block right of the ring. */
    private static final int TEXT_X = 90;

    /** Width of the readout text block; dial values right-align to its edge. */
    private static final int TEXT_W = 104;
    private static final int LINE = 10;

    /** HUD frame corner arms and their inset, in pixels. */
    private static final int CORNER_ARM = 26, CORNER_INSET = 5;

    // colours — accent is chip-derived at runtime; these are the fixed roles
    private static final int TEXT = 0xFFFFFFFF, DIM = 0xFF8C98A2, ALARM = 0xFFE03A28;

    /** Opaque black for the blacked-out faceplate. */
    private static final int BLIND = 0xFF000000;

    /** The ring reddens and the low-charge warning shows below this fraction. */
    private static final float ALARM_BELOW = 0.15f;

    /** How far the lock-on probe looks. */
    private static final double LOCK_RANGE = 48.0D;

    /** How far entity hitboxes are inflated for the lock-on probe. */
    private static final float LOCK_SLOP = 0.6f;

    /** Bounds of the lock-on bracket half-size, in pixels. */
    private static final int LOCK_MIN = 10, LOCK_MAX = 70;

    // the faceplate's visor slits, as fractions of the window
    private static final float SLIT_GAP = 0.055f;
    private static final float SLIT_REACH = 0.235f;
    private static final float SLIT_TALL = 0.105f;
    private static final float SLIT_SLANT = 0.55f;
    private static final float SLIT_HEIGHT = 0.48f;

    private SuitHudOverlay() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        // Registering above all gui layers draws the HUD and the blackout over every other layer.
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("galriria", "suit_hud"),
                SuitHudOverlay::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.player.isSpectator()) {
            return;
        }
        IronSuit suit = IronSuit.worn(mc.player);
        // The HUD needs both a worn suit and its helmet.
        if (suit == null || !IronSuit.helmeted(mc.player)) {
            return;
        }
        // an open faceplate leaves the view clear
        if (ClientFaceplate.open(mc.player.getId())) {
            return;
        }
        boolean iced = ClientSuitFrost.iced(mc.player.getId());

        // a Mark I shows nothing; other suits get the HUD while powered and unfrozen
        if (suit == IronSuit.MARK_1
                || (!iced && ArcReactor.live(mc.player))) {
            if (suit != IronSuit.MARK_1 && !mc.options.hideGui) {
                AiChip chip = AiChip.worn(mc.player);
                // Without a worn chip there are no accent colours, so nothing at all is drawn.
                if (chip == null) {
                    return;
                }
                int accent = chip.rgb() | 0xFF000000;
                // The OR sets a faint alpha of 0x38 only while rgb keeps its top byte clear.
                int dim = chip.rgb() | 0x38000000;
                framing(g, accent, dim);
                gauges(g, mc, accent, dim);
                readout(g, mc, suit, chip, accent);
                if (mc.options.getCameraType().isFirstPerson()) {
                    crosshair(g, mc, accent, dim);
                    lock(g, mc, delta, accent, dim);
                }
            }
            return;
        }

        // frozen or unpowered: only the visor slits stay open, with a warning
        // when the fitted reactor cannot carry the suit
        faceplate(g);
        // The warning shows only when a reactor is fitted but cannot carry the suit, and never
        // while frozen.
        if (!iced && ArcReactor.present(mc.player) && !ArcReactor.sufficient(mc.player)) {
            g.drawCenteredString(mc.font, Component.translatable("suit.galriria.insufficient"),
                    g.guiWidth() / 2, g.guiHeight() / 2 - 4, 0xFFFF5A4A);
        }
    }

    /**
     * Blacks out the view except for two slanted visor slits either side of
     * the centre. The shape is fixed by proportion and re-evaluated against
     * the current window every frame.
     */
    private static void faceplate(GuiGraphics g) {
        int width = g.guiWidth();
        int height = g.guiHeight();
        int midX = width / 2;
        float midY = height * SLIT_HEIGHT;
        float tall = height * SLIT_TALL;
        float top = midY - tall / 2.0f;
        int bandTop = Math.max(0, (int) top);
        // The +1 includes the row holding the band's fractional lower edge. Both ends are clamped
        // to the window.
        int bandBottom = Math.min(height, (int) (midY + tall / 2.0f) + 1);

        g.fill(0, 0, width, bandTop, BLIND);
        g.fill(0, bandBottom, width, height, BLIND);

        // At width 640 the left slit spans x 134.4 to 284.8, and the right slit is its mirror.
        double right = midX - SLIT_GAP * width;
        double left = right - SLIT_REACH * width;
        for (int y = bandTop; y < bandBottom; y++) {
            // Rows above the fractional top give a negative drop and stay fully black. Drop
            // reaches 1 at SLIT_SLANT of the band height below the top, and from there the slit is
            // at full width. At height 480, top is 205.2, the band covers rows 205 to 255, and the
            // slits stop widening near row 233.
            double drop = (y - top) / (SLIT_SLANT * tall);
            if (drop <= 0.0D) {
                g.fill(0, y, width, y + 1, BLIND);
                continue;
            }
            int leftOuter = (int) Math.round(left);
            // The slit runs from leftOuter to leftInner and opens from the outer edge inward as
            // drop grows. The min keeps its inner edge from passing the centre gap.
            int leftInner = (int) Math.round(Math.min(right, left + (right - left) * drop));
            // Both slits mirror about midX, so odd window widths still give an equal pair.
            int rightInner = 2 * midX - leftInner;
            int rightOuter = 2 * midX - leftOuter;
            g.fill(0, y, leftOuter, y + 1, BLIND);
            g.fill(leftInner, y, rightInner, y + 1, BLIND);
            g.fill(rightOuter, y, width, y + 1, BLIND);
        }
    }

    /** Corner L-brackets at the screen edges, each with a shorter ghost line beside it. */
    private static void framing(GuiGraphics g, int accent, int dim) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        int inset = CORNER_INSET;
        int k = CORNER_ARM;
        int[][] corners = {
                {inset, inset, 1, 1}, {w - inset, inset, -1, 1},
                {inset, h - inset, 1, -1}, {w - inset, h - inset, -1, -1}};
        for (int[] c : corners) {
            int x = c[0];
            int y = c[1];
            int dx = c[2];
            int dy = c[3];
            // Arms extend from the corner inward along dx and dy, so min and max order the span.
            g.fill(Math.min(x, x + dx * k), y, Math.max(x, x + dx * k), y + 1, accent);
            g.fill(x, Math.min(y, y + dy * k), x + 1, Math.max(y, y + dy * k), accent);
            int arm = k / 2;
            // The ghost line sits on the inner side of each corner's horizontal arm.
            int ghostY = y + (dy > 0 ? 4 : -5);
            g.fill(Math.min(x, x + dx * arm), ghostY, Math.max(x, x + dx * arm), ghostY + 1, dim);
        }
    }

    /**
     * The reactor ring: fills clockwise from twelve, red when the charge is
     * low, with the charge or a missing-reactor note in its middle.
     */
    private static void gauges(GuiGraphics g, Minecraft mc, int accent, int dim) {
        boolean reactor = ArcReactor.present(mc.player);
        float charge = reactor ? ArcReactor.charge(mc.player) : 0.0f;
        int lit = charge < ALARM_BELOW ? ALARM : accent;
        gauge(g, RING_X, RING_Y, RING_IN, RING_OUT, RING_SEGMENTS, charge, lit, dim);
        outline(g, RING_X, RING_Y, RING_EDGE, dim);

        // a reactorless suit has nothing to show but that fact
        String reading = reactor ? percent(mc)
                : Component.translatable("gui.galriria.suit_hud.none").getString();
        g.drawString(mc.font, reading, RING_X - mc.font.width(reading) / 2,
                RING_Y - 4, reactor ? TEXT : ALARM, true);
    }

    /** The reactor charge as a rounded percentage; a non-empty store that rounds to zero reads "<1%". */
    private static String percent(Minecraft mc) {
        int stored = ArcReactor.stored(mc.player);
        // An empty or negative store reads "0%" without consulting the charge.
        if (stored <= 0) {
            return "0%";
        }
        // A charge of 0.004 rounds to 0 and reads "<1%". A charge of 0.996 reads "100%".
        int percent = Math.round(ArcReactor.charge(mc.player) * 100.0f);
        return percent < 1 ? "<1%" : percent + "%";
    }

    /** A ring gauge of a given fill, segment by segment, clockwise from twelve. */
    private static void gauge(GuiGraphics g, int x, int y, int inner, int outer, int segments,
                              float fraction, int lit, int dim) {
        for (int i = 0; i < segments; i++) {
            // Starting at -π/2 puts segment 0 at twelve. Because screen y grows downward,
            // increasing angle runs clockwise.
            double angle = -Math.PI / 2.0 + i * 2.0 * Math.PI / segments;
            // a segment is lit if its centre sits under the fraction; the first
            // one stays lit for any non-zero fill so a nearly empty gauge still shows
            boolean on = (i == 0 && fraction > 0.0f) || ((i + 0.5) / segments) <= fraction;
            tick(g, x, y, angle, inner, outer, on ? lit : dim);
        }
    }

    /** One radial tick of a gauge, drawn pixel by pixel. */
    private static void tick(GuiGraphics g, int x, int y, double angle, int inner, int outer, int colour) {
        double ux = Math.cos(angle);
        double uy = Math.sin(angle);
        for (int r = inner; r <= outer; r++) {
            int px = x + (int) Math.round(ux * r);
            int py = y + (int) Math.round(uy * r);
            g.fill(px, py, px + 1, py + 1, colour);
        }
    }

    /** A circle drawn as single pixels. */
    private static void outline(GuiGraphics g, int x, int y, int r, int colour) {
        // r = 23 gives 161 points, more than the ring's roughly 145-pixel circumference, so it
        // draws without gaps. The floor of 48 keeps small circles closed.
        int steps = Math.max(48, r * 7);
        for (int i = 0; i < steps; i++) {
            double angle = i * 2.0 * Math.PI / steps;
            int px = x + (int) Math.round(Math.cos(angle) * r);
            int py = y + (int) Math.round(Math.sin(angle) * r);
            g.fill(px, py, px + 1, py + 1, colour);
        }
    }

    /**
     * The text block right of the ring: the chip's name, the suit's name, one
     * line per dial on a dialled suit, and a flashing status line when there is
     * one. Lines are vertically centred on the ring.
     */
    private static void readout(GuiGraphics g, Minecraft mc, IronSuit suit, AiChip chip,
                                int accent) {
        String mind = Component.translatable("gui.galriria.suit_hud.chip." + chip.id()).getString();
        String shell = Component.translatable("gui.galriria.suit_hud.suit." + suit.id()).getString();
        String warning = status(mc, suit);
        boolean dialled = suit.dialled();
        // For an undialled suit with a warning there are 3 lines: 30 pixels, so top is 48 - 15 =
        // 33.
        int lines = 2 + (dialled ? SuitDial.values().length : 0) + (warning == null ? 0 : 1);
        int top = RING_Y - lines * LINE / 2;

        int y = top;

        // a bar with a corner tick down the left of the block
        int legend = lines * LINE - 2;
        g.fill(TEXT_X - 6, top, TEXT_X - 5, top + legend, accent);
        g.fill(TEXT_X - 6, top, TEXT_X - 2, top + 1, accent);

        g.drawString(mc.font, mind, TEXT_X, y, accent, false);
        y += LINE;
        g.drawString(mc.font, shell, TEXT_X, y, DIM, false);
        y += LINE;
        if (dialled) {
            for (SuitDial dial : SuitDial.values()) {
                int level = ClientSuitDials.get(dial);
                String name = Component.translatable("gui.galriria.suit_hud.dial." + dial.id()).getString();
                String value = shortValue(mc, suit, dial, level);
                g.drawString(mc.font, name, TEXT_X, y, DIM, false);
                // the value right-aligns so every dial's setting reads in the same column
                int vx = Math.max(TEXT_X + mc.font.width(name) + 6,
                        TEXT_X + TEXT_W - mc.font.width(value));
                g.drawString(mc.font, value, vx, y, TEXT, false);
                y += LINE;
            }
        }
        // the status line flashes between two reds
        if (warning != null) {
            // The colour alternates every 6 game ticks.
            boolean flash = mc.level.getGameTime() / 6L % 2L == 0L;
            g.drawString(mc.font, warning, TEXT_X, y, flash ? ALARM : 0xFF5A1A14, false);
        }
    }

    /** A dial's setting as a short word: the ordnance load's name, otherwise the 1-based notch. */
    private static String shortValue(Minecraft mc, IronSuit suit, SuitDial dial, int level) {
        if (dial == SuitDial.ORDNANCE) {
            List<SuitDial.Ordnance> loads = suit.ordnance();
            // floorMod wraps any level, negative ones included, onto the load list. An empty list
            // makes it throw.
            SuitDial.Ordnance payload = loads.get(Math.floorMod(level, loads.size()));
            return Component.translatable("gui.galriria.suit_hud.ord."
                    + payload.name().toLowerCase(Locale.ROOT)).getString();
        }
        // Dial levels are 0-based, so notch 0 reads as "1".
        return String.valueOf(level + 1);
    }

    /** The status line, or null when there is nothing to report. */
    private static String status(Minecraft mc, IronSuit suit) {
        // Only the first matching condition is reported, in this order of priority.
        if (!ArcReactor.present(mc.player)) {
            return Component.translatable("gui.galriria.suit_hud.fit_reactor").getString();
        }
        // Any frost above zero counts, not just a full freeze.
        if (ClientSuitFrost.frost(mc.player.getId()) > 0.0f) {
            return Component.translatable("gui.galriria.suit_hud.icing").getString();
        }
        if (!ArcReactor.live(mc.player)) {
            return Component.translatable("gui.galriria.suit_hud.flat").getString();
        }
        // the Mark II warns of icing at altitude
        if (suit == IronSuit.MARK_2 && mc.player.getY() >= 225.0) {
            return Component.translatable("gui.galriria.suit_hud.icing").getString();
        }
        if (ArcReactor.charge(mc.player) < ALARM_BELOW) {
            return Component.translatable("gui.galriria.suit_hud.low").getString();
        }
        return null;
    }

    /** A faint aperture ring around the aim point with four accent ticks on the axes. */
    private static void crosshair(GuiGraphics g, Minecraft mc, int accent, int dim) {
        int x = g.guiWidth() / 2;
        int y = g.guiHeight() / 2;
        // a faint ring, with gaps on the axes
        int margin = 32;
        for (int i = 0; i < margin; i++) {
            // Of the 32 positions, 0, 8, 16 and 24 sit on the axes and are skipped, leaving gaps
            // where the accent ticks go.
            if (i % 8 != 0) {
                double angle = i * 2.0 * Math.PI / margin;
                tick(g, x, y, angle, 11, 12, dim);
            }
        }
        // the four axis ticks stay accent-coloured
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            tick(g, x, y, angle, 14, 17, accent);
        }
    }

    /**
     * Lock-on brackets: a ray from the eye along the view, clipped by blocks,
     * picks the living, non-spectator entity under the aim. The bracket
     * half-size is the screen-space gap between the target's projected centre
     * and its top, clamped; a health ring closes around it and the target's
     * name sits below.
     */
    private static void lock(GuiGraphics g, Minecraft mc, DeltaTracker delta, int accent, int dim) {
        // Positions use the partial tick so the brackets move smoothly between game ticks.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        Vec3 eye = mc.player.getEyePosition(partial);
        Vec3 dir = mc.player.getViewVector(partial);
        Vec3 end = eye.add(dir.scale(LOCK_RANGE));

        // Clipping the ray at the first block stops targets behind walls from locking.
        HitResult wall = mc.player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        if (wall.getType() == HitResult.Type.BLOCK) {
            end = wall.getLocation();
        }

        // The search box is the ray's bounds grown by 1. Each entity hitbox is grown by LOCK_SLOP
        // so near misses still lock.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(mc.player.level(), mc.player,
                eye, end, new AABB(eye, end).inflate(1.0D),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator()
                        && e != mc.player, LOCK_SLOP);
        if (hit == null || !(hit.getEntity() instanceof LivingEntity target)) {
            return;
        }

        Vector3f centre = project(mc, target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0), partial);
        if (centre == null) {
            return;  // behind the camera
        }
        // the half-size is the distance from the centre to the top's screen position
        Vector3f head = project(mc, target.getPosition(partial).add(0, target.getBbHeight(), 0), partial);
        // If the top cannot be projected, the smallest bracket is used.
        int half = head == null ? LOCK_MIN : (int) Math.abs(centre.y - head.y);
        // The half-size is clamped to 10 to 70 pixels so far or huge targets keep usable brackets.
        half = Math.max(LOCK_MIN, Math.min(LOCK_MAX, half));

        int cx = (int) centre.x;
        int cy = (int) centre.y;
        brackets(g, cx, cy, half, accent);

        // The floor of 1 on max health avoids dividing by zero. The clamp keeps the ring's fill
        // within 0 to 1.
        float health = target.getHealth() / Math.max(1.0f, target.getMaxHealth());
        health = Math.max(0.0f, Math.min(1.0f, health));
        // The health ring is 3 pixels thick and sits 4 pixels inside the brackets, with a radius
        // of at least 8.
        int r = Math.max(8, half - 4);
        gauge(g, cx, cy, r, r + 2, 28, health, health < 0.3f ? ALARM : accent, dim);

        String name = target.getDisplayName().getString();
        g.drawString(mc.font, name, cx - mc.font.width(name) / 2, cy + half + 5, accent, true);
    }

    /** Four corner brackets aligned to the screen axes, with a small centre cross. */
    private static void brackets(GuiGraphics g, int x, int y, int half, int colour) {
        int l = x - half;
        int r = x + half;
        int t = y - half;
        int b = y + half;
        // Bracket arms are half the half-size, bounded to 2 to 6 pixels.
        int k = Math.min(6, Math.max(2, half / 2));
        int[][] corners = {{l, t, 1, 1}, {r, t, -1, 1}, {l, b, 1, -1}, {r, b, -1, -1}};
        for (int[] c : corners) {
            int px = c[0];
            int py = c[1];
            int dx = c[2];
            int dy = c[3];
            g.fill(Math.min(px, px + dx * k), py, Math.max(px, px + dx * k), py + 1, colour);
            g.fill(px, Math.min(py, py + dy * k), px + 1, Math.max(py, py + dy * k), colour);
        }
        // The centre cross spans 7 pixels each way, centred on x and y.
        g.fill(x - 3, y, x + 4, y + 1, colour);
        g.fill(x, y - 3, x + 1, y + 4, colour);
    }

    /**
     * Project a world point through the main camera onto gui coordinates,
     * using the field of view option. The returned z is the depth along the
     * view axis; null when the point is behind or too close to the camera.
     */
    private static Vector3f project(Minecraft mc, Vec3 world, float partial) {
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 rel = world.subtract(camera.getPosition());
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();

        double z = rel.x * look.x() + rel.y * look.y() + rel.z * look.z();
        // Points behind the camera or within 0.05 of its plane are rejected. The divisions by z
        // below would otherwise flip or blow up.
        if (z <= 0.05D) {
            return null;
        }
        double x = rel.x * left.x() + rel.y * left.y() + rel.z * left.z();
        double y = rel.x * up.x() + rel.y * up.y() + rel.z * up.z();

        double fov = mc.options.fov().get();
        double halfScreen = mc.getWindow().getGuiScaledHeight() / 2.0D;
        // The field of view is treated as vertical. At fov 70 and a gui height of 240, focal is
        // 120 / tan 35° ≈ 171, so a point with y/z = 0.1 lands about 17 pixels above centre.
        double focal = halfScreen / Math.tan(Math.toRadians(fov) / 2.0D);

        // x is measured along the camera's left vector and y along its up vector. Both are
        // subtracted because screen x grows rightward and screen y grows downward.
        double screenX = mc.getWindow().getGuiScaledWidth() / 2.0D - (x / z) * focal;
        double screenY = halfScreen - (y / z) * focal;
        return new Vector3f((float) screenX, (float) screenY, (float) z);
    }
}
