// Stand-in for the game (Yarn: entity.LivingEntity), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;

/**
 * A living entity: health and absorption, attributes (its type's defaults), status effects that
 * run down each tick, equipment by slot, the item in use, attacker, sleeping position, death.
 */
public abstract class class_1309 extends class_1297 implements class_1275 {
    private final Map<class_1320, class_1324> attributes = new HashMap<>();
    private final Map<class_1291, class_1293> field_6280 = new LinkedHashMap<>(); // activeStatusEffects
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_1304, class_1799> lastEquipment = new EnumMap<>(class_1304.class); // the stacks whose modifiers are on
    private final class_4095<?> field_18321 = new class_4095<>(); // brain
    private float health;
    private float absorptionAmount;
    protected boolean field_6272; // dead
    public int field_6213; // deathTime
    public int field_6235; // hurtTime
    public int field_6254; // maxHurtTime
    public float field_6253; // lastDamageTaken
    public float field_6241; // headYaw
    public float field_6259; // prevHeadYaw
    public float field_6283; // bodyYaw
    public float field_6220; // prevBodyYaw
    public boolean field_6252; // handSwinging
    public class_1268 field_6266; // preferredHand
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1309 attacking;
    private int lastAttackTime;
    protected class_1799 field_6277 = class_1799.field_8037; // activeItemStack
    protected int field_6222; // itemUseTimeLeft
    private class_1268 activeHand = class_1268.field_5808;
    private class_2338 sleepingPosition;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        // The game reads the type's defaults from its attribute registry (the player's among them), into which Fabric
        // registers the mod's.
        class_5132.class_5133 defaults = net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.ATTRIBUTES.get(type);
        if (defaults == null && type == class_1299.field_6097) defaults = class_1657.method_26956();
        class_5132 container = defaults != null ? defaults.method_26866() : method_26827().method_26866();
        container.copyInto(attributes);
        this.health = method_6063();
    }

    @Override protected void method_5693() {} // initDataTracker

    /** The attributes every living entity has. */
    public static class_5132.class_5133 method_26827() { // createLivingAttributes
        return class_5132.method_26861().method_26867(class_5134.field_23716).method_26867(class_5134.field_23718)
                .method_26867(class_5134.field_23719).method_26867(class_5134.field_23724).method_26867(class_5134.field_23725);
    }

    // ---- attributes and health

    public class_1324 method_5996(class_1320 attribute) { // getAttributeInstance
        return attributes.computeIfAbsent(attribute, a -> new class_1324(a, instance -> {}));
    }

    public double method_26825(class_1320 attribute) { return method_5996(attribute).method_6194(); } // getAttributeValue

    public double method_26826(class_1320 attribute) { return method_5996(attribute).method_6201(); } // getAttributeBaseValue

    public float method_6032() { return health; } // getHealth

    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(health, method_6063())); } // setHealth

    public final float method_6063() { return (float) method_26825(class_5134.field_23716); } // getMaxHealth

    public void method_6025(float amount) { if (health > 0.0F) method_6033(health + amount); } // heal

    public float method_6067() { return absorptionAmount; } // getAbsorptionAmount

    public void method_6073(float amount) { this.absorptionAmount = Math.max(0.0F, amount); } // setAbsorptionAmount

    public int method_6096() { return (int) Math.floor(method_26825(class_5134.field_23724)); } // getArmor

    public boolean method_29504() { return health <= 0.0F; } // isDead

    @Override public boolean method_5805() { return !method_31481() && health > 0.0F; } // isAlive

    public boolean method_5999() { return false; } // isUndead

    // ---- damage and death

    /**
     * Takes the damage (a blow a shield blocks as 0, and then answers false); at zero health the entity dies unless
     * Fabric's ALLOW_DEATH (asked here for server players, as Fabric bridges its player event) keeps it alive: then its
     * health is the listeners' affair.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) { // damage
        if (method_5679(source) || method_37908().field_9236 || method_29504()) return false;
        boolean blocked = amount > 0.0F && method_6061(source);
        if (blocked) amount = 0.0F;
        this.field_6253 = amount;
        this.field_6235 = this.field_6254 = 10;
        if (source.method_5529() instanceof class_1309 attacker) method_6015(attacker);
        method_6074(source, amount);
        if (method_29504() && (!(this instanceof class_3222 player) || ServerPlayerEvents.ALLOW_DEATH.invoker().allowDeath(player, source, amount))) method_6078(source);
        return !blocked;
    }

    /** Takes the amount from the absorption first, then from the health. */
    protected void method_6074(class_1282 source, float amount) { // applyDamage
        float left = Math.max(amount - absorptionAmount, 0.0F);
        method_6073(absorptionAmount - (amount - left));
        method_6033(health - left);
    }

    /** Killed as by /kill: the generic kill damage, as much as there is. */
    @Override
    public void method_5768() { method_5643(method_48923().method_51847(), Float.MAX_VALUE); } // kill

    public void method_6078(class_1282 source) { // onDeath
        if (method_31481() || field_6272) return;
        this.field_6272 = true;
        if (!method_37908().field_9236) {
            method_23883();
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        method_18380(class_4050.field_40118);
    }

    protected void method_16077(class_1282 source, boolean causedByPlayer) {} // dropLoot

    public int method_6110() { return 0; } // getXpToDrop

    /** Drops the entity's experience as an orb (server side). */
    protected void method_23883() { // dropXp
        if (method_37908() instanceof class_3218 world) class_1303.method_31493(world, method_19538(), method_6110());
    }

    protected void method_6023() {} // tickNewAi

    public void method_6005(double strength, double x, double z) { // takeKnockback
        strength *= 1.0D - method_26825(class_5134.field_23718);
        if (strength <= 0.0D) return;
        this.field_6037 = true;
        class_243 v = method_18798();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-4D) return;
        double kx = x / len * strength, kz = z / len * strength;
        method_18800(v.field_1352 / 2.0D - kx, method_24828() ? Math.min(0.4D, v.field_1351 / 2.0D + strength) : v.field_1351, v.field_1350 / 2.0D - kz);
    }

    public void method_6015(class_1309 attacker) { this.attacker = attacker; this.lastAttackedTime = this.field_6012; } // setAttacker

    public class_1309 method_6065() { return attacker; } // getAttacker

    public int method_6117() { return lastAttackedTime; } // getLastAttackedTime

    public class_1309 method_6052() { return attacking; } // getAttacking

    public int method_6083() { return lastAttackTime; } // getLastAttackTime

    public class_1309 method_6124() { return attacker; } // getPrimeAdversary

    public boolean method_6057(class_1297 entity) { // canSee
        if (entity.method_37908() != method_37908()) return false;
        class_243 from = method_33571(), to = entity.method_33571();
        if (to.method_1025(from) > 128.0D * 128.0D) return false;
        return method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    // ---- status effects

    public boolean method_6092(class_1293 effect) { return method_37222(effect, null); } // addStatusEffect

    public boolean method_37222(class_1293 effect, class_1297 source) { // addStatusEffect
        class_1293 current = field_6280.get(effect.method_5579());
        if (current == null) {
            field_6280.put(effect.method_5579(), effect);
            return true;
        }
        return current.method_5590(effect);
    }

    public boolean method_6016(class_1291 type) { return field_6280.remove(type) != null; } // removeStatusEffect

    public boolean method_6012() { // clearStatusEffects
        boolean any = !field_6280.isEmpty();
        field_6280.clear();
        return any;
    }

    public Collection<class_1293> method_6026() { return field_6280.values(); } // getStatusEffects

    public Map<class_1291, class_1293> method_6088() { return field_6280; } // getActiveStatusEffects

    public boolean method_6059(class_1291 type) { return field_6280.containsKey(type); } // hasStatusEffect

    public class_1293 method_6112(class_1291 type) { return field_6280.get(type); } // getStatusEffect

    /** Each effect runs down by one tick; finished ones go. Visible effects give off a particle now and then. */
    protected void method_6050() { // tickStatusEffects
        field_6280.values().removeIf(effect -> !effect.method_5585());
        boolean visible = field_6280.values().stream().anyMatch(class_1293::method_5581);
        if (visible && !method_5767() && field_5974.method_43048(15) == 0) {
            method_37908().method_8406(class_2398.field_11226, method_23322(0.5D), method_23319(), method_23325(0.5D), 0.0D, 0.0D, 0.0D);
        }
    }

    // ---- equipment and hands

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); } // getEquippedStack

    @Override public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); } // equipStack

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); } // getMainHandStack

    public class_1799 method_6079() { return method_6118(class_1304.field_6171); } // getOffHandStack

    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : method_6079(); } // getStackInHand

    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack); } // setStackInHand

    @Override public Iterable<class_1799> method_5877() { return List.of(method_6047(), method_6079()); } // getHandItems

    @Override public Iterable<class_1799> method_5661() { // getArmorItems
        return List.of(method_6118(class_1304.field_6166), method_6118(class_1304.field_6172), method_6118(class_1304.field_6174), method_6118(class_1304.field_6169));
    }

    public boolean method_6084(class_1304 slot) { return !method_6118(slot).method_7960(); } // hasStackEquipped

    /** Armor goes to its slot, a shield to the off hand, everything else to the main hand. */
    public static class_1304 method_32326(class_1799 stack) { // getPreferredEquipmentSlot
        class_1792 item = stack.method_7909();
        if (item instanceof class_1738 armor) return armor.method_7685();
        if (item instanceof class_1819) return class_1304.field_6171;
        return class_1304.field_6173;
    }

    public class_1306 method_6068() { return class_1306.field_6183; } // getMainArm

    public void method_6104(class_1268 hand) { method_23667(hand, false); } // swingHand

    public void method_23667(class_1268 hand, boolean fromServerPlayer) { this.field_6252 = true; this.field_6266 = hand; } // swingHand

    public void method_20236(class_1268 hand) {} // sendToolBreakStatus

    public class_1799 method_18808(class_1799 stack) { return class_1799.field_8037; } // getProjectileType

    // ---- using items

    public void method_6019(class_1268 hand) { // setCurrentHand
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_6115()) return;
        this.field_6277 = stack;
        this.field_6222 = stack.method_7935();
        this.activeHand = hand;
    }

    public boolean method_6115() { return !field_6277.method_7960(); } // isUsingItem

    public class_1799 method_6030() { return field_6277; } // getActiveItem

    public class_1268 method_6058() { return activeHand; } // getActiveHand

    public int method_6014() { return field_6222; } // getItemUseTimeLeft

    public int method_6048() { return method_6115() ? field_6277.method_7935() - field_6222 : 0; } // getItemUseTime

    public void method_6021() { this.field_6277 = class_1799.field_8037; this.field_6222 = 0; } // clearActiveItem

    /** The use key released: the item's release (a bow shoots), then the use ends. */
    public void method_6075() { // stopUsingItem
        if (!field_6277.method_7960()) field_6277.method_7909().method_7840(field_6277, method_37908(), this, field_6222);
        method_6021();
    }

    /** Each tick of a use: it goes on while the hand holds the same item, else it ends. */
    protected void method_6076() { // tickActiveItemStack
        if (!method_6115()) return;
        class_1799 held = method_5998(activeHand);
        if (!held.method_31574(field_6277.method_7909())) {
            method_6021();
            return;
        }
        this.field_6277 = held;
        method_37119(held);
    }

    /** The item's usage tick; at the end of its use time the server finishes it. */
    private void method_37119(class_1799 stack) { // tickItemStackUsage
        stack.method_7909().method_7852(method_37908(), this, stack, field_6222);
        if (--field_6222 == 0 && !method_37908().field_9236) method_6040();
    }

    /** The use finished (eaten, drunk): the item's finish gives the stack left in the hand. */
    protected void method_6040() { // consumeItem
        class_1268 hand = activeHand;
        if (field_6277 != method_5998(hand)) {
            method_6075();
            return;
        }
        if (!field_6277.method_7960() && method_6115()) {
            class_1799 left = field_6277.method_7909().method_7861(field_6277, method_37908(), this);
            if (left != field_6277) method_6122(hand, left);
            method_6021();
        }
    }

    public boolean method_6039() { return method_6115() && field_6277.method_7909() instanceof class_1819; } // isBlocking

    /** Any blow is blocked while the shield is raised. */
    public boolean method_6061(class_1282 source) { return method_6039(); } // blockedByShield

    public boolean method_6128() { return false; } // isFallFlying

    // ---- sleeping

    public Optional<class_2338> method_18398() { return Optional.ofNullable(sleepingPosition); } // getSleepingPosition

    public void method_18403(class_2338 pos) { // sleep
        this.sleepingPosition = pos;
        method_18380(class_4050.field_18078);
        method_5814(pos.method_10263() + 0.5D, pos.method_10264() + 0.6875D, pos.method_10260() + 0.5D);
    }

    public void method_18400() { this.sleepingPosition = null; method_18380(class_4050.field_18076); } // wakeUp

    public boolean method_6113() { return sleepingPosition != null; } // isSleeping

    // ---- tick

    @Override
    public void method_5773() { // tick
        super.method_5773();
        method_6076();
        if (!method_37908().field_9236) method_30128();
        method_6007();
    }

    /**
     * Each equipment slot whose stack changed since the last tick: the old stack's attribute modifiers go, the new
     * one's come (a held sword's attack damage); the game also sends the change to the clients, not modelled here.
     */
    private void method_30128() { // sendEquipmentChanges
        for (class_1304 slot : class_1304.values()) {
            class_1799 last = lastEquipment.getOrDefault(slot, class_1799.field_8037), now = method_6118(slot);
            if (class_1799.method_7973(now, last)) continue;
            if (!last.method_7960()) last.method_7926(slot).forEach((attribute, modifier) -> method_5996(attribute).method_6200(modifier.method_6189()));
            if (!now.method_7960()) now.method_7926(slot).forEach((attribute, modifier) -> {
                method_5996(attribute).method_6200(modifier.method_6189());
                method_5996(attribute).method_26835(modifier);
            });
            lastEquipment.put(slot, now.method_7972());
        }
    }

    @Override
    public void method_5670() { // baseTick
        super.method_5670();
        if (field_6235 > 0) field_6235--;
        if (method_29504()) field_6213++;
        method_6050();
        this.field_6259 = field_6241;
        this.field_6220 = field_6283;
    }

    /**
     * Nothing falls in the stand-in (no ground is generated): the entity stays where it is, and is on the ground, as
     * the game's move sets it, when a block stops its gravity step.
     */
    public void method_6007() { // tickMovement
        class_243 gravity = new class_243(0.0D, -0.08D, 0.0D);
        if (!method_5740() && !field_5960) method_24830(method_17835(gravity).field_1351 != gravity.field_1351);
    }

    public class_4095<?> method_18868() { return field_18321; } // getBrain

    public class_5819 method_6051() { return field_5974; } // getRandom

    @Override public float method_5791() { return field_6241; } // getHeadYaw

    @Override public void method_5847(float headYaw) { this.field_6241 = headYaw; } // setHeadYaw

    @Override public void method_5636(float bodyYaw) { this.field_6283 = bodyYaw; } // setBodyYaw

    @Override public boolean method_5863() { return !method_31481(); } // canHit

    @Override public boolean method_5810() { return method_5805() && !method_7325(); } // isPushable

    // ---- NBT

    @Override
    public void method_5652(class_2487 nbt) { // writeCustomDataToNbt
        nbt.method_10548("Health", health);
        nbt.method_10548("AbsorptionAmount", absorptionAmount);
        nbt.method_10575("HurtTime", (short) field_6235);
        nbt.method_10575("DeathTime", (short) field_6213);
        if (!field_6280.isEmpty()) {
            class_2499 effects = new class_2499();
            for (class_1293 effect : field_6280.values()) effects.add(effect.method_5582(new class_2487()));
            nbt.method_10566("ActiveEffects", effects);
        }
    }

    @Override
    public void method_5749(class_2487 nbt) { // readCustomDataFromNbt
        if (nbt.method_10573("Health", 99)) this.health = nbt.method_10583("Health");
        method_6073(nbt.method_10583("AbsorptionAmount"));
        this.field_6235 = nbt.method_10568("HurtTime");
        this.field_6213 = nbt.method_10568("DeathTime");
        if (nbt.method_10573("ActiveEffects", 9)) {
            class_2499 effects = nbt.method_10554("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                class_1293 effect = class_1293.method_5583(effects.method_10602(i));
                if (effect != null) field_6280.put(effect.method_5579(), effect);
            }
        }
    }
}
