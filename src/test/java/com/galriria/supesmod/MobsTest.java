/*
 * Spawns each of the mod's mobs through verbs or debug commands and finds them by scanning all
 * entities of the player's level. Behaviour is checked through printed lines, effects, health and
 * the player's power. The helpers return the live entity objects, so tests can call methods such
 * as state() on them right after the verbs.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.InheritorEntity;
import com.galriria.supesmod.entity.MindKeeperEntity;
import com.galriria.supesmod.entity.SymbioteEntity;
import com.galriria.supesmod.entity.WizardEntity;
import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.ShazamTemple;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;

/**
 * Job 36: each of the mod's mobs, spawned as a command does, does what its class sets out to do
 * (the irradiated spider's bite is job 20's).
 */
class MobsTest extends HostTest {

    private static <T extends Entity> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Scans every entity of the level rather than a box, and skips removed ones, so a mob that
        // died or left is not returned. Tests take get(0) after a single spawn.
        for (Entity e : player().serverLevel().getAllEntities()) {
            if (type.isInstance(e) && !e.isRemoved()) found.add(type.cast(e));
        }
        return found;
    }

    @Test
    void mindKeeperWieldsTheSceptreAndGripsNearbyPlayers() {
        play("spawn mind_keeper 20 64 0");
        MindKeeperEntity keeper = all(MindKeeperEntity.class).get(0);
        assertTrue(keeper.getItemBySlot(EquipmentSlot.MAINHAND).is(GalririaItems.SCEPTRE.get()));
        // 140 ticks give the keeper time to act on the player 20 blocks away.
        List<String> out = play("tick 140");
        assertPrinted(out, "[actionbar] The Mind Keeper grips your mind.");
        assertTrue(player().hasEffect(MobEffects.CONFUSION));
        assertTrue(player().hasEffect(MobEffects.BLINDNESS));
        // Amplifier 1 is level II. getEffect gives null when the effect is absent, so this line
        // throws rather than failing the assert if weakness is missing.
        assertEquals(1, player().getEffect(MobEffects.WEAKNESS).getAmplifier());
    }

    @Test
    void wizardCannotBeHurtAndGrantsShazamOnce() {
        // A held power sets up the refusal below. The attack is made before health is read.
        play("spawn wizard 1 64 1", "/galriria power add kryptonian", "attack wizard");
        // Health is still 100 after the attack, so the blow did no damage.
        assertEquals(100.0F, all(WizardEntity.class).get(0).getHealth());
        assertPrinted(play("useon wizard"), "[chat] Your heart is already bound to another power.");

        // Removing the power makes the player eligible for the grant.
        play("/galriria power remove");
        List<String> out = play("useon wizard");
        assertPrinted(out, "[chat] You are pure of heart. I grant you my power.");
        // The grant is marked by a lightning bolt spawn.
        assertPrinted(out, "[spawn] minecraft:lightning_bolt");
        assertEquals(Power.SHAZAM, power().getPower().orElseThrow());
        // A third use is refused because the player now holds Shazam.
        assertPrinted(play("useon wizard"), "[chat] You already carry my power. Go.");
    }

    /** A player of good karma crossing into the Nether may be called to the wizard's Rock of Eternity. */
    @Test
    void aWorthyCrossingIntoTheNetherIsCalledToTheWizard() {
        // Karma 100 and a 100 percent chance take luck out of the summon; the player is then moved
        // to the Nether.
        play("/galriria debug karma set 100", "/galriria debug shazam_chance 100",
                "/execute in minecraft:the_nether run tp @s 0 64 0");
        List<String> out = play("tick 40");
        assertPrinted(out, "[chat] You are summoned to the Rock of Eternity.");
        assertPrinted(out, "[spawn] galriria:wizard");
        // The player ends in the ShazamTemple dimension.
        assertEquals(ShazamTemple.KEY, player().level().dimension());
        play("/galriria debug shazam_chance 5");
    }

    /** A symbiote stalks whoever it can bond with, but fire turns it away (job 19 bonds one). */
    @Test
    void symbioteRecoilsFromFire() {
        // The torch goes into slot 0, the selected hotbar slot of a fresh player, so fire is in
        // hand when the symbiote comes.
        play("put 0 minecraft:torch", "spawn symbiote 4 64 0");
        SymbioteEntity symbiote = all(SymbioteEntity.class).get(0);
        // Within 30 ticks the shriek sound marks the recoil.
        assertPrinted(play("tick 30"), "[sound] minecraft:sculk_shrieker_shriek");
        assertEquals(SymbioteEntity.RECOIL, symbiote.state());
        // More than 8 blocks off and no power taken, so no bond formed.
        assertTrue(symbiote.distanceTo(player()) > 8);
        assertTrue(PowerManager.get(player()).isEmpty());
    }

    /** An inheritor's mob power is its Titan's; emptied of it, it crumbles (job 21 passes the Titan on). */
    @Test
    void inheritorWieldsItsTitanAndCrumblesWhenItIsTaken() {
        play("/galriria debug inheritor colossal");
        InheritorEntity inheritor = all(InheritorEntity.class).get(0);
        assertEquals(Power.COLOSSAL_TITAN, MobPowers.of(inheritor).orElseThrow());
        // As a Rogue or All For One stealing it does.
        assertEquals(Power.COLOSSAL_TITAN, MobPowers.take(inheritor).orElseThrow());
        assertTrue(inheritor.isRemoved());
    }
}
