// Stand-in for the game (Yarn: client.gui.widget.ClickableWidget), written from the mod's callers.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    protected int field_22758; // width
    protected int field_22759; // height
    private int x;
    private int y;
    private class_2561 message;
    protected boolean field_22762; // hovered
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    protected float field_22765 = 1.0F; // alpha
    private boolean focused;
    private class_7919 tooltip;
    private int navigationOrder;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        if (!field_22764) return;
        // Only records hover and draws the widget here; the game's ClickableWidget also shows the
        // tooltip set by method_47400 at this point, which this stub never displays.
        field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta); // renderButton

    protected abstract void method_47399(class_6382 builder); // appendClickableNarrations

    public void method_37021(class_6382 builder) {} // appendDefaultNarrations

    public void method_25348(double mouseX, double mouseY) {} // onClick

    public void method_25357(double mouseX, double mouseY) {} // onRelease

    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {} // onDrag

    protected boolean method_25351(int button) { return button == 0; } // isValidClickButton

    protected boolean method_25361(double mouseX, double mouseY) { // clicked
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { // mouseClicked
        if (field_22763 && field_22764 && method_25351(button) && method_25361(mouseX, mouseY)) {
            method_25354(class_310.method_1551().method_1483());
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) { // mouseReleased
        if (method_25351(button)) {
            method_25357(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { // mouseDragged
        if (method_25351(button)) {
            method_25349(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) { // isMouseOver
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /**
     * Plays nothing in this stub; the game's ClickableWidget plays the button click sound here,
     * which method_25402 triggers before method_25348.
     */
    public void method_25354(class_1144 soundManager) {} // playDownSound

    public void method_25350(float alpha) { this.field_22765 = alpha; } // setAlpha

    public void method_25355(class_2561 message) { this.message = message; } // setMessage

    public class_2561 method_25369() { return message; } // getMessage

    public void method_25358(int width) { this.field_22758 = width; } // setWidth

    protected class_5250 method_25360() { return message == null ? null : message.method_27661(); } // getNarrationMessage

    public boolean method_49606() { return field_22762; } // isHovered

    public boolean method_25367() { return field_22762 || focused; } // isSelected

    @Override
    public void method_25365(boolean focused) { this.focused = focused; } // setFocused

    @Override
    public boolean method_25370() { return focused; } // isFocused

    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; } // setTooltip

    public class_7919 method_51254() { return tooltip; } // getTooltip

    public void method_48591(int navigationOrder) { this.navigationOrder = navigationOrder; } // setNavigationOrder

    @Override
    public int method_25364() { return field_22759; } // getHeight

    @Override
    public int method_25368() { return field_22758; } // getWidth

    @Override
    public void method_46419(int y) { this.y = y; } // setY

    @Override
    public void method_46421(int x) { this.x = x; } // setX

    @Override
    public int method_46426() { return x; } // getX

    @Override
    public int method_46427() { return y; } // getY
}
