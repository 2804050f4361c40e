// Stand-in for the game (Yarn: entity.mob.MobEntity), written from the mod's callers.
package net.minecraft;

/** A mob: goals, navigation, target, leash holder, persistence and AI switch. */
public abstract class class_1308 extends class_1309 implements class_8152 {
    public final class_1355 field_6201 = new class_1355(); // goalSelector
    protected final class_1355 field_6185 = new class_1355(); // targetSelector
    protected class_1408 field_6189; // navigation
    protected int field_6194; // experiencePoints
    private class_1309 field_6199; // target
    private boolean persistent;
    private boolean aiDisabled;
    private boolean canPickUpLoot;
    private boolean attacking;
    private class_1297 holdingEntity;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6189 = method_5965(world);
        if (world != null && !world.field_9236) method_5959();
    }

    protected void method_5959() {} // initGoals

    protected class_1408 method_5965(class_1937 world) { return new class_1408(this, world) {}; } // createNavigation

    public class_1408 method_5942() { return field_6189; } // getNavigation

    /** The attributes every mob has. */
    public static class_5132.class_5133 method_26828() { // createMobAttributes
        return class_1309.method_26827().method_26868(class_5134.field_23717, 16.0D).method_26867(class_5134.field_23722);
    }

    @Override public class_1309 method_5968() { return field_6199; } // getTarget

    public void method_5980(class_1309 target) { this.field_6199 = target; } // setTarget

    public void method_19540(boolean attacking) { this.attacking = attacking; } // setAttacking

    public boolean method_6510() { return attacking; } // isAttacking

    public boolean method_5987() { return aiDisabled; } // isAiDisabled

    public void method_5977(boolean aiDisabled) { this.aiDisabled = aiDisabled; } // setAiDisabled

    public void method_5971() { this.persistent = true; } // setPersistent

    public boolean method_5947() { return persistent; } // isPersistent

    public void method_5952(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; } // setCanPickUpLoot

    public boolean method_5936() { return canPickUpLoot; } // canPickUpLoot

    public boolean method_5974(double distanceSquared) { return true; } // canImmediatelyDespawn

    // ---- leash

    public boolean method_5934() { return holdingEntity != null; } // isLeashed

    public class_1297 method_5933() { return holdingEntity; } // getHoldingEntity

    /**
     * sendPacket is ignored in this stub and no packet goes out, whereas in the game a true value
     * sends the leash change to the clients.
     */
    public void method_5954(class_1297 entity, boolean sendPacket) { this.holdingEntity = entity; } // attachLeash

    public void method_5932(boolean sendPacket, boolean dropItem) { // detachLeash
        if (holdingEntity == null) return;
        this.holdingEntity = null;
        if (dropItem && !method_37908().field_9236) method_5706(class_1802.field_8719);
    }

    public class_1542 method_5706(class_1935 item) { return method_5775(new class_1799(item)); } // dropItem

    // ---- spawning

    public boolean method_5979(class_1936 world, class_3730 spawnReason) { return true; } // canSpawn

    public boolean method_5957(class_4538 world) { return world.method_8606(this); } // canSpawn

    /**
     * Returns the data untouched, unlike the game, which also gives the mob a random follow-range
     * bonus and may make it left-handed.
     */
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData, class_2487 entityNbt) { return entityData; } // initialize

    @Override public int method_6110() { return field_6194; } // getXpToDrop

    /**
     * Deals only the attack damage attribute, whereas the game also adds enchantment bonuses,
     * knockback and fire aspect.
     */
    public boolean method_6121(class_1297 target) { // tryAttack
        float damage = (float) method_26825(class_5134.field_23721);
        return target.method_5643(method_48923().method_48812(this), damage);
    }

    protected void method_5958() {} // mobTick

    @Override protected final void method_6023() { if (!aiDisabled) method_5958(); } // tickNewAi

    @Override
    public void method_5773() { // tick
        super.method_5773();
        if (!method_37908().field_9236) method_6023();
    }

    @Override
    public void method_5652(class_2487 nbt) { // writeCustomDataToNbt
        super.method_5652(nbt);
        nbt.method_10556("PersistenceRequired", persistent);
        nbt.method_10556("CanPickUpLoot", canPickUpLoot);
        if (aiDisabled) nbt.method_10556("NoAI", true);
    }

    @Override
    public void method_5749(class_2487 nbt) { // readCustomDataFromNbt
        super.method_5749(nbt);
        persistent = nbt.method_10577("PersistenceRequired");
        canPickUpLoot = nbt.method_10577("CanPickUpLoot");
        aiDisabled = nbt.method_10577("NoAI");
    }
}
