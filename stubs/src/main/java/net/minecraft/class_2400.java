// Stand-in for the game (Yarn: particle.DefaultParticleType), written from the mod's callers.
package net.minecraft;

/** A particle type without parameters; it is its own effect. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    public class_2400(boolean alwaysShow) { super(alwaysShow); }

    @Override public class_2400 method_10295() { return this; } // getType
    @Override public void method_10294(class_2540 buf) {} // write

    @Override
    public java.lang.String method_10293() { // asString
        class_2960 id = class_7923.field_41180.method_10221(this);
        return java.lang.String.valueOf(id);
    }
}
