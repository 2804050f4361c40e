/*
 * Draws objective HUD icons from two textures laid out as 256 pixels square. drawMarker scales a
 * fixed source region of the marker texture to a box centred on a point, and drawDirectionArrow
 * translates and rotates the pose around a centre before blitting a fixed region of the arrow
 * texture. Both enable blending only around the blit and disable it in a finally block, so a
 * failing draw does not leave blending on. markerGeometry and centeredEvenSize keep the sizing
 * arithmetic apart from the drawing.
 */
package fr.renrenix.rp.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_7833;

public final class ObjectiveIconRenderer {
	public static final class_2960 DIRECTION_ARROW_V3 = new class_2960(
			"renrenix_rp",
			"textures/gui/objectives/objective_direction_arrow_v3.png");
	public static final class_2960 MARKER_V3 = new class_2960(
			"renrenix_rp",
			"textures/gui/objectives/objective_marker_v3.png");

	/**
	 * Source rectangles below are given in this 256-pixel space, not in texture-relative units.
	 */
	private static final int GENERATED_TEXTURE_SIZE = 256;
	private static final int MARKER_SOURCE_X = 77;
	private static final int MARKER_SOURCE_Y = 49;
	private static final int MARKER_SOURCE_WIDTH = 102;
	private static final int MARKER_SOURCE_HEIGHT = 156;

	private ObjectiveIconRenderer() {
	}

	public static void drawMarker(class_332 context, int centerX, int centerY, int size) {
		MarkerGeometry marker = markerGeometry(centerX, centerY, size);

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		try {
			context.method_25293(
					MARKER_V3,
					marker.x(),
					marker.y(),
					marker.width(),
					marker.height(),
					MARKER_SOURCE_X,
					MARKER_SOURCE_Y,
					MARKER_SOURCE_WIDTH,
					MARKER_SOURCE_HEIGHT,
					GENERATED_TEXTURE_SIZE,
					GENERATED_TEXTURE_SIZE);
		} finally {
			RenderSystem.disableBlend();
		}
	}

	/**
	 * Height is rounded up to an even value of at least 2, and width keeps the 102:156 source
	 * aspect before the same rounding, so halving both gives an exact centre. Example: size 31
	 * gives height 32 and width round(32*102/156)=round(20.92)=21, which becomes 22; centred at
	 * (100,100), the box starts at (89,84).
	 */
	static MarkerGeometry markerGeometry(int centerX, int centerY, int size) {
		int cleanHeight = centeredEvenSize(size);
		int cleanWidth = centeredEvenSize(Math.max(
				2,
				Math.round((cleanHeight * MARKER_SOURCE_WIDTH) / (float) MARKER_SOURCE_HEIGHT)));
		return new MarkerGeometry(
				centerX - cleanWidth / 2,
				centerY - cleanHeight / 2,
				cleanWidth,
				cleanHeight);
	}

	public static void drawDirectionArrow(class_332 context, int centerX, int centerY, int size, float directionDegrees) {
		// Push and pop bracket the translate and rotation so that they do not affect later
		// drawing.
		context.method_51448().method_22903();
		context.method_51448().method_46416(centerX, centerY, 251.0F);
		context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(directionDegrees));
		// The arrow is drawn around the origin of this moved and rotated pose, so it turns about
		// (centerX, centerY).
		drawGeneratedArrow(context, DIRECTION_ARROW_V3, size);
		context.method_51448().method_22909();
	}

	private static void drawGeneratedArrow(class_332 context, class_2960 texture, int size) {
		int cleanHeight = Math.max(1, size);
		// Width is 62 percent of height with a floor of 8: size 20 gives round(12.4)=12, and size
		// 10 gives 8 instead of 6.
		int cleanWidth = Math.max(8, Math.round(cleanHeight * 0.62F));
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		try {
			context.method_25293(
					texture,
					-cleanWidth / 2,
					-cleanHeight / 2,
					cleanWidth,
					cleanHeight,
					92.0F,
					22.0F,
					72,
					212,
					GENERATED_TEXTURE_SIZE,
					GENERATED_TEXTURE_SIZE);
		} finally {
			RenderSystem.disableBlend();
		}
	}

	static int centeredEvenSize(int requestedSize) {
		int clean = Math.max(2, requestedSize);
		// Odd sizes are raised by one (7 becomes 8), and anything below 2 becomes 2.
		return (clean & 1) == 0 ? clean : clean + 1;
	}

	record MarkerGeometry(int x, int y, int width, int height) {
	}
}
