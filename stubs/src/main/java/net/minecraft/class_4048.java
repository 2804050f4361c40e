// Stand-in for the game (Yarn: entity.EntityDimensions), written from the mod's callers.
package net.minecraft;

/** An entity's width and height; a box of that size stands centred on a position. */
public class class_4048 {
    public final float field_18067; // width
    public final float field_18068; // height
    public final boolean field_18069; // fixed

    public class_4048(float width, float height, boolean fixed) {
        this.field_18067 = width;
        this.field_18068 = height;
        this.field_18069 = fixed;
    }

    public static class_4048 method_18384(float width, float height) { return new class_4048(width, height, false); } // changing

    public static class_4048 method_18385(float width, float height) { return new class_4048(width, height, true); } // fixed

    public class_4048 method_18383(float ratio) { return field_18069 || ratio == 1.0F ? this : method_18384(field_18067 * ratio, field_18068 * ratio); } // scaled

    public class_238 method_30757(class_243 pos) { return method_30231(pos.field_1352, pos.field_1351, pos.field_1350); } // getBoxAt

    public class_238 method_30231(double x, double y, double z) { // getBoxAt
        float half = field_18067 / 2.0F;
        return new class_238(x - half, y, z - half, x + half, y + field_18068, z + half);
    }

    @Override public String toString() { return "EntityDimensions w=" + field_18067 + ", h=" + field_18068 + ", fixed=" + field_18069; }
}
