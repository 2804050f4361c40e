/*
 * Draws camera-facing ribbon effects for arrows in flight and for their hits, from events the
 * server sends. The packet handler stores flight events by projectile UUID and impact events in a
 * bounded queue, stamped with a local tick counter. The end-of-tick hook ages both collections
 * out. Each frame after translucent geometry, `render` turns contacts and then flights into
 * strokes through ArcherArrowVisualGeometry. `emit` and `emitQuad` write those strokes into one
 * shared buffer, which is drawn once and always reset in `finally`. All of this state is cleared
 * when the connection starts, on disconnect, and whenever the client world object changes.
 */
package fr.renrenix.rp.client.archer;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.magic.visual.MagicMistRenderLayer;
import fr.renrenix.rp.client.magic.visual.MagicParticleField;
import fr.renrenix.rp.client.magic.visual.MagicParticleTexture;
import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;
import fr.renrenix.rp.client.magic.visual.MagicVisualRenderer;
import fr.renrenix.rp.network.ArcherArrowVisualPackets;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1665;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;

public final class ArcherArrowVisuals {
    /**
     * MAX_TRACKED and MAX_IMPACTS cap memory when packets arrive in bursts. IMPACT_TICKS is both
     * the lifetime of a contact and the divisor that turns its age into a 0..1 progress value.
     */
    private static final int MAX_TRACKED = 64, MAX_IMPACTS = 32, IMPACT_TICKS = 13;
    private record Flight(ArcherArrowVisualPackets.Event event, long received) {}
    private record Contact(ArcherArrowVisualPackets.Event event, long received) {}
    /**
     * One buffer is reused every frame. `building` records whether a batch was begun on it this
     * frame, so at most one batch is drawn per frame.
     */
    private static final class_287 BUFFER = new class_287(262144);
    private static final LinkedHashMap<UUID, Flight> FLIGHTS = new LinkedHashMap<>();
    private static final ArrayDeque<Contact> CONTACTS = new ArrayDeque<>();
    /**
     * Holds the world that the stored events belong to; `syncWorld` compares against it by
     * identity only.
     */
    private static Object world;
    private static long ticks;
    private static boolean registered;
    private static boolean building;
    private static int quads;
    private static int draws;
    private ArcherArrowVisuals() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Decoding runs where the packet arrives, and a malformed payload is dropped silently. The
        // world is captured then, so the deferred task can reject the event if the connection or
        // the world changed before it ran.
        ClientPlayNetworking.registerGlobalReceiver(ArcherArrowVisualPackets.EVENT, (client, handler, buf, sender) -> {
            ArcherArrowVisualPackets.Event event;
            try { event = ArcherArrowVisualPackets.read(buf); } catch (IllegalArgumentException malformed) { return; }
            class_638 receivedWorld = client.field_1687;
            client.execute(() -> {
                if (client.method_1562() != handler || client.field_1687 != receivedWorld || client.field_1687 == null || client.field_1724 == null) return;
                syncWorld(client);
                // Squared distance against 64², so events more than 64 blocks from the player are
                // dropped without a square root.
                if (client.field_1724.method_5707(event.position()) > 64D * 64D) return;
                if (event.kind() == ArcherArrowVisualPackets.Kind.FLIGHT) {
                    // When the map is full and the UUID is new, the first key in insertion order
                    // is evicted. Re-putting an existing UUID keeps its place, so a frequently
                    // refreshed arrow can still be the one evicted.
                    if (FLIGHTS.size() >= MAX_TRACKED && !FLIGHTS.containsKey(event.projectileUuid())) FLIGHTS.remove(FLIGHTS.keySet().iterator().next());
                    FLIGHTS.put(event.projectileUuid(), new Flight(event, ticks));
                } else {
                    // A contact ends that projectile's flight trail, and its impact is queued
                    // instead.
                    FLIGHTS.remove(event.projectileUuid());
                    if (CONTACTS.size() >= MAX_IMPACTS) CONTACTS.removeFirst();
                    CONTACTS.addLast(new Contact(event, ticks));
                }
            });
        });
        // A flight expires 13 ticks after its last refresh (age > 12). A contact is removed once
        // its age reaches IMPACT_TICKS, so contact progress stays below 1.
        ClientTickEvents.END_CLIENT_TICK.register(client -> { syncWorld(client); ticks++; FLIGHTS.values().removeIf(flight -> ticks - flight.received() > 12L); CONTACTS.removeIf(impact -> ticks - impact.received() >= IMPACT_TICKS); });
        ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ArcherArrowVisuals::render);
    }
    /**
     * Compares by identity, so any new world object wipes events from the previous one and
     * restarts `ticks` at 0.
     */
    private static void syncWorld(class_310 client) { if (world != client.field_1687) { clear(); world = client.field_1687; } }
    private static void clear() { FLIGHTS.clear(); CONTACTS.clear(); world = null; ticks = 0L; }
    /** Render counters. */
    public static int quadsThisFrame() { return quads; }
    /**
     * `quads` is reset at the start of each render, but `draws` is never reset here, so it counts
     * draws across frames.
     */
    public static int drawCount() { return draws; }
    public static boolean bufferBuilding() { return building || BUFFER.method_22893(); }

    private static void render(WorldRenderContext context) {
        if (MagicShaderCompatibility.shadowPass()) return;
        // Reset before the early returns, so a skipped frame reports zero quads.
        quads = 0;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || context.matrixStack() == null) return;
        syncWorld(client);
        // A quad budget follows the graphics setting: the two named cases get 240 and 700, and any
        // other value gets 1600. Contacts and flights share this budget.
        int budget = switch (client.field_1690.method_42475().method_41753()) { case field_18199 -> 240; case field_18198 -> 700; default -> 1600; };
        class_243 camera = context.camera().method_19326();
        class_4587 matrices = context.matrixStack();
        matrices.method_22903();
        try {
            // Translating by the negated camera position lets strokes be given in world
            // coordinates.
            matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
            for (Contact contact : CONTACTS) {
                ArcherArrowVisualPackets.Event event = contact.event();
                if (quads >= budget || event.position().method_1025(camera) > 48D * 48D) continue;
                // Example: a contact received at tick 10, now tick 16 with tickDelta 0.5, gives (6
                // + 0.5) / 13 = 0.5.
                double progress = (ticks - contact.received() + context.tickDelta()) / (float) IMPACT_TICKS;
                if (event.kind() == ArcherArrowVisualPackets.Kind.BEAM) ArcherArrowVisualGeometry.beam(event.type(), event.position(), event.velocity(), progress, stroke -> emit(stroke, matrices, camera, budget));
                else if (event.kind() == ArcherArrowVisualPackets.Kind.ELEMENTAL) ArcherArrowVisualGeometry.elemental(event.type(), event.position(), event.velocity(), progress, stroke -> emit(stroke, matrices, camera, budget));
                else ArcherArrowVisualGeometry.impact(event.type(), event.position(), event.velocity(), progress, stroke -> emit(stroke, matrices, camera, budget));
            }
            for (Flight flight : FLIGHTS.values()) {
                ArcherArrowVisualPackets.Event event = flight.event();
                if (quads >= budget) break;
                class_1297 entity = client.field_1687.method_8469(event.projectileId());
                // Skips an entity if its id now belongs to a different UUID or a different type,
                // if it is removed or hidden, if it is more than 48 blocks from the camera, or if
                // its squared speed is under 0.025, which leaves stuck arrows untrailed.
                if (!(entity instanceof class_1665 arrow) || !entity.method_5667().equals(event.projectileUuid()) || entity.method_31481() || entity.method_5767() || entity.method_5707(camera) > 48D * 48D || arrow.method_18798().method_1027() < 0.025D) continue;
                class_1297 owner = arrow.method_24921();
                if (owner != null && owner.method_5767()) continue;
                ArcherArrowVisualGeometry.flight(event.type(), arrow.method_30950(context.tickDelta()), arrow.method_18798(), arrow.field_6012 + context.tickDelta(), stroke -> emit(stroke, matrices, camera, budget));
            }
            // The batch is drawn only if at least one quad started it.
            if (building) {
                MagicMistRenderLayer.forAtlas(MagicVisualRenderer.PARTICLE_TEXTURE).method_23012(BUFFER, RenderSystem.getVertexSorting());
                draws++;
            }
        } finally {
            // This cleanup runs even if drawing threw. Leftover buffer contents are finished and
            // released, and the flag is cleared so the next frame starts a fresh batch. The inner
            // `finally` guarantees the matrix pop that matches the push above.
            try {
                if (BUFFER.method_22893()) BUFFER.method_1326().method_43585();
                if (building) BUFFER.method_1343();
                building = false;
            } finally {
                matrices.method_22909();
            }
        }
    }

    private static void emit(ArcherArrowVisualGeometry.Stroke stroke, class_4587 matrices, class_243 camera, int budget) {
        if (quads >= budget || stroke.alpha() < 0.005F) return;
        class_243 along = stroke.b().method_1020(stroke.a());
        // A zero-length stroke has no direction, so it yields no ribbon.
        if (along.method_1027() < 1.0E-10D) return;
        class_243 toCamera = camera.method_1020(stroke.a().method_1019(stroke.b()).method_1021(0.5D));
        // The side vector is perpendicular to both the stroke and the view direction, so the
        // ribbon faces the camera. If the stroke points straight at the camera, the cross product
        // vanishes, so the code crosses with the X axis for near-vertical strokes and with the Y
        // axis otherwise.
        class_243 side = along.method_1036(toCamera);
        if (side.method_1027() < 1.0E-10D) {
            side = along.method_1036(Math.abs(along.method_1029().field_1351) > 0.9D ? new class_243(1D, 0D, 0D) : new class_243(0D, 1D, 0D));
        }
        side = side.method_1029();

        // The batch is opened lazily with the mist layer's vertex format and mode. Frames without
        // visible strokes therefore never begin it.
        if (!building) {
            class_1921 layer = MagicMistRenderLayer.forAtlas(MagicVisualRenderer.PARTICLE_TEXTURE);
            BUFFER.method_1328(layer.method_23033(), layer.method_23031());
            building = true;
        }
        if (stroke.sprite() == MagicParticleField.Sprite.FILAMENT) {
            MagicParticleTexture.Region ribbon = new MagicParticleTexture.Region(0.125F, 0.0625F, 0.125F, 0.1875F);
            // A wide, faint halo under the full-opacity core ribbon.
            emitQuad(stroke, matrices, along, side, stroke.width() * 2.6D, ribbon, 0.32F, false, budget);
            emitQuad(stroke, matrices, along, side, stroke.width(), ribbon, 1F, false, budget);
        } else {
            emitQuad(stroke, matrices, along, side, stroke.width(), MagicParticleTexture.region(stroke.sprite()), 1F, true, budget);
        }
    }

    private static void emitQuad(ArcherArrowVisualGeometry.Stroke stroke, class_4587 matrices, class_243 along, class_243 side, double width, MagicParticleTexture.Region uv, float opacity, boolean squareVCoordinates, int budget) {
        if (quads >= budget) return;
        class_243 across = side.method_1021(width * 0.5D);
        // Both ends are pushed out by 0.4 × the stroke's own width, even for the wider halo, so
        // neighbouring segments overlap.
        class_243 tip = along.method_1029().method_1021(stroke.width() * 0.4D);
        class_243 a = stroke.a().method_1020(tip);
        class_243 b = stroke.b().method_1019(tip);
        // With `squareVCoordinates` false, u runs along the stroke and v across it. With it true,
        // the mapping is rotated, so v runs along the stroke and u across it.
        vertex(matrices, a.method_1020(across), uv.u0(), squareVCoordinates ? uv.v0() : uv.v1(), stroke, opacity);
        vertex(matrices, b.method_1020(across), squareVCoordinates ? uv.u0() : uv.u1(), uv.v1(), stroke, opacity);
        vertex(matrices, b.method_1019(across), uv.u1(), squareVCoordinates ? uv.v1() : uv.v0(), stroke, opacity);
        vertex(matrices, a.method_1019(across), squareVCoordinates ? uv.u1() : uv.u0(), uv.v0(), stroke, opacity);
        quads++;
    }

    private static void vertex(class_4587 matrices, class_243 point, float u, float v, ArcherArrowVisualGeometry.Stroke stroke, float opacity) {
        int rgb = stroke.rgb();
        class_4587.class_4665 entry = matrices.method_23760();
        // Alpha is capped at 240 out of 255. Lighting is fixed at 0xF000F0, so ribbons ignore
        // world light, and the normal points up.
        BUFFER.method_22918(entry.method_23761(), (float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.max(0, Math.min(240, (int) (stroke.alpha() * opacity * 255F))))
                .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(0xF000F0)
                .method_23763(entry.method_23762(), 0F, 1F, 0F).method_1344();
    }
}
