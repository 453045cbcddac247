/*
 * Checks world generation by asking the game's /locate for a structure or biome, teleporting the
 * player there, and scanning the chunks that have now generated. locate pulls x and z out of the
 * printed answer. assertStands looks for a site's mark block around that point, and count tallies
 * one block kind over a square of columns between two heights. The scan only finds blocks in
 * chunks near the player, so the order of locate, then teleport, then count must be kept.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.worldgen.WakandaRegion;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Job 37: the data's structures, the Wakanda region and the herb seam generate in the chunks a
 * player comes near (the Nether's and the End's too), where the game's /locate sends the player.
 */
class WorldgenTest extends HostTest {

    /** Plays /locate and gives the x and z of its answer ("The nearest … is at [x, y, z] …"). */
    private static int[] locate(String what) {
        List<String> out = play("/locate " + what);
        // The lines are joined so the answer is found wherever it was printed. The pattern takes
        // the first and third bracketed values and lets the middle one be a number or a tilde. For
        // example, "is at [-120, ~, 344]" gives {-120, 344}.
        Matcher m = Pattern.compile("is at \\[(-?\\d+), [^,]+, (-?\\d+)]").matcher(String.join("\n", out));
        // The failure message is built only when nothing matched.
        assertTrue(m.find(), () -> "no place in " + out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** After /locate and /tp, the structure's blocks (the mark of each) stand in the chunk it names. */
    @Test
    void theStructuresStandWhereLocateSendsThePlayer() {
        ServerLevel level = player().serverLevel();
        assertStands("mjolnir_site", "mjolnir");
        assertStands("weapon_x_bunker", "adamantium_tank");
        assertStands("nordic_church", "tesseract");
        // The bunker's data names the forests: the chunk it starts in is one.
        int[] bunker = locate("structure galriria:weapon_x_bunker");
        // Adding 8 to each coordinate samples the biome at height 64 inside the chunk the answer
        // names.
        assertTrue(level.getBiome(new BlockPos(bunker[0] + 8, 64, bunker[1] + 8)).is(TagKey.create(Registries.BIOME,
                ResourceLocation.withDefaultNamespace("is_forest"))));
    }

    /** The Bifrost takes Thor to the Nether, /execute in a player to the End; their sites stand there. */
    @Test
    void theNetherAndTheEndHoldTheirSites() {
        // The Nether is the last of the picker's rows, in sight once the list is scrolled down.
        play("/galriria power add thor", "key key.galriria.ability_3", "scroll -20", "click 83 130", "button Open",
                "tick 41");
        // 41 ticks after the picker's Open button, the Bifrost has moved the player into the
        // Nether, which is where assertStands will look.
        assertEquals(Level.NETHER, player().level().dimension());
        assertStands("aether_vault", "aether_seal");
        // The End is reached by command, then its site is checked the same way.
        play("/execute in minecraft:the_end run tp @s 0 64 0");
        assertEquals(Level.END, player().level().dimension());
        assertStands("power_temple", "power_orb");
    }

    /** Cerebro names the nearest village where /locate finds it, and its bell stands there, on grass. */
    @Test
    void cerebroFindsTheVillageLocateFinds() {
        // locate runs before any power is added, so its answer is the reference Cerebro's output
        // must match.
        int[] at = locate("structure minecraft:village_plains");
        // One time in ten Telekinesis wakes with Telepath and is made active; adding Telepath again drops it.
        do play("/galriria power add telepath"); while (power().ownedCount() > 1);
        // The printed coordinates must equal locate's x and z exactly.
        assertPrinted(play("key key.galriria.ability_5", "key key.hotbar.1"),
                "[chat]  Nearest village: " + at[0] + ", " + at[1]);
        play("/tp " + at[0] + " ~ " + at[1]);
        // The scan covers a 16 × 16 square of columns from the located point, counting only layer
        // 64, since the upper height is exclusive.
        assertEquals(1, count(player().serverLevel(), at[0], at[1], 16, Blocks.BELL, 64, 65));
        // The plains, a biome of the game, is covered with grass as every overworld biome is.
        assertEquals(256, count(player().serverLevel(), at[0], at[1], 16, Blocks.GRASS_BLOCK, 63, 64));
    }

    /** After /locate and /tp in the player's level, the site's mark stands near where it was found. */
    private static void assertStands(String site, String markId) {
        // The search square starts 16 blocks before the answer and is 48 wide, so on each axis it
        // reaches from 16 before to 31 after. It covers the level's full build height, so the same
        // check works in the Nether and the End.
        int[] at = locate("structure galriria:" + site);
        play("/tp " + at[0] + " ~ " + at[1]);
        ServerLevel level = player().serverLevel();
        Block mark = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("galriria", markId));
        assertTrue(count(level, at[0] - 16, at[1] - 16, 48, mark, level.getMinBuildHeight(),
                level.getMaxBuildHeight()) > 0, () -> site + " leaves no " + markId + " near " + at[0] + ", " + at[1]);
    }

    @Test
    void wakandaIsFoundAndWakandansLiveThere() {
        int[] at = locate("biome galriria:wakanda");
        List<String> out = play("/tp " + at[0] + " ~ " + at[1]);
        // The biome is read at the player's own position, so the teleport must land inside Wakanda
        // itself.
        assertTrue(player().serverLevel().getBiome(player().blockPosition()).is(WakandaRegion.WAKANDA));
        // A Wakandan spawn must appear among the lines printed by the teleport.
        assertPrinted(out, "[spawn] galriria:wakandan");
    }

    /** The herb grows on Wakanda's ground, with a vibranium seam 14 to 34 blocks under some of them. */
    @Test
    void theHerbSeamGrowsInWakanda() {
        int[] at = locate("biome galriria:wakanda");
        play("/tp " + at[0] + " ~ " + at[1]);
        ServerLevel level = player().serverLevel();
        Block herb = GalririaBlocks.HEART_SHAPED_HERB.get();
        int seams = 0;
        // This scans a 257 × 257 square centred on the found point, checking for the herb at
        // height 64 only.
        for (int x = at[0] - 128; x <= at[0] + 128; x++) {
            for (int z = at[1] - 128; z <= at[1] + 128; z++) {
                // For each herb, a 5 × 5 square centred on it is searched for vibranium ore from y
                // 28 up to 51.
                if (level.getBlockState(new BlockPos(x, 64, z)).is(herb)
                        && count(level, x - 2, z - 2, 5, GalririaBlocks.VIBRANIUM_ORE.get(), 28, 52) > 0) {
                    seams++;
                }
            }
        }
        assertTrue(seams > 0, "no herb with its seam in Wakanda");
    }

    /** A Kree lander's survivor stands beside the core at its centre, with the Kree power. */
    @Test
    void aShipsSurvivorIsBornWithItsSpeciesPower() {
        // 140 ticks give the event time to play out; exactly one alien must then stand within 240
        // blocks.
        play("/galriria debug event kree", "tick 140");
        List<AlienEntity> aliens = player().serverLevel().getEntitiesOfClass(AlienEntity.class,
                player().getBoundingBox().inflate(240));
        assertEquals(1, aliens.size());
        // The survivor's power is read through MobPowers.
        assertEquals(Power.KREE_HYBRID, MobPowers.of(aliens.get(0)).orElseThrow());
    }

    /** The stone site's Agamotto altar, a single block, starts the time vault's loop wherever it stands in range. */
    @Test
    void anAltarInRangeStartsTheTimeVault() {
        // One tick after the altar is placed, the loop message is printed.
        assertPrinted(play("place galriria:agamotto_altar 0 64 3", "tick"), "[chat] The time vault loops.");
    }

    /** The blocks of that kind in a square of columns from (x, z), size wide, between the heights. */
    private static int count(ServerLevel level, int x0, int z0, int size, Block block, int minY, int maxY) {
        // minY counts and maxY does not, so nothing is counted when size is 0 or maxY is not above
        // minY.
        int n = 0;
        // One mutable position is reused for every lookup.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x0 + size; x++) {
            for (int z = z0; z < z0 + size; z++) {
                for (int y = minY; y < maxY; y++) {
                    if (level.getBlockState(p.set(x, y, z)).is(block)) n++;
                }
            }
        }
        return n;
    }
}
