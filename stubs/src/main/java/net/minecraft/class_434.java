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
}
