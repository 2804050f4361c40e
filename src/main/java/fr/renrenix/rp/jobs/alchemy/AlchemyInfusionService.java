/*
 * Applies the effect of a weapon's infusion after a melee hit whose vanilla damage was accepted,
 * then spends a charge through AlchemyInfusionData. Effects are registered per normalized id in a
 * concurrent map. An effect runs only when the stored id resolves through the registry to an
 * enabled definition that has a registered executor.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Bridge between validated combat and the configured infusion effects.
 *
 * Validated vanilla hits are ignored unless an effect has been registered for the stored infusion id
 * and its definition is enabled.
 */
public final class AlchemyInfusionService {
	private static final Map<String, EffectExecutor> CONFIGURED_EFFECTS = new ConcurrentHashMap<>();

	private AlchemyInfusionService() {
	}

	public static void registerConfiguredEffect(String infusionId, EffectExecutor executor) {
		String id = AlchemyInfusionState.normalizeId(infusionId);
		// Blank ids and null executors are dropped without error, and a later registration for the
		// same id replaces the earlier one.
		if (!id.isBlank() && executor != null) {
			CONFIGURED_EFFECTS.put(id, executor);
		}
	}

	public static void clearConfiguredEffects() {
		CONFIGURED_EFFECTS.clear();
	}

	public static ImpactResult afterValidatedMeleeHit(class_3222 attacker, class_1309 target, class_1799 exactWeapon,
			boolean vanillaDamageAccepted) {
		if (!vanillaDamageAccepted || attacker == null || target == null
				|| exactWeapon == null || exactWeapon.method_7960()) {
			return ImpactResult.ignored();
		}

		AlchemyInfusionState state = AlchemyInfusionData.read(exactWeapon);
		AlchemyInfusionRegistry.Definition definition = AlchemyInfusionRegistry.find(state.infusionId()).orElse(null);
		EffectExecutor executor = definition == null || !definition.enabled()
				? null
				: CONFIGURED_EFFECTS.get(definition.id());
		if (executor == null) {
			return ImpactResult.ignored();
		}

		// Because vanillaDamageAccepted is already known to be true here, whether a charge is
		// spent depends only on the executor reporting success.
		boolean effectApplied = executor.apply(attacker, target, definition);
		AlchemyInfusionData.Consumption consumption = AlchemyInfusionData.consumeAfterValidatedImpact(
				exactWeapon, true, effectApplied);
		// remainingCharges comes from the post-impact state, so it is 0 once the last charge is
		// used.
		return new ImpactResult(effectApplied, consumption.consumed(), consumption.after().charges());
	}

	@FunctionalInterface
	public interface EffectExecutor {
		boolean apply(class_3222 attacker, class_1309 target, AlchemyInfusionRegistry.Definition definition);
	}

	public record ImpactResult(boolean effectApplied, boolean chargeConsumed, int remainingCharges) {
		private static ImpactResult ignored() {
			return new ImpactResult(false, false, 0);
		}
	}
}
