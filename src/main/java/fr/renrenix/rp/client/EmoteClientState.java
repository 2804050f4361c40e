/*
 * Tracks emote poses on the client and writes them into humanoid models at render time. The local
 * player's emote lives in static fields that start sets and tick clears when input or a blocking
 * condition appears. Changes are reported to the server through EmoteClientNetworking. Other
 * players' emotes arrive through receiveNetworkState into a UUID-keyed map. applyPose and
 * applyCapeTransform look up the entity's pose, sample EmotePoseLibrary at the seconds elapsed
 * since its start, and overwrite part pivots and rotations.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.compat.animation.PlayerAnimatorBendCompatibility;
import fr.renrenix.rp.emote.RenrenixEmote;
import fr.renrenix.rp.emote.EmotePose;
import fr.renrenix.rp.emote.EmotePoseLibrary;
import fr.renrenix.rp.network.EmoteClientNetworking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5498;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7833;

public final class EmoteClientState {
    /**
     * The local emote, where null means none. activePlayer pins it to the UUID that started it, so
     * tick ends it if the local player changes.
     */
    private static RenrenixEmote active;
    private static UUID activePlayer;
    private static long startedNanos;
    /**
     * Remote players' emotes, each paired with the local nanoTime at which it was received; that
     * time serves as the animation start.
     */
    private static final Map<UUID, RemotePose> REMOTE_POSES = new HashMap<>();

    private EmoteClientState() {
    }

    /**
     * Drops every remote pose when client.field_1687 is null. It then ends the local emote,
     * notifying the server, if the player changed or any listed blocking condition holds.
     */
    public static void tick(class_310 client) {
        if (client.field_1687 == null) {
            REMOTE_POSES.clear();
        }

        if (active == null) {
            return;
        }

        class_746 player = client.field_1724;
        if (player == null
                || !player.method_5667().equals(activePlayer)
                || !player.method_5805()
                || player.method_7325()
                || player.method_5681()
                || player.method_6128()
                || player.method_5765()
                || player.method_5715()
                || player.field_6252
                || player.method_6115()
                || player.field_6235 > 0
                || DeathClientState.isDowned()) {
            clear();
            return;
        }

        // While the toast emote runs, this re-forces the field_26664 option on each call, so any
        // other value set meanwhile is undone.
        if (active == RenrenixEmote.TOAST && client.field_1690.method_31044() != class_5498.field_26664) {
            client.field_1690.method_31043(class_5498.field_26664);
        }

        // Input above the 0.01 threshold on either axis, or field_3904 being set, cancels the
        // emote. This check runs after the camera step.
        if (player.field_3913 != null
                && (Math.abs(player.field_3913.field_3905) > 0.01F
                || Math.abs(player.field_3913.field_3907) > 0.01F
                || player.field_3913.field_3904)) {
            clear();
        }
    }

    /**
     * Mirrors the conditions tick cancels on, plus a present client.field_1687 and a false
     * method_5869.
     */
    public static boolean canOpen(class_310 client) {
        class_746 player = client.field_1724;
        return player != null
                && client.field_1687 != null
                && player.method_5805()
                && !player.method_7325()
                && !player.method_5681()
                && !player.method_6128()
                && !player.method_5765()
                && !player.method_5715()
                && !player.field_6252
                && !player.method_6115()
                && player.field_6235 <= 0
                && !player.method_5869()
                && !DeathClientState.isDowned();
    }

    /**
     * Records the start time used for sampling, tells the server, and switches field_1690's option
     * to field_26664 for toast and field_26665 for everything else.
     */
    public static void start(class_310 client, RenrenixEmote emote) {
        if (emote == null || !canOpen(client)) {
            return;
        }

        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }

        long now = System.nanoTime();
        active = emote;
        activePlayer = player.method_5667();
        startedNanos = now;
        EmoteClientNetworking.sendSelection(emote);
        client.field_1690.method_31043(emote == RenrenixEmote.TOAST
                ? class_5498.field_26664
                : class_5498.field_26665);
    }

    public static void clear() {
        clear(true);
    }

    /**
     * The server is notified only when a pose was actually active, so repeated clears send
     * nothing. clear(false) handles stops that come from the server without echoing them back.
     */
    private static void clear(boolean notifyServer) {
        boolean hadActivePose = active != null;
        active = null;
        activePlayer = null;
        startedNanos = 0L;
        if (notifyServer && hadActivePose) {
            EmoteClientNetworking.sendStop();
        }
    }

    public static void receiveNetworkState(UUID playerUuid, int emoteId) {
        class_310 client = class_310.method_1551();
        RenrenixEmote emote = RenrenixEmote.byNetworkId(emoteId);

        // For the local player only a stop is applied. A non-null id is ignored, so local state
        // changes only through start.
        if (client.field_1724 != null && client.field_1724.method_5667().equals(playerUuid)) {
            if (emote == null) {
                clear(false);
            }
            return;
        }

        // A null emote from byNetworkId removes the remote pose. Otherwise each message replaces
        // the entry and restarts its timer at the receive time.
        if (emote == null) {
            REMOTE_POSES.remove(playerUuid);
            return;
        }

        REMOTE_POSES.put(playerUuid, new RemotePose(emote, System.nanoTime()));
    }

    public static RenrenixEmote active() {
        return active;
    }

    public static RenrenixEmote emoteFor(class_1309 entity) {
        PoseSample pose = entity == null ? null : poseFor(entity);
        return pose == null ? null : pose.emote();
    }

    public static boolean ownsRenderedPose(class_1309 entity) {
        return poseForRendering(entity) != null;
    }

    /**
     * Elapsed time is clamped at zero. Unlike the render path, this uses poseFor directly and so
     * skips the entity state checks.
     */
    public static float elapsedSecondsFor(class_1309 entity) {
        PoseSample pose = entity == null ? null : poseFor(entity);
        if (pose == null) {
            return 0.0F;
        }

        return Math.max(0.0F, (System.nanoTime() - pose.startedNanos()) / 1_000_000_000.0F);
    }

    /**
     * Translates the matrices to the waist hinge pivot, converting model units by dividing by 16.
     * It then applies the sampled body rotation so later drawing follows the torso.
     */
    public static void applyCapeTransform(class_4587 matrices, class_1309 entity) {
        PoseSample pose = poseForRendering(entity);
        if (pose == null) {
            return;
        }

        float seconds = (System.nanoTime() - pose.startedNanos()) / 1_000_000_000.0F;
        EmotePose sampled = EmotePoseLibrary.sample(pose.emote(), seconds);
        float pivotY = sampled.modelYOffset() + sampled.hingedUpperBodyPivotY();
        float pivotZ = sampled.hingedUpperBodyPivotZ();
        matrices.method_46416(0.0F, pivotY / 16.0F, pivotZ / 16.0F);
        rotate(matrices, sampled.body());
    }

    /**
     * Lower legs are zeroed before the early return, so entities without a pose keep no stale knee
     * rotation from an earlier frame. Then the axes are reset, third-party bends cleared, the
     * torso hinged and rotations written. Only after that are the player model's extra parts and
     * field_3394 copied from the posed parts.
     */
    public static void applyPose(class_572<?> model, class_1309 entity) {
        resetArticulatedLegState(model);
        PoseSample pose = poseForRendering(entity);
        if (pose == null) {
            return;
        }

        float seconds = (System.nanoTime() - pose.startedNanos()) / 1_000_000_000.0F;
        EmotePose sampled = EmotePoseLibrary.sample(pose.emote(), seconds);

        resetPoseAxes(model, sampled.modelYOffset());
        PlayerAnimatorBendCompatibility.suppressFrameBendSupplier(model);
        clearThirdPartyBends(model);
        anchorInclinedUpperBody(model, sampled);
        apply(model.field_3398, sampled.head());
        apply(model.field_3391, sampled.body());
        apply(model.field_3401, sampled.rightArm());
        apply(model.field_27433, sampled.leftArm());
        apply(model.field_3392, sampled.rightLeg());
        apply(model.field_3397, sampled.leftLeg());
        applyLowerLeg(model.field_3392, sampled.rightLowerLeg());
        applyLowerLeg(model.field_3397, sampled.leftLowerLeg());
        // The extra player parts copy the finished base parts. They then get the lower-leg
        // rotation on their own renrenix_lower_leg child.
        if (model instanceof class_591<?> playerModel) {
            playerModel.field_3486.method_17138(model.field_3401);
            playerModel.field_3484.method_17138(model.field_27433);
            playerModel.field_3479.method_17138(model.field_3392);
            playerModel.field_3482.method_17138(model.field_3397);
            playerModel.field_3483.method_17138(model.field_3391);

            applyLowerLeg(playerModel.field_3479, sampled.rightLowerLeg());
            applyLowerLeg(playerModel.field_3482, sampled.leftLowerLeg());
        }
        model.field_3394.method_17138(model.field_3398);
    }

    private static void clearThirdPartyBends(class_572<?> model) {
        PlayerAnimatorBendCompatibility.clearBend(model.field_3391);
        PlayerAnimatorBendCompatibility.clearBend(model.field_3401);
        PlayerAnimatorBendCompatibility.clearBend(model.field_27433);
        PlayerAnimatorBendCompatibility.clearBend(model.field_3392);
        PlayerAnimatorBendCompatibility.clearBend(model.field_3397);
    }

    /**
     * Copies only lower-leg child transforms, and only where both models have that child.
     */
    public static void copyArticulatedLegState(class_572<?> source, class_572<?> target) {
        copyLowerLeg(source.field_3392, target.field_3392);
        copyLowerLeg(source.field_3397, target.field_3397);
    }

    /**
     * Applies only to poses that hinge at the waist. The body and head pivots move to the hinge
     * point, and the pose recomputes each arm pivot from its shoulder height.
     */
    private static void anchorInclinedUpperBody(class_572<?> model, EmotePose pose) {
        if (!pose.hingeUpperBodyAtWaist()) {
            return;
        }

        float verticalOffset = pose.modelYOffset();
        // These heights are read before the body moves. They come from resetPoseAxes, so removing
        // the offset gives the neutral shoulder height.
        float rightShoulderY = model.field_3401.field_3656 - verticalOffset;
        float leftShoulderY = model.field_27433.field_3656 - verticalOffset;
        float torsoPivotY = verticalOffset + pose.hingedUpperBodyPivotY();
        float torsoPivotZ = pose.hingedUpperBodyPivotZ();

        model.field_3391.field_3656 = torsoPivotY;
        model.field_3391.field_3655 = torsoPivotZ;
        model.field_3398.field_3656 = torsoPivotY;
        model.field_3398.field_3655 = torsoPivotZ;

        model.field_3401.field_3656 = verticalOffset + pose.attachedUpperBodyPivotY(rightShoulderY);
        model.field_3401.field_3655 = pose.attachedUpperBodyPivotZ(rightShoulderY);
        model.field_27433.field_3656 = verticalOffset + pose.attachedUpperBodyPivotY(leftShoulderY);
        model.field_27433.field_3655 = pose.attachedUpperBodyPivotZ(leftShoulderY);
    }

    /**
     * The local player is matched by reference to client.field_1724 and uses the static fields;
     * everyone else is looked up by UUID. Returns null when no emote is recorded.
     */
    private static PoseSample poseFor(class_1309 entity) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == entity) {
            RenrenixEmote local = active();
            return local == null ? null : new PoseSample(local, startedNanos);
        }

        RemotePose remote = REMOTE_POSES.get(entity.method_5667());
        if (remote == null) {
            return null;
        }

        return new PoseSample(remote.emote(), remote.startedNanos());
    }

    /**
     * Hides the pose while the entity fails any of these checks, even though the emote stays
     * recorded.
     */
    private static PoseSample poseForRendering(class_1309 entity) {
        if (entity == null) {
            return null;
        }

        PoseSample pose = poseFor(entity);
        if (pose == null
                || !entity.method_5805()
                || entity.method_5681()
                || entity.method_6128()
                || entity.method_5765()
                || entity.method_5715()) {
            return null;
        }

        return pose;
    }

    /**
     * Overwrites the rotations absolutely, with pitch, yaw and roll going into field_3654,
     * field_3675 and field_3674.
     */
    private static void apply(class_630 part, EmotePose.Part rotation) {
        part.field_3654 = rotation.pitch();
        part.field_3675 = rotation.yaw();
        part.field_3674 = rotation.roll();
    }

    /**
     * Models without the renrenix_lower_leg child are skipped without error.
     */
    private static void applyLowerLeg(class_630 upperLeg, EmotePose.Part rotation) {
        if (upperLeg.method_41919("renrenix_lower_leg")) {
            apply(upperLeg.method_32086("renrenix_lower_leg"), rotation);
        }
    }

    private static void resetArticulatedLegState(class_572<?> model) {
        resetLowerLeg(model.field_3392);
        resetLowerLeg(model.field_3397);
        if (model instanceof class_591<?> playerModel) {
            resetLowerLeg(playerModel.field_3479);
            resetLowerLeg(playerModel.field_3482);
        }
    }

    private static void resetLowerLeg(class_630 upperLeg) {
        if (!upperLeg.method_41919("renrenix_lower_leg")) {
            return;
        }

        class_630 lowerLeg = upperLeg.method_32086("renrenix_lower_leg");
        lowerLeg.field_3654 = 0.0F;
        lowerLeg.field_3675 = 0.0F;
        lowerLeg.field_3674 = 0.0F;
    }

    private static void copyLowerLeg(class_630 sourceUpperLeg, class_630 targetUpperLeg) {
        if (!sourceUpperLeg.method_41919("renrenix_lower_leg")
                || !targetUpperLeg.method_41919("renrenix_lower_leg")) {
            return;
        }

        targetUpperLeg.method_32086("renrenix_lower_leg")
                .method_17138(sourceUpperLeg.method_32086("renrenix_lower_leg"));
    }

    /**
     * Zero components are skipped; the rest apply in roll, yaw, pitch order.
     */
    private static void rotate(class_4587 matrices, EmotePose.Part rotation) {
        if (rotation.roll() != 0.0F) {
            matrices.method_22907(class_7833.field_40718.rotation(rotation.roll()));
        }
        if (rotation.yaw() != 0.0F) {
            matrices.method_22907(class_7833.field_40716.rotation(rotation.yaw()));
        }
        if (rotation.pitch() != 0.0F) {
            matrices.method_22907(class_7833.field_40714.rotation(rotation.pitch()));
        }
    }

    /**
     * Sets fixed x and y pivots plus the pose's vertical offset and zeroes all rotations, so the
     * sampled rotations replace the previous frame's values rather than adding to them.
     */
    private static void resetPoseAxes(class_572<?> model, float verticalOffset) {
        // Arm heights are read before resetPart overwrites them.
        float rightArmBaseY = neutralArmPivotY(model.field_3401.field_3656);
        float leftArmBaseY = neutralArmPivotY(model.field_27433.field_3656);

        resetPart(model.field_3398, 0.0F, verticalOffset, 0.0F);
        resetPart(model.field_3391, 0.0F, verticalOffset, 0.0F);
        resetPart(model.field_3401, -5.0F, rightArmBaseY + verticalOffset, 0.0F);
        resetPart(model.field_27433, 5.0F, leftArmBaseY + verticalOffset, 0.0F);
        resetPart(model.field_3392, -1.9F, 12.0F + verticalOffset, 0.0F);
        resetPart(model.field_3397, 1.9F, 12.0F + verticalOffset, 0.0F);
    }

    private static void resetPart(class_630 part, float pivotX, float pivotY, float pivotZ) {
        part.field_3657 = pivotX;
        part.field_3656 = pivotY;
        part.field_3655 = pivotZ;
        part.field_3654 = 0.0F;
        part.field_3675 = 0.0F;
        part.field_3674 = 0.0F;
    }

    /**
     * Keeps the current height if it lies in [1.5, 3.0] and uses 2.0 otherwise. For example, 2.5
     * stays, while 20.0, left by an earlier frame's large offset, resets to 2.0.
     */
    private static float neutralArmPivotY(float vanillaPivotY) {
        return vanillaPivotY >= 1.5F && vanillaPivotY <= 3.0F ? vanillaPivotY : 2.0F;
    }

    /**
     * Pairs an emote with its start time, whether it comes from the local fields or from a remote
     * entry.
     */
    private record PoseSample(RenrenixEmote emote, long startedNanos) {
    }

    private record RemotePose(RenrenixEmote emote, long startedNanos) {
    }
}
