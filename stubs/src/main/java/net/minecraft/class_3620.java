// Stand-in for the game (Yarn: block.MapColor), written from the mod's callers.
package net.minecraft;

/** A map colour: an id (0..63) and an RGB value; a map pixel byte is id * 4 + brightness. */
public class class_3620 {
    private static final class_3620[] COLORS = new class_3620[64];
    public static final class_3620 field_16008 = new class_3620(0, 0); // CLEAR
    public static final class_3620 field_15999 = new class_3620(1, 8368696); // PALE_GREEN
    public static final class_3620 field_15986 = new class_3620(2, 16247203); // PALE_YELLOW
    public static final class_3620 field_16023 = new class_3620(11, 7368816); // STONE_GRAY
    public static final class_3620 field_16019 = new class_3620(12, 4210943); // WATER_BLUE
    public static final class_3620 field_15996 = new class_3620(13, 9402184); // OAK_TAN
    public static final class_3620 field_16000 = new class_3620(10, 9923917); // DIRT_BROWN
    public final int field_16011; // color
    public final int field_16021; // id

    private class_3620(int id, int color) {
        this.field_16021 = id;
        this.field_16011 = color;
        COLORS[id] = this;
    }

    public static class_3620 method_38479(int id) { // get
        class_3620 c = id >= 0 && id < COLORS.length ? COLORS[id] : null;
        return c != null ? c : field_16008;
    }

    public static int method_38480(int colorByte) { // getRenderColor
        int i = colorByte & 0xFF;
        return method_38479(i >> 2).method_15820(class_6594.method_38484(i & 3));
    }

    /** ABGR, as map textures hold it. */
    public int method_15820(class_3620.class_6594 brightness) { // getRenderColor
        if (this == field_16008) return 0;
        int b = brightness.field_34764;
        int r = (field_16011 >> 16 & 0xFF) * b / 255;
        int g = (field_16011 >> 8 & 0xFF) * b / 255;
        int bl = (field_16011 & 0xFF) * b / 255;
        return 0xFF000000 | bl << 16 | g << 8 | r;
    }

    public byte method_38481(class_3620.class_6594 brightness) { return (byte) (field_16021 << 2 | brightness.field_34763 & 3); } // getRenderColorByte

    // block.MapColor$Brightness
    public enum class_6594 {
        field_34759(0, 180), // LOW
        field_34760(1, 220), // NORMAL
        field_34761(2, 255); // HIGH

        public final int field_34763; // id
        public final int field_34764; // brightness

        class_6594(int id, int brightness) { this.field_34763 = id; this.field_34764 = brightness; }

        static class_3620.class_6594 method_38484(int id) { return (id & 3) < 3 ? values()[id & 3] : field_34759; } // validateAndGet
    }
}
