// Stand-in for the game (Yarn: entity.ItemEntity), written from the mod's callers.
package net.minecraft;

import java.util.UUID;

/** A dropped stack; a player touching it picks it up once its pickup delay is over. */
public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;
    private UUID owner;
    private UUID thrower;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) { super(type, world); }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        method_36456(field_5974.method_43057() * 360.0F);
        method_18800(field_5974.method_43058() * 0.2D - 0.1D, 0.2D, field_5974.method_43058() * 0.2D - 0.1D);
        method_6979(stack);
    }

    @Override protected void method_5693() {}

    public class_1799 method_6983() { return stack; } // getStack

    public void method_6979(class_1799 stack) { this.stack = stack; } // setStack

    public void method_6988() { this.pickupDelay = 10; } // setToDefaultPickupDelay

    public void method_6982(int pickupDelay) { this.pickupDelay = pickupDelay; } // setPickupDelay

    public void method_6975() { this.pickupDelay = 0; } // resetPickupDelay

    public boolean method_6977() { return pickupDelay > 0; } // cannotPickup

    public void method_48349(UUID owner) { this.owner = owner; } // setOwner

    public void method_6981(UUID thrower) { this.thrower = thrower; } // setThrower

    @Override
    public void method_5773() { // tick
        super.method_5773();
        if (stack.method_7960()) { method_31472(); return; }
        // Unlike the game, which leaves a delay of 32767 in place so that the item can never be
        // picked up, any positive delay counts down here.
        if (pickupDelay > 0) pickupDelay--;
        if (field_6012 >= 6000) method_31472();
    }

    /** A player touching the item takes what fits in its inventory. */
    public void method_5694(class_1657 player) { // onPlayerCollision
        if (method_37908().field_9236 || pickupDelay > 0) return;
        if (owner != null && !owner.equals(player.method_5667())) return;
        player.method_31548().method_7394(stack);
        if (stack.method_7960()) method_31472();
    }

    /**
     * The game also saves the item's health and the thrower's UUID; this stub writes neither, so a
     * thrower set through method_6981 is lost on save.
     */
    @Override protected void method_5652(class_2487 nbt) {
        nbt.method_10575("Age", (short) field_6012);
        nbt.method_10575("PickupDelay", (short) pickupDelay);
        if (owner != null) nbt.method_25927("Owner", owner);
        if (!stack.method_7960()) nbt.method_10566("Item", stack.method_7953(new class_2487()));
    }

    @Override protected void method_5749(class_2487 nbt) {
        field_6012 = nbt.method_10568("Age");
        if (nbt.method_10545("PickupDelay")) pickupDelay = nbt.method_10568("PickupDelay");
        if (nbt.method_25928("Owner")) owner = nbt.method_25926("Owner");
        method_6979(class_1799.method_7915(nbt.method_10562("Item")));
        if (stack.method_7960()) method_31472();
    }

    @Override public class_2561 method_5477() { class_2561 name = method_5797(); return name != null ? name : class_2561.method_43471(stack.method_7909().method_7876()); }
}
