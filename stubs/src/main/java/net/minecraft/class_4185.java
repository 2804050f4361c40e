// Stand-in for the game (Yarn: client.gui.widget.ButtonWidget), written from the mod's callers.
package net.minecraft;

public class class_4185 extends class_4264 {
    public static final class_4185.class_7841 field_40754 = textSupplier -> textSupplier.get(); // DEFAULT_NARRATION_SUPPLIER
    protected final class_4185.class_4241 field_22767; // onPress
    protected final class_4185.class_7841 field_40755; // narrationSupplier

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, class_4185.class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
        this.field_40755 = narrationSupplier;
    }

    public static class_4185.class_7840 method_46430(class_2561 message, class_4185.class_4241 onPress) { // builder
        return new class_4185.class_7840(message, onPress);
    }

    @Override
    public void method_25306() { // onPress
        field_22767.onPress(this);
    }

    @Override
    protected class_5250 method_25360() { // getNarrationMessage
        return field_40755.createNarrationMessage(() -> super.method_25360());
    }

    @Override
    protected void method_47399(class_6382 builder) { // appendClickableNarrations
        method_37021(builder);
    }

    // client.gui.widget.ButtonWidget$PressAction
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    // client.gui.widget.ButtonWidget$NarrationSupplier
    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(java.util.function.Supplier<class_5250> textSupplier);
    }

    // client.gui.widget.ButtonWidget$Builder
    public static class class_7840 {
        private final class_2561 message;
        private final class_4185.class_4241 onPress;
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_4185.class_7841 narrationSupplier = field_40754;

        public class_7840(class_2561 message, class_4185.class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; } // position
        public class_7840 method_46432(int width) { this.width = width; return this; } // width
        public class_7840 method_46437(int width, int height) { this.width = width; this.height = height; return this; } // size
        public class_7840 method_46434(int x, int y, int width, int height) { return method_46433(x, y).method_46437(width, height); } // dimensions
        public class_7840 method_46436(class_7919 tooltip) { this.tooltip = tooltip; return this; } // tooltip
        public class_7840 method_46435(class_4185.class_7841 narrationSupplier) { this.narrationSupplier = narrationSupplier; return this; } // narrationSupplier

        public class_4185 method_46431() { // build
            class_4185 button = new class_4185(x, y, width, height, message, onPress, narrationSupplier);
            button.method_47400(tooltip);
            return button;
        }
    }
}
