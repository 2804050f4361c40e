/*
 * Links chunk meshing tasks, reached by reflection, to the door rendering code so animated
 * openables can be captured and tracked per chunk output. begin reads the task's render section
 * origin and opens a compilation; shouldSuppress asks, per block, whether its static mesh should
 * be left out; finish closes the compilation and either releases the capture or ties it to the
 * output. Uploaded, installed and discarded outputs then drive that capture through the tracker.
 * Any reflection failure logs a single warning and makes the calls return false.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.RenrenixRpMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/** Correlation entre les morceaux Sodium et leurs portes. */
public final class SodiumOpenableBridge {
    /**
     * Holds each capture against its output object until the tracker releases it on install or
     * discard.
     */
    private static final OpenableUploadTracker<AnimatedOpenableClientRenderer.BuildCapture> OUTPUTS =
            new OpenableUploadTracker<>();
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * Caches the "render" field per task class; a missing field becomes an IllegalStateException,
     * which the callers catch as a RuntimeException.
     */
    private static final ClassValue<Field> TASK_RENDER = new ClassValue<>() {
        @Override
        protected Field computeValue(Class<?> type) {
            try {
                Field field = type.getDeclaredField("render");
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    };
    private static final ClassValue<Method[]> ORIGIN = new ClassValue<>() {
        @Override
        protected Method[] computeValue(Class<?> type) {
            try {
                return new Method[] {
                        type.getMethod("getOriginX"), type.getMethod("getOriginY"), type.getMethod("getOriginZ")
                };
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    };
    private static final ClassValue<Method[]> BLOCK = new ClassValue<>() {
        @Override
        protected Method[] computeValue(Class<?> type) {
            try {
                return new Method[] { type.getMethod("pos"), type.getMethod("state") };
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    };

    private SodiumOpenableBridge() {}

    /**
     * Returns false without opening a compilation when any lookup or invocation fails.
     */
    public static boolean begin(Object meshingTask) {
        try {
            Object section = TASK_RENDER.get(meshingTask.getClass()).get(meshingTask);
            Method[] origin = ORIGIN.get(section.getClass());
            AnimatedOpenableClientRenderer.beginCompilation(new class_2338(
                    (Integer) origin[0].invoke(section),
                    (Integer) origin[1].invoke(section),
                    (Integer) origin[2].invoke(section)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warn(failure);
            return false;
        }
    }

    public static void finish(Object output) {
        // Sans sortie, la capture est liberee immediatement au lieu d'etre suivie.
        AnimatedOpenableClientRenderer.BuildCapture capture =
                AnimatedOpenableClientRenderer.finishCompilation();
        // No capture means no compilation was in progress, so there is nothing to release or
        // track.
        if (capture == null) return;
        if (output == null) AnimatedOpenableClientRenderer.finishBuild(capture);
        else OUTPUTS.retain(output, capture);
    }

    public static boolean shouldSuppress(Object blockContext) {
        // Checked first so that blocks outside an openable compilation skip reflection entirely.
        if (!AnimatedOpenableClientRenderer.hasOpenableCompilation()) return false;
        try {
            Method[] methods = BLOCK.get(blockContext.getClass());
            return AnimatedOpenableClientRenderer.shouldSuppress(
                    (class_2338) methods[0].invoke(blockContext),
                    (class_2680) methods[1].invoke(blockContext));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warn(failure);
            return false;
        }
    }

    public static void uploaded(Collection<?> outputs) {
        OUTPUTS.uploaded(outputs);
    }

    public static void installed(Collection<?> outputs) {
        OUTPUTS.installed(outputs, AnimatedOpenableClientRenderer::onSodiumChunkInstalled);
    }

    /**
     * The capture removed from the tracker is finished right away rather than waiting for
     * installation.
     */
    public static void discarded(Object output) {
        AnimatedOpenableClientRenderer.finishBuild(OUTPUTS.discard(output));
    }

    private static void warn(Exception failure) {
        // compareAndSet lets only the first failure across all threads log.
        if (WARNED.compareAndSet(false, true)) {
            RenrenixRpMod.LOGGER.warn("Compatibilite Sodium des portes indisponible : rendu statique conserve.", failure);
        }
    }
}
