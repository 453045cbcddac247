// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

/** A kind of attribute: its name key and the value an entity starts from. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** Keeps a computed value within what the attribute allows. */
    public double sanitizeValue(double value) {
        return value;
    }
}
