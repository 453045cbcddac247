package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.Slingshot;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 20: the irradiated spider's bite, and the web zip, sling, wall crawl and point launch it gives. */
class SpiderTest extends HostTest {

    @Test
    void anIrradiatedSpidersBiteMakesAnArachnid() {
        // No latent X-Gene (a one-in-twenty birth roll), which a lethal bite would wake instead.
        player().setData(GalririaAttachments.XGENE_PENDING.get(), "");
        List<String> out = new ArrayList<>(play("put 0 irradiated_spider_spawn_egg", "useon 2 63 0"));
        assertPrinted(out, "[spawn] galriria:irradiated_spider 2.5 64.0 0.5");
        for (int i = 0; i < 100 && power().getPower().isEmpty(); i++) out.addAll(play("tick 20"));
        assertEquals(Power.ARACHNID, power().getPower().orElseThrow());
        assertPrinted(out, "[actionbar] The spider's bite changes you.");
    }

    @Test
    void aBiteNeverChangesSomeoneWhoHasAPower() {
        play("/galriria power add search", "spawn irradiated_spider 2 64 0");
        for (int i = 0; i < 30; i++) play("tick 20");
        assertEquals(List.of(Power.SEARCH.id()), power().ownedPowerIds());
    }

    @Test
    void aZipPullsTowardTheBlockInSightStopsAtItAndAJumpOnLandingLaunches() {
        play("/galriria power add arachnid", "place minecraft:stone 0 68 12", "look 0 -15");
        assertPrinted(play("key key.galriria.ability_2", "tick 5"), "[s2c] galriria:sync_zip");
        assertTrue(player().getZ() > 5 && player().getY() > 65, "pulled up toward the anchor");
        for (int i = 0; i < 60 && !player().onGround(); i++) play("tick");
        assertEquals(11.7, player().getZ(), 1.0E-6, "stopped where the body meets the block");

        List<String> out = play("key key.jump");
        assertPrinted(out, "[c2s] galriria:point_launch");
        assertPrinted(out, "[sound] minecraft:crossbow_shoot");
        assertTrue(player().getY() > 65, "launched");
    }

    @Test
    void aSneakingZipDrawsTheSlingAndLettingGoLaunches() {
        play("/galriria power add arachnid", "key key.sneak down", "key key.galriria.ability_2 down", "tick 60");
        assertTrue(Slingshot.drawing(player()));
        assertTrue(player().getZ() < 0, "drawn back from the anchors ahead");
        assertPrinted(play("key key.galriria.ability_2 up", "key key.sneak up"), "[sound] minecraft:crossbow_shoot");
        assertFalse(Slingshot.drawing(player()));
        assertTrue(player().getZ() > 5, "launched toward the anchors");
    }

    @Test
    void withWallCrawlOnWalkingIntoAWallGripsAndClimbs() {
        play("/galriria power add arachnid", "place minecraft:stone 0 64 3", "place minecraft:stone 0 65 3",
                "key key.galriria.ability_4", "key key.forward 15");
        assertEquals(1, power().getCrawlShown());
        assertEquals(2.7, player().getZ(), 1.0E-6, "at the wall");
        assertTrue(player().getY() > 64, "climbing");
    }

    @Test
    void theServerRefusesWebMovesFromSomeoneWithoutTheWeb() {
        // Bob has no web; the keys played as him send the sling and the crawl as his.
        play("/galriria power add arachnid", "spawn player Bob 0 64 -3", "place minecraft:stone 0 64 3",
                "place minecraft:stone 0 65 3", "key key.galriria.ability_4");
        List<String> out = play("key key.sneak down", "as Bob key key.galriria.ability_2 20", "key key.sneak up",
                "as Bob key key.forward 15");
        assertPrinted(out, "[c2s] galriria:sling");
        assertPrinted(out, "[c2s] galriria:crawl_state");
        assertNotPrinted(out, "[sound] minecraft:crossbow_shoot");
        ServerPlayer bob = GameHost.server().getPlayerList().getPlayerByName("Bob");
        assertEquals(-2.5, bob.getZ(), "not slung");
        assertEquals(0, bob.getData(GalririaAttachments.POWER.get()).getCrawlShown());
    }
}
