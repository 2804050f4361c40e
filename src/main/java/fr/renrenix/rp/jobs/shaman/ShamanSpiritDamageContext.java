package fr.renrenix.rp.jobs.shaman;

import net.minecraft.class_1282;

/**
 * Marque, pour le fil courant, la source de dégâts d'un esprit pendant l'appel de dégâts.
 */
public final class ShamanSpiritDamageContext {
    /**
     * There is one slot per thread, null while no spirit damage is in progress.
     */
    private static final ThreadLocal<class_1282> ACTIVE_SOURCE = new ThreadLocal<>();

    private ShamanSpiritDamageContext() {
    }

    @FunctionalInterface
    public interface DamageCall {
        boolean invoke();
    }

    /**
     * Les appels imbriqués restaurent ensuite la source englobante.
     */
    public static boolean damage(class_1282 source, DamageCall call) {
        if (source == null || call == null) {
            return false;
        }
        class_1282 previous = ACTIVE_SOURCE.get();
        ACTIVE_SOURCE.set(source);
        try {
            return call.invoke();
        } finally {
            // remove() runs when there is no outer source, so no stale value stays on the thread.
            // finally restores the slot even when the call throws.
            if (previous == null) {
                ACTIVE_SOURCE.remove();
            } else {
                ACTIVE_SOURCE.set(previous);
            }
        }
    }

    /**
     * Identité exacte : seule la source active du fil courant est reconnue.
     */
    public static boolean isCurrent(class_1282 source) {
        // The check compares references, so an equal but distinct source instance is not
        // recognised.
        return source != null && ACTIVE_SOURCE.get() == source;
    }
}
