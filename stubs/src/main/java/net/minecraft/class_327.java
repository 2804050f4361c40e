// Stand-in for the game (Yarn: client.font.TextRenderer), written from the mod's callers.
// Measures with the glyph advances of its font storages (6 px per character by default); drawing draws nothing.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9; // fontHeight
    final java.util.function.Function<class_2960, class_377> field_1997; // fontStorageAccessor
    final boolean field_39925; // validateAdvance
    private final class_5225 field_24238; // handler

    public class_327(java.util.function.Function<class_2960, class_377> fontStorageAccessor, boolean validateAdvance) {
        this.field_1997 = fontStorageAccessor;
        this.field_39925 = validateAdvance;
        this.field_24238 = new class_5225((codePoint, style) -> {
            class_377 storage = method_27526(style.method_27708());
            return storage == null ? 6.0F : storage.method_2011(codePoint, this.field_39925).method_16798(style.method_10984());
        });
    }

    class_377 method_27526(class_2960 id) { return field_1997.apply(id); } // getFontStorage

    public class_5225 method_27527() { return field_24238; } // getTextHandler

    /**
     * Returns the text unchanged in this stub, unlike the game, which reorders it for display when
     * the language reads right to left.
     */
    public String method_1721(String text) { return text; } // mirror

    public int method_1727(String text) { return text == null ? 0 : (int) Math.ceil(method_27527().method_27482(text)); } // getWidth

    public int method_27525(class_5348 text) { return (int) Math.ceil(method_27527().method_27488(text)); } // getWidth

    public int method_30880(class_5481 text) { return (int) Math.ceil(method_27527().method_30875(text)); } // getWidth

    public String method_27523(String text, int maxWidth) { return method_27524(text, maxWidth, false); } // trimToWidth

    public String method_27524(String text, int maxWidth, boolean backwards) { // trimToWidth
        return backwards ? method_27527().method_27497(text, maxWidth, class_2583.field_24360) : method_27527().method_27494(text, maxWidth, class_2583.field_24360);
    }

    public class_5348 method_1714(class_5348 text, int maxWidth) { return method_27527().method_27490(text, maxWidth, class_2583.field_24360); } // trimToWidth

    public java.util.List<class_5481> method_1728(class_5348 text, int maxWidth) { // wrapLines
        java.util.List<class_5481> out = new java.util.ArrayList<>();
        for (class_5348 line : method_27527().method_27495(text, maxWidth, class_2583.field_24360)) out.add(class_5225.ordered(class_5225.cells(line, class_2583.field_24360)));
        return out;
    }

    public int method_44378(class_5348 text, int maxWidth) { return field_2000 * method_27527().method_27495(text, maxWidth, class_2583.field_24360).size(); } // getWrappedLinesHeight

    public int method_27521(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light) { // draw
        return method_27522(text, x, y, color, shadow, matrix, vertexConsumers, layerType, backgroundColor, light, false);
    }

    /**
     * The rightToLeft argument is ignored in this stub, unlike the game, which passes the text
     * through mirror before drawing when it is true.
     */
    public int method_27522(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light, boolean rightToLeft) { // draw
        if (text == null) return 0;
        class_332.sink(text, x, y, method_1727(text), matrix);
        return (int) x + method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light) { // draw
        return method_22942(text.method_30937(), x, y, color, shadow, matrix, vertexConsumers, layerType, backgroundColor, light);
    }

    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light) { // draw
        class_332.sink(class_332.plain(text), x, y, method_30880(text), matrix);
        return (int) x + method_30880(text) + (shadow ? 1 : 0);
    }

    // client.font.TextRenderer$TextLayerType
    public enum class_6415 {
        field_33993; // NORMAL
    }
}
