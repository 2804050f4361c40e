/*
 * Registers the magic-matter core shader with Fabric's callback once per process and keeps the
 * loaded program in a volatile field that the layers and available() read. PENDING allows one
 * registration per resource reload: the callback sets it, and beginResourceReload clears it along
 * with the program. A failure warning is logged once, and it is armed again only after a later
 * load succeeds.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Registers the optional magic material shader through Fabric's core shader callback. */
public final class MagicMatterShader {
    public static final class_2960 ID = new class_2960("renrenix_rp", "magic_matter");

    /**
     * Guards the listener itself, so repeated register calls add it to the event only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final AtomicBoolean PENDING = new AtomicBoolean();
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
    private static volatile class_5944 shader;

    private MagicMatterShader() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Register only once until the next resource reload resets the flag.
            if (!PENDING.compareAndSet(false, true)) return;
            // Cleared before registering, so a failed load leaves available() false rather than
            // keeping the program from before the reload.
            shader = null;
            try {
                context.register(ID, class_290.field_1580, loaded -> {
                    shader = loaded;
                    // Arms the warning again, so a failure after a successful load is logged.
                    FAILURE_LOGGED.set(false);
                    UiLog.info("Magic matter shader loaded");
                });
            } catch (IOException failure) {
                if (FAILURE_LOGGED.compareAndSet(false, true)) {
                    UiLog.warn("Magic matter shader unavailable; keeping atlas materials ({})", failure.toString());
                }
            }
        });
    }

    /** Drops the loaded shader and allows the next registration callback to register it again. */
    public static void beginResourceReload() {
        shader = null;
        PENDING.set(false);
    }

    public static boolean available() {
        return shader != null;
    }

    public static class_5944 shader() {
        return shader;
    }
}
