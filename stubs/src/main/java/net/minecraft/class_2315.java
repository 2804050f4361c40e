// Stand-in for the game (Yarn: block.DispenserBlock), written from the mod's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2315 extends class_2248 {
    public static final class_2753 field_10918 = class_2741.field_12525; // FACING
    public static final Map<class_1792, class_2357> field_10919 = new HashMap<>(); // BEHAVIORS

    public class_2315(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_10918); }

    public static void method_10009(class_1935 provider, class_2357 behavior) { field_10919.put(provider.method_8389(), behavior); } // registerBehavior
}
