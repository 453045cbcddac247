package com.galriria.supesmod.client;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.network.SetSuitDialC2S;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.SuitDial;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A radial menu for choosing a suit dial's setting.
 *
 * <p>The screen commits the hovered option when its key is released or on
 * any mouse click, then closes.
 */
public class SuitDialScreen extends Screen {

	/** Distance of the option labels from the centre. */
	private static final float RADIUS = 92f;
	/**
	 * The dead centre: closer than this, the pointer selects nothing.
	 */
	private static final double DEAD_ZONE = 28.0;

	/** Minimum width of an option box. */
	private static final int SLOT = 28;

	/**
	 * RING fills every option box.
	 */
	private static final int RING = 0xC00A1620;
	private static final int EDGE = 0xFF2A4A5E;
	private static final int CURRENT = 0xFF2E7E9E;
	private static final int HOT = 0xFF4FC8F0;
	private static final int TITLE = 0xFFDFF4FF;
	private static final int MUTED = 0xFF7A94A4;

	private final SuitDial dial;
	private final int current;
	private final int keySlot;
	private final int options;
	private int hovered = -1;
	// Last pointer position; until the mouse moves, the render's mouse position is used.
	private double pointerX, pointerY;
	private boolean pointerSet;

	public SuitDialScreen(SuitDial dial, int current, int keySlot, int options) {
		super(Component.translatable(dial.titleKey()));
		this.dial = dial;
		this.current = current;
		this.keySlot = keySlot;
		// At least one option, so the sector step never divides by zero.
		this.options = Math.max(1, options);
	}

	/** Opens the wheel for the dial with the given ordinal; unknown ordinals are ignored. */
	public static Object open(final int dialOrdinal, final int current, final int slot,
	                          final int options) {
		SuitDial[] dials = SuitDial.values();
		// Out-of-range ordinals open nothing. This method always returns null.
		if (dialOrdinal < 0 || dialOrdinal >= dials.length) return null;
		Minecraft.getInstance()
				.setScreen(new SuitDialScreen(dials[dialOrdinal], current, slot, options));
		return null;
	}

	@Override
	protected void init() {
		// init also runs on resize and recentres the pointer. Until the mouse moves, render uses
		// its own mouse position.
		pointerX = width / 2.0;
		pointerY = height / 2.0;
		pointerSet = false;
	}

	@Override public void mouseMoved(double mouseX, double mouseY) {
		pointerX = mouseX; pointerY = mouseY; pointerSet = true;
	}

	/** Releasing the dial's own key commits the choice. */
	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		// The slot is range-checked before lookup. Any other key goes to the default handling.
		if (keySlot >= 0 && keySlot < GalririaKeybinds.count()
				&& keyCode == GalririaKeybinds.get(keySlot).getKey().getValue()) {
			confirm();
			return true;
		}
		return super.keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Any click commits whatever is under the pointer; in the dead centre
		// nothing is hovered, so the screen just closes.
		confirm();
		return true;
	}

	private void confirm() {
		// In the dead centre hovered is -1, so nothing is sent.
		if (hovered >= 0 && hovered < options) {
			PacketDistributor.sendToServer(new SetSuitDialC2S(dial.ordinal(), hovered));
			// Applied locally right away as well.
			ClientSuitDials.set(dial, hovered);
		}
		// Closes whether or not anything was chosen.
		onClose();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, 0xA0000000);

		int cx = width / 2, cy = height / 2;
		if (!pointerSet) { pointerX = mouseX; pointerY = mouseY; }
		// Recomputed every frame; confirm uses the last rendered value.
		hovered = pick(cx, cy);

		// The suit light colour, forced opaque.
		int chip = 0xFF000000 | IronMan.light(minecraft.player);
		int hotEdge = chip;
		// The edge colours set the precedence hovered, then current, then the rest.
		int setEdge = shade(chip, 0.45f);
		int coldEdge = shade(chip, 0.7f);
		int hotText = tint(chip, 0.72f);
		int coldText = tint(shade(chip, 0.3f), 0.35f);
		for (int i = 0; i < options; i++) {
			double a = angleOf(i);
			int px = cx + (int) Math.round(Math.cos(a) * RADIUS);
			int py = cy + (int) Math.round(Math.sin(a) * RADIUS);
			boolean hot = i == hovered;
			boolean set = i == current;

			Component label = label(i);
			int lw = font.width(label);
			// Boxes are 16 high and at least SLOT wide, otherwise the label plus 10.
			int boxW = Math.max(SLOT, lw + 10), boxH = 16;
			int hw = boxW / 2, hh = boxH / 2;
			g.fill(px - hw - 1, py - hh - 1, px + hw + 1, py + hh + 1,
					hot ? hotEdge : set ? setEdge : coldEdge);
			g.fill(px - hw, py - hh, px + hw, py + hh, RING);
			g.drawString(font, label, px - lw / 2, py - 4, hot ? hotText : coldText, false);
		}

		// The dial's title in the centre.
		Component title = Component.translatable(dial.titleKey());
		int tw = font.width(title);
		g.drawString(font, title, cx - tw / 2, cy - 4, coldText, false);
	}

	private static int shade(int argb, float t) {
		// Channels move t of the way toward 0x0C0E14. For example, 0xFF at t = 0.5 becomes (255 +
		// 12) / 2 = 133. Alpha always ends opaque.
		int r = (int) (((argb >> 16) & 0xFF) * (1 - t) + 0x0C * t);
		int g = (int) (((argb >> 8) & 0xFF) * (1 - t) + 0x0E * t);
		int b = (int) ((argb & 0xFF) * (1 - t) + 0x14 * t);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/** The same interpolation, but toward a warm ivory rather than
	 *  {@link #shade shade}'s near-black. */
	private static int tint(int argb, float t) {
		int r = (int) (((argb >> 16) & 0xFF) * (1 - t) + 0xFF * t);
		int g = (int) (((argb >> 8) & 0xFF) * (1 - t) + 0xFC * t);
		int b = (int) ((argb & 0xFF) * (1 - t) + 0xF4 * t);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * The label of an ordnance option, from the worn suit's loadout, or the
	 * Mark 3's when no suit is worn.
	 */
	private Component ordnanceLabel(int index) {
		IronSuit suit = IronSuit.worn(minecraft.player);
		List<SuitDial.Ordnance> loads = suit != null ? suit.ordnance() : IronSuit.MARK_3.ordnance();
		// floorMod wraps the index, so options beyond the loadout repeat its entries.
		return Component.translatable(loads.get(Math.floorMod(index, loads.size())).labelKey());
	}

	private Component label(int index) {
		if (dial == SuitDial.ORDNANCE) return ordnanceLabel(index);
		// Other dials show 1-based numbers.
		return Component.literal(String.valueOf(index + 1));
	}

	/** The option under the pointer, or -1 in the dead centre. */
	private int pick(int cx, int cy) {
		double dx = pointerX - cx, dy = pointerY - cy;
		// The dead zone is 28 GUI pixels around the centre.
		if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) return -1;
		int count = options;
		double step = 2 * Math.PI / count;
		// Options start at the top and run clockwise, so index 0 is "up".
		// With screen y pointing down, atan2 is -π/2 at the top; a quarter
		// turn moves that to 0, and half a sector centres each option.
		double a = Math.atan2(dy, dx) + Math.PI / 2 + step / 2;
		// Converts the angle to whole turns, then keeps the fraction in [0, 1).
		a = (a / (2 * Math.PI));
		a -= Math.floor(a);
		// The min guards against a*count rounding up to count. With 4 options, a pointer due right
		// gives 0.375 turns, which selects index 1.
		return Math.min(count - 1, (int) (a * count));
	}

	/** The angle of an option's centre, starting at the top. */
	private double angleOf(int index) {
		// With screen y pointing down this runs clockwise. With 4 options, index 1 sits at angle
		// 0, due right, matching pick.
		return -Math.PI / 2 + index * 2 * Math.PI / options;
	}

	@Override
	public boolean isPauseScreen() {
		// Opening the wheel does not pause the game.
		return false;
	}
}
