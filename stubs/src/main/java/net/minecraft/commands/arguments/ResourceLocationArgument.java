// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.ResourceLocation;

/** An id, "namespace:path" or a path of the game's namespace. */
public final class ResourceLocationArgument implements ArgumentType<ResourceLocation> {

    public static ResourceLocationArgument id() {
        return new ResourceLocationArgument();
    }

    public static ResourceLocation getId(CommandContext<?> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocation.tryParse(reader.readWord());
        if (id == null) throw CommandSyntaxException.at(reader, start, "Invalid ID");
        return id;
    }
}
