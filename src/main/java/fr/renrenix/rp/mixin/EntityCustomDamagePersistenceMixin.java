/*
 * Mirrors RP projectile state into entity NBT. After writeNbt returns, it writes three optional
 * damage numbers, the archer ammunition, the archer shot flags and the technique into the returned
 * compound; after readNbt it reads them back. Only CustomDamageProjectile entities take part, and
 * the ammunition and archer fields also need ArcherProjectileData. Absent values are removed from
 * the compound rather than written as defaults. On load, a missing or rejected number clears its
 * field, so no earlier value is kept.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.damage.CustomDamageProjectile;
import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.items.ArcherArrowItem;
import fr.renrenix.rp.jobs.archer.ArcherProjectileData;
import fr.renrenix.rp.jobs.archer.ArcherShotState;

import java.util.OptionalDouble;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Preserves RP projectile damage, ammunition and archer-technique context
 * through entity NBT. Damage values are validated on load.
 */
@Mixin(class_1297.class)
public abstract class EntityCustomDamagePersistenceMixin {
	/**
	 * Write and read share these constants, so renaming one leaves previously saved values unread.
	 * The ammunition and technique keys are written as inline literals instead.
	 */
	private static final String PROJECTILE_DAMAGE_NBT = "RenrenixCustomProjectileDamage";
	private static final String PROJECTILE_CRITICAL_DAMAGE_NBT =
			"RenrenixCustomProjectileCriticalDamage";
	private static final String PROJECTILE_CRITICAL_CHANCE_NBT =
			"RenrenixCustomProjectileCriticalChance";
	private static final String ARCHER_CONTEXT_CAPTURED_NBT =
			"RenrenixArcherContextCaptured";
	private static final String ARCHER_SHOT_NBT =
			"RenrenixArcherShot";
	private static final String ARCHER_CHARGED_SHOT_NBT =
			"RenrenixArcherChargedShot";

	/**
	 * At RETURN, the values are written into cir.getReturnValue(), the compound writeNbt hands
	 * back, rather than into the nbt parameter.
	 */
	@Inject(method = "writeNbt(Lnet/minecraft/nbt/NbtCompound;)Lnet/minecraft/nbt/NbtCompound;",
			at = @At("RETURN"), require = 1)
	private void renrenixRp$writeProjectileDamage(class_2487 nbt,
			CallbackInfoReturnable<class_2487> cir) {
		if (!(this instanceof CustomDamageProjectile projectile)) return;

		OptionalDouble value = projectile.renrenixRp$getCustomDamage();
		if (value.isPresent()) {
			cir.getReturnValue().method_10549(PROJECTILE_DAMAGE_NBT, value.getAsDouble());
		} else {
			// Removing the key when the value is absent stops a reused compound from keeping an
			// earlier value.
			cir.getReturnValue().method_10551(PROJECTILE_DAMAGE_NBT);
		}
		OptionalDouble critical = projectile.renrenixRp$getCustomCriticalDamage();
		if (critical.isPresent()) {
			cir.getReturnValue().method_10549(PROJECTILE_CRITICAL_DAMAGE_NBT,
					critical.getAsDouble());
		} else {
			cir.getReturnValue().method_10551(PROJECTILE_CRITICAL_DAMAGE_NBT);
		}
		OptionalDouble criticalChance = projectile.renrenixRp$getCustomCriticalChance();
		if (criticalChance.isPresent()) {
			cir.getReturnValue().method_10549(PROJECTILE_CRITICAL_CHANCE_NBT,
					criticalChance.getAsDouble());
		} else {
			cir.getReturnValue().method_10551(PROJECTILE_CRITICAL_CHANCE_NBT);
		}

		if (this instanceof ArcherProjectileData ammo) {
			class_1799 arrow = ammo.renrenixRp$getAmmunition();
			// Ammunition is stored only when the stack's item is an ArcherArrowItem; for any other
			// stack the key is removed.
			if (arrow.method_7909() instanceof ArcherArrowItem) {
				cir.getReturnValue().method_10566("RenrenixArcherAmmunition", arrow.method_7953(new class_2487()));
			} else {
				cir.getReturnValue().method_10551("RenrenixArcherAmmunition");
			}
		}
		// The shot and charged flags and the technique are written only when the archer context
		// was captured; otherwise the three flags are removed.
		if (this instanceof ArcherProjectileData markerSource && markerSource.renrenixRp$isArcherContextCaptured()) {
			cir.getReturnValue().method_10556(ARCHER_CONTEXT_CAPTURED_NBT, true);
			cir.getReturnValue().method_10556(ARCHER_SHOT_NBT, markerSource.renrenixRp$isArcherShot());
			cir.getReturnValue().method_10556(ARCHER_CHARGED_SHOT_NBT,
					markerSource.renrenixRp$isChargedArcherShot());
			ArcherShotState technique = markerSource.renrenixRp$getArcherSkillShot();
			if (technique != null) {
				cir.getReturnValue().method_10566("RenrenixArcherTechnique", technique.toNbt());
			} else {
				cir.getReturnValue().method_10551("RenrenixArcherTechnique");
			}
		} else {
			cir.getReturnValue().method_10551(ARCHER_CONTEXT_CAPTURED_NBT);
			cir.getReturnValue().method_10551(ARCHER_SHOT_NBT);
			cir.getReturnValue().method_10551(ARCHER_CHARGED_SHOT_NBT);
		}
	}

	/**
	 * Runs at the TAIL of readNbt, after the original fields are loaded, so these values overwrite
	 * nothing read by the original code.
	 */
	@Inject(method = "readNbt(Lnet/minecraft/nbt/NbtCompound;)V",
			at = @At("TAIL"), require = 1)
	private void renrenixRp$readProjectileDamage(class_2487 nbt, CallbackInfo ci) {
		if (!(this instanceof CustomDamageProjectile projectile)) return;

		// 99 matches any numeric NBT tag
		if (!nbt.method_10573(PROJECTILE_DAMAGE_NBT, 99)) {
			projectile.renrenixRp$clearCustomDamage();
		} else {
			double value = nbt.method_10574(PROJECTILE_DAMAGE_NBT);
			// A stored value that isValid rejects clears the field rather than being clamped or
			// kept.
			if (CustomItemDamage.isValid(value)) {
				projectile.renrenixRp$setCustomDamage(value);
			} else {
				projectile.renrenixRp$clearCustomDamage();
			}
		}
		if (!nbt.method_10573(PROJECTILE_CRITICAL_DAMAGE_NBT, 99)) {
			projectile.renrenixRp$clearCustomCriticalDamage();
		} else {
			double criticalDamage = nbt.method_10574(PROJECTILE_CRITICAL_DAMAGE_NBT);
			if (CustomItemDamage.isValid(criticalDamage)) {
				projectile.renrenixRp$setCustomCriticalDamage(criticalDamage);
			} else {
				projectile.renrenixRp$clearCustomCriticalDamage();
			}
		}
		if (!nbt.method_10573(PROJECTILE_CRITICAL_CHANCE_NBT, 99)) {
			projectile.renrenixRp$clearCustomCriticalChance();
		} else {
			double criticalChance = nbt.method_10574(PROJECTILE_CRITICAL_CHANCE_NBT);
			// The chance has its own validator, isValidCriticalChance, separate from the damage
			// checks.
			if (CustomItemDamage.isValidCriticalChance(criticalChance)) {
				projectile.renrenixRp$setCustomCriticalChance(criticalChance);
			} else {
				projectile.renrenixRp$clearCustomCriticalChance();
			}
		}

		if (this instanceof ArcherProjectileData ammo) {
			class_1799 arrow = class_1799.method_7915(nbt.method_10562("RenrenixArcherAmmunition"));
			// A stack that does not hold an ArcherArrowItem falls back to class_1799.field_8037,
			// matching the write side.
			ammo.renrenixRp$setAmmunition(arrow.method_7909() instanceof ArcherArrowItem ? arrow : class_1799.field_8037);
			// The shot and charged flags count only when the captured flag was saved as true.
			// Example: captured=false with a leftover shot=true restores (false, false, false).
			boolean tagged = nbt.method_10577(ARCHER_CONTEXT_CAPTURED_NBT);
			ammo.renrenixRp$restoreArcherShot(tagged, tagged && nbt.method_10577(ARCHER_SHOT_NBT),
					tagged && nbt.method_10577(ARCHER_CHARGED_SHOT_NBT));
			// The pending entity hit position is not persisted; reset it after load.
			ammo.renrenixRp$clearPendingEntityHitPosition();
			// 10 is the compound tag type
			ammo.renrenixRp$setArcherSkillShot(nbt.method_10573("RenrenixArcherTechnique", 10)
					? ArcherShotState.fromNbt(nbt.method_10562("RenrenixArcherTechnique")) : null);
		}
	}
}
