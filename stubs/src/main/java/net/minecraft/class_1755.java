// Stand-in for the game (Yarn: item.BucketItem), written from the mod's callers.
package net.minecraft;

public class class_1755 extends class_1792 {
    public final class_3611 field_7905; // fluid

    public class_1755(class_3611 fluid, class_1792.class_1793 settings) {
        super(settings);
        this.field_7905 = fluid;
    }

    /** Empties the bucket on the side of the block the user aims at (within 5 blocks); in creative the bucket stays full. */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
        class_1799 stack = user.method_5998(hand);
        if (!(user.method_5745(5.0D, 1.0F, false) instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) {
            return class_1271.method_22430(stack);
        }
        if (!method_7731(user, world, hit.method_17777().method_10093(hit.method_17780()), hit)) return class_1271.method_22431(stack);
        return class_1271.method_29237(user.method_7337() ? stack : new class_1799(class_1802.field_8550), world.method_8608());
    }

    /** Puts the bucket's fluid (water or lava) at pos when that spot holds air; an empty bucket places nothing. */
    public boolean method_7731(class_1657 player, class_1937 world, class_2338 pos, class_3965 hitResult) { // placeFluid
        if (field_7905 == null || field_7905 == class_3611.EMPTY || !world.method_8320(pos).method_26215()) return false;
        class_2248 block = field_7905 == class_3611.LAVA ? class_2246.field_10164 : class_2246.field_10382;
        return world.method_8652(pos, block.method_9564(), 11);
    }
}
