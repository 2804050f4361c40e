// Stand-in for the game (Yarn: world.dimension.DimensionType), written from the mod's callers.
package net.minecraft;

import java.nio.file.Path;

public class class_2874 {
    /** Where a world's data lives under the save folder (overworld: the folder itself). */
    public static Path method_12488(class_5321<class_1937> worldRef, Path worldDirectory) { // getSaveDirectory
        if (worldRef == class_1937.field_25179) return worldDirectory;
        if (worldRef == class_1937.field_25180) return worldDirectory.resolve("DIM-1");
        if (worldRef == class_1937.field_25181) return worldDirectory.resolve("DIM1");
        return worldDirectory.resolve("dimensions").resolve(worldRef.method_29177().method_12836()).resolve(worldRef.method_29177().method_12832());
    }
}
