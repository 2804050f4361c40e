/*
 * Keeps one projectile trail per loaded Shaman spirit on the client and exposes interpolated
 * positions to renderers. register hooks entity load and unload, the end of each client tick, and
 * disconnect. Each tick prunes stale spirits, then feeds every trail the spirit's release flag and
 * projectile position. Lookups fall back to the entity's own projectile position when no trail
 * data exists.
 */
package fr.renrenix.rp.client.render.shaman;

import fr.renrenix.rp.entity.ShamanSpiritEntity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_243;

/** Purely cosmetic trail state and interpolation for Shaman spirits. */
public final class ShamanSpiritClientVisuals {
    /**
     * Keyed by object identity rather than equals.
     */
    private static final Map<ShamanSpiritEntity, ShamanProjectileTrail> TRACKED = new IdentityHashMap<>();

    private ShamanSpiritClientVisuals() {}

    public static void register() {
        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof ShamanSpiritEntity spirit) TRACKED.put(spirit, new ShamanProjectileTrail());
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof ShamanSpiritEntity spirit) TRACKED.remove(spirit);
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null) {
                TRACKED.clear();
                return;
            }
            // Drops spirits that are removed or that belong to a world other than the client's
            // current one, before updating, so stale entries are not advanced.
            TRACKED.entrySet().removeIf(entry -> entry.getKey().method_31481() || entry.getKey().method_37908() != client.field_1687);
            TRACKED.forEach((spirit, trail) -> trail.update(spirit.isAbilityProjectileReleased(), spirit.getAbilityProjectilePosition()));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> TRACKED.clear());
    }

    public static class_243 projectilePosition(ShamanSpiritEntity spirit, float delta) {
        ShamanProjectileTrail trail = TRACKED.get(spirit);
        class_243 interpolated = trail == null ? null : trail.position(delta);
        // A missing trail, or one reset because the projectile is not released, falls back to the
        // raw entity position.
        return interpolated == null ? spirit.getAbilityProjectilePosition() : interpolated;
    }

    public static class_243 trailOrigin(ShamanSpiritEntity spirit) {
        ShamanProjectileTrail trail = TRACKED.get(spirit);
        return trail != null && trail.previous() != null ? trail.previous() : spirit.getAbilityProjectilePosition();
    }
}
