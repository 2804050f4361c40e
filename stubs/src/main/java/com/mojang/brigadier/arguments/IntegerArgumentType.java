// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number (int) between an inclusive minimum and maximum. */
public class IntegerArgumentType extends BoundedNumberArgumentType<Integer> {
    private IntegerArgumentType(int minimum, int maximum) {
        // Out-of-range values throw the shared numberTooLow/numberTooHigh errors and toString
        // always prints both bounds, unlike brigadier's integerTooLow/integerTooHigh and its
        // shorter integer() form.
        super("integer", minimum, maximum);
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    Integer read(StringReader reader) throws CommandSyntaxException {
        return reader.readInt();
    }
}
