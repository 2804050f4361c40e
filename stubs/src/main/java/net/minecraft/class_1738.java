// Stand-in for the game (Yarn: item.ArmorItem), written from the mod's callers.
package net.minecraft;

public class class_1738 extends class_1792 implements class_5151 {
    private final class_1741 material;
    private final class_1738.class_8051 type;

    public class_1738(class_1741 material, class_1738.class_8051 type, class_1792.class_1793 settings) {
        super(settings.method_7898(material.method_48402(type)));
        this.material = material;
        this.type = type;
    }

    /** Used from the hand: worn in its slot (see method_48576). */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
        return method_48576(this, world, user, hand);
    }

    public class_1741 method_7686() { return material; } // getMaterial
    public class_1738.class_8051 method_48398() { return type; } // getType

    @Override
    public class_1304 method_7685() { // getSlotType
        return switch (type) {
            case field_41934 -> class_1304.field_6169;
            case field_41935 -> class_1304.field_6174;
            case field_41936 -> class_1304.field_6172;
            case field_41937 -> class_1304.field_6166;
        };
    }

    // item.ArmorItem$Type
    public enum class_8051 {
        field_41934("helmet"), // HELMET
        field_41935("chestplate"), // CHESTPLATE
        field_41936("leggings"), // LEGGINGS
        field_41937("boots"); // BOOTS

        private final java.lang.String name;

        class_8051(java.lang.String name) { this.name = name; }

        public java.lang.String method_48400() { return name; } // getName
    }
}
