// Stand-in for the game (Yarn: client.render.entity.EntityRenderDispatcher), written from the mod's callers.
package net.minecraft;

public class class_898 {
    public class_4184 field_4686; // camera
    private final org.joml.Quaternionf field_21794 = new org.joml.Quaternionf(); // rotation
    private final java.util.Map<class_1299<?>, class_897<?>> field_4696 = new java.util.HashMap<>(); // renderers

    public org.joml.Quaternionf method_24197() { return field_21794; } // getRotation

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) { return (class_897<? super T>) field_4696.get(entity.method_5864()); } // getRenderer
}
