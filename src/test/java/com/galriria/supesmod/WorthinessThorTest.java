/*
 * Follows Mjolnir from an unworthy grab to a worthy bind, a throw and a recall. It then covers the
 * worthiness enchantment at the anvil and the Worthy power given to a hero who already owns a
 * power. Karma is set with a debug command to make the player worthy. Results are read from the
 * block at the player's feet, the owner data on the held stack, the power state and the printed
 * lines. hit measures one attack as the health a nearby villager loses, and holds searches the
 * main inventory.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.event.WorthinessEvents;
import com.galriria.supesmod.item.MjolnirItem;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/** Job 14: worthiness, lifting and binding Mjolnir, Thor's throw and recall. */
class WorthinessThorTest extends HostTest {

    @Test
    void onlyTheWorthyLiftMjolnirWhichBindsThrowsAndComesBack() {
        // The unworthy use prints the refusal, and one tick later the hammer is no longer in the
        // inventory.
        assertPrinted(play("use mjolnir", "tick"), "[actionbar] You are not worthy.");
        assertFalse(holds(GalririaItems.MJOLNIR.get()), "the unworthy drop it");
        // The hammer comes to rest as a block at the player's feet, so that position is captured
        // now.
        BlockPos rest = player().blockPosition();
        assertTrue(player().serverLevel().getBlockState(rest).is(GalririaBlocks.MJOLNIR.get()), "it comes to rest");
        // Clicking the block prints the refusal exactly once and leaves the hammer where it lies.
        List<String> clicked = play("useon 0 64 0");
        assertEquals(1, clicked.stream().filter("[actionbar] You are not worthy."::equals).count(), "one click acts once");
        assertTrue(player().serverLevel().getBlockState(rest).is(GalririaBlocks.MJOLNIR.get()));

        // With karma at 25 the same click lifts it: the block turns to air, the stack is bound to
        // the player's UUID, and Thor is granted.
        play("/galriria debug karma set 25");
        assertPrinted(play("useon 0 64 0"), "[actionbar] You are worthy. The power of Thor is yours.");
        assertTrue(player().serverLevel().getBlockState(rest).isAir());
        assertTrue(MjolnirItem.boundTo(player().getMainHandItem(), player().getStringUUID()));
        assertEquals(Power.THOR, power().getPower().orElseThrow());

        // Using it while sneaking throws the hammer and leaves the hand empty.
        assertPrinted(play("key key.sneak down", "use", "key key.sneak up"), "[spawn] galriria:thrown_hammer");
        assertTrue(player().getMainHandItem().isEmpty());
        // Scrolling while the hammer is out sends the reach packet.
        assertPrinted(play("scroll 1"), "[c2s] galriria:hammer_reach");
        // A plain use ten ticks later sends the recall packet, and the next 40 ticks bring it back
        // to hand, still bound.
        List<String> out = play("tick 10", "use", "tick 40");
        assertPrinted(out, "[c2s] galriria:hammer_recall");
        assertTrue(MjolnirItem.boundTo(player().getMainHandItem(), player().getStringUUID()), "back in hand");
    }

    @Test
    void aTossedHammerComesToRestAsABlock() {
        // A dropped hammer ends up as a block at the player's feet instead of in the inventory.
        play("put 0 mjolnir", "key key.drop");
        assertFalse(holds(GalririaItems.MJOLNIR.get()));
        assertTrue(player().serverLevel().getBlockState(player().blockPosition()).is(GalririaBlocks.MJOLNIR.get()));
    }

    @Test
    void aWorthinessBookOnATridentAtTheAnvilMakesAWorthyTridentThatHitsHarder() {
        play("/galriria debug karma set 25", "put 0 minecraft:trident", "spawn minecraft:villager 1 64 0");
        // The baseline damage from a plain trident, for comparison with the enchanted one.
        float plain = hit();

        // With the book given and the anvil opened, the trident and book go into its inputs and a
        // name is typed into the field.
        play("put 0 minecraft:air", "/give @s minecraft:enchanted_book[stored_enchantments={\"galriria:worthiness\":1}]",
                "place minecraft:anvil 2 64 0", "useon 2 64 0", "put 0 minecraft:trident", "shift 30", "type Stormcleaver");
        // Without levels the result cannot be taken; adding 8 makes it exactly affordable, leaving
        // 0 afterwards.
        assertPrinted(play("take 2"), "[error] slot 2 cannot be taken from");
        play("/xp add @s 8 levels");
        assertPrinted(play("take 2"), "[take] 1 minecraft:trident");
        assertEquals(0, player().experienceLevel, "the anvil took its 8 levels");
        // The taken trident comes to hand locked by worthiness.
        assertTrue(WorthinessEvents.locked(player().getMainHandItem()));
        assertEquals("Stormcleaver", player().getMainHandItem().getHoverName().getString(), "named as typed");
        assertPrinted(play("status"), "[status] tooltip Worthy: Sharpness III, Looting II");
        // Worthiness counts as Sharpness III on a weapon: 2 more damage a full hit.
        assertEquals(plain + 2, hit(), 0.01);
    }

    @Test
    void aWorthinessBookMakesAnIronPickaxeAWorthyToolAndIsTakenOnAHoe() {
        // One command string gives the book for both anvil runs.
        String book = "/give @s minecraft:enchanted_book[stored_enchantments={\"galriria:worthiness\":1}]";
        play("/galriria debug karma set 25", "/xp add @s 30 levels", book, "place minecraft:anvil 2 64 0",
                "useon 2 64 0", "put 0 minecraft:iron_pickaxe", "shift 30");
        assertPrinted(play("take 2"), "[take] 1 minecraft:iron_pickaxe");
        // On a tool, the same enchantment reads as Efficiency II and Fortune II instead of the
        // weapon's pair.
        assertPrinted(play("status"), "[status] tooltip Worthy: Efficiency II, Fortune II");
        // A second book goes onto a hoe, and the anvil's result can be taken.
        play(book, "put 0 minecraft:iron_hoe", "shift 31");
        assertPrinted(play("take 2"), "[take] 1 minecraft:iron_hoe");
    }

    /** A full-strength hit on the villager nearby with the held item; gives the damage it took. */
    private static float hit() {
        // The first living entity within 4 blocks that is not the player is taken to be the
        // villager.
        LivingEntity villager = player().serverLevel().getEntitiesOfClass(LivingEntity.class,
                player().getBoundingBox().inflate(4), e -> e != player()).get(0);
        // The damage is the health lost to a single attack made after a 30-tick recharge.
        float before = villager.getHealth();
        play("tick 30", "attack minecraft:villager");
        return before - villager.getHealth();
    }

    @Test
    void aWorthyHeroWithAPowerOfHisOwnIsMadeWorthyNotThorAndOnlyWhileHolding() {
        // Already owning Kryptonian, the worthy holder is given Worthy alongside it rather than
        // Thor.
        play("/galriria debug karma set 25", "/galriria power add kryptonian", "use mjolnir", "tick 10");
        assertTrue(power().hasPowerId(Power.WORTHY.id()));
        assertFalse(power().hasPowerId(Power.THOR.id()));

        // Emptying slot 0 ends Worthy within 10 ticks, while Kryptonian stays.
        play("put 0 minecraft:air", "tick 10");
        assertFalse(power().hasPowerId(Power.WORTHY.id()), "Worthy goes with the hammer");
        assertTrue(power().hasPowerId(Power.KRYPTONIAN.id()));
    }

    @Test
    void aHammerBoundToAnotherIsNotTakenOver() {
        play("/galriria debug karma set 25", "put 0 mjolnir");
        // The owner component is set to another id before the use.
        player().getMainHandItem().set(GalririaDataComponents.THOR_OWNER.get(), "someone-else");
        play("use");
        // The use grants nothing, and the hammer keeps its owner.
        assertTrue(power().getPower().isEmpty());
        assertEquals("someone-else", MjolnirItem.owner(player().getMainHandItem()));
    }

    private static boolean holds(Item item) {
        // Only the main inventory list is searched, not the armour or off-hand slots.
        return player().getInventory().items.stream().anyMatch(s -> s.is(item));
    }
}
