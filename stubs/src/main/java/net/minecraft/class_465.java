// Stand-in for the game (Yarn: client.gui.screen.ingame.HandledScreen), written from the mod's callers.
package net.minecraft;

// A click on a slot goes through the client's interaction manager (the client's copy, then the server); drawing draws
// nothing but text.
public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    protected int field_2792 = 176; // backgroundWidth
    protected int field_2779 = 166; // backgroundHeight
    protected int field_25267; // titleX
    protected int field_25268; // titleY
    protected final T field_2797; // handler
    protected final class_2561 field_29347; // playerInventoryTitle
    protected class_1735 field_2787; // focusedSlot
    protected int field_2776; // x
    protected int field_2800; // y

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25267 = 8;
        this.field_25268 = 6;
    }

    @Override
    public T method_17577() { return field_2797; } // getScreenHandler

    @Override
    protected void method_25426() { // init
        this.field_2776 = (field_22789 - field_2792) / 2;
        this.field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        method_2389(context, delta, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        field_2787 = method_2386(mouseX, mouseY);
        context.method_51448().method_22903();
        context.method_51448().method_46416(field_2776, field_2800, 0.0F);
        for (class_1735 slot : field_2797.field_7761) if (slot.method_7682()) method_2385(context, slot);
        method_2388(context, mouseX, mouseY);
        context.method_51448().method_22909();
    }

    /** The slot's stack: its item, then its count when not 1. */
    private void method_2385(class_332 context, class_1735 slot) { // drawSlot
        class_1799 stack = slot.method_7677();
        context.method_51427(stack, slot.field_7873, slot.field_7872);
        context.method_51431(field_22793, stack, slot.field_7873, slot.field_7872);
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY); // drawBackground

    /**
     * Title only: the game also draws the player inventory label.
     */
    protected void method_2388(class_332 context, int mouseX, int mouseY) { // drawForeground
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0x404040, false);
    }

    protected void method_2380(class_332 context, int x, int y) { // drawMouseoverTooltip
        // The game requires an empty cursor and passes the item's tooltip data; this stub does
        // neither.
        if (field_2787 != null && field_2787.method_7681()) context.method_51437(field_22793, method_51454(field_2787.method_7677()), java.util.Optional.empty(), x, y);
    }

    protected java.util.List<class_2561> method_51454(class_1799 stack) { return method_25408(field_22787, stack); } // getTooltipFromItem

    private class_1735 method_2386(double x, double y) { // getSlotAt
        for (class_1735 slot : field_2797.field_7761) if (method_2387(slot, x, y) && slot.method_7682()) return slot;
        return null;
    }

    private boolean method_2387(class_1735 slot, double pointX, double pointY) { // isPointOverSlot
        double px = pointX - field_2776;
        double py = pointY - field_2800;
        return px >= slot.field_7873 - 1 && px < slot.field_7873 + 17 && py >= slot.field_7872 - 1 && py < slot.field_7872 + 17;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { // mouseClicked
        if (super.method_25402(mouseX, mouseY, button)) return true;
        class_1735 slot = method_2386(mouseX, mouseY);
        // The game throws a carried stack when clicking outside the background; here such a click
        // is just unhandled.
        if (slot == null) return false;
        method_2383(slot, slot.field_7874, button, method_25442() ? class_1713.field_7794 : class_1713.field_7790);
        return true;
    }

    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) { // onMouseClick
        if (slot != null) slotId = slot.field_7874;
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        // Fixed key code here; the game closes on whatever key is bound to the inventory.
        if (keyCode == 69) {
            method_25419();
            return true;
        }
        return false;
    }

    @Override
    public void method_25419() { // close
        if (field_22787.field_1724 != null) field_22787.field_1724.method_7346();
        super.method_25419();
    }

    @Override
    public boolean method_25421() { return false; } // shouldPause
}
