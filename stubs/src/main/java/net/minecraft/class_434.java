// Stand-in for the game (Yarn: client.gui.screen.DownloadingTerrainScreen), written from the mod's callers.
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    public boolean method_25422() { return false; } // shouldCloseOnEsc

    @Override
    public boolean method_25421() { return false; } // shouldPause

    /** The "loading terrain" line in the middle. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        method_25420(context);
        context.method_27534(field_22793, class_2561.method_43471("multiplayer.downloadingTerrain"), field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
