/*
 * Decides whether the local first-person body should give way to Better Combat's own attack
 * animation. It reads the swing state through a client API resolved by reflection. Resolution is
 * attempted once per process. If it fails, or the client is not an instance of that API type,
 * swings read as inactive.
 */
package fr.renrenix.rp.compat.bettercombat;

import fr.renrenix.rp.RenrenixRpMod;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_310;

/**
 * Presentation policy for local first-person player animation ownership.
 *
 * <p>Decides whether the local first-person body yields to Better Combat's native attack animation.
 */
public final class BetterCombatFirstPersonOwnership {
    private static final String CLIENT_API =
            "net.bettercombat.api.MinecraftClient_BetterCombat";

    /**
     * Set by the first caller, so a failed lookup is never retried.
     */
    private static final AtomicBoolean RESOLUTION_ATTEMPTED = new AtomicBoolean();
    private static final AtomicBoolean WARNING_REPORTED = new AtomicBoolean();
    private static volatile Class<?> clientApi;
    private static volatile Method isWeaponSwingInProgress;

    private BetterCombatFirstPersonOwnership() {
    }

    public static boolean shouldYieldLocalBody(boolean firstPerson, boolean nativeAttackAnimationActive) {
        return firstPerson && nativeAttackAnimationActive;
    }

    public static boolean isNativeAttackAnimationActive(class_310 client) {
        if (client == null) {
            return false;
        }

        resolveApi();
        Class<?> api = clientApi;
        Method method = isWeaponSwingInProgress;

        // A caller that loses the resolution race may still see null handles and get false for
        // that call.
        if (api == null || method == null || !api.isInstance(client)) {
            return false;
        }

        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(method.invoke(client));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Only the first read failure is logged.
            if (WARNING_REPORTED.compareAndSet(false, true)) {
                RenrenixRpMod.LOGGER.warn(
                        "Better Combat detecte, mais son etat d'animation premiere personne ne peut pas etre lu",
                        exception);
            }

            return false;
        }
    }

    private static void resolveApi() {
        if (!RESOLUTION_ATTEMPTED.compareAndSet(false, true)) {
            return;
        }

        try {
            Class<?> resolved = Class.forName(
                    CLIENT_API, false, BetterCombatFirstPersonOwnership.class.getClassLoader());
            Method swing = resolved.getMethod("isWeaponSwingInProgress");

            // The handles are published only after both lookups succeed.
            clientApi = resolved;
            isWeaponSwingInProgress = swing;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Better Combat's client API is unavailable; swings are reported as inactive.
        }
    }
}
