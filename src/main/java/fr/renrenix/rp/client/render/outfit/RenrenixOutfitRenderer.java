/*
 * Draws meshes loaded by OutfitMeshLoader in two ways: as worn armor through Fabric's
 * ArmorRenderer, and as items through BuiltinItemRendererRegistry. register() wires both for every
 * OUTFIT_ITEMS entry, along with the mesh reload listener. Worn rendering resolves a mesh per
 * entity. For each catalog part of the piece, it copies the matching contextModel part transform,
 * or a computed cape pose, onto the stack and emits part-local triangles. Item rendering centers
 * and scales the whole piece by its global bounds and offsets triangles by each part's pivot. Both
 * paths end in writeVertex. The shared INSTANCE reuses three scratch pose objects, which each cape
 * render overwrites.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.outfit.OutfitArmorItem;
import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders outfit meshes both as worn armor and as items. */
public final class RenrenixOutfitRenderer implements ArmorRenderer {
    /** Minecraft model units: pixels / 16. */
    private static final float MODEL_UNIT = 1.0f / 16.0f;
    /**
     * Converts the cape pose's degree angles into the radians that rotationXYZ expects.
     */
    private static final float DEGREES_TO_RADIANS = (float) Math.PI / 180.0f;
    /**
     * 6 pixels, which is 0.375 blocks once multiplied by MODEL_UNIT.
     */
    private static final float LOWER_LEG_PIVOT_PIXELS = 6.0f;
    private static final RenrenixOutfitRenderer INSTANCE = new RenrenixOutfitRenderer();
    /**
     * Scratch state reused by applyRigidCapePose on every call. Values are only meaningful within
     * one such call.
     */
    private final OutfitClothMotion.Pose sampledCapePose = new OutfitClothMotion.Pose();
    private final OutfitRigidCapeMotion.Pose rigidCapePose = new OutfitRigidCapeMotion.Pose();
    private final Quaternionf rigidCapeRotation = new Quaternionf();

    private RenrenixOutfitRenderer() {
    }

    public static void register() {
        OutfitMeshLoader.registerReloadListener();
        // The same array feeds both the armor registration and the per-item builtin renderer
        // registration below.
        OutfitArmorItem[] items = ModItems.OUTFIT_ITEMS.toArray(OutfitArmorItem[]::new);
        ArmorRenderer.register(INSTANCE, items);
        for (OutfitArmorItem item : items) registerItem(item);
    }

    private static void registerItem(OutfitArmorItem item) {
        // The lambda captures the item, so renderItem gets the outfit definition without
        // inspecting the stack's item.
        BuiltinItemRendererRegistry.INSTANCE.register(item, (stack, mode, matrices, vertexConsumers, light, overlay) ->
            renderItem(item, stack, mode, matrices, vertexConsumers, light, overlay));
    }

    @Override
    public void render(class_4587 matrices, class_4597 vertexConsumers, class_1799 stack,
                       class_1309 entity, class_1304 slot, int light, class_572<class_1309> contextModel) {
        // Draws nothing unless the stack holds an OutfitArmorItem whose piece slot equals the slot
        // being rendered.
        if (!(stack.method_7909() instanceof OutfitArmorItem item) || item.outfitPiece().slot() != slot) {
            return;
        }
        // If no visual resolves for this item and entity, nothing is drawn.
        ResolvedOutfitVisual.resolve(item, entity).ifPresent(visual -> renderWorn(
            visual.mesh(), item.outfitSet(), item.outfitPiece(), entity, stack, contextModel,
            matrices, vertexConsumers, light));
    }

    private void renderWorn(OutfitMesh mesh,
                            OutfitCatalog.SetDefinition set,
                            OutfitCatalog.PieceDefinition piece,
                            class_1309 entity,
                            class_1799 stack,
                            class_572<class_1309> contextModel,
                            class_4587 matrices,
                            class_4597 vertexConsumers,
                            int light) {
        // The cape is treated as animated only when the piece lists CAPE and the mesh actually
        // contains that part.
        boolean animatedCape = piece.parts().contains(OutfitCatalog.Part.CAPE)
            && mesh.hasPart(OutfitCatalog.Part.CAPE);
        // hidesLocalCapeInFirstPerson runs only when the cape is animated, because of the
        // short-circuit.
        boolean suppressCapeInFirstPerson = animatedCape && hidesLocalCapeInFirstPerson(entity);
        for (OutfitCatalog.Part part : piece.parts()) {
            // Each part gets its own push. Every path, including both continues, pops exactly once
            // before the next part.
            matrices.method_22903();
            if (part == OutfitCatalog.Part.CAPE) {
                if (suppressCapeInFirstPerson) {
                    matrices.method_22909();
                    continue;
                }
                // The cape starts from the field_3391 part transform; the rigid cape offsets are
                // then layered on top.
                contextModel.field_3391.method_22703(matrices);
                applyRigidCapePose(set.clothProfile(), entity, contextModel, matrices);
            } else if (!applyPartPose(contextModel, part, matrices)) {
                matrices.method_22909();
                continue;
            }
            for (OutfitMesh.Batch batch : mesh.batches(part)) {
                class_4588 consumer = class_918.method_27952(
                    vertexConsumers, renderLayer(batch), false, stack.method_7958());
                // Meshes are in pixels. MODEL_UNIT scales them to model units, and
                // wornSurfaceOffsetPixels pushes each vertex outward along its normal first.
                emitLocal(batch.triangles(), batch.material(), matrices.method_23760(), consumer,
                    light, class_4608.field_21444, MODEL_UNIT, piece.wornSurfaceOffsetPixels(),
                    batch.doubleSided());
            }
            matrices.method_22909();
        }
    }

    private void applyRigidCapePose(OutfitCatalog.ClothProfile profile,
                                    class_1309 entity,
                                    class_572<class_1309> contextModel,
                                    class_4587 matrices) {
        // Reset first, so non-player entities compose from default values plus the leg pitches set
        // below.
        sampledCapePose.reset();
        if (entity instanceof class_742 player) {
            OutfitClothMotion.sample(profile, player,
                class_310.method_1551().method_1488(), sampledCapePose);
        }
        // Leg pitches are taken relative to the body: for example, a leg at 0.5 with the body at
        // 0.1 gives 0.4.
        sampledCapePose.setLegPitches(
            contextModel.field_3397.field_3654 - contextModel.field_3391.field_3654,
            contextModel.field_3392.field_3654 - contextModel.field_3391.field_3654);
        OutfitRigidCapeMotion.compose(profile, sampledCapePose, rigidCapePose);
        // A rest pose leaves the stack at the body transform with no extra offset.
        if (rigidCapePose.isRest()) return;
        // Lift is subtracted on Y and rear clearance added on Z: a 2-pixel lift moves -0.125.
        matrices.method_46416(0.0f, -rigidCapePose.liftPixels() * MODEL_UNIT,
            rigidCapePose.rearClearancePixels() * MODEL_UNIT);
        // rotationXYZ replaces the quaternion's previous contents, so the reused field carries no
        // state between calls.
        rigidCapeRotation.rotationXYZ(rigidCapePose.pitchDegrees() * DEGREES_TO_RADIANS,
            rigidCapePose.yawDegrees() * DEGREES_TO_RADIANS,
            rigidCapePose.rollDegrees() * DEGREES_TO_RADIANS);
        matrices.method_22907(rigidCapeRotation);
        // Only the Z depth is stretched; X and Y keep the body part's scale.
        matrices.method_22905(1.0f, 1.0f, rigidCapePose.depthClearanceScale());
    }

    private static boolean hidesLocalCapeInFirstPerson(class_1309 entity) {
        class_310 client = class_310.method_1551();
        // True only when client.field_1755 is null, field_1690 exists and passes the perspective
        // check, and the entity is client.field_1724 itself.
        return client.field_1755 == null
            && client.field_1690 != null
            && client.field_1690.method_31044().method_31034()
            && entity == client.field_1724;
    }

    private static class_630 modelPart(class_572<class_1309> model, OutfitCatalog.Part part) {
        // CAPE and STATIC have no model part and throw. renderWorn sends CAPE down its own branch
        // before calling applyPartPose.
        return switch (part) {
            case HEAD -> model.field_3398;
            case BODY -> model.field_3391;
            case LEFT_ARM -> model.field_27433;
            case RIGHT_ARM -> model.field_3401;
            case LEFT_LEG, LEFT_BOOT -> model.field_3397;
            case RIGHT_LEG, RIGHT_BOOT -> model.field_3392;
            case CAPE, STATIC -> throw new IllegalArgumentException(
                part + " uses a dedicated outfit transform");
        };
    }

    private static boolean applyPartPose(class_572<class_1309> model,
                                         OutfitCatalog.Part part,
                                         class_4587 matrices) {
        class_630 animatedPart = modelPart(model, part);
        // The part is skipped when its field_3665 flag is false or its field_38456 flag is true;
        // the same test is applied to the child below.
        if (!animatedPart.field_3665 || animatedPart.field_38456) return false;
        animatedPart.method_22703(matrices);
        // Only boots whose leg has an renrenix_lower_leg child get the extra lower-leg transform;
        // everything else keeps the leg transform.
        if ((part != OutfitCatalog.Part.LEFT_BOOT && part != OutfitCatalog.Part.RIGHT_BOOT)
            || !animatedPart.method_41919("renrenix_lower_leg")) {
            return true;
        }
        class_630 lowerLeg = animatedPart.method_32086("renrenix_lower_leg");
        if (!lowerLeg.field_3665 || lowerLeg.field_38456) return false;
        lowerLeg.method_22703(matrices);
        // Shift back by the lower-leg pivot so the boot mesh keeps its upper-leg coordinates.
        matrices.method_46416(0.0f, -LOWER_LEG_PIVOT_PIXELS * MODEL_UNIT, 0.0f);
        return true;
    }

    private static void renderItem(OutfitArmorItem item, class_1799 stack, class_811 mode,
                                   class_4587 matrices, class_4597 vertexConsumers,
                                   int light, int overlay) {
        // Item rendering always uses the set's default mesh, never a per-entity visual. A missing
        // mesh draws nothing.
        OutfitMeshLoader.get(item.outfitSet().defaultMesh()).ifPresent(mesh -> {
            List<OutfitCatalog.Part> parts = item.outfitPiece().parts();
            OutfitMesh.Bounds bounds = mesh.globalBounds(parts);
            // Empty or zero-extent bounds return early, which avoids dividing by zero when
            // computing the scale below.
            if (bounds.isEmpty() || bounds.maximumExtent() <= 0.0f) return;

            matrices.method_22903();
            // Moves the origin to the center of the unit item block.
            matrices.method_22904(0.5, 0.5, 0.5);
            if (mode == class_811.field_4317) {
                // Turn the model around to face the viewer in GUI slots.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
            }
            float targetFill = iconFill(item.outfitPiece().iconPresentation(), mode);
            // Example: a fill of 0.8 over an extent of 16 gives a scale of 0.05, so the largest
            // side spans 0.8 of the block.
            float scale = targetFill / bounds.maximumExtent();
            // Flip the mesh's Y-up axis into the Y-down item space.
            matrices.method_22905(scale, -scale, scale);
            // Applied after scaling, so it is in mesh units and places the bounds' center at the
            // origin.
            matrices.method_46416(-bounds.centerX(), -bounds.centerY(), -bounds.centerZ());

            for (OutfitCatalog.Part part : parts) {
                for (OutfitMesh.Batch batch : mesh.batches(part)) {
                    class_4588 consumer = class_918.method_27952(
                        vertexConsumers, renderLayer(batch), false, stack.method_7958());
                    // Each part's pivot offset is added to its vertices, moving part-local
                    // geometry into the shared space measured by globalBounds.
                    emitGlobal(batch.triangles(), batch.material(), part, matrices.method_23760(), consumer,
                        light, overlay, batch.doubleSided());
                }
            }
            matrices.method_22909();
        });
    }

    private static void emitLocal(List<OutfitMesh.Triangle> triangles, OutfitMesh.Material material,
                                  class_4587.class_4665 entry, class_4588 consumer, int light, int overlay,
                                  float scale, float normalOffsetPixels, boolean doubleSided) {
        for (OutfitMesh.Triangle triangle : triangles) {
            // Double-sided batches get a second pass with reversed winding and flipped normals.
            emitTriangle(entry, consumer, triangle.first(), triangle.second(), triangle.third(),
                0.0f, 0.0f, 0.0f, scale, normalOffsetPixels, material, light, overlay, 1.0f);
            if (doubleSided) {
                emitTriangle(entry, consumer, triangle.first(), triangle.third(), triangle.second(),
                    0.0f, 0.0f, 0.0f, scale, normalOffsetPixels, material, light, overlay, -1.0f);
            }
        }
    }

    private static void emitGlobal(List<OutfitMesh.Triangle> triangles, OutfitMesh.Material material,
                                   OutfitCatalog.Part part, class_4587.class_4665 entry,
                                   class_4588 consumer, int light, int overlay, boolean doubleSided) {
        for (OutfitMesh.Triangle triangle : triangles) {
            // The item transform mirrors Y, so the front pass uses reversed winding here.
            emitTriangle(entry, consumer, triangle.first(), triangle.third(), triangle.second(),
                part.pivotX(), part.pivotY(), part.pivotZ(), 1.0f, 0.0f, material, light, overlay, -1.0f);
            if (doubleSided) {
                emitTriangle(entry, consumer, triangle.first(), triangle.second(), triangle.third(),
                    part.pivotX(), part.pivotY(), part.pivotZ(), 1.0f, 0.0f, material, light, overlay, 1.0f);
            }
        }
    }

    private static void emitTriangle(class_4587.class_4665 entry, class_4588 consumer,
                                     OutfitMesh.Vertex first, OutfitMesh.Vertex second, OutfitMesh.Vertex third,
                                     float offsetX, float offsetY, float offsetZ, float scale,
                                     float normalOffsetPixels, OutfitMesh.Material material,
                                     int light, int overlay, float shadingNormalSign) {
        // Called by both emit paths; each triangle becomes four vertex calls in total.
        vertex(entry, consumer, first, offsetX, offsetY, offsetZ, scale, normalOffsetPixels,
            material, light, overlay, shadingNormalSign);
        vertex(entry, consumer, second, offsetX, offsetY, offsetZ, scale, normalOffsetPixels,
            material, light, overlay, shadingNormalSign);
        vertex(entry, consumer, third, offsetX, offsetY, offsetZ, scale, normalOffsetPixels,
            material, light, overlay, shadingNormalSign);
        // Repeat the last vertex so the triangle is emitted as a degenerate quad.
        vertex(entry, consumer, third, offsetX, offsetY, offsetZ, scale, normalOffsetPixels,
            material, light, overlay, shadingNormalSign);
    }

    private static float iconFill(OutfitCatalog.IconPresentation presentation, class_811 mode) {
        return switch (mode) {
            // Modes without their own case fall back to guiFill.
            case field_4317 -> presentation.guiFill();
            case field_4319 -> presentation.fixedFill();
            case field_4318 -> presentation.groundFill();
            case field_4321, field_4322,
                field_4323, field_4320 -> presentation.handFill();
            default -> presentation.guiFill();
        };
    }

    private static class_1921 renderLayer(OutfitMesh.Batch batch) {
        class_2960 texture = batch.material().texture();
        // An exhaustive switch over the three render types; each one builds a class_1921 layer
        // from the batch's texture.
        return switch (batch.renderType()) {
            case OPAQUE -> class_1921.method_23572(texture);
            case CUTOUT -> class_1921.method_23576(texture);
            case TRANSLUCENT -> class_1921.method_23689(texture);
        };
    }

    private static void vertex(class_4587.class_4665 entry, class_4588 consumer,
                               OutfitMesh.Vertex vertex, float offsetX, float offsetY, float offsetZ,
                               float scale, float normalOffsetPixels, OutfitMesh.Material material,
                               int light, int overlay, float shadingNormalSign) {
        writeVertex(entry, consumer, vertex.x() + offsetX, vertex.y() + offsetY, vertex.z() + offsetZ,
            vertex.u(), vertex.v(), vertex.normalX(), vertex.normalY(), vertex.normalZ(),
            scale, normalOffsetPixels, material, light, overlay, shadingNormalSign);
    }

    private static void writeVertex(class_4587.class_4665 entry, class_4588 consumer,
                                    float x, float y, float z, float u, float v,
                                    float normalX, float normalY, float normalZ, float scale,
                                    float normalOffsetPixels, OutfitMesh.Material material,
                                    int light, int overlay, float shadingNormalSign) {
        Matrix4f position = entry.method_23761();
        Matrix3f normal = entry.method_23762();
        // The normal offset is added before scaling: x = 3, normalX = 1, offset 0.5, scale 1/16
        // gives 3.5 / 16 = 0.21875. The position uses the unsigned normal, and only the shading
        // normal is flipped.
        consumer.method_22918(position, (x + normalX * normalOffsetPixels) * scale,
                (y + normalY * normalOffsetPixels) * scale, (z + normalZ * normalOffsetPixels) * scale)
            .method_1336(colorChannel(material.red()), colorChannel(material.green()),
                colorChannel(material.blue()), colorChannel(material.alpha()))
            .method_22913(u, v)
            .method_22922(overlay)
            .method_22916(light)
            .method_23763(normal, normalX * shadingNormalSign, normalY * shadingNormalSign,
                normalZ * shadingNormalSign)
            .method_1344();
    }

    private static int colorChannel(float channel) {
        // Maps 0..1 onto 0..255 with rounding: 0.5 gives 127.5, which rounds to 128. No clamping
        // is applied.
        return Math.round(channel * 255.0f);
    }
}
