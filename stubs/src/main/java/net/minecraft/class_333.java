// Stand-in for the game (Yarn: client.util.NarratorManager), written from the mod's callers.
package net.minecraft;

// Stand-in: narrates nothing.
public class class_333 {
    public void method_37015(class_2561 text) {} // narrate
}
