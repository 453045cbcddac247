/*
 * Gives every test a shared harness. A JUnit hook resets the GameHost world before each test. play
 * feeds typed verbs to GameHost.run in order and gathers the lines they print, and the assert
 * helpers search those lines by substring. player and power read the live objects of whatever
 * world the last reset made.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;

import standin.GameHost;

/**
 * Base of the tests: each starts from a fresh world on the stand-in host (the mod is loaded once
 * per JVM) and plays the verbs a person would type.
 */
abstract class HostTest {

    @BeforeEach
    void freshWorld() {
        // Runs before every test method, so entities, blocks and attachments from an earlier test
        // do not carry into the next.
        GameHost.fresh();
    }

    /** Plays the verbs in order and gives every line they printed. */
    static List<String> play(String... verbs) {
        List<String> out = new ArrayList<>();
        // Lines keep verb order, so a later verb's output follows an earlier one's; with no verbs
        // the list is empty.
        for (String verb : verbs) out.addAll(GameHost.run(verb));
        return out;
    }

    static ServerPlayer player() {
        return GameHost.player();
    }

    static PowerData power() {
        // Reads the power attachment straight off the player, so changes made by verbs show at
        // once without any extra step.
        return player().getData(GalririaAttachments.POWER.get());
    }

    /** Fails unless some line holds the text. */
    static void assertPrinted(List<String> out, String text) {
        // Matches by substring, so "karma: 0" also passes on a line reading "karma: 05". The
        // message is a supplier, so the list is turned into text only when the check fails.
        assertTrue(out.stream().anyMatch(l -> l.contains(text)), () -> "no line holds \"" + text + "\" in " + out);
    }

    static void assertNotPrinted(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(l -> l.contains(text)), () -> "a line holds \"" + text + "\" in " + out);
    }
}
