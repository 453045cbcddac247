// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The enchantments on a stack and their levels. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * Saved as {levels: {enchantment id: level}}; read from that or from the bare map. Reading
     * finds each enchantment in the world's registries, so it needs {@link RegistryOps}.
     */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            Map<String, T> levels = new LinkedHashMap<>();
            input.levels.forEach((e, level) -> levels.put(e.unwrapKey().orElseThrow().location().toString(), ops.createInt(level)));
            return DataResult.success(ops.createMap(Map.of("levels", ops.createMap(levels))));
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            Optional<HolderGetter<Enchantment>> enchantments = ops instanceof RegistryOps<T> registryOps
                    ? registryOps.getter(Registries.ENCHANTMENT) : Optional.empty();
            if (enchantments.isEmpty()) return DataResult.error(() -> "No enchantment registry to read enchantments with");
            return ops.getMap(input).flatMap(map -> map.containsKey("levels") ? ops.getMap(map.get("levels")) : DataResult.success(map))
                    .flatMap(map -> {
                        Mutable out = new Mutable(EMPTY);
                        for (Map.Entry<String, T> e : map.entrySet()) {
                            ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                            Optional<Holder.Reference<Enchantment>> holder = id == null ? Optional.empty()
                                    : enchantments.get().get(ResourceKey.create(Registries.ENCHANTMENT, id));
                            if (holder.isEmpty()) return DataResult.error(() -> "Unknown enchantment: " + e.getKey());
                            DataResult<Number> level = ops.getNumberValue(e.getValue());
                            if (!level.isSuccess()) return level.map(n -> EMPTY);
                            // The game reads only levels 1 to 255; here any number is taken as an
                            // int, and one of 0 or below is dropped by set.
                            out.set(holder.get(), level.getOrThrow().intValue());
                        }
                        return DataResult.success(out.toImmutable());
                    });
        }
    };

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public Set<Holder<Enchantment>> keySet() {
        return levels.keySet();
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && other.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    /** A changeable copy. */
    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            // The game caps a level at 255; here any positive level is kept.
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, level);
        }

        /** Raises the level to at least {@code level}. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            // The game caps the raised level at 255; here it is not capped.
            if (level > levels.getOrDefault(enchantment, 0)) levels.put(enchantment, level);
        }

        public Set<Holder<Enchantment>> keySet() {
            return levels.keySet();
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levels.getOrDefault(enchantment, 0);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(levels);
        }
    }
}
