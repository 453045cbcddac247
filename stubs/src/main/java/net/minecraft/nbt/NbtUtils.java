// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block state as a tag: "Name" (the block's id) and "Properties" (each property's value by name). */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getProperties()) {
            properties.putString(property.getName(), valueName(state.getValue(property)));
        }
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    /** The state the tag names; an unknown block gives air, and an unknown property or value is left at the default. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A malformed id gives air here, while the game parses the name strictly and throws on it.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : state.getProperties()) {
            if (properties.contains(property.getName(), Tag.TAG_STRING)) {
                state = withValue(state, property, properties.getString(property.getName()));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (valueName(value).equals(name)) return state.setValue(property, value);
        }
        return state;
    }

    private static String valueName(Comparable<?> value) {
        return value instanceof StringRepresentable s ? s.getSerializedName() : String.valueOf(value);
    }
}
