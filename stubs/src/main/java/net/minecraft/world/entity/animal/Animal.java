// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import org.jetbrains.annotations.Nullable;

/**
 * An animal: an ageable creature that may be fed. An adult fed its food falls in love for 600
 * ticks; two of a kind in love within 8 blocks of each other breed after 60 ticks together
 * (BabyEntitySpawnEvent, which may cancel it), and may not breed again for 6000 ticks.
 */
public abstract class Animal extends AgeableMob {
    private int inLove;
    private int breedTicks;
    @Nullable
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Always false here, whereas the game's Animal leaves it abstract, so a subclass that does not
     * override it eats nothing.
     */
    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A baby fed its food falls through to super here, while the game eats the item and ages
        // the baby up.
        if (!isFood(stack) || getAge() != 0 || isInLove()) return super.mobInteract(player, hand);
        if (!level().isClientSide) {
            usePlayerItem(player, stack);
            inLove = 600;
            loveCause = player.getUUID();
        }
        return InteractionResult.SUCCESS;
    }

    /** One of the held stack is eaten (none in creative). */
    protected void usePlayerItem(Player player, ItemStack stack) {
        if (!player.isCreative()) stack.shrink(1);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide || !isInLove()) return;
        inLove--;
        Animal partner = null;
        for (Animal other : level().getEntitiesOfClass(getClass(), getBoundingBox().inflate(8.0), a -> a != this && a.isInLove())) {
            if (partner == null || distanceToSqr(other) < distanceToSqr(partner)) partner = other;
        }
        breedTicks = partner == null ? 0 : breedTicks + 1;
        // Breeding runs in aiStep here rather than through the game's breed goal, and no
        // experience is dropped.
        if (partner != null && breedTicks >= 60) spawnChildFromBreeding((ServerLevel) level(), partner);
    }

    private void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob young = getBreedOffspring(level, partner);
        Player cause = loveCause == null ? null : level.getPlayerByUUID(loveCause);
        boolean cancelled = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(cause)).isCanceled();
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        if (cancelled || young == null) return;
        young.setBaby(true);
        young.moveTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        level.addFreshEntity(young);
    }

    public void resetLove() {
        inLove = 0;
        breedTicks = 0;
        loveCause = null;
    }
}
