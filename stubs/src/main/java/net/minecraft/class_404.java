// Stand-in for the game (Yarn: client.gui.screen.option.ChatOptionsScreen), written from the mod's callers.
package net.minecraft;

public class class_404 extends class_5500 {
    public class_404(class_437 parent, class_315 options) {
        super(parent, options, class_2561.method_43471("options.chat.title"), new class_7172<?>[0]);
    }
}
