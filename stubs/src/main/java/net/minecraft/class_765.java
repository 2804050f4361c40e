// Stand-in for the game (Yarn: client.render.LightmapTextureManager), written from the mod's callers.
package net.minecraft;

public class class_765 {
    public static int method_23687(int block, int sky) { return block << 4 | sky << 20; } // pack

    public static int method_24186(int light) { return (light & 0xFFFF) >> 4; } // getBlockLightCoordinates

    public static int method_24187(int light) { return light >> 20 & 0xFFFF; } // getSkyLightCoordinates
}
