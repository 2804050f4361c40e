// Stand-in for the game (Yarn: client.render.BufferBuilder), written from the mod's callers.
// Counts the vertices it is given; keeps no data and uploads nothing.
package net.minecraft;

public class class_287 implements class_4584 {
    private boolean field_1556; // building
    private class_293.class_5596 drawMode;
    private class_293 field_1565; // format
    private int field_1554; // vertexCount

    /**
     * The capacity is ignored and nothing is allocated, where the game's builder reserves a byte
     * buffer of that size.
     */
    public class_287(int initialCapacity) {}

    public void method_1328(class_293.class_5596 drawMode, class_293 format) { // begin
        if (field_1556) throw new IllegalStateException("Already building!");
        this.field_1556 = true;
        this.drawMode = drawMode;
        this.field_1565 = format;
        this.field_1554 = 0;
    }

    public boolean method_22893() { return field_1556; } // isBuilding

    public void method_49904(class_8251 sorter) {} // setSorter

    public class_287.class_7433 method_43575() { return field_1556 && field_1554 > 0 ? method_1326() : reset(); } // endNullable

    private class_287.class_7433 reset() {
        field_1556 = false;
        return null;
    }

    public class_287.class_7433 method_1326() { // end
        if (!field_1556) throw new IllegalStateException("Not building!");
        field_1556 = false;
        return new class_287.class_7433(drawMode, field_1565, field_1554);
    }

    public void method_1343() { // clear
        field_1556 = false;
        field_1554 = 0;
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) { return this; } // vertex

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; } // color

    @Override
    public class_4588 method_22913(float u, float v) { return this; } // texture

    @Override
    public class_4588 method_22917(int u, int v) { return this; } // overlay

    @Override
    public class_4588 method_22921(int u, int v) { return this; } // light

    @Override
    public class_4588 method_22914(float x, float y, float z) { return this; } // normal

    /**
     * Only this call changes the count; the element setters above ignore their arguments and
     * return the builder, where the game writes each value into its buffer.
     */
    @Override
    public void method_1344() { field_1554++; } // next

    @Override
    public void method_22896(int index, byte value) {} // putByte

    @Override
    public void method_22897(int index, float value) {} // putFloat

    @Override
    public void method_1325() {} // nextElement

    // client.render.BufferBuilder$BuiltBuffer
    public static class class_7433 {
        private final class_293.class_5596 drawMode;
        private final class_293 format;
        private final int vertexCount;

        class_7433(class_293.class_5596 drawMode, class_293 format, int vertexCount) {
            this.drawMode = drawMode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        /**
         * Does nothing here, unlike the game, which frees the builder's memory for reuse.
         */
        public void method_43585() {} // release
    }
}
