package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.SpacePortalEntity;
import com.galriria.supesmod.network.BifrostTravelC2S;
import com.galriria.supesmod.network.SpacePortalC2S;
import com.galriria.supesmod.network.TravelToPlanetC2S;

import java.util.List;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Job 22: travel to the mod's dimensions — the Bifrost, the Space Stone's portal, the planet chart's rule. */
class SpaceTravelTest extends HostTest {

    /** The picker lists the reachable realms sorted, in rows of 12 from y 54; Mars is the second row. */
    private static final String PICK_MARS = "click 83 70";

    @Test
    void theBifrostCarriesThorToTheRealmPickedOnItsScreen() {
        play("/galriria power add thor");
        assertPrinted(play("key key.galriria.ability_3"), "[screen] BifrostScreen Bifrost");
        assertPrinted(play(PICK_MARS, "button Open", "tick"), "[c2s] galriria:bifrost_travel");
        assertEquals("overworld", dimension(), "the bridge charges first");
        play("tick 40");
        assertEquals("mars", dimension());

        PacketDistributor.sendToServer(new BifrostTravelC2S("minecraft:overworld", 0, 64, 0));
        play("tick 41");
        assertEquals("mars", dimension(), "the bridge waits out its cooldown");
    }

    @Test
    void aSpacePortalOpensToThePickedRealmAndCarriesWhoeverStepsIn() {
        play("/galriria power add space_stone");
        assertPrinted(play("key key.galriria.ability_4"), "[screen] BifrostScreen");
        play(PICK_MARS, "button Open", "tick");
        assertEquals(1, portals().size());
        player().moveTo(0.5, 64, 2.5);
        play("tick 2");
        assertEquals("mars", dimension());
    }

    @Test
    void noBridgeOrPortalOpensIntoAClosedRealmAndNoPlanetIsReachedFromTheGround() {
        play("/galriria power add thor");
        PacketDistributor.sendToServer(new BifrostTravelC2S("galriria:void", 0, 64, 0));
        PacketDistributor.sendToServer(new SpacePortalC2S("galriria:void", 0, 64, 0));
        PacketDistributor.sendToServer(new TravelToPlanetC2S("vormir"));
        play("tick 41");
        assertEquals("overworld", dimension());
        assertTrue(portals().isEmpty());
    }

    private static String dimension() {
        return player().level().dimension().location().getPath();
    }

    private static List<SpacePortalEntity> portals() {
        Level level = player().level();
        return level.getEntitiesOfClass(SpacePortalEntity.class, player().getBoundingBox().inflate(16));
    }
}
