// Stand-in for the game (Yarn: command.argument.BlockStateArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A block typed by its id (minecraft: when no namespace; no [properties] here), looked up in the block registry. */
public class class_2257 implements ArgumentType<class_2247> {
    private final class_7733<class_2248> registryEntry; // stand-in: the id is read as a registry entry

    public class_2257(class_7157 registryAccess) { this.registryEntry = class_7733.method_45603(registryAccess, class_7924.field_41254); }

    public static class_2257 method_9653(class_7157 registryAccess) { return new class_2257(registryAccess); } // blockState

    public static class_2247 method_9655(CommandContext<class_2168> context, String name) { return context.getArgument(name, class_2247.class); } // getBlockState

    @Override
    public class_2247 parse(StringReader reader) throws CommandSyntaxException { return new class_2247(registryEntry.parse(reader).comp_349().method_9564()); }
}
