// Stand-in for the game (Yarn: entity.effect.StatusEffectInstance), written from the mod's callers.
package net.minecraft;

/** A status effect on an entity: its type, remaining ticks (-1: infinite), amplifier and display flags. */
public class class_1293 implements Comparable<class_1293> {
    public static final int field_42106 = -1; // INFINITE
    private final class_1291 type;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean showParticles;
    private boolean showIcon;

    public class_1293(class_1291 type) { this(type, 0, 0); }

    public class_1293(class_1291 type, int duration) { this(type, duration, 0); }

    public class_1293(class_1291 type, int duration, int amplifier) { this(type, duration, amplifier, false, true); }

    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean visible) { this(type, duration, amplifier, ambient, visible, visible); }

    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public class_1293(class_1293 instance) {
        this(instance.type, instance.duration, instance.amplifier, instance.ambient, instance.showParticles, instance.showIcon);
    }

    public class_1291 method_5579() { return type; } // getEffectType

    public int method_5584() { return duration; } // getDuration

    public int method_5578() { return amplifier; } // getAmplifier

    public boolean method_5591() { return ambient; } // isAmbient

    public boolean method_5581() { return showParticles; } // shouldShowParticles

    public boolean method_5592() { return showIcon; } // shouldShowIcon

    public boolean method_48559() { return duration == field_42106; } // isInfinite

    public boolean method_48557(int ticks) { return !method_48559() && duration <= ticks; } // isDurationBelow

    /** Takes the stronger amplifier, or the longer duration at equal amplifier. */
    public boolean method_5590(class_1293 that) { // upgrade
        // Keeps no hidden effect: a weaker but longer instance, which the game stores to resume
        // once this one ends, is simply dropped here.
        boolean changed = false;
        if (that.amplifier > amplifier) {
            amplifier = that.amplifier;
            duration = that.duration;
            changed = true;
        } else if (that.amplifier == amplifier && lastsShorterThan(that)) {
            duration = that.duration;
            changed = true;
        }
        if (!that.ambient && ambient || changed) { ambient = that.ambient; changed = true; }
        if (that.showParticles != showParticles) { showParticles = that.showParticles; changed = true; }
        if (that.showIcon != showIcon) { showIcon = that.showIcon; changed = true; }
        return changed;
    }

    private boolean lastsShorterThan(class_1293 that) { return !method_48559() && (duration < that.duration || that.method_48559()); }

    /** One tick: runs down; false when the effect is over. */
    public boolean method_5585() { // update (as the living entity's tick calls it)
        // Only counts down here; the game's update also runs the effect's per-tick action on the
        // entity and, when a hidden weaker effect waits, switches to it as this one ends.
        if (method_48559()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    public String method_5586() { return type.method_5567(); } // getTranslationKey

    public class_2487 method_5582(class_2487 nbt) { // writeNbt
        nbt.method_10582("Id", String.valueOf(class_7923.field_41174.method_10221(type)));
        nbt.method_10567("Amplifier", (byte) amplifier);
        nbt.method_10569("Duration", duration);
        nbt.method_10556("Ambient", ambient);
        nbt.method_10556("ShowParticles", showParticles);
        nbt.method_10556("ShowIcon", showIcon);
        return nbt;
    }

    public static class_1293 method_5583(class_2487 nbt) { // fromNbt
        class_1291 type = class_7923.field_41174.method_10223(class_2960.method_12829(nbt.method_10558("Id")));
        if (type == null) return null;
        return new class_1293(type, nbt.method_10550("Duration"), nbt.method_10571("Amplifier"), nbt.method_10577("Ambient"), !nbt.method_10545("ShowParticles") || nbt.method_10577("ShowParticles"), !nbt.method_10545("ShowIcon") || nbt.method_10577("ShowIcon"));
    }

    /**
     * Orders by duration alone here; the game's comparison also weighs the ambient flag and other
     * fields.
     */
    @Override public int compareTo(class_1293 that) { return Integer.compare(duration, that.duration); }

    @Override public String toString() { return method_5586() + " x " + (amplifier + 1) + ", Duration: " + (method_48559() ? "infinite" : String.valueOf(duration)); }
}
