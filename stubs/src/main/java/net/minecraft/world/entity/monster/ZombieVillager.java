// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

/**
 * A zombie that was a villager. Once cured it counts down and then turns back into a villager
 * where it stands (posting the conversion event).
 */
public class ZombieVillager extends Monster {
    private int villagerConversionTime = -1;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() {
        return villagerConversionTime >= 0;
    }

    /** Starts the cure: in the given number of ticks it becomes a villager. */
    public void startConverting(UUID converter, int ticks) {
        // The converter is ignored here, while the game remembers it for the villager's reputation
        // and gives the zombie Strength.
        villagerConversionTime = ticks;
    }

    @Override
    public void tick() {
        // The count drops by one each tick here, while in the game nearby iron bars and beds may
        // speed it up.
        if (!level().isClientSide && isAlive() && isConverting() && --villagerConversionTime <= 0) {
            finishConversion();
            return;
        }
        super.tick();
    }

    private void finishConversion() {
        Villager villager = EntityType.VILLAGER.create(level());
        if (villager == null) return;
        villager.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        level().addFreshEntity(villager);
        discard();
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(this, villager));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ConversionTime", villagerConversionTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ConversionTime")) villagerConversionTime = tag.getInt("ConversionTime");
    }
}
