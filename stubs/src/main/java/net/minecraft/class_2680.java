// Stand-in for the game (Yarn: block.BlockState), written from the mod's callers.
package net.minecraft;

public class class_2680 extends class_4970.class_4971 {
    public class_2680(class_2248 block, java.util.Map<class_2769<?>, Comparable<?>> propertyMap) {
        super(block, propertyMap);
    }

    @Override protected class_2680 method_26233() { return this; } // asBlockState
}
