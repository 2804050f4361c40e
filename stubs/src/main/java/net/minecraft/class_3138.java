// Stand-in for the game (Yarn: server.command.SummonCommand), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * /summon ENTITY [X Y Z [NBT]] (operators, level 2): an entity of the type, read from the NBT (e.g.
 * {CustomName:'"Bob"'}), at the position (the source's when none), spawned in the source's world.
 */
public class class_3138 {
    private static final SimpleCommandExceptionType FAILED_EXCEPTION = new SimpleCommandExceptionType(class_2561.method_43471("commands.summon.failed"));
    private static final SimpleCommandExceptionType NOT_SUMMONABLE = new SimpleCommandExceptionType(class_2561.method_43471("entity.not_summonable"));

    public static void method_13690(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess) { // register
        dispatcher.register(class_2170.method_9247("summon").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("entity", class_7733.method_45603(registryAccess, class_7924.field_41266))
                        .executes(context -> method_13694(context.getSource(), class_7733.method_45602(context, "entity", class_7924.field_41266), context.getSource().method_9222(), new class_2487(), true))
                        .then(class_2170.method_9244("pos", class_2277.method_9737())
                                .executes(context -> method_13694(context.getSource(), class_7733.method_45602(context, "entity", class_7924.field_41266), class_2277.method_9736(context, "pos"), new class_2487(), true))
                                .then(class_2170.method_9244("nbt", class_2179.method_9284())
                                        .executes(context -> method_13694(context.getSource(), class_7733.method_45602(context, "entity", class_7924.field_41266), class_2277.method_9736(context, "pos"), class_2179.method_9285(context, "nbt"), false))))));
    }

    /**
     * The initialize flag is ignored in this stub. The game uses it to run a summoned mob's spawn
     * initialization when no NBT was given. The game also rejects a position outside the world's
     * limits, which this stub does not check.
     */
    public static class_1297 method_48758(class_2168 source, class_6880.class_6883<class_1299<?>> type, class_243 pos, class_2487 nbt, boolean initialize) throws CommandSyntaxException { // summon
        if (!type.comp_349().method_5896()) throw NOT_SUMMONABLE.create();
        class_2487 data = nbt.method_10553();
        data.method_10582("id", type.method_40237().method_29177().toString());
        class_1297 entity = class_1299.method_17842(data, source.method_9225(), created -> {
            created.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, created.method_36454(), created.method_36455());
            return created;
        });
        if (entity == null || !source.method_9225().method_8649(entity)) throw FAILED_EXCEPTION.create();
        return entity;
    }

    private static int method_13694(class_2168 source, class_6880.class_6883<class_1299<?>> type, class_243 pos, class_2487 nbt, boolean initialize) throws CommandSyntaxException { // execute
        class_1297 entity = method_48758(source, type, pos, nbt, initialize);
        source.method_9226(() -> class_2561.method_43469("commands.summon.success", entity.method_5476()), true);
        return 1;
    }
}
