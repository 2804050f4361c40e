// Stand-in for the game (Yarn: client.render.item.ItemRenderer), written from the mod's callers.
package net.minecraft;

public class class_918 {
    public static class_4588 method_27952(class_4597 provider, class_1921 layer, boolean solid, boolean glint) { return provider.getBuffer(layer); } // getArmorGlintConsumer
}
