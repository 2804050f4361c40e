// Stand-in for the game (Yarn: world.LocalDifficulty), written from the mod's callers.
package net.minecraft;

/** How hard a place is: the world's difficulty, raised with the time the world has run and the moon. */
public class class_1266 {
    private final class_1267 globalDifficulty;
    private final float localDifficulty;

    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) {
        this.globalDifficulty = difficulty;
        this.localDifficulty = setLocalDifficulty(difficulty, timeOfDay, inhabitedTime, moonSize);
    }

    public class_1267 method_5454() { return globalDifficulty; } // getGlobalDifficulty

    public float method_5457() { return localDifficulty; } // getLocalDifficulty

    public float method_5458() { // getClampedLocalDifficulty
        if (localDifficulty < 2.0F) return 0.0F;
        return localDifficulty > 4.0F ? 1.0F : (localDifficulty - 2.0F) / 2.0F;
    }

    private static float setLocalDifficulty(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) {
        if (difficulty == class_1267.field_5801) return 0.0F;
        boolean hard = difficulty == class_1267.field_5807;
        float f = 0.75F;
        float g = Math.min(Math.max((timeOfDay - 72000.0F) / 1440000.0F, 0.0F), 1.0F) * 0.25F;
        f += g;
        float h = Math.min(Math.max(inhabitedTime / 3600000.0F, 0.0F), 1.0F) * (hard ? 1.0F : 0.75F);
        h += Math.min(Math.max(moonSize * 0.25F, 0.0F), g);
        if (difficulty == class_1267.field_5805) h *= 0.5F;
        f += h;
        return difficulty.method_5461() * f;
    }
}
