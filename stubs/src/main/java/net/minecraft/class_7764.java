// Stand-in for the game (Yarn: client.texture.SpriteContents), written from the mod's callers.
package net.minecraft;

public class class_7764 implements AutoCloseable {
    private final class_2960 field_40536; // id
    final int field_40537; // width
    final int field_40538; // height
    final class_1011 field_40539; // image

    /** Stand-in: contents from an image (no animation metadata). */
    public class_7764(class_2960 id, class_1011 image) {
        this.field_40536 = id;
        this.field_40539 = image;
        this.field_40537 = image == null ? 16 : image.method_4307();
        this.field_40538 = image == null ? 16 : image.method_4323();
    }

    public class_2960 method_45816() { return field_40536; } // getId

    public int method_45807() { return field_40537; } // getWidth

    public int method_45815() { return field_40538; } // getHeight

    public java.util.stream.IntStream method_45817() { return java.util.stream.IntStream.of(0); } // getDistinctFrameCount

    @Override
    public void close() {}
}
