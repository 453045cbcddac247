// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;
import org.jetbrains.annotations.Nullable;

/**
 * Some count of one item, with its damage and its data components (which start as the item's
 * defaults). A count of zero or less, or air, is the empty stack.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Saves a stack as {id, count, damage, components: {type id: value}}; the empty stack as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            // The game's codec keeps damage inside the components and saves only the components
            // that differ from the item's defaults; this one writes damage as its own key and
            // saves every component.
            return DataResult.success(ops.createMap(stack.encode(ops)));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).map(map -> decode(ops, map));
        }
    };

    /** Writes count, then (if not empty) the item id, damage and the components that have a stream codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> stack.write(buf), ItemStack::read);

    @Nullable
    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item == null ? Map.of() : this.item.components());
    }

    // ------------------------------------------------------------------ item and count

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    /** Shrinks by {@code amount} unless the entity has infinite materials (creative players). */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!infinite(entity)) shrink(amount);
    }

    private static boolean infinite(@Nullable LivingEntity entity) {
        return entity instanceof Player player && player.getAbilities().instabuild;
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.damage = damage;
        out.components.clear();
        out.components.putAll(components);
        return out;
    }

    /** The same stack (count, damage, components) as another item. */
    public ItemStack transmuteCopy(ItemLike item, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.damage = damage;
        out.components.putAll(components);
        return out;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // The game lets a damageable item stack while it is undamaged; this stub never does.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.equals(b.components);
    }

    // ------------------------------------------------------------------ damage

    public int getMaxDamage() {
        // Read from the item, not the stack, so setting a max-damage or damage component on the
        // stack changes nothing here, while the game keeps both as stack components.
        return getItem().maxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, Math.max(0, getMaxDamage())));
    }

    /**
     * Wears the stack by {@code amount} (as the item's {@code damageItem} allows); a creative player
     * takes no wear. At full damage the stack breaks and empties.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || infinite(entity)) return;
        // Unbreaking is not applied and the break goes unreported; the game wears the stack only
        // on a server level and tells the entity that its item broke.
        int real = getItem().damageItem(this, amount, entity, i -> {});
        if (real <= 0) return;
        setDamageValue(damage + real);
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, java.util.function.Consumer<Item> onBroken) {
        // Unlike the game's, this overload also wears a creative player's stack and ignores
        // Unbreaking.
        if (!isDamageableItem()) return;
        int real = getItem().damageItem(this, amount, entity, onBroken);
        if (real <= 0) return;
        setDamageValue(damage + real);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            damage = 0;
            onBroken.accept(broken);
        }
    }

    // ------------------------------------------------------------------ components

    /** A component's value; an empty stack (one used up to nothing, too) has none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return !isEmpty() && components.containsKey(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    /** Each attribute modifier that applies while the stack is in {@code slot}. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public boolean canElytraFly(LivingEntity entity) {
        return getItem().canElytraFly(this, entity);
    }

    public boolean hasFoil() {
        // The game first checks the enchantment-glint-override component; this stub asks only the
        // item.
        return getItem().isFoil(this);
    }

    /**
     * NeoForge: how long the stack burns as fuel, in ticks (the game's fuel values for the fuels the
     * stand-in knows; 0 for anything else).
     */
    public int getBurnTime(@Nullable RecipeType<?> recipeType) {
        Item i = getItem();
        if (i == Items.COAL) return 1600;
        if (i == Items.COAL_BLOCK) return 16000;
        if (i == Items.LAVA_BUCKET) return 20000;
        if (i == Items.BLAZE_ROD) return 2400;
        if (i == Items.OAK_LOG) return 300;
        return 0;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // The game falls back to the item-name component before the item's own name; this stub
        // skips that step.
        return custom != null ? custom : getItem().getName(this);
    }

    public Rarity getRarity() {
        // The base rarity comes from the item here; the game reads the stack's rarity component.
        Rarity base = getItem().rarity();
        if (!isEnchanted()) return base;
        return base == Rarity.COMMON || base == Rarity.UNCOMMON ? Rarity.RARE : base == Rarity.RARE ? Rarity.EPIC : base;
    }

    // ------------------------------------------------------------------ use (the host calls these)

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) {
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    /** NeoForge item capabilities (energy and the like), from the providers registered for the item. */
    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return isEmpty() ? null : capability.getCapability(this, null);
    }

    // ------------------------------------------------------------------ saving

    public Tag save(HolderLookup.Provider registries) {
        // An empty stack saves as an empty tag here; the game throws for an empty stack.
        return OPTIONAL_CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), this).getOrThrow();
    }

    /** Saves into {@code prefix} (whose other keys stay). */
    public Tag save(HolderLookup.Provider registries, CompoundTag prefix) {
        CompoundTag tag = (CompoundTag) save(registries);
        for (String key : tag.getAllKeys()) prefix.put(key, tag.get(key));
        return prefix;
    }

    /** Saves any stack; the empty stack saves as an empty tag. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // A bad tag or an unknown id quietly gives the empty stack here; the game logs the invalid
        // item.
        ItemStack stack = OPTIONAL_CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag).result().orElse(EMPTY);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Map<String, T> encode(DynamicOps<T> ops) {
        Map<String, T> out = new LinkedHashMap<>();
        if (isEmpty()) return out;
        out.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()));
        out.put("count", ops.createInt(count));
        if (damage > 0) out.put("damage", ops.createInt(damage));
        Map<String, T> saved = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            Codec codec = e.getKey().codec();
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (codec == null || id == null) continue;
            DataResult<T> value = codec.encodeStart(ops, e.getValue());
            value.result().ifPresent(v -> saved.put(id.toString(), v));
        }
        if (!saved.isEmpty()) out.put("components", ops.createMap(saved));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> ItemStack decode(DynamicOps<T> ops, Map<String, T> map) {
        T idValue = map.get("id");
        if (idValue == null) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(ops.getStringValue(idValue).result().orElse(""));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        // Any count is taken here; the game's codec accepts only 1 to 99.
        int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (map.containsKey("damage")) stack.damage = ops.getNumberValue(map.get("damage")).result().map(Number::intValue).orElse(0);
        T saved = map.get("components");
        if (saved != null) {
            ops.getMap(saved).result().ifPresent(entries -> entries.forEach((key, value) -> {
                ResourceLocation typeId = ResourceLocation.tryParse(key);
                DataComponentType type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                if (type == null || type.codec() == null) return;
                type.codec().parse(ops, value).result().ifPresent(v -> stack.components.put(type, v));
            }));
        }
        return stack;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(getCount());
        if (isEmpty()) return;
        // The item goes as its id string, with damage in its own field and every component; the
        // game sends the item's registry number and only the component patch.
        buf.writeUtf(BuiltInRegistries.ITEM.getKey(item).toString());
        buf.writeVarInt(damage);
        Map<ResourceLocation, Object> synced = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (e.getKey().streamCodec() != null && id != null) synced.put(id, e.getValue());
        }
        buf.writeVarInt(synced.size());
        synced.forEach((id, value) -> {
            buf.writeUtf(id.toString());
            StreamCodec codec = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id).streamCodec();
            codec.encode(buf, value);
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
        stack.damage = buf.readVarInt();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(buf.readUtf()));
            stack.components.put(type, type.streamCodec().decode(buf));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
