package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 6: an ability key sends UseAbilityC2S and PowerManager.useAbility acts, toggles or refuses. */
class AbilityUseTest extends HostTest {

    @Test
    void anAbilityKeyUsesTheAbility() {
        Vec3 from = player().position();
        List<String> out = play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        assertPrinted(out, "[c2s] galriria:use_ability");
        // Blink: he lands elsewhere and the slot's cooldown runs.
        assertNotEquals(from, player().position());
        assertTrue(power().getCooldown(0) > 0);
    }

    @Test
    void anOsmosiansHammerBreakingStoneClearsTheThreeByThreePlane() {
        // He absorbs the stone before his eyes and shapes a hammer; that stone broken, he looks at nothing.
        play("/galriria power add osmosian", "place minecraft:stone 0 65 2", "key key.galriria.ability_1",
                "key key.sneak down", "key key.galriria.ability_2", "key key.sneak up", "break 0 65 2");
        play("break 0 63 2");
        for (int x = -1; x <= 1; x++) {
            for (int z = 1; z <= 3; z++) assertTrue(player().level().getBlockState(new BlockPos(x, 63, z)).isAir());
        }
        assertFalse(player().level().getBlockState(new BlockPos(0, 63, 4)).isAir());
    }

    @Test
    void aToggleAbilityTurnsOnAndOff() {
        play("/galriria power add invisible_woman", "key key.galriria.ability_2", "tick");
        assertTrue(power().getToggle(1));
        assertTrue(player().hasEffect(MobEffects.INVISIBILITY));
        play("key key.galriria.ability_2", "tick");
        assertFalse(power().getToggle(1));
        assertFalse(player().hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void theGatesRefuseTheUse() {
        play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        double landed = player().getZ();
        int cooldown = power().getCooldown(0);
        // On cooldown: the press does nothing and the cooldown only runs down.
        play("key key.galriria.ability_1", "tick");
        assertEquals(landed, player().getZ());
        assertEquals(cooldown - 2, power().getCooldown(0));

        // Erased (as an Erasure beam leaves its victim): the player is told, and nothing happens.
        play("/galriria settings cooldowns false");
        power().setErasedTicks(40);
        List<String> out = play("key key.galriria.ability_1", "tick");
        assertPrinted(out, "[actionbar] Your power is erased.");
        assertEquals(landed, player().getZ());
    }
}
