// Stand-in for the game (Yarn: item.ShieldItem), written from the mod's callers.
package net.minecraft;

public class class_1819 extends class_1792 {
    public class_1819(class_1792.class_1793 settings) { super(settings); }

    /** Raised while the use key is held. */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
        user.method_6019(hand);
        return class_1271.method_22428(user.method_5998(hand));
    }

    @Override public int method_7881(class_1799 stack) { return 72000; } // getMaxUseTime
}
