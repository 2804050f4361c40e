// Stand-in for the game (Yarn: client.model.ModelPart), written from the mod's callers.
// Keeps its transform and children; rendering draws nothing. A missing child is made empty on demand.
package net.minecraft;

public final class class_630 {
    public float field_3657; // pivotX
    public float field_3656; // pivotY
    public float field_3655; // pivotZ
    public float field_3654; // pitch
    public float field_3675; // yaw
    public float field_3674; // roll
    public float field_37938 = 1.0F; // xScale
    public float field_37939 = 1.0F; // yScale
    public float field_37940 = 1.0F; // zScale
    public boolean field_3665 = true; // visible
    public boolean field_38456; // hidden
    private final java.util.List<?> field_3663; // cuboids
    private final java.util.Map<String, class_630> field_3661; // children
    private class_5603 field_37941 = class_5603.field_27701; // defaultTransform

    public class_630(java.util.List<?> cuboids, java.util.Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = new java.util.LinkedHashMap<>(children);
    }

    public class_5603 method_32084() { return class_5603.method_32091(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674); } // getTransform

    public class_5603 method_41921() { return field_37941; } // getDefaultTransform

    public void method_41918(class_5603 transform) { this.field_37941 = transform; } // setDefaultTransform

    public void method_41923() { method_32085(field_37941); } // resetTransform

    public void method_32085(class_5603 transform) { // setTransform
        this.field_3657 = transform.field_27702;
        this.field_3656 = transform.field_27703;
        this.field_3655 = transform.field_27704;
        this.field_3654 = transform.field_27705;
        this.field_3675 = transform.field_27706;
        this.field_3674 = transform.field_27707;
    }

    public void method_17138(class_630 part) { // copyTransform
        this.field_37938 = part.field_37938;
        this.field_37939 = part.field_37939;
        this.field_37940 = part.field_37940;
        this.field_3654 = part.field_3654;
        this.field_3675 = part.field_3675;
        this.field_3674 = part.field_3674;
        this.field_3657 = part.field_3657;
        this.field_3656 = part.field_3656;
        this.field_3655 = part.field_3655;
    }

    public boolean method_41919(String child) { return field_3661.containsKey(child); } // hasChild

    /**
     * In the game, a name with no child throws NoSuchElementException. Here it adds an empty part
     * under that name and returns it, so a misspelled name gives a blank part that hasChild then
     * reports as present.
     */
    public class_630 method_32086(String name) { // getChild
        return field_3661.computeIfAbsent(name, n -> new class_630(java.util.List.of(), java.util.Map.of()));
    }

    public void method_2851(float x, float y, float z) { // setPivot
        this.field_3657 = x;
        this.field_3656 = y;
        this.field_3655 = z;
    }

    public void method_33425(float pitch, float yaw, float roll) { // setAngles
        this.field_3654 = pitch;
        this.field_3675 = yaw;
        this.field_3674 = roll;
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) { // render
        method_22699(matrices, vertices, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Every argument is ignored. The game's part, when visible, pushes the matrices, applies
     * method_22703, draws its cuboids unless hidden, renders each child and pops.
     */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {} // render

    public void method_22703(class_4587 matrices) { // rotate
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new org.joml.Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    public java.util.stream.Stream<class_630> method_32088() { // traverse
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), field_3661.values().stream().flatMap(class_630::method_32088));
    }
}
