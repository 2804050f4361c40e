// Stand-in for the game (Yarn: server.command.ServerCommandSource), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Who runs a command: its output (a player, the server console...), position, world, permission
 * level, name, server and entity. Feedback and errors go to the output (a player prints
 * "[to NAME] text"; the server prints the text).
 */
public class class_2168 implements class_2172 {
    public static final SimpleCommandExceptionType field_9824 = new SimpleCommandExceptionType(class_2561.method_43471("permissions.requires.player")); // REQUIRES_PLAYER_EXCEPTION
    public static final SimpleCommandExceptionType field_9827 = new SimpleCommandExceptionType(class_2561.method_43471("permissions.requires.entity")); // REQUIRES_ENTITY_EXCEPTION
    private final class_2165 field_9819; // output
    private final class_243 field_9817; // position
    private final class_3218 field_9828; // world
    private final int field_9815; // level
    private final String field_9826; // name
    private final class_2561 field_9825; // displayName
    private final net.minecraft.server.MinecraftServer field_9818; // server
    private final boolean silent;
    private final class_1297 field_9820; // entity
    private final class_241 field_9822; // rotation

    public class_2168(class_2165 output, class_243 pos, class_241 rot, class_3218 world, int level, String name, class_2561 displayName, net.minecraft.server.MinecraftServer server, class_1297 entity) {
        this(output, pos, rot, world, level, name, displayName, server, entity, false);
    }

    protected class_2168(class_2165 output, class_243 pos, class_241 rot, class_3218 world, int level, String name, class_2561 displayName, net.minecraft.server.MinecraftServer server, class_1297 entity, boolean silent) {
        this.field_9819 = output;
        this.field_9817 = pos;
        this.field_9822 = rot;
        this.field_9828 = world;
        this.field_9815 = level;
        this.field_9826 = name;
        this.field_9825 = displayName;
        this.field_9818 = server;
        this.field_9820 = entity;
        this.silent = silent;
    }

    public class_2168 method_9232(class_1297 entity) { // withEntity
        return entity == field_9820 ? this : new class_2168(field_9819, field_9817, field_9822, field_9828, field_9815, entity.method_5477().getString(), entity.method_5476(), field_9818, entity, silent);
    }

    public class_2168 method_9208(class_243 position) { // withPosition
        return position.equals(field_9817) ? this : new class_2168(field_9819, position, field_9822, field_9828, field_9815, field_9826, field_9825, field_9818, field_9820, silent);
    }

    public class_2168 method_9217() { // withSilent
        return silent ? this : new class_2168(field_9819, field_9817, field_9822, field_9828, field_9815, field_9826, field_9825, field_9818, field_9820, true);
    }

    public class_2168 method_9206(int level) { // withLevel
        return level == field_9815 ? this : new class_2168(field_9819, field_9817, field_9822, field_9828, level, field_9826, field_9825, field_9818, field_9820, silent);
    }

    public class_2168 method_9227(class_3218 world) { // withWorld
        return world == field_9828 ? this : new class_2168(field_9819, field_9817, field_9822, world, field_9815, field_9826, field_9825, field_9818, field_9820, silent);
    }

    public class_2561 method_9223() { return field_9825; } // getDisplayName

    public String method_9214() { return field_9826; } // getName

    @Override public boolean method_9259(int level) { return field_9815 >= level; } // hasPermissionLevel

    public class_243 method_9222() { return field_9817; } // getPosition

    public class_241 method_9210() { return field_9822; } // getRotation

    public class_3218 method_9225() { return field_9828; } // getWorld

    public class_1297 method_9228() { return field_9820; } // getEntity

    public class_1297 method_9229() throws CommandSyntaxException { // getEntityOrThrow
        if (field_9820 == null) throw field_9827.create();
        return field_9820;
    }

    public class_3222 method_9207() throws CommandSyntaxException { // getPlayerOrThrow
        if (field_9820 instanceof class_3222 player) return player;
        throw field_9824.create();
    }

    public class_3222 method_44023() { return field_9820 instanceof class_3222 player ? player : null; } // getPlayer

    public boolean method_43737() { return field_9820 instanceof class_3222; } // isExecutedByPlayer

    public net.minecraft.server.MinecraftServer method_9211() { return field_9818; } // getServer

    /** Sends the feedback to the output, and (when asked) to the operators. */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) { // sendFeedback
        boolean toOutput = field_9819.method_9200() && !silent;
        boolean toOps = broadcastToOps && field_9819.method_9201() && !silent;
        if (!toOutput && !toOps) return;
        class_2561 text = feedbackSupplier.get();
        if (toOutput) field_9819.method_43496(text);
        if (toOps) method_9212(text);
    }

    private void method_9212(class_2561 message) { // sendToOps
        class_2561 text = class_2561.method_43469("chat.type.admin", method_9223(), message).method_27695(class_124.field_1080, class_124.field_1056);
        if (field_9818.method_3767().method_8355(class_1928.field_19400)) {
            for (class_3222 player : field_9818.method_3760().method_14571()) {
                if (player != field_9819 && field_9818.method_3760().method_14569(player.method_7334())) player.method_43496(text);
            }
        }
        if (field_9819 != field_9818 && field_9818.method_3767().method_8355(class_1928.field_19397)) field_9818.method_43496(text);
    }

    public void method_9213(class_2561 message) { // sendError
        if (field_9819.method_9202() && !silent) field_9819.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }

    /**
     * Gives a fixed-size list view over the server's name array in this stub, while the game
     * returns a new list copied from it.
     */
    @Override public Collection<String> method_9262() { return java.util.Arrays.asList(field_9818.method_3858()); } // getPlayerNames
}
