/*
 * Loads the rounded-clip compositor shader through Fabric's core shader callback and publishes it
 * in a volatile field that callers poll with isAvailable() or shader(). When the shader is
 * missing, callers are expected to draw without rounded clipping. beginResourceReload() clears the
 * shader and re-arms the callback for the next load. A composite failure drops the shader until
 * the next reload. Warnings are logged once until a successful load resets the flag.
 */
package fr.renrenix.rp.client.ui.engine.render.clip;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

public final class UiRoundedClipShaderRegistry {
    public static final class_2960 SHADER_ID = new class_2960("renrenix_rp", "ui_rounded_clip");

    /**
     * Ensures the callback listener is added only once, however often register() is called.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Lets the callback load the shader only once per reload cycle; beginResourceReload() resets
     * it.
     */
    private static final AtomicBoolean REGISTRATION_PENDING = new AtomicBoolean();
    /**
     * Limits unavailable warnings to one until a load succeeds.
     */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
    private static volatile class_5944 shader;

    private UiRoundedClipShaderRegistry() {}

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            if (!REGISTRATION_PENDING.compareAndSet(false, true)) return;
            // Clears any stale shader before loading, so callers see none until the new one
            // arrives.
            shader = null;
            try {
                context.register(SHADER_ID, class_290.field_1585,
                        loaded -> {
                            shader = loaded;
                            FAILURE_LOGGED.set(false);
                            UiLog.info("Rounded UI clip compositor shader loaded");
                        });
            } catch (IOException exception) {
                reportUnavailable("could not load", exception);
            }
        });
    }

    /**
     * Must run before the shader registration of a reload, otherwise the pending flag stays set
     * and the callback skips loading.
     */
    public static void beginResourceReload() {
        shader = null;
        REGISTRATION_PENDING.set(false);
    }

    public static boolean isRegistered() {
        return REGISTERED.get();
    }

    public static boolean isAvailable() {
        return shader != null;
    }

    public static Optional<class_5944> shader() {
        return Optional.ofNullable(shader);
    }

    /**
     * Drops the shader until the next reload, so later frames stop trying the compositor.
     */
    static void disableAfterCompositeFailure(RuntimeException exception) {
        shader = null;
        reportUnavailable("failed while compositing", exception);
    }

    private static void reportUnavailable(String reason, Exception exception) {
        if (FAILURE_LOGGED.compareAndSet(false, true)) {
            UiLog.warn("Rounded UI clip shader {}; clipping will fail open ({})",
                    reason, exception.toString());
        }
    }
}
