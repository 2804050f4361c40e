// Stand-in for the game (Yarn: client.Keyboard), written from the mod's callers.
package net.minecraft;

// Stand-in: the clipboard is a plain string.
public class class_309 {
    private String clipboard = "";

    public void method_1455(String clipboard) { this.clipboard = clipboard; } // setClipboard

    public String method_1460() { return clipboard; } // getClipboard
}
