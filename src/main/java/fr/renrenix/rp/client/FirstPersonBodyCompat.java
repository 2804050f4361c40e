/*
 * Bridges to the optional FirstPerson mod purely through reflection, so nothing here links against
 * its classes. registerActivationGuard installs a proxy handler whose preventFirstperson answer
 * comes from shouldSuppressCurrentLocalBody, which combines the seat, emote and Better Combat
 * checks. rendersLocalPlayerFeatures reuses that same check once the guard exists, then asks
 * FirstPerson whether it is enabled. Both share the activationGuard field, so suppression only
 * feeds rendersLocalPlayerFeatures after a successful registration.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.compat.bettercombat.BetterCombatFirstPersonOwnership;
import fr.renrenix.rp.entity.BenchSeatEntity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class FirstPersonBodyCompat {
	private static final String API_CLASS = "dev.tr7zw.firstperson.api.FirstPersonAPI";
	private static final String ACTIVATION_HANDLER_CLASS = "dev.tr7zw.firstperson.api.ActivationHandler";
	/**
	 * Holds the registered proxy; stays null until registration succeeds, so a failed attempt is
	 * retried on the next call.
	 */
	private static Object activationGuard;

	private FirstPersonBodyCompat() {
	}

	public static synchronized void registerActivationGuard() {
		if (activationGuard != null || !isFirstPersonInstalled()) {
			return;
		}

		try {
			Class<?> api = Class.forName(API_CLASS);
			Class<?> handlerType = Class.forName(ACTIVATION_HANDLER_CLASS);
			// The proxy answers toString, hashCode and equals by identity so it behaves
			// predictably if FirstPerson keeps it in a set or map; any other interface method gets
			// null.
			Object proxy = Proxy.newProxyInstance(
					handlerType.getClassLoader(),
					new Class<?>[]{handlerType},
					(instance, method, args) -> switch (method.getName()) {
						case "preventFirstperson" -> shouldSuppressCurrentLocalBody();
						case "toString" -> "RenrenixFirstPersonActivationGuard";
						case "hashCode" -> System.identityHashCode(instance);
						case "equals" -> args != null && args.length == 1 && instance == args[0];
						default -> null;
					});
			api.getMethod("registerPlayerHandler", Object.class).invoke(null, proxy);
			// Assigned only after registerPlayerHandler returns, so the guard is never marked
			// registered when the invoke throws.
			activationGuard = proxy;
		} catch (ReflectiveOperationException | LinkageError exception) {
			RenrenixRpMod.LOGGER.warn("FirstPerson detected, but its compatibility guard could not be registered", exception);
		}
	}

	public static boolean rendersLocalPlayerFeatures() {
		if (!isFirstPersonInstalled()) {
			return false;
		}

		if (activationGuard != null && shouldSuppressCurrentLocalBody()) {
			return false;
		}

		try {
			Class<?> api = Class.forName(API_CLASS);
			Method isEnabled = api.getMethod("isEnabled");
			return Boolean.TRUE.equals(isEnabled.invoke(null));
		} catch (ReflectiveOperationException | LinkageError exception) {
			// If FirstPerson is loaded but its API cannot be reached, it is assumed enabled.
			return true;
		}
	}

	private static boolean isFirstPersonInstalled() {
		FabricLoader loader = FabricLoader.getInstance();
		return loader.isModLoaded("firstperson") || loader.isModLoaded("firstpersonmod");
	}

	/**
	 * True when an Renrenix seat or posed emote hides the body in first person, or when the body
	 * should be yielded to a native Better Combat attack animation.
	 */
	private static boolean shouldSuppressCurrentLocalBody() {
		class_310 client = class_310.method_1551();
		boolean firstPerson = client.field_1690 != null && client.field_1690.method_31044().method_31034();
		boolean ridingRenrenixSeat = client.field_1724 != null && client.field_1724.method_5854() instanceof BenchSeatEntity;
		boolean renrenixPose = FirstPersonViewSuppression.shouldSuppressLocalBody(
				firstPerson,
				ridingRenrenixSeat,
				EmoteClientState.active());
		boolean betterCombatAttack = BetterCombatFirstPersonOwnership.isNativeAttackAnimationActive(client);
		return renrenixPose || BetterCombatFirstPersonOwnership.shouldYieldLocalBody(firstPerson, betterCombatAttack);
	}
}
