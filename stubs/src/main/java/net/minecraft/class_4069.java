// Stand-in for the game (Yarn: client.gui.ParentElement), written from the mod's callers.
package net.minecraft;

public interface class_4069 extends class_364 {
    java.util.List<? extends class_364> method_25396(); // children
    boolean method_25397(); // isDragging
    void method_25398(boolean dragging); // setDragging
    class_364 method_25399(); // getFocused
    void method_25395(class_364 focused); // setFocused

    default java.util.Optional<class_364> method_19355(double x, double y) { // hoveredElement
        for (class_364 child : method_25396()) if (child.method_25405(x, y)) return java.util.Optional.of(child);
        return java.util.Optional.empty();
    }

    @Override
    default boolean method_25402(double x, double y, int button) { // mouseClicked
        for (class_364 child : method_25396()) {
            if (child.method_25402(x, y, button)) {
                method_25395(child);
                if (button == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(double x, double y, int button) { // mouseReleased
        method_25398(false);
        return method_19355(x, y).filter(child -> child.method_25406(x, y, button)).isPresent();
    }

    @Override
    default boolean method_25403(double x, double y, int button, double dx, double dy) { // mouseDragged
        return method_25399() != null && method_25397() && button == 0 && method_25399().method_25403(x, y, button, dx, dy);
    }

    @Override
    default boolean method_25401(double x, double y, double amount) { // mouseScrolled
        return method_19355(x, y).filter(child -> child.method_25401(x, y, amount)).isPresent();
    }

    @Override
    default boolean method_25404(int key, int scanCode, int modifiers) { // keyPressed
        return method_25399() != null && method_25399().method_25404(key, scanCode, modifiers);
    }

    @Override
    default boolean method_16803(int key, int scanCode, int modifiers) { // keyReleased
        return method_25399() != null && method_25399().method_16803(key, scanCode, modifiers);
    }

    @Override
    default boolean method_25400(char chr, int modifiers) { // charTyped
        return method_25399() != null && method_25399().method_25400(chr, modifiers);
    }

    @Override
    default void method_25365(boolean focused) {} // setFocused

    @Override
    default boolean method_25370() { return method_25399() != null; } // isFocused
}
