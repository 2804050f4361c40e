package fr.renrenix.rp.jobs.alchemy;

import fr.renrenix.rp.jobs.archer.ArcherSpecialArrowRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1665;

/**
 * Applies the configured effects of Alchemist special arrows after a validated hit.
 */
public final class AlchemySpecialArrowService {
    /**
     * ConcurrentHashMap lets registration, clearing and impact lookups run from different threads
     * without extra locking.
     */
    private static final Map<String, EffectExecutor> CONFIGURED_EFFECTS = new ConcurrentHashMap<>();

    private AlchemySpecialArrowService() {}

    @FunctionalInterface
    public interface EffectExecutor {
        /** Return true only when an effect for this arrow id was applied. */
        boolean apply(class_1665 projectile, class_1309 target, ArcherSpecialArrowRegistry.Definition definition);
    }

    /** Blank ids and null executors are ignored; a later registration replaces an earlier one. */
    public static void registerConfiguredEffect(String rawId, EffectExecutor executor) {
        String id = AlchemyInfusionState.normalizeId(rawId);
        if (!id.isBlank() && executor != null) CONFIGURED_EFFECTS.put(id, executor);
    }

    public static void clearConfiguredEffects() {
        CONFIGURED_EFFECTS.clear();
    }

    /**
     * Runs the registered effect of an enabled Alchemist arrow once vanilla accepted the damage.
     * Rejected hits and non-living targets have no side effect.
     *
     * @return true only when a registered effect was applied.
     */
    public static boolean afterValidatedImpact(class_1665 projectile,
                                               class_1297 target,
                                               boolean vanillaDamageAccepted) {
        // Damage acceptance is checked first, so a rejected hit never reaches the registry or any
        // executor.
        if (!vanillaDamageAccepted || !(projectile instanceof AlchemyProjectileData data)
                || !(target instanceof class_1309 living)) return false;
        String id = AlchemyInfusionState.normalizeId(data.renrenixRp$getAlchemyArrowId());
        ArcherSpecialArrowRegistry.Definition definition = ArcherSpecialArrowRegistry.find(id).orElse(null);
        if (definition == null || !definition.enabled()
                || !"alchimiste".equals(definition.craftingProfession())) return false;
        // Looked up by definition.id(), while keys are stored normalized. An executor is found
        // only if the registry id equals its normalized form.
        EffectExecutor executor = CONFIGURED_EFFECTS.get(definition.id());
        return executor != null && executor.apply(projectile, living, definition);
    }
}
