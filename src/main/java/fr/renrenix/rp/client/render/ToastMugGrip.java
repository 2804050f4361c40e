/*
 * Holds the offsets, angles and scale that align a hand with the mug, plus two curves that turn a
 * progress value into the first-person swing yaw and roll.
 */
package fr.renrenix.rp.client.render;

import net.minecraft.class_3532;

/** Constantes d'alignement main -> objet du Toast. */
public final class ToastMugGrip {
    public static final float HAND_GRIP_X = -0.582F;
    public static final float HAND_GRIP_Y = 8.212F;
    public static final float HAND_GRIP_Z = 0.0F;
    public static final float MUG_GRIP_X = -0.475F;
    public static final float MUG_GRIP_Y = -3.850F;
    public static final float MUG_GRIP_Z = 0.0F;
    public static final float OUTWARD_YAW_DEGREES = 180.0F;
    public static final float FIRST_PERSON_YAW_DEGREES = 0.0F;
    public static final float FIRST_PERSON_UPRIGHT_ROLL_DEGREES = 180.0F;
    public static final float FIRST_PERSON_ENTRY_YAW_DEGREES = 45.0F;
    public static final float FIRST_PERSON_ARM_ROLL_DEGREES = 120.0F;
    public static final float FIRST_PERSON_ARM_PITCH_DEGREES = 200.0F;
    public static final float FIRST_PERSON_EXIT_YAW_DEGREES = -135.0F;
    public static final float FIRST_PERSON_SWING_YAW_DEGREES = 70.0F;
    public static final float FIRST_PERSON_SWING_ROLL_DEGREES = -20.0F;
    public static final float MODEL_SCALE = 0.880F;

    private ToastMugGrip() {}

    /** Lacet du balancement en premiere personne : sin(pi * sqrt(progres)). */
    static float firstPersonSwingYawDegrees(float progress) {
        // The square root makes the swing peak early: progress .25 gives sqrt .5 and the full 70
        // degrees, and progress 1 returns to 0.
        progress = class_3532.method_15355(Math.max(0.0F, progress));
        return class_3532.method_15374(progress * (float) Math.PI) * FIRST_PERSON_SWING_YAW_DEGREES;
    }

    /**
     * Roll uses progress squared, so it peaks late, reaching -20 degrees near progress .707 and
     * returning to 0 at progress 1.
     */
    static float firstPersonSwingRollDegrees(float progress) {
        progress *= progress;
        return class_3532.method_15374(progress * (float) Math.PI) * FIRST_PERSON_SWING_ROLL_DEGREES;
    }
}
