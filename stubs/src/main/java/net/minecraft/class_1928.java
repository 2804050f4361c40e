// Stand-in for the game (Yarn: world.GameRules), written from the mod's callers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The game rules of a server: one value per registered key, starting at its default. */
public class class_1928 {
    private static final Map<class_1928.class_4313<?>, Supplier<? extends class_1928.class_4315<?>>> RULE_TYPES = new LinkedHashMap<>();
    public static final class_1928.class_4313<class_1928.class_4310> field_19388 = register("mobGriefing", true); // DO_MOB_GRIEFING
    public static final class_1928.class_4313<class_1928.class_4310> field_19391 = register("doMobLoot", true); // DO_MOB_LOOT
    public static final class_1928.class_4313<class_1928.class_4310> field_19396 = register("doDaylightCycle", true); // DO_DAYLIGHT_CYCLE
    public static final class_1928.class_4313<class_1928.class_4310> field_19397 = register("logAdminCommands", true); // LOG_ADMIN_COMMANDS
    public static final class_1928.class_4313<class_1928.class_4310> field_19400 = register("sendCommandFeedback", true); // SEND_COMMAND_FEEDBACK
    public static final class_1928.class_4313<class_1928.class_4310> field_19409 = register("announceAdvancements", true); // ANNOUNCE_ADVANCEMENTS
    private final Map<class_1928.class_4313<?>, class_1928.class_4315<?>> rules = new LinkedHashMap<>();

    public class_1928() {
        for (Map.Entry<class_1928.class_4313<?>, Supplier<? extends class_1928.class_4315<?>>> e : RULE_TYPES.entrySet()) {
            rules.put(e.getKey(), e.getValue().get());
        }
    }

    private static class_1928.class_4313<class_1928.class_4310> register(String name, boolean initialValue) {
        class_1928.class_4313<class_1928.class_4310> key = new class_1928.class_4313<>(name);
        RULE_TYPES.put(key, () -> new class_1928.class_4310(initialValue));
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1928.class_4315<T>> T method_20746(class_1928.class_4313<T> key) { return (T) rules.get(key); } // get

    public boolean method_8355(class_1928.class_4313<class_1928.class_4310> key) { return method_20746(key).method_20753(); } // getBoolean

    // world.GameRules$Key
    public static final class class_4313<T extends class_1928.class_4315<T>> {
        final String name;

        class_4313(String name) { this.name = name; }

        public String method_20771() { return name; } // getName

        @Override public String toString() { return name; }
    }

    // world.GameRules$Rule
    public abstract static class class_4315<T extends class_1928.class_4315<T>> {
        public abstract int method_20781(); // getCommandResult

        protected abstract String method_20779(); // serialize

        @Override public String toString() { return method_20779(); }
    }

    // world.GameRules$BooleanRule
    public static class class_4310 extends class_1928.class_4315<class_1928.class_4310> {
        private boolean value;

        class_4310(boolean initialValue) { this.value = initialValue; }

        public boolean method_20753() { return value; } // get

        /**
         * The server argument is ignored. In the game, setting the rule also runs its change
         * callback when the server is not null, which does not happen here.
         */
        public void method_20758(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; } // set

        @Override public int method_20781() { return value ? 1 : 0; }

        @Override protected String method_20779() { return Boolean.toString(value); }
    }
}
