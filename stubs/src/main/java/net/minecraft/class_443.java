// Stand-in for the game (Yarn: client.gui.screen.option.SoundOptionsScreen), written from the mod's callers.
package net.minecraft;

public class class_443 extends class_4667 {
    public class_443(class_437 parent, class_315 options) {
        super(parent, options, class_2561.method_43471("options.sounds.title"));
    }
}
