/*
 * After a lockpicking interaction, keeps a still-held space bar from registering as a jump. arm
 * sets a static flag and releases the binding at once, and the end-of-tick handler repeats the
 * release until the key is seen up.
 */
package fr.renrenix.rp.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Once armed, keeps the jump binding released every client tick until the space key is
 * physically released.
 */
public final class LockpickingJumpReleaseGuard {
    private static boolean suppressUntilSpaceRelease;

    private LockpickingJumpReleaseGuard() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(LockpickingJumpReleaseGuard::tick);
    }

    public static void arm(class_310 client) {
        suppressUntilSpaceRelease = true;
        // Releasing immediately covers the time before the next tick handler runs.
        releaseJumpBinding(client);
    }

    static void tick(class_310 client) {
        if (!suppressUntilSpaceRelease) {
            return;
        }
        // The binding is released before the key check, so the tick that sees space released still
        // clears the jump one last time.
        releaseJumpBinding(client);
        // A missing client or window also ends suppression, so the flag cannot stay set with no
        // key to check.
        if (client == null
            || client.method_22683() == null
            || GLFW.glfwGetKey(client.method_22683().method_4490(), GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_RELEASE) {
            suppressUntilSpaceRelease = false;
        }
    }

    private static void releaseJumpBinding(class_310 client) {
        if (client != null && client.field_1690 != null) {
            client.field_1690.field_1903.method_23481(false);
        }
    }
}
