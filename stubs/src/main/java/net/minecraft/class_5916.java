// Stand-in for the game (Yarn: screen.ScreenHandlerSyncHandler), written from the host's needs (the server player
// tells its client what its screen handlers hold).
package net.minecraft;

/** Where a screen handler sends its contents: whole, one slot, or the cursor stack. */
public interface class_5916 {
    void method_34263(class_1703 handler, class_2371<class_1799> stacks, class_1799 cursorStack, int[] properties); // updateState

    void method_34261(class_1703 handler, int slot, class_1799 stack); // updateSlot

    void method_34262(class_1703 handler, class_1799 stack); // updateCursorStack
}
