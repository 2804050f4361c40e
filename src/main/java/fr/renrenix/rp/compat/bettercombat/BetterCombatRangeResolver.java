/*
 * Reads and rewrites the melee attack range of Better Combat weapon attribute objects using
 * reflection alone. resolve finds the registry's getAttributes method once and reads attackRange
 * from the object it returns. applyCustomRange rebuilds that object through its six-argument
 * constructor with a new range. Both paths share ATTRIBUTE_SHAPES, a per-class cache of accessors
 * and constructor, and both first check a cached test that a supported bettercombat version is
 * loaded. Each path logs its first failure only and then answers with an empty result or the
 * unchanged original.
 */
package fr.renrenix.rp.compat.bettercombat;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1811;

/** Resolves the effective Better Combat melee range through reflection, without linking against Better Combat classes. */
public final class BetterCombatRangeResolver {
	/**
	 * Keyed by the runtime class, so each attribute type is reflected once and the result is
	 * shared by all callers and threads.
	 */
	private static final ConcurrentMap<Class<?>, AttributeShape> ATTRIBUTE_SHAPES = new ConcurrentHashMap<>();
	/**
	 * Kept apart from the copy flag so that a failure on one path does not hide the first failure
	 * on the other.
	 */
	private static final AtomicBoolean REGISTRY_WARNING_REPORTED = new AtomicBoolean();
	private static final AtomicBoolean COPY_WARNING_REPORTED = new AtomicBoolean();
	private static volatile RegistryApi registryApi;
	/**
	 * Set after a reflective lookup failure, after which the lookup is never retried.
	 */
	private static volatile boolean registryApiUnavailable;
	/**
	 * A null value means detection has not run yet.
	 */
	private static volatile Boolean supportedInstallation;

	private BetterCombatRangeResolver() {
	}

	/**
	 * Gives up early for a null stack, one where method_7960 is true, an item that is a
	 * class_1811, a stack CustomWeaponProfile calls ranged, or an unsupported installation.
	 */
	public static OptionalDouble resolve(class_1799 stack) {
		if (stack == null || stack.method_7960() || stack.method_7909() instanceof class_1811
				|| CustomWeaponProfile.isRanged(stack) || !supportedInstallation()) return OptionalDouble.empty();
		try {
			RegistryApi api = registryApi();
			// A null api means an earlier lookup failed and was already reported, so this returns
			// empty without logging again.
			return api == null ? OptionalDouble.empty() : attackRange(api.getAttributes(stack));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			warnRegistryOnce(exception);
			return OptionalDouble.empty();
		}
	}

	/** Returns a copy of the profile carrying the custom melee range, preserving other Better Combat fields; the original is returned on failure. */
	public static Object applyCustomRange(class_1799 stack, Object originalAttributes) {
		if (originalAttributes == null || stack == null || stack.method_7960() || !supportedInstallation()) {
			return originalAttributes;
		}
		// With no custom range the Better Combat profile is left exactly as it was.
		var customRange = CustomWeaponProfile.effectiveMeleeRange(stack);
		if (customRange.isEmpty()) {
			return originalAttributes;
		}
		try {
			return copyWithAttackRange(originalAttributes, customRange.getAsDouble());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			if (COPY_WARNING_REPORTED.compareAndSet(false, true)) {
				RenrenixRpMod.LOGGER.error("Impossible d'appliquer la portee /armes au profil Better Combat; "
						+ "le profil original est conserve", exception);
			}
			return originalAttributes;
		}
	}

	static Object copyWithAttackRange(Object originalAttributes, double attackRange)
			throws ReflectiveOperationException {
		// NaN, infinite, zero or negative ranges such as -1.0 throw IllegalArgumentException,
		// which applyCustomRange catches as a RuntimeException before returning the original.
		if (originalAttributes == null || !Double.isFinite(attackRange) || attackRange <= 0.0) {
			throw new IllegalArgumentException("Profil ou portee Better Combat invalide");
		}
		try {
			// The mapping function cannot throw checked exceptions, so failures are wrapped here
			// and unwrapped below. A failed open stores nothing, so the next call tries again.
			AttributeShape shape = ATTRIBUTE_SHAPES.computeIfAbsent(originalAttributes.getClass(), type -> {
				try {
					return AttributeShape.open(type);
				} catch (ReflectiveOperationException failure) {
					throw new ShapeResolutionException(failure);
				}
			});
			return shape.copy(originalAttributes, attackRange);
		} catch (ShapeResolutionException exception) {
			throw exception.reflectionCause();
		}
	}

	/**
	 * Any non-Number result and any non-finite or non-positive value give empty. For example, a
	 * Float 2.5 gives 2.5 and an Integer 0 gives empty.
	 */
	static OptionalDouble attackRange(Object attributes) throws ReflectiveOperationException {
		if (attributes == null) return OptionalDouble.empty();
		final AttributeShape shape;
		try {
			shape = ATTRIBUTE_SHAPES.computeIfAbsent(attributes.getClass(), type -> {
				try {
					return AttributeShape.open(type);
				} catch (ReflectiveOperationException failure) {
					throw new ShapeResolutionException(failure);
				}
			});
		} catch (ShapeResolutionException exception) {
			throw exception.reflectionCause();
		}
		Object value = invoke(shape.attackRange(), attributes);
		if (!(value instanceof Number number)) return OptionalDouble.empty();
		double range = number.doubleValue();
		return Double.isFinite(range) && range > 0.0 ? OptionalDouble.of(range) : OptionalDouble.empty();
	}

	/**
	 * Double-checked locking: the unsynchronized read of the volatile field avoids taking the lock
	 * once a value is cached.
	 */
	private static boolean supportedInstallation() {
		Boolean cached = supportedInstallation;
		if (cached != null) return cached;
		synchronized (BetterCombatRangeResolver.class) {
			if (supportedInstallation == null) supportedInstallation = detectSupportedInstallation();
			return supportedInstallation;
		}
	}

	private static boolean detectSupportedInstallation() {
		FabricLoader loader = FabricLoader.getInstance();
		// Both the loaded check and a version accepted by BetterCombatCompatibility are required,
		// and a missing container counts as unsupported.
		return loader.isModLoaded("bettercombat") && loader.getModContainer("bettercombat")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.filter(BetterCombatCompatibility::isSupportedVersion).isPresent();
	}

	/**
	 * Only a ReflectiveOperationException marks the API unavailable, and it is rethrown so resolve
	 * logs it once. Other failures leave the flag unset, so the lookup runs again on the next
	 * call.
	 */
	private static RegistryApi registryApi() throws ReflectiveOperationException {
		RegistryApi cached = registryApi;
		if (cached != null) return cached;
		if (registryApiUnavailable) return null;
		synchronized (BetterCombatRangeResolver.class) {
			if (registryApi != null) return registryApi;
			if (registryApiUnavailable) return null;
			try {
				// Passing true initializes the registry class while it is loaded.
				Class<?> registry = Class.forName("net.bettercombat.logic.WeaponRegistry", true,
						BetterCombatRangeResolver.class.getClassLoader());
				registryApi = new RegistryApi(
						registry.getMethod("getAttributes", class_1799.class));
				return registryApi;
			} catch (ReflectiveOperationException exception) {
				registryApiUnavailable = true;
				throw exception;
			}
		}
	}

	private static void warnRegistryOnce(Throwable exception) {
		if (REGISTRY_WARNING_REPORTED.compareAndSet(false, true)) {
			RenrenixRpMod.LOGGER.error("Impossible de lire la portee effective Better Combat; "
					+ "aucune exemption Guard ne sera publiee pour ses profils", exception);
		}
	}

	/**
	 * Unwraps InvocationTargetException so callers see the target's own exception. A checked cause
	 * of any other kind is rethrown still wrapped.
	 */
	private static Object invoke(Method method, Object owner, Object... arguments) throws ReflectiveOperationException {
		try {
			return method.invoke(owner, arguments);
		} catch (InvocationTargetException exception) {
			Throwable cause = exception.getCause();
			if (cause instanceof ReflectiveOperationException reflective) throw reflective;
			if (cause instanceof RuntimeException runtime) throw runtime;
			if (cause instanceof Error error) throw error;
			throw exception;
		}
	}

	private record RegistryApi(Method getAttributes) {
		Object getAttributes(class_1799 stack) throws ReflectiveOperationException {
			// getAttributes is called as a static method, so the owner is null.
			return invoke(getAttributes, null, stack);
		}
	}

	private record AttributeShape(Method attackRange, Method pose, Method offHandPose, Method twoHanded,
			Method category, Method attacks, Constructor<?> constructor) {
		/**
		 * Needs public accessors with exactly these names and a public constructor taking double,
		 * String, String, Boolean, String and the return type of attacks, in that order. Anything
		 * missing raises NoSuchMethodException.
		 */
		static AttributeShape open(Class<?> type) throws ReflectiveOperationException {
			Method attackRange = type.getMethod("attackRange");
			Method pose = type.getMethod("pose");
			Method offHandPose = type.getMethod("offHandPose");
			Method twoHanded = type.getMethod("two_handed");
			Method category = type.getMethod("category");
			Method attacks = type.getMethod("attacks");
			Constructor<?> constructor = type.getConstructor(double.class, String.class,
					String.class, Boolean.class, String.class, attacks.getReturnType());
			return new AttributeShape(attackRange, pose, offHandPose, twoHanded, category, attacks, constructor);
		}

		Object copy(Object original, double range) throws ReflectiveOperationException {
			try {
				// Every field except the range is read from the original and passed in constructor
				// order, which is how the other Better Combat values are kept.
				return constructor.newInstance(range, BetterCombatRangeResolver.invoke(pose, original),
						BetterCombatRangeResolver.invoke(offHandPose, original),
						BetterCombatRangeResolver.invoke(twoHanded, original),
						BetterCombatRangeResolver.invoke(category, original),
						BetterCombatRangeResolver.invoke(attacks, original));
			} catch (InvocationTargetException exception) {
				Throwable cause = exception.getCause();
				if (cause instanceof RuntimeException runtime) throw runtime;
				if (cause instanceof Error error) throw error;
				throw exception;
			}
		}
	}

	/**
	 * Carries a checked reflection failure out of a computeIfAbsent lambda so the caller can
	 * rethrow it as the original checked type.
	 */
	private static final class ShapeResolutionException extends RuntimeException {
		private final ReflectiveOperationException reflectionCause;

		private ShapeResolutionException(ReflectiveOperationException cause) {
			super(cause);
			this.reflectionCause = cause;
		}

		private ReflectiveOperationException reflectionCause() {
			return reflectionCause;
		}
	}
}
