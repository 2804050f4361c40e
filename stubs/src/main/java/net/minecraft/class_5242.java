// Stand-in for the game (Yarn: command.argument.UuidArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;

public class class_5242 implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType field_24318 = new SimpleCommandExceptionType(class_2561.method_43471("argument.uuid.invalid")); // INVALID_UUID

    public static class_5242 method_27643() { return new class_5242(); } // uuid

    public static UUID method_27645(CommandContext<class_2168> context, String name) { return context.getArgument(name, UUID.class); } // getUuid

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        // The scan accepts any letter or digit, so a run containing a character that is not hex is
        // taken whole and then rejected. The game reads only hex digits and dashes.
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || reader.peek() == '-')) reader.skip();
        try {
            return UUID.fromString(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw field_24318.createWithContext(reader);
        }
    }
}
