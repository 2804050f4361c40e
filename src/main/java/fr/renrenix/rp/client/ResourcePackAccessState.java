/*
 * Reports access as always allowed; update and clear accept calls but keep no state.
 */
package fr.renrenix.rp.client;

public final class ResourcePackAccessState {
    private ResourcePackAccessState() {
    }

    public static boolean isAllowed() {
        return true;
    }

    public static void update(boolean allowed) {
    }

    public static void clear() {
    }
}
