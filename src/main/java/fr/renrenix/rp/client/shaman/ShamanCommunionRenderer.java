/*
 * Draws shaman communion visuals after entities each frame, from the states cached by
 * ShamanCommunionClient. For each eligible state it draws motes around the owner's focus hand.
 * When active, it also draws a ring of spirit presences and a name and status inscription above
 * the selected one. Presence geometry goes to ShamanSpiritRenderBatch and text is queued in a
 * private buffer. Both are drawn only in the frame's finally chain, which also pops the matrix
 * pushed at the start. register builds one model per presence type and must run before any frame
 * uses MODELS.
 */
package fr.renrenix.rp.client.shaman;

import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritDetailLod;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritModel;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritRenderBatch;
import fr.renrenix.rp.entity.ShamanSpiritEntity;
import fr.renrenix.rp.items.ShamanFocusItem;
import fr.renrenix.rp.jobs.shaman.ShamanCommunionPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanInvocationPresentation;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import fr.renrenix.rp.jobs.shaman.ShamanVisibilityPolicy;
import fr.renrenix.rp.network.ShamanCommunionDetailsPayload;
import fr.renrenix.rp.network.ShamanCommunionPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ShamanCommunionRenderer {
    /**
     * Private immediate buffer for inscription text, so text is batched for the frame and drawn
     * once in the finally block.
     */
    private static final class_4597.class_4598 LETTERS =
            class_4597.method_22991(new class_287(8192));
    /**
     * One shared model per presence type id, filled in register; renderPresence reconfigures it
     * before each draw.
     */
    private static final Map<String, ShamanSpiritModel> MODELS = new HashMap<>();
    private static boolean registered;

    private ShamanCommunionRenderer() {
    }

    public static void register() {
        // Guards against a second listener, which would draw every presence twice.
        if (registered) return;
        registered = true;
        for (ShamanSpiritType type : ShamanCommunionPolicy.PRESENCES) {
            MODELS.put(type.id(), new ShamanSpiritModel(type.id()));
        }
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_310 client = class_310.method_1551();
            // Nothing is drawn during a shadow pass or without a world, player or matrix stack.
            if (client.field_1687 == null || client.field_1724 == null || context.matrixStack() == null || MagicShaderCompatibility.shadowPass()) return;
            class_4587 matrices = context.matrixStack();
            class_243 cameraPosition = context.camera().method_19326();
            Quaternionf rotation = context.camera().method_23767();
            ArrayList<ShamanCommunionPayload> ordered =
                    new ArrayList<>(ShamanCommunionClient.states());
            matrices.method_22903();
            // Shifts by the negative camera position so later code can pass world coordinates
            // directly.
            matrices.method_22904(-cameraPosition.field_1352, -cameraPosition.field_1351, -cameraPosition.field_1350);
            try {
                for (ShamanCommunionPayload state : ordered) {
                    class_1657 owner = client.field_1687.method_18470(state.owner());
                    // A state is skipped when its owner isn't loaded, the visibility policy hides
                    // it, the owner fails the three entity checks, or the owner is farther than 24
                    // blocks from the camera. The distance is a squared distance tested against
                    // 576. It is also skipped when the payload's hand doesn't hold a
                    // ShamanFocusItem.
                    if (owner == null || !ShamanVisibilityPolicy.visible(state.owner(),
                            client.field_1724.method_5667()) || !owner.method_5805() || owner.method_7325() || owner.method_5767()
                            || owner.method_5707(cameraPosition) > 24.0D * 24.0D
                            || !(owner.method_5998(state.hand()).method_7909() instanceof ShamanFocusItem)) {
                        continue;
                    }
                    boolean local = true;
                    // Age in partial ticks since the communion started. Example: world time 1010,
                    // start 1000, tickDelta 0.5 gives 10.5.
                    double age = client.field_1687.method_8510() - state.startedTick() + context.tickDelta();
                    // The 240-tick limit matches the cache expiry in ShamanCommunionClient.
                    if (age < 0.0D || age > 240.0D) continue;

                    class_243 hand = ShamanSpiritEntity.relicPosition(owner, state.hand(), context.tickDelta());
                    // Charge ramps linearly to 1 over 20 ticks, or 40 while sneaking. Example: age
                    // 10 without sneaking gives 0.5.
                    double charge = state.active() ? Math.min(1.0D, age / (state.sneaking() ? 40.0D : 20.0D)) : 0.0D;
                    int handCount = state.active() ? 8 : 1;
                    class_4588 motes = ShamanSpiritRenderBatch.vertices();
                    for (int i = 0; i < handCount; i++) {
                        // Per-mote offsets stagger phase and angle so the motes don't move
                        // together. cycle stays in [0, 1) because age is non-negative.
                        double cycle = (age * 0.035D + i * 0.6180339887D) % 1.0D;
                        double angle = age * 0.11D + i * 2.399963D;
                        // Radius shrinks from 0.195 at cycle 0 toward 0.055 as cycle nears 1; idle
                        // motes use a quarter of that.
                        double radius = (0.055D + 0.140D * (1.0D - cycle)) * (state.active() ? 1.0D : 0.25D);
                        class_243 point = hand.method_1031(Math.cos(angle) * radius,
                                0.02D + Math.sin(angle) * radius, Math.sin(angle * 0.7D) * radius);
                        // Active alpha rises from 0.24 to 0.76 with charge; idle alpha grows with
                        // linkStage. Mote 0 keeps full alpha, while the others fade in and out
                        // through sin(cycle·π).
                        float alpha = (float) ((state.active() ? 0.24D + 0.52D * charge
                                : 0.08D + 0.035D * state.linkStage()) * (i == 0 ? 1.0D : Math.sin(cycle * Math.PI)));
                        // Mote 0 is the larger centre mote, growing from 0.15 to 0.22 with charge.
                        billboard(motes, matrices, rotation, point, i == 0 ? 0.15D + 0.07D * charge : 0.085D,
                                0.12D, 0.0D, 0, 0xE5F0CE, alpha);
                    }
                    // Presences appear only for an active, non-sneaking communion from age 4,
                    // where projection's fade-in begins.
                    if (!state.active() || state.sneaking() || age < 4.0D) continue;
                    for (int index = 0; index < ShamanCommunionPolicy.PRESENCES.size(); index++) {
                        // Bit index of visibleMask selects which presences are shown; bits of
                        // availableMask and linkedMask are read the same way below.
                        if ((state.visibleMask() & (1 << index)) == 0) continue;
                        // The batch may refuse further projections, in which case this presence is
                        // silently skipped.
                        if (!ShamanSpiritRenderBatch.admitProjection(local)) continue;
                        class_243 center = ShamanCommunionPolicy.presencePosition(state.origin(),
                                state.baseYaw(), index, state.presentationOrder());
                        String presenceId = ShamanCommunionPolicy.PRESENCES.get(index).id();
                        boolean selected = presenceId.equals(state.selectedTypeId());
                        ShamanCommunionVisuals.Projection presence = ShamanCommunionVisuals.projection(age,
                                selected, (state.availableMask() & (1 << index)) != 0,
                                (state.linkedMask() & (1 << index)) != 0, state.linkStage());
                        // Offsetting age by 13 ticks per index keeps the presences' animations out
                        // of step.
                        renderPresence(matrices, center, state.origin(), presenceId, (float) age + index * 13F,
                                presence, ShamanSpiritDetailLod.opacity(center.method_1025(cameraPosition)));
                        // Only the selected presence gets an inscription, and only when both
                        // client conditions hold.
                        if (local && selected && !client.field_1690.field_1842 && client.field_1755 == null) {
                            selectedInscription(client, matrices, rotation, center, state, index);
                        }
                    }
                }
            } finally {
                // Nested finally blocks let each cleanup step run even if an earlier one throws,
                // so the push at the start is always popped.
                try {
                    ShamanSpiritRenderBatch.flush();
                } finally {
                    try {
                        LETTERS.method_22993();
                    } finally {
                        matrices.method_22909();
                    }
                }
            }
        });
    }

    private static void renderPresence(class_4587 matrices, class_243 center, class_243 origin, String type, float age,
                                       ShamanCommunionVisuals.Projection presence, float detailOpacity) {
        // Projections below 0.003 opacity are skipped, which covers the zero projection for
        // invalid ages.
        if (presence.opacity() < 0.003F) return;
        // Assumes the id was registered; an unknown id would leave model null.
        ShamanSpiritModel model = MODELS.get(type);
        model.setDetailOpacity(detailOpacity);
        model.animate(age, presence.energy(), 0.0F, "IDLE", 0.0F);
        class_243 anchor = ShamanCommunionVisuals.anchor(center);
        class_243 towardOwner = origin.method_1020(center);
        // Yaw turns the model to face the owner's origin. Example: origin straight along +Z from
        // the centre gives dx 0, dz positive, yaw 0, so the applied rotation is 180 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-towardOwner.field_1352, towardOwner.field_1350));
        matrices.method_22903();
        try {
            matrices.method_22904(anchor.field_1352, anchor.field_1351, anchor.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
            float size = 1.1F;
            // Negative X and Y scale mirror those axes, at 1.1 times model size.
            matrices.method_22905(-size, -size, size);
            // 0xF000F0 is the packed maximum light value, so presences render fully lit regardless
            // of surroundings.
            model.renderMaterials(matrices, ShamanSpiritRenderBatch.materialVertices(), 0xF000F0,
                    presence.opacity());
            model.renderEnergy(matrices, ShamanSpiritRenderBatch.vertices(), 0xF000F0, presence.opacity(),
                    presence.coreOpacity(), presence.glow());
        } finally {
            matrices.method_22909();
        }
    }

    private static void selectedInscription(class_310 client, class_4587 matrices, Quaternionf rotation,
                                            class_243 center, ShamanCommunionPayload state, int index) {
        // Without details for this communion's start tick, the status falls back to a release
        // prompt.
        ShamanCommunionDetailsPayload details = ShamanCommunionClient.details(state.startedTick());
        String name = ShamanCommunionVisuals.name(index);
        String status = details == null ? "Relâchez pour appeler"
                : ShamanInvocationPresentation.availability(details.snapshot(),
                ShamanCommunionPolicy.PRESENCES.get(index).id(), details.ritualBusy());
        matrices.method_22903();
        try {
            // Text sits 1.01 above the presence centre and is turned by the camera rotation to
            // face the viewer.
            matrices.method_22904(center.field_1352, center.field_1351 + 1.010D, center.field_1350);
            matrices.method_22907(rotation);
            // Scales font units to world units, mirroring X and Y so glyphs read the right way up.
            matrices.method_22905(-0.0125F, -0.0125F, 0.0125F);
            class_327 font = client.field_1772;
            // Half the text width centres each line; the palette colour is made opaque, and the
            // status line sits 11 font units lower.
            font.method_27521(name, -font.method_1727(name) / 2.0F, 0.0F, 0xFF000000 | ShamanCommunionVisuals.color(index),
                    true, matrices.method_23760().method_23761(), LETTERS,
                    class_327.class_6415.field_33993, 0, 0xF000F0);
            font.method_27521(status, -font.method_1727(status) / 2.0F, 11.0F, 0xFFF1EBD9, true,
                    matrices.method_23760().method_23761(), LETTERS, class_327.class_6415.field_33993,
                    0, 0xF000F0);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Builds a camera-facing quad: the r and u half-extents lie in the camera plane, rotated by
     * turn. The sprite index picks a 64-pixel cell in a 4×4 grid of a 256-pixel texture, inset
     * half a pixel. Example: sprite 5 is column 1, row 1, so u0 = 64.5/256.
     */
    private static void billboard(class_4588 out, class_4587 matrices,
                                  Quaternionf camera, class_243 point, double width, double height, double turn,
                                  int sprite, int color, float alpha) {
        Vector3f r = new Vector3f((float) (Math.cos(turn) * width * 0.5D),
                (float) (Math.sin(turn) * width * 0.5D), 0.0F).rotate(camera);
        Vector3f u = new Vector3f((float) (-Math.sin(turn) * height * 0.5D),
                (float) (Math.cos(turn) * height * 0.5D), 0.0F).rotate(camera);
        Vector3f normal = new Vector3f(0.0F, 0.0F, 1.0F).rotate(camera);
        float u0 = (sprite % 4 * 64 + 0.5F) / 256.0F;
        float u1 = (sprite % 4 * 64 + 63.5F) / 256.0F;
        float v0 = (sprite / 4 * 64 + 0.5F) / 256.0F;
        float v1 = (sprite / 4 * 64 + 63.5F) / 256.0F;
        // Corners go bottom-left, bottom-right, top-right, top-left, all with the same colour and
        // normal.
        vertex(out, matrices, point.method_1031(-r.x - u.x, -r.y - u.y, -r.z - u.z), u0, v1, color, alpha, normal);
        vertex(out, matrices, point.method_1031(r.x - u.x, r.y - u.y, r.z - u.z), u1, v1, color, alpha, normal);
        vertex(out, matrices, point.method_1031(r.x + u.x, r.y + u.y, r.z + u.z), u1, v0, color, alpha, normal);
        vertex(out, matrices, point.method_1031(-r.x + u.x, -r.y + u.y, -r.z + u.z), u0, v0, color, alpha, normal);
    }

    private static void vertex(class_4588 out, class_4587 matrices, class_243 point,
                               float u, float v, int rgb, float alpha, Vector3f normal) {
        class_4587.class_4665 pose = matrices.method_23760();
        // Alpha is clamped to 0–242, so motes never become fully opaque; light is full bright with
        // the default overlay.
        out.method_22918(pose.method_23761(), (float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
                .method_1336(rgb >>> 16 & 0xFF, rgb >>> 8 & 0xFF, rgb & 0xFF,
                        Math.max(0, Math.min(242, (int) (alpha * 255.0F))))
                .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(0xF000F0)
                .method_23763(pose.method_23762(), normal.x, normal.y, normal.z).method_1344();
    }

}
