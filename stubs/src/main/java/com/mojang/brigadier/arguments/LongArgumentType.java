// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number (long) between an inclusive minimum and maximum. */
public class LongArgumentType extends BoundedNumberArgumentType<Long> {
    private LongArgumentType(long minimum, long maximum) {
        // Out-of-range values throw the shared numberTooLow/numberTooHigh errors and toString
        // always prints both bounds, unlike brigadier's longTooLow/longTooHigh and its shorter
        // longArg() form.
        super("longArg", minimum, maximum);
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    public long getMinimum() {
        return minimum;
    }

    public long getMaximum() {
        return maximum;
    }

    @Override
    Long read(StringReader reader) throws CommandSyntaxException {
        return reader.readLong();
    }
}
