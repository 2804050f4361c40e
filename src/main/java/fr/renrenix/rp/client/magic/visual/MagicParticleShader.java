/*
 * Registers the magic-particle core shader with Fabric once per process and at most once per
 * resource reload, and stores the program in a volatile field for callers to check.
 * beginResourceReload clears the program and the pending flag, so the next callback registers
 * again. If registration fails, the program stays null and a warning is logged on every such
 * failure.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Optional soft-alpha magic billboard shader with translucent sprite fallback. */
public final class MagicParticleShader {
    /**
     * Keeps the listener from being added twice when register is called again.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final AtomicBoolean PENDING = new AtomicBoolean();
    private static volatile class_5944 shader;

    private MagicParticleShader() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            if (!PENDING.compareAndSet(false, true)) return; // once per resource reload
            // Cleared before each attempt, so a failed load after a reload reports unavailable
            // instead of reusing the old program.
            shader = null;
            try {
                context.register(
                        new class_2960("renrenix_rp", "magic_particles"),
                        class_290.field_1580,
                        program -> shader = program
                );
            } catch (IOException failure) {
                UiLog.warn("Magic particle soft-alpha shader unavailable; retaining translucent sprite fallback ({})", failure.toString());
            }
        });
    }

    /** Drops the loaded shader and allows the next registration callback to register it again. */
    public static void beginResourceReload() {
        shader = null;
        PENDING.set(false);
    }

    public static class_5944 shader() {
        return shader;
    }

    public static boolean available() {
        return shader != null;
    }
}
