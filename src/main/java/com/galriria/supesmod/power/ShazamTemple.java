package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.WizardEntity;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The Temple of Shazam, a cavern in the Rock of Eternity dimension.
 *
 * <p>The hidden {@link Power#SHAZAM} is not trained. A player with karma of at
 * least {@link #KARMA}, no Shazam power and no primary power, who crosses into
 * the Nether or the End, has a small {@link #chance() chance} to be summoned
 * into this temple; from there they are later sent back to where they were.</p>
 *
 * <p>The cavern is carved out of stone by code on first visit; the marker
 * block at {@link #MARKER} says whether the temple has been built.</p>
 */
public final class ShazamTemple {

    private ShazamTemple() {}

    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("galriria", "rock_of_eternity"));

    /** Minimum karma to be called. */
    public static final int KARMA = 50;

    /** Percent chance (0–100) per Nether/End crossing — configurable. */
    private static int chance = 5;

    public static int chance() { return chance; }
    /**
     * Clamped to 0–100, so setChance(150) stores 100 and setChance(-3) stores 0.
     */
    public static void setChance(int v) { chance = Math.max(0, Math.min(100, v)); }

    public static boolean is(Level level) { return level.dimension().equals(KEY); }

    // ------------------------------------------------------------------
    // Geometry — the temple occupies z ∈ [Z0, Z1], x ∈ [-HALF, HALF],
    // y ∈ [Y, Y + HEIGHT). Players arrive near Z0; the altar lies toward Z1.
    // ------------------------------------------------------------------

    private static final int Y = 64;          // floor level
    private static final int Z0 = -34;        // arrival end wall
    private static final int Z1 = 10;         // altar end wall
    private static final int HALF = 9;
    private static final int HEIGHT = 15;

    private static final BlockPos MARKER = new BlockPos(0, Y - 1, Z0);

    /** Where summoned players arrive. */
    public static final BlockPos ARRIVE = new BlockPos(0, Y, Z0 + 3);

    /** Where the Wizard stands, above the altar steps. */
    public static final BlockPos WIZARD = new BlockPos(0, Y + 3, Z1 - 4);

    public static boolean built(Level level) {
        return level.getBlockState(MARKER).is(Blocks.CHISELED_POLISHED_BLACKSTONE);
    }

    // ------------------------------------------------------------------
    // Carving
    // ------------------------------------------------------------------

    private static void set(ServerLevel level, BlockPos p, BlockState s) {
        // Flag 2 sends the change to clients without notifying neighbours, so carving sets off no
        // chain of block updates.
        level.setBlock(p, s, 2);
    }

    /** Carve the cavern once. Idempotent via {@link #MARKER}. */
    public static void prepare(ServerLevel level) {
        if (built(level)) return;
        // A fixed seed gives every carving the same rock, spikes and statue walls. Every draw
        // shifts all later ones, so adding, removing or reordering a random call changes the whole
        // layout.
        Random rng = new Random(5909009L);

        BlockState[] rock = {
                Blocks.DEEPSLATE.defaultBlockState(),
                Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                Blocks.TUFF.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.DEEPSLATE.defaultBlockState(),
        };

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The loop runs one block past the rock shell. Those outer cells are left as they are, but
        // the random draws still happen there.
        for (int z = Z0 - 3; z <= Z1 + 3; z++) {
            for (int x = -HALF - 4; x <= HALF + 4; x++) {
                for (int y = Y - 3; y <= Y + HEIGHT + 4; y++) {
                    boolean inside = Math.abs(x) <= HALF && z >= Z0 && z <= Z1
                            && y >= Y && y < Y + HEIGHT
                            // the vault narrows as it rises
                            && (y <= Y + HEIGHT - 4 || Math.abs(x) <= HALF - (Y + HEIGHT - y));
                    boolean rough = !inside && rng.nextFloat() < 0.15F && Math.abs(x) == HALF + 1;
                    m.set(x, y, z);
                    if (inside && !rough) {
                        set(level, m, Blocks.AIR.defaultBlockState());
                    } else if (Math.abs(x) <= HALF + 3 && z >= Z0 - 2 && z <= Z1 + 2) {
                        set(level, m, rock[rng.nextInt(rock.length)]);
                    }
                }
            }
        }

        // Floor: a checkered deepslate pavement leading to the altar.
        for (int z = Z0; z <= Z1; z++) {
            // This loop also paves MARKER's cell, so the marker must be placed after it; the other
            // way round, built() would stay false and every summon would carve the temple again.
            for (int x = -HALF; x <= HALF; x++) {
                m.set(x, Y - 1, z);
                set(level, m, (x + z) % 2 == 0
                        ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                        : Blocks.DEEPSLATE_TILES.defaultBlockState());
                // a red carpet runway down the middle
                if (Math.abs(x) <= 1 && z < 1) {
                    set(level, m.set(x, Y, z), Blocks.RED_CARPET.defaultBlockState());
                }
            }
        }
        // The marker, on the floor where it can be found.
        set(level, MARKER, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());

        // Spikes of stone.
        for (int i = 0; i < 40; i++) {
            // x falls in -7..7 and z in Z0..Z1-1, because nextInt(15) gives 0–14 and nextInt(44)
            // gives 0–43.
            int x = rng.nextInt(15) - HALF + 2;
            int z = Z0 + rng.nextInt(Z1 - Z0);
            int top = Y + HEIGHT - 1;
            while (top < Y + HEIGHT + 4 && level.getBlockState(m.set(x, top + 1, z)).isAir()) top++;
            for (int k = 1; k <= 1 + rng.nextInt(3); k++) {
                set(level, m.set(x, top - k + 1 + (top < Y + HEIGHT - 1 ? 0 : 0), z),
                        Blocks.POINTED_DRIPSTONE.defaultBlockState()
                                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN));
            }
        }

        // Pillars with braziers and lanterns flanking the runway.
        for (int z = Z0 + 3; z <= Z1 - 6; z += 6) {
            for (int s = -1; s <= 1; s += 2) {
                int x = s * (HALF - 1);
                for (int y = Y; y < Y + 6; y++) {
                    set(level, m.set(x, y, z), (y == Y || y == Y + 5)
                            ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                }
                set(level, m.set(x, Y + 6, z), Blocks.GOLD_BLOCK.defaultBlockState());
                set(level, m.set(x, Y + 7, z), Blocks.CAMPFIRE.defaultBlockState());
                // lanterns on chains from the ceiling
                set(level, m.set(s * 4, Y + HEIGHT - 5, z + 3),
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
                for (int y = Y + HEIGHT - 4; y < Y + HEIGHT - 1; y++) {
                    set(level, m.set(s * 4, y, z + 3), Blocks.CHAIN.defaultBlockState());
                }
            }
        }

        // Six statues along the walls.
        String[] sins = {"pride", "envy", "greed", "wrath", "sloth", "gluttony", "lust"};
        int si = 0;
        // Rows fall at z = -28, -22, -16, -10, -4, 2. Once si reaches 6, each later row breaks at
        // once, so only the first three rows get statues, at x = ±6.
        for (int z = Z0 + 6; z <= Z1 - 7; z += 6) {
            for (int s = -1; s <= 1; s += 2) {
                if (si >= 6) break;
                // With s = -1 the statue stands at x = -6. Its weeping block goes at x - facing =
                // -5, on the runway side.
                statue(level, s * (HALF - 3), z, s, rng);
                si++;
            }
        }

        // The altar — three broad steps rising toward the far wall.
        for (int z = 1; z <= Z1; z++) {
            for (int x = -5; x <= 5; x++) {
                // z = 1–2 gives height 1, z = 3–4 gives 2, and z = 5–10 gives 3. The top layer is
                // polished blackstone and the edges at |x| = 5 are bricks.
                int step = Math.min(3, 1 + (z - 1) / 2);
                for (int y = Y; y < Y + step; y++) {
                    set(level, m.set(x, y, z),
                            (Math.abs(x) == 5 || y < Y + step - 1)
                                    ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                                    : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                }
            }
        }

        // A stair seat on top of the altar, backed by a gold column with
        // blackstone sides and a shroomlight crown, flanked by gold blocks.
        int py = Y + 3;
        // The seat sits at y = Y+3, z = 8, on the tallest step, which fills Y..Y+2.
        int pz = Z1 - 2;
        set(level, m.set(0, py, pz), Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));
        for (int y = py + 1; y <= py + 4; y++) {
            set(level, m.set(0, y, pz + 1), Blocks.GOLD_BLOCK.defaultBlockState());
            set(level, m.set(-1, y, pz + 1), y > py + 2 ? Blocks.AIR.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            set(level, m.set(1, y, pz + 1),  y > py + 2 ? Blocks.AIR.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        }
        set(level, m.set(-1, py, pz), Blocks.GOLD_BLOCK.defaultBlockState());
        set(level, m.set(1, py, pz),  Blocks.GOLD_BLOCK.defaultBlockState());
        set(level, m.set(0, py + 5, pz + 1), Blocks.SHROOMLIGHT.defaultBlockState());
        // This is drawn after the seat and column, so its blocks win where they overlap. With
        // facing 0, the weeping block lands at z = Z1 - 1, at Y+4, inside the gold column.
        statue(level, 0, Z1, 0, rng);

        // Runes in the floor before the altar — the lightning of Shazam.
        int[][] bolt = {{1,0},{0,1},{0,2},{-1,3},{0,3},{1,3},{0,4},{-1,5},{-1,6}};
        // The rune spans z = -1 to -7 and x = -1..1. Clearing the block above removes the carpet
        // so the gold shows.
        for (int[] b : bolt) {
            set(level, m.set(b[0], Y - 1, -1 - b[1]), Blocks.GOLD_BLOCK.defaultBlockState());
            set(level, m.set(b[0], Y, -1 - b[1]), Blocks.AIR.defaultBlockState());
        }

        // A doorway frame on the arrival end wall.
        for (int y = Y; y < Y + 7; y++) {
            set(level, m.set(-3, y, Z0), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            set(level, m.set(3, y, Z0), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        }
        for (int x = -3; x <= 3; x++) {
            set(level, m.set(x, Y + 7, Z0), Blocks.GILDED_BLACKSTONE.defaultBlockState());
        }
    }

    /** A hooded statue — a man-shaped pillar with a face block and eyes. */
    private static void statue(ServerLevel level, int x, int z, int facing, Random rng) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState plinth = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState body = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState dark = Blocks.BLACKSTONE.defaultBlockState();

        // Plinth.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                set(level, m.set(x + dx, Y, z + dz), plinth);
        // Torso, arms, hood.
        set(level, m.set(x, Y + 1, z), body);
        set(level, m.set(x, Y + 2, z), body);
        set(level, m.set(x, Y + 3, z), body);
        set(level, m.set(x - 1, Y + 3, z), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
        set(level, m.set(x + 1, Y + 3, z), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
        set(level, m.set(x - 1, Y + 2, z), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
        set(level, m.set(x + 1, Y + 2, z), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState());
        set(level, m.set(x, Y + 4, z), dark);
        // Brooding eyes.
        set(level, m.set(x - 1, Y + 5, z), Blocks.BLACKSTONE_WALL.defaultBlockState());
        set(level, m.set(x + 1, Y + 5, z), Blocks.BLACKSTONE_WALL.defaultBlockState());
        // One of them weeps, on the side the statue faces.
        if (facing != 0) {
            set(level, m.set(x - facing, Y + 4, z), Blocks.REDSTONE_BLOCK.defaultBlockState());
        } else {
            set(level, m.set(x, Y + 4, z - 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
        }
        // Sometimes walls in front of and behind the figure.
        if (rng.nextBoolean()) {
            for (int y = Y + 2; y <= Y + 4; y++) {
                set(level, m.set(x, y, z + 1), Blocks.BLACKSTONE_WALL.defaultBlockState());
                set(level, m.set(x, y, z - 1), Blocks.BLACKSTONE_WALL.defaultBlockState());
            }
        }
    }

    // ------------------------------------------------------------------
    // The calling
    // ------------------------------------------------------------------

    /** Players due a summon: uuid → ticks until it lands. */
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();
    private static final String RETURN = "galriria_shazam_return";

    /** Called on each Nether/End arrival — rolls the chance. */
    public static void crossed(ServerPlayer p, ResourceKey<Level> to) {
        if (!to.equals(Level.NETHER) && !to.equals(Level.END)) return;
        if (PowerManager.hasPower(p, Power.SHAZAM) || PowerManager.hasPrimary(p)) return;
        if (p.getData(GalririaAttachments.KARMA.get()) < KARMA) return;
        // nextInt(100) yields 0–99, so a chance of 5 passes on 0–4, exactly 5%. 0 never passes and
        // 100 always does.
        if (p.getRandom().nextInt(100) >= chance) return;
        // put() replaces any running countdown, so a second crossing restarts it at 30 ticks. That
        // is 1.5 s at 20 ticks per second.
        PENDING.put(p.getUUID(), 30); // ~1.5 seconds
    }

    /** Teleport a called player into the temple. */
    public static void summon(ServerPlayer p) {
        ServerLevel temple = p.server.getLevel(KEY);
        if (temple == null) return;
        prepare(temple);
        // The return point must be read before teleporting, because afterwards p.level() is the
        // temple.
        CompoundTag back = new CompoundTag();
        back.putString("dim", p.level().dimension().location().toString());
        back.putDouble("x", p.getX()); back.putDouble("y", p.getY()); back.putDouble("z", p.getZ());
        p.getPersistentData().put(RETURN, back);
        // Yaw 0 faces +z, toward the altar.
        p.teleportTo(temple, ARRIVE.getX() + 0.5, ARRIVE.getY(), ARRIVE.getZ() + 0.5, 0, 0);
        ensureWizard(temple);
        temple.playSound(null, ARRIVE, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.AMBIENT, 1.4F, 0.6F);
        p.displayClientMessage(Component.translatable("power.galriria.shazam.summoned"), false);
    }

    /** Spawn the Wizard at his spot, if none is near. */
    private static void ensureWizard(ServerLevel temple) {
        // Inflating by 40 around WIZARD (z = 6) reaches back to Z0 (6 - 40 = -34), so a Wizard
        // anywhere in the cavern stops a second one from spawning.
        if (!temple.getEntitiesOfClass(WizardEntity.class,
                new AABB(WIZARD).inflate(40)).isEmpty()) return;
        WizardEntity w = GalririaEntities.WIZARD.get().create(temple);
        if (w == null) return;
        // Yaw 180 faces -z, toward the arrival end.
        w.moveTo(WIZARD.getX() + 0.5, WIZARD.getY(), WIZARD.getZ() + 0.5, 180f, 0f);
        temple.addFreshEntity(w);
    }

    /** Send a called player back to where they were taken, or to world spawn. */
    public static void sendHome(ServerPlayer p) {
        CompoundTag back = p.getPersistentData().getCompound(RETURN);
        ServerLevel to = null;
        if (back.contains("dim")) {
            ResourceLocation loc = ResourceLocation.tryParse(back.getString("dim"));
            if (loc != null) to = p.server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
        }
        // Removed before any teleport, so a later call with no record falls back to world spawn.
        p.getPersistentData().remove(RETURN);
        // A saved point inside the temple is refused, so a player is never "sent home" back into
        // it.
        if (to == null || to.dimension().equals(KEY)) {
            to = p.server.overworld();
            BlockPos s = to.getSharedSpawnPos();
            p.teleportTo(to, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, p.getYRot(), 0);
            return;
        }
        p.teleportTo(to, back.getDouble("x"), back.getDouble("y"), back.getDouble("z"), p.getYRot(), 0);
    }

    /** Players due to be sent home: uuid → ticks until it happens. */
    private static final Map<UUID, Integer> LEAVING = new ConcurrentHashMap<>();

    /** Schedule a player's return home after the given number of ticks. */
    public static void dismiss(ServerPlayer p, int ticks) {
        LEAVING.put(p.getUUID(), ticks);
    }

    public static void tick(ServerPlayer p) {
        Integer t = PENDING.get(p.getUUID());
        if (t != null) {
            // Testing <= 1 rather than == 1 means a count of 0 or less still fires on the next
            // tick. The entry goes before summon() runs, so a summon that returns early is
            // dropped, not retried.
            if (t <= 1) { PENDING.remove(p.getUUID()); summon(p); }
            else PENDING.put(p.getUUID(), t - 1);
        }
        Integer l = LEAVING.get(p.getUUID());
        if (l != null) {
            // The return only happens if the player is still in the temple; otherwise the
            // dismissal just expires.
            if (l <= 1) { LEAVING.remove(p.getUUID()); if (is(p.level())) sendHome(p); }
            else LEAVING.put(p.getUUID(), l - 1);
        }
        // A player who falls below the temple floor is sent home.
        if (is(p.level()) && p.getY() < Y - 12) sendHome(p);
    }
}
