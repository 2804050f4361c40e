// Stand-in for the game (Yarn: entity.decoration.AbstractDecorationEntity), written from the mod's callers.
package net.minecraft;

/** A decoration hung on a block face (leash knot, item frame, painting). */
public abstract class class_1530 extends class_1297 {
    protected class_2338 field_7100; // attachmentPos

    protected class_1530(class_1299<? extends class_1530> type, class_1937 world) { super(type, world); }

    protected class_1530(class_1299<? extends class_1530> type, class_1937 world, class_2338 pos) {
        this(type, world);
        this.field_7100 = pos;
        method_5814(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D);
    }

    public class_2338 method_6896() { return field_7100; } // getDecorationBlockPos

    /** Whether the block it hangs on is still there. */
    public boolean method_6888() { return field_7100 == null || !method_37908().method_8320(field_7100).method_26215(); } // canStayAttached

    @Override public void method_5773() { super.method_5773(); } // tick

    @Override public boolean method_5643(class_1282 source, float amount) { // damage
        if (method_5679(source)) return false;
        if (!method_31481() && !method_37908().field_9236) method_5768();
        return true;
    }

    @Override protected void method_5693() {}

    @Override protected void method_5749(class_2487 nbt) {}

    @Override protected void method_5652(class_2487 nbt) {}
}
