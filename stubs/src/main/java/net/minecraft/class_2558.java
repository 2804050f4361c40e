// Stand-in for the game (Yarn: text.ClickEvent), written from the mod's callers.
package net.minecraft;

public class class_2558 {
    private final class_2558.class_2559 action;
    private final java.lang.String value;

    public class_2558(class_2558.class_2559 action, java.lang.String value) {
        this.action = action;
        this.value = value;
    }

    public class_2558.class_2559 method_10845() { return action; } // getAction
    public java.lang.String method_10844() { return value; } // getValue

    @Override public boolean equals(Object o) { return o instanceof class_2558 e && e.action == action && java.util.Objects.equals(e.value, value); }
    @Override public int hashCode() { return java.util.Objects.hash(action, value); }
    @Override public java.lang.String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    // text.ClickEvent$Action
    public enum class_2559 {
        field_11749("open_url"), // OPEN_URL
        field_11746("open_file"), // OPEN_FILE
        field_11750("run_command"), // RUN_COMMAND
        field_11745("suggest_command"), // SUGGEST_COMMAND
        field_11748("change_page"), // CHANGE_PAGE
        field_21462("copy_to_clipboard"); // COPY_TO_CLIPBOARD

        private final java.lang.String name;

        class_2559(java.lang.String name) { this.name = name; }

        public java.lang.String method_10846() { return name; } // getName

        public static class_2559 method_10848(java.lang.String name) { // byName
            for (class_2559 a : values()) if (a.name.equals(name)) return a;
            return null;
        }
    }
}
