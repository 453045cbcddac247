package com.galriria.supesmod.client;

import com.galriria.supesmod.network.SetGauntletWorkingC2S;
import com.galriria.supesmod.power.TheGauntlet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The gauntlet's working menu: the available workings laid on a ring around
 * the middle of the screen, the one in the pointer's sector lit. The key is
 * held while pointing and released to claim the lit working.
 */
public class GauntletMenuScreen extends Screen {

	private static final float RADIUS = 104f;
	private static final double DEAD_ZONE = 34d;

	private static final int SLOT_W = 116;
	private static final int SLOT_H = 20;

	private static final int RING = 0xC00A0410;
	private static final int EDGE = 0xFF3A1A46;
	private static final int TITLE = 0xFFE8D8F8;
	private static final int MUTED = 0xFF8A7A9A;
	private static final int HOT = 0xFFC080FF;

	private final List<TheGauntlet.Working> workings;
	private int hovered = -1;

	/** Pointer position, tracked from move events. */
	private double pointerX;
	private double pointerY;
	/** Until the first move arrives, the render mouse position stands in. */
	private boolean pointerSet;

	public GauntletMenuScreen(List<String> ids) {
		super(Component.translatable("gui.galriria.gauntlet_menu"));
		// Unknown ids are dropped. The remaining order sets ring order and the indices used by
		// hovered.
		this.workings = ids.stream()
				.map(TheGauntlet.Working::byId)
				.filter(w -> w != null)
				.toList();
	}

	public static Object open(List<String> ids) {
		Minecraft.getInstance().setScreen(new GauntletMenuScreen(ids));
		return null;
	}

	@Override
	protected void init() {
		// init also runs on resize. Clearing pointerSet lets the render mouse position stand in
		// again until a move arrives.
		pointerX = width / 2.0;
		pointerY = height / 2.0;
		pointerSet = false;
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		pointerX = mouseX;
		pointerY = mouseY;
		pointerSet = true;
	}

	/** Release the menu key: claim the highlighted working and close. */
	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		// Releasing the key bound at slot 0 of GalririaKeybinds confirms; other releases pass
		// through.
		if (keyCode == GalririaKeybinds.get(0).getKey().getValue()) {
			confirm();
			return true;
		}
		return super.keyReleased(keyCode, scanCode, modifiers);
	}

	private void confirm() {
		// Inside the dead zone hovered is -1, so the menu closes without sending.
		if (hovered >= 0 && hovered < workings.size()) {
			PacketDistributor.sendToServer(new SetGauntletWorkingC2S(
					workings.get(hovered).id()));
		}
		onClose();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, 0xA0000000);

		int cx = width / 2;
		int cy = height / 2;

		if (!pointerSet) {
			pointerX = mouseX;
			pointerY = mouseY;
		}
		// confirm uses the sector from the last rendered frame.
		hovered = pick(cx, cy);

		for (int i = 0; i < workings.size(); i++) {
			double a = angleOf(i);
			// Screen y grows downward, so increasing angles run clockwise from the top.
			int sx = cx + (int) Math.round(Math.cos(a) * RADIUS);
			int sy = cy + (int) Math.round(Math.sin(a) * RADIUS);
			boolean on = i == hovered;
			int x0 = sx - SLOT_W / 2;
			int y0 = sy - SLOT_H / 2;
			g.fill(x0 - 1, y0 - 1, x0 + SLOT_W + 1, y0 + SLOT_H + 1,
					on ? HOT : EDGE);
			g.fill(x0, y0, x0 + SLOT_W, y0 + SLOT_H, RING);

			Component name = Component.translatable(workings.get(i).nameKey());
			int tw = font.width(name);
			g.drawString(font, name, sx - tw / 2, sy - 4,
					on ? TITLE : MUTED, false);
		}

		Component title = Component.translatable("gui.galriria.gauntlet_menu");
		g.drawString(font, title, cx - font.width(title) / 2, cy - 4, MUTED, false);
	}

	/** Sector under the pointer, -1 inside the dead zone around the middle. */
	private int pick(int cx, int cy) {
		if (workings.isEmpty()) {
			return -1;
		}
		double dx = pointerX - cx;
		double dy = pointerY - cy;
		// Within 34 px of the centre nothing is picked.
		if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) {
			return -1;
		}
		double step = Math.PI * 2 / workings.size();
		// Undo the first slot's rotation, then round to the nearest sector.
		double a = Math.atan2(dy, dx) - startAngle() + step / 2;
		a = (a / (Math.PI * 2));
		// Subtracting the floor wraps negative angles into [0,1).
		a -= Math.floor(a);
		// This keeps a value rounding to exactly 1.0 from indexing past the last slot.
		return Math.min(workings.size() - 1, (int) (a * workings.size()));
	}

	/** First slot straight up. */
	private double startAngle() {
		return -Math.PI / 2;
	}

	private double angleOf(int i) {
		return startAngle() + i * Math.PI * 2 / workings.size();
	}

	@Override
	public boolean isPauseScreen() {
		// The menu does not pause a single-player game while it is open.
		return false;
	}
}
