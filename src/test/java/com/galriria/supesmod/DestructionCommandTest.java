/*
 * Toggles the destruction rules by command and reads them back through GalririaRules.allows and
 * TorchConfig. Each switch stands alone. The all switch overrules every other switch.
 * supernova_radius is held to 0-24 by the command's integer argument. The second test shows the
 * rules at work: a kryptonian sonic boom breaks a glass block only while both impacts and all are
 * on. Rules set by one command carry over into later commands in the same test.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.power.GalririaRules.Destruction;
import com.galriria.supesmod.power.TorchConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 4: the destruction switches, the master switch over them, and the supernova radius (0-24). */
class DestructionCommandTest extends HostTest {

    @Test
    void switchesMasterAndSupernovaRadius() {
        List<String> out = play("/galriria destruction explosions false");
        assertPrinted(out, "[chat] Explosions and blasts (the Explosion quirk, Iron Man, the Legion, nukes, Gambit's overcharge): off");
        assertFalse(GalririaRules.allows(Destruction.EXPLOSIONS));
        // Turning explosions off leaves impacts on, so the switches do not share state.
        assertTrue(GalririaRules.allows(Destruction.IMPACTS));

        // The master switch overrules a switch that is on, and says so.
        out = play("/galriria destruction all false", "/galriria destruction impacts true");
        assertPrinted(out, "[chat] All power terrain damage: off");
        // impacts is set true after all is set false. The report marks it on but overruled, and
        // allows still says false for it.
        assertPrinted(out, ": on (but all destruction is off)");
        assertFalse(GalririaRules.allows(Destruction.IMPACTS));

        out = play("/galriria destruction supernova_radius 24", "/galriria destruction supernova_radius 25",
                "/galriria destruction");
        assertPrinted(out, "[chat] Supernova block radius: 24");
        // The argument's upper bound rejects 25 before the rule changes, so the 24 set just before
        // is still the radius.
        assertPrinted(out, "[chat] Integer must not be more than 24, found 25");
        assertEquals(24, TorchConfig.novaRadius());
        assertPrinted(out, "[chat] Power terrain damage - all: off");
        assertPrinted(out, "  explosions: off - ");
        assertPrinted(out, "  supernova_radius: 24");
    }

    @Test
    void theSwitchesDecideWhetherAnAbilityBreaksTheTerrain() {
        // A Kryptonian's sonic boom (sneak and the mobility key) shatters the glass around him: an impact.
        play("/galriria power add kryptonian", "/galriria settings cooldowns false", "key key.sneak down");
        play("/galriria destruction explosions false", "place minecraft:glass 3 64 0", "key key.galriria.ability_3", "tick");
        // Explosions is off and impacts is still on, so the boom breaks the glass.
        assertFalse(glassAt(3, 64, 0), "another switch off leaves impacts on");

        // The glass is placed again because the first boom broke it.
        play("/galriria destruction impacts false", "place minecraft:glass 3 64 0", "key key.galriria.ability_3", "tick");
        assertTrue(glassAt(3, 64, 0), "impacts off spares the terrain");

        // No new glass is placed here: the block from the step before still stands. The only
        // change is impacts back on and all off.
        play("/galriria destruction impacts true", "/galriria destruction all false", "key key.galriria.ability_3", "tick");
        assertTrue(glassAt(3, 64, 0), "the master switch spares it too");
    }

    private static boolean glassAt(int x, int y, int z) {
        return player().level().getBlockState(new BlockPos(x, y, z)).is(Blocks.GLASS);
    }
}
