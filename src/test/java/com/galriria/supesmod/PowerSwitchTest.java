/*
 * Exercises the switch key from the client side. A short press sends switch_power, which cycles
 * the active power. A held press opens PowerWheelScreen, and releasing the key sends select_power
 * for the entry under the pointer. The server acts only when the player owns at least two powers
 * and the id selected is one of them.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galriria.supesmod.network.SelectPowerC2S;
import com.galriria.supesmod.power.Power;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Job 8: a tap on the switch key cycles the active power; a hold opens the wheel to pick one. */
class PowerSwitchTest extends HostTest {

    @Test
    void aTapSwitchesAndTheWheelSelects() {
        play("/galriria power add kryptonian", "/galriria power add symbiote");
        // The latest grant becomes the active power, so Symbiote is active before any switch.
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());

        // Held, the wheel opens; pointed at its lower entry (Kryptonian) and let go, it selects it.
        List<String> out = play("key key.galriria.switch_power down", "tick 8");
        assertPrinted(out, "[screen] PowerWheelScreen");
        out = play("point 213 198", "key key.galriria.switch_power up");
        assertPrinted(out, "[c2s] galriria:select_power");
        assertEquals(Power.KRYPTONIAN, power().getPower().orElseThrow());

        // With two powers owned, one tap goes from Kryptonian back to Symbiote and names it on the
        // action bar.
        out = play("key key.galriria.switch_power", "tick");
        assertPrinted(out, "[c2s] galriria:switch_power");
        assertPrinted(out, "[actionbar] Symbiote");
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());
    }

    @Test
    void switchingNeedsASecondPowerAndSelectingAnOwnedOne() {
        play("/galriria power add kryptonian");
        // With a single power, neither a tap nor a 10-tick hold does anything: no packet goes out
        // and no wheel opens.
        List<String> out = play("key key.galriria.switch_power", "tick", "key key.galriria.switch_power 10", "tick");
        assertNotPrinted(out, "[c2s] galriria:switch_power");
        assertNotPrinted(out, "[screen] PowerWheelScreen");

        play("/galriria power add symbiote");
        // A select packet for a power the player does not own leaves both the active power and the
        // owned list unchanged, newest grant first.
        PacketDistributor.sendToServer(new SelectPowerC2S(Power.HULK.id()));
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());
        assertEquals(List.of(Power.SYMBIOTE.id(), Power.KRYPTONIAN.id()), power().ownedPowerIds());
    }
}
