// Stand-in for the game (Yarn: entity.player.PlayerAbilities), written from the mod's callers.
package net.minecraft;

/** What a player may do (set from the game mode) and its speeds. */
public class class_1656 {
    public boolean field_7480; // invulnerable
    public boolean field_7479; // flying
    public boolean field_7478; // allowFlying
    public boolean field_7477; // creativeMode
    public boolean field_7476 = true; // allowModifyWorld
    private float flySpeed = 0.05F;
    private float walkSpeed = 0.1F;

    public float method_7252() { return flySpeed; } // getFlySpeed

    public void method_7248(float flySpeed) { this.flySpeed = flySpeed; } // setFlySpeed

    public float method_7253() { return walkSpeed; } // getWalkSpeed

    public void method_7250(float walkSpeed) { this.walkSpeed = walkSpeed; } // setWalkSpeed

    public void method_7251(class_2487 nbt) { // writeNbt
        class_2487 abilities = new class_2487();
        abilities.method_10556("invulnerable", field_7480);
        abilities.method_10556("flying", field_7479);
        abilities.method_10556("mayfly", field_7478);
        abilities.method_10556("instabuild", field_7477);
        abilities.method_10556("mayBuild", field_7476);
        abilities.method_10548("flySpeed", flySpeed);
        abilities.method_10548("walkSpeed", walkSpeed);
        nbt.method_10566("abilities", abilities);
    }

    public void method_7249(class_2487 nbt) { // readNbt
        if (!nbt.method_10573("abilities", 10)) return;
        class_2487 abilities = nbt.method_10562("abilities");
        field_7480 = abilities.method_10577("invulnerable");
        field_7479 = abilities.method_10577("flying");
        field_7478 = abilities.method_10577("mayfly");
        field_7477 = abilities.method_10577("instabuild");
        if (abilities.method_10573("flySpeed", 99)) {
            flySpeed = abilities.method_10583("flySpeed");
            walkSpeed = abilities.method_10583("walkSpeed");
        }
        if (abilities.method_10573("mayBuild", 1)) field_7476 = abilities.method_10577("mayBuild");
    }
}
