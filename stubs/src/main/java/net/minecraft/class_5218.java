// Stand-in for the game (Yarn: util.WorldSavePath), written from the mod's callers.
package net.minecraft;

/** A folder of the world save, relative to the world folder. */
public final class class_5218 {
    public static final class_5218 field_24182 = new class_5218("playerdata"); // PLAYERDATA
    public static final class_5218 field_24188 = new class_5218("."); // ROOT

    private final java.lang.String relativePath;

    private class_5218(java.lang.String relativePath) { this.relativePath = relativePath; }

    public java.lang.String method_27423() { return relativePath; } // getRelativePath

    @Override public java.lang.String toString() { return "/" + relativePath; }
}
