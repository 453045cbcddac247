// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/**
 * One attribute of one entity: a base value and modifiers by id. The value is the base plus
 * the ADD_VALUE amounts, raised by that sum times each ADD_MULTIPLIED_BASE amount, then times
 * (1 + amount) for each ADD_MULTIPLIED_TOTAL, kept within the attribute's range.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    /** The modifiers saved with the entity (added as permanent). */
    private final Set<ResourceLocation> permanent = new LinkedHashSet<>();

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getValue() {
        double sum = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) sum += m.amount();
        }
        double value = sum;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += sum * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        }
        return attribute.value().sanitizeValue(value);
    }

    public Collection<AttributeModifier> getModifiers() {
        return List.copyOf(modifiers.values());
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifiers.containsKey(id);
    }

    /** Adds the modifier; one with the same id already there is an error. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute: " + modifier.id());
        modifiers.put(modifier.id(), modifier);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.add(modifier.id());
    }

    /** Adds the modifier, replacing one with the same id. */
    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanent.remove(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        return modifiers.remove(id) != null;
    }

    /** What the entity's save keeps: the attribute, its base value and its permanent modifiers. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ATTRIBUTE.getKey(attribute.value()).toString());
        tag.putDouble("base", baseValue);
        ListTag saved = new ListTag();
        for (ResourceLocation id : permanent) {
            AttributeModifier m = modifiers.get(id);
            CompoundTag one = new CompoundTag();
            one.putString("id", id.toString());
            one.putDouble("amount", m.amount());
            // Writes the enum constant name, such as ADD_VALUE, where the game's save uses the
            // lower-case serialized name, such as add_value.
            one.putString("operation", m.operation().name());
            saved.add(one);
        }
        tag.put("modifiers", saved);
        return tag;
    }

    /** Takes back what {@link #save} kept. */
    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        ListTag saved = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag one = saved.getCompound(i);
            // A bad id or operation name throws here, where the game logs the error and skips that
            // modifier.
            AttributeModifier m = new AttributeModifier(ResourceLocation.parse(one.getString("id")),
                    one.getDouble("amount"), AttributeModifier.Operation.valueOf(one.getString("operation")));
            modifiers.put(m.id(), m);
            permanent.add(m.id());
        }
    }
}
