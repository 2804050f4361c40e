// Stand-in for the game (Yarn: client.gui.screen.Screen), written from the mod's callers.
package net.minecraft;

public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785; // title
    private final java.util.List<class_364> field_22786 = new java.util.ArrayList<>(); // children
    private final java.util.List<class_4068> field_33816 = new java.util.ArrayList<>(); // drawables
    private final java.util.List<class_6379> field_33815 = new java.util.ArrayList<>(); // selectables
    protected class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    protected class_327 field_22793; // textRenderer
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; } // getTitle

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        for (class_4068 drawable : java.util.List.copyOf(field_33816)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return class_4069.super.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25422() { return true; } // shouldCloseOnEsc

    public void method_25419() { field_22787.method_1507(null); } // close

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) { // addDrawableChild
        field_33816.add(child);
        return method_25429(child);
    }

    protected <T extends class_4068> T method_37060(T drawable) { // addDrawable
        field_33816.add(drawable);
        return drawable;
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) { // addSelectableChild
        field_22786.add(child);
        field_33815.add(child);
        return child;
    }

    protected void method_37066(class_364 child) { // remove
        if (child instanceof class_4068) field_33816.remove((class_4068) child);
        if (child instanceof class_6379) field_33815.remove((class_6379) child);
        field_22786.remove(child);
    }

    protected void method_37067() { // clearChildren
        field_33816.clear();
        field_22786.clear();
        field_33815.clear();
        focused = null;
    }

    @Override
    public java.util.List<? extends class_364> method_25396() { return field_22786; } // children

    public void method_25423(class_310 client, int width, int height) { // init
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
        method_48640();
    }

    protected void method_41843() { // clearAndInit
        method_37067();
        method_25426();
    }

    protected void method_25426() {} // init

    /** After init: lays out the focus order between widgets (nothing to lay out here). */
    protected void method_48640() {} // initTabNavigation

    /** Renders the screen (tooltips are drawn by the render calls themselves here). */
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) { method_25394(context, mouseX, mouseY, delta); } // renderWithTooltip

    /** Narrates the screen's title. */
    public void method_37065(boolean onlyChangedNarrations) { // narrateScreen
        if (field_22787 != null) field_22787.method_44713().method_37015(field_22785);
    }

    /** Files dropped on the window while this screen is open (ignored unless a screen takes them). */
    public void method_29638(java.util.List<java.nio.file.Path> paths) {} // filesDragged

    /** Runs an event handler of a screen; a failure comes out naming the event and the screen. */
    public static void method_25412(Runnable task, String errorTitle, String screenName) { // wrapScreenError
        try {
            task.run();
        } catch (RuntimeException failure) {
            throw new IllegalStateException(errorTitle + " (screen " + screenName + ")", failure);
        }
    }

    /** The item's tooltip as the client shows it: its name and the lines its item adds. */
    public static java.util.List<class_2561> method_25408(class_310 client, class_1799 stack) { // getTooltipFromItem
        return stack.method_7950(client.field_1724, class_1836.field_41070);
    }

    public void method_25410(class_310 client, int width, int height) { // resize
        method_25423(client, width, height);
    }

    public void method_25393() {} // tick

    public void method_25432() {} // removed

    public void method_49589() {} // onDisplayed

    public boolean method_25421() { return true; } // shouldPause

    public void method_25420(class_332 context) {} // renderBackground

    protected void method_48265(class_364 element) { method_25395(element); } // setInitialFocus

    @Override
    public class_364 method_25399() { return focused; } // getFocused

    @Override
    public void method_25395(class_364 focused) { // setFocused
        if (this.focused != null) this.focused.method_25365(false);
        if (focused != null) focused.method_25365(true);
        this.focused = focused;
    }

    @Override
    public boolean method_25397() { return dragging; } // isDragging

    @Override
    public void method_25398(boolean dragging) { this.dragging = dragging; } // setDragging

    public static boolean method_25441() { // hasControlDown
        return class_3675.isPressed(341) || class_3675.isPressed(345);
    }

    public static boolean method_25442() { // hasShiftDown
        return class_3675.isPressed(340) || class_3675.isPressed(344);
    }

    public static boolean method_25443() { // hasAltDown
        return class_3675.isPressed(342) || class_3675.isPressed(346);
    }

    public static boolean method_25436(int code) { return code == 88 && method_25441() && !method_25442() && !method_25443(); } // isCut

    public static boolean method_25437(int code) { return code == 86 && method_25441() && !method_25442() && !method_25443(); } // isPaste

    public static boolean method_25438(int code) { return code == 67 && method_25441() && !method_25442() && !method_25443(); } // isCopy

    public static boolean method_25439(int code) { return code == 65 && method_25441() && !method_25442() && !method_25443(); } // isSelectAll
}
