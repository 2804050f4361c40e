// Stand-in for the game (Yarn: entity.passive.AbstractHorseEntity), written from the mod's callers.
package net.minecraft;

public abstract class class_1496 extends class_1314 {
    private boolean tame;

    protected class_1496(class_1299<? extends class_1496> type, class_1937 world) { super(type, world); }

    public boolean method_6727() { return tame; } // isTame

    public void method_6766(boolean tame) { this.tame = tame; } // setTame
}
