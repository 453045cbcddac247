package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.Power;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModLoadsTest extends HostTest {

    @Test
    void powersAreGrantedByCommand() {
        List<String> out = play("/galriria power add kryptonian", "/galriria power get");
        assertPrinted(out, "Gave Kryptonian to Dev");
        assertPrinted(out, "[s2c] galriria:sync_power");
        assertEquals(Power.KRYPTONIAN, power().getPower().orElseThrow());
        assertTrue(play("/galriria power add nonsense").contains("[chat] Unknown power: nonsense"));
    }
}
