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
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/**
 * Job 37: the data's structures, the Wakanda region and the herb seam generate in the chunks a
 * player comes near, where the game's /locate sends the player.
 */
class WorldgenTest extends HostTest {

    /** Plays /locate and gives the x and z of its answer ("The nearest … is at [x, y, z] …"). */
    private static int[] locate(String what) {
        List<String> out = play("/locate " + what);
        Matcher m = Pattern.compile("is at \\[(-?\\d+), [^,]+, (-?\\d+)]").matcher(String.join("\n", out));
        assertTrue(m.find(), () -> "no place in " + out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** After /locate and /tp, the structure's blocks (the mark of each) stand in the chunk it names. */
    @Test
    void theStructuresStandWhereLocateSendsThePlayer() {
        ServerLevel level = player().serverLevel();
        String[][] sites = {{"mjolnir_site", "mjolnir"}, {"weapon_x_bunker", "adamantium_tank"},
                {"nordic_church", "tesseract"}};
        for (String[] site : sites) {
            int[] at = locate("structure galriria:" + site[0]);
            play("/tp " + at[0] + " ~ " + at[1]);
            Block mark = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("galriria", site[1]));
            assertTrue(count(level, at[0] - 16, at[1] - 16, 48, mark, level.getMinBuildHeight(),
                    level.getMaxBuildHeight()) > 0, () -> site[0] + " leaves no " + site[1] + " near " + at[0] + ", " + at[1]);
        }
        // The bunker's data names the forests: the chunk it starts in is one.
        int[] bunker = locate("structure galriria:weapon_x_bunker");
        assertTrue(level.getBiome(new BlockPos(bunker[0] + 8, 64, bunker[1] + 8)).is(TagKey.create(Registries.BIOME,
                ResourceLocation.withDefaultNamespace("is_forest"))));
    }

    @Test
    void wakandaIsFoundAndWakandansLiveThere() {
        int[] at = locate("biome galriria:wakanda");
        List<String> out = play("/tp " + at[0] + " ~ " + at[1]);
        assertTrue(player().serverLevel().getBiome(player().blockPosition()).is(WakandaRegion.WAKANDA));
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
        for (int x = at[0] - 128; x <= at[0] + 128; x++) {
            for (int z = at[1] - 128; z <= at[1] + 128; z++) {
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
        play("/galriria debug event kree", "tick 140");
        List<AlienEntity> aliens = player().serverLevel().getEntitiesOfClass(AlienEntity.class,
                player().getBoundingBox().inflate(240));
        assertEquals(1, aliens.size());
        assertEquals(Power.KREE_HYBRID, MobPowers.of(aliens.get(0)).orElseThrow());
    }

    /** The blocks of that kind in a square of columns from (x, z), size wide, between the heights. */
    private static int count(ServerLevel level, int x0, int z0, int size, Block block, int minY, int maxY) {
        int n = 0;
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
