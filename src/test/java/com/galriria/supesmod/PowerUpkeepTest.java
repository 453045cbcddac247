/*
 * Lets ticks pass after a grant and reads the results, to show that per-tick upkeep runs for each
 * power. It covers flight and solar charge for the Kryptonian, growth for the Hulk, a burnout
 * ended by sleep, the pace of regeneration and a beam that fires again and again. Each assertion
 * follows a fixed number of ticks, so the expected numbers are tied to the rates that the power
 * code sets.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

/** Job 9: each player tick runs PowerManager.serverTick, which keeps the powers' state moving. */
class PowerUpkeepTest extends HostTest {

    @Test
    void eachTickMovesThePowersOn() {
        // The Kryptonian may fly, and daylight charges his solar store 0.0012 a tick at ground level.
        play("/galriria power add kryptonian", "tick 10");
        assertTrue(player().getAbilities().mayfly);
        // Ten ticks at 0.0012 give 0.012, and the tolerance absorbs float rounding.
        assertEquals(0.012f, power().getSolarCharge(), 1e-5f);

        // The Hulk, once in form, grows over the following ticks.
        play("/galriria power add hulk", "key key.galriria.ability_1", "tick 20");
        assertTrue(power().getTransformProgress() > 0f);
        // Growth shows as the SCALE attribute rising above its normal 1.0.
        assertTrue(player().getAttributeValue(Attributes.SCALE) > 1.0);
    }

    @Test
    void sleepingThroughTheNightSparksTheBurntOutEmbers() {
        // Eighth Embers cowled past its budget burns out for a whole day.
        assertPrinted(play("/galriria power add one_for_all variant eighth_embers", "key key.galriria.ability_1",
                "tick 3700"), "[actionbar] The embers shatter.");
        // Sleep is refused while it is still day, so time has to run on into the night before the
        // bed works.
        assertPrinted(play("place minecraft:red_bed 2 64 0", "useon 2 64 0"), "You can sleep only at night");
        play("tick 9400", "useon 2 64 0");
        assertTrue(player().isSleeping());
        // Getting through the night wakes the player into day and resets the burnout counter to 0.
        assertPrinted(play("tick 101"), "[actionbar] The embers spark.");
        assertFalse(player().isSleeping());
        assertTrue(player().level().isDay());
        assertEquals(0, power().getEmberBurnoutTicks());
    }

    @Test
    void regenerationHealsAtItsTiersPace() {
        // Tier 2 (the Hulk) heals one point every 25 ticks.
        play("/galriria power add hulk", "hurt 4");
        // Hurt 4 from a full 20 leaves 16, and after 25 ticks one point of healing brings it to
        // 17.
        assertEquals(16f, player().getHealth());
        play("tick 25");
        assertEquals(17f, player().getHealth());
    }

    @Test
    void theCyclopsBeamLandsEveryPulse() {
        // Bare eyes fire at full output, 12 damage a pulse and a pulse every 5 ticks: two pulses fell a villager.
        play("/galriria power add cyclops", "spawn minecraft:villager 0 64 4");
        Villager villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(8)).get(0);
        play("tick 10");
        // Ten ticks give two pulses, 24 damage, which is more than a villager's 20 health.
        assertTrue(villager.isDeadOrDying());
    }
}
