// Stand-in for the game (Yarn: nbt.NbtHelper), written from the mod's callers.
package net.minecraft;

public final class class_2512 {
    private class_2512() {}

    public static class_2487 method_10692(class_2338 pos) { // fromBlockPos
        class_2487 nbt = new class_2487();
        nbt.method_10569("X", pos.method_10263());
        nbt.method_10569("Y", pos.method_10264());
        nbt.method_10569("Z", pos.method_10260());
        return nbt;
    }

    public static class_2338 method_10691(class_2487 nbt) { // toBlockPos
        return new class_2338(nbt.method_10550("X"), nbt.method_10550("Y"), nbt.method_10550("Z"));
    }

    /** The block named by "Name" (air when unknown), in its default state; "Properties" are not applied. */
    public static class_2680 method_10681(class_7871<class_2248> blockLookup, class_2487 nbt) { // toBlockState
        class_2960 id = class_2960.method_12829(nbt.method_10558("Name"));
        class_2248 block = id == null ? null : blockLookup.method_46746(class_5321.method_29179(class_7924.field_41254, id)).map(class_6880::comp_349).orElse(null);
        if (block == null) block = class_7923.field_41175.method_10223(new class_2960("air"));
        return block == null ? null : block.method_9564();
    }

}
