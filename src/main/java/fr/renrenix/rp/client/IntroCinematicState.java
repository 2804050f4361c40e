/*
 * Holds the single active intro camera path and turns elapsed wall-clock time into camera frames.
 * start() installs a path only if all three points are enabled and share one world. currentFrame()
 * then holds at point one until 4.5 s, eases to point two by 12 s, holds until 16.5 s, eases to
 * point three by 24.5 s and stays there. Frames stop appearing in a different world, and after 120
 * s the state clears itself.
 */
package fr.renrenix.rp.client;

import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** Client-side state for the cinematic introduction. */
public final class IntroCinematicState {
    public static final long FIRST_HOLD_END_MS = 4_500L;
    public static final long FIRST_MOVE_END_MS = 12_000L;
    public static final long SECOND_HOLD_END_MS = 16_500L;
    public static final long SECOND_MOVE_END_MS = 24_500L;
    public static final long CINEMATIC_END_MS = 31_000L;

    /**
     * Past this much elapsed time currentFrame() calls stop(), so a path that is never stopped
     * cannot keep the camera locked.
     */
    private static final long SAFETY_TIMEOUT_MS = 120_000L;
    private static Path activePath;
    private static long startedAt;

    private IntroCinematicState() {
    }

    public static boolean start(Path path, long startTime) {
        // Rejecting a path also clears any previous one, so a failed start never leaves an older
        // cinematic running.
        if (path == null || !path.isComplete()) {
            stop();
            return false;
        }
        activePath = path;
        startedAt = startTime;
        return true;
    }

    public static void stop() {
        activePath = null;
        startedAt = 0L;
    }

    public static Frame currentFrame(class_310 client) {
        Path path = activePath;
        if (path == null || client == null || client.field_1687 == null) {
            return null;
        }
        // Clamped at zero so a start time later than the current clock yields the first hold frame
        // instead of negative progress.
        long elapsed = Math.max(0L, class_156.method_658() - startedAt);
        if (elapsed > SAFETY_TIMEOUT_MS) {
            stop();
            return null;
        }
        String currentWorld = client.field_1687.method_27983().method_29177().toString();
        // A world mismatch returns null without stopping, so frames resume if the client comes
        // back to the path's world before the timeout.
        if (!path.world().equals(currentWorld)) {
            return null;
        }
        if (elapsed <= FIRST_HOLD_END_MS) {
            return frame(path.position1());
        }
        if (elapsed <= FIRST_MOVE_END_MS) {
            // For example, at 8250 ms progress is 3750 / 7500 = 0.5. Each phase boundary is
            // inclusive, so exactly 4500 ms still gives the hold frame.
            float progress = (float) (elapsed - FIRST_HOLD_END_MS)
                    / (FIRST_MOVE_END_MS - FIRST_HOLD_END_MS);
            return interpolate(path.position1(), path.position2(), smooth(progress));
        }
        if (elapsed <= SECOND_HOLD_END_MS) {
            return frame(path.position2());
        }
        if (elapsed <= SECOND_MOVE_END_MS) {
            float progress = (float) (elapsed - SECOND_HOLD_END_MS)
                    / (SECOND_MOVE_END_MS - SECOND_HOLD_END_MS);
            return interpolate(path.position2(), path.position3(), smooth(progress));
        }
        return frame(path.position3());
    }

    public static Path activePath() {
        return activePath;
    }

    private static Frame interpolate(Point from, Point to, float amount) {
        class_243 position = from.position().method_35590(to.position(), amount);
        // Yaw adds a fraction of the end-minus-start difference after passing it through
        // method_15393, while pitch goes through method_16439 with the same amount.
        float yaw = from.yaw() + class_3532.method_15393(to.yaw() - from.yaw()) * amount;
        float pitch = class_3532.method_16439(amount, from.pitch(), to.pitch());
        return new Frame(position, yaw, pitch);
    }

    private static Frame frame(Point point) {
        return new Frame(point.position(), point.yaw(), point.pitch());
    }

    private static float smooth(float value) {
        float clamped = class_3532.method_15363(value, 0F, 1F);
        // Smoothstep easing: 0.25 maps to 0.0625 * 2.5 = 0.15625 and 0.5 stays 0.5, so motion
        // starts and ends slowly.
        return clamped * clamped * (3F - 2F * clamped);
    }

    public record Point(boolean enabled, String world, class_243 position, float yaw, float pitch) {
        public Point {
            // Null or blank worlds default to the overworld id and null positions to
            // class_243.field_1353, so the Path checks never see nulls in these fields.
            world = world == null || world.isBlank() ? "minecraft:overworld" : world;
            position = position == null ? class_243.field_1353 : position;
        }
    }

    public record Path(Point position1, Point position2, Point position3, Point guild) {
        /**
         * The guild point plays no part in completeness; only the three camera points must be
         * present, enabled and in the same world.
         */
        public boolean isComplete() {
            return position1 != null && position1.enabled()
                    && position2 != null && position2.enabled()
                    && position3 != null && position3.enabled()
                    && position1.world().equals(position2.world())
                    && position1.world().equals(position3.world());
        }

        public String world() {
            return position1 == null ? "minecraft:overworld" : position1.world();
        }
    }

    public record Frame(class_243 position, float yaw, float pitch) {
    }
}
