// Stand-in for the game (Yarn: client.gui.widget.OptionListWidget), written from the mod's callers.
package net.minecraft;

// Stand-in: a plain list of one widget per option (a button naming the option).
public class class_353 implements class_4069, class_4068, class_6379 {
    private final java.util.Map<class_7172<?>, class_339> widgets = new java.util.LinkedHashMap<>();
    private class_364 focused;
    private boolean dragging;

    public class_353(class_310 client, int width, int height, int top, int bottom, int itemHeight) {}

    public void method_20408(class_7172<?>[] options) { // addAll
        int y = 32;
        for (class_7172<?> option : options) {
            widgets.put(option, class_4185.method_46430(class_2561.method_43470(option.toString()), button -> {}).method_46434(0, y, 150, 20).method_46431());
            y += 25;
        }
    }

    public class_339 method_31046(class_7172<?> option) { return widgets.get(option); } // getWidgetFor

    @Override
    public java.util.List<? extends class_364> method_25396() { return java.util.List.copyOf(widgets.values()); } // children

    @Override
    public boolean method_25397() { return dragging; } // isDragging

    @Override
    public void method_25398(boolean dragging) { this.dragging = dragging; } // setDragging

    @Override
    public class_364 method_25399() { return focused; } // getFocused

    @Override
    public void method_25395(class_364 focused) { this.focused = focused; } // setFocused

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        for (class_339 widget : widgets.values()) widget.method_25394(context, mouseX, mouseY, delta);
    }
}
