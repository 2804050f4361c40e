// Stand-in for the game (Yarn: client.gui.hud.ChatHudLine), written from the mod's callers.
package net.minecraft;

public record class_303(int comp_892, class_2561 content, class_7469 signature, class_7591 comp_894) { // creationTick, content, signature, indicator
    // client.gui.hud.ChatHudLine$Visible
    public record class_7590(int addedTime, class_5481 content, class_7591 comp_897, boolean endOfEntry) { // addedTime, content, indicator, endOfEntry
    }
}
