// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/** A kind of block: its states and the hooks of {@link BlockBehaviour}. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private static final List<BlockState> STATE_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_OF_STATE = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
    }

    /** A codec that rebuilds the block from default properties (the stand-in saves no block settings). */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(factory.apply(Properties.of()));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.success(prefix);
            }
        };
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The default state with the values of every property it shares with {@code other}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final BlockState withPropertiesOf(BlockState other) {
        BlockState out = defaultBlockState();
        for (Property<?> p : other.getBlock().getStateDefinition().getProperties()) {
            if (out.hasProperty(p)) out = out.setValue((Property) p, other.getValue((Property) p));
        }
        return out;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** For the host: what the blocks' loot tables give. */
    public static LootSource lootTables = (state, level, breaker, tool) -> null;

    /**
     * What the block drops: nothing if it has no loot, else what its loot table gives; the game's
     * own blocks, whose tables the stand-in does not hold, drop their own item.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                           @Nullable Entity breaker, ItemStack tool) {
        Block block = state.getBlock();
        if (!block.hasLootTable()) return List.of();
        List<ItemStack> table = lootTables.drops(state, level, breaker, tool);
        if (table != null) return table;
        Item item = block.asItem();
        if (item == Items.AIR) return List.of();
        return List.of(new ItemStack(item));
    }

    /** The drops of a block's loot table, or null for a block left to the game's own rule. */
    @FunctionalInterface
    public interface LootSource {
        @Nullable
        List<ItemStack> drops(BlockState state, ServerLevel level, @Nullable Entity breaker, ItemStack tool);
    }

    /** Drops a stack as an item entity at the block (server only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The game also drops nothing while the block-drops game rule is off, and it scatters the
        // item randomly inside the block; here the item always appears at the centre.
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** Lets the state adapt to each of its six neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState out = state;
        // The game visits the sides in the order west, east, north, south, down, up; this loop
        // uses Direction.values() order, which can matter for a state shaped by several
        // neighbours.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos next = pos.relative(d);
            out = out.updateShape(d, level.getBlockState(next), level, pos, next);
        }
        return out;
    }

    /** A number for each state, given in the order states are first asked about. */
    public static synchronized int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        Integer id = ID_OF_STATE.get(state);
        if (id == null) {
            if (STATE_BY_ID.isEmpty()) {
                STATE_BY_ID.add(Blocks.AIR.defaultBlockState());
                ID_OF_STATE.put(Blocks.AIR.defaultBlockState(), 0);
                if (state == Blocks.AIR.defaultBlockState()) return 0;
            }
            // Ids follow the order of first calls, so they can change from run to run, unlike the
            // game's, which are fixed when the registry is built.
            id = STATE_BY_ID.size();
            STATE_BY_ID.add(state);
            ID_OF_STATE.put(state, id);
        }
        return id;
    }

    public static synchronized BlockState stateById(int id) {
        return id > 0 && id < STATE_BY_ID.size() ? STATE_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "?" : id) + "}";
    }
}
