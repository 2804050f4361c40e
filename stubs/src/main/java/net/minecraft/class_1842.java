// Stand-in for the game (Yarn: potion.Potion), written from the mod's callers.
package net.minecraft;

import java.util.List;

/** A potion kind: its name and effects. */
public class class_1842 {
    private final String baseName;
    private final List<class_1293> effects;

    public class_1842(String baseName, class_1293... effects) {
        this.baseName = baseName;
        this.effects = List.of(effects);
    }

    public List<class_1293> method_8049() { return effects; } // getEffects

    public String method_8051(String prefix) { return prefix + baseName; } // finishTranslationKey
}
