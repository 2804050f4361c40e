/*
 * Rebuilds named leg parts as two 4×6×4 boxes: an upper part at the leg pivot and a child lower
 * part whose pivot is offset SEGMENT_HEIGHT along Y, each reading its own texture strip.
 * splitBipedLegs does this for both legs with a Y shift, and splitPlayerLegsAndPants also does it
 * for the pants overlays.
 */
package fr.renrenix.rp.client;

import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5609;
import net.minecraft.class_5610;

/** Splits leg model parts into an upper segment and a child lower segment. */
public final class ArticulatedLegModelData {
    /**
     * Child name given to the lower segment inside every rebuilt leg part.
     */
    public static final String LOWER_LEG_CHILD = "renrenix_lower_leg";
    private static final float SEGMENT_HEIGHT = 6.0F;

    private ArticulatedLegModelData() {
    }

    public static void splitBipedLegs(class_5609 data, class_5605 dilation, float pivotOffsetY) {
        class_5610 root = data.method_32111();
        // Only the left biped leg is mirrored; pivots sit 1.9 units either side of centre at Y 12
        // plus the offset.
        replaceLeg(root, "right_leg", 0, 16, false, -1.9F, 12.0F + pivotOffsetY, dilation);
        replaceLeg(root, "left_leg", 0, 16, true, 1.9F, 12.0F + pivotOffsetY, dilation);
    }

    public static void splitPlayerLegsAndPants(class_5609 data, class_5605 dilation) {
        class_5610 root = data.method_32111();
        replaceLeg(root, "right_leg", 0, 16, false, -1.9F, 12.0F, dilation);
        // The player's left leg uses its own texture region at (16, 48) and is not mirrored.
        replaceLeg(root, "left_leg", 16, 48, false, 1.9F, 12.0F, dilation);
        // Pants get 0.25 more dilation than the legs they cover.
        class_5605 trousers = dilation.method_32094(0.25F);
        replaceLeg(root, "right_pants", 0, 32, false, -1.9F, 12.0F, trousers);
        replaceLeg(root, "left_pants", 0, 48, false, 1.9F, 12.0F, trousers);
    }

    private static void replaceLeg(class_5610 root, String name, int textureU, int textureV, boolean mirrored,
                                   float pivotX, float pivotY, class_5605 dilation) {
        class_5606 upperBuilder = legBuilder(textureU, textureV, mirrored, dilation);
        class_5610 upper = root.method_32117(name, upperBuilder,
                class_5603.method_32090(pivotX, pivotY, 0.0F));
        // V advances by 6, matching SEGMENT_HEIGHT; for a leg at V 16 the lower segment uses V 22.
        class_5606 lowerBuilder = legBuilder(textureU, textureV + 6, mirrored, dilation);
        upper.method_32117(LOWER_LEG_CHILD, lowerBuilder,
                class_5603.method_32090(0.0F, SEGMENT_HEIGHT, 0.0F));
    }

    private static class_5606 legBuilder(int textureU, int textureV, boolean mirrored, class_5605 dilation) {
        class_5606 builder = class_5606.method_32108().method_32101(textureU, textureV);
        if (mirrored) builder.method_32096();
        return builder.method_32098(-2.0F, 0.0F, -2.0F, 4.0F, SEGMENT_HEIGHT, 4.0F, dilation);
    }
}
