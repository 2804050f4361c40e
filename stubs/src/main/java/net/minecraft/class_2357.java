// Stand-in for the game (Yarn: block.dispenser.DispenserBehavior), written from the mod's callers.
package net.minecraft;

/** What a dispenser does with a stack of one item; returns the stack left in the dispenser. */
public interface class_2357 {
    class_1799 method_10135(class_2342 pointer, class_1799 stack); // dispense (the mod's intermediary name for it)
}
