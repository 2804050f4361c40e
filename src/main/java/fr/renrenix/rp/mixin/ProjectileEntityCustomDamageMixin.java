/*
 * Adds per-projectile state to class_1676: a rolled custom damage, a critical damage and a
 * critical chance (NaN meaning unset), an archer-shot classification, an ammunition stack, an
 * archer skill-shot state and a pending entity-hit position. At the tail of setOwner, for arrow
 * types in either of two tags whose archer context is not yet captured, it classifies the shot
 * through the archer managers. For class_1657 owners it then takes damage data either from
 * DamageWeaponUseContext while capturing or from the owner's held stack, charges stamina once per
 * projectile and rolls the damage. onEntityHit records the hit position, and every field is read
 * or reset through the CustomDamageProjectile and ArcherProjectileData methods.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.damage.CustomDamageProjectile;
import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.damage.DamageWeaponUseContext;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.archer.ArcherChargedShotManager;
import fr.renrenix.rp.jobs.archer.ArcherCombatManager;
import fr.renrenix.rp.jobs.archer.ArcherProjectileData;
import fr.renrenix.rp.jobs.archer.ArcherShotState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3483;
import net.minecraft.class_3966;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1676.class)
public abstract class ProjectileEntityCustomDamageMixin
        implements CustomDamageProjectile, ArcherProjectileData {
    /**
     * NaN is the unset marker for all three damage fields; setters store NaN for any value the
     * validity checks reject, so an invalid set behaves like a clear.
     */
    @Unique
    private double renrenixRp$customDamage = Double.NaN;

    @Unique
    private double renrenixRp$customCriticalDamage = Double.NaN;

    @Unique
    private double renrenixRp$customCriticalChance = Double.NaN;

    /**
     * Set once stamina has been charged, so a later setOwner call on the same projectile does not
     * charge the owner again.
     */
    @Unique
    private boolean renrenixRp$weaponUseCharged;

    /**
     * Guards the archer classification in setOwner so it runs at most once per projectile;
     * restoreArcherShot can also set it directly.
     */
    @Unique
    private boolean renrenixRp$archerContextCaptured;

    @Unique
    private boolean renrenixRp$archerShot;

    @Unique
    private boolean renrenixRp$chargedArcherShot;

    @Unique
    private class_1799 renrenixRp$ammunition = class_1799.field_8037;

    @Unique
    private ArcherShotState renrenixRp$archerSkillShot;

    /**
     * Stays null until onEntityHit records a position, and goes back to null through
     * clearPendingEntityHitPosition.
     */
    @Unique
    private class_243 renrenixRp$pendingEntityHitPosition;

    @Override
    public class_1799 renrenixRp$getAmmunition() {
        return renrenixRp$ammunition;
    }

    @Override
    public void renrenixRp$setAmmunition(class_1799 ammunition) {
        // Stores the method_7972 result rather than the passed stack, and applies method_7939(1)
        // only when method_7960 is false.
        renrenixRp$ammunition = ammunition.method_7972();
        if (!renrenixRp$ammunition.method_7960()) renrenixRp$ammunition.method_7939(1);
    }

    @Override
    public ArcherShotState renrenixRp$getArcherSkillShot() {
        return renrenixRp$archerSkillShot;
    }

    @Override
    public void renrenixRp$setArcherSkillShot(ArcherShotState shot) {
        renrenixRp$archerSkillShot = shot;
    }

    @Inject(method = "setOwner(Lnet/minecraft/entity/Entity;)V", at = @At("TAIL"), require = 1)
    private void renrenixRp$captureWeaponDamage(class_1297 owner, CallbackInfo ci) {
        // Returns before any capture or clearing, so these projectiles keep whatever damage and
        // archer values they already hold; a null owner below does the same.
        if (ArcherCombatManager.isCreatingRainArrow()) return;
        if (owner == null) return;

        var self = (class_1676) (Object) this;
        // Runs only when method_37908().field_9236 is false, the entity is a class_1665 whose type
        // is in tag class_3483.field_21508 or in renrenix_rp:archer_projectiles, and no archer
        // context was captured yet.
        if (!self.method_37908().field_9236 && (Object) self instanceof class_1665 arrow
                && (arrow.method_5864().method_20210(class_3483.field_21508)
                || arrow.method_5864().method_20210(class_6862.method_40092(class_7924.field_41266,
                        new class_2960("renrenix_rp", "archer_projectiles"))))
                && !renrenixRp$isArcherContextCaptured()) {
            // The constant-first equals keeps a null normalized job from throwing; any owner that
            // is not a class_3222 is never an archer.
            boolean isArcher = owner instanceof class_3222 player
                    && "archer".equals(JobType.normalize(RpDataManager.get(player).getCombatJob()));
            // Short-circuit means consumeForRealArrow is only called for archers, so non-archer
            // owners never use up a pending charged shot.
            boolean charged = isArcher
                    && ArcherChargedShotManager.consumeForRealArrow((class_3222) owner);
            if (isArcher) {
                renrenixRp$archerSkillShot = ArcherCombatManager.captureNativeShot(
                        (class_1665) (Object) this, (class_3222) owner);
                // The |= keeps a charge already consumed above; the skills tir-charge and
                // volee-celeste also count as charged even when no pending charge existed.
                charged |= renrenixRp$archerSkillShot != null
                        && (renrenixRp$archerSkillShot.skill.equals("tir-charge")
                                || renrenixRp$archerSkillShot.skill.equals("volee-celeste"));
            }
            // Marks the context captured even for non-archers, so this block never runs twice;
            // captureArcherShot drops the charged flag when isArcher is false.
            renrenixRp$captureArcherShot(isArcher, charged);
        }
        // Owners that are not class_1657 lose all three damage values.
        if (!(owner instanceof class_1657 player)) {
            renrenixRp$clearCustomDamage();
            renrenixRp$clearCustomCriticalDamage();
            renrenixRp$clearCustomCriticalChance();
            return;
        }
        // Returns with the current damage values unchanged when the owner's
        // method_37908().field_9236 is true.
        if (player.method_37908().field_9236) return;

        java.util.Optional<CustomItemDamage.DamageRange> range;
        java.util.OptionalDouble critical;
        java.util.OptionalDouble criticalChance;
        class_1799 stack = class_1799.field_8037;
        // While a capture is in progress, damage and stamina cost come from DamageWeaponUseContext
        // instead of any stack.
        if (DamageWeaponUseContext.isCapturing()) {
            range = DamageWeaponUseContext.currentDamageRange();
            critical = DamageWeaponUseContext.currentCriticalDamage();
            criticalChance = DamageWeaponUseContext.currentCriticalChance();
            // The flag is set even when consumeStaminaCost is empty, so a later setOwner call on
            // this projectile never charges a cost.
            if (!renrenixRp$weaponUseCharged && player instanceof class_3222 serverPlayer) {
                DamageWeaponUseContext.consumeStaminaCost()
                        .ifPresent(cost -> StaminaManager.consume(serverPlayer, cost));
                renrenixRp$weaponUseCharged = true;
            }
        } else {
            stack = player.method_6030();
            // Falls back from the method_6030 stack to the method_6047 stack when the first is
            // empty.
            if (stack.method_7960()) stack = player.method_6047();
            range = CustomItemDamage.getRange(stack);
            critical = CustomItemDamage.getCritical(stack);
            criticalChance = CustomItemDamage.getCriticalChance(stack);
            if (!renrenixRp$weaponUseCharged && player instanceof class_3222 serverPlayer) {
                StaminaManager.consumeWeaponUse(serverPlayer, stack);
                renrenixRp$weaponUseCharged = true;
            }
        }
        if (range.isPresent()) {
            // The random draw lies in [0, 1) and is handed to roll; the setter turns an invalid
            // result into NaN.
            renrenixRp$setCustomDamage(range.get().roll(ThreadLocalRandom.current().nextDouble()));
        } else {
            renrenixRp$clearCustomDamage();
        }
        if (critical.isPresent()) renrenixRp$setCustomCriticalDamage(critical.getAsDouble());
        else renrenixRp$clearCustomCriticalDamage();
        if (criticalChance.isPresent()) {
            renrenixRp$setCustomCriticalChance(criticalChance.getAsDouble());
        } else {
            renrenixRp$clearCustomCriticalChance();
        }
    }

    @Inject(
            method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V",
            at = @At("HEAD"),
            require = 1)
    private void renrenixRp$captureEntityHitPosition(class_3966 hitResult, CallbackInfo ci) {
        // Stores the position only when method_37908().field_9236 is false, before the original
        // onEntityHit body runs.
        if (!((class_1676) (Object) this).method_37908().field_9236) {
            renrenixRp$setPendingEntityHitPosition(hitResult.method_17784());
        }
    }

    @Override
    public OptionalDouble renrenixRp$getCustomDamage() {
        // Each getter re-checks validity, so a NaN or rejected value reads as empty.
        return CustomItemDamage.isValid(renrenixRp$customDamage)
                ? OptionalDouble.of(renrenixRp$customDamage) : OptionalDouble.empty();
    }

    @Override
    public OptionalDouble renrenixRp$getCustomCriticalDamage() {
        return CustomItemDamage.isValid(renrenixRp$customCriticalDamage)
                ? OptionalDouble.of(renrenixRp$customCriticalDamage) : OptionalDouble.empty();
    }

    @Override
    public OptionalDouble renrenixRp$getCustomCriticalChance() {
        return CustomItemDamage.isValidCriticalChance(renrenixRp$customCriticalChance)
                ? OptionalDouble.of(renrenixRp$customCriticalChance) : OptionalDouble.empty();
    }

    @Override
    public void renrenixRp$setCustomDamage(double damage) {
        renrenixRp$customDamage = CustomItemDamage.isValid(damage) ? damage : Double.NaN;
    }

    @Override
    public void renrenixRp$setCustomCriticalDamage(double criticalDamage) {
        renrenixRp$customCriticalDamage =
                CustomItemDamage.isValid(criticalDamage) ? criticalDamage : Double.NaN;
    }

    @Override
    public void renrenixRp$setCustomCriticalChance(double criticalChance) {
        renrenixRp$customCriticalChance =
                CustomItemDamage.isValidCriticalChance(criticalChance) ? criticalChance : Double.NaN;
    }

    @Override
    public void renrenixRp$clearCustomDamage() {
        renrenixRp$customDamage = Double.NaN;
    }

    @Override
    public void renrenixRp$clearCustomCriticalDamage() {
        renrenixRp$customCriticalDamage = Double.NaN;
    }

    @Override
    public void renrenixRp$clearCustomCriticalChance() {
        renrenixRp$customCriticalChance = Double.NaN;
    }

    @Override
    public boolean renrenixRp$isArcherContextCaptured() {
        return renrenixRp$archerContextCaptured;
    }

    @Override
    public boolean renrenixRp$isArcherShot() {
        return renrenixRp$archerShot;
    }

    @Override
    public boolean renrenixRp$isChargedArcherShot() {
        return renrenixRp$chargedArcherShot;
    }

    @Override
    public void renrenixRp$captureArcherShot(boolean archerShot, boolean chargedShot) {
        renrenixRp$archerContextCaptured = true;
        renrenixRp$archerShot = archerShot;
        renrenixRp$chargedArcherShot = archerShot && chargedShot;
    }

    @Override
    public void renrenixRp$restoreArcherShot(
            boolean contextCaptured, boolean archerShot, boolean chargedShot) {
        renrenixRp$archerContextCaptured = contextCaptured;
        renrenixRp$archerShot = contextCaptured && archerShot;
        renrenixRp$chargedArcherShot = contextCaptured && archerShot && chargedShot;
    }

    @Override
    public java.util.Optional<class_243> renrenixRp$getPendingEntityHitPosition() {
        // Empty until onEntityHit has recorded a position.
        return java.util.Optional.ofNullable(renrenixRp$pendingEntityHitPosition);
    }

    @Override
    public void renrenixRp$setPendingEntityHitPosition(class_243 position) {
        renrenixRp$pendingEntityHitPosition = position;
    }

    @Override
    public void renrenixRp$clearPendingEntityHitPosition() {
        renrenixRp$pendingEntityHitPosition = null;
    }
}
