/*
 * Sends scripted hurt commands at a player holding different powers and reads rage and health
 * straight from the game. Rage rises only while the hulk form is on. A fire immunity blocks only
 * fire damage. A revive answers only a blow that would kill, leaving one health and a recovery
 * message later. Health starts at 20, so each expected value is 20 minus the damage that got
 * through. The last test checks that gambit's overload adds blast damage to a melee hit on a
 * villager.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

/** Job 10: being hurt runs the mod's damage hooks: immunities, revives, meters raised. */
class DamageHookTest extends HostTest {

    @Test
    void damageFeedsRageIsShunnedAndALethalBlowIsSurvived() {
        // Rage gathers only in form. (Ten ticks pass between blows, past the last one's grace.)
        play("/galriria power add hulk", "hurt 4", "key key.galriria.ability_1", "tick 10");
        // The first hit of 4 came before the form key was pressed, so it raised no rage.
        assertEquals(0f, power().getRage());
        play("hurt 4", "tick 10");
        // One hit of 4 taken in form raises rage by 0.1.
        assertEquals(0.1f, power().getRage(), 1e-6f);

        play("/galriria power add human_torch", "hurt 5 minecraft:in_fire", "tick 10");
        // human_torch is added on top of hulk, and its fire immunity blocks the 5. The 12 is 20
        // minus the two earlier hits of 4.
        assertEquals(12f, player().getHealth());

        // Down at one health instead of dead; after 130 ticks he is back on his feet.
        List<String> out = play("/galriria power add bone_claws", "hurt 100");
        assertNotPrinted(out, "DeathScreen");
        assertEquals(1f, player().getHealth());
        assertPrinted(play("tick 130"), "[actionbar] You heal back from the brink.");
    }

    @Test
    void anImmunityCoversOnlyItsOwnKind() {
        play("/galriria power add human_torch", "hurt 5", "tick 10");
        // An untyped hurt is not fire damage, so the immunity lets it through: 20 - 5 = 15.
        assertEquals(15f, player().getHealth());
        play("/galriria power add explosion", "hurt 5 minecraft:explosion");
        // The explosion power's immunity takes the explosion-typed 5, so health stays at 15.
        assertEquals(15f, player().getHealth());
    }

    @Test
    void theReviveAnswersOnlyALethalBlow() {
        play("/galriria power add bone_claws", "hurt 5");
        // A blow of 5 from full health does not kill, so the revive stays out of it and health is
        // 15, not 1.
        assertEquals(15f, player().getHealth());
    }

    @Test
    void anOverloadedGambitsBlowBlastsTheOneHeHits() {
        // Royal Flush's second choice is the overload.
        play("/galriria power add gambit", "key key.galriria.ability_5", "key key.hotbar.2",
                "spawn minecraft:villager 0 64 2");
        Villager villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(8)).get(0);
        assertNotPrinted(play("attack minecraft:villager"), "[error]");
        // A villager starts at 20 health, so 15 means it lost 5, which is the figure the message
        // gives for the blast.
        assertEquals(15f, villager.getHealth(), "the blast's 5");
    }
}
