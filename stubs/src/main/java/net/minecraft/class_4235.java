// Stand-in for the game (Yarn: client.sound.Channel), written from the mod's callers.
package net.minecraft;

public class class_4235 {
    // client.sound.Channel$SourceManager
    public class class_4236 {
    }
}
