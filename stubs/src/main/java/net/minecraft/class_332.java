// Stand-in for the game (Yarn: client.gui.DrawContext), written from the mod's callers.
// Records nothing and draws nothing. Text goes through the text renderer's draw, which hands each drawn string
// with the window position of its middle to drawnTextSink when it is set (the example uses that to show a screen's
// texts and where a click lands on them); an item, having no model drawn, hands its stack's name.
package net.minecraft;

public class class_332 {
    /** Stand-in only: receives every string drawn by a text renderer with where it is drawn, when not null. */
    public static volatile DrawnTextSink drawnTextSink;

    /** Stand-in only: a drawn string and the scaled window position of its middle (through the draw's matrix). */
    @FunctionalInterface
    public interface DrawnTextSink {
        void drawn(String text, int x, int y);
    }

    private final class_310 field_44656; // client
    private final class_4587 field_44657; // matrices
    private final class_4597.class_4598 field_44658; // vertexConsumers
    private final java.util.Deque<int[]> scissorStack = new java.util.ArrayDeque<>();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this(client, new class_4587(), vertexConsumers);
    }

    private class_332(class_310 client, class_4587 matrices, class_4597.class_4598 vertexConsumers) {
        this.field_44656 = client;
        this.field_44657 = matrices;
        this.field_44658 = vertexConsumers;
    }

    /** Stand-in only: hands the text drawn at x, y (width wide, through the matrix) to drawnTextSink with its middle. */
    static void sink(String text, float x, float y, int width, org.joml.Matrix4f matrix) {
        DrawnTextSink sink = drawnTextSink;
        if (sink == null || text == null || text.isEmpty()) return;
        org.joml.Vector3f middle = new org.joml.Vector3f(x + width / 2.0F, y + 4.0F, 0.0F);
        if (matrix != null) matrix.transformPosition(middle);
        sink.drawn(text, Math.round(middle.x), Math.round(middle.y));
    }

    static String plain(class_5481 text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int method_51421() { return field_44656.method_22683().method_4486(); } // getScaledWindowWidth

    public int method_51443() { return field_44656.method_22683().method_4502(); } // getScaledWindowHeight

    public class_4587 method_51448() { return field_44657; } // getMatrices

    public class_4597.class_4598 method_51450() { return field_44658; } // getVertexConsumers

    public void method_51452() { field_44658.method_22993(); } // draw

    public void method_51741(Runnable drawCallback) { // draw
        method_51452();
        drawCallback.run();
        method_51452();
    }

    public void method_51422(float red, float green, float blue, float alpha) { com.mojang.blaze3d.systems.RenderSystem.setShaderColor(red, green, blue, alpha); } // setShaderColor

    public void method_44379(int x1, int y1, int x2, int y2) { scissorStack.push(new int[] {x1, y1, x2, y2}); } // enableScissor

    public void method_44380() { // disableScissor
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.pop();
    }

    public void method_25292(int x1, int x2, int y, int color) {} // drawHorizontalLine

    public void method_25294(int x1, int y1, int x2, int y2, int color) {} // fill

    public void method_25296(int startX, int startY, int endX, int endY, int colorStart, int colorEnd) {} // fillGradient

    public void method_49601(int x, int y, int width, int height, int color) {} // drawBorder

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {} // drawTexture

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {} // drawTexture

    public void method_51427(class_1799 item, int x, int y) { // drawItem
        if (!item.method_7960()) sink(item.method_7964().getString(), x, y + 4, 16, field_44657.method_23760().method_23761());
    }

    /** The stack's count, when not 1, drawn over its slot's corner. */
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) { // drawItemInSlot
        if (stack.method_7960() || stack.method_7947() == 1) return;
        String count = String.valueOf(stack.method_7947());
        method_51433(textRenderer, count, x + 19 - 2 - textRenderer.method_1727(count), y + 6 + 3, 0xFFFFFF, true);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) { return method_51433(textRenderer, text, x, y, color, true); } // drawTextWithShadow

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) { return method_51439(textRenderer, text, x, y, color, true); } // drawTextWithShadow

    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) { return method_51430(textRenderer, text, x, y, color, true); } // drawTextWithShadow

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) { // drawText
        if (text == null) return 0;
        return textRenderer.method_27522(text, x, y, color, shadow, field_44657.method_23760().method_23761(), field_44658, class_327.class_6415.field_33993, 0, 0xF000F0, false);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) { // drawText
        return method_51430(textRenderer, text.method_30937(), x, y, color, shadow);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) { // drawText
        return textRenderer.method_22942(text, x, y, color, shadow, field_44657.method_23760().method_23761(), field_44658, class_327.class_6415.field_33993, 0, 0xF000F0);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) { // drawCenteredTextWithShadow
        method_25303(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) { // drawCenteredTextWithShadow
        class_5481 ordered = text.method_30937();
        method_35720(textRenderer, ordered, centerX - textRenderer.method_30880(ordered) / 2, y, color);
    }

    public void method_51440(class_327 textRenderer, class_5348 text, int x, int y, int width, int color) { // drawTextWrapped
        for (class_5481 line : textRenderer.method_1728(text, width)) {
            method_51430(textRenderer, line, x, y, color, false);
            y += textRenderer.field_2000;
        }
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) { // drawTooltip
        method_51434(textRenderer, java.util.List.of(text), x, y);
    }

    public void method_51434(class_327 textRenderer, java.util.List<class_2561> text, int x, int y) { // drawTooltip
        method_51437(textRenderer, text, java.util.Optional.empty(), x, y);
    }

    public void method_51437(class_327 textRenderer, java.util.List<class_2561> text, java.util.Optional<?> data, int x, int y) { // drawTooltip
        for (class_2561 line : text) method_51439(textRenderer, line, x, y, 0xFFFFFFFF, true);
    }

    public void method_51447(class_327 textRenderer, java.util.List<? extends class_5481> text, int x, int y) { // drawOrderedTooltip
        for (class_5481 line : text) method_51430(textRenderer, line, x, y, 0xFFFFFFFF, true);
    }

    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {} // drawItemTooltip
}
