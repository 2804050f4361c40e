// Stand-in for the game (Yarn: entity.projectile.ProjectileEntity), written from the mod's callers.
package net.minecraft;

import java.util.UUID;

/** Something thrown or shot: its owner and flight. */
public abstract class class_1676 extends class_1297 implements class_8046 {
    private UUID ownerUuid;
    private class_1297 owner;
    private boolean field_23740; // leftOwner

    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) { super(type, world); }

    public void method_7432(class_1297 entity) { // setOwner
        if (entity != null) { this.ownerUuid = entity.method_5667(); this.owner = entity; }
    }

    @Override public class_1297 method_24921() { // getOwner
        if (owner != null && !owner.method_31481()) return owner;
        if (ownerUuid != null && method_37908() instanceof class_3218 world) return owner = world.method_14190(ownerUuid);
        return null;
    }

    /** Shoots along the shooter's look (pitch, yaw) at the speed, with the given spread. */
    public void method_24919(class_1297 shooter, float pitch, float yaw, float roll, float speed, float divergence) { // setVelocity
        float x = -(float) Math.sin(yaw * Math.PI / 180.0D) * (float) Math.cos(pitch * Math.PI / 180.0D);
        float y = -(float) Math.sin((pitch + roll) * Math.PI / 180.0D);
        float z = (float) Math.cos(yaw * Math.PI / 180.0D) * (float) Math.cos(pitch * Math.PI / 180.0D);
        method_7485(x, y, z, speed, divergence);
        class_243 v = shooter.method_18798();
        method_18799(method_18798().method_1031(v.field_1352, shooter.method_24828() ? 0.0D : v.field_1351, v.field_1350));
    }

    public void method_7485(double x, double y, double z, float speed, float divergence) { // setVelocity
        class_243 v = new class_243(x, y, z).method_1029().method_1021(speed);
        method_18799(v);
        double h = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        method_36456((float) (Math.atan2(v.field_1352, v.field_1350) * 180.0D / Math.PI));
        method_36457((float) (Math.atan2(v.field_1351, h) * 180.0D / Math.PI));
    }

    /** Once it has left its owner's reach (first ticks of its flight), the projectile may hit its owner too. */
    @Override
    public void method_5773() { // tick
        if (!field_23740) field_23740 = method_26961();
        super.method_5773();
    }

    /** Whether no entity connected to the owner lies along this tick's path. */
    private boolean method_26961() { // shouldLeaveOwner
        class_1297 shooter = method_24921();
        if (shooter == null) return true;
        return method_37908().method_8333(this, method_5829().method_18804(method_18798()).method_1014(1.0D), entity -> entity.method_5794(shooter)).isEmpty();
    }

    /** A living, hittable entity other than a spectator, and not the owner before the projectile left it. */
    protected boolean method_26958(class_1297 entity) { // canHit
        if (!entity.method_5805() || !entity.method_5863() || entity.method_7325()) return false;
        class_1297 shooter = method_24921();
        return shooter == null || field_23740 || !shooter.method_5794(entity);
    }

    protected void method_7488(class_239 hitResult) { // onCollision
        if (hitResult instanceof class_3966 entityHit) method_7454(entityHit);
        else if (hitResult instanceof class_3965 blockHit) method_24920(blockHit);
    }

    protected void method_7454(class_3966 entityHitResult) {} // onEntityHit

    protected void method_24920(class_3965 blockHitResult) {} // onBlockHit

    @Override protected void method_5652(class_2487 nbt) { if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid); }

    @Override protected void method_5749(class_2487 nbt) { if (nbt.method_25928("Owner")) ownerUuid = nbt.method_25926("Owner"); }
}
