/*
 * Adds two redirects to Better Combat's server network handlers. One wraps the queued attack so
 * that reach data is synchronized first. If the attack leaves more AttackWeaponContext entries
 * open than before, that wrapper restores the main-hand attributes by calling
 * setAttributesForOffHandAttack(player, false) through reflection. The other redirect gates the
 * direct attack call on the weapon's configured melee range.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.combat.weapon.AttackWeaponContext;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wraps Better Combat's server attack handling so the main-hand attributes are
 * restored after an offhand attack, and checks direct attacks against the
 * weapon's configured melee range.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.network.ServerNetwork", remap = false)
public abstract class BetterCombatServerAttackPipelineMixin {
    /**
     * Vanilla maximum entity distance; its square is used as the visibility
     * shortcut below.
     */
    @Unique
    private static final double renrenixRp$VANILLA_MAX_ENTITY_DISTANCE = 6.0D;

    @Unique
    private static volatile Method renrenixRp$offhandRestoration;

    @Redirect(method = "lambda$initializeHandlers$6",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;executeSync(Ljava/lang/Runnable;)V",
                    remap = true),
            remap = false,
            require = 1)
    private static void renrenixRp$executeAttackWithGuaranteedRestoration(
            MinecraftServer server, Runnable action,
            MinecraftServer gameInstance, class_3222 player,
            class_3244 networkHandler, class_2540 buffer,
            PacketSender responseSender) {
        // Still hands the work to the server with method_40000, but the queued runnable is the
        // guarded wrapper instead of the raw action.
        server.method_40000(() -> renrenixRp$runAttackWithGuaranteedRestoration(player, action));
    }

    @Redirect(method = "lambda$initializeHandlers$5",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/network/ServerPlayerEntity;attack(Lnet/minecraft/entity/Entity;)V",
                    remap = true),
            remap = false,
            require = 1)
    private static void renrenixRp$attackOnlyWithinServerAuthorizedRange(class_3222 player,
            class_1297 target) {
        // An open offhand context supplies the weapon; without one, the stack from
        // player.method_6047 is used.
        Optional<class_1799> contextualWeapon = AttackWeaponContext.current(player.method_5667());
        class_1799 weapon = contextualWeapon.orElseGet(player::method_6047);
        OptionalDouble configuredRange = WeaponReachCapabilityManager.resolveMeleeRange(weapon);
        // With no configured range the attack is not restricted, so the original attack call runs
        // unchanged.
        if (configuredRange.isEmpty()) {
            player.method_7324(target);
            return;
        }

        // The value is a squared distance between the target's box and a point on the player,
        // which is why the threshold and the range are compared squared.
        double actualSquaredDistance = target.method_5829().method_49271(player.method_33571());
        // 36.0 is the square of the 6.0 field above; within that distance the line-of-sight check
        // with method_6057 is skipped.
        boolean visible = actualSquaredDistance < 36.0D
                || player.method_6057(target);
        if (renrenixRp$allowsDirectAttack(actualSquaredDistance,
                configuredRange.getAsDouble(), visible)) {
            player.method_7324(target);
        }
    }

    @Unique
    private static boolean renrenixRp$allowsDirectAttack(double actualSquaredDistance,
            double configuredRange, boolean targetVisible) {
        // NaN, infinite or negative distances and non-finite or non-positive ranges are all
        // rejected, as is a target that is not visible.
        if (!targetVisible
                || !Double.isFinite(actualSquaredDistance) || actualSquaredDistance < 0.0D
                || !Double.isFinite(configuredRange) || configuredRange <= 0.0D) {
            return false;
        }
        // The measured distance is squared, so compare against the squared range.
        double allowedEuclideanDistance = configuredRange;
        // Example: a range of 4.5 allows up to 20.25, so a squared distance of 16 (4 blocks)
        // attacks and 25 (5 blocks) is refused.
        return actualSquaredDistance <= allowedEuclideanDistance * allowedEuclideanDistance;
    }

    @Unique
    private static void renrenixRp$runAttackWithGuaranteedRestoration(class_3222 player,
            Runnable action) {
        // Depth is taken before the attack, so a context opened during action.run shows up as a
        // larger depth in finally.
        int contextDepthBefore = player == null ? 0 : AttackWeaponContext.depth(player.method_5667());
        Throwable attackFailure = null;
        try {
            if (player != null) {
                WeaponReachCapabilityManager.synchronizeForAttack(player);
            }
            action.run();
        } catch (RuntimeException | Error failure) {
            attackFailure = failure;
            throw failure;
        } finally {
            // Restores only when the depth grew, meaning a context was opened and not closed.
            // Calling the helper with false also triggers BetterCombatOffhandContextMixin's HEAD
            // injection, which ends that context.
            if (player != null
                    && AttackWeaponContext.depth(player.method_5667()) > contextDepthBefore) {
                try {
                    renrenixRp$restoreMainHandAttributes(player);
                } catch (RuntimeException | Error restorationFailure) {
                    // With no attack failure the restoration error propagates. Otherwise it is
                    // attached as suppressed, so the attack failure stays the primary exception.
                    if (attackFailure == null) {
                        throw restorationFailure;
                    }
                    attackFailure.addSuppressed(restorationFailure);
                }
            }
        }
    }

    @Unique
    private static void renrenixRp$restoreMainHandAttributes(class_3222 player) {
        try {
            Method restoration = renrenixRp$resolveOffhandRestoration();
            restoration.invoke(null, player, false);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // Unwraps the reflected call so callers see the same unchecked type as a direct call
            // would throw; a checked cause is wrapped instead.
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(
                    "La restauration offhand Better Combat a echoue", cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "La signature Better Combat 1.9.0 attendue est absente", exception);
        }
    }

    @Unique
    private static synchronized Method renrenixRp$resolveOffhandRestoration()
            throws ReflectiveOperationException {
        Method restoration = renrenixRp$offhandRestoration;
        if (restoration == null) {
            // Loads the helper with the player class's loader and resolves the public two-argument
            // method. Because the method is synchronized, concurrent first calls share one lookup.
            Class<?> helper = Class.forName("net.bettercombat.logic.PlayerAttackHelper", true,
                    class_1657.class.getClassLoader());
            restoration = helper.getMethod("setAttributesForOffHandAttack", class_1657.class,
                    boolean.class);
            renrenixRp$offhandRestoration = restoration;
        }
        return restoration;
    }

}
