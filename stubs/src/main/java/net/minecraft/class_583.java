// Stand-in for the game (Yarn: client.render.entity.model.EntityModel), written from the mod's callers.
package net.minecraft;

public abstract class class_583<T extends class_1297> extends class_3879 {
    public float field_3447; // handSwingProgress
    public boolean field_3449; // riding
    public boolean field_3448 = true; // child

    protected class_583() {
        this(class_1921::method_23578);
    }

    protected class_583(java.util.function.Function<class_2960, class_1921> layerFactory) {
        super(layerFactory);
    }

    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch); // setAngles

    public void method_2816(T entity, float limbAngle, float limbDistance, float tickDelta) {} // animateModel

    public void method_17081(class_583<T> copy) { // copyStateTo
        copy.field_3447 = this.field_3447;
        copy.field_3449 = this.field_3449;
        copy.field_3448 = this.field_3448;
    }
}
