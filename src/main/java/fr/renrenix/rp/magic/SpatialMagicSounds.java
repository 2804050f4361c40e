/*
 * Plays a sound at a point for the players of one world, sending the packet directly to each
 * listener with a volume computed by SpatialMagicSoundPolicy from that listener's distance. Calls
 * are dropped when an argument is null, a coordinate is non-finite or out of range, the volume is
 * not positive, the pitch is non-finite, or the world's per-tick budget is spent.
 */
package fr.renrenix.rp.magic;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

public final class SpatialMagicSounds {
    /**
     * One budget per world; WeakHashMap holds its keys weakly, so this map does not keep a
     * discarded world alive.
     */
    private static final Map<class_3218, SpatialMagicSoundPolicy> BUDGETS = new WeakHashMap<>();

    private SpatialMagicSounds() {
    }

    public static void emit(class_3218 world, class_243 position, class_3414 sound, float volume, float pitch) {
        if (world == null || position == null || sound == null
                || !world.method_8503().method_18854() || !Double.isFinite(position.field_1352) || !Double.isFinite(position.field_1351) || !Double.isFinite(position.field_1350)
                || Math.abs(position.field_1352) >= 30_000_000.0 || Math.abs(position.field_1350) >= 30_000_000.0
                || Math.abs(position.field_1351) >= 20_000.0 || !Float.isFinite(volume) || volume <= 0F
                || !Float.isFinite(pitch)) {
            return;
        }
        // The budget counts emit calls rather than packets, with method_8510 used as the tick
        // value.
        if (!BUDGETS.computeIfAbsent(world, ignored -> new SpatialMagicSoundPolicy()).admit(world.method_8510())) {
            return;
        }
        // The event's fixed range of 30 matches SpatialMagicSoundPolicy.MAX_DISTANCE.
        class_6880<class_3414> event = class_6880.method_40223(class_3414.method_47909(sound.method_14833(), 30.0F));
        // One seed is drawn per emission and shared by every listener's packet.
        long seed = world.field_9229.method_43055();
        for (class_3222 listener : world.method_18456()) {
            if (listener.method_37908() != world || listener.field_13987 == null || listener.method_31481()) {
                continue;
            }
            // Listeners at distance 30 or more, or with a zero result, get no packet.
            float received = SpatialMagicSoundPolicy.volume(volume, listener.method_33571().method_1025(position));
            if (received <= 0F) {
                continue;
            }
            // Pitch is clamped to 0.5..2.0.
            listener.field_13987.method_14364(new class_2767(
                    event, class_3419.field_15248, position.field_1352, position.field_1351, position.field_1350,
                    received, Math.max(0.5F, Math.min(2.0F, pitch)), seed));
        }
    }
}
