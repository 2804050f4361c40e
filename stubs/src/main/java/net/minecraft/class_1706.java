// Stand-in for the game (Yarn: screen.AnvilScreenHandler), written from the mod's callers.
package net.minecraft;

/** The anvil: renames and combines the two inputs (plain: a rename copies the first input under the new name). */
public class class_1706 extends class_4861 {
    private int field_7776; // repairItemUsage
    private java.lang.String field_7774; // newItemName
    private final class_3915 field_7770 = class_3915.method_17403(); // levelCost

    public class_1706(int syncId, class_1661 inventory) { this(syncId, inventory, class_3914.field_17304); }

    public class_1706(int syncId, class_1661 inventory, class_3914 context) { super(class_3917.field_17329, syncId, inventory, context); }

    public int method_17369() { return field_7770.method_17407(); } // getLevelCost

    @Override protected boolean method_24925(class_2680 state) { return true; } // canUse
    /**
     * This ignores the level cost, unlike the game, which also requires enough levels (or creative
     * mode) and a positive cost.
     */
    @Override protected boolean method_24927(class_1657 player, boolean present) { return present; } // canTakeOutput

    @Override
    protected void method_24923(class_1657 player, class_1799 stack) { // onTakeOutput
        field_22480.method_5447(0, class_1799.field_8037);
        if (field_7776 > 0) {
            class_1799 second = field_22480.method_5438(1);
            second.method_7934(field_7776);
            if (second.method_7960()) field_22480.method_5447(1, class_1799.field_8037);
        }
        field_7770.method_17404(0);
    }

    @Override
    public void method_24928() { // updateResult
        class_1799 first = field_22480.method_5438(0);
        field_7776 = 0;
        if (first.method_7960() || field_7774 == null || field_7774.isBlank()) {
            field_22479.method_5447(0, class_1799.field_8037);
            field_7770.method_17404(0);
            return;
        }
        // This stub only renames, at a fixed cost of 1, while the game also repairs and combines
        // items using the second input.
        class_1799 result = first.method_7972();
        result.method_7977(class_2561.method_43470(field_7774));
        field_7770.method_17404(1);
        field_22479.method_5447(0, result);
        method_7623();
    }

    public boolean method_7625(java.lang.String name) { // setNewItemName
        field_7774 = name;
        method_24928();
        return true;
    }
}
