/*
 * Shows proxy entities for distant magic projectiles announced by the server while the real
 * entities are not loaded on the client. Packets are parsed on arrival, then applied on the client
 * thread only if the connection handler and world are still the same. STATE keeps one proxy per
 * rift id and updates it in place. Entity load and unload events mark real entities so their
 * proxies are skipped, each tick expires stale data, and rendering before entities draws what is
 * left. celestialProjectionActive reports whether any announced rift is still within its lifetime.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.magic.visual.MagicProjectileEntity;
import fr.renrenix.rp.magic.visual.MagicVisuals;
import fr.renrenix.rp.network.DistantRiftNetworking;
import fr.renrenix.rp.network.DistantRiftPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_897;

/**
 * Réception côté client des éclairs magiques lointains.
 *
 * <p>Un proxy n'est rendu que tant que l'entité réelle correspondante n'est pas chargée ; une fois
 * chargée, c'est la vraie entité qui est affichée.
 */
public final class DistantRiftClient {
    /**
     * Shared by the network, entity, tick and render callbacks; packet handling reaches it only
     * through client.execute.
     */
    private static final DistantRiftClientState<MagicProjectileEntity> STATE =
            new DistantRiftClientState<>();
    private static boolean registered;

    private DistantRiftClient() {
    }

    public static void register() {
        if (registered)
            return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(DistantRiftNetworking.CHANNEL,
                (client, handler, buffer, response) -> {
                    // The world at arrival is captured so that a world change before the deferred
                    // task runs discards the packet.
                    class_638 receivedWorld = client.field_1687;
                    DistantRiftPayload payload;
                    try {
                        payload = DistantRiftPayload.read(buffer);
                    } catch (RuntimeException malformed) {
                        return;
                    }
                    client.execute(() -> {
                        if (DistantRiftClientState.sameSession(handler, client.method_1562(),
                                receivedWorld, client.field_1687))
                            receive(client, payload);
                    });
                });
        ClientEntityEvents.ENTITY_LOAD.register((entity, current) -> {
            // Loads from any world other than the client's current one are ignored; enter clears
            // everything when the world changes.
            if (current != class_310.method_1551().field_1687) return;
            STATE.enter(current);
            if (entity instanceof MagicProjectileEntity)
                STATE.loaded(current, entity.method_5667());
        });
        // An unload only affects state belonging to that same world instance.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, current) ->
                STATE.unloaded(current, entity.method_5667()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                STATE.clear());
        // Each tick, a missing world clears everything; otherwise proxies are dropped after more
        // than 30 ticks without a refresh.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null)
                STATE.clear();
            else
                STATE.expire(client.field_1687, client.field_1687.method_8510());
        });
        WorldRenderEvents.BEFORE_ENTITIES.register(context -> {
            if (!STATE.belongsTo(context.world()) || MagicShaderCompatibility.shadowPass()) return;
            class_310 client = class_310.method_1551();
            class_243 camera = context.camera().method_19326();
            for (MagicProjectileEntity proxy : STATE.renderable()) {
                // Proxies are skipped when their progress has reached 1, when they are outside the
                // payload's range, or when the frustum rejects their box.
                if (proxy.progress(context.tickDelta()) >= 1
                        || !DistantRiftPayload.inRange(camera, proxy.method_19538())
                        || context.frustum() != null && !context.frustum().method_23093(proxy.method_5830()))
                    continue;
                class_897<? super MagicProjectileEntity> renderer =
                        client.method_1561().method_3953(proxy);
                class_4587 matrices = context.matrixStack();
                matrices.method_22903();
                try {
                    // The offset is taken from the camera because positions on this matrix stack
                    // are camera-relative here.
                    class_243 offset = proxy.method_19538().method_1020(camera);
                    matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
                    renderer.method_3936(proxy, 0, context.tickDelta(), matrices,
                            context.consumers(), 0x00f000f0);
                } finally {
                    matrices.method_22909();
                }
            }
        });
    }

    /** Indique si un éclair distant encore actif impose la projection céleste dans le monde courant. */
    public static boolean celestialProjectionActive() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null
                && STATE.celestialProjectionActive(client.field_1687, client.field_1687.method_8510());
    }

    /**
     * Packets for another dimension are ignored. refresh either reuses the proxy already stored
     * for a rift id or creates one, and applies the snapshot to it.
     */
    private static void receive(class_310 client, DistantRiftPayload payload) {
        if (client.field_1687 == null
                || !client.field_1687.method_27983().method_29177().equals(payload.dimension())) return;
        STATE.refresh(client.field_1687, client.field_1687.method_8510(), payload, (rift, previous) -> {
            MagicProjectileEntity proxy = previous == null
                    ? new MagicProjectileEntity(MagicVisuals.ENTITY, client.field_1687) : previous;
            proxy.applyDistantSnapshot(rift);
            return proxy;
        });
    }
}
