/*
 * Checks, through scripted sessions, that a power survives death, respawn and a relog, that its
 * effects come back (such as the thing power's 40 maximum health), and that a power sync reaches
 * the client each time. Respawn placement at a bed and the vestige realm's return path are covered
 * too, including symbiote flags carried through both.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 11: powers are kept, re-applied and synced across death, respawn and a new login. */
class PowerPersistenceTest extends HostTest {

    @Test
    void powersOutliveDeathAndLogin() {
        ServerPlayer before = player();
        List<String> out = play("/galriria power add thing", "hurt 100");
        // indexOf gives -1 when no death screen was printed, so the next assertion fails and shows
        // the whole output.
        int died = out.indexOf("[screen] DeathScreen You Died!");
        assertTrue(died >= 0, out::toString);
        // Only the lines from the death screen on are searched, so the sync must come after the
        // death, not from the earlier power add.
        assertTrue(out.subList(died, out.size()).contains("[s2c] galriria:sync_power"), out::toString);
        // Respawn replaces the player object, so the checks below read the new one.
        assertNotSame(before, player());
        assertEquals(Power.THING, power().getPower().orElseThrow());
        // A maximum of 40 shows the power's health effect was applied again to the new player.
        assertEquals(40f, player().getMaxHealth());

        out = play("relog");
        assertPrinted(out, "[s2c] galriria:sync_power");
        assertEquals(Power.THING, power().getPower().orElseThrow());
        assertEquals(40f, player().getMaxHealth());
    }

    @Test
    void aRespawnIsAtTheBedLainInWhileItStands() {
        play("/galriria power add thing", "place minecraft:red_bed 3 64 3", "useon 3 64 3", "/tp 20 64 20", "hurt 100");
        // 3.5 is the centre of the bed block at x 3, not the teleport target at x 20.
        assertEquals(3.5, player().getX());
        assertPrinted(play("break 3 64 3", "hurt 100"), "[chat] You have no home bed or charged respawn anchor");
        // With the bed broken, the respawn falls back to x 0.5, the starting point.
        assertEquals(0.5, player().getX());
    }

    @Test
    void loggingInFromTheVestigeRealmGivesThePowersBackAtTheBedSleptIn() {
        assertPrinted(play("place minecraft:red_bed 3 64 3", "useon 3 64 3"), "[chat] Respawn point set");
        // Bob's All For One reaching for One For All takes both into the realm, stripped of their powers.
        play("/galriria power add one_for_all", "spawn player Bob 0 64 2", "/galriria power add all_for_one Bob",
                "as Bob key key.galriria.ability_1 down", "as Bob useon Dev");
        assertPrinted(play("tick 110"), "[chat] Someone has come for your vestiges. Defend them.");
        play("relog");
        // Joining the values into one string checks all four at once; y 65.0 is one block above
        // the bed at y 64.
        assertEquals("3.5 65.0 3.5 overworld", player().getX() + " " + player().getY() + " " + player().getZ() + " "
                + player().level().dimension().location().getPath());
        assertEquals(Power.ONE_FOR_ALL, power().getPower().orElseThrow());
    }

    /** A symbiote bonded by a spider-powered host keeps its arachnid skin and host through a vestige dream. */
    @Test
    void aVestigeDreamGivesTheSymbioteBackWithItsArachnidFlags() {
        play("/galriria power add arachnid", "spawn symbiote 3 64 0", "put 0 symbiote_container", "useon symbiote", "use",
                "/galriria power add one_for_all variant eighth");
        assertPrinted(play("/galriria debug vestige_dream", "tick 250"), "[chat] The vestige grants you Transference.");
        assertTrue(power().symbiote().orElseThrow().arachnidSkin());
        assertTrue(power().symbiote().orElseThrow().arachnidHost());
    }

    @Test
    void theVestigeRealmGivesTheHoldersSymbioteBackWithItsArachnidFlags() {
        play("/galriria power add arachnid", "spawn symbiote 3 64 0", "put 0 symbiote_container", "useon symbiote", "use",
                "/galriria power add one_for_all variant eighth", "spawn player Bob 0 64 2",
                "/galriria power add all_for_one Bob", "as Bob key key.galriria.ability_1 down", "as Bob useon Dev",
                "tick 110");
        // Moving the second player back to the overworld ends the realm and returns the powers.
        assertPrinted(play("/execute in minecraft:overworld run tp Bob 0 64 0", "tick 2"), "[chat] You held your vestiges.");
        // Bob lets go once his powers are back, so the client's held key does not carry into the next case.
        play("as Bob key key.galriria.ability_1 up");
        assertTrue(power().symbiote().orElseThrow().arachnidSkin());
        assertTrue(power().symbiote().orElseThrow().arachnidHost());
    }

    @Test
    void deathKeepsWhatThePowerDataCodecKeeps() {
        play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        assertTrue(power().getCooldown(0) > 0, "the blink's cooldown runs");
        play("hurt 100");
        assertEquals(Power.NIGHTCRAWLER, power().getPower().orElseThrow());
        // The power itself is kept after death, but the slot 0 cooldown starts again at zero.
        assertEquals(0, power().getCooldown(0), "cooldowns are not in the codec");
    }
}
