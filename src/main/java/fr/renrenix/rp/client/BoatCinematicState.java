/*
 * Keeps one five-point camera path in static fields and derives the camera state from the elapsed
 * clock time. start validates and copies the path, and currentFrame interpolates position, yaw and
 * pitch between neighbouring points. fadeAlpha gives a fade at both ends, and stop empties the
 * path. Nothing advances on its own: callers poll each frame, and safetyExpired reports a playback
 * left running ten seconds past its duration.
 */
package fr.renrenix.rp.client;

import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** Client-side state of the boat cinematic camera path. */
public final class BoatCinematicState {
    private static final long SAFETY_TIMEOUT_MILLIS = 10_000L;

    private static List<Point> points = List.of();
    private static long startedAt;
    private static long durationMillis;

    private BoatCinematicState() {}

    /**
     * Rejects any path that is not exactly five enabled points sharing one world, and stops any
     * running playback when it does. Durations under five seconds are raised to 5000 ms.
     */
    public static boolean start(List<Point> path, long duration) {
        if (path == null || path.size() != 5 || path.stream().anyMatch(point -> !point.enabled())) {
            stop();
            return false;
        }
        String world = path.get(0).world();
        if (path.stream().anyMatch(point -> !world.equals(point.world()))) {
            stop();
            return false;
        }
        points = List.copyOf(path);
        startedAt = class_156.method_658();
        durationMillis = Math.max(5_000L, duration);
        return true;
    }

    public static void stop() {
        points = List.of();
        startedAt = 0L;
        durationMillis = 0L;
    }

    /**
     * The point list doubles as the running flag, since start stores only five-point lists and
     * stop stores an empty one.
     */
    public static boolean active() {
        return points.size() == 5;
    }

    public static long elapsed() {
        return active() ? Math.max(0L, class_156.method_658() - startedAt) : 0L;
    }

    public static long durationMillis() {
        return durationMillis;
    }

    public static float progress() {
        if (!active() || durationMillis <= 0L) return 0f;
        return class_3532.method_15363((float) elapsed() / (float) durationMillis, 0f, 1f);
    }

    public static Frame currentFrame(class_310 client) {
        if (!active() || client == null || client.field_1687 == null) return null;
        String currentWorld = client.field_1687.method_27983().method_29177().toString();
        if (!points.get(0).world().equals(currentWorld)) return null;

        float progress = progress();
        // Progress is spread over four segments. At 0.6 progress, scaled is 2.4, giving index 2
        // and a local fraction of 0.4 before easing. The index is capped at 3, so progress 1.0
        // lands on the last point instead of reading past the list.
        float scaled = progress * (points.size() - 1);
        int index = Math.min(points.size() - 2, Math.max(0, (int) Math.floor(scaled)));
        float local = smooth(scaled - index);
        Point from = points.get(index);
        Point to = points.get(index + 1);
        class_243 position = from.position().method_35590(to.position(), local);
        float yaw = from.yaw() + class_3532.method_15393(to.yaw() - from.yaw()) * local;
        float pitch = class_3532.method_16439(local, from.pitch(), to.pitch());
        return new Frame(position, yaw, pitch);
    }

    public static float fadeAlpha() {
        if (!active()) return 0f;
        long elapsed = elapsed();
        // The fade lasts a fifth of the duration, capped at 1.5 s, so 5000 ms gives 1000 ms. Alpha
        // drops from 1 to 0 over the opening fade and climbs back to 1 over the final fade. After
        // the duration ends it falls again and is clamped at 0.
        long fade = Math.min(1_500L, durationMillis / 5L);
        if (elapsed < fade) return 1f - elapsed / (float) fade;
        long remaining = durationMillis - elapsed;
        if (remaining >= fade) return 0f;
        if (remaining >= 0L) return 1f - remaining / (float) fade;
        return class_3532.method_15363(1f - (-remaining / (float) fade), 0f, 1f);
    }

    /** Fail-safe for when playback is not stopped after its duration. */
    public static boolean safetyExpired() {
        return active() && elapsed() >= durationMillis + SAFETY_TIMEOUT_MILLIS;
    }

    private static float smooth(float value) {
        float clamped = class_3532.method_15363(value, 0f, 1f);
        return clamped * clamped * (3f - 2f * clamped);
    }

    public record Point(boolean enabled, String world, class_243 position, float yaw, float pitch) {}
    public record Frame(class_243 position, float yaw, float pitch) {}
}
