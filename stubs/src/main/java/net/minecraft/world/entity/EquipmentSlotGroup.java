// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** The slots in which an item's attribute modifiers apply. */
public enum EquipmentSlotGroup {
    ANY(EnumSet.allOf(EquipmentSlot.class)),
    MAINHAND(EnumSet.of(EquipmentSlot.MAINHAND)),
    OFFHAND(EnumSet.of(EquipmentSlot.OFFHAND)),
    HAND(EnumSet.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)),
    FEET(EnumSet.of(EquipmentSlot.FEET)),
    LEGS(EnumSet.of(EquipmentSlot.LEGS)),
    CHEST(EnumSet.of(EquipmentSlot.CHEST)),
    HEAD(EnumSet.of(EquipmentSlot.HEAD)),
    ARMOR(EnumSet.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)),
    BODY(EnumSet.of(EquipmentSlot.BODY));

    private final Set<EquipmentSlot> slots;

    EquipmentSlotGroup(Set<EquipmentSlot> slots) {
        this.slots = slots;
    }

    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    /** The group of just that slot. */
    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
        };
    }
}
