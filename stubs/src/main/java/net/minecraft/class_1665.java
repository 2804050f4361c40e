// Stand-in for the game (Yarn: entity.projectile.PersistentProjectileEntity), written from the mod's callers.
package net.minecraft;

/** An arrow-like projectile: damage, pierce level and who may pick it up. */
public abstract class class_1665 extends class_1676 {
    public class_1665.class_1666 field_7572 = class_1665.class_1666.field_7592; // pickupType
    private double field_7571 = 2.0D; // damage
    private byte pierceLevel;
    protected boolean field_7588; // inGround

    protected class_1665(class_1299<? extends class_1665> type, class_1937 world) { super(type, world); }

    protected class_1665(class_1299<? extends class_1665> type, class_1309 owner, class_1937 world) {
        this(type, world);
        method_7432(owner);
        method_5814(owner.method_23317(), owner.method_23320() - 0.1D, owner.method_23321());
        if (owner instanceof class_1657) field_7572 = class_1665.class_1666.field_7593;
    }

    public void method_7438(double damage) { this.field_7571 = damage; } // setDamage

    public double method_7448() { return field_7571; } // getDamage

    public void method_7451(byte level) { this.pierceLevel = level; } // setPierceLevel

    public byte method_7447() { return pierceLevel; } // getPierceLevel

    protected abstract class_1799 method_7445(); // asItemStack

    @Override protected void method_5693() {}

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10549("damage", field_7571);
        nbt.method_10567("pickup", (byte) field_7572.ordinal());
        nbt.method_10567("PierceLevel", pierceLevel);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10573("damage", 99)) field_7571 = nbt.method_10574("damage");
        field_7572 = class_1665.class_1666.values()[Math.min(2, Math.max(0, nbt.method_10571("pickup")))];
        pierceLevel = nbt.method_10571("PierceLevel");
    }

    // entity.projectile.PersistentProjectileEntity$PickupPermission
    public enum class_1666 {
        field_7592, // DISALLOWED
        field_7593, // ALLOWED
        field_7594 // CREATIVE_ONLY
    }
}
