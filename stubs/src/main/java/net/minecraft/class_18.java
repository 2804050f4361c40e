// Stand-in for the game (Yarn: world.PersistentState), written from the mod's callers.
package net.minecraft;

import java.io.File;
import java.io.IOException;

/** Data a world keeps in a file of its data folder; saved when marked dirty. */
public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt); // writeNbt

    public void method_80() { method_78(true); } // markDirty

    public void method_78(boolean dirty) { this.dirty = dirty; } // setDirty

    public boolean method_79() { return dirty; } // isDirty

    /** Writes {"data": writeNbt(...), "DataVersion": 3465} to the file (compressed NBT), when dirty. */
    public void method_17919(File file) { // save
        if (!dirty) return;
        class_2487 root = new class_2487();
        root.method_10566("data", method_75(new class_2487()));
        root.method_10569("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            class_2507.method_10634(root, file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not save data " + this, e);
        }
        method_78(false);
    }
}
