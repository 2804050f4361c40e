// Stand-in for the game (Yarn: command.argument.PosArgument), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Three coordinates as typed: absolute, or relative to the source ("~", "~2"). */
public interface class_2267 {
    SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(class_2561.method_43471("argument.pos3d.incomplete"));

    class_243 method_9708(class_2168 source); // toAbsolutePos

    default class_2338 method_9704(class_2168 source) { return class_2338.method_49638(method_9708(source)); } // toAbsoluteBlockPos

    /** Reads "x y z"; block coordinates without a fraction are centred when asked. */
    static class_2267 parse(StringReader reader, boolean centerIntegers) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw INCOMPLETE.createWithContext(reader); }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
            } else {
                int numberStart = reader.getCursor();
                // Absolute values are read as doubles even for block positions, where the game
                // accepts whole numbers only, so a typed 1.5 passes here and is floored later.
                values[i] = reader.readDouble();
                String typed = reader.getString().substring(numberStart, reader.getCursor());
                if (centerIntegers && i != 1 && !typed.contains(".")) values[i] += 0.5D;
            }
        }
        return source -> {
            class_243 origin = source.method_9222();
            return new class_243(relative[0] ? origin.field_1352 + values[0] : values[0],
                    relative[1] ? origin.field_1351 + values[1] : values[1],
                    relative[2] ? origin.field_1350 + values[2] : values[2]);
        };
    }
}
