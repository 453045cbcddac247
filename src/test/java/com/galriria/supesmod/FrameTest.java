/*
 * Plays one long script that draws a held laser beam, puts a mark_5_case in the hotbar, toggles
 * the camera, lands a forced crash and turns the player into the attack titan. It then checks that
 * the output has no error line and that the camera ended 12 blocks from the player's eyes.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 42: each client tick draws a frame through the mod's HUD, render events, renderers, layers and models. */
class FrameTest extends HostTest {

    @Test
    void framesDrawTheBeamTheHeldCaseTheCrashAndTheTitansChaseCameraWithoutFault() {
        List<String> out = play("/galriria power add kryptonian", "key key.galriria.ability_1 down", "tick 5",
                "key key.galriria.ability_1 up", "put 0 mark_5_case", "key key.togglePerspective", "tick 2",
                "/galriria debug event kryptonian", "tick 160",
                "/galriria power add attack_titan", "key key.galriria.ability_1", "tick 200");
        Minecraft client = GameHost.client();
        // The titan's chase camera sits 12 blocks behind its eyes, whatever its size.
        double behind = client.gameRenderer.getMainCamera().getPosition().distanceTo(client.player.getEyePosition());
        play("key key.togglePerspective", "key key.togglePerspective");
        // 12 blocks with a tolerance of 0.01, checked after the titan has grown for 200 ticks.
        assertEquals(12.0, behind, 0.01);
        assertNotPrinted(out, "[error]");
    }
}
