/*
 * Presses and releases ability keys by command and reads the power state. Held abilities send
 * their C2S packet and stay active only while the key is down. Charged abilities, such as the cryo
 * bolt, the hulk leap and the kryptonian flight launch, act on release. Villager health and the
 * player's height show the effect in the level. Toggles, cooldowns and the beam and blast fields
 * are read per ability slot, and -1 marks none.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.PowerAbility;

import java.util.List;

import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

/** Job 7: held and charged abilities act while the key is down and end on its release. */
class HeldAbilityTest extends HostTest {

    @Test
    void heldAbilitiesRunWhileTheKeyIsDown() {
        // SetHeldC2S: the Kryptonian's laser vision.
        List<String> out = play("/galriria power add kryptonian", "key key.galriria.ability_1 down");
        assertPrinted(out, "[c2s] galriria:set_held");
        // The held packet sets toggle 0, and the release clears it.
        assertTrue(power().getToggle(0));
        play("key key.galriria.ability_1 up");
        assertFalse(power().getToggle(0));

        // DynamicBeamC2S: the Sentry's beam.
        out = play("/galriria power add sentry", "key key.galriria.ability_4 down");
        assertPrinted(out, "[c2s] galriria:dynamic_beam");
        // While the key is down, the dynamic beam holds the ordinal of the ability firing it.
        assertEquals(PowerAbility.SENTRY_BEAM.ordinal(), power().getDynamicBeam());
        play("key key.galriria.ability_4 up");
        assertEquals(-1, power().getDynamicBeam());
    }

    @Test
    void eachKreePhotonBoltHeldOnOneTargetLands() {
        // The wall behind the villager keeps each flung hit in the bolts' line.
        play("/galriria power add kree_hybrid", "spawn minecraft:villager 0 64 4", "place minecraft:stone 0 64 5",
                "place minecraft:stone 0 65 5");
        Villager villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(8)).get(0);
        // Rage is set directly, so the bolts have charge without it being built up first.
        power().setRage(1f);   // his cosmic charge
        // Bolts leave five ticks apart, two hearts a bolt: the second lands within the first one's hurt time.
        play("key key.galriria.ability_1 down", "tick 6", "key key.galriria.ability_1 up", "tick 5");
        // A loss of 8 is two bolts of 4 health each, so both bolts counted and the second was not
        // lost to the first one's hurt time.
        assertEquals(villager.getMaxHealth() - 8, villager.getHealth());
    }

    @Test
    void chargedAbilitiesFireOnRelease() {
        // BlastChargeC2S: the cryo bolt charges while held and flies on release, into the villager ahead.
        List<String> out = play("/galriria power add cryokinesis", "spawn minecraft:villager 0 64 6",
                "key key.galriria.ability_1 down", "tick 9");
        assertPrinted(out, "[c2s] galriria:blast_charge");
        assertEquals(PowerAbility.CRYO_BOLT.ordinal(), power().getBlastAbility());
        // The charge count is read while the key is still down, before anything is fired.
        assertEquals(10, power().getBlastTicks());
        out = play("key key.galriria.ability_1 up", "tick 5");
        assertPrinted(out, "[spawn] galriria:blast_projectile");
        // After release no blast is pending, so the charge was used up by the bolt it launched.
        assertEquals(-1, power().getBlastAbility());
        // The box is wider than the villager's spawn distance of 6, in case the hit pushed it
        // back.
        Villager villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(16)).get(0);
        assertTrue(villager.getHealth() < villager.getMaxHealth(), "the bolt hit");

        // LeapChargeC2S: the Hulk, in form, leaps on release.
        out = play("/galriria power add hulk", "key key.galriria.ability_1", "tick",
                "key key.galriria.ability_3 20", "tick");
        assertPrinted(out, "[c2s] galriria:leap_charge");
        // The player started at y 64, so any height above that is the leap.
        assertTrue(player().getY() > 64.0);
        // Cooldown slot 2 belongs to ability_3, the leap's key.
        assertTrue(power().getCooldown(2) > 0);
    }

    @Test
    void aFullCrouchJumpChargeLaunchesTheKryptonianIntoFlight() {
        // The jump key is held while sneaking as the charge. Sneak is released after it, and 80
        // ticks give the player time to climb.
        List<String> out = play("/galriria power add kryptonian", "tick", "key key.sneak down", "key key.jump 30",
                "key key.sneak up", "tick 80");
        assertPrinted(out, "[c2s] galriria:flight_launch");
        assertPrinted(out, "[s2c] galriria:sync_flying");
        // Above 200 from a start at 64.
        assertTrue(player().getY() > 200, "climbed");
        assertTrue(player().getAbilities().flying);
    }

    @Test
    void aLaunchStoppedByACeilingStillSwitchesOnFlight() {
        play("/galriria power add kryptonian", "tick");
        for (int x = -2; x <= 2; x++) {
            // A 5 by 6 stone ceiling at y 80, from x -2 to 2 and z -2 to 3, over the player's
            // starting spot.
            for (int z = -2; z <= 3; z++) play("place minecraft:stone " + x + " 80 " + z);
        }
        play("key key.sneak down", "key key.jump 30", "key key.sneak up", "tick 40");
        // Staying below 80 shows the ceiling stopped the climb before flight was checked.
        assertTrue(player().getY() < 80, "stopped under the ceiling");
        assertTrue(player().getAbilities().flying);
    }

    @Test
    void theLeapWaitsForTheFormAndItsCooldown() {
        // Leap is form-gated: out of form the charge is sent and nothing happens.
        List<String> out = play("/galriria power add hulk", "key key.galriria.ability_3 20", "tick");
        assertPrinted(out, "[c2s] galriria:leap_charge");
        // The height is unchanged at 64 and there is no cooldown: the packet went out, but the
        // server ignored it.
        assertEquals(64.0, player().getY());
        assertEquals(0, power().getCooldown(2));
        // In form it leaps; a second charge while the cooldown runs starts no new leap.
        play("key key.galriria.ability_1", "tick", "key key.galriria.ability_3 5", "tick");
        int cooldown = power().getCooldown(2);
        assertTrue(cooldown > 0);
        out = play("key key.galriria.ability_3 5");
        assertPrinted(out, "[c2s] galriria:leap_charge");
        // The cooldown only fell by 6 over that key command, so the second charge started no leap
        // that would have reset it.
        assertEquals(cooldown - 6, power().getCooldown(2));
    }
}
