// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The attributes each living entity type starts with: the player's, the cow's, and those the host
 * takes from the attribute-creation event. A living entity of a type not listed gets a mob's set.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    @Nullable
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        if (type == EntityType.PLAYER) return SUPPLIERS.computeIfAbsent(type, t -> Player.createAttributes().build());
        if (type == EntityType.COW) return SUPPLIERS.computeIfAbsent(type, t -> Cow.createAttributes().build());
        // Any other vanilla type gives null unless put was called for it, while the game holds a
        // supplier for every vanilla living type.
        return SUPPLIERS.get(type);
    }

    /** For the host: the supplier an entity type was given on the attribute-creation event. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
