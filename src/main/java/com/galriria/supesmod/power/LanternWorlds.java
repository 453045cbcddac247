package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.CentralBatteryEntity;
import com.galriria.supesmod.entity.LanternInhabitantEntity;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The seven Lantern corps planets: building each one once, keeping it populated,
 * and telling whether a player is within reach of its central battery.
 */
public final class LanternWorlds {

    /** How far the battery's range reaches across a planet. */
    private static final double BATTERY_RADIUS = 7.0;

    public static final float FACING = 0f;

    private LanternWorlds() {}

    /** Which corps has jurisdiction over a planet. */
    public static LanternColor corps(Cosmos.Body body) {
        // Null for any body outside the seven corps planets; callers check for it.
        return switch (body) {
            case OA -> LanternColor.WILL;
            case YSMAULT -> LanternColor.RAGE;
            case ZAMARON -> LanternColor.LOVE;
            case OKAARA -> LanternColor.GREED;
            case ODYM -> LanternColor.HOPE;
            case NOK -> LanternColor.COMPASSION;
            case QWARD -> LanternColor.FEAR;
            default -> null;
        };
    }

    /** How many of one kind of inhabitant live on a planet. */
    private record Population(LanternInhabitantEntity.Kind kind, int count) {}

    private static List<Population> people(Cosmos.Body body) {
        return switch (body) {
            case OA -> List.of(
                    new Population(LanternInhabitantEntity.Kind.GREEN_LANTERN, 8),
                    new Population(LanternInhabitantEntity.Kind.GUARDIAN, 5));
            case YSMAULT -> List.of(
                    new Population(LanternInhabitantEntity.Kind.RED_LANTERN, 7),
                    new Population(LanternInhabitantEntity.Kind.ATROCITUS, 1));
            case ZAMARON -> List.of(
                    new Population(LanternInhabitantEntity.Kind.STAR_SAPPHIRE, 6),
                    new Population(LanternInhabitantEntity.Kind.ZAMARON, 6));
            case OKAARA -> List.of(
                    new Population(LanternInhabitantEntity.Kind.ORANGE_LANTERN, 8),
                    new Population(LanternInhabitantEntity.Kind.LARFLEEZE, 1));
            case ODYM -> List.of(
                    new Population(LanternInhabitantEntity.Kind.BLUE_LANTERN, 6),
                    new Population(LanternInhabitantEntity.Kind.GANTHET, 1),
                    new Population(LanternInhabitantEntity.Kind.SAYD, 1));
            case NOK -> List.of(
                    new Population(LanternInhabitantEntity.Kind.INDIGO_TRIBE, 7),
                    new Population(LanternInhabitantEntity.Kind.NATROMO, 1));
            case QWARD -> List.of(
                    new Population(LanternInhabitantEntity.Kind.YELLOW_LANTERN, 6),
                    new Population(LanternInhabitantEntity.Kind.WEAPONER, 8));
            default -> List.of();
        };
    }

    // --- build ---

    /** Remembers a planet has already been raised, so returning players find it whole. */
    private static final class Site extends SavedData {
        boolean built;
        BlockPos battery = BlockPos.ZERO;   // where the central battery stands
        BlockPos stand = BlockPos.ZERO;     // where arrivals are placed
        long[] spots = new long[0];         // where ordinary inhabitants spawn

        /**
         * Missing keys read as false, 0 and an empty array, so an empty tag gives an unbuilt site
         * at the origin with no spawn spots.
         */
        static Site read(CompoundTag tag, HolderLookup.Provider reg) {
            Site s = new Site();
            s.built = tag.getBoolean("built");
            s.battery = BlockPos.of(tag.getLong("battery"));
            s.stand = BlockPos.of(tag.getLong("stand"));
            s.spots = tag.getLongArray("spots");
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.putBoolean("built", built);
            tag.putLong("battery", battery.asLong());
            tag.putLong("stand", stand.asLong());
            tag.putLongArray("spots", spots);
            return tag;
        }
    }

    private static Site site(ServerLevel level) {
        // One site per level, so each planet dimension keeps its own record; the first call
        // creates an empty, unbuilt one.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Site::new, Site::read, null), "galriria_lantern_site");
    }

    /** Raise the planet, populate it once, and return the arrival point. */
    public static BlockPos arrive(ServerLevel level, Cosmos.Body body) {
        Site site = site(level);
        if (!site.built) {
            // Load the chunks around the origin before building.
            for (int cx = -5; cx <= 5; cx++)
                for (int cz = -5; cz <= 5; cz++) level.getChunk(cx, cz);

            // Seeding from the body's id gives every planet the same layout and population each
            // time it is first built. Every builder below draws from this one generator, so
            // adding, removing or reordering a draw anywhere changes all later shapes and spawn
            // positions.
            Random rng = new Random(body.id().hashCode());
            switch (body) {
                case OA -> oa(level, site, rng);
                case YSMAULT -> ysmault(level, site, rng);
                case ZAMARON -> zamaron(level, site, rng);
                case OKAARA -> okaara(level, site, rng);
                case ODYM -> odym(level, site, rng);
                case NOK -> nok(level, site, rng);
                case QWARD -> qward(level, site, rng);
                default -> {}
            }
            LanternColor corps = corps(body);
            raise(level, site, corps);
            for (Population pop : people(body)) {
                for (int i = 0; i < pop.count(); i++) {
                    spawn(level, site, pop.kind(), rng);
                }
            }
            // Set only after the terrain, battery and inhabitants are all placed; setDirty makes
            // the flag persist, so a later arrival skips straight to the stored arrival point.
            site.built = true;
            site.setDirty();
        }
        // For a body with no planet builder nothing is raised, so this stays at the origin.
        return site.stand;
    }

    /**
     * Every 400 ticks, while the player is near the battery of a built planet, spawns one
     * more of each non-leader kind that is below its full count.
     */
    public static void tick(ServerPlayer p) {
        // Keyed to this player's own tick count, so every player near a battery runs its own pass.
        if (p.tickCount % 400 != 0) return;
        Cosmos.Body body = Cosmos.bodyOf(p.level().dimension());
        if (body == null || corps(body) == null) return;

        ServerLevel level = p.serverLevel();
        Site site = site(level);
        // Squared distances are compared, so 140 * 140 = 19600 means the player must be within 140
        // blocks of the battery, measured in all three axes.
        if (!site.built || p.distanceToSqr(site.battery.getX(), site.battery.getY(), site.battery.getZ()) > 140 * 140) {
            return;
        }
        Random rng = new Random(level.getGameTime());
        for (Population pop : people(body)) {
            // Leaders are placed only when the planet is first built.
            if (pop.kind().leader()) continue; // leaders are not replaced
            // Only inhabitants inside a cube reaching 90 blocks from the battery block in every
            // direction (181 across) are counted. Any that wander outside it count as missing and
            // get replaced.
            int have = level.getEntitiesOfClass(LanternInhabitantEntity.class,
                    new net.minecraft.world.phys.AABB(site.battery).inflate(90),
                    e -> e.kind() == pop.kind()).size();
            // At most one of each kind per 400-tick pass, so a depleted population refills
            // gradually.
            if (have < pop.count()) spawn(level, site, pop.kind(), rng);
        }
    }

    // --- planet checks ---

    /** Is the player on the planet of the given corps? */
    public static boolean on(Player p, LanternColor corps) {
        Cosmos.Body body = Cosmos.bodyOf(p.level().dimension());
        return body != null && corps(body) == corps;
    }

    /**
     * Is this player on the given corps' planet and within range of its battery?
     */
    public static boolean nearBattery(Player p, LanternColor corps, double range) {
        if (!on(p, corps)) return false;
        // The battery stands at the centre of block (0, 0) on every planet.
        double dx = p.getX() - 0.5;
        double dz = p.getZ() - 0.5;
        return Math.sqrt(dx * dx + dz * dz) <= range + BATTERY_RADIUS;
    }

    // --- battery and inhabitants ---

    /**
     * Places the central battery for the corps and lights the air around it.
     */
    private static void raise(ServerLevel level, Site site, LanternColor corps) {
        CentralBatteryEntity giant = GalririaEntities.CENTRAL_BATTERY.get().create(level);
        if (giant != null) {
            giant.moveTo(site.battery.getX() + 0.5, site.battery.getY(), site.battery.getZ() + 0.5, 0, 0);
            giant.setCorps(corps);
            level.addFreshEntity(giant);
        }
        // Light blocks in a ring around the battery at three heights, wherever there is air.
        for (int k = 0; k < 8; k++) {
            // Eight angles 45 degrees apart at radius 9, at 2, 10 and 20 blocks above the battery:
            // 24 possible lights. Only air is replaced, so nothing the planet builder placed is
            // overwritten.
            double a = Math.PI * 2 * k / 8;
            for (int y : new int[]{2, 10, 20}) {
                BlockPos at = site.battery.offset((int) Math.round(Math.cos(a) * 9),
                        y, (int) Math.round(Math.sin(a) * 9));
                if (level.getBlockState(at).isAir()) {
                    level.setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15), 2);
                }
            }
        }
    }

    private static void spawn(ServerLevel level, Site site, LanternInhabitantEntity.Kind kind, Random rng) {
        LanternInhabitantEntity e = GalririaEntities.LANTERN_INHABITANT.get().create(level);
        if (e == null) return;
        BlockPos at;
        // Spot positions are ground blocks; leaders, and everyone when no spots were recorded,
        // appear within about 3 blocks of the arrival point, one block up.
        if (kind.leader() || site.spots.length == 0) {
            // Leaders, and anyone when there are no spots, appear near the arrival point.
            double a = rng.nextDouble() * Math.PI * 2;
            at = site.stand.offset((int) Math.round(Math.cos(a) * 3), 1, (int) Math.round(Math.sin(a) * 3));
        } else {
            // Spots hold the ground block itself, so above() stands the inhabitant on top of it.
            at = BlockPos.of(site.spots[rng.nextInt(site.spots.length)]).above();
        }
        e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
        e.setKind(kind);
        level.addFreshEntity(e);
    }

    /** Spawn spots on the ground in a ring around the battery. */
    private static void spotsOnSurface(ServerLevel level, Site site, int inner, int outer, Random rng) {
        long[] out = new long[24];
        for (int i = 0; i < out.length; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // The radius is uniform in [inner, outer), so spots fall evenly across the band rather
            // than on one ring.
            double r = inner + rng.nextDouble() * (outer - inner);
            int x = site.battery.getX() + (int) Math.round(Math.cos(a) * r);
            int z = site.battery.getZ() + (int) Math.round(Math.sin(a) * r);
            // Falls back to the arrival point's height when the heightmap gives no ground there.
            out[i] = new BlockPos(x, groundY(level, x, z, site.stand.getY()), z).asLong();
        }
        site.spots = out;
    }

    /** Spawn spots at a fixed height in a ring around the battery. */
    private static void spotsOnFloor(Site site, int floor, int inner, int outer, Random rng) {
        long[] out = new long[24];
        for (int i = 0; i < out.length; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double r = inner + rng.nextDouble() * (outer - inner);
            out[i] = new BlockPos(site.battery.getX() + (int) Math.round(Math.cos(a) * r),
                    floor, site.battery.getZ() + (int) Math.round(Math.sin(a) * r)).asLong();
        }
        site.spots = out;
    }

    // --- the planets themselves ---

    /** Oa: a levelled stone plaza with green rings, deepslate spokes and towers around it. */
    private static void oa(ServerLevel level, Site site, Random rng) {
        int y = groundY(level, 0, 0, 0);
        // A flat plaza of radius 30 with a 6-block skirt, so its sloped edge ends at 36 blocks.
        level(level, 0, y, 0, 30, 6, Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.STONE.defaultBlockState());
        // Green terracotta rings.
        for (int ring = 14; ring <= 30; ring += 8) {
            circle(level, 0, y, 0, ring, Blocks.GREEN_TERRACOTTA.defaultBlockState());
        }
        // Deepslate spokes out to the rim.
        for (int k = 0; k < 8; k++) {
            double a = Math.PI * 2 * k / 8;
            for (int r = 12; r <= 30; r++) {
                set(level, (int) Math.round(Math.cos(a) * r), y,
                        (int) Math.round(Math.sin(a) * r), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
            }
        }
        // The raised dais the battery stands on.
        disc(level, 0, y, 0, 11.5, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        disc(level, 0, y + 1, 0, 10.5, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        for (int i = 0; i < 8; i++) {
            // The extra pi/8 places each tower midway between two spokes, and radius 38 puts them
            // just beyond the 36-block skirt.
            double a = Math.PI * 2 * i / 8 + Math.PI / 8;
            int tx = (int) Math.round(Math.cos(a) * 38);
            int tz = (int) Math.round(Math.sin(a) * 38);
            // Each tower is 34 to 53 blocks tall and stands one block above the natural ground at
            // its own spot.
            tower(level, tx, groundY(level, tx, tz, y) + 1, tz, 3, 34 + rng.nextInt(20),
                    Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.LIME_STAINED_GLASS.defaultBlockState(),
                    Blocks.VERDANT_FROGLIGHT.defaultBlockState());
        }
        site.battery = new BlockPos(0, y + 2, 0);
        // Negative z is north: arrivals land 15 blocks north of the battery, on the first green
        // ring.
        site.stand = new BlockPos(0, y, -15);
        spotsOnSurface(level, site, 14, 30, rng);
    }

    /** Qward: a blackstone fort with a square wall gated on the north side. */
    private static void qward(ServerLevel level, Site site, Random rng) {
        int y = groundY(level, 0, 0, 60);
        level(level, 0, y, 0, 33, 14, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState());
        // The curtain wall, with some cracked bricks.
        for (int dx = -31; dx <= 31; dx++) {
            for (int dz = -31; dz <= 31; dz++) {
                int m = Math.max(Math.abs(dx), Math.abs(dz));
                // Chebyshev distance 29 to 31 gives a square wall three blocks thick.
                if (m < 29 || m > 31) continue;
                // Leaves a gate five blocks wide (dx -2 to 2) through the north wall.
                if (Math.abs(dx) <= 2 && dz < 0) continue; // the gate
                // On the outer face every other block is one higher, which crenellates the top.
                // Java's % gives -1 for odd negatives, so == 0 still picks exactly the even sums.
                int top = 9 + ((dx + dz) % 2 == 0 && m == 31 ? 1 : 0);
                for (int h = 1; h <= top; h++) {
                    set(level, dx, y + h, dz, rng.nextInt(9) == 0
                            ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                }
            }
        }
        // Spikes along the top of the wall.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12;
            spike(level, (int) Math.round(Math.cos(a) * 30), y + 10,
                    (int) Math.round(Math.sin(a) * 30), 7, Blocks.BLACKSTONE.defaultBlockState());
        }
        disc(level, 0, y, 0, 10.5, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        disc(level, 0, y + 1, 0, 9.5, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        site.battery = new BlockPos(0, y + 2, 0);
        site.stand = new BlockPos(0, y, -14);
        spotsOnSurface(level, site, 13, 27, rng);
    }

    /**
     * Ysmault: a flooded crater with a netherrack island in the middle and red spires
     * around the rim.
     */
    private static void ysmault(ServerLevel level, Site site, Random rng) {
        // Kept at least 2 above sea level; the lake's surface sits at y and the island's top at y
        // + 1.
        int y = Math.max(level.getSeaLevel() + 2, groundY(level, 0, 0, 60));

        // Dig the crater: a lake inside, a sloping rim outside.
        for (int dx = -34; dx <= 34; dx++) {
            for (int dz = -34; dz <= 34; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > 34) continue;
                if (d > 26) {
                    // Tapers into the world instead of ending in a cut face.
                    double t = (d - 26) / 8.0;
                    int natural = groundY(level, dx, dz, y);
                    int top = (int) Math.round(y + 1 + (natural - (y + 1)) * t);
                    column(level, dx, dz, top, Blocks.RED_TERRACOTTA.defaultBlockState(),
                            Blocks.NETHERRACK.defaultBlockState());
                    continue;
                }
                // A shallow 2-block shelf between 23 and 26, 6 deep inside. Each column is a
                // netherrack bed, water up to y, and air for 34 blocks above.
                int depth = d > 23 ? 2 : 6;
                for (int h = -depth; h <= 34; h++) {
                    BlockState b = h == -depth ? Blocks.NETHERRACK.defaultBlockState()
                            : h <= 0 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    set(level, dx, y + h, dz, b);
                }
            }
        }
        // The island in the middle of the lake.
        for (int dx = -13; dx <= 13; dx++) {
            for (int dz = -13; dz <= 13; dz++) {
                // Up to 1.5 of random extra distance roughens the island's shoreline.
                double d = Math.sqrt(dx * dx + dz * dz) + rng.nextDouble() * 1.5;
                if (d > 12.5) continue;
                for (int h = -7; h <= 1; h++) {
                    set(level, dx, y + h, dz, h == 1 ? Blocks.RED_TERRACOTTA.defaultBlockState()
                            : Blocks.NETHERRACK.defaultBlockState());
                }
            }
        }
        disc(level, 0, y + 2, 0, 8.5, Blocks.RED_NETHER_BRICKS.defaultBlockState());
        for (int i = 0; i < 7; i++) {
            double a = Math.PI * 2 * i / 7 + rng.nextDouble() * 0.4;
            int sx = (int) Math.round(Math.cos(a) * 30);
            int sz = (int) Math.round(Math.sin(a) * 30);
            spike(level, sx, groundY(level, sx, sz, y) + 1, sz, 14 + rng.nextInt(12),
                    Blocks.RED_NETHER_BRICKS.defaultBlockState());
        }
        site.battery = new BlockPos(0, y + 3, 0);
        site.stand = new BlockPos(0, y + 1, -11);
        long[] spots = new long[24];
        for (int i = 0; i < spots.length; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // Spots lie 9 to 12 blocks out on the island's top, outside the 8.5-block brick disc.
            double r = 9 + rng.nextDouble() * 3;
            spots[i] = new BlockPos((int) Math.round(Math.cos(a) * r), y + 1,
                    (int) Math.round(Math.sin(a) * r)).asLong();
        }
        site.spots = spots;

        // A named cat near the arrival point.
        Cat dex = EntityType.CAT.create(level);
        if (dex != null) {
            dex.moveTo(3.5, y + 2, -9.5, 0, 0);
            dex.setCustomName(net.minecraft.network.chat.Component.literal("Dex-Starr"));
            dex.setCustomNameVisible(true);
            // Persistence keeps the cat from despawning; it is created only on the first build, so
            // it is never replaced.
            dex.setPersistenceRequired();
            level.addFreshEntity(dex);
        }
    }

    /** Zamaron: a floating bowl of calcite and amethyst, ringed with crystal spires. */
    private static void zamaron(ServerLevel level, Site site, Random rng) {
        // Fixed height, independent of the terrain underneath.
        int y = 110;
        // The bowl, hanging in the air at a fixed height.
        for (int dx = -32; dx <= 32; dx++) {
            for (int dz = -32; dz <= 32; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz) + (rng.nextDouble() - 0.5) * 2.0;
                if (d > 31) continue;
                // Deepest at the centre, thinnest at the rim.
                int depth = (int) Math.round(3 + 26 * Math.pow(1.0 - d / 31.0, 1.6));
                for (int h = -depth; h <= 0; h++) {
                    set(level, dx, y + h, dz, h == 0 ? Blocks.CALCITE.defaultBlockState()
                            : h > -3 ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                            : Blocks.CALCITE.defaultBlockState());
                }
                // Clear the air above.
                for (int h = 1; h <= 40; h++) set(level, dx, y + h, dz, Blocks.AIR.defaultBlockState());
            }
        }
        // Rings of pink glass.
        for (int ring = 12; ring <= 28; ring += 8) {
            circle(level, 0, y, 0, ring, Blocks.PINK_STAINED_GLASS.defaultBlockState());
        }
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10;
            crystal(level, (int) Math.round(Math.cos(a) * 25), y + 1,
                    (int) Math.round(Math.sin(a) * 25), 2 + rng.nextInt(2), 16 + rng.nextInt(16), rng);
        }
        disc(level, 0, y + 1, 0, 7.5, Blocks.PURPUR_BLOCK.defaultBlockState());
        site.battery = new BlockPos(0, y + 2, 0);
        // Two gold-armoured stands floating above the battery, facing each other.
        for (int side = -1; side <= 1; side += 2) {
            ArmorStand lover = EntityType.ARMOR_STAND.create(level);
            if (lover == null) continue;
            // Placed 13 blocks above the battery, 0.45 either side of centre; yaw -90 and 90 turn
            // the two stands toward each other.
            lover.moveTo(0.5 + side * 0.45, y + 2 + 13, 0.5, side < 0 ? -90f : 90f, 0);
            lover.setShowArms(true);
            lover.setNoGravity(true);
            lover.setInvulnerable(true);
            lover.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_HELMET));
            lover.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_CHESTPLATE));
            lover.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_LEGGINGS));
            lover.setRightArmPose(new net.minecraft.core.Rotations(-70f, 0, 0));
            lover.setLeftArmPose(new net.minecraft.core.Rotations(-70f, 0, 0));
            level.addFreshEntity(lover);
        }
        site.stand = new BlockPos(0, y, -14);
        spotsOnFloor(site, y, 11, 22, rng);
    }

    /**
     * Okaara: an underground hall of gold and treasure chests, with a tunnel up to a
     * stepped mound on the surface.
     */
    private static void okaara(ServerLevel level, Site site, Random rng) {
        // The surface is sampled at z = -36, above the tunnel, not over the hall; the hall floor
        // sits 30 blocks below it.
        int surface = groundY(level, 0, -36, 70);
        int y = surface - 30; // a hall underground
        BlockState wall = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        // The hall, built empty first so everything set into it stays in.
        for (int dx = -18; dx <= 18; dx++) {
            for (int dz = -18; dz <= 18; dz++) {
                for (int h = -1; h <= 21; h++) {
                    // A 37 x 37 room with walls at 18, floor at -1 and ceiling at 21; one shell
                    // block in five is gilded.
                    boolean shell = Math.abs(dx) == 18 || Math.abs(dz) == 18 || h == -1 || h == 21;
                    BlockState b = shell ? (rng.nextInt(5) == 0 ? Blocks.GILDED_BLACKSTONE.defaultBlockState() : wall)
                            : Blocks.AIR.defaultBlockState();
                    set(level, dx, y + h, dz, b);
                }
            }
        }
        // A gold floor.
        box(level, -17, y - 1, -17, 17, y - 1, 17, Blocks.GOLD_BLOCK.defaultBlockState());
        // Shroomlights just under the ceiling.
        for (int i = -12; i <= 12; i += 6) {
            for (int[] at : new int[][]{{i, -12}, {i, 12}, {-12, i}, {12, i}}) {
                set(level, at[0], y + 20, at[1], Blocks.SHROOMLIGHT.defaultBlockState());
            }
        }
        // Heaps of gold around the edges of the hall.
        for (int i = 0; i < 90; i++) {
            // Both offsets run -16 to 16, just inside the walls at 18.
            int hx = rng.nextInt(33) - 16;
            int hz = rng.nextInt(33) - 16;
            if (Math.abs(hx) < 9 && Math.abs(hz) < 9) continue; // keep the middle clear
            if (Math.abs(hx) <= 2 && hz < 0) continue; // the doorway
            int heap = 1 + rng.nextInt(3);
            for (int h = 0; h < heap; h++) {
                set(level, hx, y + h, hz, rng.nextInt(3) == 0
                        ? Blocks.RAW_GOLD_BLOCK.defaultBlockState() : Blocks.GOLD_BLOCK.defaultBlockState());
            }
        }
        // Chests of loot along the walls.
        for (int i = 0; i < 14; i++) {
            int side = i % 4;
            // side picks the wall (0 west, 1 east, 2 north, 3 south), and along steps -14, -5, 4,
            // 13 as i / 4 rises.
            int along = -14 + (i / 4) * 9;
            int cx = side == 0 ? -17 : side == 1 ? 17 : along;
            int cz = side == 2 ? -17 : side == 3 ? 17 : along;
            if (side == 2 && Math.abs(cx) <= 3) continue; // the doorway
            hoardChest(level, new BlockPos(cx, y, cz), rng);
        }
        box(level, -3, y, -3, 3, y, 3, Blocks.GOLD_BLOCK.defaultBlockState()); // under the battery
        // A rising stone-brick tunnel from the north doorway towards the surface.
        for (int k = 0; k <= 30; k++) {
            // Each step north rises one block, so after 30 steps the tunnel floor is 30 above the
            // hall floor at z = -48, under the mound.
            int z = -18 - k;
            for (int dx = -2; dx <= 2; dx++) {
                for (int h = -1; h <= 5; h++) {
                    boolean side = Math.abs(dx) == 2;
                    BlockState b = h == -1 ? Blocks.STONE_BRICKS.defaultBlockState()
                            : (h == 5 || side) ? (rng.nextInt(4) == 0
                            ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState() : wall) : Blocks.AIR.defaultBlockState();
                    set(level, dx, y + k + h, z, b);
                }
            }
        }
        // A stepped stone mound over the top of the tunnel.
        int mz = -48;
        int top = y + 31;
        for (int step = 0; step < 7; step++) {
            int r = 8 - step;
            int h = top + step;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // The lower four steps keep a 3-wide gap from the mound's middle southward, so
                    // the tunnel's end stays open.
                    if (Math.abs(dx) <= 1 && dz >= -1 && step < 4) continue; // leave the tunnel open
                    // Each step is a hollow square outline, one block higher and one narrower than
                    // the last; the seventh, radius 2, is filled solid as a cap.
                    if (Math.abs(dx) == r || Math.abs(dz) == r || step == 6) {
                        set(level, dx, h, mz + dz, rng.nextInt(3) == 0
                                ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState());
                    }
                }
            }
        }

        site.battery = new BlockPos(0, y + 1, 0);
        site.stand = new BlockPos(0, y - 1, -10);
        // Spots are floor blocks at y - 1, so inhabitants stand on the hall floor at y.
        spotsOnFloor(site, y - 1, 9, 15, rng);
    }

    private static void hoardChest(ServerLevel level, BlockPos at, Random rng) {
        level.setBlock(at, Blocks.CHEST.defaultBlockState(), 2);
        if (level.getBlockEntity(at) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            // Gold ingots appear twice, so they are drawn twice as often.
            Item[] loot = {Items.GOLD_INGOT, Items.GOLD_INGOT, Items.GOLD_NUGGET, Items.EMERALD,
                    Items.DIAMOND, Items.GOLDEN_APPLE, Items.AMETHYST_SHARD, Items.GOLDEN_CARROT,
                    Items.CLOCK, Items.GOLDEN_HELMET, Items.LAPIS_LAZULI, Items.RAW_GOLD};
            // The 27 slots of a single chest; each is left empty one time in three.
            for (int i = 0; i < 27; i++) {
                if (rng.nextInt(3) == 0) continue;
                Item it = loot[rng.nextInt(loot.length)];
                chest.setItem(i, new net.minecraft.world.item.ItemStack(it,
                        it.getDefaultMaxStackSize() == 1 ? 1 : 1 + rng.nextInt(16)));
            }
        }
    }

    /** Odym: a grass mesa with flowers, water round its rim and a quartz dais in the middle. */
    private static void odym(ServerLevel level, Site site, Random rng) {
        int y = groundY(level, 0, 0, 70);
        int r = 17;
        int h = 26;
        int top = y + h;
        // The plateau, and a grass slope from its edge down to the natural ground.
        for (int dx = -r - 12; dx <= r + 12; dx++) {
            for (int dz = -r - 12; dz <= r + 12; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz) + (rng.nextDouble() - 0.5) * 1.6;
                int colTop;
                if (d <= r) {
                    colTop = top;
                } else if (d <= r + 12) {
                    double t = (d - r) / 12.0;
                    int natural = groundY(level, dx, dz, y);
                    // Raising t to 0.45 drops the slope steeply just outside the plateau, then
                    // levels it into the natural ground. At t = 0.5 the factor is about 0.73, so
                    // the column is already three-quarters of the way down.
                    colTop = (int) Math.round(top - (top - natural) * Math.pow(t, 0.45));
                } else {
                    continue;
                }
                column(level, dx, dz, colTop, Blocks.GRASS_BLOCK.defaultBlockState(),
                        Blocks.STONE.defaultBlockState());
                // Flowers on the plateau, outside the central dais.
                if (d < r - 2 && d > 9 && rng.nextInt(3) == 0) {
                    BlockState[] flowers = {Blocks.CORNFLOWER.defaultBlockState(),
                            Blocks.BLUE_ORCHID.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState(),
                            Blocks.LILY_OF_THE_VALLEY.defaultBlockState()};
                    set(level, dx, colTop + 1, dz, flowers[rng.nextInt(flowers.length)]);
                }
            }
        }
        // Water sources round the rim.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12;
            int wx = (int) Math.round(Math.cos(a) * (r - 1));
            int wz = (int) Math.round(Math.sin(a) * (r - 1));
            // Keeps water off the north side, where arrivals land.
            if (wz < 0 && Math.abs(wx) < 6) continue; // keep the arrival side dry
            // Flag 3 also notifies neighbours, unlike the flag 2 used by the other block
            // placements.
            level.setBlock(new BlockPos(wx, top, wz), Blocks.WATER.defaultBlockState(), 3);
        }
        disc(level, 0, top, 0, 9.5, Blocks.QUARTZ_BRICKS.defaultBlockState());
        disc(level, 0, top + 1, 0, 8.5, Blocks.QUARTZ_BRICKS.defaultBlockState());
        site.battery = new BlockPos(0, top + 2, 0);
        site.stand = new BlockPos(0, top, -12);
        spotsOnFloor(site, top, 10, 14, rng);
    }

    /** Nok: a domed chamber deep underground, reached by a ladder shaft with standing stones at its top. */
    private static void nok(ServerLevel level, Site site, Random rng) {
        // Sampled at z = -28, the centre of the ladder shaft, so the shaft reaches that ground
        // height.
        int surface = groundY(level, 0, -28, 70);
        // Forty blocks below the surface, but kept clear of the bottom of the world.
        int y = Math.max(level.getMinBuildHeight() + 12, surface - 40);
        // A round chamber;
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > 20.5) continue;
                // Vaulted, lowest at the rim.
                int roof = 30 - (int) (d * d / 32.0);
                for (int h = -1; h <= 31; h++) {
                    boolean shell = d > 19.5 || h == -1 || h == roof;
                    BlockState b = shell ? (h == -1 ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                                    : Blocks.POLISHED_DEEPSLATE.defaultBlockState())
                            : (h > roof ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                    set(level, dx, y + h, dz, b);
                }
            }
        }
        // Barred openings round the wall, with a froglight high up inward of each.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12;
            int cx = (int) Math.round(Math.cos(a) * 20);
            int cz = (int) Math.round(Math.sin(a) * 20);
            if (cz < -15 && Math.abs(cx) < 5) continue; // the way in
            int ox = (int) Math.round(Math.cos(a) * 3);
            int oz = (int) Math.round(Math.sin(a) * 3);
            for (int hh = 0; hh <= 3; hh++) {
                // Clear a short passage outward and put bars in the wall.
                for (int k = 0; k <= 3; k++) {
                    set(level, cx + ox * k / 3, y + hh, cz + oz * k / 3, Blocks.AIR.defaultBlockState());
                }
                set(level, cx, y + hh, cz, Blocks.IRON_BARS.defaultBlockState());
            }
            set(level, (int) Math.round(Math.cos(a) * 14), y + 18, (int) Math.round(Math.sin(a) * 14),
                    Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState());
        }
        // Crying obsidian under the battery.
        disc(level, 0, y - 1, 0, 6.5, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        // A corridor north to the foot of the shaft.
        for (int z = -26; z <= -18; z++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int hh = 0; hh <= 3; hh++) set(level, dx, y + hh, z, Blocks.AIR.defaultBlockState());
                set(level, dx, y - 1, z, Blocks.DEEPSLATE_TILES.defaultBlockState());
            }
        }
        // The shaft up to the surface, with a ladder.
        for (int yy = y; yy <= surface + 1; yy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -30; dz <= -26; dz++) {
                    boolean edge = Math.abs(dx) == 2 || dz == -30 || dz == -26;
                    set(level, dx, yy, dz, edge ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
            if (yy <= surface) {
                // Facing south attaches each ladder to the shaft's north wall at z = -30.
                level.setBlock(new BlockPos(0, yy, -29), Blocks.LADDER.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LadderBlock.FACING, net.minecraft.core.Direction.SOUTH), 2);
            }
        }
        // Must come after the shaft loop, whose south wall at z = -26 would otherwise close the
        // corridor off from the shaft.
        for (int dx = -1; dx <= 1; dx++) {
            for (int hh = 0; hh <= 2; hh++) set(level, dx, y + hh, -26, Blocks.AIR.defaultBlockState());
        }
        // Standing stones around the top of the shaft.
        for (int i = 0; i < 9; i++) {
            double a = Math.PI * 2 * i / 9;
            int sx = (int) Math.round(Math.cos(a) * 8);
            int sz = -28 + (int) Math.round(Math.sin(a) * 8);
            int g = groundY(level, sx, sz, surface);
            for (int hh = 1; hh <= 3 + rng.nextInt(4); hh++) {
                set(level, sx, g + hh, sz, rng.nextBoolean() ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                        : Blocks.DEEPSLATE_BRICKS.defaultBlockState());
            }
        }
        // The crying obsidian disc at y - 1 is the floor the battery stands on.
        site.battery = new BlockPos(0, y, 0);
        site.stand = new BlockPos(0, y - 1, -11);
        spotsOnFloor(site, y - 1, 9, 16, rng);
    }

    // --- shapes ---

    private static void set(ServerLevel level, int x, int y, int z, BlockState b) {
        // Flag 2 sends the change to clients without notifying neighbouring blocks.
        level.setBlock(new BlockPos(x, y, z), b, 2);
    }

    private static void box(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState b) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) set(level, x, y, z, b);
    }

    private static void disc(ServerLevel level, int cx, int y, int cz, double r, BlockState b) {
        // Half radii such as 10.5 include the whole blocks just inside that distance, giving a
        // rounder edge than a whole number.
        int ri = (int) Math.ceil(r);
        for (int dx = -ri; dx <= ri; dx++)
            for (int dz = -ri; dz <= ri; dz++) {
                if (dx * dx + dz * dz <= r * r) set(level, cx + dx, y, cz + dz, b);
            }
    }

    private static void circle(ServerLevel level, int cx, int y, int cz, int r, BlockState b) {
        // r * 8 samples, more than the circumference of about 6.3 r, so the ring has no gaps; r =
        // 14 takes 112.
        for (int k = 0; k < r * 8; k++) {
            double a = Math.PI * 2 * k / (r * 8.0);
            set(level, cx + (int) Math.round(Math.cos(a) * r), y,
                    cz + (int) Math.round(Math.sin(a) * r), b);
        }
    }

    /**
     * The top of the ground at (x, z), capped at 180, or the fallback when the heightmap
     * has nothing there.
     */
    private static int groundY(ServerLevel level, int x, int z, int fallback) {
        // Loads the chunk so the heightmap is valid; >> 4 also gives the right chunk for negative
        // coordinates.
        level.getChunk(x >> 4, z >> 4);
        // A height at the bottom of the world means there is no ground to read.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        if (y <= level.getMinBuildHeight() + 2) return fallback;
        // Also capped at 180.
        return Math.min(y, 180);
    }

    /**
     * One column: whatever was standing above the new top goes first (trees, tall grass,
     * a crop), then gaps up to 12 blocks under it are filled, then the surface block is set.
     */
    private static void column(ServerLevel level, int x, int z, int top, BlockState surface, BlockState fill) {
        // Uses the higher of the current top and the new one, so clearing reaches whatever stood
        // there.
        int above = Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), top + 1);
        for (int yy = top + 1; yy <= above + 2; yy++) set(level, x, yy, z, Blocks.AIR.defaultBlockState());
        // Filling stops at the first solid block, or 12 below the top.
        for (int yy = top - 1; yy >= top - 12 && !level.getBlockState(new BlockPos(x, yy, z)).isSolid(); yy--) {
            set(level, x, yy, z, fill);
        }
        set(level, x, top, z, surface);
    }

    /**
     * Level ground of radius r at height y, with a skirt of width blend that slopes back
     * down to the natural surface.
     */
    private static void level(ServerLevel level, int cx, int y, int cz, int r, int blend,
                              BlockState top, BlockState fill) {
        for (int dx = -r - blend; dx <= r + blend; dx++) {
            for (int dz = -r - blend; dz <= r + blend; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + blend) continue;
                int x = cx + dx, z = cz + dz;
                if (d <= r) {
                    column(level, x, z, y, top, fill);
                } else {
                    // Smoothstep from the level height to the natural ground, keeping its surface block.
                    double t = (d - r) / blend;
                    // Smoothstep eases both ends of the skirt: t = 0.5 stays 0.5, t = 0.25 becomes
                    // about 0.16.
                    t = t * t * (3 - 2 * t);
                    int natural = groundY(level, x, z, y);
                    BlockState was = level.getBlockState(new BlockPos(x, natural, z));
                    int top2 = (int) Math.round(y + (natural - y) * t);
                    // Keeps the natural surface block when it is solid, otherwise uses the plaza's
                    // top block.
                    column(level, x, z, top2, was.isSolid() ? was : top, fill);
                }
            }
        }
    }

    private static void tower(ServerLevel level, int cx, int y, int cz, int r, int h,
                               BlockState wall, BlockState window, BlockState light) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                boolean edge = Math.abs(dx) == r || Math.abs(dz) == r;
                for (int yy = 0; yy < h; yy++) {
                    // Hollow, with a column of windows down the middle of each face.
                    BlockState b;
                    if (!edge) b = Blocks.AIR.defaultBlockState();
                    else b = ((dx == 0 || dz == 0) && (yy % 6 > 1)) ? window : wall;
                    set(level, cx + dx, y + yy, cz + dz, b);
                }
                set(level, cx + dx, y + h, cz + dz, wall);
            }
        }
        // The roof narrows by one per layer to a single block at k = r, with the light one above
        // it.
        for (int k = 1; k <= r; k++) {
            box(level, cx - r + k, y + h + k, cz - r + k, cx + r - k, y + h + k, cz + r - k, wall);
        }
        set(level, cx, y + h + r + 1, cz, light);
    }

    private static void spike(ServerLevel level, int cx, int y, int cz, int h, BlockState b) {
        for (int k = 0; k < h; k++) {
            // The width steps in thirds of the height: with h = 7, layers 0 to 2 are 5 x 5, 3 and
            // 4 are 3 x 3, and the rest single blocks.
            int r = Math.max(0, 2 - k * 3 / h);
            box(level, cx - r, y + k, cz - r, cx + r, y + k, cz + r, b);
        }
    }

    private static void crystal(ServerLevel level, int cx, int y, int cz, int r, int h, Random rng) {
        for (int k = 0; k < h; k++) {
            // The radius tapers from r + 0.4 at the base toward 0.4 at the tip.
            double rr = r * (1.0 - (double) k / h) + 0.4;
            int ri = (int) Math.ceil(rr);
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d <= rr) {
                        // Purple glass skin over an amethyst core.
                        set(level, cx + dx, y + k, cz + dz, d > rr - 1
                                ? Blocks.PURPLE_STAINED_GLASS.defaultBlockState()
                                : Blocks.AMETHYST_BLOCK.defaultBlockState());
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            set(level, cx + rng.nextInt(5) - 2, y, cz + rng.nextInt(5) - 2,
                    Blocks.AMETHYST_CLUSTER.defaultBlockState());
        }
    }
}
