// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import org.jetbrains.annotations.Nullable;

/**
 * An animal a player can tame; it remembers its owner by UUID. Given its taming item while
 * wild, it eats one and is tamed one time in three (after AnimalTameEvent, which may refuse).
 */
public abstract class TamableAnimal extends Animal {
    private boolean tame;
    @Nullable
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** What tames this kind. */
    protected boolean isTamingItem(ItemStack stack) {
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (tame || !isTamingItem(stack)) return super.mobInteract(player, hand);
        if (level().isClientSide) return InteractionResult.CONSUME;
        usePlayerItem(player, stack);
        // On success the game's wolves also sit down and show hearts, with smoke on a failed try;
        // this stub does neither.
        if (random.nextInt(3) == 0 && !NeoForge.EVENT_BUS.post(new AnimalTameEvent(player)).isCanceled()) {
            tame = true;
            ownerUUID = player.getUUID();
            getNavigation().stop();
            setTarget(null);
        }
        return InteractionResult.SUCCESS;
    }

    public boolean isTame() {
        return tame;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity.getUUID().equals(ownerUUID);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The game's TamableAnimal writes no Tame key and counts an animal as tame whenever Owner
        // is saved; it also saves Sitting.
        tag.putBoolean("Tame", tame);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tame = tag.getBoolean("Tame");
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
