// Stand-in for the game (Yarn: entity.projectile.thrown.ThrownEntity), written from the mod's callers.
package net.minecraft;

/** A thrown projectile: it falls by its gravity each tick and moves by its velocity. */
public abstract class class_1682 extends class_1676 {
    protected class_1682(class_1299<? extends class_1682> type, class_1937 world) { super(type, world); }

    protected class_1682(class_1299<? extends class_1682> type, double x, double y, double z, class_1937 world) {
        this(type, world);
        method_5814(x, y, z);
    }

    protected class_1682(class_1299<? extends class_1682> type, class_1309 owner, class_1937 world) {
        this(type, owner.method_23317(), owner.method_23320() - 0.1D, owner.method_23321(), world);
        method_7432(owner);
    }

    protected float method_7490() { return 0.03F; } // getGravity

    @Override
    public void method_5773() { // tick
        super.method_5773();
        class_243 v = method_18798();
        class_243 from = method_19538();
        class_243 to = from.method_1019(v);
        // Only blocks are traced here, so a thrown entity in this stub never hits another entity,
        // unlike the game, whose tick also checks entities on the path.
        class_239 hit = method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, this));
        if (hit.method_17783() != class_239.class_240.field_1333) method_7488(hit);
        method_5814(to.field_1352, to.field_1351, to.field_1350);
        float drag = method_5799() ? 0.8F : 0.99F;
        method_18799(v.method_1021(drag));
        if (!method_5740()) method_18799(method_18798().method_1031(0.0D, -method_7490(), 0.0D));
    }

    @Override protected void method_5693() {}
}
