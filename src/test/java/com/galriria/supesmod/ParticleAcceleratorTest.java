/*
 * Builds a particle accelerator with verbs, then checks its charges, its shell and how it seats a
 * player. build places the controller and a 3 by 3 by 3 iron shell with an empty chamber at its
 * centre. After a 20-tick wait the ring counts as formed. The charges then go in the order dark
 * matter sample, swiftness, regeneration, strength, and only the last prints the ready message.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 31: the particle accelerator forms round its iron chamber, takes its charges and reports its status. */
class ParticleAcceleratorTest extends MachineHostTest {

    /** The controller at 5 64 0 (facing north) and the iron chamber behind it, centred on 5 64 1. */
    private static void build() {
        List<String> verbs = new ArrayList<>(List.of("place particle_accelerator 5 64 0"));
        // Covers x 4 to 6, y 63 to 65 and z 0 to 2, a 27-block cube with the controller at its
        // front centre.
        for (int x = 4; x <= 6; x++) {
            for (int y = 63; y <= 65; y++) {
                for (int z = 0; z <= 2; z++) {
                    // Skips the controller's spot, 5 64 0, and the chamber centre, 5 64 1, leaving
                    // 25 iron blocks.
                    if (x == 5 && y == 64 && z <= 1) continue;
                    verbs.add("place minecraft:iron_block " + x + " " + y + " " + z);
                }
            }
        }
        // All placements run in one play call, controller first.
        play(verbs.toArray(String[]::new));
    }

    private static ParticleAcceleratorBlockEntity controller() {
        return blockEntity(5, 64, 0);
    }

    /** Gives the player a potion of that kind (into the empty hand) and clicks the controller with it. */
    private static List<String> charge(String potion) {
        // The component syntax picks the potion kind. The "useon" follows at once, so the potion
        // given into the empty hand is what clicks.
        return play("/give @s minecraft:potion[potion_contents={potion:\"minecraft:" + potion + "\"}]", "useon 5 64 0");
    }

    @Test
    void chargesAndTheRing() {
        build();
        // Until the ring forms, a click only says so.
        assertPrinted(play("useon 5 64 0"), "[actionbar] The accelerator ring is not complete.");
        // After 20 ticks the ring is formed and the dark matter sample is taken as the first
        // charge.
        play("tick 20", "use dark_matter_sample", "useon 5 64 0");
        // A charge it already holds is not used up.
        play("use dark_matter_sample", "useon 5 64 0");
        assertEquals(1, player().getMainHandItem().getCount());
        // Empties slot 0 so each potion lands in an empty hand.
        play("put 0 minecraft:air");
        charge("swiftness");
        charge("regeneration");
        assertPrinted(charge("strength"), "[actionbar] The accelerator is charged and ready.");
        // A part of the shell next to the controller passes its click on (the hand is empty again).
        assertPrinted(play("useon 4 65 0"), "[actionbar] You step into the accelerator.");
        // Out again, the player breaks the controller: the shell turns back to iron, and the
        // controller stays broken.
        play("useon 4 65 0", "break 5 64 0");
        // Shell block 4 64 0 is iron again.
        assertTrue(block(4, 64, 0).is(Blocks.IRON_BLOCK));
        assertTrue(block(5, 64, 0).isAir(), "the broken controller is not put back");
    }

    @Test
    void aSeatedPlayerIsStruckAndTheChargesSpent() {
        build();
        play("tick 20", "use dark_matter_sample", "useon 5 64 0");
        charge("swiftness");
        charge("regeneration");
        charge("strength");
        play("/galriria power add kryptonian");
        // A player who already holds a power is refused a seat.
        assertPrinted(play("useon 5 64 0"), "[actionbar] You already hold a power.");
        play("/galriria power remove");
        assertPrinted(play("useon 5 64 0"), "[actionbar] You step into the accelerator.");
        // Seated at x 5.5, the centre of column x 5.
        assertEquals(5.5, player().getX());
        assertPrinted(play("tick 200"), "[actionbar] The accelerator's blast strikes you.");
        // The blast leaves "speedforce" pending on the player.
        assertEquals("speedforce", player().getData(GalririaAttachments.ACCELERATOR_PENDING.get()));
        // The charges are spent, so the controller is no longer ready.
        assertFalse(controller().ready());
    }
}
