package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.BeamRenderer;
import com.galriria.supesmod.client.ClientFormStates;
import com.galriria.supesmod.client.ClientHeldConstruct;
import com.galriria.supesmod.client.ClientLoadout;
import com.galriria.supesmod.client.ClientPlaced;
import com.galriria.supesmod.client.ConstructModel;
import com.galriria.supesmod.client.TintedBuffers;
import com.galriria.supesmod.power.ConstructKind;
import com.galriria.supesmod.power.CustomConstruct;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.PlacedConstructs;
import com.galriria.supesmod.power.SpectrumManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the constructs players hold, throw or place, with a beam from the hand to a held
 * construct, and re-renders the blocks of their standing constructs in the construct's colour.
 */
public final class HeldConstructRenderer {

	private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

	private static final float BEAM_NEAR = 0.07f;
	private static final float BEAM_FAR = 0.18f;
	private static final int BEAM_SIDES = 6;

	@SubscribeEvent
	public void onRenderLevel(RenderLevelStageEvent event) {
		// The event fires once per stage each frame, so drawing at any other stage would draw
		// everything again.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;

		// Fraction of the way between two ticks, used so the eye and look move smoothly between
		// ticks.
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 cam = event.getCamera().getPosition();
		PoseStack.Pose world = event.getPoseStack().last();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

		for (Entity entity : mc.level.entitiesForRendering()) {
			if (!(entity instanceof Player player)) continue;

			// Standing constructs are drawn for every player, including players holding nothing,
			// so this comes before the held check.
			standing(player, cam, buffers);

			ClientHeldConstruct.Held held = ClientHeldConstruct.of(player.getId());
			if (held == null) continue;
			draw(player, held, pt, cam, world, buffers);
		}

		// Everything queued for every player is flushed once, after the loop.
		buffers.endBatch();
	}

	/** Colour a construct takes on: the spectrum pair split by hand, or else the form colour. */
	private static int tint(Player player, String construct, boolean mainHand) {
		// With a second spectrum colour, the main hand takes the first colour and the off hand
		// takes the second.
		LanternColor dual = SpectrumManager.second(player);
		if (dual != null) return mainHand ? SpectrumManager.first(player).rgb() : dual.rgb();
		return ClientFormStates.get(player.getId())
				.map(form -> LanternColor.byId(form.variant()).orElse(LanternColor.WILL).rgb())
				.orElse(SpectrumManager.first(player).rgb());
	}

	private void draw(Player player, ClientHeldConstruct.Held held, float pt, Vec3 cam,
			PoseStack.Pose world, MultiBufferSource.BufferSource buffers) {
		// Charge fills over 70: a charge of 35 gives 0.5, and 140 is capped at 1.
		float grown = Math.min(1f, held.charge() / 70f);
		int rgb = tint(player, held.construct(), held.mainHand());
		ConstructKind kind = ConstructKind.byId(held.construct());

		Vec3 eye = player.getEyePosition(pt);
		Vec3 look = player.getViewVector(pt).normalize();

		// How far along the aim the construct sits; a fist is drawn back as it charges
		// and swings out when thrown.
		double along = held.distance();
		if (kind == ConstructKind.FIST) {
			along -= 6.0 * grown;
			float flight = flight(held);
			if (flight >= 0f) {
				// Rises from 0 to 1 over the first half of the flight, then falls back: flight
				// 0.25 and flight 0.75 both give 0.5.
				float out = flight < 0.5f ? flight / 0.5f : 1f - (flight - 0.5f) / 0.5f;
				// Smoothstep of out. At the peak with grown 1, the 6 pulled back is undone and the
				// fist reaches distance + 12.
				along += (6.0 * grown + 12.0) * (out * out * (3 - 2 * out));
			}
		}

		// Anything but a fist snaps to the block it would be placed on; a fist follows the aim freely.
		boolean ghost = kind != ConstructKind.FIST;
		Vec3 at;
		if (held.placed()) {
			at = held.at();
		} else if (ghost) {
			at = PlacedConstructs.snap(PlacedConstructs.aimPoint(player, along)).getCenter();
		} else {
			at = eye.add(look.scale(along));
		}
		Vec3 where = at.subtract(cam);

		beam(buffers, world, BeamRenderer.ringHand(player, look, pt), at, cam, rgb);

		// Yaw is 0 when looking along -z.
		float yaw = (float) Math.toDegrees(Math.atan2(-look.x, -look.z));
		// asin needs a unit vector, which the normalize above ensures. Looking up gives a positive
		// pitch.
		float pitch = (float) Math.toDegrees(Math.asin(look.y));

		PoseStack ps = new PoseStack();
		ps.pushPose();
		// Custom constructs are drawn from their corner block with their own turn; the others face the look.
		if (ConstructKind.isCustom(held.construct())) {
			CustomConstruct design = ClientLoadout.get().design(ConstructKind.customIndex(held.construct()));
			// With no design at this index, nothing is drawn, and the push is popped before
			// returning.
			if (design == null) {
				ps.popPose();
				return;
			}
			BlockPos corner = PlacedConstructs.cornerFor(design, PlacedConstructs.aimedBlock(player, along), held.turn());
			ps.translate(corner.getX() - cam.x, corner.getY() - cam.y, corner.getZ() - cam.z);
			custom(ps, buffers, held.construct(), rgb, 0.45f, held.turn());
			ps.popPose();
			return;
		}
		ps.translate(where.x, where.y, where.z);

		// Face along the aim; a placed construct turns with the yaw only, without tilting.
		ps.mulPose(Axis.YP.rotationDegrees(yaw));
		// Pitch is applied after yaw, so the tilt is about the already-turned x axis.
		if (!held.placed()) ps.mulPose(Axis.XP.rotationDegrees(pitch));

		if (kind == ConstructKind.FIST) fist(ps, buffers, rgb, grown, flight(held));
		else if (kind == ConstructKind.TNT) dynamite(ps, buffers, rgb, grown, held.wick(), held.placed());

		ps.popPose();
	}

	/** Flight progress 0..1 for drawing, or -1 while still held. */
	private static float flight(ClientHeldConstruct.Held held) {
		// Zero or less means the construct has not left the hand. Ten steps reach the end: 5 gives
		// 0.5.
		if (held.action() <= 0) return -1f;
		return Math.min(1f, held.action() / 10f);
	}

	// --- Construct shapes ---

	/** A tapered beam from the ring hand to the construct; skipped when very short. */
	private void beam(MultiBufferSource.BufferSource buffers, PoseStack.Pose pose, Vec3 from, Vec3 to,
			Vec3 cam, int rgb) {
		Vec3 along = to.subtract(from);
		double length = along.length();
		// Also keeps the division below away from a zero length.
		if (length < 0.2) return;
		Vec3 dir = along.scale(1.0 / length);
		Vec3 p1 = FxGeometry.perpendicular(dir);
		// p1 and p2 span the plane across the beam, which the rings are laid out in.
		Vec3 p2 = dir.cross(p1).normalize();
		VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
		Vec3[] near = new Vec3[BEAM_SIDES];
		Vec3[] far = new Vec3[BEAM_SIDES];
		FxGeometry.ring(from, p1, p2, BEAM_NEAR, 0f, near);
		FxGeometry.ring(to, p1, p2, BEAM_FAR, 0f, far);
		// Brighter and nearer white at the hand, fainter and wider at the construct.
		FxGeometry.band(vc, pose, cam, near, far,
				FxGeometry.argb(0.75f, FxGeometry.toWhite(rgb, 0.55f)), FxGeometry.argb(0.30f, rgb), 0f, 1f);
	}

	/** A cube with heavier knuckles — read as a punch, not as a box. */
	private void fist(PoseStack ps, MultiBufferSource buffers, int rgb, float grown, float flight) {
		float size = 2.6f;
		ps.pushPose();
		// Tilts back as it charges; in flight it swings through during the first half.
		float roll = flight >= 0f ? -18f + 36f * Math.min(1f, flight / 0.5f) : -14f * grown;
		ps.mulPose(Axis.XP.rotationDegrees(roll));
		ps.scale(size, size, size);

		VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
		int core = FxGeometry.argb(0.55f, rgb);
		int edge = FxGeometry.argb(0.85f, FxGeometry.toWhite(rgb, 0.4f));

		// The palm, then four knuckle rows across the front.
		box(ps, vc, -0.5f, -0.45f, -0.35f, 0.5f, 0.45f, 0.3f, core);
		for (int i = 0; i < 4; i++) {
			float y = 0.33f - i * 0.22f;
			box(ps, vc, -0.52f, y - 0.10f, -0.62f, 0.52f, y + 0.10f, -0.30f, edge);
		}
		box(ps, vc, 0.38f, -0.44f, -0.58f, 0.62f, 0.12f, -0.20f, edge); // the thumb
		ps.popPose();
	}

	/** A block of dynamite: a tinted cube, two bands, a fuse that burns down, and a spark once lit. */
	private void dynamite(PoseStack ps, MultiBufferSource buffers, int rgb, float grown, int wick,
			boolean placed) {
		// Grows from 0.9 blocks uncharged to 4.0 at full charge.
		float size = 0.9f + 3.1f * grown;
		ps.pushPose();
		// A placed one rests on its base; otherwise it is drawn around its centre.
		if (placed) ps.translate(0f, size * 0.5f, 0f);
		ps.scale(size, size, size);

		VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
		box(ps, vc, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, FxGeometry.argb(0.5f, rgb));
		int band = FxGeometry.argb(0.8f, FxGeometry.toWhite(rgb, 0.5f));
		box(ps, vc, -0.52f, 0.18f, -0.52f, 0.52f, 0.30f, 0.52f, band);
		box(ps, vc, -0.52f, -0.30f, -0.52f, 0.52f, -0.18f, 0.52f, band);

		// Wick 0 leaves the full fuse, 25 leaves half, and 50 or more leaves no fuse and no spark.
		float left = 1f - Math.min(1f, wick / 50f);
		if (left > 0f) {
			// The fuse shortens as the wick burns.
			box(ps, vc, -0.06f, 0.5f, -0.06f, 0.06f, 0.5f + 0.5f * left, 0.06f, FxGeometry.argb(0.9f, 0xFFE9B0));
			// The spark sits at the fuse tip and shows only once lit.
			if (wick > 0) {
				float tip = 0.5f + 0.5f * left;
				box(ps, vc, -0.13f, tip - 0.06f, -0.13f, 0.13f, tip + 0.13f, 0.13f, FxGeometry.argb(0.95f, 0xFF8A2A));
			}
		}
		ps.popPose();
	}

	/** A designed construct, drawn from its model at full brightness. */
	private void custom(PoseStack ps, MultiBufferSource buffers, String id, int rgb, float alpha, int quarters) {
		CustomConstruct design = ClientLoadout.get().design(ConstructKind.customIndex(id));
		if (design == null) return;
		ps.pushPose();
		// 0xF000F0 packs full block and sky light, so the design ignores the lighting around it.
		ConstructModel.draw(design, ps, buffers, rgb, alpha, 0xF000F0, quarters);
		ps.popPose();
	}

	/**
	 * Draw what the player has put down by re-rendering its blocks as their own models,
	 * in the construct's colour.
	 */
	private void standing(Player player, Vec3 cam, MultiBufferSource.BufferSource buffers) {
		List<ClientPlaced.Standing> mine = ClientPlaced.of(player.getId());
		if (mine.isEmpty() || player.level() == null) return;
		BlockRenderDispatcher renderer = Minecraft.getInstance().getBlockRenderer();

		for (ClientPlaced.Standing one : mine) {
			int rgb = tint(player, one.id(), one.mainHand());
			MultiBufferSource tinted = TintedBuffers.of(buffers, rgb, 1f);
			for (BlockPos pos : ClientPlaced.cellsOf(one)) {
				paint(renderer, tinted, player, cam, pos);
				// An extended piston's head sits in the next block; paint that too.
				BlockState state = player.level().getBlockState(pos);
				// The property checks come first, because getValue on a block without the property
				// would throw.
				if (state.hasProperty(PistonBaseBlock.EXTENDED)
						&& state.getValue(PistonBaseBlock.EXTENDED)
						&& state.hasProperty(BlockStateProperties.FACING)) {
					paint(renderer, tinted, player, cam, pos.relative(state.getValue(BlockStateProperties.FACING)));
				}
			}
		}
	}

	/** One block, as its own model, slightly oversized so it cannot fight the block beneath. */
	private void paint(BlockRenderDispatcher renderer, MultiBufferSource tinted, Player player,
			Vec3 cam, BlockPos pos) {
		BlockState state = player.level().getBlockState(pos);
		// Air has no model to draw.
		if (state.isAir()) return;

		PoseStack ps = new PoseStack();
		ps.pushPose();
		ps.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
		// A fraction larger, scaled about the centre.
		ps.translate(0.5f, 0.5f, 0.5f);
		ps.scale(1.004f, 1.004f, 1.004f);
		ps.translate(-0.5f, -0.5f, -0.5f);
		renderer.renderSingleBlock(state, ps, tinted, 0xF000F0, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
		ps.popPose();
	}

	// --- Geometry: an axis-aligned box as six quads, in the current pose ---

	private static void box(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0,
			float x1, float y1, float z1, int argb) {
		PoseStack.Pose pose = ps.last();
		// On each face the four corners go round the face in order.
		quad(vc, pose, argb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +z
		quad(vc, pose, argb, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0); // -z
		quad(vc, pose, argb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -x
		quad(vc, pose, argb, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1); // +x
		quad(vc, pose, argb, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0); // +y
		quad(vc, pose, argb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // -y
	}

	private static void quad(VertexConsumer vc, PoseStack.Pose pose, int argb,
			float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz) {
		// The corners map the whole texture once across the quad.
		FxGeometry.vertex(vc, pose, new Vec3(ax, ay, az), 0f, 1f, argb);
		FxGeometry.vertex(vc, pose, new Vec3(bx, by, bz), 1f, 1f, argb);
		FxGeometry.vertex(vc, pose, new Vec3(cx, cy, cz), 1f, 0f, argb);
		FxGeometry.vertex(vc, pose, new Vec3(dx, dy, dz), 0f, 0f, argb);
	}
}
