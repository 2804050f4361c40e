// Stand-in for the game (Yarn: client.util.DefaultSkinHelper), written from the mod's callers.
package net.minecraft;

public class class_1068 {
    private static final class_2960 STEVE = new class_2960("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX = new class_2960("minecraft", "textures/entity/player/slim/alex.png");

    public static class_2960 method_4648(java.util.UUID uuid) { // getTexture
        return uuid != null && (uuid.hashCode() & 1) == 1 ? ALEX : STEVE;
    }
}
