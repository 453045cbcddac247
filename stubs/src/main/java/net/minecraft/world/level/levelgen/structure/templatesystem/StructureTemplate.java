// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A copy of a box of blocks (with their block entities' data) that can be saved and placed again. */
public class StructureTemplate {
    private final List<Entry> blocks = new ArrayList<>();

    private record Entry(BlockPos offset, BlockState state, CompoundTag data) {
    }

    /** Copies the blocks of the box at {@code origin} of the given size, leaving out {@code ignore}. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block ignore) {
        blocks.clear();
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockPos at = origin.offset(x, y, z);
                    BlockState state = level.getBlockState(at);
                    if (ignore != null && state.is(ignore)) continue;
                    BlockEntity be = level.getBlockEntity(at);
                    CompoundTag data = be != null ? be.saveWithId(level.registryAccess()) : null;
                    blocks.add(new Entry(new BlockPos(x, y, z), state, data));
                }
            }
        }
    }

    /** Sets the copied blocks with their lower corner at {@code pos}. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        // settings, pivot and random are ignored, so blocks go in unrotated, unmirrored and with
        // no processors; the game applies all of these about the pivot.
        for (Entry e : blocks) {
            BlockPos at = pos.offset(e.offset().getX(), e.offset().getY(), e.offset().getZ());
            level.setBlock(at, e.state(), flags);
            BlockEntity be = level.getBlockEntity(at);
            if (be != null && e.data() != null) be.loadWithComponents(e.data(), level.registryAccess());
        }
        return !blocks.isEmpty();
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : blocks) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("pos", new int[] {e.offset().getX(), e.offset().getY(), e.offset().getZ()});
            t.putString("block", BuiltInRegistries.BLOCK.getKey(e.state().getBlock()).toString());
            CompoundTag props = new CompoundTag();
            for (Property<?> p : e.state().getProperties()) props.putString(p.getName(), name(e.state().getValue(p)));
            t.put("props", props);
            if (e.data() != null) t.put("nbt", e.data());
            list.add(t);
        }
        tag.put("blocks", list);
        return tag;
    }

    /** Reads what {@link #save} wrote; unknown blocks and values are skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(HolderLookup<Block> lookup, CompoundTag tag) {
        blocks.clear();
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(t.getString("block"));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) continue;
            BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
            CompoundTag props = t.getCompound("props");
            for (Property<?> p : state.getProperties()) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    if (name(v).equals(props.getString(p.getName()))) state = state.setValue((Property) p, (Comparable) v);
                }
            }
            int[] pos = t.getIntArray("pos");
            if (pos.length != 3) continue;
            blocks.add(new Entry(new BlockPos(pos[0], pos[1], pos[2]), state, t.contains("nbt") ? t.getCompound("nbt") : null));
        }
    }

    private static String name(Comparable<?> value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : value.toString();
    }
}
