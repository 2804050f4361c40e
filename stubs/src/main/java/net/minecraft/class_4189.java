// Stand-in for the game (Yarn: client.gui.screen.option.AccessibilityOptionsScreen), written from the mod's callers.
package net.minecraft;

public class class_4189 extends class_5500 {
    public class_4189(class_437 parent, class_315 options) {
        super(parent, options, class_2561.method_43471("options.accessibility.title"), new class_7172<?>[0]);
    }
}
