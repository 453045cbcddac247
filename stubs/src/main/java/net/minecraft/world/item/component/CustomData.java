// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A free-form tag kept on a stack; it is copied in and out, so the stored tag never changes. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    /** Saves the tag as it is (NBT only). */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData input) {
            // The game's codec converts the tag through any ops, JSON included, and also reads
            // SNBT text; this stub saves and reads it only as an NBT compound.
            return ops.createMap(Map.of()) instanceof CompoundTag ? DataResult.success((T) input.copyTag())
                    : DataResult.error(() -> "custom data is saved as NBT only");
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(of(tag)) : DataResult.error(() -> "not a compound tag");
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    /** Changes a copy of the stack's tag and stores it back (an empty tag removes the component). */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        change.accept(copy);
        if (copy.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(copy));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData other && other.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
