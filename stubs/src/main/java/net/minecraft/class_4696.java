// Stand-in for the game (Yarn: client.render.RenderLayers), written from the mod's callers.
package net.minecraft;

public class class_4696 {
    public static class_1921 method_23679(class_2680 state) { return class_1921.method_23577(); } // getBlockLayer

    public static class_1921 method_23683(class_2680 state, boolean direct) { return class_1921.method_23580(class_1059.field_5275); } // getEntityBlockLayer
}
