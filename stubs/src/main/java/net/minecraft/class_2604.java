// Stand-in for the game (Yarn: network.packet.s2c.play.EntitySpawnS2CPacket), written from the mod's callers.
package net.minecraft;

public class class_2604 implements class_2596<class_2602> {
    private final int id;
    private final java.util.UUID uuid;
    private final double x, y, z, velocityX, velocityY, velocityZ;
    private final float pitch, yaw;
    private final int entityData;

    public class_2604(class_1297 entity) { this(entity, 0); }

    public class_2604(class_1297 entity, int entityData) {
        this.id = entity.method_5628();
        this.uuid = entity.method_5667();
        class_243 pos = entity.method_19538();
        this.x = pos.field_1352;
        this.y = pos.field_1351;
        this.z = pos.field_1350;
        this.pitch = entity.method_36455();
        this.yaw = entity.method_36454();
        class_243 v = entity.method_18798();
        // Velocity stays exact in this stub; the game clamps each component to ±3.9 and keeps it
        // in steps of 1/8000.
        this.velocityX = v.field_1352;
        this.velocityY = v.field_1351;
        this.velocityZ = v.field_1350;
        this.entityData = entityData;
    }

    public int method_11167() { return id; } // getId
    public java.util.UUID method_11164() { return uuid; } // getUuid
    public double method_11175() { return x; } // getX
    public double method_11174() { return y; } // getY
    public double method_11176() { return z; } // getZ
    public double method_11170() { return velocityX; } // getVelocityX
    public double method_11172() { return velocityY; } // getVelocityY
    public double method_11173() { return velocityZ; } // getVelocityZ
    public int method_11166() { return entityData; } // getEntityData
}
