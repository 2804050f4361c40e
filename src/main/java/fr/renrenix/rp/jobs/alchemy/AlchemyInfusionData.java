/*
 * Converts an item's infusion state to and from a nested compound stored under one namespaced key,
 * passing every value through AlchemyInfusionState so its normalization applies on both paths.
 * write removes the key for inactive states instead of storing zeros. apply refuses to store an
 * inactive state. consumeAfterValidatedImpact reads the state, asks it to spend a charge, and
 * writes back only when the state changed.
 */
package fr.renrenix.rp.jobs.alchemy;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

/** NBT bridge for the alchemical weapon infusion state. */
public final class AlchemyInfusionData {
	public static final String ROOT_KEY = "RenrenixAlchemyInfusion";
	private static final String ID_KEY = "Id";
	private static final String CHARGES_KEY = "Charges";

	private AlchemyInfusionData() {
	}

	public static AlchemyInfusionState read(class_1799 stack) {
		if (stack == null || stack.method_7960() || !stack.method_7985()) {
			return AlchemyInfusionState.EMPTY;
		}
		class_2487 root = stack.method_7969();
		if (root == null || !root.method_10573(ROOT_KEY, 10)) {
			return AlchemyInfusionState.EMPTY;
		}
		class_2487 infusion = root.method_10562(ROOT_KEY);
		// The stored values go through the record constructor, so a malformed id or zero charges
		// read as EMPTY just like a missing key.
		return new AlchemyInfusionState(infusion.method_10558(ID_KEY), infusion.method_10550(CHARGES_KEY));
	}

	/** Writes a safe state and removes the namespaced field for empty values. */
	public static boolean write(class_1799 stack, AlchemyInfusionState state) {
		if (stack == null || stack.method_7960()) {
			return false;
		}
		// A null state is treated as EMPTY, so the call clears the field instead of failing.
		AlchemyInfusionState clean = state == null ? AlchemyInfusionState.EMPTY : state;
		if (!clean.active()) {
			if (stack.method_7985() && stack.method_7969() != null) {
				stack.method_7969().method_10551(ROOT_KEY);
			}
			return true;
		}

		class_2487 infusion = new class_2487();
		infusion.method_10582(ID_KEY, clean.infusionId());
		infusion.method_10569(CHARGES_KEY, clean.charges());
		stack.method_7948().method_10566(ROOT_KEY, infusion);
		return true;
	}

	/** Stores an infusion only when the resulting state is active. */
	public static boolean apply(class_1799 stack, String infusionId, int charges) {
		AlchemyInfusionState state = new AlchemyInfusionState(infusionId, charges);
		return state.active() && write(stack, state);
	}

	public static Consumption consumeAfterValidatedImpact(class_1799 stack, boolean vanillaDamageAccepted,
			boolean customEffectApplied) {
		AlchemyInfusionState before = read(stack);
		AlchemyInfusionState after = before.afterImpact(vanillaDamageAccepted, customEffectApplied);
		if (!before.equals(after)) {
			write(stack, after);
		}
		// consumed is true only when the state changed, for example 3 charges becoming 2, or 1
		// charge becoming EMPTY.
		return new Consumption(before, after, !before.equals(after));
	}

	public record Consumption(AlchemyInfusionState before, AlchemyInfusionState after, boolean consumed) {
	}
}
