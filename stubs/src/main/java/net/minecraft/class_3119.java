// Stand-in for the game (Yarn: server.command.SetBlockCommand), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** /setblock X Y Z BLOCK (operators, level 2): the block's default state replaces what is there. */
public class class_3119 {
    private static final SimpleCommandExceptionType FAILED_EXCEPTION = new SimpleCommandExceptionType(class_2561.method_43471("commands.setblock.failed"));

    public static void method_13623(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess) { // register
        // Only the plain form is registered here; the game's setblock also accepts a replace,
        // destroy or keep mode after the block.
        dispatcher.register(class_2170.method_9247("setblock").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("pos", class_2262.method_9698())
                        .then(class_2170.method_9244("block", class_2257.method_9653(registryAccess))
                                .executes(context -> method_13620(context.getSource(), class_2262.method_9696(context, "pos"), class_2257.method_9655(context, "block"))))));
    }

    private static int method_13620(class_2168 source, class_2338 pos, class_2247 block) throws CommandSyntaxException { // execute
        if (!block.method_9495(source.method_9225(), pos, 2)) throw FAILED_EXCEPTION.create();
        source.method_9226(() -> class_2561.method_43469("commands.setblock.success", pos.method_10263(), pos.method_10264(), pos.method_10260()), true);
        return 1;
    }
}
