// Stand-in for the game (Yarn: client.font.GlyphRenderer), written from the mod's callers. Draws nothing.
package net.minecraft;

public class class_382 {
    /**
     * The game's GlyphRenderer writes each glyph as a textured quad into vertexConsumer.
     */
    public void method_2025(boolean italic, float x, float y, org.joml.Matrix4f matrix, class_4588 vertexConsumer, float red, float green, float blue, float alpha, int light) {} // draw

    public void method_22944(class_382.class_328 rectangle, org.joml.Matrix4f matrix, class_4588 vertexConsumer, int light) {} // drawRectangle

    /**
     * Ignores layerType; the game picks the layer by text layer type.
     */
    public class_1921 method_24045(class_327.class_6415 layerType) { return class_1921.method_23577(); } // getLayer

    // client.font.GlyphRenderer$Rectangle
    public static class class_328 {
        protected final float field_2008; // minX
        protected final float field_2007; // minY
        protected final float field_2006; // maxX
        protected final float field_2005; // maxY
        protected final float field_20911; // zIndex
        protected final float field_2004; // red
        protected final float field_2003; // green
        protected final float field_2010; // blue
        protected final float field_2009; // alpha

        public class_328(float minX, float minY, float maxX, float maxY, float zIndex, float red, float green, float blue, float alpha) {
            this.field_2008 = minX;
            this.field_2007 = minY;
            this.field_2006 = maxX;
            this.field_2005 = maxY;
            this.field_20911 = zIndex;
            this.field_2004 = red;
            this.field_2003 = green;
            this.field_2010 = blue;
            this.field_2009 = alpha;
        }
    }
}
