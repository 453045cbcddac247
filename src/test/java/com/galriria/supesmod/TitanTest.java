/*
 * Exercises the titans end to end. A spinal syringe makes a Pure Titan, debug commands spawn an
 * Inheritor, and TitanPaths records whether each titan kind is held by an Inheritor, a player, a
 * baby or is waiting. Tests move a titan between holders by attacking, killing, spawning and
 * ticking, then read the holder back through paths, which looks TitanPaths up from the GameHost
 * server. Titans.out reports which kind is currently out on the player. The bell test resets the
 * world with GameHost.fresh between attempts because its draw is random.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.InheritorEntity;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PureTitan;
import com.galriria.supesmod.power.TitanPaths;
import com.galriria.supesmod.power.Titans;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 21: the titans — a Pure Titan devours the Inheritor and inherits, the shift key transforms. */
class TitanTest extends HostTest {

    @Test
    void aPureTitanDevouringTheInheritorInheritsAndTheShiftKeyTransforms() {
        // Twenty ticks after the syringe, both the message and the Pure Titan state are in place.
        assertPrinted(play("use spinal_syringe", "tick 20"), "[chat] You become a Pure Titan.");
        assertTrue(PureTitan.is(player()));
        assertPrinted(play("/galriria debug inheritor attack"), "Spawned the attack Inheritor");
        // Before it is devoured, the attack titan is recorded as held by the Inheritor.
        assertEquals(TitanPaths.Holder.INHERITOR, paths().holder(Titans.Kind.ATTACK));

        // The look verb aims before the attack; one tick later the titan has passed to the player
        // and no Inheritor remains within 32 blocks.
        play("look 0 45", "attack inheritor", "tick");
        assertEquals(Power.ATTACK_TITAN, power().getPower().orElseThrow());
        assertEquals(TitanPaths.Holder.PLAYER, paths().holder(Titans.Kind.ATTACK));
        assertTrue(inheritors().isEmpty());

        // Sixty ticks let the transformation finish, by which point the player's scale is above 8.
        play("key key.galriria.ability_1", "tick 60");
        assertEquals(Titans.Kind.ATTACK, Titans.out(player()));
        assertTrue(player().getScale() > 8, "titan-sized");
    }

    @Test
    void aPureTitanCannotTossWhatHeHolds() {
        play("use spinal_syringe", "tick 20", "put 0 mjolnir");
        // Pressing drop spawns no item entity, and the hammer is still in the main hand
        // afterwards.
        assertNotPrinted(play("key key.drop"), "[spawn] minecraft:item");
        assertTrue(player().getMainHandItem().is(GalririaItems.MJOLNIR.get()));
    }

    @Test
    void inFormSneakingOnTheShiftKeyCutsFreeOfTheTitan() {
        // After 200 ticks the attack titan is fully out before the cut-free input is sent.
        play("/galriria power add attack_titan", "key key.galriria.ability_1", "tick 200");
        assertEquals(Titans.Kind.ATTACK, Titans.out(player()));
        // Sneak is held down around the ability key, so the press counts as cutting free: a husk
        // is spawned and the scale falls back below 2.
        assertPrinted(play("key key.sneak down", "key key.galriria.ability_1", "key key.sneak up", "tick"),
                "[spawn] galriria:titan_husk");
        assertNull(Titans.out(player()));
        assertTrue(player().getScale() < 2);
    }

    @Test
    void anInheritorKilledByAnyoneElsePassesTheTitanToABabyWhoGrowsIntoTheNextInheritor() {
        play("/galriria power add soldier_boy", "/galriria debug inheritor armored");
        // At most 20 rounds of a 20-tick wait and one attack, stopping as soon as no Inheritor is
        // left within 32 blocks.
        for (int i = 0; i < 20 && !inheritors().isEmpty(); i++) play("tick 20", "attack inheritor");
        // The armored titan was freed by a player without a Pure Titan's devour, so it waits for a
        // baby.
        assertEquals(TitanPaths.Holder.WAITING, paths().holder(Titans.Kind.ARMORED), "no baby to take it yet");

        play("spawn minecraft:villager 5 64 5 baby", "tick 40");
        // The first villager found within 16 blocks is taken to be the baby spawned above.
        Villager baby = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(16)).get(0);
        assertEquals(TitanPaths.Holder.BABY, paths().holder(Titans.Kind.ARMORED));
        assertEquals(Titans.Kind.ARMORED, TitanPaths.carried(baby).orElseThrow());

        // A villager grows up in 24000 ticks.
        play("tick 24000");
        // Once grown, the carrier is the Inheritor, and the titan it bears is the same armored
        // one.
        assertEquals(TitanPaths.Holder.INHERITOR, paths().holder(Titans.Kind.ARMORED));
        assertEquals(Titans.Kind.ARMORED, inheritors().get(0).titan());
    }

    @Test
    void aPlacedBellDrawsAnInheritorInTime() {
        // Each village (a bell's 32-block cell) rolls once, one time in twenty, so the player
        // places sixteen bells in new worlds until one answers.
        List<InheritorEntity> drawn = List.of();
        // At most twenty fresh worlds are tried, and the loop stops once one of them draws an
        // Inheritor.
        for (int world = 0; world < 20 && drawn.isEmpty(); world++) {
            GameHost.fresh();
            // The step is 24, except from -16 where it is 32, so each axis takes -40, -16, 16 and
            // 40: four by four gives sixteen bells.
            for (int x = -40; x <= 40; x += x == -16 ? 32 : 24) {
                for (int z = -40; z <= 40; z += z == -16 ? 32 : 24) play("place minecraft:bell " + x + " 64 " + z);
            }
            play("tick 200");
            // The search radius is 64 because the bells reach 40 blocks out on each axis.
            drawn = player().serverLevel().getEntitiesOfClass(InheritorEntity.class, player().getBoundingBox().inflate(64));
        }
        assertFalse(drawn.isEmpty());
        // The drawn Inheritor's titan is recorded with the Inheritor as its holder.
        assertEquals(TitanPaths.Holder.INHERITOR, paths().holder(drawn.get(0).titan()));
    }

    private static TitanPaths paths() {
        // Looked up from the current server on each call, so it reads the world that
        // GameHost.fresh just made.
        return TitanPaths.of(GameHost.server());
    }

    private static List<InheritorEntity> inheritors() {
        return player().serverLevel().getEntitiesOfClass(InheritorEntity.class, player().getBoundingBox().inflate(32));
    }
}
