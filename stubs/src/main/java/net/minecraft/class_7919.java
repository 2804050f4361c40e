// Stand-in for the game (Yarn: client.gui.tooltip.Tooltip), written from the mod's callers.
package net.minecraft;

public class class_7919 {
    public final class_2561 field_41102; // content
    private final class_2561 narration;

    private class_7919(class_2561 content, class_2561 narration) {
        this.field_41102 = content;
        this.narration = narration;
    }

    public static class_7919 method_47407(class_2561 content) { return new class_7919(content, content); } // of

    public static class_7919 method_47408(class_2561 content, class_2561 narration) { return new class_7919(content, narration); } // of

    /**
     * Wraps the content again on every call, while the game keeps the wrapped lines until the
     * language changes.
     */
    public java.util.List<class_5481> method_47405(class_310 client) { return method_47406(client, field_41102); } // getLines

    public static java.util.List<class_5481> method_47406(class_310 client, class_2561 content) { // wrapLines
        return client.field_1772.method_1728(content, 170);
    }
}
