/*
 * Hides parts of a player model that the player's outfit covers, for the length of one model draw.
 * The HEAD injection stores the entity being rendered in a field, because the redirected model
 * render call does not receive it. The redirect reads that field, works out coverage through
 * OutfitCoverageMask, snapshots every flag it may change, hides parts, draws, and restores the
 * flags in a finally block. The RETURN injection clears the field. Non-player entities,
 * non-class_572 models and players with empty coverage are drawn without any change.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.outfit.OutfitCoverageMask;
import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides skin parts covered by the player's outfit while the model renders,
 * then restores their previous visibility.
 */
@Mixin(class_922.class)
public abstract class LivingEntityRendererOutfitCoverageMixin {
    /**
     * Valid only between the HEAD and RETURN of one render call; the redirect relies on it being
     * set by HEAD first.
     */
    @Unique private class_1309 renrenixRp$currentRenderedEntity;

    @Inject(
            method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("HEAD"),
            require = 1
    )
    private void renrenixRp$captureRenderedEntity(class_1309 entity, float yaw, float tickDelta,
                                                   class_4587 matrices,
                                                   class_4597 consumers,
                                                   int light,
                                                   CallbackInfo ci) {
        renrenixRp$currentRenderedEntity = entity;
    }

    @Redirect(
            method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/entity/model/EntityModel;render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;IIFFFF)V"
            ),
            require = 1
    )
    private void renrenixRp$renderWithOutfitCoverage(class_583<?> model,
                                                      class_4587 matrices,
                                                      class_4588 vertices,
                                                      int light,
                                                      int overlay,
                                                      float red,
                                                      float green,
                                                      float blue,
                                                      float alpha) {
        class_1309 entity = renrenixRp$currentRenderedEntity;
        // Non-player entities and models that are not class_572 are drawn with the original
        // arguments and no flag changes.
        if (!(entity instanceof class_1657 player) || !(model instanceof class_572<?> biped)) {
            model.method_2828(matrices, vertices, light, overlay, red, green, blue, alpha);
            return;
        }

        OutfitCoverageMask.Coverage coverage = OutfitCoverageMask.forPlayer(player);
        // Empty coverage skips the snapshot and all flag writes.
        if (coverage.isEmpty()) {
            model.method_2828(matrices, vertices, light, overlay, red, green, blue, alpha);
            return;
        }

        // Base coverage applies to the main head, body, arm and leg parts; suppressedOuter applies
        // only to the class_591 outer leg layers.
        Set<OutfitCatalog.Part> baseCovered = coverage.baseCoveredParts();
        Set<OutfitCatalog.Part> suppressedOuter = coverage.suppressedOuterParts();
        // The snapshot is taken before any flag is written, so restore brings back whatever values
        // were there before, whoever set them.
        VisibilitySnapshot snapshot = VisibilitySnapshot.capture(biped);
        try {
            // Head, body and arms are hidden by clearing field_3665, which the snapshot records
            // for each of them.
            hideIfCovered(biped.field_3398, baseCovered, OutfitCatalog.Part.HEAD);
            hideIfCovered(biped.field_3391, baseCovered, OutfitCatalog.Part.BODY);
            hideIfCovered(biped.field_27433, baseCovered, OutfitCatalog.Part.LEFT_ARM);
            hideIfCovered(biped.field_3401, baseCovered, OutfitCatalog.Part.RIGHT_ARM);
            // Legs set field_38456 and keep field_3665, unlike the head, body and arms. Boot
            // coverage is applied afterwards and touches only the renrenix_lower_leg child.
            hideCuboidsIfCovered(biped.field_3397, baseCovered, OutfitCatalog.Part.LEFT_LEG);
            hideCuboidsIfCovered(biped.field_3392, baseCovered, OutfitCatalog.Part.RIGHT_LEG);
            // Boot coverage runs after the leg calls and only touches the renrenix_lower_leg
            // child, so covering boots alone leaves the upper leg drawn.
            hideLowerIfCovered(biped.field_3397, baseCovered, OutfitCatalog.Part.LEFT_BOOT);
            hideLowerIfCovered(biped.field_3392, baseCovered, OutfitCatalog.Part.RIGHT_BOOT);

            // Only class_591 models have the outer leg layers, so other class_572 models skip this
            // block.
            if (biped instanceof class_591<?> playerModel) {
                hideCuboidsIfCovered(playerModel.field_3482, suppressedOuter, OutfitCatalog.Part.LEFT_LEG);
                hideCuboidsIfCovered(playerModel.field_3479, suppressedOuter, OutfitCatalog.Part.RIGHT_LEG);
                hideLowerIfCovered(playerModel.field_3482, suppressedOuter, OutfitCatalog.Part.LEFT_BOOT);
                hideLowerIfCovered(playerModel.field_3479, suppressedOuter, OutfitCatalog.Part.RIGHT_BOOT);
            }

            // The model is drawn once, with all coverage flags in place.
            model.method_2828(matrices, vertices, light, overlay, red, green, blue, alpha);
        } finally {
            // Runs even if the draw throws, so a model shared between entities never keeps parts
            // hidden for the next one drawn.
            snapshot.restore(biped);
        }
    }

    @Inject(
            method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("RETURN"),
            require = 1
    )
    private void renrenixRp$releaseRenderedEntity(class_1309 entity, float yaw, float tickDelta,
                                                   class_4587 matrices,
                                                   class_4597 consumers,
                                                   int light,
                                                   CallbackInfo ci) {
        // Cleared so the field holds no entity once render returns.
        renrenixRp$currentRenderedEntity = null;
    }

    /**
     * Only ever sets field_3665 to false, so an uncovered part keeps its current flag instead of
     * being forced visible.
     */
    @Unique
    private static void hideIfCovered(class_630 part, Set<OutfitCatalog.Part> covered,
                                      OutfitCatalog.Part skinPart) {
        if (covered.contains(skinPart)) part.field_3665 = false;
    }

    /**
     * Only ever sets field_38456 to true and never clears it; restore undoes the change.
     */
    @Unique
    private static void hideCuboidsIfCovered(class_630 part, Set<OutfitCatalog.Part> covered,
                                             OutfitCatalog.Part skinPart) {
        if (covered.contains(skinPart)) part.field_38456 = true;
    }

    @Unique
    private static void hideLowerIfCovered(class_630 upperPart,
                                           Set<OutfitCatalog.Part> covered,
                                           OutfitCatalog.Part bootPart) {
        // Models without an renrenix_lower_leg child ignore boot coverage.
        if (!covered.contains(bootPart)
                || !upperPart.method_41919("renrenix_lower_leg")) {
            return;
        }
        // The child is looked up by name each time, after method_41919 has confirmed it exists.
        upperPart.method_32086("renrenix_lower_leg").field_3665 = false;
    }

    /**
     * Covers every flag the hide helpers can change: field_3665 on head, body, arms and legs, and
     * field_38456 on both legs and both outer leg layers. It also records field_3665 on each
     * renrenix_lower_leg child.
     */
    private record VisibilitySnapshot(boolean head,
                                      boolean body,
                                      boolean leftArm,
                                      boolean rightArm,
                                      boolean leftLeg,
                                      boolean rightLeg,
                                      boolean leftLegHidden,
                                      boolean rightLegHidden,
                                      boolean leftPantsHidden,
                                      boolean rightPantsHidden,
                                      List<PartVisibility> articulatedChildren) {
        /**
         * Child entries are added in a fixed order: left leg, right leg, then the two outer layers
         * on class_591 models. List.copyOf fixes the list so the snapshot cannot change later. For
         * other models the pants flags default to false, and restore never writes them because it
         * checks the same type.
         */
        private static VisibilitySnapshot capture(class_572<?> model) {
            List<PartVisibility> children = new ArrayList<>();
            captureLowerChild(children, model.field_3397);
            captureLowerChild(children, model.field_3392);

            boolean leftPantsHidden = false;
            boolean rightPantsHidden = false;
            if (model instanceof class_591<?> playerModel) {
                leftPantsHidden = playerModel.field_3482.field_38456;
                rightPantsHidden = playerModel.field_3479.field_38456;
                captureLowerChild(children, playerModel.field_3482);
                captureLowerChild(children, playerModel.field_3479);
            }

            return new VisibilitySnapshot(
                    model.field_3398.field_3665,
                    model.field_3391.field_3665,
                    model.field_27433.field_3665,
                    model.field_3401.field_3665,
                    model.field_3397.field_3665,
                    model.field_3392.field_3665,
                    model.field_3397.field_38456,
                    model.field_3392.field_38456,
                    leftPantsHidden,
                    rightPantsHidden,
                    List.copyOf(children)
            );
        }

        /**
         * Adds an entry only when the renrenix_lower_leg child exists, so the list holds between
         * zero and four entries.
         */
        private static void captureLowerChild(List<PartVisibility> children, class_630 upperPart) {
            if (upperPart.method_41919("renrenix_lower_leg")) {
                class_630 child = upperPart.method_32086("renrenix_lower_leg");
                children.add(new PartVisibility(child, child.field_3665));
            }
        }

        /**
         * Writes back every flag the hide helpers can change, using the same class_591 check as
         * capture.
         */
        private void restore(class_572<?> model) {
            model.field_3398.field_3665 = head;
            model.field_3391.field_3665 = body;
            model.field_27433.field_3665 = leftArm;
            model.field_3401.field_3665 = rightArm;
            model.field_3397.field_3665 = leftLeg;
            model.field_3392.field_3665 = rightLeg;
            model.field_3397.field_38456 = leftLegHidden;
            model.field_3392.field_38456 = rightLegHidden;
            if (model instanceof class_591<?> playerModel) {
                playerModel.field_3482.field_38456 = leftPantsHidden;
                playerModel.field_3479.field_38456 = rightPantsHidden;
            }
            articulatedChildren.forEach(PartVisibility::restore);
        }
    }

    /**
     * Keeps the child part object with its flag, so restore needs no second name lookup.
     */
    private record PartVisibility(class_630 part, boolean visible) {
        private void restore() {
            part.field_3665 = visible;
        }
    }
}
