// Stand-in for the game (Yarn: client.gui.screen.pack.PackScreen), written from the mod's callers.
package net.minecraft;

public class class_5375 extends class_437 {
    private final java.nio.file.Path field_25474; // file
    private final java.util.function.Consumer<class_3283> applier;
    private final class_3283 packManager;

    public class_5375(class_3283 resourcePackManager, java.util.function.Consumer<class_3283> applier, java.nio.file.Path file, class_2561 title) {
        super(title);
        this.packManager = resourcePackManager;
        this.applier = applier;
        this.field_25474 = file;
    }

    @Override
    public void method_25419() { applier.accept(packManager); } // close
}
