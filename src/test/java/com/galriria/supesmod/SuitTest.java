/*
 * Checks the Iron Man suits from suiting up to stowing. The Mark 5 case puts the suit on, the
 * ability keys stay silent until the fold ends after FOLD_TICKS, and IronSuit.worn names the suit
 * worn. Other tests cover instant breaking with a party-powered Mark 34, the sneak dial, sending a
 * stored suit off as a drone, and reflected damage between two Mark 48 wearers.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.MarkFiveCaseItem;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.SuitDial;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 18: the Mark 5 case, the suit keys, the faceplate, the suit dials and the legion. */
class SuitTest extends HostTest {

    @Test
    void theCaseSuitsUpKeysWorkOnceFoldedTheFaceplateFlipsAndTheSuitStowsBack() {
        // Slot 37 is the leggings slot, so the case must put these back when the suit is stowed.
        play("put 37 minecraft:iron_leggings");
        assertPrinted(play("use mark_5_case"), "[actionbar] Suited up.");
        assertEquals(IronSuit.MARK_5, IronSuit.worn(player()));
        assertTrue(MarkFiveCaseItem.folding(player()));
        // While the suit folds, the ability key sends no packet at all.
        assertNotPrinted(play("key key.galriria.ability_3"), "[c2s] galriria:suit_ability");

        play("tick " + MarkFiveCaseItem.FOLD_TICKS);
        List<String> out = play("key key.galriria.ability_3");
        assertPrinted(out, "[c2s] galriria:suit_ability");
        assertPrinted(out, "[actionbar] The reactor is flat; flight cuts out.");

        // The faceplate state is read first, so the test holds whichever way it starts.
        boolean open = IronMan.faceplateOpen(player());
        assertPrinted(play("key key.sneak down", "use", "key key.sneak up"), "[c2s] galriria:toggle_faceplate");
        assertNotEquals(open, IronMan.faceplateOpen(player()));

        // Using the case again with the whole suit worn stows it and restores the armour it
        // replaced.
        assertPrinted(play("use"), "[actionbar] The suit folds back into its case.");
        assertTrue(player().getItemBySlot(EquipmentSlot.LEGS).is(Items.IRON_LEGGINGS), "the old armour is back");
        assertTrue(player().getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.is(GalririaItems.MARK_5_CASE.get())));
    }

    @Test
    void aPartyPoweredMark34ChestplateUsedIsWornAndItsSuitClearsDebrisAtOnce() {
        // The boots go straight to slot 36, the feet slot, and the leggings are shift-clicked from
        // slot 1 into theirs. The party-powered chestplate is put on by use.
        play("put 36 mark_34_boots", "put 1 mark_34_leggings", "shift 1",
                "/give @s galriria:mark_34_chestplate[custom_data={GalririaPartyPower:1b}]", "use");
        assertEquals(IronSuit.MARK_34, IronSuit.worn(player()));
        long before = player().level().getGameTime();
        play("place minecraft:gravel 1 64 0", "break 1 64 0");
        assertTrue(player().level().getBlockState(new BlockPos(1, 64, 0)).isAir());
        // The game time is the same after the place and the break, so the gravel broke within the
        // same tick instead of being mined over several.
        assertEquals(before, player().level().getGameTime(), "broken at once");
    }

    @Test
    void aSuitMissingAPieceIsNotStowed() {
        // Taking slot 39, the head slot, leaves the suit without its helmet.
        play("use mark_5_case", "tick " + MarkFiveCaseItem.FOLD_TICKS, "take 39", "put 0 minecraft:air");
        assertPrinted(play("use"), "[actionbar] Wear the whole suit to stow it.");
        assertEquals(IronSuit.MARK_5, IronSuit.worn(player()));
        // No case reappears, so a refused stow leaves the suit on.
        assertTrue(player().getInventory().items.stream().noneMatch(s -> s.is(GalririaItems.MARK_5_CASE.get())));
    }

    @Test
    void sneakingOnADialledAbilityOpensItsDialAndReleasingSetsThePointedNotch() {
        play("use mark_5_case", "tick " + MarkFiveCaseItem.FOLD_TICKS);
        assertPrinted(play("key key.sneak down", "key key.galriria.ability_3 down"), "[screen] SuitDialScreen");
        // Four notches around the centre from the top: the third is straight below.
        play("point 213 212", "key key.galriria.ability_3 up", "key key.sneak up");
        // Notches are numbered from zero, so the third one is value 2.
        assertEquals(2, IronMan.dial(player(), SuitDial.UNIBEAM_POWER));
    }

    @Test
    void theEarpiecesCallShowsTheStoredSuitsAndPickingOneSendsItFlying() {
        // The Mark 8's four pieces are stored in inventory slots 10 to 13, where the earpiece's
        // call finds them.
        play("put glasses earpiece", "put 10 mark_8_helmet", "put 11 mark_8_chestplate", "put 12 mark_8_leggings", "put 13 mark_8_boots");
        assertPrinted(play("key key.galriria.ability_1"), "[screen] LegionScreen");
        play("click 213 90", "tick");
        List<SuitDroneEntity> drones = player().serverLevel().getEntitiesOfClass(SuitDroneEntity.class,
                player().getBoundingBox().inflate(64));
        // The first drone within 64 blocks is the one sent, and its mark confirms which suit was
        // picked.
        assertEquals(8, drones.get(0).mark());
        // Once the drone is sent, every stack in the main inventory is empty, so all four pieces
        // left with it.
        assertTrue(player().getInventory().items.stream().allMatch(ItemStack::isEmpty), "the suit left the inventory");
    }

    @Test
    void twoMark48WearersTradeOneReflectedBlowAndNoMore() {
        play("spawn player Bob 0 64 2");
        for (String who : new String[]{"", "as Bob "}) {
            // Each wearer gets the four Mark 48 pieces, with the party-power tag on the
            // chestplate, and uses each one to put it on. The empty prefix runs the verb as the
            // test player.
            for (String piece : new String[]{"boots", "leggings", "helmet", "chestplate[custom_data={GalririaPartyPower:1b}]"}) {
                play(who + "/give @s galriria:mark_48_" + piece, who + "use");
            }
        }
        ServerPlayer bob = player().server.getPlayerList().getPlayerByName("Bob");
        // No latent X-Gene (a one-in-twenty birth roll), which this lethal-sized blow would wake instead.
        bob.setData(GalririaAttachments.XGENE_PENDING.get(), "");
        // Bob's suit reflects part of the blow; the reflected hit is not reflected back again.
        assertNotPrinted(play("tick", "attack Bob"), "[error]");
        // Both are hurt: Bob by the blow and the attacker by its reflected part.
        assertTrue(bob.getHealth() < bob.getMaxHealth() && player().getHealth() < player().getMaxHealth());
    }
}
