// Stand-in for the game (Yarn: block.entity.BlockEntity), written from the mod's callers.
package net.minecraft;

/** Data attached to one block position; saved as NBT with its type's id. */
public abstract class class_2586 {
    private final class_2591<?> field_11864; // type
    protected class_1937 field_11863; // world
    protected final class_2338 field_11867; // pos
    protected boolean field_11865; // removed
    private class_2680 field_11866; // cachedState

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.field_11864 = type;
        this.field_11867 = pos.method_10062();
        this.field_11866 = state;
    }

    public class_1937 method_10997() { return field_11863; } // getWorld

    public void method_31662(class_1937 world) { this.field_11863 = world; } // setWorld

    public boolean method_11002() { return field_11863 != null; } // hasWorld

    public class_2338 method_11016() { return field_11867; } // getPos

    public class_2680 method_11010() { return field_11866; } // getCachedState

    public void method_31664(class_2680 state) { this.field_11866 = state; } // setCachedState

    public class_2591<?> method_11017() { return field_11864; } // getType

    public void method_11014(class_2487 nbt) {} // readNbt

    protected void method_11007(class_2487 nbt) {} // writeNbt

    public final class_2487 method_38244() { // createNbt
        class_2487 nbt = new class_2487();
        method_11007(nbt);
        return nbt;
    }

    public final class_2487 method_38243() { // createNbtWithId
        class_2487 nbt = method_38244();
        class_2960 id = class_2591.method_11033(field_11864);
        if (id != null) nbt.method_10582("id", id.toString());
        return nbt;
    }

    public final class_2487 method_38242() { // createNbtWithIdentifyingData
        class_2487 nbt = method_38243();
        nbt.method_10569("x", field_11867.method_10263());
        nbt.method_10569("y", field_11867.method_10264());
        nbt.method_10569("z", field_11867.method_10260());
        return nbt;
    }

    public void method_5431() {} // markDirty

    public boolean method_11015() { return field_11865; } // isRemoved

    public void method_11012() { this.field_11865 = true; } // markRemoved

    public void method_10996() { this.field_11865 = false; } // cancelRemoval
}
