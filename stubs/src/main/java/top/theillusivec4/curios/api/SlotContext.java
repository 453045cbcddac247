// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Which slot: its identifier, the entity wearing it, and the position within the slot. */
public record SlotContext(String identifier, LivingEntity entity, int index) {
}
