/*
 * Checks that the data the mod's code names is present. The first test covers English text for
 * every galriria item and entity type and for every power name. The second covers a server level
 * for every dimension key the travel code names. The third covers a JSON file for each tag the
 * code and the Curios slots name, with each galriria entry in its registry. The last covers a
 * worthiness enchantment that locks a sword and makes it slip from an unworthy player. The
 * registry scans are filtered by namespace through ours. entries reads tag files straight from the
 * classpath, so a missing file shows up as an empty list.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.event.WorthinessEvents;
import com.galriria.supesmod.power.Cosmos;
import com.galriria.supesmod.power.Intangibility;
import com.galriria.supesmod.power.Nidavellir;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.RealityStone;
import com.galriria.supesmod.power.SentryVoid;
import com.galriria.supesmod.power.ShazamTemple;
import com.galriria.supesmod.power.SpaceTravel;
import com.galriria.supesmod.power.VestigeRealm;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/**
 * Jobs 1, 14 and 22: what the jobs look up in the mod's data is there: English for its messages and
 * names, a level for each dimension it travels to, its tags, and the worthiness that locks a weapon.
 */
class DataLookupsTest extends HostTest {

    @Test
    void messagesAndNamesAreEnglish() {
        // A message with a translated name in it, as the mod sends it on landing.
        List<String> out = play("/galriria debug lantern_world oa");
        assertPrinted(out, "[chat] Landed on Oa.");
        // A raw key starting with galriria. would appear here if the landing message or the name
        // inside it had no English text.
        assertNotPrinted(out, "galriria.");

        Language english = Language.getInstance();
        List<String> unnamed = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Only galriria-namespaced items are checked. Each missing key is collected, so a
            // failure lists all of them at once instead of stopping at the first.
            if (ours(BuiltInRegistries.ITEM.getKey(item)) && !english.has(item.getDescriptionId())) {
                unnamed.add(item.getDescriptionId());
            }
        }
        BuiltInRegistries.ENTITY_TYPE.stream().filter(t -> ours(BuiltInRegistries.ENTITY_TYPE.getKey(t)))
                .filter(t -> !english.has(t.getDescriptionId())).forEach(t -> unnamed.add(t.getDescriptionId()));
        // Power names come from the enum, not a registry, so every constant is checked whatever
        // its namespace.
        for (Power power : Power.values()) if (!english.has(power.nameKey())) unnamed.add(power.nameKey());
        // The message supplier is built only if the assertion fails.
        assertTrue(unnamed.isEmpty(), () -> "no English for " + unnamed);
    }

    private static boolean ours(ResourceLocation id) {
        // This matches the namespace exactly, so ids under minecraft or any other namespace give
        // false.
        return id.getNamespace().equals("galriria");
    }

    @Test
    void travelToAModDimensionFindsItsLevel() {
        play("/galriria debug lantern_world oa");
        assertEquals(ResourceLocation.fromNamespaceAndPath("galriria", "oa"), player().level().dimension().location());

        List<ResourceKey<Level>> named = new ArrayList<>(List.of(SpaceTravel.SPACE, SpaceTravel.VORMIR,
                SpaceTravel.NIDAVELLIR, Nidavellir.KEY, VestigeRealm.REALM, ShazamTemple.KEY, SentryVoid.VOID_LEVEL));
        // Bodies with a null level are skipped, so only bodies that lead to a dimension need a
        // level.
        for (Cosmos.Body body : Cosmos.Body.values()) if (body.level() != null) named.add(body.level());
        for (ResourceKey<Level> key : named) {
            // getLevel gives null for a key with no loaded level, which is what fails here.
            assertNotNull(GameHost.server().getLevel(key), () -> "no level " + key.location());
        }
    }

    /** The tags the code and the Curios slots name have their files, and each entry they list exists. */
    @Test
    void eachTagTheModNamesListsKnownEntries() throws IOException {
        List<TagKey<?>> tags = new ArrayList<>(List.of(Intangibility.PHASE_PROOF, RealityStone.NOT_DUPLICABLE,
                TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("dyeable"))));
        for (String slot : List.of(CuriosCompat.SLOT_GAUNTLET, CuriosCompat.SLOT_POWER_RING,
                CuriosCompat.SLOT_KRYPTONITE_RING, CuriosCompat.SLOT_GLASSES, CuriosCompat.SLOT_AI_CHIP,
                CuriosCompat.SLOT_SPLICER, CuriosCompat.SLOT_ARC_REACTOR, CuriosCompat.SLOT_BRACELET)) {
            tags.add(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(CuriosCompat.MODID, slot)));
        }
        for (TagKey<?> tag : tags) {
            // Only block tags use the block registry. Every other tag, whatever its registry, is
            // checked against items.
            Registry<?> registry = tag.registry() == Registries.BLOCK ? BuiltInRegistries.BLOCK : BuiltInRegistries.ITEM;
            List<String> entries = entries(tag);
            // An empty list means either no file or a file whose values array is empty, and both
            // count as a failure.
            assertFalse(entries.isEmpty(), () -> "no file for " + tag.location());
            for (String entry : entries) {
                ResourceLocation id = ResourceLocation.parse(entry);
                // The game's own entries the stand-in does not know are left out.
                if (!ours(id) && !registry.containsKey(id)) continue;
                // Since foreign ids the registry lacks were skipped above, this can only fail for
                // a galriria id that is missing from its registry.
                assertTrue(registry.containsKey(id), () -> tag.location() + " lists an unknown " + id);
            }
        }
    }

    private static List<String> entries(TagKey<?> tag) throws IOException {
        // The folder follows the same split as the registry choice. For example, the dyeable item
        // tag is read from /data/minecraft/tags/item/dyeable.json, because withDefaultNamespace
        // gives the minecraft namespace.
        String registry = tag.registry() == Registries.BLOCK ? "block" : "item";
        List<String> values = new ArrayList<>();
        try (InputStream in = DataLookupsTest.class.getResourceAsStream("/data/" + tag.location().getNamespace()
                + "/tags/" + registry + "/" + tag.location().getPath() + ".json")) {
            // A missing resource returns the empty list, which the caller reports as a missing
            // file.
            if (in == null) return values;
            // The file must be a top-level object with a values array of plain strings. An entry
            // written as an object throws from getAsString.
            for (JsonElement e : new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("values")) {
                values.add(e.getAsString());
            }
        }
        return values;
    }

    @Test
    void aWorthinessSwordSlipsFromTheUnworthy() {
        Holder<Enchantment> worthiness = GameHost.server().registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(WorthinessEvents.WORTHINESS);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // Worthiness at level 1 is enough for locked to report the sword as locked.
        EnchantmentHelper.updateEnchantments(sword, levels -> levels.set(worthiness, 1));
        assertTrue(WorthinessEvents.locked(sword));

        // The sword is set straight into slot 5 with no pickup. It is the following 20 ticks that
        // must find it and drop it.
        player().getInventory().setItem(5, sword);
        List<String> out = play("tick 20");
        assertPrinted(out, "[actionbar] It slips from your unworthy grasp.");
        // Slot 5 is empty afterwards, so the sword left the inventory, not just the hand.
        assertTrue(player().getInventory().getItem(5).isEmpty());

        // The first sword is gone, so a fresh copy goes into the same slot with karma at 25. After
        // the same 20 ticks it must still be there and still locked.
        play("/galriria debug karma set 25");
        player().getInventory().setItem(5, sword.copy());
        play("tick 20");
        assertTrue(WorthinessEvents.locked(player().getInventory().getItem(5)), "the worthy keep it");
    }
}
