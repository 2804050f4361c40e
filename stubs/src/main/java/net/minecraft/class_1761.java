// Stand-in for the game (Yarn: item.ItemGroup), written from the mod's callers.
package net.minecraft;

/** A creative tab: name, icon and the collector that lists its stacks. */
public class class_1761 {
    private final class_1761.class_7916 type;
    private final class_2561 displayName;
    private final java.util.function.Supplier<class_1799> iconSupplier;
    private final class_1761.class_7914 entryCollector;

    class_1761(class_1761.class_7916 type, class_2561 displayName, java.util.function.Supplier<class_1799> iconSupplier, class_1761.class_7914 entryCollector) {
        this.type = type;
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public class_1761.class_7916 method_47312() { return type; } // getType
    public class_2561 method_7737() { return displayName; } // getDisplayName
    /**
     * The game caches the icon; this stub calls the supplier every time.
     */
    public class_1799 method_7747() { return iconSupplier.get(); } // getIcon

    /** The stacks that the collector lists now. */
    public java.util.Collection<class_1799> method_47313() { // getDisplayStacks
        java.util.List<class_1799> stacks = new java.util.ArrayList<>();
        // The game fills these once per update and rejects duplicates or counts other than one;
        // this reruns the collector each call, keeping all.
        entryCollector.accept(new class_1761.class_8128(), stacks::add);
        return stacks;
    }

    // item.ItemGroup$Entries
    @FunctionalInterface
    public interface class_7704 {
        void method_45420(class_1799 stack); // add

        default void method_45421(class_1935 item) { method_45420(new class_1799(item)); } // add

        default void method_45423(java.util.Collection<class_1799> stacks) { stacks.forEach(this::method_45420); } // addAll
    }

    // item.ItemGroup$EntryCollector
    @FunctionalInterface
    public interface class_7914 {
        void accept(class_1761.class_8128 displayContext, class_1761.class_7704 entries);
    }

    // item.ItemGroup$DisplayContext
    public static final class class_8128 {
    }

    // item.ItemGroup$Builder
    public static class class_7913 {
        private class_1761.class_7916 type = class_1761.class_7916.field_41052;
        private class_2561 displayName = class_2561.method_43473();
        private java.util.function.Supplier<class_1799> iconSupplier = () -> class_1799.field_8037;
        private class_1761.class_7914 entryCollector = (context, entries) -> {};

        public class_7913() {}

        public class_1761.class_7913 method_47317(class_1761.class_7914 collector) { this.entryCollector = collector; return this; } // entries
        public class_1761.class_7913 method_47320(java.util.function.Supplier<class_1799> icon) { this.iconSupplier = icon; return this; } // icon
        public class_1761.class_7913 method_47321(class_2561 name) { this.displayName = name; return this; } // displayName
        public class_1761.class_7913 method_47318(class_1761.class_7916 type) { this.type = type; return this; } // type
        /**
         * The game rejects entries on inventory and hotbar tabs; no check here.
         */
        public class_1761 method_47324() { return new class_1761(type, displayName, iconSupplier, entryCollector); } // build
    }

    // item.ItemGroup$Type
    public enum class_7916 {
        field_41052, // CATEGORY
        field_41053, // INVENTORY
        field_41054, // HOTBAR
        field_41055 // SEARCH
    }
}
