package com.galriria.supesmod.power;

import com.galriria.supesmod.block.LanternConstructBlock;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.worldgen.ShipDesigns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Derelict ships and kryptonite meteors scattered through space.
 *
 * <p>The set is generated from a constant seed. A player who comes within
 * range of one is anchored to it, and the derelict is built at a shared site
 * in the level; when the last anchored player leaves, the site is saved and
 * cleared, and the saved copy is restored the next time it is reached.
 */
public final class SpaceDerelicts {
    private SpaceDerelicts() {}

    public enum Kind {
        KRYPTONIAN_SHIP(0xFF9FE8FF),
        VILTRUMITE_SHIP(0xFFE8E8F0),
        KREE_SHIP(0xFF40C8D8),
        LANTERN_SHIP(0xFF70FF80),
        KRYPTONITE_METEOR(0xFF50FF60);

        /** ARGB tint for this kind. */
        public final int colour;

        Kind(int colour) {
            this.colour = colour;
        }

        /** Translation key for this kind's name. */
        public String key() {
            return "space.galriria.derelict." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * @param at      position of the derelict in space
     * @param emotion Lantern ships only: the lantern colour id of the wreck
     *                (empty otherwise)
     */
    public record Derelict(int id, Kind kind, Vec3 at, String emotion) {}

    /** The fixed set of derelicts; ids are their positions in this list. */
    public static final List<Derelict> ALL = make();

    /** Distance within which a player is anchored to a derelict. */
    public static final double ANCHOR = 130.0;

    /** Scan radius. */
    public static final double SCAN = 1500.0;

    private static List<Derelict> make() {
        // The constant seed gives the same positions and ids every run. Changing the seed, the
        // counts or their order changes what every id means, including ids already saved in player
        // data and in Saved.
        RandomSource r = RandomSource.create(21741559418L);
        List<Derelict> out = new ArrayList<>();
        List<Kind> kinds = new ArrayList<>();
        // 6 Kryptonian, 5 Viltrumite, 5 Kree, 7 Lantern and 12 meteors: 35 derelicts with ids 0 to
        // 34, in that order.
        for (int i = 0; i < 6; i++) kinds.add(Kind.KRYPTONIAN_SHIP);
        for (int i = 0; i < 5; i++) {
            kinds.add(Kind.VILTRUMITE_SHIP);
            kinds.add(Kind.KREE_SHIP);
        }
        for (int i = 0; i < 7; i++) kinds.add(Kind.LANTERN_SHIP);
        for (int i = 0; i < 12; i++) kinds.add(Kind.KRYPTONITE_METEOR);

        LanternColor[] colours = LanternColor.values();
        int lantern = 0;
        for (Kind kind : kinds) {
            Vec3 at;
            int tries = 0;
            do {
                double angle = r.nextDouble() * Math.PI * 2.0;
                // Horizontal distance is 1800 to 18800 from the origin, and height is within ±250.
                double dist = 1800.0 + r.nextDouble() * 17000.0;
                at = new Vec3(Math.cos(angle) * dist,
                        (r.nextDouble() - 0.5) * 500.0,
                        Math.sin(angle) * dist);
            } while (blocked(at) && ++tries < 50);

            // Lantern ships take the colours in turn, wrapping round when there are more ships
            // than colours.
            String emotion = kind == Kind.LANTERN_SHIP
                    ? colours[lantern++ % colours.length].id() : "";
            out.add(new Derelict(out.size(), kind, at, emotion));
        }
        return List.copyOf(out);
    }

    /** True if the position is too close to any cosmos body. */
    private static boolean blocked(Vec3 at) {
        for (Cosmos.Body body : Cosmos.Body.values()) {
            // Required clearance is 1.5 times the body's size plus 400. Example: size 200 needs
            // 700 blocks.
            if (body.centre().distanceTo(at) < body.size() * 1.5 + 400.0) return true;
        }
        return false;
    }

    // -- anchoring ------------------------------------------------------

    /** Which derelict each player is anchored to. */
    private static final Map<UUID, Anchor> ANCHORS = new ConcurrentHashMap<>();

    /** Build site where the anchored derelict is placed. */
    private static final Vec3 HOME = new Vec3(0.5, 128.0, 0.5);
    /**
     * The site spans x and z -20..20 and y 114..142 around HOME, which is 41 by 29 by 41 with
     * SIZE.
     */
    private static final BlockPos LOW =
            BlockPos.containing(HOME).offset(-20, -14, -20);

    /** Persistent-data key listing the derelict ids a player has found. */
    private static final String SEEN = "GalririaDerelictsSeen";

    public static boolean anchored(ServerPlayer p) {
        return ANCHORS.containsKey(p.getUUID());
    }

    /**
     * Checks every tenth tick whether an unanchored player has come within
     * range of a derelict. If so, anchors them, builds it when nobody else is
     * anchored to it yet, and returns the offset from the derelict to the
     * build site; otherwise returns null.
     */
    public static Vec3 approach(ServerPlayer p, Vec3 real) {
        if (anchored(p) || p.tickCount % 10 != 0) return null;
        for (Derelict d : ALL) {
            if (d.at().distanceTo(real) > ANCHOR) continue;
            // The build site is shared, so only one derelict can be anchored at a time.
            for (var e : ANCHORS.entrySet()) {
                // Returns, rather than skipping to the next derelict, while the site holds a
                // different derelict. No other derelict can be anchored until it is released.
                if (e.getValue().id() != d.id()) return null;
            }
            ServerLevel level = p.serverLevel();
            // Must be worked out before this player's anchor is added, or it would always be
            // false.
            boolean first = ANCHORS.values().stream().noneMatch(a -> a.id() == d.id());
            ANCHORS.put(p.getUUID(), new Anchor(d.id(), level));
            if (first) build(level, d);
            remember(p, d.id());
            p.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("space.galriria.derelict.found",
                            net.minecraft.network.chat.Component.translatable(d.kind().key())),
                    true);
            // This is the derelict's position minus HOME. Subtracting it from a position in space
            // gives the site position. Example: a derelict at (5000.5, 10, 0.5) gives (5000, -118,
            // 0).
            return d.at().subtract(HOME);
        }
        return null;
    }

    /** Records the derelict as found and marks it for the client. */
    private static void remember(ServerPlayer p, int id) {
        // A missing key reads as an empty array. A repeat id is not stored twice, but its mark is
        // still sent.
        int[] had = p.getPersistentData().getIntArray(SEEN);
        for (int seen : had) {
            if (seen == id) {
                tell(p, id);
                return;
            }
        }
        int[] now = java.util.Arrays.copyOf(had, had.length + 1);
        now[had.length] = id;
        p.getPersistentData().putIntArray(SEEN, now);
        tell(p, id);
    }

    /** Sends the client a mark for the derelict. */
    private static void tell(ServerPlayer p, int id) {
        p.connection.send(new com.galriria.supesmod.network.ActionFxS2C(
                p.getId(), 236, 1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, id));
    }

    /** Resends marks for every derelict the player has found. */
    public static void remind(ServerPlayer p) {
        for (int id : p.getPersistentData().getIntArray(SEEN)) tell(p, id);
    }

    /** Releases the player's anchor; the last one out saves and clears the site. */
    public static void depart(ServerPlayer p) {
        // The anchor is removed before the check below, so this player's own anchor doesn't count
        // as someone else still present.
        Anchor a = ANCHORS.remove(p.getUUID());
        if (a == null) return;
        // The ship stays built while another player is still anchored to it.
        if (ANCHORS.values().stream().noneMatch(b -> b.id() == a.id())) {
            ServerLevel level = a.level();
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t =
                    new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate();
            // Entities are not saved, and air is left out of the template.
            t.fillFromWorld(level, LOW, SIZE,
                    false, net.minecraft.world.level.block.Blocks.AIR);
            // Always stored with the overworld, whatever level the site is in.
            Saved.of(level).put(a.id(), t.save(new net.minecraft.nbt.CompoundTag()));
            clear(level);
        }
    }

    private record Anchor(int id, net.minecraft.server.level.ServerLevel level) {}

    // -- the ship, kept -------------------------------------------------------

    /** Size of the build site. */
    private static final Vec3i SIZE = new Vec3i(41, 29, 41);

    /** Saved copies of derelicts, keyed by id, stored with the overworld. */
    public static final class Saved extends net.minecraft.world.level.saveddata.SavedData {
        /**
         * Keyed by derelict id. Once an entry exists, build() restores it and never regenerates
         * that ship or its loot.
         */
        private final Map<Integer, net.minecraft.nbt.CompoundTag> left = new HashMap<>();

        static Saved of(net.minecraft.server.level.ServerLevel level) {
            return level.getServer().overworld().getDataStorage().computeIfAbsent(new net.minecraft.world.level.saveddata.SavedData.Factory<>(
                    () -> new Saved(), Saved::load, null), "galriria_derelicts");
        }

        private static Saved load(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookup) {
            Saved saved = new Saved();
            for (String key : tag.getAllKeys()) {
                // Keys are the decimal ids written by save(). A non-numeric key makes parseInt
                // throw.
                saved.left.put(Integer.parseInt(key), tag.getCompound(key));
            }
            return saved;
        }

        net.minecraft.nbt.CompoundTag get(int id) {
            return left.get(id);
        }

        void put(int id, net.minecraft.nbt.CompoundTag tag) {
            left.put(id, tag);
            // Marks the data to be written out on the next save.
            setDirty();
        }

        public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookup) {
            left.forEach((id, t) -> tag.put(String.valueOf(id), t));
            return tag;
        }
    }

    /** Empties containers and removes every block in the build site. */
    private static void clear(net.minecraft.server.level.ServerLevel level) {
        // betweenClosed includes both corners, hence SIZE minus one on each axis.
        for (BlockPos p : BlockPos.betweenClosed(LOW, LOW.offset(SIZE.getX() - 1, SIZE.getY() - 1, SIZE.getZ() - 1))) {
            if (level.getBlockState(p).isAir()) continue;
            // Containers are emptied before removal so their items are not spilled into the site.
            if (level.getBlockEntity(p) instanceof net.minecraft.world.Clearable c) c.clearContent();
            // Flag 18 is 2 plus 16: clients are updated and neighbour shape updates are skipped.
            level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
        }
    }

    private static void build(net.minecraft.server.level.ServerLevel level, Derelict d) {
        // Start from an empty site, then restore the saved copy if there is one.
        clear(level);

        net.minecraft.nbt.CompoundTag saved = Saved.of(level).get(d.id());
        if (saved != null) {
            net.minecraft.core.HolderLookup<net.minecraft.world.level.block.Block> blocks =
                    level.holderLookup(net.minecraft.core.registries.Registries.BLOCK);
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t =
                    new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate();
            t.load(blocks, saved);
            // The template holds no air. Clearing the site first is what keeps the previous
            // derelict's blocks from surviving in the gaps.
            t.placeInWorld(level, LOW, LOW, new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings(),
                    level.random, Block.UPDATE_CLIENTS);
            return;
        }

        BlockPos c = BlockPos.containing(HOME);
        // Each id gets its own fixed seed, e.g. id 3 gives 23774, so the same layout and loot are
        // rebuilt until a copy is saved.
        RandomSource r = RandomSource.create(d.id() * 7919L + 17);
        switch (d.kind()) {
            case KRYPTONIAN_SHIP -> {
                ShipDesigns.kryptonian((pos, state) -> level.setBlock(pos, state, 2), c, r, 0.0f);
                chest(level, c, ch -> {
                    ch.setItem(13, new ItemStack(GalririaItems.KRYPTONIAN_FOSSIL.get()));
                    // Gives 3 to 6 shards.
                    ch.setItem(11, new ItemStack(GalririaItems.KRYPTONITE_SHARD.get(),
                            3 + r.nextInt(4)));
                });
            }
            case VILTRUMITE_SHIP -> {
                ShipDesigns.viltrumite((pos, state) -> level.setBlock(pos, state, 2), c, r, 0.0f);
                chest(level, c, ch -> ch.setItem(13, new ItemStack(GalririaItems.VILTRUMITE_FOSSIL.get())));
            }
            case KREE_SHIP -> {
                // Kree ships carry an energy core at the centre.
                ShipDesigns.kree((pos, state) -> level.setBlock(pos, state, 2), c, r, 0.0f);
                // Placed after the design, so the core replaces whatever the design put at the
                // centre.
                level.setBlock(c, GalririaBlocks.KREE_ENERGY_CORE.get().defaultBlockState(), 2);
            }
            case LANTERN_SHIP -> {
                // Accent blocks take the ship's lantern colour (ordinal 1 when unknown).
                int idx = LanternColor.byId(d.emotion()).map(Enum::ordinal).orElse(1);
                BlockState accent = GalririaBlocks.LANTERN_CONSTRUCT.get()
                        .defaultBlockState().setValue(LanternConstructBlock.EMOTION, idx);
                ShipDesigns.lantern((pos, state) -> level.setBlock(pos, state, 2), c, r, 0.0f, accent);
                // Pilot remains at the helm, carrying the ship's emotion.
                net.minecraft.core.BlockPos seat = c.offset(3, -1, 0);
                level.setBlock(seat, GalririaBlocks.PILOT_REMAINS.get()
                        .defaultBlockState().setValue(com.galriria.supesmod.block.PilotRemainsBlock.FACING,
                                net.minecraft.core.Direction.EAST), 2);
                // The emotion is only set if the placed block actually has this block entity.
                if (level.getBlockEntity(seat) instanceof com.galriria.supesmod.block.entity.PilotRemainsBlockEntity p) {
                    p.setEmotion(d.emotion());
                }
            }
            case KRYPTONITE_METEOR -> meteor(level, c, r);
        }
    }

    private static void chest(net.minecraft.server.level.ServerLevel level, BlockPos at,
                              java.util.function.Consumer<net.minecraft.world.level.block.entity.ChestBlockEntity> loot) {
        level.setBlock(at, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState(), 2);
        if (level.getBlockEntity(at)
                instanceof net.minecraft.world.level.block.entity.ChestBlockEntity ch) {
            loot.accept(ch);
        }
    }

    /**
     * A lumpy ball of rock: kryptonite at the core, kryptonite ore, magma,
     * blackstone, basalt and tuff further out.
     */
    private static void meteor(net.minecraft.server.level.ServerLevel level, BlockPos c, RandomSource r) {
        // The radius is 5 to 7. The loop runs one block further because the wavy surface can reach
        // past rad.
        int rad = 5 + r.nextInt(3);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = -rad - 1; dx <= rad + 1; dx++)
        for (int dy = -rad - 1; dy <= rad + 1; dy++)
        for (int dz = -rad - 1; dz <= rad + 1; dz++) {
            // Wavy surface instead of a perfect sphere.
            double lump = rad + Math.sin(dx * 1.3 + dz * 0.7) * 0.8 + Math.cos(dy * 1.1 + dx * 0.5) * 0.7;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > lump) continue;
            // One roll per block, drawn in loop order from the seeded source, so the mix repeats
            // for the same id.
            float roll = r.nextFloat();
            net.minecraft.world.level.block.state.BlockState state =
                    dist < rad * 0.45
                            ? (roll < 0.45f ? GalririaBlocks.KRYPTONITE_BLOCK.get().defaultBlockState()
                                    : GalririaBlocks.KRYPTONITE_ORE.get().defaultBlockState())
                    : roll < 0.14f ? GalririaBlocks.KRYPTONITE_ORE.get().defaultBlockState()
                    : roll < 0.22f ? net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState()
                    : roll < 0.55f ? net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState()
                    : roll < 0.8f ? net.minecraft.world.level.block.Blocks.BASALT.defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.TUFF.defaultBlockState();
            level.setBlock(mp.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz), state, 2);
        }
    }
}
