// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

/** A number between an inclusive minimum and maximum: what the integer, long, float and double types share. */
abstract class BoundedNumberArgumentType<N extends Number & Comparable<N>> implements ArgumentType<N> {
    private final String name;
    final N minimum;
    final N maximum;

    BoundedNumberArgumentType(String name, N minimum, N maximum) {
        this.name = name;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    abstract N read(StringReader reader) throws CommandSyntaxException;

    /** Out of bounds puts the cursor back at the number, so the error points at it. */
    @Override
    public N parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        N result = read(reader);
        if (result.compareTo(minimum) < 0) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.numberTooLow().createWithContext(reader, result, minimum);
        }
        if (result.compareTo(maximum) > 0) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.numberTooHigh().createWithContext(reader, result, maximum);
        }
        return result;
    }

    @Override
    public Collection<String> getExamples() {
        return minimum instanceof Integer || minimum instanceof Long ? List.of("0", "123", "-123")
                : List.of("0", "1.2", ".5", "-1", "-.5", "-1234.56");
    }

    @Override
    public String toString() {
        return name + "(" + minimum + ", " + maximum + ")";
    }
}
