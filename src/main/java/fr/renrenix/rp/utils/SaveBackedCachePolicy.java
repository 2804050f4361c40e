package fr.renrenix.rp.utils;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Politique de cache adossée à une sauvegarde.
 *
 * <p>La sauvegarde doit réussir avant que {@code invalidateAction} ne soit lancée et que
 * l'instance en mémoire soit libérée. En cas d'échec, la donnée reste disponible dans le cache.
 */
public final class SaveBackedCachePolicy {
    private SaveBackedCachePolicy() {
    }

    public static <T> boolean saveThenRelease(
            Map<UUID, T> cache,
            UUID key,
            T value,
            boolean retainAfterSuccess,
            BooleanSupplier saveAction,
            Runnable invalidateAction
    ) {
        Objects.requireNonNull(cache, "cache");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(saveAction, "saveAction");
        Objects.requireNonNull(invalidateAction, "invalidateAction");

        // The value is stored before saving, so it stays available if the save fails.
        cache.put(key, value);
        if (!saveAction.getAsBoolean()) {
            return false;
        }

        if (!retainAfterSuccess) {
            // The two-argument remove only drops the entry if it still maps to this value. A newer
            // value stored during saveAction survives. invalidateAction runs only after a
            // successful save.
            cache.remove(key, value);
            invalidateAction.run();
        }
        return true;
    }
}
