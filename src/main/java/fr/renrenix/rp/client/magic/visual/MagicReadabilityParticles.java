/*
 * Spawns a few tinted particles along magic projectiles when the soft-alpha particle shader is not
 * loaded. Output is limited to 48 per tick overall and to one emit every four ticks per entity.
 * The LAST map remembers each entity's last emit tick and is pruned whenever the tick changes.
 * clear resets all of this static state.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.magic.visual.MagicProjectileEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_703;

final class MagicReadabilityParticles {
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static long frameTick = Long.MIN_VALUE;
    private static int remaining;

    private MagicReadabilityParticles() {
    }

    static void emit(MagicProjectileEntity entity) {
        class_310 client = class_310.method_1551();
        // Nothing is emitted without a world, during a shadow pass, or when method_31481 returns
        // true.
        if (client.field_1687 == null || MagicShaderCompatibility.shadowPass()
                || entity.method_31481()) return;
        if (MagicParticleShader.available()) return;
        long tick = client.field_1687.method_8510();
        // The first call in a new tick refills the cap. It also drops entries older than 80 ticks
        // and entries from a later tick, which covers the tick counter going backwards.
        if (tick != frameTick) {
            frameTick = tick;
            remaining = 48;
            LAST.entrySet().removeIf(entry -> tick - entry.getValue() > 80
                    || tick < entry.getValue());
        }
        Long last = LAST.get(entity.method_5667());
        // Example: after an emit at tick 100, the entity is skipped through tick 103 and may emit
        // again at 104.
        if ((last != null && tick - last < 4) || remaining == 0) return;
        LAST.put(entity.method_5667(), tick);

        class_243 end = entity.endOffset();
        // "beam" and "void_lightning" get three samples at 1/4, 2/4 and 3/4 of endOffset. Other
        // shapes get two samples near the start point, placed on a small circle.
        int samples = ("beam".equals(entity.shape()) || "void_lightning".equals(entity.shape()))
                ? 3 : 2;
        for (int i = 0; i < samples && remaining > 0; i++) {
            double fraction = samples == 3 ? (i + 1) / 4.0 : 0.0;
            class_243 point = entity.method_19538().method_1019(end.method_1021(fraction));
            if (samples == 2) {
                // The two samples sit half a turn apart, and the circle turns 0.2 rad per tick.
                // The radius is 0.15 times the entity radius, clamped to 0.12..0.35, so an entity
                // radius of 1 gives 0.15.
                double angle = tick * 0.2 + i * Math.PI;
                double radius = Math.min(0.35, Math.max(0.12, entity.radius() * 0.15));
                point = point.method_1031(Math.cos(angle) * radius, 0.08, Math.sin(angle) * radius);
            }
            class_703 particle = client.field_1713
                    .method_3056(class_2398.field_11207, point.field_1352, point.field_1351, point.field_1350, 0, 0, 0);
            if (particle != null) {
                particle.method_3077(8);
                particle.method_3087(0.32f);
                particle.method_34753(0, 0, 0);
                switch (entity.profile()) {
                    case "fire" -> particle.method_3084(1.0f, 0.58f, 0.25f);
                    case "water", "ice" -> particle.method_3084(0.4f, 0.75f, 1.0f);
                    case "aether", "shadow" -> particle.method_3084(0.75f, 0.55f, 1.0f);
                    default -> particle.method_3084(1.0f, 0.91f, 0.65f);
                }
            }
            // The cap drops even when the spawn returned null, so refused spawns still count.
            remaining--;
        }
    }

    static void clear() {
        LAST.clear();
        frameTick = Long.MIN_VALUE;
        remaining = 0;
    }
}
