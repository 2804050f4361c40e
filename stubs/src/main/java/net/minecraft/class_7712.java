// Stand-in for the game (Yarn: resource.DataConfiguration), written from the mod's callers (the server's data pack loading).
package net.minecraft;

/** The data pack settings and the enabled features a world loads with. */
public final class class_7712 {
    private final class_5359 dataPacks;
    private final class_7699 enabledFeatures;

    public class_7712(class_5359 dataPacks, class_7699 enabledFeatures) {
        this.dataPacks = dataPacks;
        this.enabledFeatures = enabledFeatures;
    }
}
