// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** An entity's attributes: one instance for each attribute its type's supplier gives. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        for (Map.Entry<Holder<Attribute>, Double> e : supplier.baseValues().entrySet()) {
            instances.put(e.getKey().value(), new AttributeInstance(e.getKey(), e.getValue()));
        }
    }

    /** The entity's instance of the attribute, or null when its type has none. */
    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute.value());
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute.value());
    }

    /** The attribute's value, or its default when the entity has no instance of it. */
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        // An attribute the entity lacks gives its default here, and getBaseValue below does the
        // same; the game's map instead asks the type's supplier, which throws for an attribute it
        // does not hold.
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance == null ? attribute.value().getDefaultValue() : instance.getBaseValue();
    }

    /** The attributes as the entity's save keeps them (see {@link AttributeInstance#save}). */
    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : instances.values()) list.add(instance.save());
        return list;
    }

    /** Takes back the saved attributes this entity has. */
    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(ResourceLocation.parse(list.getCompound(i).getString("id")));
            AttributeInstance instance = attribute == null ? null : instances.get(attribute);
            if (instance != null) instance.load(list.getCompound(i));
        }
    }
}
