// Stand-in for the game (Yarn: item.BowItem), written from the mod's callers.
package net.minecraft;

public class class_1753 extends class_1811 {
    public class_1753(class_1792.class_1793 settings) { super(settings); }

    @Override public java.util.function.Predicate<class_1799> method_19268() { return field_18281; } // getProjectiles
}
