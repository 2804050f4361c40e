/*
 * Loads the SVG vector shader through Fabric's core shader callback, using
 * UiVectorVertexFormat.FORMAT, and publishes it in a volatile field that UiVectorBatch reads on
 * each draw. A missing shader makes drawing use the position/colour fallback.
 * beginResourceReload() clears the shader and re-arms the callback for the next load. A failure is
 * logged once until a successful load resets the flag.
 */
package fr.renrenix.rp.client.ui.engine.render.svg;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

public final class UiVectorShaderRegistry {
    public static final class_2960 SHADER_ID = new class_2960("renrenix_rp", "ui_vector");

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final AtomicBoolean REGISTRATION_PENDING = new AtomicBoolean();
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
    private static volatile class_5944 shader;

    private UiVectorShaderRegistry() {}

    public static void register() {
        // Adds the listener at most once per run.
        if (!REGISTERED.compareAndSet(false, true)) return;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Loads only once per reload cycle until beginResourceReload() clears the pending
            // flag.
            if (!REGISTRATION_PENDING.compareAndSet(false, true)) return;
            // Callers see no shader while a load is in progress.
            shader = null;
            try {
                // The shader is declared with the same format that UiVectorVertexFormat.write
                // fills, so vertex attributes line up.
                context.register(SHADER_ID, UiVectorVertexFormat.FORMAT, loaded -> {
                    shader = loaded;
                    FAILURE_LOGGED.set(false);
                    UiLog.info("SVG vector shader loaded");
                });
            } catch (IOException exception) {
                reportUnavailable("could not load", exception);
            }
        });
    }

    /**
     * Must run before the reload's shader registration, or the callback skips loading.
     */
    public static void beginResourceReload() {
        shader = null;
        REGISTRATION_PENDING.set(false);
    }

    public static Optional<class_5944> shader() {
        return Optional.ofNullable(shader);
    }

    /**
     * Disables the shader after a drawing failure, logs the failure once, and
     * leaves drawing to the plain position/colour fallback.
     */
    static void disableAfterRenderFailure(RuntimeException exception) {
        shader = null;
        reportUnavailable("failed while drawing", exception);
    }

    private static void reportUnavailable(String reason, Exception exception) {
        if (FAILURE_LOGGED.compareAndSet(false, true)) {
            UiLog.warn("SVG vector shader {}; using position-color fallback ({})",
                    reason, exception.toString());
        }
    }
}
