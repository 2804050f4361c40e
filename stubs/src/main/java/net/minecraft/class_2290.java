// Stand-in for the game (Yarn: command.argument.ItemStackArgument), written from the mod's callers.
package net.minecraft;

/** An item typed in a command (its id; no NBT here), which makes stacks of it. */
public class class_2290 {
    private final class_6880<class_1792> field_10796; // item

    public class_2290(class_6880<class_1792> item) { this.field_10796 = item; }

    public class_1792 method_9785() { return field_10796.comp_349(); } // getItem

    public class_1799 method_9781(int amount, boolean checkOverstack) { return new class_1799(method_9785(), amount); } // createStack
}
