// Stand-in for the game (Yarn: client.render.item.HeldItemRenderer), written from the mod's callers.
package net.minecraft;

public class class_759 {
    private void method_3219(class_4587 matrices, class_4597 vertexConsumers, int light, float equipProgress, float swingProgress, class_1306 arm) {} // renderArmHoldingItem
}
