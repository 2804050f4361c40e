// Stand-in for the game (Yarn: entity.passive.TameableEntity), written from the mod's callers.
package net.minecraft;

import java.util.UUID;

public abstract class class_1321 extends class_1314 implements class_8046 {
    private UUID ownerUuid;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) { super(type, world); }

    public boolean method_6181() { return ownerUuid != null; } // isTamed

    public UUID method_6139() { return ownerUuid; } // getOwnerUuid

    public void method_6174(UUID uuid) { this.ownerUuid = uuid; } // setOwnerUuid

    public class_1309 method_35057() { return ownerUuid == null ? null : (class_1309) method_37908().method_18470(ownerUuid); } // getOwner

    @Override public class_1297 method_24921() { return method_35057(); }
}
