/*
 * Drives /galriria settings and reads each value back from the static accessors on GalririaRules,
 * MobPowers and CellRegen. One test shows that switching cooldowns off clears the cooldowns
 * already running and starts none while they stay off. The other test sets several values,
 * restarts the server on the same world and reads them again.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.CellRegen;
import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.power.MobPowers;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 3: /galriria settings; turning cooldowns off also clears the running ones. */
class SettingsCommandTest extends HostTest {

    @Test
    void cooldownsOffClearsThemAndStartsNoMore() {
        play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        assertTrue(power().getCooldown(0) > 0);

        List<String> out = play("/galriria settings cooldowns false");
        assertPrinted(out, "[chat] Ability cooldowns: off");
        assertFalse(GalririaRules.cooldowns());
        // Switching off zeroes the blink's running cooldown at once, not just the cooldowns still
        // to come.
        assertEquals(0, power().getCooldown(0));
        // A blink now starts no cooldown; turning them on again brings back none.
        play("key key.galriria.ability_1", "tick", "/galriria settings cooldowns true");
        assertEquals(0, power().getCooldown(0));
        assertTrue(GalririaRules.cooldowns());
    }

    @Test
    void settingsAreSetAndReadBack() {
        List<String> out = play("/galriria settings powered_mob_chance 40", "/galriria settings powered_mob_chance",
                "/galriria settings cellular_regeneration_rate 0", "/galriria settings powered_mobs true", "restart",
                "/galriria settings powered_mob_chance");
        // Read back before and after the server starts again on the same world.
        assertEquals(3, out.stream().filter(l -> l.equals("[chat] Powered mob chance: 40%")).count());
        // A rate of 0 is printed with a note that regeneration is off.
        assertPrinted(out, "[chat] Cellular Regeneration rate: 0% (no regeneration)");
        // The powered mobs line also shows the chance set earlier in the script.
        assertPrinted(out, "[chat] Powered mobs: on (40% of spawns)");
        // After the restart the static accessors still return the values that were set.
        assertEquals(40, MobPowers.chance());
        assertEquals(0, CellRegen.ratePercent());
        assertTrue(MobPowers.enabled());
    }
}
