// Stand-in for the game (Yarn: client.gl.ShaderProgram), written from the mod's callers. No GL program: uniforms by name.
package net.minecraft;

public class class_5944 implements class_3679, AutoCloseable {
    private static int nextGlRef = 1;
    private final String name;
    private final int glRef;
    private final java.util.Map<String, class_284> loadedUniforms = new java.util.HashMap<>();
    private final java.util.Map<String, Object> samplers = new java.util.HashMap<>();
    public final class_284 field_29470; // modelViewMat
    public final class_284 field_29471; // projectionMat

    public class_5944(class_5912 factory, String name, class_293 format) throws java.io.IOException {
        if (factory != null) { // the program's definition, read from the factory as the game does: a missing file fails the load
            class_2960 id = new class_2960(name);
            factory.open(new class_2960(id.method_12836(), "shaders/core/" + id.method_12832() + ".json")).close();
        }
        this.name = name;
        this.glRef = nextGlRef++;
        this.field_29470 = method_34582("ModelViewMat");
        this.field_29471 = method_34582("ProjMat");
    }

    @Override
    public int method_1270() { return glRef; } // getGlRef

    public String method_35787() { return name; } // getName

    public class_284 method_34582(String name) { return loadedUniforms.computeIfAbsent(name, n -> new class_284(n, 0, 1, this)); } // getUniform

    public void method_34583(String name, Object sampler) { samplers.put(name, sampler); } // addSampler

    public void method_34586() {} // bind

    public void method_34585() {} // unbind

    @Override
    public void close() {}
}
