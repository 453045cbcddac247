/*
 * Draws the mod's heads-up layer each frame: full-screen effects first (time-stop vignette,
 * eye-beam tint, the other client overlays, the centred charge bars and the One For All dial),
 * then at most one right-edge strip chosen in priority order: gadgets, Iron suit, Thor weapon
 * state, Sentry, or the regular power strip with its per-power resource gauge. Every strip shares
 * one layout: SLOT-pixel slots stacked upward from a badge row MARGIN pixels inside the
 * bottom-right corner, with gauges placed just left of the stack. All state is read fresh each
 * frame from client-side holders such as ClientPowerState; nothing is kept between frames here.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.MarkFiveCaseItem;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.BeamType;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.IronSuitAbilities;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Legion;
import com.galriria.supesmod.power.Magnetism;
import com.galriria.supesmod.power.OneForAllWielder;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.SentryAbilities;
import com.galriria.supesmod.power.SpectrumManager;
import com.galriria.supesmod.power.Speedster;
import com.galriria.supesmod.power.SymbioteColor;
import com.galriria.supesmod.power.ThorAbilities;
import com.galriria.supesmod.power.Viltrumite;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The hero GUI: a slim vertical strip on the right edge of the screen, bottom-anchored. The
 * current power's badge sits at the bottom with the visible abilities stacked upward above it.
 *
 * <p>Registered above all GUI layers. The strip hides on F2 and in spectator mode. Ability names
 * are shown only while the chat screen is open to avoid clutter.
 */
public final class PowerHudOverlay {

    /**
     * Side length in pixels of every ability slot and the height of the badge row. Stacks grow
     * upward in steps of this, so n visible abilities fill n * 22 pixels above the badge, and
     * icons sit 3 pixels in, which centres a 16-pixel icon in a 22-pixel slot.
     */
    private static final int SLOT = 22;
    /**
     * Badge width; icons are centred in it at an offset of (34 - 16) / 2 = 9 pixels, and the suit
     * strip's reactor bar fits 26 pixels inside it with 4 pixels either side.
     */
    private static final int BADGE_W = 34;
    /**
     * Gap between the strip and the right and bottom screen edges.
     */
    private static final int MARGIN = 4;

    /**
     * All colours are ARGB ints; the interior's alpha byte 0xC8 leaves it slightly translucent,
     * while the bevel and frame colours are fully opaque.
     */
    private static final int INTERIOR      = 0xC81E1E22;
    private static final int BEVEL_TL      = 0xFF8B8B8B;
    private static final int BEVEL_L       = 0xFF6E6E6E;
    private static final int BEVEL_BR      = 0xFF4A4A4E;
    private static final int BEVEL_R       = 0xFF3A3A3E;
    /**
     * Laid over a slot's interior only (1 pixel in from each edge), so the coloured frame stays
     * visible while an ability is cooling down.
     */
    private static final int COOLDOWN_OVERLAY = 0x99000000;
    private static final int TOGGLE_OVERLAY   = 0x66FFFFFF;
    private static final int KEY_COLOR        = 0xFFFFE066;

    // Void abilities get a dark frame in the Sentry strip.
    private static final int VOID_FRAME = 0xFF0E0610;
    private static final int VOID_ICON  = 0xFF9A142A;

    /**
     * Frame and track shared by the horizontal charge bars and the vertical gauges; the frame is
     * drawn one pixel larger on every side before the track covers its middle.
     */
    private static final int BAR_FRAME    = 0xFF000000;
    private static final int BAR_TRACK    = 0xFF3A3A3A;

    private PowerHudOverlay() {}

    /**
     * Registered under the galriria:power_hud id with registerAboveAll, so this layer paints after
     * every other GUI layer and its fills sit on top of them.
     */
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("galriria", "power_hud"), PowerHudOverlay::render);
    }

    /**
     * Runs once per rendered frame. Draw order is the stacking order: each later fill paints over
     * earlier ones, so the vignette and tint sit beneath everything and the leap ring, drawn last
     * in the power-strip path, sits on top.
     */
    private static void render(GuiGraphics g, DeltaTracker delta) {
        var m = Minecraft.getInstance();
        // Returning here skips every overlay, not just the strip, so F2 and spectator mode also
        // hide the vignette, beam tint and charge bars.
        if (m.player == null || m.options.hideGui || m.player.isSpectator()) {
            return;
        }

        // Drawn before anything else so the edge vignette stays behind the strip and bars.
        timeStopVignette(g, m);
        // Eye beams tint the whole first-person view toward the beam's colour.
        if (m.options.getCameraType().isFirstPerson()) {
            var beam = ClientBeams.get(m.player.getId());
            if (beam != null && beam.origin() == BeamType.Origin.EYES) {
                // Keeps the beam colour's RGB and replaces its alpha with 0x44 (68 of 255), so a
                // glow of 0xFF33AA55 becomes 0x4433AA55 and the world stays visible through the
                // tint.
                int tint = (beam.glowColor() & 0x00FFFFFF) | (0x44 << 24);
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), tint);
            }
        }
        // These overlays and charge bars draw on every frame regardless of which strip follows;
        // the blast, meteor and chest bars share the spot 56 pixels above the bottom and each
        // gates itself.
        DangerSenseOverlay.render(g, m);
        ClientRogue.render(g, m);
        ClientGear.render(g, m);
        ClientEmbers.render(g, m);
        ClientExplosionFx.whiteout(g, m);
        SearchReadout.render(g, m);
        drawBlastChargeBar(g);
        drawMeteorChargeBar(g, m);
        drawSpeedBolts(g, m);
        drawChestChargeBar(g, m);
        renderChannelBar(g, m);
        renderOfaDial(g, m);

        // The gadget strip wins first, then the suit strip (when powerless or switched to it).
        IronSuit suit = IronSuit.worn(m.player);
        // Called every frame before the strip choice below, which reads ClientSuitStrip.on().
        ClientSuitStrip.check(m.player);
        // The gadget strip outranks everything; returning here also skips the power gauges and the
        // leap ring.
        if (GadgetStrip.showing(m.player, ClientPowerState.hasPower(), suit)) {
            renderGadgets(g, m);
            return;
        }
        // A worn suit takes over the strip either when the player has no power or when the suit
        // strip is switched on; otherwise the power strip below still shows, with a switch slot
        // for the suit.
        if (suit != null
                && (!ClientPowerState.hasPower() || ClientSuitStrip.on())) {
            renderSuit(g, m, suit);
            return;
        }

        // Thor's weapon-state strip stands in for the power strip when active.
        boolean holdsMjolnir = ThorWeapon.is(m.player.getMainHandItem());
        boolean hasThor = ClientPowerState.getPower().filter(p -> p == Power.THOR).isPresent();
        // A suppressed power never gets the Thor strip and falls through to the normal path, where
        // the suppression hides all abilities.
        if (ThorAbilities.active(hasThor, holdsMjolnir, ClientPowerState.getPower().isPresent(),
                ClientThorRecall.anythingAway()) && !ClientPowerState.isSuppressed()) {
            renderThor(g, m, hasThor, holdsMjolnir);
            return;
        }

        Optional<Power> power = ClientPowerState.getPower();
        if (power.isEmpty()) {
            // Nothing else of the strip is drawn without a power.
            drawLeapChargeBar(g); // no power: only the leap ring
            return;
        }
        // An inactive Ghost Rider gets no strip, only the leap ring.
        if (power.get() == Power.GHOST_RIDER && !ClientGhostRider.isActive()) {
            drawLeapChargeBar(g);
            return;
        }
        if (power.get() == Power.SENTRY) {
            // The Sentry renderer draws its own stack, badge and meter and returns without the
            // leap ring.
            renderSentry(g, m);
            return;
        }

        String powerVariant = ClientPowerState.getVariant();
        int frameColor = frameColor(power.get(), powerVariant);
        // A second lantern colour: alternate slot frames carry it, keyed off the ability name's hash.
        LanternColor second =
                m.player == null ? null : SpectrumManager.second(m.player);
        // Ability, badge and switch names appear only while this is true.
        boolean chatOpen = m.screen instanceof ChatScreen;

        // Hide hidden abilities, everything while suppressed, and form-gated abilities while the form is off.
        List<Integer> visible = new ArrayList<>();
        List<PowerAbility> abilities = ClientPowerState.abilities();
        boolean formOn = ClientPowerState.getToggle(0);
        // When nullified, every ability is skipped, so the stack is empty, firstY equals badgeY
        // and any gauge below is drawn with zero height.
        boolean nullified = ClientPowerState.isSuppressed()
                || (power.get() == Power.KRYPTONIAN && ClientPowerState.getSolarState() == 2);
        boolean shieldOn = power.get() == Power.SPACE_STONE && ClientPowerState.getToggle(1);
        for (int i = 0; i < abilities.size(); i++) {
            PowerAbility ability = abilities.get(i);
            // With the space shield up, only the shield itself stays visible.
            if (ability.isHidden() || nullified
                    || (shieldOn && ability != PowerAbility.SPACE_SHIELD)) continue;
            // Skipped only if all three hold: the ability is form-gated for this power and
            // variant, the power has a form, and toggle 0 (the form) is off.
            if (ability.isFormGatedFor(power.get(), ClientPowerState.getVariant()) && power.get().hasForm()
                    && !formOn) continue;
            visible.add(i);
        }

        // Worked example on a 480x270 GUI: rightX 476, bottomY 266, badgeY 244, and with three
        // visible abilities firstY is 244 - 66 = 178, so rows start at 178, 200 and 222.
        int rightX = g.guiWidth() - MARGIN;      // strip right edge
        int bottomY = g.guiHeight() - MARGIN;    // strip bottom edge
        int badgeY = bottomY - SLOT;
        int firstY = badgeY - visible.size() * SLOT; // top of stack

        // Ability slots, right-aligned to the strip.
        for (int row = 0; row < visible.size(); row++) {
            int idx = visible.get(row);
            int x = rightX - SLOT;
            int y = firstY + row * SLOT;
            var ability = abilities.get(idx);
            int slotFrame = frameColor;
            // The parity of the name's hash splits abilities between the two colours and stays the
            // same every frame; OR-ing 0xFF000000 forces the second colour fully opaque.
            if (second != null && (ability.name().hashCode() & 1) == 1) {
                slotFrame = 0xFF000000 | second.rgb();
            }
            drawSlot(g, x, y, SLOT, SLOT, slotFrame);
            // Transform shows the form it turns into; the symbiote's icon follows its colour variant.
            int icoX = x + 3, icoY = y + 3;
            if (ability == PowerAbility.TRANSFORM) {
                // Symbiote transform icons are chosen per colour variant, falling back to the
                // black colour's id when the variant is null or empty; other powers use their own
                // id, giving transform_<id>.png.
                String which = power.get() == Power.SYMBIOTE
                        ? "symbiote_" + (powerVariant == null || powerVariant.isEmpty()
                                ? SymbioteColor.BLACK.id() : powerVariant)
                        : power.get().id();
                g.blit(ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/ability/transform_" + which + ".png"),
                        icoX, icoY, 0, 0, 16, 16, 16, 16);
            } else {
                drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", ability.iconPath()), icoX, icoY);
            }
            // Toggled abilities get a translucent white wash over the interior.
            if (ClientPowerState.getToggle(idx)) {
                g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, TOGGLE_OVERLAY);
            }
            drawCooldown(g, m, x, y, SLOT, ClientPowerState.getCooldown(idx));
            // The key hint comes from the ability's list index, matching the keybind that fires
            // it, not from its row.
            drawKey(g, m, x, y, idx);
            if (chatOpen) {
                drawName(g, m, x, y + SLOT / 2, Component.translatable(abilities.get(idx).nameKey()));
            }
        }

        // Power badge at the bottom of the stack.
        int badgeX = rightX - BADGE_W;
        // The badge reuses the bottom row but is BADGE_W wide, so it sticks out 12 pixels further
        // left than the ability slots above it.
        drawSlot(g, badgeX, badgeY, BADGE_W, SLOT, frameColor);
        ResourceLocation badge = ResourceLocation.fromNamespaceAndPath("galriria", power.get().iconPath());
        int icoX = badgeX + (BADGE_W - 16) / 2;
        int icoY = badgeY + 3;
        if (power.get() == Power.SYMBIOTE || power.get() == Power.LANTERN) {
            // These badges are tinted with the frame colour.
            drawTintedIcon(g, badge, icoX, icoY, frameColor);
        } else {
            g.blit(badge, icoX, icoY, 0, 0, 16, 16, 16, 16);
        }
        if (chatOpen) {
            drawName(g, m, badgeX, badgeY + SLOT / 2, Component.translatable(power.get().nameKey()));
        }

        // "Switch power" slot beside the badge, shown with more than one owned power or a worn suit.
        if (ClientPowerState.getOwnedCount() > 1 || suit != null) {
            int swY = badgeY;
            int swX = badgeX - 2 - SLOT;
            drawSlot(g, swX, swY, SLOT, SLOT, frameColor);
            drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/ability/switch_power.png"),
                    swX + 3, swY + 3);
            // Drawn inline rather than through drawKey because the switch keybind is not one of
            // the indexed ability keys.
            String key = GalririaKeybinds.switchPower().getTranslatedKeyMessage().getString();
            int kw = m.font.width(key);
            g.drawString(m.font, key, swX + SLOT - kw - 1, swY + SLOT - 8, KEY_COLOR, true);
            if (chatOpen) {
                drawName(g, m, swX, swY + SLOT / 2, Component.translatable("key.galriria.switch_power"));
            }
        }

        // Rage-style resource bar for the powers that track one.
        if (power.get() == Power.HULK || power.get() == Power.RED_HULK
                || power.get() == Power.ABOMINATION || power.get() == Power.HUMAN_TORCH
                || power.get() == Power.KREE_HYBRID
                || power.get() == Power.VILTRUMITE && Viltrumite.hybrid(ClientPowerState.getVariant())
                || power.get() == Power.SANDMAN
                || power.get() == Power.ATLANTEAN || power.get() == Power.BONE_CLAWS
                || power.get() == Power.TELEPATH
                || power.get() == Power.ELECTRICITY) {
            float rage = ClientRage.get(m.player.getId());
            int barW = 6;
            // sit to the LEFT of the ability stack so it doesn't cover the powers
            int barX = rightX - SLOT - 2 - barW;
            int barBot = badgeY;            // bottom edge aligns with the badge row
            // The bar's height equals the stack height, so with no visible abilities barH is 0 and
            // only the 1-pixel frame lines are drawn.
            int barH = barBot - firstY;     // spans the ability stack
            // Treated as full from 0.999 up, so a value that is full but not exactly 1 still gets
            // the capped colour.
            boolean capped = rage >= 0.999f;
            // The Viltrumite branch is reached only for hybrids; Atlantean and Electricity switch
            // colour at a low threshold (0.2, 0.15), Bone Claws and Telepath at a high one (0.95,
            // 0.85), and Abomination, not named in the chain, takes the final fallback colour.
            int color = power.get() == Power.HULK ? 0xFF50B950
                    : power.get() == Power.RED_HULK ? 0xFFCD3C32
                    : power.get() == Power.HUMAN_TORCH
                            ? (capped ? 0xFFFFF4D6 : 0xFFF08A24)
                    : power.get() == Power.KREE_HYBRID
                            ? (capped ? 0xFFFFFBE6 : 0xFFF2C230)
                    : power.get() == Power.VILTRUMITE
                            ? (capped ? 0xFFFF3B2E : 0xFFB0242A)
                    : power.get() == Power.SANDMAN
                            ? (capped ? 0xFFFFF0B0 : 0xFFD8B866)
                    : power.get() == Power.ATLANTEAN
                            ? (rage <= 0.2f ? 0xFFC86A3A : 0xFF2FB8E0)
                    : power.get() == Power.BONE_CLAWS
                            ? (rage >= 0.95f ? 0xFFFF2A1A : 0xFFB8862A)
                    : power.get() == Power.TELEPATH
                            ? (rage >= 0.85f ? 0xFFE0304A : 0xFFA070FF)
                    : power.get() == Power.ELECTRICITY
                            ? (rage <= 0.15f ? 0xFFE05030 : 0xFF5FC4FF)
                    : 0xFFC8B43C;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            // The fill grows upward from barBot; for example barH 66 and rage 0.5 give fillH 33,
            // drawn from barBot - 33 to barBot.
            int fillH = Math.round(barH * rage);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, color);
                // A one-pixel translucent white line marks the top of the fill.
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }

        // Lantern energy bar; a second lantern colour adds a second bar beside it.
        if (power.get() == Power.LANTERN) {
            int barW = 6, gap = 2;
            int barBot = badgeY, barH = barBot - firstY;
            int b1 = rightX - SLOT - 2 - barW;
            // With a second colour the primary bar moves left by barW + gap = 8 pixels, to rightX
            // - 38, so the second bar can take the usual rightX - 30 position next to the stack.
            if (second != null) b1 -= barW + gap;
            energyBar(g, b1, firstY, barW, barH, barBot, ClientPowerState.getLanternEnergy(), frameColor);
            if (second != null) {
                energyBar(g, b1 + barW + gap, firstY, barW, barH, barBot, ClientPowerState.getLanternEnergyLeft(), 0xFF000000 | second.rgb());
            }
        }

        // Half-Cold / Half-Hot balance gauge: a centred horizontal bar, cold fills left (<0) and
        // hot fills right (>0), with marks at the ±0.8 points and the signed value above it.
        if (power.get() == Power.HALF_COLD_HALF_HOT) {
            var hg = ClientActionFx.get(m.player.getId(), ActionFx.HC_GAUGE);
            // With no HC_GAUGE effect the flag bits read as 0: whole-percent text, no flashes, no
            // label.
            int cf = hg == null ? 0 : hg.other();
            // Flag bit 8 switches the readout from hundredths to thousandths of the balance.
            boolean ofaGauge = (cf & 8) != 0;
            float bal = ClientPowerState.getBalance();            // [-1, +1]
            int w = 96, gh = 5;
            // The gauge is 96 pixels wide, ends at the strip's right edge and sits 12 pixels above
            // the top of the stack, or above the badge when the stack is empty.
            int gx = rightX - w, gy = firstY - 12;                // just above the stack
            int mid = gx + w / 2;
            g.fill(gx - 1, gy - 1, gx + w + 1, gy + gh + 1, BAR_FRAME);
            g.fill(gx, gy, gx + w, gy + gh, 0xFF22262A);
            // The fill grows from the centre.
            int reach = Math.round((w / 2f) * Math.abs(bal));
            if (bal < 0) g.fill(mid - reach, gy, mid, gy + gh, 0xFF8FD8F0);
            else if (bal > 0) g.fill(mid, gy, mid + reach, gy + gh, 0xFFFF7A2E);
            // round(48 * 0.8) = 38, so the marks sit 38 pixels either side of the centre line.
            int t80 = Math.round((w / 2f) * 0.8f);
            g.fill(mid - t80, gy - 1, mid - t80 + 1, gy + gh + 1, 0xFF4A90C0); // -0.8 mark
            g.fill(mid + t80, gy - 1, mid + t80 + 1, gy + gh + 1, 0xFFC06030); // +0.8 mark
            // Centre zero line.
            g.fill(mid, gy - 2, mid + 1, gy + gh + 2, 0xFFFFFFFF);
            // Signed value coloured by its side; flag bits 1 and 2 flash it, bit 4 shows "PHOSPHOR".
            int pts = Math.round(bal * (ofaGauge ? 1000 : 100));
            String txt = (cf & 4) != 0 ? "PHOSPHOR"
                    : (pts > 0 ? "+" : "") + pts;
            int col = (cf & 4) != 0 ? 0xFFC8E8FF
                    : (pts < 0 ? 0xFF9FE0FF : (pts > 0 ? 0xFFFFA060 : 0xFFFFFFFF));
            // getGameTime() / 6 % 2 alternates every six ticks; the red check runs second, so red
            // wins when both flash bits are set.
            if ((cf & 1) != 0 && (m.level.getGameTime() / 6 % 2 == 0)) col = 0xFF4060FF; // flash blue
            if ((cf & 2) != 0 && (m.level.getGameTime() / 6 % 2 == 0)) col = 0xFFFF3020;  // flash red
            g.drawString(m.font, txt, mid - m.font.width(txt) / 2, gy - 10, col, true);
        }

        // Flame heat gauge with a 75% warning line; past it the screen edges glow.
        if (power.get() == Power.FLAME) {
            float heat = ClientPowerState.getHeat();
            // The blue-flame variant swaps both the bar colour and the edge-glow tint.
            boolean blue = "blueflame".equals(ClientPowerState.getVariant());
            boolean ofaF = ClientPowerState.owns(Power.ONE_FOR_ALL);
            int col = blue ? 0xFF4FA8FF : 0xFFFF7A2E;
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * heat);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot,
                        heat >= 0.75f && (m.level.getGameTime() / 4 % 2 == 0) ? 0xFFFF3020 : col); // overheat pulse
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF); // shine
            }
            // Worked example: barH 66 puts the line at barBot - round(49.5) = barBot - 50.
            int warn = barBot - Math.round(barH * 0.75f); // 75% warning line
            g.fill(barX - 1, warn, barX + barW + 1, warn + 1, 0xFFFFD040);
            // Heat readout beside the bar: per mille with One For All, percent otherwise.
            String t = ofaF ? String.valueOf(Math.round(heat * 1000)) : Math.round(heat * 100) + "%";
            g.drawString(m.font, t, barX - 3 - m.font.width(t), barBot - 8,
                    heat >= 0.75f ? 0xFFFF6040 : 0xFFE0E0E0, true);
            // Past 75%: a wobbling glow around all screen edges, deeper as the heat climbs.
            if (heat >= 0.75f) {
                // k runs from 0 at 75% heat to 1 at full heat; at heat 0.875, k is 0.5, the glow
                // is 29 to 35 pixels deep as wob swings, and the outermost row's alpha is (60 +
                // 35) = 95.
                float k = Math.min(1f, (heat - 0.75f) / 0.25f);
                int sw = g.guiWidth(), sh = g.guiHeight();
                float wob = (float) Math.sin(m.level.getGameTime() * 0.3) * 0.5f + 0.5f;
                int edge = (int) (18 + 22 * k + 6 * wob);
                int tint = blue ? 0x3070C0 : 0xC05010;
                // Each index paints one row at the top and bottom and one column at left and
                // right, with alpha falling linearly inward; corners are covered by both a row and
                // a column, so they come out denser.
                for (int i = 0; i < edge; i++) {
                    int a = (int) ((1f - (float) i / edge) * (60 + 70 * k));
                    int c = (a << 24) | tint;
                    g.fill(0, i, sw, i + 1, c);
                    g.fill(0, sh - i - 1, sw, sh - i, c);
                    g.fill(i, 0, i + 1, sh, c);
                    g.fill(sw - i - 1, 0, sw - i, sh, c);
                }
            }
        }

        // Explosion sweat bar; not shown when One For All is owned.
        if (power.get() == Power.EXPLOSION_QUIRK && !ClientPowerState.owns(Power.ONE_FOR_ALL)) {
            float sweat = ClientPowerState.getSweat();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * sweat);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, 0xFFFF8A1E);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }

        // Engine: heat, gear and state flags packed into one effect value
        // (bits 0-9 heat per mille, bits 10-11 gear, bits 12+ flags).
        if (power.get() == Power.ENGINE) {
            // Without an ENG_HEAT effect the packed value defaults to 1024, which decodes to heat
            // 0, gear 1 and no flags.
            var g2 = ClientActionFx.get(m.player.getId(), ActionFx.ENG_HEAT);
            int c = g2 == null ? 1024 : g2.other();
            // Decoding example: 0x1A58 gives heat 0x258 = 600 / 1000 = 0.6, gear (0x1A58 >> 10) &
            // 3 = 2, and flags 1, so the burst label shows.
            float heat = (c & 0x3FF) / 1000f;
            int lvl = (c >> 10) & 3;
            int Fg = c >> 12;
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            // Flag 8 hides the bar, its frame and its lines; the label after this block still
            // draws.
            if ((Fg & 8) == 0) {
                g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
                g.fill(barX, firstY, barX + barW, barBot, 0xFF1E2226);
                // Gradient fill, one row at a time.
                int fillH = Math.round(barH * heat);
                // Each pixel row's colour comes from its height in the whole bar (yy / barH), not
                // in the fill, so a row keeps its colour as heat rises: red saturates near 71%
                // height and blue reaches zero near 56%.
                for (int yy = 0; yy < fillH; yy++) {
                    float t = (float) yy / Math.max(1, barH);
                    int r = (int) (60 + 195 * Math.min(1f, t * 1.4f));
                    int gg = (int) (150 * (1 - t) + 40 * t);
                    int b = (int) (230 * Math.max(0f, 1f - t * 1.8f));
                    g.fill(barX, barBot - yy - 1, barX + barW, barBot - yy, 0xFF000000 | (r << 16) | (gg << 8) | b);
                }
                int crit = barBot - Math.round(barH * 0.85f); // 85% line
                g.fill(barX - 1, crit, barX + barW + 1, crit + 1, 0xFFFF3020);
                // Blowout: the bar strobes.
                if ((Fg & 4) != 0 && (m.level.getGameTime() / 5 % 2) == 0) {
                    g.fill(barX, firstY, barX + barW, barBot, 0x88FF2010);
                }
            }
            // State label beside the bar, or the gear.
            String t = (Fg & 4) != 0 ? Component.translatable("gui.galriria.engine.blowout").getString()
                    : (Fg & 2) != 0 ? Component.translatable("gui.galriria.engine.vented").getString()
                    : (Fg & 1) != 0 ? Component.translatable("gui.galriria.engine.burst").getString()
                    : "G" + Math.max(1, lvl);
            // Blowout text uses the warning colour, vented or burst the pale shade, and the plain
            // gear readout the neutral one.
            int tc = (Fg & 4) != 0 ? 0xFFFF4030 : (Fg & 3) != 0 ? 0xFF8FD0FF : 0xFFE0E8F0;
            g.drawString(m.font, t, barX - 3 - m.font.width(t), barBot - 8, tc, true);
        }

        // Shock Absorption: the absorbed charge.
        if (power.get() == Power.SHOCK_ABSORPTION) {
            // Drawn like the other fill gauges: frame, dark track, a fill rising from barBot and
            // its gloss line.
            float held = ClientPowerState.getAbsorbed();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * held);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, 0xFF3FD8D8);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }

        // Erasure: the blink meter.
        if (power.get() == Power.ERASURE) {
            // Drawn with the same gauge layout as the absorbed-charge bar above.
            float open = ClientPowerState.getBlink();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * open);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, 0xFFD64541);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }

        // Fa Jin: the stored charge as five pips, brighter when all five are full.
        if (power.get() == Power.FA_JIN) {
            float wound = ClientPowerState.getFaJin();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            // The charge rounds to whole pips, so 0.5 shows round(2.5) = 3 pips.
            int pips = Math.round(wound * 5);
            // Integer division: barH 66 gives seg 13, so five pips cover 65 pixels, and each pip
            // is drawn seg - 1 pixels tall to leave a 1-pixel gap above it.
            int seg = barH / 5;
            for (int i = 0; i < pips; i++) {
                int yy = barBot - i * seg;
                g.fill(barX, yy - seg + 1, barX + barW, yy, pips == 5 ? 0xFFFF6A50 : 0xFFE0302A);
            }
        }

        // Stockpile: the stored fraction.
        if (power.get() == Power.STOCKPILE) {
            // Drawn with the same gauge layout as the absorbed-charge bar above.
            float stored = ClientPowerState.getStockpile();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * stored);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, 0xFFE0A82E);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }
        // Only the ninth wielder's dial state shows this bar; other One For All states get no
        // strip gauge.
        if (power.get() == Power.ONE_FOR_ALL && ClientOfaDial.isNinth()) {
            // Ninth wielder: the tolerance bar, plus a broken-limb warning.
            float tol = ClientPowerState.getTolerance();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * tol);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, 0xFF3FA96B);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
            // broken limbs, named left of the bar
            int brokenArm = ClientPowerState.getBrokenArm();
            int brokenLeg = ClientPowerState.getBrokenLeg();
            if (brokenArm > 0 || brokenLeg > 0) {
                // Both limbs broken picks the combined key; otherwise whichever count is above
                // zero.
                String tag = brokenArm > 0 && brokenLeg > 0 ? "power.galriria.ofa.broken_both"
                        : brokenArm > 0 ? "power.galriria.ofa.broken_arm" : "power.galriria.ofa.broken_leg";
                // The warning is right-aligned 4 pixels left of the bar and level with the top of
                // the stack.
                g.drawString(m.font, Component.translatable(tag),
                        barX - 4 - m.font.width(Component.translatable(tag)), firstY, 0xFFFF4040, true);
            }
        }

        // Black Panther: the kinetic charge.
        if (power.get() == Power.BLACK_PANTHER) {
            // Drawn with the same gauge layout as the other fill bars.
            float kinetic = ClientPowerState.getKineticCharge();
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            int fillH = Math.round(barH * kinetic);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, 0xFF9B4DFF);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }

        // Kryptonian: the solar charge; full while charged, dark while nullified.
        if (power.get() == Power.KRYPTONIAN) {
            float solar = ClientPowerState.getSolarCharge();
            int ss = ClientPowerState.getSolarState();   // 1 charged, 2 nullified
            // State 1 and state 2 each get a fixed colour; any other state uses the plain colour.
            int col = ss == 1 ? 0xFFFFF6C0 : ss == 2 ? 0xFF7A3A2A : 0xFFF4D21E;
            int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
            g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
            g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
            // While charged the bar is drawn full regardless of the stored charge.
            int fillH = ss == 1 ? barH : Math.round(barH * solar);
            if (fillH > 0) {
                g.fill(barX, barBot - fillH, barX + barW, barBot, col);
                g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x88FFFFFF);
            }
        }
        // Reached only by the regular power strip, after every gauge, so the ring draws above
        // them.
        drawLeapChargeBar(g);
    }

    /** Thor mode: the weapon-state abilities up the stack, with the Thor badge. */
    private static void renderThor(GuiGraphics g, Minecraft m, boolean hasThor, boolean holds) {
        // The empty variant does not matter here: Thor is resolved by the switch in frameColor,
        // which ignores the variant.
        int frameColor = frameColor(Power.THOR, "");
        boolean chatOpen = m.screen instanceof ChatScreen;
        // The list depends on owning Thor, holding the hammer and whether anything is away, the
        // same inputs that chose this strip.
        var abilities = ThorAbilities.forState(hasThor, holds, ClientThorRecall.anythingAway());
        int rightX = g.guiWidth() - MARGIN;
        int bottomY = g.guiHeight() - MARGIN;
        int badgeY = bottomY - SLOT;
        int firstY = badgeY - abilities.size() * SLOT;
        for (int row = 0; row < abilities.size(); row++) {
            int x = rightX - SLOT, y = firstY + row * SLOT;
            var ability = abilities.get(row);
            drawSlot(g, x, y, SLOT, SLOT, frameColor);
            drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", ability.iconPath()), x + 3, y + 3);
            // God Mode shows the toggle wash while the solar state is 1.
            if (ability == PowerAbility.GOD_MODE
                    && ClientPowerState.getSolarState() == 1) { // on-state tint
                g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, TOGGLE_OVERLAY);
            }
            // Rows and cooldowns use different indices: the cooldown comes from the slot
            // ThorAbilities maps the ability to, while the key hint below uses the row.
            drawCooldown(g, m, x, y, SLOT, ClientPowerState.getCooldown(ThorAbilities.cooldownSlot(ability)));
            // Row-based key hints mean the top row shows key 0, the next key 1, and so on.
            drawKey(g, m, x, y, row);
            if (chatOpen) {
                drawName(g, m, x, y + SLOT / 2, Component.translatable(ability.nameKey()));
            }
        }
        int badgeX = rightX - BADGE_W;
        drawSlot(g, badgeX, badgeY, BADGE_W, SLOT, frameColor);
        ResourceLocation badge = ResourceLocation.fromNamespaceAndPath("galriria", Power.THOR.iconPath());
        int icoX = badgeX + (BADGE_W - 16) / 2, icoY = badgeY + 3;
        g.blit(badge, icoX, icoY, 0, 0, 16, 16, 16, 16);
        if (chatOpen) {
            drawName(g, m, badgeX, badgeY + SLOT / 2, Component.translatable(Power.THOR.nameKey()));
        }
    }

    /** Sentry mode: the ability stack for the current void state, the badge, and the darkness meter. */
    private static void renderSentry(GuiGraphics g, Minecraft m) {
        int frameColor = frameColor(Power.SENTRY, "");
        boolean chatOpen = m.screen instanceof ChatScreen;
        boolean voidMode = ClientSentry.isVoidActive();
        // The stack is swapped wholesale between the void and normal lists each frame.
        var stack = SentryAbilities.forState(voidMode);
        int rightX = g.guiWidth() - MARGIN;
        int bottomY = g.guiHeight() - MARGIN;
        int badgeY = bottomY - SLOT;
        int firstY = badgeY - stack.size() * SLOT;
        for (int row = 0; row < stack.size(); row++) {
            int x = rightX - SLOT, y = firstY + row * SLOT;
            var ability = stack.get(row);
            // Void abilities get the dark frame individually, even when the void state is off, if
            // forState lists them.
            boolean voidSlot = isVoidAbility(ability);
            int fc = voidSlot ? VOID_FRAME : frameColor;
            drawSlot(g, x, y, SLOT, SLOT, fc);
            drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", ability.iconPath()), x + 3, y + 3);
            // As in the Thor strip, cooldowns use the mapped slot while key hints use the row.
            drawCooldown(g, m, x, y, SLOT, ClientPowerState.getCooldown(SentryAbilities.cooldownSlot(ability)));
            drawKey(g, m, x, y, row);
            if (chatOpen) {
                drawName(g, m, x, y + SLOT / 2, Component.translatable(ability.nameKey()));
            }
        }
        // The badge frame turns void-dark while the void is active.
        int badgeX = rightX - BADGE_W;
        drawSlot(g, badgeX, badgeY, BADGE_W, SLOT, voidMode ? VOID_FRAME : frameColor);
        g.blit(ResourceLocation.fromNamespaceAndPath("galriria", Power.SENTRY.iconPath()), badgeX + (BADGE_W - 16) / 2,
                badgeY + 3, 0, 0, 16, 16, 16, 16);
        if (chatOpen) {
            drawName(g, m, badgeX, badgeY + SLOT / 2, Component.translatable(Power.SENTRY.nameKey()));
        }
        // The darkness meter; its colour follows the Sentry state, otherwise blends with the darkness.
        float darkness = ClientSentry.getDarkness();
        int state = ClientSentry.getState();
        int barW = 6, barX = rightX - SLOT - 2 - barW, barBot = badgeY, barH = barBot - firstY;
        // States 1 and 3 use fixed colours; any other state computes the colour with
        // FxGeometry.mix from two RGB values and the darkness, then forces it opaque.
        int col = state == 1 ? 0xFF7A1038 : state == 3 ? 0xFFFFEFB0
                : 0xFF000000 | FxGeometry.mix(0x4A2470, 0xF0B429, darkness);
        g.fill(barX - 1, firstY - 1, barX + barW + 1, barBot + 1, BAR_FRAME);
        g.fill(barX, firstY, barX + barW, barBot, 0xFF2A2A2A);
        int fillH = Math.round(barH * darkness);
        if (fillH > 0) {
            g.fill(barX, barBot - fillH, barX + barW, barBot, col);
            g.fill(barX, barBot - fillH, barX + barW, barBot - fillH + 1, 0x66FFFFFF); // shine
        }
    }

    /**
     * One For All percent dial: the dialled ability and percent, the tolerance (ninth wielder) or
     * stockpile line below it, and a gauge with the dial marker.
     */
    private static void renderOfaDial(GuiGraphics g, Minecraft m) {
        // A negative slot means no dial is open, and nothing is drawn.
        int slot = ClientOfaDial.dialingSlot();
        if (slot < 0) return;
        var abilities = ClientPowerState.abilities();
        // Guards against a dial slot past the end of the current ability list.
        if (slot >= abilities.size()) return;
        int pct = ClientPowerState.getPercent(slot);
        // Tolerance is a fraction turned into whole percent: 0.45 gives maxPct 45, so a dialled
        // 60% counts as over and is drawn in the warning colour.
        int maxPct = Math.round(ClientPowerState.getTolerance() * 100f);
        boolean nine = ClientOfaDial.isNinth();
        boolean over = nine && pct > maxPct;
        Component line = Component.translatable(abilities.get(slot).nameKey())
                .append(Component.literal("  " + pct + "%"));
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() - 62;
        g.drawCenteredString(m.font, line, cx, y, over ? 0xFFFF4040 : 0xFFFFFFFF);
        if (nine) {
            g.drawCenteredString(m.font,
                    Component.translatable("power.galriria.ofa.tolerance", maxPct), cx, y + 11, 0xFF9A9AA2);
        } else if (ClientOfaDial.isStockpile()) {
            int stored = Math.round(ClientPowerState.getStockpile() * 100f);
            g.drawCenteredString(m.font,
                    Component.translatable("power.galriria.stockpile.stored", stored), cx, y + 11, 0xFF9A9AA2);
        }
        // the gauge: the safe range (or the stored fraction) with the dial marker.
        int w = 130, h = 4, x = cx - w / 2, by = y + 23;
        g.fill(x - 1, by - 1, x + w + 1, by + h + 1, BAR_FRAME);
        g.fill(x, by, x + w, by + h, 0xFF2A2A2A);
        if (nine) {
            // The green part shows the safe range: tolerance 45% fills round(130 * 0.45) = 59
            // pixels.
            int safe = Math.round(w * (maxPct / 100f));
            if (safe > 0) g.fill(x, by, x + safe, by + h, 0xFF3FA96B);
        } else if (ClientOfaDial.isStockpile()) {
            int stored = Math.round(w * ClientPowerState.getStockpile());
            if (stored > 0) g.fill(x, by, x + stored, by + h, 0xFFE0A82E);
        }
        // The marker is 2 pixels wide, centred on the dial position; 50% puts it at x + 65, and 0%
        // draws no marker.
        int dial = Math.round(w * (pct / 100f));
        if (dial > 0) g.fill(x + dial - 1, by - 2, x + dial + 1, by + h + 2, over ? 0xFFFF4040 : 0xFFFFFFFF);
    }

    /**
     * Progress bar for an ongoing channel, centred 44 pixels above the bottom with its label 11
     * pixels higher.
     */
    private static void renderChannelBar(GuiGraphics g, Minecraft m) {
        int type = ClientChannel.getType();
        // Type 0 means no channel; 1 and 3 have their own colour and label, and every other
        // non-zero type falls to the transfer defaults.
        if (type == 0) return;
        // Progress is clamped to [0, 1] before it drives the fill and the percentage.
        float p = Math.max(0f, Math.min(1f, ClientChannel.getProgress()));
        int color = switch (type) {
            case 1 -> 0xFFDD2222;  // steal
            case 3 -> 0xFF5FD97A;  // absorb
            default -> 0xFFFFFFFF; // transfer
        };
        int w = 130, h = 6, x = g.guiWidth() / 2 - w / 2, y = g.guiHeight() - 44;
        // An unknown power id gives an empty name, so the label still renders with nothing in the
        // name's place.
        Component name = Power.byId(ClientChannel.getPowerId())
                .map(pw -> (Component) Component.translatable(pw.nameKey())).orElse(Component.empty());
        String key = switch (type) {
            case 1 -> "power.galriria.afo.stealing";
            case 3 -> "power.galriria.rogue.absorbing";
            default -> "power.galriria.afo.transferring";
        };
        Component line = Component.translatable(key, name)
                .append(Component.literal("  " + Math.round(p * 100) + "%"));
        g.drawCenteredString(m.font, line, g.guiWidth() / 2, y - 11, color);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BAR_FRAME);
        g.fill(x, y, x + w, y + h, 0xFF2A2A2A);
        // For example p 0.3 fills round(39.0) = 39 of the 130 pixels and the label reads 30%.
        int fill = Math.round(w * p);
        if (fill > 0) {
            g.fill(x, y, x + fill, y + h, color);
            g.fill(x, y, x + fill, y + 1, 0x66FFFFFF);
        }
    }

    /** The Sentry abilities that get the void frame. */
    private static boolean isVoidAbility(PowerAbility a) {
        // Only the listed abilities answer true; every other ability, Sentry's or not, keeps the
        // normal frame.
        return switch (a) {
            case VOID_TAKEOVER, VOID_BLAST, VOID_BEAM, ENERGY_UNLEASH, SIZE_CHANGE,
                    BANISHMENT, SHADOW_TENDRIL, ANTIMATTER_SPHERE, SHADOW_STEP, CONSUMING_SHADOW,
                    VOID_REALM -> true;
            default -> false;
        };
    }

    // --- Slot drawing -----------------------------------------------------------------------

    /** Slot with a 1px coloured frame, a bevelled edge and a dark translucent interior. */
    private static void drawSlot(GuiGraphics g, int x, int y, int w, int h, int frameColor) {
        // Order matters: the frame colour fills the whole rect, the interior then covers all but a
        // 1-pixel border, and the four bevel lines are drawn last on the interior's outer ring.
        g.fill(x, y, x + w, y + h, frameColor);                 // full-slot frame band
        // Assumes w and h are at least 2; the interior starts one pixel inside the frame.
        int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;
        g.fill(ix, iy, ix + iw, iy + ih, INTERIOR);             // interior
        g.fill(ix, iy, ix + iw, iy + 1, BEVEL_TL);              // top
        g.fill(ix, iy, ix + 1, iy + ih, BEVEL_L);               // left
        g.fill(ix, iy + ih - 1, ix + iw, iy + ih, BEVEL_BR);    // bottom
        g.fill(ix + iw - 1, iy, ix + iw, iy + ih, BEVEL_R);     // right
    }

    /** Draws a 16x16 icon at the given position. */
    private static void drawIcon(GuiGraphics g, ResourceLocation tex, int x, int y) {
        // Draws the whole texture, declared as 16x16, at 16x16 pixels.
        g.blit(tex, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
    }

    /** Draws a 16x16 icon tinted with one colour. */
    private static void drawTintedIcon(GuiGraphics g, ResourceLocation tex, int x, int y, int color) {
        // Only the RGB bytes are used; the colour's alpha is ignored and the icon stays opaque.
        float r = ((color >> 16) & 0xFF) / 255f, gr = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
        g.setColor(r, gr, b, 1f);
        g.blit(tex, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        // Resets the shader colour to white so later draws are not tinted.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** Darkens the slot and shows the whole seconds of cooldown remaining. */
    private static void drawCooldown(GuiGraphics g, Minecraft m, int x, int y, int size, int remaining) {
        if (remaining <= 0) {
            return;
        }
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, COOLDOWN_OVERLAY);
        // remaining is in ticks, 20 per second, rounded up: 21 ticks show "2", 20 show "1", 1
        // shows "1".
        String sec = String.valueOf((int) Math.ceil(remaining / 20.0));
        int tw = m.font.width(sec);
        // Centred horizontally by the string's width and vertically by an 8-pixel line height.
        g.drawString(m.font, sec, x + (size - tw) / 2, y + (size - 8) / 2, 0xFFFFFFFF, true);
    }

    /** Bottom-right keybind hint: the bound key's translated name. */
    private static void drawKey(GuiGraphics g, Minecraft m, int x, int y, int index) {
        // Index selects the ability keybind; the hint is right-aligned 1 pixel inside the slot's
        // right edge and 8 pixels above its bottom.
        String key = GalririaKeybinds.get(index).getTranslatedKeyMessage().getString();
        int kw = m.font.width(key);
        // Positions use SLOT, not a size argument, so this fits only the 22-pixel ability slots.
        g.drawString(m.font, key, x + SLOT - kw - 1, y + SLOT - 8, KEY_COLOR, true);
    }

    /** Name flyout: right-aligned to a slot's left edge, vertically centered on its midpoint. */
    private static void drawName(GuiGraphics g, Minecraft m, int slotX, int centerY, Component name) {
        int tw = m.font.width(name);
        // The name ends 4 pixels left of the slot and is lifted 4 pixels so an 8-pixel line
        // centres on centerY.
        g.drawString(m.font, name, slotX - tw - 4, centerY - 4, 0xFFFFFFFF, true);
    }

    /**
     * Stopped-time read: a green vignette closing in from the screen edges, one fill per strip.
     */
    private static void timeStopVignette(GuiGraphics g, Minecraft m) {
        // Draws only while the time stone reports the local player as stopped.
        if (m.player == null || !ClientTimeStone.stopped(m.player.getId())) return;
        int w = g.guiWidth(), h = g.guiHeight();
        // The band is a sixth of the shorter side but at least 24 pixels; a 480x270 GUI gives
        // depth 45.
        int depth = Math.max(24, Math.min(w, h) / 6);
        int tint = 0x3FE06A; // green
        for (int i = 0; i < depth; i++) {
            // Falloff: dense at the edge, clear by `depth`.
            int a = (int) (150 * Math.pow(1.0 - i / (double) depth, 2.2));
            if (a <= 0) continue;
            int c = (a << 24) | tint;
            g.fill(0, i, w, i + 1, c);
            g.fill(0, h - i - 1, w, h - i, c);
            g.fill(i, 0, i + 1, h, c);
            g.fill(w - i - 1, 0, w - i, h, c);
        }
    }

    /** The power's frame colour for the current variant. */
    static int wheelColor(Power power) {
        // Package-visible so other client code can colour a power the way this strip does, using
        // the current variant.
        return frameColor(power, ClientPowerState.getVariant());
    }

    /** The frame colour for a power -- variant-aware for One For All, Symbiote and Lantern, which
     *  fall back to a default when the variant is unknown. */
    private static int frameColor(Power power, String variantId) {
        // One For All colours follow the wielder variant, falling back to the eighth wielder's
        // colour when the id matches none.
        if (power == Power.ONE_FOR_ALL) {
            return OneForAllWielder.byId(variantId)
                    .map(OneForAllWielder::displayColor)
                    .orElse(OneForAllWielder.EIGHTH.displayColor());
        }
        if (power == Power.SYMBIOTE) {
            // An unrecognised symbiote or lantern variant falls back to the fixed colour in
            // orElse.
            return SymbioteColor.byId(variantId)
                    .map(SymbioteColor::displayColor).orElse(0xFF33333A);
        }
        if (power == Power.LANTERN) {
            return LanternColor.byId(variantId)
                    .map(LanternColor::displayColor).orElse(0xFF2FAE34);
        }
        // Every other power has one fixed opaque colour, with grey for any power not listed.
        return switch (power) {
            case SUPER_SOLDIER -> 0xFF4678CD;
            case HEART_HERB -> 0xFF9646CD;
            case ARACHNID -> 0xFFC82D2D;
            case HUMAN_TORCH -> 0xFFE87828;
            case THING -> 0xFFC4703A;
            case INVISIBLE_WOMAN -> 0xFF96C3EB;
            case MR_FANTASTIC -> 0xFF5A82E1;
            case HULK -> 0xFF50B950;
            case RED_HULK -> 0xFFCD3C32;
            case ABOMINATION -> 0xFF78A560;
            case KRYPTONIAN -> 0xFFF4D21E;
            case VILTRUMITE -> 0xFF4A78DC;
            case KREE_HYBRID -> 0xFFE8A81E;
            case THOR -> 0xFF6FB4F0;
            case GHOST_RIDER -> 0xFFE8641E;
            case SENTRY -> 0xFFE8A030;
            case ONE_FOR_ALL -> 0xFF3AC0C0;
            case STOCKPILE -> 0xFFE0A82E;
            case FA_JIN -> 0xFFE0302A;
            case DANGER_SENSE -> 0xFFFFD11A;
            case ENGINE -> 0xFF5A9BD8;
            case FLOAT -> 0xFFE9A8D8;
            case ERASURE -> 0xFFD64541;
            case SHOCK_ABSORPTION -> 0xFF3FD8D8;
            case EXPLOSION_QUIRK -> 0xFFFF8A1E;
            case SEARCH -> 0xFF7FE8FF;
            case FLAME -> 0xFFFF7A2E;
            case ICE -> 0xFF8FD8F0;
            case HALF_COLD_HALF_HOT -> 0xFFB0C8E0;
            case SOUL_STONE -> 0xFFE8843A;
            case POWER_STONE -> 0xFF8A18E8;
            case MIND_STONE -> 0xFFF2D023;
            case SPACE_STONE -> 0xFF2A85FA;
            case TIME_STONE -> 0xFF3FE06A;
            case REALITY_STONE -> 0xFFDC1F3D;
            case INFINITY_GAUNTLET -> 0xFFC080FF;
            case TRANSFERENCE -> 0xFFCE1F1F;
            case SMOKESCREEN -> 0xFFC6ACE8;
            case GEARSHIFT -> 0xFFC8A040;
            case BLACKWHIP -> 0xFF2E5C33;
            case ALL_FOR_ONE -> 0xFFCE1F1F;
            case BONE_CLAWS -> 0xFFE8C81E;
            case CYCLOPS -> 0xFFE8281C;
            case INTANGIBILITY -> 0xFFB08CE8;
            case STEEL_SKIN -> 0xFFB8C4D0;
            case WEATHER -> 0xFF6FD0F0;
            case ADAPTATION -> 0xFF7FE0A8;
            case CRYOKINESIS -> 0xFF8FD8F0;
            case SPEEDFORCE -> 0xFFE8D21E;
            case NEGATIVE_SPEEDFORCE -> 0xFFE02020;
            case FIRE_STORM -> 0xFFE8641E;
            case CICADA -> 0xFFA6AEBC;
            case SOLDIER_BOY -> 0xFFF2D43A;
            default -> 0xFF888888;
        };
    }

    // --- Blast-charge bar ---------------------------------------------------------------------

    // Leap-charge palettes; the ring uses the middle entry.
    private static final int[] GREEN_FILL = {0xFF60C840, 0xFF96F06E, 0xFF388C2C};
    private static final int[] RED_FILL   = {0xFFC83C30, 0xFFF07060, 0xFF8C2820};

    /**
     * While a blast is charging, a small bar above the hotbar fills toward full, coloured to the
     * beam; a white top line appears once it is full.
     */
    private static void drawBlastChargeBar(GuiGraphics g) {
        if (!ClientBlastCharge.isCharging()) return;
        int w = 80, h = 5;
        int x = g.guiWidth() / 2 - w / 2;
        int y = g.guiHeight() - 56;
        int color = 0xFF000000 | (ClientBlastCharge.type().glowColor() & 0x00FFFFFF);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BAR_FRAME);
        g.fill(x, y, x + w, y + h, BAR_TRACK);
        int fill = Math.round(w * ClientBlastCharge.fraction());
        if (fill > 0) {
            g.fill(x, y, x + fill, y + h, color);
            // The white top line appears only once the fraction reaches 1, as a ready cue.
            if (ClientBlastCharge.fraction() >= 1f) g.fill(x, y, x + fill, y + 1, 0xFFFFFFFF); // full
        }
    }

    // Speed-bolt meter: 5 bolts at the bottom-left, tinted to the speedster's colour; unlit ones are dimmed.
    private static final ResourceLocation SPEED_BOLT =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/speed_bolt.png");

    private static void drawSpeedBolts(GuiGraphics g, Minecraft m) {
        // Draws nothing unless the current power counts as a speedforce for
        // Speedster.isSpeedforce.
        if (m.player == null) return;
        Power power = ClientPowerState.getPower().orElse(null);
        if (!Speedster.isSpeedforce(power)) return;
        int segments = 5;
        boolean recharging = ClientPowerState.getToggle(0);
        int percent = ClientPowerState.getPercent(0);
        // One bolt per 20%; a percent of 0 or less shows 3 bolts.
        int lit = percent <= 0 ? 3 : Math.max(1, Math.min(segments, Math.round(percent / 20.0f)));
        if (!recharging) lit = 0; // all dim while the toggle is off
        // The same colour drives every bolt; unlit ones below use 28% of its brightness at 0.65
        // alpha.
        int color = Speedster.colourOf(power);
        int boltW = 8, boltH = 12;
        int gap = 3;
        int x = 8;
        // Bolts sit 8 pixels from the left and 16 pixels above the bottom, each 11 pixels after
        // the last (8 wide plus a 3-pixel gap).
        int y = g.guiHeight() - 16 - boltH;
        for (int i = 0; i < segments; i++) {
            boolean on = i < lit;
            float r = ((color >> 16) & 0xFF) / 255f, gr = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
            if (on) g.setColor(r, gr, b, 1f); else g.setColor(r * 0.28f, gr * 0.28f, b * 0.28f, 0.65f); // dim the unlit
            g.blit(SPEED_BOLT, x + i * (boltW + gap), y, 0, 0, boltW, boltH, boltW, boltH);
        }
        g.setColor(1f, 1f, 1f, 1f); // reset the tint for later draws
    }

    // Magneto's meteor charge bar, with the ingot cost above it.
    private static final int METEOR_TRACK = 0xFF2B2D33;
    private static final int METEOR_FILL = 0xFFB0B6C2;
    private static final int METEOR_CAP = 0xFFEEF3FA;
    private static void drawMeteorChargeBar(GuiGraphics g, Minecraft m) {
        if (m.player == null) return;
        // Only Magneto draws this bar.
        if (ClientPowerState.getPower().filter(p -> p == Power.MAGNETO).isEmpty()) return;
        float fill = ClientMeteor.fill(m.player.getId());
        // A fill at or below 0.005 counts as not charging and draws nothing.
        if (fill <= 0.005f) return;
        int w = 80, h = 5;
        int x = g.guiWidth() / 2 - w / 2;
        int y = g.guiHeight() - 56;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BAR_FRAME);
        g.fill(x, y, x + w, y + h, METEOR_TRACK);
        // The bar clamps the fill to 1, but the ingot cost below receives the raw fill.
        int filled = Math.round(w * Math.min(1f, fill));
        if (filled > 0) {
            g.fill(x, y, x + filled, y + h, METEOR_FILL);
            g.fill(x, y, x + filled, y + 1, METEOR_CAP);
        }
        Component cost = Component.translatable("power.galriria.magneto.meteor_cost",
                Magnetism.ingotCost(fill));
        g.drawCenteredString(m.font, cost, g.guiWidth() / 2, y - 11, METEOR_CAP);
    }

    // Soldier Boy's chest-charge bar with a "winding"/"ready" label.
    private static void drawChestChargeBar(GuiGraphics g, Minecraft m) {
        if (m.player == null) return;
        // Only Soldier Boy draws this bar.
        if (ClientPowerState.getPower().filter(p -> p == Power.SOLDIER_BOY).isEmpty()) return;
        float charge = ClientChestCharge.of(m.player.getId());
        // A charge at or below 0.005 hides the bar; at 0.999 or above it counts as full and
        // switches to the ready colour and label.
        if (charge <= 0.005f) return;
        boolean full = charge >= 0.999f;
        int w = 90, h = 6;
        int x = g.guiWidth() / 2 - w / 2;
        int y = g.guiHeight() - 56;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BAR_FRAME);
        g.fill(x, y, x + w, y + h, 0xFF2B2820);
        // The bar is 90 pixels wide and 6 tall, so a charge of 0.5 fills 45 pixels.
        int fill = Math.round(w * Math.min(1f, charge));
        if (fill > 0) {
            g.fill(x, y, x + fill, y + h, full ? 0xFFFFFBE0 : 0xFFF2D43A);
            g.fill(x, y, x + fill, y + 1, 0xFFFFFFFF);
        }
        Component label = Component.translatable(full ? "power.galriria.soldier_boy.ready"
                : "power.galriria.soldier_boy.winding");
        g.drawCenteredString(m.font, label, g.guiWidth() / 2, y - 11, full ? 0xFFFFFBE0 : 0xFFB8A840);
    }

    // Leap charge ring at screen center: red for Red Hulk, green otherwise.
    private static void drawLeapChargeBar(GuiGraphics g) {
        // Drawn only while a leap is charging.
        if (!ClientLeapState.isCharging()) return;
        int[] f = ClientPowerState.getPower().filter(p -> p == Power.RED_HULK).isPresent()
                ? RED_FILL : GREEN_FILL;
        // Only the middle entry of the chosen palette is passed on.
        chargeRing(g, ClientLeapState.getFraction(), f[1]);
    }

    /** A thin charge ring at screen center filling clockwise from the top; white when full, with
     *  a pulsing outer ring of dots. */
    public static void chargeRing(GuiGraphics g, float fill, int color) {
        // Public so other code can draw the same ring; the fill is clamped to [0, 1] first.
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        fill = Math.max(0f, Math.min(1f, fill));
        boolean full = fill >= 0.999f;
        int segs = 40;                     // dots around the ring
        double r = 11.0;
        // 40 dots, so a fill of 0.5 lights round(20.0) = 20, the half ring clockwise from the top.
        int lit = Math.round(fill * segs);
        for (int i = 0; i < segs; i++) {
            // Starting at -pi/2 puts dot 0 at the top, and since screen y grows downward, rising
            // angles run clockwise.
            double a = -Math.PI / 2.0 + (2.0 * Math.PI) * i / segs;
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int py = cy + (int) Math.round(Math.sin(a) * r);
            // Each dot is a 2x2 fill; unlit dots are translucent black, and lit ones turn white
            // when full.
            g.fill(px - 1, py - 1, px + 1, py + 1, i < lit ? (full ? 0xFFFFFFFF : color) : 0x60000000);
        }
        if (full) {
            Minecraft m = Minecraft.getInstance();
            // With no level loaded the pulse uses time 0, holding it at the midpoint.
            float pulse = 0.5f + 0.5f * (float) Math.sin((m.level == null ? 0 : m.level.getGameTime()) * 0.6f);
            // Alpha swings between 90 and 210; OR-ing in the ring colour's RGB gives the dots its
            // hue.
            int glow = (int) (90 + 120 * pulse) << 24;
            // Every second index gives 20 single-pixel dots on a radius of 14; this loop has no
            // -pi/2 offset, so it starts at the right.
            for (int i = 0; i < segs; i += 2) {
                double a = (2.0 * Math.PI) * i / segs;
                int px = cx + (int) Math.round(Math.cos(a) * (r + 3));
                int py = cy + (int) Math.round(Math.sin(a) * (r + 3));
                g.fill(px, py, px + 1, py + 1, glow | (color & 0x00FFFFFF));
            }
        }
    }

    /** A vertical energy gauge: dark frame, dark track, and a fill rising from the bottom. */
    private static void energyBar(GuiGraphics g, int x, int y0, int w, int h, int y1, float fraction, int color) {
        // y0 is the top, y1 the bottom and h the fill scale; callers pass h = y1 - y0 so a full
        // fraction reaches the top.
        g.fill(x - 1, y0 - 1, x + w + 1, y1 + 1, BAR_FRAME);
        g.fill(x, y0, x + w, y1, 0xFF2A2A2A);
        // Unlike the inline gauges, this one clamps the fraction to [0, 1].
        int fillH = Math.round(h * Math.max(0f, Math.min(1f, fraction)));
        if (fillH > 0) {
            g.fill(x, y1 - fillH, x + w, y1, color);
            g.fill(x, y1 - fillH, x + w, y1 - fillH + 1, 0x88FFFFFF); // the same gloss line as the gauges
        }
    }

    // --- Gadget strip --------------------------------------------------------------------------
    // The gadget list up the stack in the suit light's colour, with an earpiece badge.

    private static void renderGadgets(GuiGraphics g, Minecraft m) {
        // The gadget strip draws no cooldowns; key hints follow the row.
        var list = GadgetStrip.list(m.player);
        // The suit light's RGB forced opaque frames every slot and the badge.
        int frameColor = 0xFF000000 | IronMan.light(m.player);
        int rightX = g.guiWidth() - MARGIN;
        int bottomY = g.guiHeight() - MARGIN;
        int badgeY = bottomY - SLOT;
        int firstY = badgeY - list.size() * SLOT;
        for (int row = 0; row < list.size(); row++) {
            Legion.Gadget entry = list.get(row);
            int x = rightX - SLOT, y = firstY + row * SLOT;
            drawSlot(g, x, y, SLOT, SLOT, frameColor);
            drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", entry.iconPath()), x + 3, y + 3);
            drawKey(g, m, x, y, row);
            if (m.screen instanceof ChatScreen) {
                drawName(g, m, x, y + SLOT / 2, Component.translatable(entry.nameKey()));
            }
        }
        // The earpiece badge has no name flyout, even with chat open.
        int badgeX = rightX - BADGE_W;
        drawSlot(g, badgeX, badgeY, BADGE_W, SLOT, frameColor);
        drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", "textures/item/earpiece.png"),
                badgeX + (BADGE_W - 16) / 2, badgeY + 3);
    }

    /**
     * Suit strip: the suit's abilities up the stack in the suit light's colour, the suit badge,
     * and the arc reactor charge bar under it. Hidden while the case is folding.
     */
    private static void renderSuit(GuiGraphics g, Minecraft m, IronSuit suit) {
        // Reads the player from the Minecraft singleton, the same instance as m.player, for the
        // folding check.
        LocalPlayer self = Minecraft.getInstance().player;
        // While folding the whole strip is skipped; render has already returned, so nothing else
        // draws in its place.
        if (self != null && MarkFiveCaseItem.folding(self)) return;
        // Abilities come from the player's current suit state; cooldown slots are mapped
        // separately below.
        var list = IronSuitAbilities.forPlayer(m.player);
        int frameColor = 0xFF000000 | IronMan.light(m.player);
        int rightX = g.guiWidth() - MARGIN;
        int bottomY = g.guiHeight() - MARGIN;
        int badgeY = bottomY - SLOT;
        int firstY = badgeY - list.size() * SLOT;
        for (int row = 0; row < list.size(); row++) {
            PowerAbility ability = list.get(row);
            int x = rightX - SLOT, y = firstY + row * SLOT;
            drawSlot(g, x, y, SLOT, SLOT, frameColor);
            drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria", IronSuitAbilities.iconPath(suit, ability)),
                    x + 3, y + 3);
            drawCooldown(g, m, x, y, SLOT, ClientPowerState.getCooldown(IronSuitAbilities.cooldownSlot(ability)));
            drawKey(g, m, x, y, row);
            if (m.screen instanceof ChatScreen) {
                drawName(g, m, x, y + SLOT / 2, Component.translatable(IronSuitAbilities.nameKey(suit, ability)));
            }
        }
        int badgeX = rightX - BADGE_W;
        drawSlot(g, badgeX, badgeY, BADGE_W, SLOT, frameColor);
        // The badge shows the chestplate texture when lex() is true and the helmet otherwise,
        // drawn 1 pixel higher than the other badges.
        drawIcon(g, ResourceLocation.fromNamespaceAndPath("galriria",
                "textures/item/" + suit.id() + (suit.lex() ? "_chestplate.png" : "_helmet.png")),
                badgeX + (BADGE_W - 16) / 2, badgeY + 3 - 1);
        // The reactor charge bar; any stored charge shows at least one pixel.
        float charge = ArcReactor.charge(m.player);
        // A 26-pixel, 2-pixel-tall bar 4 pixels in from the badge's left edge and 5 pixels above
        // its bottom.
        int bw = 26, bx = badgeX + 4, by = badgeY + SLOT - 5;
        g.fill(bx, by, bx + bw, by + 2, 0xFF1E2227);
        // For example charge 0.5 fills 13 pixels.
        int fill = Math.round(bw * charge);
        // Tiny charges that round to 0 still show one pixel while anything is stored.
        if (fill == 0 && ArcReactor.stored(m.player) > 0) fill = 1;
        if (fill > 0) g.fill(bx, by, bx + fill, by + 2, frameColor);
    }

}
