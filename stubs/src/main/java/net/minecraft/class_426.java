// Stand-in for the game (Yarn: client.gui.screen.option.LanguageOptionsScreen), written from the mod's callers.
package net.minecraft;

public class class_426 extends class_4667 {
    final class_1076 field_2488; // languageManager

    public class_426(class_437 parent, class_315 options, class_1076 languageManager) {
        super(parent, options, class_2561.method_43471("options.language.title"));
        this.field_2488 = languageManager;
    }
}
