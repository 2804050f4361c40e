// Stand-in for the game (Yarn: resource.ResourceFactory), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_5912 {
    java.util.Optional<class_3298> method_14486(class_2960 id); // getResource

    default java.io.InputStream open(class_2960 id) throws java.io.IOException {
        return method_14486(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).method_14482();
    }

    default java.io.BufferedReader openAsReader(class_2960 id) throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(open(id), java.nio.charset.StandardCharsets.UTF_8));
    }
}
