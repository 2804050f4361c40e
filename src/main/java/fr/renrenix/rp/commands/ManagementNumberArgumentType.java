/*
 * Brigadier argument that reads one whitespace-delimited token as either a "#n" management number
 * or a bare legacy ID, returning "#n" as -n and a bare n as n. The Nullable subclass also accepts
 * a bare 0. register() binds each class to its own identifier, with a singleton serializer built
 * from the matching factory method.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.ArgumentTypeRegistry;
import net.minecraft.class_2319;
import net.minecraft.class_2960;

public class ManagementNumberArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
        value -> new LiteralMessage("Référence invalide : " + value
            + ". Utilisez #1 pour le numéro de gestion ou un ancien ID positif."));

    private ManagementNumberArgumentType() {}

    public static ManagementNumberArgumentType number() { return new ManagementNumberArgumentType(); }

    public static Nullable numberOrNone() { return new Nullable(); }

    /** Variant that additionally accepts a plain 0. */
    public static final class Nullable extends ManagementNumberArgumentType {
        private Nullable() {}
    }

    public static void register() {
        ArgumentTypeRegistry.registerArgumentType(
            new class_2960("renrenix_rp", "management_number"),
            ManagementNumberArgumentType.class,
            class_2319.method_41999(ManagementNumberArgumentType::number));
        ArgumentTypeRegistry.registerArgumentType(
            new class_2960("renrenix_rp", "management_number_or_none"),
            Nullable.class,
            class_2319.method_41999(ManagementNumberArgumentType::numberOrNone));
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek())) reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        boolean negative = token.startsWith("#");
        String number = negative ? token.substring(1) : token;
        try {
            // The digits-only check rejects signs and letters, and a digit run too large for int
            // makes parseInt throw; both cases land in the same catch.
            if (!number.matches("[0-9]+")) throw new NumberFormatException();
            int parsed = Integer.parseInt(number);
            // Trace: "#0" is always refused, a bare "0" is refused by number() but returns 0 from
            // numberOrNone(), "#7" returns -7, and "42" returns 42.
            if (parsed < 0 || (parsed == 0 && (negative || !(this instanceof Nullable)))) {
                throw new NumberFormatException();
            }
            // "#n" management numbers are returned negated; legacy IDs stay positive.
            return negative ? -parsed : parsed;
        } catch (NumberFormatException exception) {
            // The cursor is rewound to the token start so that the error's context points at the
            // whole rejected token.
            reader.setCursor(start);
            throw INVALID.createWithContext(reader, token);
        }
    }

    @Override
    public Collection<String> getExamples() { return List.of("#1", "#2", "42"); }
}
