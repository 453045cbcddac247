package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity.Charge;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 31: the particle accelerator forms round its iron chamber, takes its charges and reports its status. */
class ParticleAcceleratorTest extends MachineHostTest {

    /** The controller at 5 64 0 (facing north) and the iron chamber behind it, centred on 5 64 1. */
    private static void build() {
        List<String> verbs = new ArrayList<>(List.of("place particle_accelerator 5 64 0"));
        for (int x = 4; x <= 6; x++) {
            for (int y = 63; y <= 65; y++) {
                for (int z = 0; z <= 2; z++) {
                    if (x == 5 && y == 64 && z <= 1) continue;
                    verbs.add("place minecraft:iron_block " + x + " " + y + " " + z);
                }
            }
        }
        play(verbs.toArray(String[]::new));
    }

    private static ParticleAcceleratorBlockEntity controller() {
        return blockEntity(5, 64, 0);
    }

    /** Clicks the controller with a bottle holding a potion of that effect. */
    private static List<String> useWithPotion(Holder<MobEffect> effect) {
        ItemStack potion = new ItemStack(Items.GLASS_BOTTLE);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(List.of(new MobEffectInstance(effect, 3600))));
        player().setItemInHand(InteractionHand.MAIN_HAND, potion);
        return play("useon 5 64 0");
    }

    @Test
    void chargesAndTheRing() {
        build();
        // Until the ring forms, a click only says so.
        assertPrinted(play("useon 5 64 0"), "[actionbar] The accelerator ring is not complete.");
        play("tick 20", "use dark_matter_sample", "useon 5 64 0");
        // A charge it already holds is not used up.
        play("use dark_matter_sample", "useon 5 64 0");
        assertEquals(1, player().getMainHandItem().getCount());
        useWithPotion(MobEffects.MOVEMENT_SPEED);
        useWithPotion(MobEffects.REGENERATION);
        assertPrinted(useWithPotion(MobEffects.DAMAGE_BOOST), "[actionbar] The accelerator is charged and ready.");
        // A part of the shell next to the controller passes its click on.
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertPrinted(play("useon 4 65 0"), "[actionbar] You step into the accelerator.");
        // Breaking the controller turns the shell back to iron.
        player().level().removeBlock(new BlockPos(5, 64, 0), false);
        assertTrue(block(4, 64, 0).is(Blocks.IRON_BLOCK));
    }

    @Test
    void aSeatedPlayerIsStruckAndTheChargesSpent() {
        build();
        play("tick 20");
        for (Charge charge : Charge.values()) controller().accept(charge);
        play("/galriria power add kryptonian");
        assertPrinted(play("useon 5 64 0"), "[actionbar] You already hold a power.");
        play("/galriria power remove");
        assertPrinted(play("useon 5 64 0"), "[actionbar] You step into the accelerator.");
        assertEquals(5.5, player().getX());
        assertPrinted(play("tick 200"), "[actionbar] The accelerator's blast strikes you.");
        assertEquals("speedforce", player().getData(GalririaAttachments.ACCELERATOR_PENDING.get()));
        assertFalse(controller().ready());
    }
}
