// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/** A piece of armour: worn in its type's slot, it gives its material's defence, toughness and knockback resistance. */
public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(withDefence(material, type, properties));
        this.material = material;
        this.type = type;
    }

    private static Properties withDefence(Holder<ArmorMaterial> material, Type type, Properties properties) {
        if (properties.components.containsKey(DataComponents.ATTRIBUTE_MODIFIERS)) return properties;
        ArmorMaterial m = material.value();
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
        if (m.knockbackResistance() > 0) {
            b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
        }
        return properties.attributes(b.build());
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public Type getType() {
        return type;
    }

    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return type.getSlot();
    }

    /**
     * Right-clicked, the piece is worn in its slot and what was worn there comes to the hand
     * (a creative player keeps the piece in hand too); the same piece already worn refuses.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(getEquipmentSlot());
        // Unlike the game's armour, a worn piece under a curse of binding is swapped out here too,
        // and no use is counted in the player's stats.
        if (ItemStack.isSameItemSameComponents(held, worn) && held.getCount() == worn.getCount()) {
            return InteractionResultHolder.fail(held);
        }
        ItemStack toHand = worn.isEmpty() ? held : worn.copy();
        player.setItemSlot(getEquipmentSlot(), held.copy());
        if (!player.isCreative()) held.setCount(0);
        return InteractionResultHolder.sidedSuccess(toHand, level.isClientSide());
    }

    public int getDefense() {
        return material.value().getDefense(type);
    }

    /** The armour pieces and the body armour of animals. */
    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int baseDurability;
        private final String name;

        Type(EquipmentSlot slot, int baseDurability, String name) {
            this.slot = slot;
            this.baseDurability = baseDurability;
            this.name = name;
        }

        /** The piece's durability for a material's durability multiplier. */
        public int getDurability(int multiplier) {
            return baseDurability * multiplier;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }
    }
}
