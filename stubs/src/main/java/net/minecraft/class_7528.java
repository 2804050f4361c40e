// Stand-in for the game (Yarn: client.gui.widget.ScrollableWidget), written from the mod's callers.
package net.minecraft;

public abstract class class_7528 extends class_339 implements class_4068, class_364 {
    private double scrollY;

    public class_7528(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    protected abstract int method_44391(); // getContentsHeight

    protected abstract double method_44393(); // getDeltaYPerScroll

    protected abstract void method_44389(class_332 context, int mouseX, int mouseY, float delta); // renderContents

    protected int method_44381() { return 4; } // getPadding

    protected double method_44387() { return scrollY; } // getScrollY

    protected void method_44382(double scrollY) { this.scrollY = Math.max(0, Math.min(method_44390(), scrollY)); } // setScrollY

    protected int method_44390() { return Math.max(0, method_44391() - (field_22759 - 4)); } // getMaxScrollY

    protected boolean method_44392() { return method_44391() > field_22759; } // overflows

    protected boolean method_44383(int top, int bottom) { // isVisible
        return bottom - scrollY >= method_46427() && top - scrollY <= method_46427() + field_22759;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) { // mouseScrolled
        if (!field_22764) return false;
        method_44382(scrollY - amount * method_44393());
        return true;
    }

    /**
     * Unlike the game, nothing is clipped to the widget, contents are not shifted up by the scroll
     * offset, and no scrollbar is drawn.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) { // renderButton
        if (!field_22764) return;
        method_44386(context);
        method_44389(context, mouseX, mouseY, delta);
        method_44384(context);
    }

    protected void method_44384(class_332 context) {} // renderOverlay

    protected void method_44386(class_332 context) { // drawBox
        method_52233(context, method_46426(), method_46427(), field_22758, field_22759);
    }

    /**
     * Draws nothing, unlike the game's box.
     */
    protected void method_52233(class_332 context, int x, int y, int width, int height) {} // drawBox
}
