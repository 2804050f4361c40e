// Stand-in for the game (Yarn: client.gui.screen.SplashOverlay), written from the mod's callers.
package net.minecraft;

public class class_425 extends class_4071 {
    private float field_17770; // progress
    private long field_17771 = -1L; // reloadCompleteTime
    private long field_18220 = -1L; // reloadStartTime

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {} // render
}
