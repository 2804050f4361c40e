// Stand-in for the game (Yarn: entity.player.PlayerEntity), written from the mod's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

/**
 * A player: profile (name and UUID), inventory, ender chest, abilities, hunger, item cooldowns,
 * open screen handler, experience and stats. Equipment is read from the inventory.
 */
public abstract class class_1657 extends class_1309 {
    private final GameProfile field_7507; // gameProfile
    private final class_1661 field_7514 = new class_1661(this); // inventory
    protected class_1730 field_7486 = new class_1730(); // enderChestInventory
    public final class_1723 field_7498; // playerScreenHandler
    public class_1703 field_7512; // currentScreenHandler
    protected class_1702 field_7493 = new class_1702(); // hungerManager
    private final class_1656 field_7503 = new class_1656(); // abilities
    private final class_1796 field_7484 = new class_1796(); // itemCooldownManager
    private final Map<class_3445<?>, Integer> stats = new HashMap<>();
    public int field_7520; // experienceLevel
    public int field_7495; // totalExperience
    public float field_7510; // experienceProgress
    private int field_7487; // sleepTimer
    public float field_7505; // prevStrideDistance
    public float field_7483; // strideDistance
    public double field_7524; // prevCapeX
    public double field_7502; // prevCapeY
    public double field_7522; // prevCapeZ
    public double field_7500; // capeX
    public double field_7521; // capeY
    public double field_7499; // capeZ

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.field_7507 = gameProfile;
        method_5826(gameProfile.getId());
        this.field_7498 = new class_1723(field_7514, !world.field_9236, this);
        this.field_7512 = field_7498;
        method_5808(pos.method_10263() + 0.5D, pos.method_10264() + 1, pos.method_10260() + 0.5D, yaw, 0.0F);
    }

    /** The attributes every player has. */
    public static class_5132.class_5133 method_26956() { // createPlayerAttributes
        return class_1309.method_26827().method_26868(class_5134.field_23721, 1.0D).method_26868(class_5134.field_23719, 0.1D)
                .method_26867(class_5134.field_23723).method_26867(class_5134.field_23726);
    }

    @Override protected void method_5693() {} // initDataTracker

    public GameProfile method_7334() { return field_7507; } // getGameProfile

    @Override public class_2561 method_5477() { return class_2561.method_43470(field_7507.getName()); } // getName

    @Override public String method_5820() { return field_7507.getName(); } // getEntityName

    @Override public class_2561 method_5476() { return method_5477(); } // getDisplayName

    public class_1661 method_31548() { return field_7514; } // getInventory

    public class_1730 method_7274() { return field_7486; } // getEnderChestInventory

    public class_1656 method_31549() { return field_7503; } // getAbilities

    public class_1702 method_7344() { return field_7493; } // getHungerManager

    public class_1796 method_7357() { return field_7484; } // getItemCooldownManager

    public abstract boolean method_7337(); // isCreative

    @Override public abstract boolean method_7325(); // isSpectator

    public void method_7355() {} // sendAbilitiesUpdate

    public boolean method_7348(class_1664 modelPart) { return true; } // isPartVisible

    // ---- messages and screens

    public void method_7353(class_2561 message, boolean overlay) {} // sendMessage

    public OptionalInt method_17355(class_3908 factory) { return OptionalInt.empty(); } // openHandledScreen

    public void method_7346() { this.field_7512 = field_7498; } // closeHandledScreen

    // ---- equipment (from the inventory)

    @Override
    public class_1799 method_6118(class_1304 slot) { // getEquippedStack
        return switch (slot) {
            case field_6173 -> field_7514.method_7391();
            case field_6171 -> field_7514.field_7544.get(0);
            default -> field_7514.field_7548.get(slot.method_5927());
        };
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) { // equipStack
        switch (slot) {
            case field_6173 -> field_7514.field_7547.set(field_7514.field_7545, stack);
            case field_6171 -> field_7514.field_7544.set(0, stack);
            default -> field_7514.field_7548.set(slot.method_5927(), stack);
        }
    }

    @Override public Iterable<class_1799> method_5661() { return field_7514.field_7548; } // getArmorItems

    /** Adds the stack to the inventory; true if all of it went in. */
    public boolean method_7270(class_1799 stack) { return field_7514.method_7394(stack); } // giveItemStack

    /** Throws the stack in front of the player as an item entity. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) { // dropItem
        if (stack.method_7960() || method_37908().field_9236) return null;
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3D, method_23321(), stack);
        item.method_6982(40);
        if (retainOwnership) item.method_48349(method_5667());
        method_37908().method_8649(item);
        return item;
    }

    // ---- combat

    /** The player's own (the game's player overrides it): as the living entity's. */
    @Override
    protected void method_6074(class_1282 source, float amount) { super.method_6074(source, amount); } // applyDamage

    /** Hits the target with the attack damage attribute; a living target that took it counts as a hit for the held stack. */
    public void method_7324(class_1297 target) { // attack
        if (!target.method_5732()) return;
        float damage = (float) method_26825(class_5134.field_23721);
        if (target.method_5643(method_48923().method_48802(this), damage) && target instanceof class_1309 living) {
            method_6047().method_7979(living, this);
        }
    }

    /** Right click on an entity: a spectator does nothing; the held stack is used on a living target (kept in creative). */
    public class_1269 method_7287(class_1297 entity, class_1268 hand) { // interact
        if (method_7325()) return class_1269.field_5811;
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || !(entity instanceof class_1309 living)) return class_1269.field_5811;
        class_1799 used = field_7503.field_7477 ? stack.method_7972() : stack;
        class_1269 result = used.method_7920(this, living, hand);
        if (result.method_23665() && used.method_7960() && !field_7503.field_7477) method_6122(hand, class_1799.field_8037);
        return result;
    }

    // ---- stats and experience

    public void method_7281(class_2960 stat) { method_7259(class_3468.field_15419.method_14956(stat)); } // incrementStat

    public void method_7259(class_3445<?> stat) { method_7342(stat, 1); } // incrementStat

    public void method_7342(class_3445<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); } // increaseStat

    public void method_7266(class_3445<?> stat) { stats.remove(stat); } // resetStat

    public void method_7255(int experience) { // addExperience
        field_7495 += experience;
        field_7510 += (float) experience / method_7349();
        while (field_7510 >= 1.0F) {
            field_7510 = (field_7510 - 1.0F) * method_7349();
            method_7316(1);
            field_7510 /= method_7349();
        }
    }

    public void method_7316(int levels) { // addExperienceLevels
        field_7520 = Math.max(0, field_7520 + levels);
        if (field_7520 == 0) { field_7510 = 0.0F; field_7495 = 0; }
    }

    public int method_7349() { // getNextLevelExperience
        if (field_7520 >= 30) return 112 + (field_7520 - 30) * 9;
        return field_7520 >= 15 ? 37 + (field_7520 - 15) * 5 : 7 + field_7520 * 2;
    }

    // ---- sleeping

    public void method_7358(boolean skipSleepTimer, boolean updateSleepingPlayers) { // wakeUp
        method_18400();
        this.field_7487 = skipSleepTimer ? 0 : 100;
    }

    public int method_7297() { return field_7487; } // getSleepTimer

    public boolean method_7276() { return method_6113() && field_7487 >= 100; } // canResetTimeBySleeping

    // ---- tick and NBT

    /**
     * A sleeper on the server wakes up when it is day, unless Fabric's ALLOW_SLEEP_TIME (asked here for the bed, as
     * Fabric's hook into the game asks it) answers otherwise.
     */
    @Override
    public void method_5773() { // tick
        if (method_6113()) {
            field_7487 = Math.min(field_7487 + 1, 100);
            if (!method_37908().field_9236 && isDayForSleeper()) method_7358(false, true);
        } else if (field_7487 > 0) field_7487 = Math.min(field_7487 + 1, 110) >= 110 ? 0 : field_7487 + 1;
        super.method_5773();
        field_7484.method_7903();
    }

    /** The inventory's stacks tick, as the game's player movement tick makes them. */
    @Override
    public void method_6007() { // tickMovement
        super.method_6007();
        field_7514.method_7381();
    }

    private boolean isDayForSleeper() {
        boolean day = method_37908().method_8530();
        class_1269 result = net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.ALLOW_SLEEP_TIME.invoker()
                .allowSleepTime(this, method_18398().orElseThrow(), !day);
        return result == class_1269.field_5811 ? day : !result.method_23665();
    }

    protected void method_5712(class_2338 pos, class_2680 state) {} // playStepSound

    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {} // playSound

    @Override
    public void method_5652(class_2487 nbt) { // writeCustomDataToNbt
        super.method_5652(nbt);
        nbt.method_10566("Inventory", field_7514.method_7384(new class_2499()));
        nbt.method_10569("SelectedItemSlot", field_7514.field_7545);
        nbt.method_10569("XpLevel", field_7520);
        nbt.method_10569("XpTotal", field_7495);
        nbt.method_10548("XpP", field_7510);
        field_7493.method_7582(nbt);
        field_7503.method_7251(nbt);
        nbt.method_10566("EnderItems", field_7486.method_7660());
    }

    @Override
    public void method_5749(class_2487 nbt) { // readCustomDataFromNbt
        super.method_5749(nbt);
        field_7514.method_7397(nbt.method_10554("Inventory", 10));
        field_7514.field_7545 = nbt.method_10550("SelectedItemSlot");
        field_7520 = nbt.method_10550("XpLevel");
        field_7495 = nbt.method_10550("XpTotal");
        field_7510 = nbt.method_10583("XpP");
        field_7493.method_7584(nbt);
        field_7503.method_7249(nbt);
        if (nbt.method_10573("EnderItems", 9)) field_7486.method_7659(nbt.method_10554("EnderItems", 10));
    }

    /** The held projectile the weapon fires, else the first in the inventory, else an arrow in creative, else empty. */
    @Override
    public class_1799 method_18808(class_1799 stack) { // getProjectileType
        if (!(stack.method_7909() instanceof class_1811 weapon)) return class_1799.field_8037;
        class_1799 held = class_1811.method_18815(this, weapon.method_20310());
        if (!held.method_7960()) return held;
        for (int slot = 0; slot < field_7514.method_5439(); slot++) {
            class_1799 candidate = field_7514.method_5438(slot);
            if (weapon.method_19268().test(candidate)) return candidate;
        }
        return field_7503.field_7477 ? new class_1799(class_1802.field_8107) : class_1799.field_8037;
    }
}
