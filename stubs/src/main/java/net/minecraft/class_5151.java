// Stand-in for the game (Yarn: item.Equipment), written from the mod's callers.
package net.minecraft;

/** An item worn in an equipment slot. */
public interface class_5151 {
    class_1304 method_7685(); // getSlotType

    /**
     * Used from the hand: the stack goes to its equipment slot and what was worn there comes back to the hand (refused
     * when the same stack is already worn).
     */
    default class_1271<class_1799> method_48576(class_1792 item, class_1937 world, class_1657 user, class_1268 hand) { // equipAndSwap
        class_1799 held = user.method_5998(hand);
        class_1304 slot = class_1309.method_32326(held);
        class_1799 worn = user.method_6118(slot);
        if (class_1799.method_7973(held, worn)) return class_1271.method_22431(held);
        if (!world.field_9236) user.method_7259(class_3468.field_15372.method_14956(item));
        class_1799 back = worn.method_7960() ? class_1799.field_8037 : worn.method_7972();
        class_1799 put = held.method_7972();
        held.method_7939(0);
        user.method_5673(slot, put);
        return class_1271.method_29237(back, world.field_9236);
    }
}
