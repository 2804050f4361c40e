/*
 * Tracks, for each owner UUID, the cast or release projectile that drives that caster's arms, and
 * blends a keyframed arm pose into the rendered model. register() installs the MagicVisuals
 * observer that fills CASTS, clears the map on disconnect, and drops finished or other-world
 * entries each tick. apply() resolves current(), turns world time plus partial tick into phase
 * progress, and maps cast into 0..0.8 and release into 0.8..1. It then picks a presentation
 * gesture or a fallback animation and lerps the arm angles by a fade weight. ownsRenderedPose
 * exposes whether such a pose applies to an entity.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.magic.visual.MagicProjectileEntity;
import fr.renrenix.rp.magic.visual.MagicVisuals;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Suit le cast en cours de chaque lanceur et modifie les bras du modele
 * reellement rendu.
 */
public final class MagicCastingPose {
    /**
     * Owner UUID to latest tracked projectile, in a HashMap with no synchronization.
     */
    private static final java.util.Map<java.util.UUID, MagicProjectileEntity> CASTS =
            new java.util.HashMap<>();

    private MagicCastingPose() { }

    public static void register() {
        // Every observed entity is also passed to MagicVisualRenderer.trail, tracked or not.
        MagicVisuals.setClientObserver(entity -> {
            if (tracksPose(entity.shape()) && entity.ownerUuid() != null) {
                MagicProjectileEntity previous = CASTS.get(entity.ownerUuid());
                // Replaces the stored entry when there is none, it was removed, it is in another
                // world, or prefersIncomingPhase picks the newcomer.
                if (previous == null || previous.method_31481()
                        || previous.method_37908() != entity.method_37908()
                        || prefersIncomingPhase(previous.started(), previous.shape(),
                                entity.started(), entity.shape()))
                    CASTS.put(entity.ownerUuid(), entity);
            }
            MagicVisualRenderer.trail(entity);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CASTS.clear());
        // Ends poses for removed projectiles, projectiles outside the current world, and
        // projectiles whose progress(0) has reached 1.
        ClientTickEvents.END_CLIENT_TICK.register(client -> CASTS.values()
                .removeIf(entity -> entity.method_31481()
                        || entity.method_37908() != client.field_1687
                        || entity.progress(0F) >= 1D));
    }

    private static MagicProjectileEntity current(net.minecraft.class_1309 entity) {
        // Players only; no pose when method_5805() is false, when method_7325, method_5681,
        // method_6128 or method_5765 is true, or when EmoteClientState owns the pose.
        if (!(entity instanceof net.minecraft.class_1657 player)
                || !player.method_5805() || player.method_7325()
                || player.method_5681() || player.method_6128()
                || player.method_5765()
                || EmoteClientState.ownsRenderedPose(player)) return null;
        MagicProjectileEntity cast = CASTS.get(player.method_5667());
        // A release also stops posing once its own short phase (at most 6 ticks) completes, even
        // while the projectile lives on.
        if (cast == null || cast.method_31481()
                || cast.method_37908() != entity.method_37908()
                || cast.progress(0F) >= 1D
                || ("release".equals(cast.shape())
                && phaseProgress(cast.shape(), entity.method_37908().method_8510(),
                cast.started(), cast.lifetime(), 0F) >= 1D)) return null;
        return cast;
    }

    public static boolean ownsRenderedPose(net.minecraft.class_1309 entity) {
        return current(entity) != null;
    }

    static boolean tracksPose(String shape) {
        return "cast".equals(shape) || "release".equals(shape);
    }

    static boolean prefersIncomingPhase(long previousStart, String previousShape,
            long incomingStart, String incomingShape) {
        // A later start wins. At an equal start, the same shape refreshes the entry and a release
        // replaces a cast, but a cast never replaces a release.
        return incomingStart > previousStart
                || incomingStart == previousStart
                && (incomingShape.equals(previousShape)
                || "release".equals(incomingShape));
    }

    static double phaseProgress(String shape, long now, long started, int lifetime,
                                float partial) {
        // A cast spans lifetime − 2 ticks and a release at most 6, both at least 1. For example, a
        // cast with lifetime 22, 10 ticks in with partial 0.5, gives 10.5/20 = 0.525. A non-finite
        // partial counts as 0.
        int duration = "cast".equals(shape)
                ? Math.max(1, lifetime - 2) : Math.max(1, Math.min(6, lifetime));
        double elapsed = (double) now - started
                + (Float.isFinite(partial) ? Math.max(0F, Math.min(1F, partial)) : 0F);
        return Math.max(0D, Math.min(1D, elapsed / duration));
    }

    /** Enchaine le cast puis la release sans recul visible de la pose. */
    static double authoredPhase(String shape, double progress) {
        double phase = Double.isFinite(progress) ? Math.max(0D, Math.min(1D, progress)) : 0D;
        // For example, a release at progress 0.5 yields 0.9, continuing from where the cast ended
        // at 0.8.
        return "release".equals(shape) ? 0.8D + 0.2D * phase : 0.8D * phase;
    }

    static float poseWeight(String shape, double progress, int lifetime) {
        double phase = Double.isFinite(progress)
                ? Math.max(0D, Math.min(1D, progress)) : 0D;
        // A release fades out as 1 − smoothstep(phase). A cast fades in over duration/4 ticks
        // clamped to 1..3. For example, lifetime 22 means duration 20 and fadeIn 3, so full weight
        // arrives at phase 0.15.
        if ("release".equals(shape)) return 1F - smooth(phase);
        int duration = Math.max(1, lifetime - 2);
        double fadeIn = Math.min(3D, Math.max(1D, duration * 0.25D));
        return smooth(phase * duration / fadeIn);
    }

    private static float smooth(double value) {
        double t = Math.max(0D, Math.min(1D, value));
        return (float) (t * t * (3D - 2D * t));
    }

    /**
     * Angles for the main arm and the other arm; the short constructor mirrors yaw and roll onto
     * the other arm.
     */
    public record PoseFrame(float pitch, float yaw, float roll,
                            float otherPitch, float otherYaw, float otherRoll,
                            boolean bothHands) {
        public PoseFrame(float pitch, float yaw, float roll, float otherPitch,
                         boolean bothHands) {
            this(pitch, yaw, roll, otherPitch, -yaw, -roll, bothHands);
        }
    }

    /** Interpole les keyframes du geste autour de la phase donnee. */
    public static PoseFrame poseFor(fr.renrenix.rp.magic.visual.MagicSpellPresentations.Gesture gesture,
                                    double progress) {
        // A null or empty gesture falls back to the generic "gesture" pose. The search takes the
        // first frame with at ≥ phase as after and its predecessor as before, which relies on
        // frames being ordered by at. Before the first frame or past the last, both are the same
        // frame, so the span is 0 and that frame is held. For example, frames at 0.2 and 0.6 with
        // phase 0.4 give local 0.5 and eased 0.5.
        if (gesture == null || gesture.frames().isEmpty())
            return poseFor("gesture", false, progress);
        double phase = Double.isFinite(progress) ? Math.max(0D, Math.min(1D, progress)) : 0D;
        var frames = gesture.frames();
        var after = frames.get(0);
        var before = after;
        for (var frame : frames) {
            after = frame;
            if (frame.at() >= phase) break;
            before = frame;
        }
        double span = after.at() - before.at();
        double local = span <= 0D ? 0D : Math.max(0D,
                Math.min(1D, (phase - before.at()) / span));
        float eased = (float) (local * local * (3D - 2D * local));
        return new PoseFrame(lerp(before.pitch(), after.pitch(), eased),
                lerp(before.yaw(), after.yaw(), eased),
                lerp(before.roll(), after.roll(), eased),
                lerp(before.otherPitch(), after.otherPitch(), eased),
                lerp(before.otherYaw(), after.otherYaw(), eased),
                lerp(before.otherRoll(), after.otherRoll(), eased),
                gesture.twoHands());
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /** Les angles sont en radians, convention du modele player vanilla. */
    public static PoseFrame poseFor(String animation, boolean sacred, double progress) {
        // swell = sin(phase·π) peaks at phase 0.5 and returns to 0; "heavy" at that peak sets the
        // main pitch to −1.75. A null animation acts as "gesture", and unknown names use the
        // default, where bothHands follows sacred.
        double phase = Double.isFinite(progress) ? Math.max(0D, Math.min(1D, progress)) : 0D;
        float swell = (float) Math.sin(phase * Math.PI);
        return switch (animation == null ? "gesture" : animation) {
            case "channel" -> new PoseFrame(-1.15F - 0.08F * swell, 0.48F, 0.16F,
                    -1.15F - 0.08F * swell, true);
            case "heavy" -> new PoseFrame(-1.10F - 0.65F * swell, 0.30F, 0.12F,
                    -1.04F - 0.60F * swell, true);
            default -> new PoseFrame(-1.25F - 0.25F * swell, 0.16F, 0.08F,
                    -1.07F - 0.25F * swell, sacred);
        };
    }

    public static void apply(class_572<?> model, net.minecraft.class_1309 entity) {
        MagicProjectileEntity cast = current(entity);
        if (cast == null) return;
        var spell = fr.renrenix.rp.magic.MagicSpells.definition(cast.spellId());
        var presentation = fr.renrenix.rp.magic.visual.MagicSpellPresentations.get(cast.spellId());
        // method_1488() supplies the partial tick, so the phase advances between world ticks.
        double phase = phaseProgress(cast.shape(), entity.method_37908().method_8510(),
                cast.started(), cast.lifetime(), class_310.method_1551().method_1488());
        double authored = authoredPhase(cast.shape(), phase);
        // The fallback pose treats the "aether" and "light" profiles as sacred, which makes it
        // two-handed.
        var pose = presentation == null
                ? poseFor(spell == null ? "gesture" : spell.animation(),
                        "aether".equals(cast.profile()) || "light".equals(cast.profile()),
                        authored)
                : poseFor(presentation.gesture(), authored);
        applyFrame(model, entity.method_6068(), pose, poseWeight(cast.shape(),
                phase, cast.lifetime()));
    }

    public static void applyFrame(class_572<?> model,
                                  net.minecraft.class_1306 mainArm, PoseFrame pose) {
        // Full-weight overload.
        applyFrame(model, mainArm, pose, 1F);
    }

    /** Applique une pose melangee a la pose courante selon weight. */
    static void applyFrame(class_572<?> model, net.minecraft.class_1306 mainArm,
                           PoseFrame pose, float weight) {
        // The weight is clamped, and a non-finite weight becomes 0, leaving the model unchanged.
        // For a field_6182 main arm the frame is used as is on field_27433; otherwise yaw is
        // negated on field_3401. Roll is negated on the left side. The off arm moves only when
        // bothHands is set.
        float blend = Float.isFinite(weight) ? Math.max(0F, Math.min(1F, weight)) : 0F;
        boolean left = mainArm == net.minecraft.class_1306.field_6182;
        class_630 main = left ? model.field_27433 : model.field_3401;
        main.field_3654 = lerp(main.field_3654, pose.pitch(), blend);
        main.field_3675 = lerp(main.field_3675, left ? pose.yaw() : -pose.yaw(), blend);
        main.field_3674 = lerp(main.field_3674, left ? -pose.roll() : pose.roll(), blend);
        if (pose.bothHands()) {
            class_630 off = left ? model.field_3401 : model.field_27433;
            off.field_3654 = lerp(off.field_3654, pose.otherPitch(), blend);
            off.field_3675 = lerp(off.field_3675,
                    left ? pose.otherYaw() : -pose.otherYaw(), blend);
            off.field_3674 = lerp(off.field_3674,
                    left ? -pose.otherRoll() : pose.otherRoll(), blend);
        }
        // Les couches secondaires des bras recopient la pose appliquee aux bras.
        if (model instanceof class_591<?> player) {
            player.field_3486.method_17138(model.field_3401);
            player.field_3484.method_17138(model.field_27433);
        }
    }
}
