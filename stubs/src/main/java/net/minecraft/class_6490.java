// Stand-in for the game (Yarn: util.collection.PaletteStorage), written from the mod's callers.
package net.minecraft;

public interface class_6490 {
    int method_15211(int index); // get
    void method_15210(int index, int value); // set
    int method_15215(); // getSize
    long[] method_15212(); // getData
}
