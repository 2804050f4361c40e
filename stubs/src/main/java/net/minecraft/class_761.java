// Stand-in for the game (Yarn: client.render.WorldRenderer), written from the mod's callers.
package net.minecraft;

public class class_761 {
    public static int method_23794(class_1920 world, class_2338 pos) { return class_765.method_23687(15, 15); } // getLightmapCoordinates

    public void method_3279() {} // reload
}
