// Stand-in for Brigadier's DoubleArgumentType: a decimal number within a minimum and maximum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double minimum, double maximum) {
        return new DoubleArgumentType(minimum, maximum);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    /** Reads digits, signs and a decimal point; the cursor is put back where a bad number began. */
    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Takes '+' as well, which Brigadier's readDouble does not read as part of a number.
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.'
                || reader.peek() == '-' || reader.peek() == '+')) {
            reader.skip();
        }
        String number = reader.getString().substring(start, reader.getCursor());
        double value;
        try {
            value = Double.parseDouble(number);
        } catch (NumberFormatException exception) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Invalid double '" + number + "'")).createWithContext(reader);
        }
        // One message covers both bounds here, where Brigadier throws separate too-low and
        // too-high errors.
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Double must be between " + minimum + " and " + maximum + ", found " + value)).createWithContext(reader);
        }
        return value;
    }
}
