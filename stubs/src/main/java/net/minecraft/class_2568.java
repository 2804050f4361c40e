// Stand-in for the game (Yarn: text.HoverEvent), written from the mod's callers.
package net.minecraft;

public class class_2568 {
    private final class_2568.class_5247<?> action;
    private final Object contents;

    public <T> class_2568(class_2568.class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    public class_2568.class_5247<?> method_10892() { return action; } // getAction

    @SuppressWarnings("unchecked")
    public <T> T method_10891(class_2568.class_5247<T> action) { return this.action == action ? (T) contents : null; } // getValue

    @Override public boolean equals(Object o) { return o instanceof class_2568 e && e.action == action && java.util.Objects.equals(e.contents, contents); }
    @Override public int hashCode() { return java.util.Objects.hash(action, contents); }
    @Override public java.lang.String toString() { return "HoverEvent{action=" + action + ", value='" + contents + "'}"; }

    // text.HoverEvent$Action
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text"); // SHOW_TEXT
        /**
         * The game gives the item and entity actions their own content classes as value types; in
         * this stub both accept any Object.
         */
        public static final class_5247<Object> field_24343 = new class_5247<>("show_item"); // SHOW_ITEM
        public static final class_5247<Object> field_24344 = new class_5247<>("show_entity"); // SHOW_ENTITY

        private final java.lang.String name;

        private class_5247(java.lang.String name) { this.name = name; }

        public java.lang.String method_27674() { return name; } // getName

        public static class_5247<?> method_27670(java.lang.String name) { // byName
            return switch (name) {
                case "show_text" -> field_24342;
                case "show_item" -> field_24343;
                case "show_entity" -> field_24344;
                default -> null;
            };
        }

        @Override public java.lang.String toString() { return "<action " + name + ">"; }
    }
}
