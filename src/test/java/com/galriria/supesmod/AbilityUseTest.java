/*
 * Drives a scripted game session through play, which runs each command in order and returns the
 * lines it printed; the test then checks the world, the player and the power state that player()
 * and power() expose. Each test presses ability keys, sometimes with sneak held, and asserts an
 * effect, a toggled state, a refusal message or a cooldown. Slot indices start at zero: ability_1
 * is slot 0 for getCooldown and getToggle, and ability_2 is slot 1. Several tests place blocks or
 * spawn mobs at fixed coordinates ahead of the player along +Z, and their assertions depend on
 * those coordinates.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.ThrownSwordEntity;
import com.galriria.supesmod.item.DarkMatterSwordItem;
import com.galriria.supesmod.power.Firestorm;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 6: an ability key sends UseAbilityC2S and PowerManager.useAbility acts, toggles or refuses. */
class AbilityUseTest extends HostTest {

    @Test
    void anAbilityKeyUsesTheAbility() {
        // Captured before the key press, so comparing positions shows whether a teleport happened.
        Vec3 from = player().position();
        List<String> out = play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        // Proves the key press went out as the use-ability packet, not just that something else
        // moved the player.
        assertPrinted(out, "[c2s] galriria:use_ability");
        // Blink: he lands elsewhere and the slot's cooldown runs.
        assertNotEquals(from, player().position());
        assertTrue(power().getCooldown(0) > 0);
    }

    @Test
    void anOsmosiansHammerBreakingStoneClearsTheThreeByThreePlane() {
        // He absorbs the stone before his eyes and shapes a hammer; that stone broken, he looks at nothing.
        play("/galriria power add osmosian", "place minecraft:stone 0 65 2", "key key.galriria.ability_1",
                "key key.sneak down", "key key.galriria.ability_2", "key key.sneak up", "break 0 65 2");
        // Breaking the centre block (0, 63, 2) with the hammer must clear the plane from x -1 to 1
        // and z 1 to 3 at y 63.
        play("break 0 63 2");
        for (int x = -1; x <= 1; x++) {
            for (int z = 1; z <= 3; z++) assertTrue(player().level().getBlockState(new BlockPos(x, 63, z)).isAir());
        }
        // z 4 is one past the plane's edge, so this shows the clearing stops at three blocks.
        assertFalse(player().level().getBlockState(new BlockPos(0, 63, 4)).isAir());
    }

    @Test
    void aThrownSwordThatHitsACowBeforeAWallPlantsInTheWall() {
        play("/galriria power add cicada", "put 0 dark_matter_sword", "look 0 0", "spawn minecraft:cow 0 64 1");
        // The sword is awakened directly so the throw accepts it; the cow at z 1 stands between
        // the player and the wall.
        DarkMatterSwordItem.awaken(player().getMainHandItem());
        // Builds a 3 by 3 stone wall at z 2, spanning x -1 to 1 and y 64 to 66.
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) play("place minecraft:stone " + x + " " + y + " 2");
        }
        play("key key.galriria.ability_1", "tick");
        // get(0) takes the first thrown sword within 64 blocks and fails if none was spawned.
        ThrownSwordEntity sword = player().serverLevel().getEntitiesOfClass(ThrownSwordEntity.class,
                player().getBoundingBox().inflate(64)).get(0);
        assertTrue(sword.stuck());
        // The wall's blocks span z 2 to 3, so their near face is at z 2.0; a larger z would mean
        // the sword sank into the wall.
        assertTrue(sword.getZ() <= 2.0, "planted on the wall's face, not past it");
    }

    @Test
    void aToggleAbilityTurnsOnAndOff() {
        play("/galriria power add invisible_woman", "key key.galriria.ability_2", "tick");
        // Each press of ability_2 must flip the slot 1 toggle and the invisibility effect
        // together.
        assertTrue(power().getToggle(1));
        assertTrue(player().hasEffect(MobEffects.INVISIBILITY));
        play("key key.galriria.ability_2", "tick");
        assertFalse(power().getToggle(1));
        assertFalse(player().hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void theGatesRefuseTheUse() {
        play("/galriria power add nightcrawler", "key key.galriria.ability_1", "tick");
        double landed = player().getZ();
        // Read right after the first blink, so the asserts below isolate what the second press
        // did.
        int cooldown = power().getCooldown(0);
        // On cooldown: the press does nothing and the cooldown only runs down.
        play("key key.galriria.ability_1");
        assertEquals(landed, player().getZ());
        // The expected drop of exactly 2 ties this test to the number of ticks that one key
        // command lets pass.
        assertEquals(cooldown - 2, power().getCooldown(0));
    }

    @Test
    void aPlayerTheSecondPlayersBeamErasesIsRefused() {
        // Bob stands behind with Erasure and holds its beam on the Nightcrawler's back.
        play("/galriria power add nightcrawler", "spawn player Bob 0 64 -3", "/galriria power add erasure Bob",
                "as Bob key key.galriria.ability_1 down", "tick 5");
        List<String> out = play("key key.galriria.ability_1", "tick");
        assertPrinted(out, "[c2s] galriria:use_ability");
        assertPrinted(out, "[actionbar] Your power is erased.");
        // 0.5 is the player's starting z, and any blink would have changed it.
        assertEquals(0.5, player().getZ(), "no teleport");
    }

    @Test
    void theSecondPlayerIsToldWhenTheBeamRefusesHim() {
        // Here the first player holds the beam on the second player, who stands three blocks ahead
        // at z 3, so the refusal goes to the second player's action bar.
        play("/galriria power add erasure", "spawn player Bob 0 64 3", "/galriria power add nightcrawler Bob",
                "key key.galriria.ability_1 down", "tick 5");
        List<String> out = play("as Bob key key.galriria.ability_1");
        assertPrinted(out, "[c2s] galriria:use_ability");
        assertPrinted(out, "[actionbar Bob] Your power is erased.");
    }

    @Test
    void twoFusedPlayersStayFusedUntilTheDriverFusesAgain() {
        // The vial gives Bob the power and the matrix (the splicer is worn); either of the two may drive.
        play("/galriria power add fire_storm", "put splicer quantum_splicer", "spawn player Bob 1 64 0", "use matrix_vial",
                "tick 25", "key key.galriria.ability_1", "tick 5");
        // Looked up by name because play does not return the spawned player.
        ServerPlayer bob = player().server.getPlayerList().getPlayerByName("Bob");
        assertTrue(Firestorm.fused(player()) && Firestorm.fused(bob), "the rider stays bound");
        // The driver's Fire Wall fires, and his FUSE ends the fusion.
        String driver = Firestorm.controlling(player()) ? "" : "as Bob ";
        play(driver + "key key.galriria.ability_4");
        int fire = 0;
        // Counts fire blocks in a 17 by 5 by 17 box around the origin (1445 positions); any fire
        // counts as the wall having fired.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(-8, 64, -8), new BlockPos(8, 68, 8))) {
            if (player().level().getBlockState(at).is(Blocks.FIRE)) fire++;
        }
        assertTrue(fire > 0, "the driver's Fire Wall");
        play(driver + "key key.galriria.ability_1", "tick");
        assertFalse(Firestorm.fused(player()) || Firestorm.fused(bob));
    }

    @Test
    void theRiderGoesWithHisDriverToAnotherDimensionAndIsReleasedThere() {
        play("/galriria power add fire_storm", "put splicer quantum_splicer", "spawn player Bob 1 64 0", "use matrix_vial",
                "tick 25", "key key.galriria.ability_1", "tick 5");
        ServerPlayer bob = player().server.getPlayerList().getPlayerByName("Bob");
        String driver = Firestorm.controlling(player()) ? "" : "as Bob ";
        // The rider is whichever of the two players is not controlling.
        ServerPlayer rider = Firestorm.controlling(player()) ? bob : player();
        // Only the driver is teleported into the Nether, then presses FUSE again there to end the
        // fusion.
        play(driver + "/execute in minecraft:the_nether run tp @s 0 64 0", "tick", driver + "key key.galriria.ability_1", "tick");
        assertEquals(Level.NETHER, rider.level().dimension());
        // getCamera returning the rider itself shows the view was handed back on release.
        assertSame(rider, rider.getCamera(), "he looks through his own eyes again");
    }

    @Test
    void aGlacierCastLookingStraightDownRisesAheadOfHim() {
        // Pitch 90 looks straight down, and the ice at z 3 shows the glacier is placed ahead along
        // the facing direction, not at the feet.
        play("/galriria power add ice", "look 0 90", "key key.galriria.ability_3", "tick");
        assertTrue(player().level().getBlockState(new BlockPos(0, 64, 0)).isAir(), "not encased");
        assertTrue(player().level().getBlockState(new BlockPos(0, 64, 3)).is(Blocks.PACKED_ICE));
    }

    @Test
    void aSandShieldStillStandingWhenTheServerStopsIsGivenBack() {
        play("/galriria power add sandman", "tick 60", "key key.sneak down", "key key.galriria.ability_4",
                "key key.sneak up");
        // The shield stands as compacted sand at (0, 65, 2) before the restart; the next check
        // expects that block to be air afterwards.
        assertTrue(player().level().getBlockState(new BlockPos(0, 65, 2)).is(GalririaBlocks.COMPACTED_SAND.get()));
        play("restart");
        assertTrue(player().level().getBlockState(new BlockPos(0, 65, 2)).isAir());
    }

    @Test
    void oneHeldByStalagmitesCannotJumpUntilTheHoldEnds() {
        // Bob's spikes rise five blocks ahead of him, beside the one they hold, not under him.
        play("spawn player Bob 0 64 -5", "/galriria power add half_cold_half_hot Bob", "tick 5",
                "as Bob key key.galriria.ability_2", "tick", "key key.jump");
        // The player stood on the ground at y 64, and the jump key left him there.
        assertEquals(64.0, player().getY(), "pinned");
        play("tick 100", "key key.jump");
        // After a hundred more ticks the hold has ended, and the same key lifts him above 64.5.
        assertTrue(player().getY() > 64.5, "jumps again");
    }

    @Test
    void magnetoCrouchingStripsTheMetalOffTheOneAhead() {
        play("/galriria power add magneto", "spawn minecraft:villager 0 64 3");
        // Fetched right after spawning so the test can hand it an iron sword directly.
        Villager villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(8)).get(0);
        villager.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        play("key key.sneak down", "key key.galriria.ability_2", "key key.sneak up");
        assertTrue(villager.getMainHandItem().isEmpty());
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.is(Items.IRON_SWORD)));
        // A running cooldown on slot 1 shows the disarm counted as a use and was not refused.
        assertTrue(power().getCooldown(1) > 0, "the disarm went through");
    }

    @Test
    void aimedAbilitiesFindTheLivingTargetAhead() {
        // The Hulk's Heavy Blow lands on a villager three blocks ahead and throws it back.
        play("/galriria power add hulk", "key key.galriria.ability_1", "tick 40", "spawn minecraft:villager 0 64 3");
        Villager villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(8)).get(0);
        assertPrinted(play("key key.galriria.ability_2", "tick"), "[sound] minecraft:player_attack_knockback");
        assertTrue(villager.getHealth() < villager.getMaxHealth());
        // The villager was spawned at z 3, so ending past z 3.5 means it was pushed away from the
        // player.
        assertTrue(villager.getZ() > 3.5, "thrown back");

        // Gambit's Sleight of Hand takes what the one ahead holds.
        play("/galriria power add gambit", "spawn mind_keeper 0 64 2", "key key.galriria.ability_4", "tick");
        assertEquals(GalririaItems.SCEPTRE.get(), player().getMainHandItem().getItem());
    }

    @Test
    void aTelekineticHoldLostToDistanceLetsTheMobFallAgain() {
        // One time in ten Telepath wakes with it and is made active; adding it again drops Telepath.
        do play("/galriria power add telekinesis"); while (power().ownedCount() > 1);
        play("spawn minecraft:cow 0 64 4", "key key.galriria.ability_1", "tick 3");
        Cow cow = player().serverLevel().getEntitiesOfClass(Cow.class, player().getBoundingBox().inflate(8)).get(0);
        assertTrue(cow.isNoGravity(), "held");
        // Teleporting to z 60 puts the player about 56 blocks from the cow at z 4; after two ticks
        // the hold must be gone and gravity back.
        play("/tp @s 0 64 60", "tick 2");
        assertFalse(cow.isNoGravity());
    }
}
