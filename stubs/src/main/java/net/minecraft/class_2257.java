// Stand-in for the game (Yarn: command.argument.BlockStateArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * A block typed by its id (minecraft: when no namespace), looked up in the block registry, then optionally the values of
 * its properties in brackets ({@code minecraft:oak_door[facing=north,hinge=right]}); the others keep their default.
 */
public class class_2257 implements ArgumentType<class_2247> {
    private static final Dynamic2CommandExceptionType UNKNOWN_PROPERTY = new Dynamic2CommandExceptionType((block, property) -> class_2561.method_43469("argument.block.property.unknown", block, property));
    private static final Dynamic2CommandExceptionType INVALID_PROPERTY = new Dynamic2CommandExceptionType((property, value) -> class_2561.method_43469("argument.block.property.invalid", property, value));
    private static final SimpleCommandExceptionType UNCLOSED_PROPERTIES = new SimpleCommandExceptionType(class_2561.method_43471("argument.block.property.unclosed"));
    private final class_7733<class_2248> registryEntry; // stand-in: the id is read as a registry entry

    public class_2257(class_7157 registryAccess) { this.registryEntry = class_7733.method_45603(registryAccess, class_7924.field_41254); }

    public static class_2257 method_9653(class_7157 registryAccess) { return new class_2257(registryAccess); } // blockState

    public static class_2247 method_9655(CommandContext<class_2168> context, String name) { return context.getArgument(name, class_2247.class); } // getBlockState

    @Override
    public class_2247 parse(StringReader reader) throws CommandSyntaxException {
        class_6880.class_6883<class_2248> block = registryEntry.parse(reader);
        class_2680 state = block.comp_349().method_9564();
        if (!reader.canRead() || reader.peek() != '[') return new class_2247(state);
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String name = reader.readString();
            class_2769<?> property = block.comp_349().method_9595().method_11663(name);
            if (property == null) {
                reader.setCursor(start);
                throw UNKNOWN_PROPERTY.createWithContext(reader, block.method_40237().method_29177(), name);
            }
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            start = reader.getCursor();
            String value = reader.readString();
            state = with(state, property, value);
            if (state == null) {
                reader.setCursor(start);
                throw INVALID_PROPERTY.createWithContext(reader, name, value);
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') reader.skip();
            else if (!reader.canRead() || reader.peek() != ']') throw UNCLOSED_PROPERTIES.createWithContext(reader);
        }
        if (!reader.canRead()) throw UNCLOSED_PROPERTIES.createWithContext(reader);
        reader.skip();
        return new class_2247(state);
    }

    /** The state with the property's value named, or null when the property has no such value. */
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(parsed -> state.method_11657(property, parsed)).orElse(null);
    }
}
