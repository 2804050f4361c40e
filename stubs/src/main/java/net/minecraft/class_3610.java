// Stand-in for the game (Yarn: fluid.FluidState), written from the mod's callers.
package net.minecraft;

public final class class_3610 extends class_2688<class_3611, class_3610> {
    public class_3610(class_3611 fluid, java.util.Map<class_2769<?>, Comparable<?>> propertyMap) {
        super(fluid, propertyMap);
        createWithTable(java.util.Map.of(propertyMap, this));
    }

    public class_3611 method_15772() { return field_24739; } // getFluid

    public boolean method_15769() { return field_24739.method_15794(); } // isEmpty

    public boolean method_15771() { return !method_15769() && field_24739.isStill(); } // isStill

    /** In the game's fluid tags, minecraft:water and minecraft:lava hold the fluid of that name, still and flowing. */
    public boolean method_15767(class_6862<class_3611> tag) { // isIn
        return !method_15769() && tag.comp_327().method_12832().equals(field_24739.stillName());
    }

    public boolean method_39360(class_3611 fluid) { return field_24739 == fluid; } // isOf
}
