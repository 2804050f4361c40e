// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number (float) between an inclusive minimum and maximum. */
public class FloatArgumentType extends BoundedNumberArgumentType<Float> {
    private FloatArgumentType(float minimum, float maximum) {
        // Out-of-range values throw the shared numberTooLow/numberTooHigh errors and toString
        // always prints floatArg(min, max), unlike brigadier's floatTooLow/floatTooHigh and
        // float(...) text.
        super("floatArg", minimum, maximum);
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }

    @Override
    Float read(StringReader reader) throws CommandSyntaxException {
        return reader.readFloat();
    }
}
