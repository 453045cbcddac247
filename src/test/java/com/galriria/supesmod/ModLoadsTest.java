/*
 * Checks in one test that loading the mod filled the item registry, added its TerraBlender region,
 * and wired the command, key mapping and network payloads.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.worldgen.WakandaRegion;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import terrablender.api.Regions;

/** Job 1: the host constructs the mod and the mod registers what the game and loader ask of it. */
class ModLoadsTest extends HostTest {

    @Test
    void theModLoads() {
        // The deferred registers filled the game's registries, and common setup's queued work ran.
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath(Galriria.MODID, "basic_injection")));
        // A WakandaRegion in the TerraBlender regions shows that the work queued in common setup
        // ran.
        assertTrue(Regions.get().stream().anyMatch(r -> r instanceof WakandaRegion));
        // The command, the key mappings and the payloads are registered: a grant syncs to the
        // client and an ability key crosses to the server.
        List<String> out = play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        assertPrinted(out, "[s2c] galriria:sync_power");
        assertPrinted(out, "[c2s] galriria:use_ability");
        // No verb may have printed an error line.
        assertNotPrinted(out, "[error]");
    }
}
