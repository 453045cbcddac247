package com.galriria.supesmod.power;

import com.galriria.supesmod.network.SpaceOriginS2C;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The bodies of space, the per-player frame that maps the space dimension onto
 * system coordinates, landing on a body, and each body's gravity and surface
 * hazards.
 */
public final class Cosmos {
	/**
	 * The system boundary. Bodies flagged solar lie within it, and the rest lie beyond it on at
	 * least one axis.
	 */
	public static final double SOLAR_EDGE = 23000;
	private static final double FLOOR_Y = -6000;

	private Cosmos() {
	}

	/** True in the space dimension. */
	public static boolean bottomless(Level level) {
		return level.dimension().equals(SpaceTravel.SPACE);
	}

	public enum Kind {
		STAR, PLANET, MOON, STATION
	}

	/**
	 * A body: where it sits, how big it is, the dimension that is the body
	 * itself, and what it weighs.
	 */
	public enum Body {
		/* id, kind, centre x,y,z, size, dimension, solar, colour, gravity */
		SUN("sun", Kind.STAR, 0, 0, 0, 700, null, true, -10134, 1f),

		MERCURY("mercury", Kind.PLANET, 1072, 20, 900, 70, "mercury", true, -5199716, 0.38f),
		VENUS("venus", Kind.PLANET, -1543, -30, 1839, 150, "venus", true, -1521544, 0.90f),
		EARTH("earth", Kind.PLANET, 3600, 0, 0, 160, null, true, -9459457, 1f),
		MOON("moon", Kind.MOON, 3880, 70, 190, 44, null, true, -3158058, 1f),
		MARS("mars", Kind.PLANET, 4260, 40, -2983, 100, "mars", true, -2065846, 0.38f),
		JUPITER("jupiter", Kind.PLANET, 3078, -60, 8457, 520, "jupiter", true, -2051968, 2f),
		IO("io", Kind.MOON, 3678, 10, 8257, 40, null, true, -1914790, 1f),
		EUROPA("europa", Kind.MOON, 2478, -110, 8857, 34, null, true, -2306374, 1f),
		GANYMEDE("ganymede", Kind.MOON, 3478, 90, 9357, 56, null, true, -6911364, 1f),
		CALLISTO("callisto", Kind.MOON, 2278, -20, 7657, 52, null, true, -9936806, 1f),
		SATURN("saturn", Kind.PLANET, -11746, 80, -4275, 440, "saturn", true, -1650022, 1.06f),
		TITAN("titan", Kind.MOON, -11046, 130, -3975, 54, null, true, -4292026, 1f),
		URANUS("uranus", Kind.PLANET, 5472, -120, -15035, 260, "uranus", true, -6299418, 0.90f),
		NEPTUNE("neptune", Kind.PLANET, -16887, 100, 9750, 250, "neptune", true, -11503376, 1.14f),
		VORMIR("vormir", Kind.PLANET, 30000, 400, -22000, 170, "vormir", false, -5211952, 1f),
		NIDAVELLIR("nidavellir", Kind.STATION, -34000, -300, 27000, 110, "nidavellir", false, -4204289, 1f),
		OA("oa", Kind.PLANET, 48000, 200, 15000, 200, "oa", false, -13652428, 1f),
		QWARD("qward", Kind.PLANET, -52000, -400, -18000, 170, "qward", false, -2047966, 1f),
		YSMAULT("ysmault", Kind.PLANET, 21000, 300, 52000, 150, "ysmault", false, -3461586, 1f),

		OKAARA("okaara", Kind.PLANET, -27000, 0, 47000, 160, "okaara", false, -2061794, 1f),
		ODYM("odym", Kind.PLANET, 37000, -200, -43000, 180, "odym", false, -13730336, 1f),
		ZAMARON("zamaron", Kind.PLANET, -47000, 350, 6000, 150, "zamaron", false, -4044092, 1f),
		NOK("nok", Kind.PLANET, 6000, -500, -56000, 140, "nok", false, -10797136, 1f);

		private final String id;
		private final Kind kind;
		private final Vec3 centre;
		private final double size;
		private final ResourceKey<Level> level;
		private final boolean solar;
		private final int colour;
		private final float gravity;

		/**
		 * Earth always gets the overworld even though its dimension argument is null. Any other
		 * null leaves the body without a dimension, so spaceTick never lands on it.
		 */
		Body(String id, Kind kind, double x, double y, double z, double size, String level,
				boolean solar, int colour, float gravity) {
			this.id = id;
			this.kind = kind;
			this.centre = new Vec3(x, y, z);
			this.size = size;
			/* Earth is the vanilla overworld. */
			this.level = id.equals("earth") ? Level.OVERWORLD
					: level == null ? null
							: ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("galriria", level));
			this.solar = solar;
			this.colour = colour;
			this.gravity = gravity;
		}

		public String id() {
			return id;
		}

		public Kind kind() {
			return kind;
		}

		public Vec3 centre() {
			return centre;
		}

		public double size() {
			return size;
		}

		/** The dimension that is this body, or null if it has none. */
		public ResourceKey<Level> level() {
			return level;
		}

		public boolean solar() {
			return solar;
		}

		public int colour() {
			return colour;
		}

		public String nameKey() {
			return "planet.galriria." + id;
		}

		public ResourceLocation texture() {
			return ResourceLocation.fromNamespaceAndPath("galriria", "textures/space/" + id + ".png");
		}

		/** A point 45 blocks above the top of the body. */
		public Vec3 above() {
			// For Earth this is 0 + 160 * 0.5 + 45 = 125, giving (3600, 125, 0).
			return centre.add(0, size * 0.5 + 45, 0);
		}

		/** Whether a point lies inside the body's cube, grown by {@code inflate} on each side. */
		public boolean contains(Vec3 eye, double inflate) {
			// This tests an axis-aligned cube, not a sphere. For the sun with inflate 60, half is
			// 350 + 60 = 410 on every axis.
			double half = size * 0.5 + inflate;
			return Math.abs(eye.x - centre.x) <= half && Math.abs(eye.y - centre.y) <= half
					&& Math.abs(eye.z - centre.z) <= half;
		}
	}

	/** The body this dimension is, or none. */
	public static Body bodyOf(ResourceKey<Level> dim) {
		// Earth's dimension is the overworld, so the overworld maps to EARTH. Bodies with a null
		// dimension can never match.
		for (Body body : Body.values())
			if (body.level != null && body.level.equals(dim))
				return body;
		return null;
	}

	/* -- Arrival and departure ---------------------------------------------- */

	private record Left(ResourceKey<Level> level, double x, double z) {
	}

	/** Where we were, so that coming back lands where we left. Session memory. */
	private static final Map<UUID, Left> LEFT = new ConcurrentHashMap<>();
	/** Game time at which each player left. */
	private static final Map<UUID, Long> ARRIVED = new ConcurrentHashMap<>();

	public static void remember(ServerPlayer player) {
		// Each call overwrites the previous record. land only uses the stored point when it comes
		// back to the same dimension, and it always clears the record.
		LEFT.put(player.getUUID(), new Left(player.level().dimension(), player.getX(), player.getZ()));
		ARRIVED.put(player.getUUID(), player.level().getGameTime());
	}

	/** The pocket's centre: where the frame lives. */
	public static final Vec3 HOME = new Vec3(0.5, 128, 0.5);
	/** How far out you drift before the field takes you back. */
	public static final double LEASH = 160;

	/** Persistent-data key for each player's frame origin. */
	private static final String ORIGIN_TAG = "GalririaSpaceOrigin";
	/**
	 * This is a cache in front of the persistent tag. forget empties only this map, so the next
	 * origin call reloads the value from the tag.
	 */
	private static final Map<UUID, Vec3> ORIGINS = new ConcurrentHashMap<>();

	/**
	 * The offset from the space dimension to system space, cached and kept in
	 * the player's persistent data. Without a record, the player is put above
	 * Earth.
	 */
	public static Vec3 origin(ServerPlayer player) {
		// The first call without a record fixes the frame so the current position maps to just
		// above Earth. For a player at HOME that is (3600, 125, 0) - (0.5, 128, 0.5) = (3599.5,
		// -3, -0.5).
		Vec3 known = ORIGINS.get(player.getUUID());
		if (known != null)
			return known;
		CompoundTag tag = player.getPersistentData().getCompound(ORIGIN_TAG);
		Vec3 origin = tag.contains("x") ? new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"))
				: Body.EARTH.above().subtract(player.position());
		setOrigin(player, origin);
		return origin;
	}

	public static void shiftOrigin(ServerPlayer player, Vec3 origin) {
		setOrigin(player, origin);
	}

	private static void setOrigin(ServerPlayer player, Vec3 origin) {
		// The cache, the persistent tag and the client packet are always updated together, even
		// when a value is only being reloaded from the tag.
		ORIGINS.put(player.getUUID(), origin);
		CompoundTag tag = new CompoundTag();
		tag.putDouble("x", origin.x);
		tag.putDouble("y", origin.y);
		tag.putDouble("z", origin.z);
		player.getPersistentData().put(ORIGIN_TAG, tag);
		/* Tell the client. */
		PacketDistributor.sendToPlayer(player,
				new SpaceOriginS2C(origin.x, origin.y, origin.z));
	}

	/**
	 * Put a player at the pocket's centre in space, with the frame set so that
	 * they stand at {@code real} in system space.
	 */
	public static void arrive(ServerPlayer player, ServerLevel space, Vec3 real) {
		player.teleportTo(space, HOME.x, HOME.y, HOME.z, Set.of(), player.getYRot(), player.getXRot());
		// With origin = real - HOME, HOME + origin is exactly real.
		setOrigin(player, real.subtract(HOME));
	}

	/** The player's position in system space. */
	public static Vec3 real(ServerPlayer player) {
		// This can create and send the default origin as a side effect.
		return player.position().add(origin(player));
	}

	/** Drops the cached origin. */
	public static void forget(ServerPlayer player) {
		ORIGINS.remove(player.getUUID());
	}

	/**
	 * Per-tick rules for a player in space: derelicts, the leash, cosmic rays,
	 * the sun, and landing on a body.
	 */
	public static void spaceTick(ServerPlayer player) {
		if (player.isSpectator())
			return;
		/* A starship moves its own crew. */
		if (player.getVehicle() instanceof StarshipEntity)
			return;

		/* The frame first. */
		Vec3 origin = origin(player);
		/* Derelicts may re-aim the frame before anything else. */
		Vec3 steered = SpaceDerelicts.approach(player, player.position().add(origin));
		// The player keeps the same system position: local + steered equals the old real.
		// Returning here skips the leash and landing checks for this tick.
		if (steered != null) {
			/* Re-aim without moving the player in system space. */
			Vec3 real = player.position().add(origin);
			setOrigin(player, steered);
			Vec3 local = real.subtract(steered);
			player.connection.teleport(local.x, local.y, local.z, player.getYRot(),
					player.getXRot());
			return;
		}
		// The leash is a cube of 160 blocks on each axis around HOME, not a sphere.
		Vec3 from = player.position().subtract(HOME);
		if (Math.abs(from.x) > LEASH || Math.abs(from.y) > LEASH || Math.abs(from.z) > LEASH) {
			/* Drift, never teleport: shift the frame so you stand just inside the
			   pocket again and carry however fast you are going. */
			SpaceDerelicts.depart(player);
			// After this shift, HOME in the space dimension maps to where the player stood in
			// system space.
			setOrigin(player, origin.add(from));
			// Every axis is relative, which keeps the motion: the offsets move the player back by
			// from, onto HOME, and the zero turns leave the rotation as it is.
			player.connection.teleport(-from.x, -from.y, -from.z, 0f, 0f,
					EnumSet.allOf(RelativeMovement.class));
		} else {
			// This runs every 100 ticks, about every five seconds.
			if (player.tickCount % 100 == 0) {
				SpaceDerelicts.remind(player);
				/* Resend the origin now and then so the client stays in step. */
				PacketDistributor.sendToPlayer(player,
						new SpaceOriginS2C(origin.x, origin.y, origin.z));
			}
			Vec3 real = player.position().add(origin);
			/* Cosmic rays before the sun. */
			if (CosmicRays.expose(player, real, false)) {
				CosmicRays.struckAlone(player);
				// A cosmic ray strike ends the tick, so that tick has no sun or landing check.
				return;
			}
			/* The sun burns near it and kills inside it. */
			if (Body.SUN.contains(real, 60)) {
				if (Kryptonian.intoSun(player))
					return;
				player.igniteForSeconds(8);
				// Within 60 blocks of the sun's cube the player takes 12 damage per tick. Inside
				// the cube itself it is 1000.
				player.hurt(player.damageSources().lava(), Body.SUN.contains(real, 0) ? 1000 : 12);
				return;
			}
			/* Reaching a body with a dimension lands you on it. */
			for (Body body : Body.values())
				if (body.level != null && body.contains(real, 3)) {
					land(player, body);
					return;
				}
		}
	}

	/**
	 * Drop a player onto {@code body}: in its dimension, and onto actual ground.
	 * For places without a dimension, only the report.
	 */
	public static void land(ServerPlayer player, Body body) {
		ServerLevel level = player.server.getLevel(body.level());
		if (level == null) {
			player.displayClientMessage(Component.translatable("space.galriria.unreachable"), true);
			return;
		}
		float yaw = player.getYRot();
		BlockPos at;
		if (body == Body.NIDAVELLIR) {
			/* A station: land at its dock. */
			Nidavellir.prepare(level);
			at = Nidavellir.landingBlock();
		} else if (body == Body.VORMIR) {
			at = Vormir.landingSite(level);
		} else if (LanternWorlds.corps(body) != null) {
			/* A Lantern world picks its own landing, facing a fixed way. */
			at = LanternWorlds.arrive(level, body);
			yaw = 0;
		} else {
			Left left = LEFT.get(player.getUUID());
			BlockPos spawn = level.getSharedSpawnPos();
			// Other worlds default to (8, 8), and Earth defaults to the world spawn. A remembered
			// exit point in this same dimension overrides both.
			int x = body == Body.EARTH ? spawn.getX() : 8, z = body == Body.EARTH ? spawn.getZ() : 8;
			if (left != null && left.level.equals(body.level())) {
				x = (int) Math.floor(left.x);
				z = (int) Math.floor(left.z);
			}
			at = ground(level, x, z);
		}
		// This is cleared on every branch, so a remembered point is used at most once.
		LEFT.remove(player.getUUID());
		/* Leave the derelicts and the space frame behind. */
		SpaceDerelicts.depart(player);
		forget(player);
		// Without the tag, the next entry into space that does not go through arrive falls back to
		// the default above Earth.
		player.getPersistentData().remove(ORIGIN_TAG);
		player.setNoGravity(false);
		/* Flight ends on landing. */
		if (!player.isCreative() && !player.isSpectator()) {
			player.getAbilities().mayfly = false;
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
		}
		// at is the top solid block. +1 stands the player on it, and +0.5 centres them in the
		// block.
		player.teleportTo(level, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5,
				Set.of(), yaw, player.getXRot());
		// Speed and fall distance carried from space would otherwise apply on arrival.
		player.setDeltaMovement(Vec3.ZERO);
		player.resetFallDistance();
		/* Spare the player fall damage for a while after landing. */
		PowerManager.graceFall(player, 200);
		level.playSound(null, at, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.8f);
		player.displayClientMessage(Component.translatable("space.galriria.landed",
				Component.translatable(body.nameKey())), false);
	}

	/**
	 * Solid, dry ground near {@code x, z}, searched in rings a chunk apart;
	 * failing that, a 5x5 pad built at y 100.
	 */
	private static BlockPos ground(ServerLevel level, int x, int z) {
		// Ring r covers the chunk offsets at Chebyshev distance r. That gives 625 columns at most,
		// reaching 192 blocks out.
		for (int ring = 0; ring <= 12; ring++)
			for (int dx = -ring; dx <= ring; dx++)
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring)
						continue;
					// Steps of 16 keep the same position inside each chunk.
					int ax = x + dx * 16, az = z + dz * 16;
					/* Load the chunk first, or the heightmap of an unloaded
					   chunk would report no ground. */
					level.getChunk(ax >> 4, az >> 4);
					int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ax, az);
					// A height this low means the column has no blocks at all.
					if (y <= level.getMinBuildHeight() + 1)
						continue;
					// The heightmap gives the first free block above the top, so the ground is one
					// below it.
					BlockPos top = new BlockPos(ax, y - 1, az);
					BlockState under = level.getBlockState(top);
					/* Real, dry ground. */
					if (under.getFluidState().isEmpty() && under.isCollisionShapeFullBlock(level, top))
						return top;
				}
		// This runs only after all 625 columns fail. It overwrites the 25 blocks at y 100 around
		// the original point, with flag 3 (update neighbours and send to clients).
		BlockPos pad = new BlockPos(x, 100, z);
		for (BlockPos pos : BlockPos.betweenClosed(pad.offset(-2, 0, -2), pad.offset(2, 0, 2)))
			level.setBlock(pos, SpaceTravel.pad(), 3);
		return pad;
	}

	/* -- Gravity ------------------------------------------------------------ */

	private static final ResourceLocation GRAVITY = ResourceLocation.fromNamespaceAndPath("galriria", "planet_gravity");
	private static final ResourceLocation SAFE_FALL = ResourceLocation.fromNamespaceAndPath("galriria", "planet_safe_fall");
	private static final ResourceLocation FALL_HARM = ResourceLocation.fromNamespaceAndPath("galriria", "planet_fall_harm");

	/** A body's gravity; anywhere that is not a body weighs as Earth does. */
	public static float gravityOf(ResourceKey<Level> level) {
		Body body = bodyOf(level);
		return body == null ? 1f : body.gravity;
	}

	/** One attribute, set or struck, with the modifier rebuilt only on change. */
	private static void set(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id,
			double amount, AttributeModifier.Operation op) {
		// Entities without the attribute are left alone.
		AttributeInstance instance = entity.getAttribute(attr);
		if (instance == null)
			return;
		AttributeModifier had = instance.getModifier(id);
		// Amounts within 1e-4 of zero count as Earth, so the modifier is dropped rather than kept
		// at zero.
		if (Math.abs(amount) < 1e-4) {
			if (had != null)
				instance.removeModifier(id);
			return;
		}
		// The old modifier is removed first because the new one reuses its id.
		if (had == null || Math.abs(had.amount() - amount) > 1e-4) {
			instance.removeModifier(id);
			instance.addTransientModifier(new AttributeModifier(id, amount, op));
		}
	}

	/**
	 * Weigh the entity here: gravity, safe fall distance and fall damage all
	 * scale with the body it stands on.
	 */
	public static void weigh(LivingEntity entity) {
		// For Mars, g = 0.38: gravity ×0.38, safe fall 3 + (3/0.38 - 3) ≈ 7.9 blocks, fall damage
		// ×0.38. For Jupiter, g = 2: gravity ×2, safe fall 1.5 blocks, damage ×2. This requires g
		// > 0.
		float g = gravityOf(entity.level().dimension());
		set(entity, Attributes.GRAVITY, GRAVITY, g - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		/* At g times Earth's acceleration you survive 3/g blocks of it. */
		set(entity, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL, 3.0 / g - 3.0, AttributeModifier.Operation.ADD_VALUE);
		set(entity, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_HARM, g - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	/**
	 * Gravity, and the surface hazards of the bodies under open sky; creative
	 * and spectator players are spared the hazards.
	 */
	public static void surfaceTick(ServerPlayer player) {
		// Gravity applies to everyone, including creative and spectator players. Only the hazards
		// below skip them.
		weigh(player);
		Body body = bodyOf(player.level().dimension());
		if (body == null || player.isCreative() || player.isSpectator())
			return;
		ServerLevel level = (ServerLevel) player.level();
		// Sky is tested from the block above the feet, at head height.
		boolean open = level.canSeeSky(player.blockPosition().above());
		switch (body) {
		case MERCURY -> {
			/* Exposed in daytime, you burn. */
			if (open && level.isDay() && player.tickCount % 80 == 0 && !player.fireImmune())
				player.igniteForSeconds(2);
		}
		case VENUS -> {
			/* Exposed, you burn, day or night. */
			if (open && player.tickCount % 60 == 0 && !player.fireImmune())
				player.igniteForSeconds(4);
		}
		case JUPITER -> {
			// This has a 1 in 500 chance per tick. The bolt lands up to 15 blocks away on each
			// horizontal axis.
			if (open && level.random.nextInt(500) == 0) {
				LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
				if (bolt != null) {
					bolt.moveTo(player.getX() + level.random.nextInt(31) - 15,
							player.getY(),
							player.getZ() + level.random.nextInt(31) - 15);
					level.addFreshEntity(bolt);
				}
			}
		}
		// The freeze count rises by 3 per tick, capped 40 past the freeze threshold so it stays
		// frozen without growing without bound.
		case URANUS, NEPTUNE -> {
			/* The cold, by hand: vanilla thaws you outside powder snow. */
			if (open && player.canFreeze())
				player.setTicksFrozen(Math.min(player.getTicksRequiredToFreeze() + 40, player.getTicksFrozen() + 3));
		}
		default -> {
		}
		}
	}
}
