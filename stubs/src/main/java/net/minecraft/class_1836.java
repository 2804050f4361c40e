// Stand-in for the game (Yarn: client.item.TooltipContext), written from the mod's callers.
package net.minecraft;

public interface class_1836 {
    class_1836.class_1837 field_41070 = new class_1836.class_1837(false, false); // BASIC
    class_1836.class_1837 field_41071 = new class_1836.class_1837(true, false); // ADVANCED

    boolean method_8035(); // isAdvanced

    boolean method_47370(); // isCreative

    // client.item.TooltipContext$Default
    record class_1837(boolean advanced, boolean creative) implements class_1836 {
        @Override
        public boolean method_8035() { return advanced; } // isAdvanced

        @Override
        public boolean method_47370() { return creative; } // isCreative
    }
}
