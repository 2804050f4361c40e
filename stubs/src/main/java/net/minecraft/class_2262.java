// Stand-in for the game (Yarn: command.argument.BlockPosArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2262 implements ArgumentType<class_2267> {
    public static final SimpleCommandExceptionType field_10703 = new SimpleCommandExceptionType(class_2561.method_43471("argument.pos.unloaded")); // UNLOADED_EXCEPTION
    public static final SimpleCommandExceptionType field_10704 = new SimpleCommandExceptionType(class_2561.method_43471("argument.pos.outofworld")); // OUT_OF_WORLD_EXCEPTION
    public static final SimpleCommandExceptionType field_29499 = new SimpleCommandExceptionType(class_2561.method_43471("argument.pos.outofbounds")); // OUT_OF_BOUNDS_EXCEPTION

    public static class_2262 method_9698() { return new class_2262(); } // blockPos

    public static class_2338 method_9696(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getLoadedBlockPos
        class_2338 pos = method_48299(context, name);
        class_3218 world = context.getSource().method_9225();
        if (!world.method_22340(pos)) throw field_10703.create();
        if (!world.method_24794(pos)) throw field_10704.create();
        return pos;
    }

    public static class_2338 method_48299(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getBlockPos
        return context.getArgument(name, class_2267.class).method_9704(context.getSource());
    }

    /**
     * The game also reads caret (local) coordinates here, relative to where the source looks, but
     * this stub hands all input to the absolute and relative reader, so '^' fails.
     */
    @Override
    public class_2267 parse(StringReader reader) throws CommandSyntaxException { return class_2267.parse(reader, false); }
}
