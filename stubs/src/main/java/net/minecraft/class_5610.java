// Stand-in for the game (Yarn: client.model.ModelPartData), written from the mod's callers.
package net.minecraft;

public class class_5610 {
    private final java.util.List<class_5606.Cuboid> field_27728; // cuboidData
    private final class_5603 field_27729; // rotationData
    private final java.util.Map<String, class_5610> field_27730 = new java.util.LinkedHashMap<>(); // children

    class_5610(java.util.List<class_5606.Cuboid> cuboids, class_5603 rotation) {
        this.field_27728 = cuboids;
        this.field_27729 = rotation;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 rotation) { // addChild
        class_5610 child = new class_5610(builder.method_32107(), rotation);
        // A name already present is replaced along with its children; the game's ModelPartData
        // instead copies the old child's children onto the new one.
        field_27730.put(name, child);
        return child;
    }

    public class_5610 method_32116(String name) { // getChild
        class_5610 child = field_27730.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public class_630 method_32112(int textureWidth, int textureHeight) { // createPart
        java.util.Map<String, class_630> children = new java.util.LinkedHashMap<>();
        field_27730.forEach((name, data) -> children.put(name, data.method_32112(textureWidth, textureHeight)));
        class_630 part = new class_630(field_27728, children);
        part.method_41918(field_27729);
        part.method_32085(field_27729);
        return part;
    }
}
