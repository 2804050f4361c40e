// Stand-in for the game (Yarn: server.command.GiveCommand), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;

/** /give TARGETS ITEM [COUNT] (operators, level 2): the stacks go into each target's inventory, what does not fit is dropped. */
public class class_3068 {
    public static void method_13402(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess) { // register
        dispatcher.register(class_2170.method_9247("give").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .then(class_2170.method_9244("item", class_2287.method_9776(registryAccess))
                                .executes(context -> method_13401(context.getSource(), class_2287.method_9777(context, "item"), class_2186.method_9312(context, "targets"), 1))
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                        .executes(context -> method_13401(context.getSource(), class_2287.method_9777(context, "item"), class_2186.method_9312(context, "targets"), IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int method_13401(class_2168 source, class_2290 item, Collection<class_3222> targets, int count) { // execute
        // Unlike the game, which fails with commands.give.failed.toomanyitems when count passes
        // 100 times the max stack size, no limit here.
        int maxCount = item.method_9785().method_7882();
        for (class_3222 player : targets) {
            for (int left = count; left > 0; ) {
                int amount = Math.min(maxCount, left);
                left -= amount;
                class_1799 stack = item.method_9781(amount, false);
                // The game also plays a pickup sound for a fully inserted stack and sets the
                // player as owner of a dropped one; neither happens here.
                if (!player.method_31548().method_7394(stack) || !stack.method_7960()) player.method_7328(stack, false);
            }
        }
        class_2561 given = item.method_9781(count, false).method_7964();
        if (targets.size() == 1) {
            source.method_9226(() -> class_2561.method_43469("commands.give.success.single", count, given, targets.iterator().next().method_5476()), true);
        } else {
            source.method_9226(() -> class_2561.method_43469("commands.give.success.multiple", count, given, targets.size()), true);
        }
        return targets.size();
    }
}
