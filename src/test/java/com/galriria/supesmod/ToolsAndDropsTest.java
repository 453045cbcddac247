/*
 * Measures mining in game ticks and melee in hits, and lists the items lying near the player to
 * check loot tables, mining tags and smelting. ticksToBreak brackets one break verb with the
 * level's game time. drops lists the item entities within 8 blocks, and hitsToKill attacks a new
 * villager every 20 ticks until it dies. Nothing removes dropped items, so drops collect across a
 * test and later assertions list the earlier ones too.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

/**
 * The game's tool tags, the held item's damage, the blocks' loot tables (the mod's own, with its
 * mining tags) and the furnace with the mod's smelting recipes.
 */
class ToolsAndDropsTest extends HostTest {

    @Test
    void aDiamondPickaxeBreaksStoneFasterThanAHandAndItDropsAsToTheThingsRockHands() {
        // Stone's hardness of 1.5 at 100 ticks a point gives 150, and breaking it by hand drops
        // nothing.
        assertEquals(150, ticksToBreak("break 0 62 1"), "by hand, 100 ticks for each point of hardness");
        assertEquals(List.of(), drops());
        play("put 0 minecraft:diamond_pickaxe");
        // 1.5 points at 30 ticks each, divided by speed 8, is 5.625 ticks, and whole ticks make it
        // 6; at speed 10 the same sum is 4.5, which becomes 5.
        assertEquals(6, ticksToBreak("break 0 62 2"), "a diamond pickaxe digs at 8, 30 ticks a point");
        // Emptying slot 0 makes the next break use The Thing's hands rather than the pickaxe.
        play("put 0 minecraft:air", "/galriria power add thing");
        assertEquals(5, ticksToBreak("break 0 62 3"), "The Thing's rock hands dig at 10");
        assertEquals(List.of("minecraft:stone", "minecraft:stone"), drops(), "the pickaxe's and The Thing's");
    }

    @Test
    void steelSkinsSteeledBareFistsBreakStoneAsFastAsAPickaxeAndUnsteeledAsAHand() {
        play("/galriria power add steel_skin", "key key.galriria.ability_1", "tick 5");
        // 1.5 × 30 ÷ 9 comes out at exactly 5 ticks.
        assertEquals(5, ticksToBreak("break 0 62 1"), "steeled fists dig at 9");
        assertEquals(List.of("minecraft:stone"), drops());
        // Pressing the same ability key a second time stands the steel down.
        play("key key.galriria.ability_1", "tick 5");
        assertEquals(150, ticksToBreak("break 0 62 2"), "stood down, a hand's time");
        assertEquals(List.of("minecraft:stone"), drops(), "and nothing more drops");
    }

    @Test
    void anIronSwordKillsAVillagerInFewerHitsThanAFist() {
        int fist = hitsToKill();
        play("put 0 minecraft:iron_sword");
        int sword = hitsToKill();
        // A villager's 20 health at 1 damage a punch takes 20 hits; the sword's 6 takes ceil(20 ÷
        // 6) = 4.
        assertEquals(20, fist);
        assertEquals(4, sword, "the sword's 5 more damage joins the player's while held");
    }

    @Test
    void uruOreDropsRawUruToAPickaxeWhichTheFurnaceSmeltsIntoAnIngot() {
        // Broken by hand first, neither the ore nor the charger leaves an item.
        play("place galriria:uru_ore 0 63 3", "break 0 63 3", "place galriria:charger 2 63 3", "break 2 63 3");
        assertEquals(List.of(), drops(), "by hand neither drops");
        play("put 0 minecraft:diamond_pickaxe", "place galriria:uru_ore 0 63 3", "break 0 63 3",
                "place galriria:charger 2 63 3", "break 2 63 3");
        // Oldest first: the raw uru from the ore, then the charger itself.
        assertEquals(List.of("galriria:raw_uru", "galriria:charger"), drops());

        // He steps down onto the raw uru, then cooks it with coal.
        play("/tp 0 63 3", "tick 2", "place minecraft:furnace 1 63 3", "useon 1 63 3", "shift 31",
                "put 1 minecraft:coal", "tick 199");
        // A furnace smelt takes 200 ticks, so the output slot is still empty at 199 and is filled
        // one tick later.
        assertPrinted(play("take 2"), "[error] slot 2 is empty");
        play("tick");
        assertPrinted(play("take 2"), "[take] 1 galriria:uru_ingot");
    }

    /** Plays the break and gives the game ticks it took. */
    private static long ticksToBreak(String verb) {
        // The difference counts every tick the break took only if play finishes the whole break
        // before it returns.
        long before = player().level().getGameTime();
        play(verb);
        return player().level().getGameTime() - before;
    }

    /** The items lying in the world, oldest first. */
    private static List<String> drops() {
        // The list keeps the order getEntitiesOfClass gives, which the assertions read as oldest
        // first.
        return player().serverLevel().getEntitiesOfClass(ItemEntity.class, player().getBoundingBox().inflate(8), e -> true).stream()
                .map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).toString()).toList();
    }

    /** Full-strength hits on a fresh villager until it dies. */
    private static int hitsToKill() {
        play("spawn minecraft:villager 1 64 0");
        // Only living villagers match, so the dead body from an earlier call in the same test is
        // passed over.
        LivingEntity villager = player().serverLevel().getEntitiesOfClass(Villager.class,
                player().getBoundingBox().inflate(4), LivingEntity::isAlive).get(0);
        int hits = 0;
        // The cap of 30 ends the loop if the villager never dies, and then the result is 30.
        while (villager.isAlive() && hits < 30) {
            // Twenty ticks between swings let the attack recharge, so every hit lands at full
            // strength.
            play("tick 20", "attack minecraft:villager");
            hits++;
        }
        return hits;
    }
}
