/*
 * Smooths one spirit's projectile position across ticks, keeping the last two points so renderers
 * can interpolate between them within a frame.
 */
package fr.renrenix.rp.client.render.shaman;

import net.minecraft.class_243;

/** Lightweight per-spirit projectile trail. */
public final class ShamanProjectileTrail {
    private class_243 previous;
    private class_243 current;

    public void update(boolean released, class_243 received) {
        if (!released || received == null || !Double.isFinite(received.field_1352) || !Double.isFinite(received.field_1351) || !Double.isFinite(received.field_1350)) {
            previous = null;
            current = null;
            return;
        }
        // A first point, or a jump where method_1025 exceeds 64.0, snaps both points to it so no
        // streak is drawn across the gap.
        if (current == null || current.method_1025(received) > 64.0) {
            previous = received;
            current = received;
            return;
        }
        previous = current;
        current = current.method_35590(received, 0.70);
    }

    public class_243 position(float delta) {
        if (current == null) return null;
        // Delta is clamped to [0, 1], and a non-finite delta returns the previous point.
        return previous.method_35590(current, Float.isFinite(delta) ? Math.max(0, Math.min(1, delta)) : 0);
    }

    public class_243 previous() { return previous; }
}
