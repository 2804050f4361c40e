// Stand-in for the game (Yarn: client.render.item.HeldItemRenderer), written from the mod's callers.
package net.minecraft;

public class class_759 {
    private void method_3219(class_4587 matrices, class_4597 vertexConsumers, int light, float equipProgress, float swingProgress, class_1306 arm) {} // renderArmHoldingItem

    /** One hand in first person: the bare arm for an empty main hand, else the held item. */
    public void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light) { // renderFirstPersonItem
        boolean mainHand = hand == class_1268.field_5808;
        if (item.method_7960()) {
            if (mainHand && !player.method_5767()) method_3219(matrices, vertexConsumers, light, equipProgress, swingProgress, class_1306.field_6183);
            return;
        }
        method_3233(player, item, mainHand ? class_811.field_4322 : class_811.field_4321, !mainHand, matrices, vertexConsumers, light);
    }

    /** Draws a held item (nothing is drawn here). */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 renderMode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, int light) {} // renderItem
}
