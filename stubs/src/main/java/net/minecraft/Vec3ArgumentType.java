// Stand-in for the game's Vec3ArgumentType (Minecraft 1.20.1, yarn name net.minecraft.command.argument.Vec3ArgumentType; its intermediary name is not in mc-names.tsv): three coordinates, each a number or ~ (relative to the source).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class Vec3ArgumentType implements ArgumentType<Vec3ArgumentType.Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid coordinate"));

    public static Vec3ArgumentType vec3() { return new Vec3ArgumentType(); }

    /** The position against the source's. Numbers are taken as written (the game puts whole x and z at the block's middle). */
    public static class_243 getVec3(CommandContext<class_2168> context, String name) {
        Coordinates coordinates = context.getArgument(name, Coordinates.class);
        class_243 origin = context.getSource().method_9222();
        return new class_243(coordinates.resolve(0, origin.field_1352), coordinates.resolve(1, origin.field_1351), coordinates.resolve(2, origin.field_1350));
    }

    /** The block at these coordinates (relative ones count from the block the source is in). */
    public static class_2338 getBlockPos(CommandContext<class_2168> context, String name) {
        Coordinates coordinates = context.getArgument(name, Coordinates.class);
        class_243 origin = context.getSource().method_9222();
        return class_2338.method_49637(coordinates.resolve(0, Math.floor(origin.field_1352)),
                coordinates.resolve(1, Math.floor(origin.field_1351)), coordinates.resolve(2, Math.floor(origin.field_1350)));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            int start = reader.getCursor();
            while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-' || reader.peek() == '+')) reader.skip();
            String number = reader.getString().substring(start, reader.getCursor());
            if (number.isEmpty() && relative[i]) continue;
            try {
                values[i] = Double.parseDouble(number);
            } catch (NumberFormatException exception) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
        }
        return new Coordinates(values, relative);
    }

    /** Parsed coordinates, resolved when the command runs. */
    public record Coordinates(double[] values, boolean[] relative) {
        double resolve(int axis, double origin) {
            return relative[axis] ? origin + values[axis] : values[axis];
        }
    }
}
