// Stand-in for the game (Yarn: screen.ScreenHandlerContext), written from the mod's callers.
package net.minecraft;

/** Where a screen was opened (world and position), or nowhere (EMPTY). */
public interface class_3914 {
    class_3914 field_17304 = new class_3914() { // EMPTY
        @Override public <T> java.util.Optional<T> method_17395(java.util.function.BiFunction<class_1937, class_2338, T> getter) { return java.util.Optional.empty(); }
    };

    static class_3914 method_17392(class_1937 world, class_2338 pos) { // create
        return new class_3914() {
            @Override public <T> java.util.Optional<T> method_17395(java.util.function.BiFunction<class_1937, class_2338, T> getter) { return java.util.Optional.ofNullable(getter.apply(world, pos)); }
        };
    }

    <T> java.util.Optional<T> method_17395(java.util.function.BiFunction<class_1937, class_2338, T> getter); // get

    default <T> T method_17396(java.util.function.BiFunction<class_1937, class_2338, T> getter, T defaultValue) { return method_17395(getter).orElse(defaultValue); } // get

    default void method_17393(java.util.function.BiConsumer<class_1937, class_2338> function) { // run
        method_17395((world, pos) -> {
            function.accept(world, pos);
            return java.util.Optional.empty();
        });
    }
}
