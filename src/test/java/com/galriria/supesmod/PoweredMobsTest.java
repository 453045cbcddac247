/*
 * Checks the powered_mobs setting. With the setting on and the chance at 100, a newly spawned
 * vanilla mob must get a power from MobPowers. Its health must be refilled to its new maximum, and
 * it must keep both the power and its attribute values across a server restart. The helpers find
 * mobs within 16 blocks of the player and list every registered attribute the mob has, in registry
 * order, so two readings can be compared as plain lists.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.IrradiatedSpider;
import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.Power;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ZombieVillager;

import org.junit.jupiter.api.Test;

/** Job 17: with the setting on, newly spawned mobs get a power at the set chance, and keep it. */
class PoweredMobsTest extends HostTest {

    @Test
    void withTheSettingOnAtFullChanceASpawnedMobGetsAPower() {
        play("/galriria settings powered_mobs true", "/galriria settings powered_mob_chance 100",
                "spawn minecraft:creeper 2 64 0");
        Creeper creeper = nearest(Creeper.class);
        assertTrue(MobPowers.of(creeper).isPresent());
        // Equal health and max health show that the mob was healed after its power raised the
        // maximum.
        assertEquals(creeper.getMaxHealth(), creeper.getHealth(), "healed to its new health");
    }

    @Test
    void noPowerWhenTheSettingIsOffOrTheMobIsNotTheGames() {
        play("/galriria settings powered_mob_chance 100", "spawn minecraft:creeper 2 64 0");
        // Setting the chance alone grants nothing, because the powered_mobs setting itself starts
        // off.
        assertTrue(MobPowers.of(nearest(Creeper.class)).isEmpty(), "off by default");

        play("/galriria settings powered_mobs true", "spawn irradiated_spider 4 64 0");
        assertTrue(MobPowers.of(nearest(IrradiatedSpider.class)).isEmpty(), "only the game's own mobs");
    }

    /** The world keeps its mobs across a restart: a powered one keeps its power; spectral sharks never come back. */
    @Test
    void aRestartKeepsAPoweredMobAndDropsTheSpectralSharks() {
        play("/galriria settings powered_mobs true", "/galriria settings powered_mob_chance 100",
                "spawn minecraft:zombie_villager 0 64 3", "/galriria power add atlantean", "key key.galriria.ability_4");
        ZombieVillager mob = nearest(ZombieVillager.class);
        Power power = MobPowers.of(mob).orElseThrow();
        // The attribute values are taken before the restart so they can be compared with the
        // values after it.
        List<Double> passives = attributeValues(mob);
        assertEquals(3, around(Dolphin.class).size());
        play("restart");
        // Each check looks the mob up again instead of reusing the reference taken before the
        // restart.
        assertEquals(power, MobPowers.of(nearest(ZombieVillager.class)).orElseThrow());
        assertEquals(passives, attributeValues(nearest(ZombieVillager.class)), power + "'s passives stay");
        assertTrue(around(Dolphin.class).isEmpty());
    }

    private static List<Double> attributeValues(Mob mob) {
        // Only the attributes the mob has are kept, and registry order makes the lists from two
        // readings line up.
        return BuiltInRegistries.ATTRIBUTE.holders().filter(a -> mob.getAttribute(a) != null)
                .map(mob::getAttributeValue).toList();
    }

    private static <T extends Mob> T nearest(Class<T> type) {
        // This returns the first entity found, not the closest one by distance, so it relies on
        // only one mob of that type being in range.
        return around(type).get(0);
    }

    private static <T extends Mob> List<T> around(Class<T> type) {
        return player().serverLevel().getEntitiesOfClass(type, player().getBoundingBox().inflate(16));
    }
}
