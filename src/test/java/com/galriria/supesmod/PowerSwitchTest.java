package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.galriria.supesmod.client.PowerWheelScreen;
import com.galriria.supesmod.network.SelectPowerC2S;
import com.galriria.supesmod.power.Power;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 8: a tap on the switch key cycles the active power; a hold opens the wheel to pick one. */
class PowerSwitchTest extends HostTest {

    @Test
    void aTapSwitchesAndTheWheelSelects() {
        play("/galriria power add kryptonian", "/galriria power add symbiote");
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());

        List<String> out = play("key key.galriria.switch_power", "tick");
        assertPrinted(out, "[c2s] galriria:switch_power");
        assertPrinted(out, "[actionbar] Kryptonian");
        assertEquals(Power.KRYPTONIAN, power().getPower().orElseThrow());

        // Held, the wheel opens; the host has no pointer, so the test points at the top entry (the
        // symbiote) and the wheel draws once, then the key is let go.
        out = play("key key.galriria.switch_power down", "tick 8");
        assertPrinted(out, "[screen] PowerWheelScreen");
        Screen wheel = assertInstanceOf(PowerWheelScreen.class, GameHost.client().screen);
        wheel.mouseMoved(wheel.width / 2.0, wheel.height / 2.0 - 78);
        wheel.render(new GuiGraphics(GameHost.client(), null), 0, 0, 0f);
        out = play("key key.galriria.switch_power up");
        assertPrinted(out, "[c2s] galriria:select_power");
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());
    }

    @Test
    void switchingNeedsASecondPowerAndSelectingAnOwnedOne() {
        play("/galriria power add kryptonian");
        List<String> out = play("key key.galriria.switch_power", "tick", "key key.galriria.switch_power 10", "tick");
        assertNotPrinted(out, "[c2s] galriria:switch_power");
        assertNotPrinted(out, "[screen] PowerWheelScreen");

        play("/galriria power add symbiote");
        PacketDistributor.sendToServer(new SelectPowerC2S(Power.HULK.id()));
        assertEquals(Power.SYMBIOTE, power().getPower().orElseThrow());
        assertEquals(List.of(Power.SYMBIOTE.id(), Power.KRYPTONIAN.id()), power().ownedPowerIds());
    }
}
