// Stand-in for the game (Yarn: world.explosion.Explosion), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** An explosion: where, how strong, and the blocks it would destroy (blast is not simulated). */
public class class_1927 {
    private final class_1937 field_9187; // world
    private final double field_9195; // x
    private final double field_9192; // y
    private final double field_9189; // z
    private final class_1297 field_9185; // entity
    private final float field_9190; // power
    private final List<class_2338> field_9188 = new ArrayList<>(); // affectedBlocks

    public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power) {
        this.field_9187 = world;
        this.field_9185 = entity;
        this.field_9195 = x;
        this.field_9192 = y;
        this.field_9189 = z;
        this.field_9190 = power;
    }

    public List<class_2338> method_8346() { return field_9188; } // getAffectedBlocks

    public void method_8352() { field_9188.clear(); } // clearAffectedBlocks

    /** Breaks the affected blocks. */
    public void method_8350(boolean particles) { // affectWorld
        for (class_2338 pos : field_9188) field_9187.method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    // world.explosion.Explosion$DestructionType
    public enum class_4179 { field_18685, field_18686, field_18687, field_40878 } // KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
}
