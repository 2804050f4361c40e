// Stand-in for the game (Yarn: resource.Resource), written from the mod's callers.
package net.minecraft;

/** One resource file of a pack, opened on demand. */
public class class_3298 {
    private final java.lang.String packId;
    private final class_7367<java.io.InputStream> inputSupplier;

    public class_3298(java.lang.String packId, class_7367<java.io.InputStream> inputSupplier) {
        this.packId = packId;
        this.inputSupplier = inputSupplier;
    }

    protected class_3298() { this("", () -> { throw new java.io.FileNotFoundException(); }); }

    public java.lang.String method_14480() { return packId; } // getResourcePackName
    public java.io.InputStream method_14482() throws java.io.IOException { return inputSupplier.get(); } // getInputStream
}
