package com.galriria.supesmod.power;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * A named, sparse voxel model over a fixed 16x16x16 grid. Immutable; edits
 * return a new construct.
 */
public record CustomConstruct(String name, List<Cell> cells) {

    /** Fixed grid edge. */
    public static final int SIZE = 16;

    /**
     * One filled voxel: a grid cell, a block id, and its orientation. Positions
     * pack as {@code x | y<<4 | z<<8}. {@code facing} is a {@link Direction} 3d
     * id used by {@link #orient}; an unparsable block id resolves to air.
     */
    public record Cell(int at, String block, int facing) {
        /** Default facing (UP). */
        public static final int DEFAULT_FACING = 1;

        /**
         * The facing field is optional when decoding; a missing value becomes DEFAULT_FACING, so
         * older data without it decodes as UP.
         */
        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(in -> in.group(
                        Codec.INT.fieldOf("at").forGetter(Cell::at),
                        Codec.STRING.fieldOf("block").forGetter(Cell::block),
                        Codec.INT.optionalFieldOf("facing", DEFAULT_FACING).forGetter(Cell::facing))
                .apply(in, Cell::new));
        /** A cell with the default facing. */
        public Cell(final int at, final String block) { this(at, block, DEFAULT_FACING); }
        /**
         * Each coordinate takes 4 bits. For example, at = 801 (1 | 2<<4 | 3<<8) gives x 1, y 2, z
         * 3.
         */
        public int x() { return at & 15; }
        /**
         * Shift binds tighter than &, so this reads (at >> 4) & 15.
         */
        public int y() { return at >> 4 & 15; }
        public int z() { return at >> 8 & 15; }
        /** The cell's facing. */
        public Direction direction() { return Direction.from3DDataValue(facing); }
        /** The block, resolved by id. An unparsable {@code block} resolves to AIR. */
        public Block resolve() {
            // tryParse returns null for a malformed id. A well-formed id that is not registered
            // gets the block registry's default, which is air.
            final ResourceLocation id = ResourceLocation.tryParse(block);
            return id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(id);
        }
        /** A placeable state for this cell: block default, with its facing applied. */
        public BlockState state() {
            final Block b = resolve();
            // Air has no orientation, so it skips orient and returns its default state.
            return b == Blocks.AIR ? Blocks.AIR.defaultBlockState() : orient(b.defaultBlockState(), direction());
        }
    }

    /**
     * Apply {@code facing} to {@code base}, using the first of these properties
     * it has: 6-way {@link BlockStateProperties#FACING}, hopper-style
     * FACING_HOPPER, HORIZONTAL_FACING (plus a top/bottom half), AXIS,
     * HORIZONTAL_AXIS, SLAB_TYPE and ROTATION_16. Other blocks are returned as-is.
     */
    public static BlockState orient(final BlockState base, final Direction facing) {
        // Full 6-way: use the picked direction if the block allows it.
        if (base.hasProperty(BlockStateProperties.FACING)) {
            // FACING is checked first, so a block with several of these properties is oriented by
            // the first one that matches.
            return set(base, BlockStateProperties.FACING, facing);
        }
        // Hopper facing has no UP value. set() then leaves the state unchanged instead of
        // throwing.
        if (base.hasProperty(BlockStateProperties.FACING_HOPPER)) {
            return set(base, BlockStateProperties.FACING_HOPPER, facing);
        }
        // Horizontal facing: vertical directions fall back to NORTH. Where the block
        // has a half, down = TOP half, anything else = BOTTOM.
        if (base.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // Stairs and trapdoors cannot face up or down, so a vertical pick keeps NORTH and only
            // sets the half.
            final Direction dir = facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
            BlockState out = set(base, BlockStateProperties.HORIZONTAL_FACING, dir);
            if (out.hasProperty(BlockStateProperties.HALF)) {
                out = out.setValue(BlockStateProperties.HALF,
                        facing == Direction.DOWN ? Half.TOP : Half.BOTTOM);
            }
            return out;
        }
        // Pillars / logs along an axis.
        if (base.hasProperty(BlockStateProperties.AXIS)) {
            // AXIS accepts all three axes, so every direction maps to a valid value here.
            return base.setValue(BlockStateProperties.AXIS, facing.getAxis());
        }
        if (base.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) {
            // An up or down pick leaves the block's default horizontal axis.
            return facing.getAxis().isHorizontal()
                    ? base.setValue(BlockStateProperties.HORIZONTAL_AXIS, facing.getAxis()) : base;
        }
        // Slabs: up = top half, anything else = bottom.
        if (base.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            return base.setValue(BlockStateProperties.SLAB_TYPE,
                    facing == Direction.UP ? SlabType.TOP : SlabType.BOTTOM);
        }
        // 16-way rotation (standing signs / banners): only horizontal facings apply.
        if (base.hasProperty(BlockStateProperties.ROTATION_16)) {
            // SOUTH, WEST, NORTH and EAST have yaw 0, 90, 180 and 270, giving rotations 0, 4, 8
            // and 12. The & 15 keeps the result in 0..15.
            return facing.getAxis().isHorizontal()
                    ? base.setValue(BlockStateProperties.ROTATION_16,
                            ((int) (facing.toYRot() / 360f * 16f)) & 15) : base;
        }
        return base; // no facing/axis/rotation/half: place as-is
    }

    /** Sets the property only if it accepts the value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState set(final BlockState base,
            final Property<T> p, final Direction d) {
        // Callers pass only Direction-valued properties, so the cast matches the property's value
        // type. The contains check skips values the property does not allow.
        final T value = (T) d;
        return p.getPossibleValues().contains(value) ? base.setValue(p, value) : base;
    }

    /**
     * name is required; a missing cells list decodes as an empty construct.
     */
    public static final Codec<CustomConstruct> CODEC = RecordCodecBuilder.create(in -> in.group(
                    Codec.STRING.fieldOf("name").forGetter(CustomConstruct::name),
                    Cell.CODEC.listOf().optionalFieldOf("cells", List.of())
                            .forGetter(CustomConstruct::cells))
            .apply(in, CustomConstruct::new));

    /** Rotates grid coordinates by {@code quarters} quarter turns about Y. */
    public static int[] turn(final int x, final int y, final int z, final int quarters) {
        // 15 is SIZE - 1, so each turn maps 0..15 onto itself. One quarter moves (0,y,0) to
        // (15,y,0).
        final int a = 15;
        // floorMod folds negative and large counts into 0..3, so -1 behaves like 3.
        return switch (Math.floorMod(quarters, 4)) {
            case 1 -> new int[] {a - z, y, x};        // rotate +90° (yaw)
            case 2 -> new int[] {a - x, y, a - z};     // rotate +180°
            case 3 -> new int[] {z, y, a - x};         // rotate +270°
            default -> new int[] {x, y, z};
        };
    }

    /** The block rotation matching {@code quarters} quarter turns, so placed
     *  blocks turn with the cells. */
    public static Rotation rotation(final int quarters) {
        // Uses the same quarter folding as turn, so cells and their block states rotate together.
        return switch (Math.floorMod(quarters, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public static int pack(final int x, final int y, final int z) {
        // Out-of-range coordinates wrap instead of failing: pack(16,0,0) equals pack(0,0,0).
        return (x & 15) | ((y & 15) << 4) | ((z & 15) << 8);
    }

    public static CustomConstruct empty(final String name) {
        return new CustomConstruct(name, List.of());
    }

    /** Number of filled cells. Drives the drain. */
    public int volume() { return cells.size(); }

    /** Upkeep cost of this construct, linear in volume. */
    public float drain() {
        // A full 16x16x16 grid is 4096 cells, which costs 4096 * 0.000004 = 0.016384.
        return RATE * volume();
    }

    private static final float RATE = 0.000004f; // cost per filled cell

    /** Returns a new construct with {@code block} set at {@code (x,y,z)} (null/blank
     *  clears it), facing {@link Cell#DEFAULT_FACING}. */
    public CustomConstruct with(final int x, final int y, final int z, final String block) {
        return with(x, y, z, block, Cell.DEFAULT_FACING);
    }

    /** Like {@link #with(int,int,int,String)} but also records the cell's facing. */
    public CustomConstruct with(final int x, final int y, final int z, final String block, final int facing) {
        // pack wraps, so an out-of-range coordinate edits the wrapped cell.
        final int at = pack(x, y, z);
        final List<Cell> out = new ArrayList<>(cells.size() + 1);
        for (final Cell c : cells) {
            if (c.at() != at) out.add(c); // drop any existing; one cell per position
        }
        // Only null or the empty string clears the cell; any other string is stored as given.
        if (block != null && !block.isEmpty()) {
            out.add(new Cell(at, block, facing));
        }
        // The stored list is unmodifiable, so the record cannot be changed through cells().
        return new CustomConstruct(name, List.copyOf(out));
    }

    public CustomConstruct renamed(final String to) {
        return new CustomConstruct(to, cells);
    }

    /** The block at {@code (x,y,z)} in the construct, or {@code null} for an empty cell. */
    public String at(final int x, final int y, final int z) {
        final Cell c = cell(x, y, z);
        return c == null ? null : c.block();
    }

    /** The cell at {@code (x,y,z)} in the construct, or {@code null} if empty or
     *  out of bounds. */
    public Cell cell(final int x, final int y, final int z) {
        // This bounds check is required because pack would otherwise wrap the coordinates onto a
        // different cell.
        if (x < 0 || y < 0 || z < 0 || x >= SIZE || y >= SIZE || z >= SIZE) {
            return null;
        }
        final int at = pack(x, y, z);
        // Linear scan; with one cell per position there are at most 4096 entries.
        for (final Cell c : cells) {
            if (c.at() == at) return c;
        }
        return null;
    }
}
