package com.galriria.supesmod.mixin;

import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.power.RaimiSuit;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the symbiote is bound, hero suit pieces worn by the player cannot be picked up out of
 * their slot (creative players excepted).
 */
@Mixin(Slot.class)
public class SuitLockMixin {
    /**
     * Only these four slots are checked; a suit piece in a hand slot is never locked.
     */
    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void galriria$heldBySymbiote(Player player, CallbackInfoReturnable<Boolean> cir) {
        // Matched by reference (==), so only the exact stack worn in an armour slot is locked, not
        // an equal copy elsewhere.
        ItemStack stack = ((Slot) (Object) this).getItem();
        // Non-suit items, a null player and creative players all keep vanilla's answer.
        if (!(stack.getItem() instanceof HeroSuitItem) || player == null || player.isCreative()) return;
        // Not bound → leave vanilla's answer intact.
        if (!RaimiSuit.bound(player)) return;
        // Only a piece the player is wearing is locked.
        for (EquipmentSlot slot : ARMOUR)
            if (player.getItemBySlot(slot) == stack) { cir.setReturnValue(false); return; }
    }
}
