/*
 * Keeps a per-thread current root and guards animation callbacks on it against non-finite
 * transforms. enterModel gets the root through NpcAnimationFrameReset.emfRoot, and enterRoot
 * installs any root. Both return a Scope whose close puts back the prior value, so scopes nest and
 * should be closed in reverse order, as try-with-resources does. evaluate snapshots every part's
 * transform before the callback and repairs the parts afterwards.
 */
package fr.renrenix.rp.client.render;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_5603;
import net.minecraft.class_630;

/**
 * Runs NPC animation callbacks against the root part opened by the current scope.
 *
 * <p>When the callback targets the active root, every part of that root is repaired after the
 * callback, including when it throws: any non-finite transform value is restored from its prior value.
 */
public final class NpcFiniteAnimation {
    /**
     * Each thread sees only its own root; null means no scope is open.
     */
    private static final ThreadLocal<Object> ACTIVE_ROOT = new ThreadLocal<>();

    private NpcFiniteAnimation() {}

    static Scope enterModel(Object model) {
        // The root is null when the model has no getter; evaluate then only runs callbacks.
        return enterRoot(NpcAnimationFrameReset.emfRoot(model));
    }

    static Scope enterRoot(Object root) {
        Object previous = ACTIVE_ROOT.get();
        ACTIVE_ROOT.set(root);
        return () -> {
            if (previous == null) {
                // Removing the entry, rather than storing null, leaves no value behind on the
                // thread.
                ACTIVE_ROOT.remove();
            } else {
                ACTIVE_ROOT.set(previous);
            }
        };
    }

    public static void evaluate(Object root, Runnable animation) {
        // The check uses identity, so callbacks for any other root, or for a root that is not a
        // class_630, run with no snapshot.
        if (root != ACTIVE_ROOT.get() || !(root instanceof class_630 part)) {
            animation.run();
            return;
        }

        // Keys by identity, so two parts that compare equal still get separate snapshots.
        Map<class_630, Transform> before = new IdentityHashMap<>();
        // A snapshot never keeps a non-finite value: NaN in the current pitch is stored as the
        // authored pitch instead.
        part.method_32088().forEach(child -> before.put(child, Transform.capture(child)));
        try {
            animation.run();
        } finally {
            part.method_32088().forEach(child -> {
                Transform previous = before.get(child);
                (previous == null ? Transform.capture(child) : previous).repair(child);
            });
        }
    }

    /**
     * Narrows close so it throws no checked exception.
     */
    interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private record Transform(
            float x, float y, float z, float pitch, float yaw, float roll, float sx, float sy, float sz
    ) {
        static Transform capture(class_630 part) {
            // method_41921 supplies the authored values used for position and rotation; scales
            // fall back to 1.0.
            class_5603 authored = part.method_41921();
            return new Transform(
                    valid(part.field_3657, authored.field_27702),
                    valid(part.field_3656, authored.field_27703),
                    valid(part.field_3655, authored.field_27704),
                    valid(part.field_3654, authored.field_27705),
                    valid(part.field_3675, authored.field_27706),
                    valid(part.field_3674, authored.field_27707),
                    valid(part.field_37938, 1.0f),
                    valid(part.field_37939, 1.0f),
                    valid(part.field_37940, 1.0f)
            );
        }

        void repair(class_630 part) {
            part.field_3657 = valid(part.field_3657, x);
            part.field_3656 = valid(part.field_3656, y);
            part.field_3655 = valid(part.field_3655, z);
            part.field_3654 = valid(part.field_3654, pitch);
            part.field_3675 = valid(part.field_3675, yaw);
            part.field_3674 = valid(part.field_3674, roll);
            part.field_37938 = valid(part.field_37938, sx);
            part.field_37939 = valid(part.field_37939, sy);
            part.field_37940 = valid(part.field_37940, sz);
        }

        private static float valid(float value, float fallback) {
            return Float.isFinite(value) ? value : fallback;
        }
    }
}
