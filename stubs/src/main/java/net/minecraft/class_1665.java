// Stand-in for the game (Yarn: entity.projectile.PersistentProjectileEntity), written from the mod's callers.
package net.minecraft;

/**
 * An arrow-like projectile: damage, pierce level and who may pick it up. It flies along its velocity, hits the first
 * entity, else the first block, on its way, and stays stuck in a block (a minute, or until that block changes).
 */
public abstract class class_1665 extends class_1676 {
    public class_1665.class_1666 field_7572 = class_1665.class_1666.field_7592; // pickupType
    private double field_7571 = 2.0D; // damage
    private byte pierceLevel;
    protected boolean field_7588; // inGround
    private class_2680 field_7586; // inBlockState
    private class_2338 stuckIn; // the block it is stuck in
    private int field_7578; // life (ticks stuck)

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

    /**
     * One tick of flight: what lies on the way from here to here + velocity (an entity before a block) is hit, then it
     * moves on, slowed by the air (0.99) and pulled down by gravity (0.05). Stuck, it stays until its block changes.
     */
    @Override
    public void method_5773() { // tick
        super.method_5773();
        class_1937 world = method_37908();
        if (field_7588 && world.method_8320(stuckIn).equals(field_7586)) {
            if (!world.field_9236 && ++field_7578 >= 1200) method_31472();
            return;
        }
        field_7588 = false;
        class_243 start = method_19538(), end = start.method_1019(method_18798());
        class_239 hit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (hit.method_17783() != class_239.class_240.field_1333) end = hit.method_17784();
        class_3966 entityHit = method_7434(start, end);
        if (entityHit != null) hit = entityHit;
        if (hit.method_17783() != class_239.class_240.field_1333) method_7488(hit);
        if (method_31481() || field_7588) return;
        class_243 v = method_18798();
        method_33574(method_19538().method_1019(v));
        v = v.method_1021(0.99D);
        method_18799(method_5740() ? v : v.method_1031(0.0D, -0.05D, 0.0D));
    }

    /** The first entity it may hit on the segment. */
    protected class_3966 method_7434(class_243 start, class_243 end) { // getEntityCollision
        return class_1675.method_18077(method_37908(), this, start, end, method_5829().method_18804(method_18798()).method_1014(1.0D), this::method_26958);
    }

    /**
     * The arrow's damage (its speed times its damage, rounded up) as an arrow damage source of its owner; a burning arrow
     * sets the target on fire. Taken, the arrow goes; refused, it bounces back slowly (and drops when nearly still).
     */
    @Override
    protected void method_7454(class_3966 entityHitResult) { // onEntityHit
        super.method_7454(entityHitResult);
        class_1297 target = entityHitResult.method_17782();
        int damage = (int) Math.ceil(Math.min(method_18798().method_1033() * field_7571, Integer.MAX_VALUE));
        class_1297 shooter = method_24921();
        class_1282 source = method_48923().method_48803(this, shooter == null ? this : shooter);
        if (method_5809()) target.method_5639(5);
        if (target.method_5643(source, damage)) {
            method_31472();
            return;
        }
        method_18799(method_18798().method_1021(-0.1D));
        if (!method_37908().field_9236 && method_18798().method_1027() < 1.0E-7D) {
            if (field_7572 == class_1665.class_1666.field_7593) method_5699(method_7445(), 0.1F);
            method_31472();
        }
    }

    /** Stuck: it stops just short of where it hit the block. */
    @Override
    protected void method_24920(class_3965 blockHitResult) { // onBlockHit
        super.method_24920(blockHitResult);
        stuckIn = blockHitResult.method_17777();
        field_7586 = method_37908().method_8320(stuckIn);
        class_243 way = blockHitResult.method_17784().method_1020(method_19538());
        method_33574(blockHitResult.method_17784().method_1020(way.method_1029().method_1021(0.05D)));
        method_18799(class_243.field_1353);
        field_7588 = true;
        field_7578 = 0;
    }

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
