// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Three coordinates, x y z: each a number, or "~" with an optional offset from the running
 * entity's own. A whole x or z is taken at the middle of its block.
 */
public final class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {

    public record Coordinate(boolean relative, double value) {
        double resolve(double own) {
            return relative ? own + value : value;
        }
    }

    /** The coordinates as typed. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    /** The place the coordinates name, from the running entity's position. */
    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        Coordinates c = context.getArgument(name, Coordinates.class);
        Entity entity = context.getSource().getEntity();
        // With no entity the origin is 0,0,0; the game resolves ~ from the source's position,
        // which for the console is the world spawn and which /execute can move.
        Vec3 own = entity == null ? Vec3.ZERO : entity.position();
        return new Vec3(c.x().resolve(own.x), c.y().resolve(own.y), c.z().resolve(own.z));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = coordinate(reader, true);
        Coordinate y = next(reader, start, false);
        Coordinate z = next(reader, start, true);
        return new Coordinates(x, y, z);
    }

    private static Coordinate next(StringReader reader, int start, boolean centred) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw CommandSyntaxException.at(reader, start, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        return coordinate(reader, centred);
    }

    private static Coordinate coordinate(StringReader reader, boolean centred) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only ~ is understood; the game's ^ local coordinates are not, and a leading ^ fails here
        // with "Expected a coordinate".
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) reader.skip();
        String number = reader.readUnquotedString();
        if (number.isEmpty()) {
            if (relative) return new Coordinate(true, 0);
            throw CommandSyntaxException.at(reader, start, "Expected a coordinate");
        }
        try {
            double value = Double.parseDouble(number);
            return new Coordinate(relative, value + (centred && !relative && !number.contains(".") ? 0.5 : 0));
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.at(reader, start, "Invalid double '" + number + "'");
        }
    }
}
