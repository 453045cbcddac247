/*
 * Covers how the arachnid power is gained and what its keys do, checking positions down to the
 * block face. Moves are triggered by keys or by forged client packets and judged on the server's
 * player. The zip and sling tests press and release keys in a set order. The last test sends the
 * packets with no power held to show the server acts on none of them.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.network.CrawlStateC2S;
import com.galriria.supesmod.network.SlingC2S;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.Slingshot;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Job 20: the irradiated spider's bite, and the web zip, sling, wall crawl and point launch it gives. */
class SpiderTest extends HostTest {

    @Test
    void anIrradiatedSpidersBiteMakesAnArachnid() {
        // No latent X-Gene (a one-in-twenty birth roll), which a lethal bite would wake instead.
        player().setData(GalririaAttachments.XGENE_PENDING.get(), "");
        // Regeneration keeps him alive through the bites until one of them (one in five) changes him.
        List<String> out = new ArrayList<>(play("/effect give @s minecraft:regeneration 100 4",
                "put 0 irradiated_spider_spawn_egg", "useon 2 63 0"));
        // Used on the block at 2 63 0, the egg spawns the spider on top of that block at its
        // centre, 2.5 64.0 0.5.
        assertPrinted(out, "[spawn] galriria:irradiated_spider 2.5 64.0 0.5");
        // Up to 100 rounds of 20 ticks, 2000 ticks in all, stopping at the first power. Every
        // round's output is kept so the bite message is found whichever round it came in.
        for (int i = 0; i < 100 && power().getPower().isEmpty(); i++) out.addAll(play("tick 20"));
        assertEquals(Power.ARACHNID, power().getPower().orElseThrow());
        assertPrinted(out, "[actionbar] The spider's bite changes you.");
    }

    @Test
    void aBiteNeverChangesSomeoneWhoHasAPower() {
        play("/galriria power add search", "spawn irradiated_spider 2 64 0");
        // 600 ticks near the spider leave time for bites, which must leave the list of owned
        // powers unchanged.
        for (int i = 0; i < 30; i++) play("tick 20");
        assertEquals(List.of(Power.SEARCH.id()), power().ownedPowerIds());
    }

    @Test
    void aZipPullsTowardTheBlockInSightStopsAtItAndAJumpOnLandingLaunches() {
        // A pitch of -15 looks slightly up, toward the stone placed four blocks higher and 12
        // ahead.
        play("/galriria power add arachnid", "place minecraft:stone 0 68 12", "look 0 -15");
        assertPrinted(play("key key.galriria.ability_2", "tick 5"), "[s2c] galriria:sync_zip");
        assertTrue(player().getZ() > 5 && player().getY() > 65, "pulled up toward the anchor");
        for (int i = 0; i < 60 && !player().onGround(); i++) play("tick");
        // The stone's near face is at z 12 and the player's body is 0.6 wide, so its centre stops
        // 0.3 short, at 11.7.
        assertEquals(11.7, player().getZ(), 1.0E-6, "stopped where the body meets the block");

        List<String> out = play("key key.jump");
        assertPrinted(out, "[c2s] galriria:point_launch");
        assertPrinted(out, "[sound] minecraft:crossbow_shoot");
        assertTrue(player().getY() > 65, "launched");
    }

    @Test
    void aSneakingZipDrawsTheSlingAndLettingGoLaunches() {
        // Holding sneak while the zip key goes down draws the sling instead of zipping, and 60
        // ticks pull the player back behind the start.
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
        // Same arithmetic as the zip: the wall's face at z 3, less the 0.3 half-width, gives 2.7.
        assertEquals(2.7, player().getZ(), 1.0E-6, "at the wall");
        assertTrue(player().getY() > 64, "climbing");
    }

    @Test
    void theServerRefusesWebMovesFromSomeoneWithoutTheWeb() {
        // A client without the web sends nothing for these keys; the server refuses what a forged one sends.
        play("place minecraft:stone 0 64 3", "place minecraft:stone 0 65 3");
        PacketDistributor.sendToServer(new SlingC2S(true));
        List<String> out = play("tick 20");
        PacketDistributor.sendToServer(new SlingC2S(false));
        PacketDistributor.sendToServer(new CrawlStateC2S(1, 0, 0, true));
        out.addAll(play("tick"));
        assertNotPrinted(out, "[sound] minecraft:crossbow_shoot");
        // 0.5 is the player's starting z, so any sling would have changed it.
        assertEquals(0.5, player().getZ(), "not slung");
        assertEquals(0, power().getCrawlShown());
    }
}
