// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

/** Where an entity holds or wears an item: the two hands and the four armour slots. */
public enum EquipmentSlot {
    MAINHAND(0),
    OFFHAND(1),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3),
    BODY(0);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    /** The slot's index within its kind (hands: main 0, off 1; armour: feet 0 up to head 3; body 0). */
    public int getIndex() {
        return index;
    }

    /** Feet, legs, chest or head. */
    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
