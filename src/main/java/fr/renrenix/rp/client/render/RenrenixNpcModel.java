/*
 * Provides the NPC entity model, which extends the standard biped-style model class and adds named
 * poses on top of its animation. Before the first per-frame hook runs the parent code,
 * resetAnimationFrame restores the parts through NpcAnimationFrameReset, so values from the
 * previous frame do not carry over. The second hook first lets the parent compute angles and then
 * overwrites chosen part values by pose name. syncWearableLayers then copies those results onto
 * the outer layer parts.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.entity.RenrenixNpcEntity;

import net.minecraft.class_591;
import net.minecraft.class_630;

public class RenrenixNpcModel extends class_591<RenrenixNpcEntity> {
    /**
     * Kept because the parent receives root only in its constructor, and the reset helper needs
     * the same root part.
     */
    private final class_630 animationRoot;

    public RenrenixNpcModel(class_630 root, boolean thinArms) {
        super(root, thinArms);
        animationRoot = root;
    }

    @Override
    public void method_17086(
            RenrenixNpcEntity entity,
            float limbAngle,
            float limbDistance,
            float tickDelta
    ) {
        // The reset has to come before the parent call so the parent starts each frame from the
        // reset values.
        resetAnimationFrame();
        super.method_17086(entity, limbAngle, limbDistance, tickDelta);
    }

    void resetAnimationFrame() {
        NpcAnimationFrameReset.reset(this, animationRoot);
    }

    @Override
    public void method_17087(
            RenrenixNpcEntity entity,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        super.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        // Runs after the parent's angle setup so the authored values replace what it just
        // computed.
        applyAuthoredPose(entity.getNpcPose());
    }

    void applyAuthoredPose(String pose) {
        // A null or unknown pose matches no branch, because "accueil".equals(null) is false, and
        // then only the layer sync runs.
        if ("accueil".equals(pose)) {
            field_3401.field_3654 = -1.15f;
            field_3401.field_3675 = -0.45f;
            field_3401.field_3674 = 0.35f;
            field_27433.field_3654 = -0.18f;
        } else if ("garde".equals(pose)) {
            // The guard pose mirrors the two parts: the same field_3654 on both, with opposite
            // signs on field_3675 (0.38 and -0.38) and on field_3674.
            field_3401.field_3654 = -0.85f;
            field_27433.field_3654 = -0.85f;
            field_3401.field_3675 = 0.38f;
            field_27433.field_3675 = -0.38f;
            field_3401.field_3674 = -0.18f;
            field_27433.field_3674 = 0.18f;
        } else if ("marchand".equals(pose)) {
            field_3401.field_3654 = -0.95f;
            field_27433.field_3654 = -0.95f;
            field_3401.field_3675 = -0.18f;
            field_27433.field_3675 = 0.18f;
            field_3401.field_3674 = 0.08f;
            field_27433.field_3674 = -0.08f;
        } else if ("scribe".equals(pose)) {
            field_3401.field_3654 = -1.1f;
            field_3401.field_3675 = -0.25f;
            field_3401.field_3674 = 0.1f;
            field_27433.field_3654 = -0.55f;
            field_27433.field_3675 = 0.18f;
        } else if ("assis".equals(pose)) {
            field_3392.field_3654 = -1.42f;
            field_3397.field_3654 = -1.42f;
            field_3392.field_3675 = 0.18f;
            field_3397.field_3675 = -0.18f;
            field_3401.field_3654 = -0.45f;
            field_27433.field_3654 = -0.45f;
        } else if ("cadavre".equals(pose)) {
            field_3398.field_3654 = 0.0f;
            field_3398.field_3675 = 0.0f;
            // field_3398 is zeroed first, then copied onto field_3394 with method_17138, so both
            // parts end up with the same cleared values.
            field_3394.method_17138(field_3398);
            field_3401.field_3654 = 0.22f;
            field_27433.field_3654 = -0.18f;
            field_3401.field_3674 = 0.18f;
            field_27433.field_3674 = -0.12f;
            field_3392.field_3654 = 0.12f;
            field_3397.field_3654 = -0.08f;
            field_3392.field_3674 = 0.08f;
            field_3397.field_3674 = -0.12f;
        }
        // Called for every pose, including unmatched ones, so the outer layers always follow the
        // final part values of this frame.
        syncWearableLayers();
    }

    // Copies limb transforms onto the outer (sleeve, pants, jacket) layers.
    private void syncWearableLayers() {
        // Must run after all pose assignments, or the outer layers would keep the values computed
        // before the pose was applied.
        field_3486.method_17138(field_3401);
        field_3484.method_17138(field_27433);
        field_3479.method_17138(field_3392);
        field_3482.method_17138(field_3397);
        field_3483.method_17138(field_3391);
    }
}
