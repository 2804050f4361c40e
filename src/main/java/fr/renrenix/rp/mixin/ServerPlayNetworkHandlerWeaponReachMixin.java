package fr.renrenix.rp.mixin;

import fr.renrenix.rp.combat.weapon.AttackWeaponContext;
import fr.renrenix.rp.combat.weapon.PlayerInteractEntityActionClassifier;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Applique la portée de mêlée configurée des armes lors de la validation serveur des attaques.
 */
@Mixin(class_3244.class)
public abstract class ServerPlayNetworkHandlerWeaponReachMixin {

    /** Portée vanilla maximale d'interaction avec une entité. */
    @Unique
    private static final double renrenixRp$VANILLA_MAX_ENTITY_DISTANCE = 6.0;

    @Shadow
    public class_3222 field_14140;

    /**
     * Pour une attaque avec une arme à portée configurée, remplace la distance au carré par zéro
     * si la cible est à portée, par l'infini sinon.
     */
    @Redirect(
            method = "onPlayerInteractEntity(Lnet/minecraft/network/packet/c2s/play/PlayerInteractEntityC2SPacket;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/math/Box;squaredMagnitude(Lnet/minecraft/util/math/Vec3d;)D"
            ),
            require = 1
    )
    private double renrenixRp$validateConfiguredWeaponRange(
            class_238 targetBox, class_243 eyePosition, class_2824 packet) {
        // Computed first so every non-attack interaction gets exactly the vanilla value.
        double actualSquaredDistance = targetBox.method_49271(eyePosition);

        if (PlayerInteractEntityActionClassifier.classify(packet)
                != PlayerInteractEntityActionClassifier.Action.ATTACK) {
            return actualSquaredDistance;
        }

        // A recorded weapon is used only while an offhand scope is active; otherwise the stale
        // context is cleared and method_6047 supplies the weapon.
        Optional<class_1799> contextualWeapon = WeaponReachCapabilityManager.hasActiveOffhandScope(field_14140)
                ? AttackWeaponContext.current(field_14140.method_5667())
                : Optional.empty();
        if (contextualWeapon.isPresent()) {
            WeaponReachCapabilityManager.refreshOffhandForAttack(field_14140);
        } else {
            AttackWeaponContext.clear(field_14140.method_5667());
            WeaponReachCapabilityManager.synchronizeForAttack(field_14140);
        }
        class_1799 weapon = contextualWeapon.orElseGet(field_14140::method_6047);
        OptionalDouble configuredRange = WeaponReachCapabilityManager.resolveMeleeRange(weapon);
        // Weapons with no configured range keep the vanilla distance check.
        if (configuredRange.isEmpty()) {
            return actualSquaredDistance;
        }

        // 36 is 6 squared: beyond the vanilla 6-block limit the target must resolve and be
        // visible.
        if (renrenixRp$requiresExtendedVisibilityCheck(actualSquaredDistance)) {
            class_1297 target = packet.method_12248(field_14140.method_51469());
            boolean targetVisible = target != null && field_14140.method_6057(target);
            if (renrenixRp$rejectExtendedAttackTarget(target != null, targetVisible)) {
                return Double.POSITIVE_INFINITY;
            }
        }
        // Example: range 8 gives 64; squared distance 50 returns 0 and always passes, 70 returns
        // infinity and always fails.
        return renrenixRp$enforceExactLimit(actualSquaredDistance, configuredRange.getAsDouble());
    }

    /** À partir de 6 blocs, la cible doit être vérifiée. */
    @Unique
    private static boolean renrenixRp$requiresExtendedVisibilityCheck(double actualSquaredDistance) {
        // >= means a target at exactly 6 blocks is checked too.
        return actualSquaredDistance >= 36.0;
    }

    /** Rejette une cible introuvable ou invisible. */
    @Unique
    private static boolean renrenixRp$rejectExtendedAttackTarget(boolean targetResolved, boolean targetVisible) {
        return !targetResolved || !targetVisible;
    }

    /**
     * Compare au carré la distance de l'attaque à la portée configurée, sans racine carrée.
     * @param actualSquaredDistance Distance au carré de l'attaque demandée.
     * @param configuredRange Portée configurée de l'arme.
     * @return Zéro si l'attaque reste accessible, l'infini si elle doit échouer, la distance
     *         inchangée si la portée configurée n'est pas utilisable.
     */
    @Unique
    private static double renrenixRp$enforceExactLimit(double actualSquaredDistance, double configuredRange) {
        // A NaN, infinite or negative squared distance is always rejected.
        if (!Double.isFinite(actualSquaredDistance) || actualSquaredDistance < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        // An unusable range falls back to the vanilla distance instead of granting or refusing
        // everything.
        if (!Double.isFinite(configuredRange) || configuredRange <= 0.0) {
            return actualSquaredDistance;
        }
        double configuredSquaredDistance = configuredRange * configuredRange;
        return actualSquaredDistance <= configuredSquaredDistance ? 0.0 : Double.POSITIVE_INFINITY;
    }
}
