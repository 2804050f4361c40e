// Stand-in for the game (Yarn: client.render.Frustum), written from the mod's callers.
package net.minecraft;

public class class_4604 {
    public boolean method_23093(class_238 box) { return true; } // isVisible
}
