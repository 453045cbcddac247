/*
 * Drives the mod's travel routes through scripted play verbs and checks where the player ends up,
 * reading the dimension path and nearby portals after each step. The checks assume a start in the
 * overworld, so a dimension still reading overworld means a request was refused or has not fired
 * yet. The Bifrost and the portal share one picker screen. The starship test runs launch, arrival,
 * landing and dismount in that order because each step needs the state the previous one left.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.SpacePortalEntity;
import com.galriria.supesmod.network.BifrostTravelC2S;
import com.galriria.supesmod.network.SpacePortalC2S;
import com.galriria.supesmod.network.TravelToPlanetC2S;
import com.galriria.supesmod.power.StarshipEntity;

import java.util.List;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Job 22: travel to the mod's dimensions — the Bifrost, the Space Stone's portal, the planet chart's rule. */
class SpaceTravelTest extends HostTest {

    /** The picker lists the reachable realms sorted, in rows of 12 from y 54; Mars is the second row. */
    private static final String PICK_MARS = "click 83 70";

    /**
     * The screen sends its request at once, but travel happens only after a 40-tick charge. The X
     * field is edited so the landing column can be checked. The later forged request confirms that
     * a second crossing is refused while the cooldown runs.
     */
    @Test
    void theBifrostCarriesThorToTheRealmPickedOnItsScreen() {
        play("/galriria power add thor");
        assertPrinted(play("key key.galriria.ability_3"), "[screen] BifrostScreen Bifrost");
        // The X field (from (87, 152)) starts at the player's 0: it is cleared and -40 typed.
        assertPrinted(play(PICK_MARS, "click 100 160", "backspace", "type -40", "button Open", "tick"),
                "[c2s] galriria:bifrost_travel");
        assertEquals("overworld", dimension(), "the bridge charges first");
        assertPrinted(play("tick 40"), "[actionbar] The Bifrost sets you down in galriria:mars at -40, ");
        assertEquals("mars", dimension());
        assertEquals(-40, player().getBlockX());

        // Sent straight to the server, bypassing the screen; 41 ticks outlast the 40-tick charge
        // seen above, so only the cooldown can keep the player on Mars.
        PacketDistributor.sendToServer(new BifrostTravelC2S("minecraft:overworld", 0, 64, 0));
        play("tick 41");
        assertEquals("mars", dimension(), "the bridge waits out its cooldown");
    }

    @Test
    void aSpacePortalOpensToThePickedRealmAndCarriesWhoeverStepsIn() {
        play("/galriria power add space_stone");
        // The Space Stone reuses the Bifrost's picker, but Open raises a portal entity near the
        // player instead of moving them.
        assertPrinted(play("key key.galriria.ability_4"), "[screen] BifrostScreen");
        play(PICK_MARS, "button Open", "tick");
        assertEquals(1, portals().size());
        // Ten ticks of walking forward carry the player into the portal, and only that moves them
        // to Mars.
        play("key key.forward 10");
        assertEquals("mars", dimension());
    }

    @Test
    void theStarshipLaunchesIntoSpaceArrivesOnceAndLandsOnAPlanet() {
        // Placed, fuelled with blaze powder and boarded; no second ship fits inside it.
        play("put 0 starship", "useon 0 63 5", "put 0 minecraft:blaze_powder", "useon starship", "useon starship");
        // The second ship, placed at z 6, would overlap the first one at z 5, so it is refused.
        assertPrinted(play("put 0 starship", "useon 0 63 6"), "[actionbar] There is no room to place the ship here.");
        // Jump asks the pilot's ship to launch; it climbs out of the world into space.
        List<String> out = play("key key.jump", "tick 400");
        assertPrinted(out, "[actionbar] Liftoff!");
        // Counted rather than just found, so an arrival message repeated on later ticks fails the
        // test.
        assertEquals(1, out.stream().filter("[chat] You have arrived in space."::equals).count());
        assertEquals("space", dimension());
        // A crew member who can't survive the vacuum sneaks and is kept aboard.
        assertPrinted(play("key key.sneak"), "[actionbar] Leaving the ship here would mean the vacuum of space.");
        assertTrue(player().getVehicle() instanceof StarshipEntity);
        // Flown nose-down, the ship reaches Earth below and sets down on it with its crew.
        assertPrinted(play("look 0 90", "key key.forward 40"), "[chat] Landed on Earth.");
        assertEquals("overworld", dimension());
        assertTrue(player().getVehicle() instanceof StarshipEntity);
        // On the ground the same sneak gets him off.
        play("key key.sneak");
        assertEquals(null, player().getVehicle());
    }

    @Test
    void aKryptonianAboveTheEscapeHeightArrivesInSpace() {
        // Teleported above the escape height, a single tick is enough for him to be moved.
        play("/galriria power add kryptonian", "/tp 0 1201 0");
        assertPrinted(play("tick"), "[chat] You have arrived in space.");
        assertEquals("space", dimension());
    }

    @Test
    void noBridgeOrPortalOpensIntoAClosedRealmAndNoPlanetIsReachedFromTheGround() {
        play("/galriria power add thor");
        PacketDistributor.sendToServer(new BifrostTravelC2S("galriria:void", 0, 64, 0));
        PacketDistributor.sendToServer(new SpacePortalC2S("galriria:void", 0, 64, 0));
        PacketDistributor.sendToServer(new TravelToPlanetC2S("vormir"));
        // 41 ticks cover the bridge's 40-tick charge, so any request that had been accepted would
        // have moved the player by now.
        play("tick 41");
        assertEquals("overworld", dimension());
        assertTrue(portals().isEmpty());
    }

    /**
     * Only the path of the dimension key is returned, so galriria:mars reads as mars and
     * minecraft:overworld as overworld.
     */
    private static String dimension() {
        return player().level().dimension().location().getPath();
    }

    private static List<SpacePortalEntity> portals() {
        Level level = player().level();
        // Searches a box 16 blocks around the player rather than the whole level, so portals
        // farther away are not counted.
        return level.getEntitiesOfClass(SpacePortalEntity.class, player().getBoundingBox().inflate(16));
    }
}
