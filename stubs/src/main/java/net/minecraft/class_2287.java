// Stand-in for the game (Yarn: command.argument.ItemStackArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An item typed by its id (minecraft: when no namespace), looked up in the item registry. */
public class class_2287 implements ArgumentType<class_2290> {
    private final class_7733<class_1792> registryEntry; // stand-in: the id is read as a registry entry

    public class_2287(class_7157 registryAccess) { this.registryEntry = class_7733.method_45603(registryAccess, class_7924.field_41197); }

    public static class_2287 method_9776(class_7157 registryAccess) { return new class_2287(registryAccess); } // itemStack

    public static class_2290 method_9777(CommandContext<class_2168> context, String name) { return context.getArgument(name, class_2290.class); } // getItemStackArgument

    @Override
    public class_2290 parse(StringReader reader) throws CommandSyntaxException { return new class_2290(registryEntry.parse(reader)); }
}
