package fr.renrenix.rp.client.ui.design;

/** Integer screen rectangle in GUI pixels. */
public record UiRect(int x, int y, int width, int height) {
    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public int centerX() {
        return x + width / 2;
    }

    public UiRect translate(int deltaX, int deltaY) {
        return new UiRect(x + deltaX, y + deltaY, width, height);
    }

    /** Shrinks by amount on every side. */
    public UiRect inset(int amount) {
        return new UiRect(x + amount, y + amount, width - amount * 2, height - amount * 2);
    }

    /** Shrinks each side by its own amount. */
    public UiRect inset(int left, int top, int right, int bottom) {
        return new UiRect(x + left, y + top, width - left - right, height - top - bottom);
    }

    /** A rectangle of the given size centered in this one; it is not clamped to fit. */
    public UiRect centered(int childWidth, int childHeight) {
        return new UiRect(x + (width - childWidth) / 2, y + (height - childHeight) / 2, childWidth, childHeight);
    }
}
