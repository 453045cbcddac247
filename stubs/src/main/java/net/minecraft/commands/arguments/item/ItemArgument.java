// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * An item id, then optionally its components in brackets: {@code id[component=value,...]}, each
 * value written as a tag (SNBT) and read through the component's codec with the world's registries.
 */
public final class ItemArgument implements ArgumentType<ItemInput> {
    private final HolderLookup.Provider registries;

    private ItemArgument(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public static ItemArgument item(HolderLookup.Provider registries) {
        return new ItemArgument(registries);
    }

    public static ItemInput getItem(CommandContext<?> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocation.tryParse(readId(reader));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw CommandSyntaxException.at(reader, start, "Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        if (!reader.canRead() || reader.peek() != '[') return new ItemInput(stack);
        do {
            reader.skip();
            // No whitespace is skipped, so "stone[ damage=1 ]" fails here, while the game allows
            // spaces around names, '=' and commas.
            int at = reader.getCursor();
            String typeId = readId(reader);
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.tryParse(typeId));
            if (type == null || type.codec() == null) throw CommandSyntaxException.at(reader, at, "Unknown component '" + typeId + "'");
            if (!reader.canRead() || reader.peek() != '=') throw CommandSyntaxException.at(reader, reader.getCursor(), "Expected '='");
            reader.skip();
            at = reader.getCursor();
            set(stack, type, new TagParser(reader).readValue(), reader, at);
        } while (reader.canRead() && reader.peek() == ',');
        if (!reader.canRead() || reader.peek() != ']') throw CommandSyntaxException.at(reader, reader.getCursor(), "Expected ']'");
        reader.skip();
        return new ItemInput(stack);
    }

    private <T> void set(ItemStack stack, DataComponentType<T> type, Tag value, StringReader reader, int at)
            throws CommandSyntaxException {
        DataResult<T> decoded = type.codec().parse(RegistryOps.create(NbtOps.INSTANCE, registries), value);
        if (!decoded.isSuccess()) throw CommandSyntaxException.at(reader, at, "Malformed '" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type) + "' component: " + decoded);
        // A component named twice is just set again, with the later value winning, while the game
        // rejects a repeated component.
        stack.set(type, decoded.getOrThrow());
    }

    /** The characters of a resource location: letters, digits and _ - . / : */
    private static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
