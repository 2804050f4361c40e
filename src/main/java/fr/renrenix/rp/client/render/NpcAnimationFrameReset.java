/*
 * Resets an NPC model's pose before a frame. It prefers an optional root object reached through
 * reflection and falls back to resetting the vanilla parts. Two ClassValue caches look up a public
 * no-argument method by name once per class, and a missing method is cached as an empty Access.
 * emfRoot returns that root or null, and NpcFiniteAnimation uses it to open its scope. reset calls
 * the root getter, then the root's reset method, and logs the first reflective failure.
 */
package fr.renrenix.rp.client.render;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_630;

import org.slf4j.LoggerFactory;

final class NpcAnimationFrameReset {
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();

    /**
     * Holds a method that may be null, so a failed lookup is also cached for its class.
     */
    private record Access(Method method) {}

    private static final ClassValue<Access> MODEL_ROOT = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            return method(type, "emf$getEMFRootModel");
        }
    };

    private static final ClassValue<Access> ROOT_RESET = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            return method(type, "resetVanillaPartsToDefaults");
        }
    };

    private NpcAnimationFrameReset() {}

    static Object emfRoot(Object model) {
        // getMethod finds only public methods, including inherited ones.
        Method getter = MODEL_ROOT.get(model.getClass()).method();
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(model);
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            return null;
        }
    }

    static void reset(Object model, class_630 vanillaRoot) {
        Method rootGetter = MODEL_ROOT.get(model.getClass()).method();
        if (rootGetter != null) {
            try {
                Object emfRoot = rootGetter.invoke(model);
                if (emfRoot != null) {
                    Method reset = ROOT_RESET.get(emfRoot.getClass()).method();
                    if (reset != null) {
                        reset.invoke(emfRoot);
                        // The vanilla reset is skipped only when the getter, a non-null root and
                        // its reset method all succeed.
                        return;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError incompatible) {
                // compareAndSet lets exactly one thread log, once per run, so a failure on every
                // frame does not flood the log.
                if (REPORTED_FAILURE.compareAndSet(false, true)) {
                    LoggerFactory.getLogger("renrenix-rp").warn(
                            "Unable to reset the optional EMF NPC frame; using vanilla transforms", incompatible);
                }
            }
        }
        // Reached when any step is missing, returns null or fails: method_41923 is applied to each
        // part that method_32088 yields.
        vanillaRoot.method_32088().forEach(class_630::method_41923);
    }

    private static Access method(Class<?> type, String name) {
        try {
            return new Access(type.getMethod(name));
        } catch (NoSuchMethodException absent) {
            // An absent method is cached as Access(null), so the class is not searched again.
            return new Access(null);
        }
    }
}
