// Part of the stand-in host for galriria: the blocks' loot tables of the mod's data, played as the game plays them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a broken block drops by its loot table ({@code data/<ns>/loot_table/blocks/<id>.json}): each
 * pool rolls its entries ({@code item}, {@code alternatives}) under their conditions
 * ({@code survives_explosion}, {@code match_tool} by items and enchantments, {@code inverted},
 * {@code any_of}, {@code all_of}), and each entry's functions ({@code set_count},
 * {@code apply_bonus}, {@code explosion_decay}) shape its stack. Enchantment levels are read as
 * the game reads them, through GetEnchantmentLevelEvent. A block of a mod without a table drops
 * nothing; the game's own blocks, whose tables the stand-in does not hold, are left to its rule.
 */
final class BlockLoot implements Block.LootSource {
    private final Map<ResourceLocation, JsonObject> tables;

    BlockLoot(Map<ResourceLocation, JsonObject> tables) {
        this.tables = tables;
    }

    @Override
    public List<ItemStack> drops(BlockState state, ServerLevel level, Entity breaker, ItemStack tool) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        JsonObject table = tables.get(id);
        if (table == null) return id.getNamespace().equals("minecraft") ? null : List.of();
        Roll roll = new Roll(level, tool, level.getRandom());
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement p : array(table, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!roll.passes(pool)) continue;
            // Only rolls is read in this stub: the game also adds bonus_rolls times the luck, and
            // applies the functions of the pool and of the table to each stack, which this stub
            // never does.
            for (int i = roll.number(pool.get("rolls")); i > 0; i--) {
                List<JsonObject> chosen = new ArrayList<>();
                for (JsonElement e : array(pool, "entries")) roll.expand(e.getAsJsonObject(), chosen);
                JsonObject entry = roll.pick(chosen);
                if (entry != null) {
                    ItemStack stack = roll.make(entry);
                    if (!stack.isEmpty()) out.add(stack);
                }
            }
        }
        // Stacks go out whole in this stub; the game splits a stack larger than its item's maximum
        // into several.
        return out;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String plain(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    /** One roll of a table: the level, the tool and the random it reads. */
    private record Roll(ServerLevel level, ItemStack tool, RandomSource random) {

        /** The entries that stand: an item whose conditions pass, an alternatives' first child that stands. */
        void expand(JsonObject entry, List<JsonObject> into) {
            if (!passes(entry)) return;
            String type = plain(entry.get("type").getAsString());
            if (type.equals("item")) {
                into.add(entry);
            } else if (type.equals("alternatives")) {
                for (JsonElement child : array(entry, "children")) {
                    List<JsonObject> found = new ArrayList<>();
                    expand(child.getAsJsonObject(), found);
                    if (!found.isEmpty()) {
                        into.addAll(found);
                        return;
                    }
                }
            } else {
                // Entry types other than item and alternatives throw in this stub, while the game
                // also plays tag, loot_table, group, sequence, dynamic and empty entries.
                throw new IllegalStateException("loot entry type not played: " + type);
            }
        }

        /** One of the entries, by their weights (1 when none is given). */
        JsonObject pick(List<JsonObject> entries) {
            int total = 0;
            for (JsonObject e : entries) total += weight(e);
            if (total <= 0) return null;
            int at = random.nextInt(total);
            for (JsonObject e : entries) {
                at -= weight(e);
                if (at < 0) return e;
            }
            return null;
        }

        /**
         * Quality is not read in this stub; the game adds quality times luck to the weight, floors
         * the sum and never lets it go below zero.
         */
        private static int weight(JsonObject entry) {
            return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
        }

        ItemStack make(JsonObject entry) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
            for (JsonElement f : array(entry, "functions")) {
                JsonObject function = f.getAsJsonObject();
                if (passes(function)) apply(function, stack);
            }
            return stack;
        }

        private void apply(JsonObject function, ItemStack stack) {
            switch (plain(function.get("function").getAsString())) {
                case "set_count" -> stack.setCount((function.has("add") && function.get("add").getAsBoolean() ? stack.getCount() : 0)
                        + number(function.get("count")));
                case "apply_bonus" -> {
                    int level = enchantment(function.get("enchantment").getAsString());
                    JsonObject parameters = function.has("parameters") ? function.getAsJsonObject("parameters") : new JsonObject();
                    int count = stack.getCount();
                    switch (plain(function.get("formula").getAsString())) {
                        case "ore_drops" -> {
                            if (level > 0) count *= Math.max(random.nextInt(level + 2) - 1, 0) + 1;
                        }
                        case "uniform_bonus_count" -> count += random.nextInt(parameters.get("bonusMultiplier").getAsInt() * level + 1);
                        case "binomial_with_bonus_count" -> {
                            float probability = parameters.get("probability").getAsFloat();
                            for (int i = 0; i < level + parameters.get("extra").getAsInt(); i++) {
                                if (random.nextFloat() < probability) count++;
                            }
                        }
                        default -> throw new IllegalStateException("bonus formula not played: " + function.get("formula"));
                    }
                    stack.setCount(count);
                }
                // No explosion breaks a block the player mines: nothing decays.
                case "explosion_decay" -> { }
                default -> throw new IllegalStateException("loot function not played: " + function.get("function"));
            }
        }

        /** Whether every condition of the entry, pool or function holds. */
        boolean passes(JsonObject o) {
            for (JsonElement c : array(o, "conditions")) {
                if (!holds(c.getAsJsonObject())) return false;
            }
            return true;
        }

        private boolean holds(JsonObject condition) {
            return switch (plain(condition.get("condition").getAsString())) {
                // Always true in this stub; the game's condition fails by chance only when an
                // explosion radius is given, and this stub plays no explosion.
                case "survives_explosion" -> true;
                case "inverted" -> !holds(condition.getAsJsonObject("term"));
                case "any_of" -> {
                    for (JsonElement t : array(condition, "terms")) if (holds(t.getAsJsonObject())) yield true;
                    yield false;
                }
                case "all_of" -> passes(withConditions(array(condition, "terms")));
                case "match_tool" -> matchesTool(condition.has("predicate") ? condition.getAsJsonObject("predicate") : new JsonObject());
                default -> throw new IllegalStateException("loot condition not played: " + condition.get("condition"));
            };
        }

        private static JsonObject withConditions(JsonArray terms) {
            JsonObject o = new JsonObject();
            o.add("conditions", terms);
            return o;
        }

        /** The tool is one of the predicate's items (an id, a "#" tag or a list) and has its enchantments' levels. */
        private boolean matchesTool(JsonObject predicate) {
            // Only items and the enchantments sub-predicate are checked in this stub, so other
            // keys such as count, components or other sub-predicates pass unchecked, whereas the
            // game checks them.
            if (predicate.has("items") && !anyOf(predicate.get("items"), this::isTool)) return false;
            JsonObject components = predicate.has("predicates") ? predicate.getAsJsonObject("predicates") : new JsonObject();
            if (!components.has("minecraft:enchantments")) return true;
            for (JsonElement e : components.getAsJsonArray("minecraft:enchantments")) {
                JsonObject wanted = e.getAsJsonObject();
                JsonElement levels = wanted.get("levels");
                int min = levels == null ? 1 : levels.isJsonPrimitive() ? levels.getAsInt()
                        : levels.getAsJsonObject().has("min") ? levels.getAsJsonObject().get("min").getAsInt() : 1;
                int max = levels == null || levels.isJsonPrimitive() ? (levels == null ? Integer.MAX_VALUE : min)
                        : levels.getAsJsonObject().has("max") ? levels.getAsJsonObject().get("max").getAsInt() : Integer.MAX_VALUE;
                if (!anyOf(wanted.get("enchantments"), id -> {
                    int level = enchantment(id);
                    return level >= min && level <= max;
                })) return false;
            }
            return true;
        }

        private boolean isTool(String id) {
            return id.startsWith("#") ? tool.is(TagKey.create(Registries.ITEM, ResourceLocation.parse(id.substring(1))))
                    : tool.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
        }

        private static boolean anyOf(JsonElement ids, java.util.function.Predicate<String> test) {
            if (ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) if (test.test(id.getAsString())) return true;
                return false;
            }
            return test.test(ids.getAsString());
        }

        private int enchantment(String id) {
            return EnchantmentHelper.getItemEnchantmentLevel(level, ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id)), tool);
        }

        /** A number of the data: a plain one, or uniform between min and max. */
        int number(JsonElement value) {
            if (value.isJsonPrimitive()) return (int) Math.floor(value.getAsFloat());
            JsonObject o = value.getAsJsonObject();
            String type = o.has("type") ? plain(o.get("type").getAsString()) : "uniform";
            if (type.equals("constant")) return (int) Math.floor(o.get("value").getAsFloat());
            // Providers other than constant and uniform throw in this stub, and min and max must
            // be plain numbers; the game also has providers such as binomial and score, and lets
            // them nest.
            if (!type.equals("uniform")) throw new IllegalStateException("number provider not played: " + type);
            int min = (int) Math.floor(o.get("min").getAsFloat());
            int max = (int) Math.floor(o.get("max").getAsFloat());
            return min >= max ? min : min + random.nextInt(max - min + 1);
        }
    }
}
