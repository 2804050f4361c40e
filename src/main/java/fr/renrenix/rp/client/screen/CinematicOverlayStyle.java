/*
 * Draws the shared look of full-screen introductions and cinematics: a dark vignette, layered
 * rounded panels, fleur medallions, progress bars, action buttons and clipped, scrollable scaled
 * text. Colours come from the UI theme tokens, and each shape is stacked as a shadow, a border, an
 * inset fill or gradient and a highlight line, so the order of the draw calls decides what shows
 * on top. Every alpha-sensitive shape goes through withAlpha, which scales the token's own alpha
 * instead of replacing it. The text helpers share one scale rule (token pixels over a 9-pixel
 * base), so lines, drawText and lineHeight agree on wrap width and row spacing.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.font.CompactNativeText;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/** Shared primitives for full-screen RP introductions and cinematics. */
final class CinematicOverlayStyle {
	static final int GOLD = RenrenixUiTokens.color("accent");
	static final int GOLD_LIGHT = RenrenixUiTokens.color("accent-strong");
	static final int TEXT = RenrenixUiTokens.color("text");
	static final int MUTED = RenrenixUiTokens.color("text-secondary");
	static final int NIGHT_OUTER = RenrenixUiTokens.color("night");
	static final int NIGHT_TOP = RenrenixUiTokens.color("surface-raised");
	static final int NIGHT_BOTTOM = RenrenixUiTokens.color("surface");
	static final int VIOLET_TOP = RenrenixUiTokens.color("primary");
	static final int VIOLET_BOTTOM = RenrenixUiTokens.color("surface-raised");
	private static final int GOLD_DARK = RenrenixUiTokens.color("border");
	private static final int VIOLET_LINE = RenrenixUiTokens.color("border-subtle");

	private CinematicOverlayStyle() {}

	static void drawVignette(class_332 context, int width, int height) {
		// The veil is a third of the height but never under 52 px: height 240 gives 80, height 120
		// gives 52.
		int veilHeight = Math.max(52, height / 3);
		// The top band is cut at the screen height so a short screen is not overdrawn, and the
		// bottom band's start is clamped at 0 for the same reason.
		context.method_25296(0, 0, width, Math.min(height, veilHeight), -1207498736, 460816);
		context.method_25296(0, Math.max(0, height - veilHeight), width, height, 460816, -922220528);
	}

	static void drawPanel(class_332 context, CinematicOverlayLayout.Rect rect) {
		drawPanel(context, rect, 255);
	}

	static void drawPanel(class_332 context, CinematicOverlayLayout.Rect rect, int alpha) {
		drawPanel(context, rect, alpha, false);
	}

	static void drawIntroductionPanel(class_332 context, CinematicOverlayLayout.Rect rect) {
		drawPanel(context, rect, 255, true);
	}

	static void drawIntroductionPanel(class_332 context, CinematicOverlayLayout.Rect rect, int alpha) {
		drawPanel(context, rect, alpha, true);
	}

	/**
	 * The wrapper overloads all end here and differ only in alpha (255 by default) and in whether
	 * the larger corner radius token is used.
	 */
	private static void drawPanel(
			class_332 context,
			CinematicOverlayLayout.Rect rect,
			int alpha,
			boolean generousCorners
	) {
		if (rect == null || !rect.visible()) {
			return;
		}
		// Alpha is clamped to 0..255, and a fully transparent panel skips all five draw calls.
		int opacity = class_3532.method_15340(alpha, 0, 255);
		if (opacity == 0) {
			return;
		}
		int radius = RenrenixUiTokens.pixels(generousCorners ? "radius-lg" : "radius-md");
		// The first layer is a shadow offset 2 right and 3 down; the border, inset fill and
		// gradient drawn after it cover all of it except that offset edge.
		ShapeRenderer.roundedRect(context, rect.x() + 2, rect.y() + 3, rect.width(), rect.height(),
				radius, withAlpha(RenrenixUiTokens.color("overlay"), opacity));
		ShapeRenderer.roundedRect(context, rect.x(), rect.y(), rect.width(), rect.height(),
				radius, withAlpha(GOLD_DARK, opacity));
		ShapeRenderer.roundedRect(context, rect.x() + 1, rect.y() + 1, rect.width() - 2, rect.height() - 2,
				radius - 1, withAlpha(NIGHT_OUTER, opacity));
		ShapeRenderer.roundedVerticalGradient(context, rect.x() + 1, rect.y() + 1, rect.width() - 2,
				rect.height() - 2, radius - 1, withAlpha(NIGHT_TOP, opacity), withAlpha(NIGHT_BOTTOM, opacity));
		// The highlight is a 1 px line two rows below the top, spanning the width minus both
		// corner radii so it stays off the rounded corners, at half the panel opacity.
		ShapeRenderer.roundedRect(context, rect.x() + radius, rect.y() + 2, Math.max(1, rect.width() - radius * 2),
				1, 1, withAlpha(GOLD, opacity / 2));
	}

	static void drawMedallionBase(class_332 context, int centerX, int centerY, int size) {
		// Sizes below 18 are raised to 18 so the medallion never collapses.
		int clean = Math.max(18, size);
		RenrenixUi.medallion(context, centerX, centerY, clean, GOLD, true);
	}

	static void drawMedallionFrame(class_332 context, int centerX, int centerY, int size) {
		int clean = Math.max(18, size);
		RenrenixUi.medallionFrame(context, centerX, centerY, clean, true);
	}

	static void drawFleurMedallion(class_332 context, int centerX, int centerY, int size, int requestedIconSize) {
		// Example: size 30 and a requested icon of 40 give cleanSize 30, and the icon is capped at
		// 30 - 8 = 22, so it keeps a 4 px margin on each side.
		int cleanSize = centeredEvenSize(Math.max(18, size));
		int cleanIconSize = centeredEvenSize(Math.max(6, Math.min(requestedIconSize, cleanSize - 8)));
		// The frame is drawn after the icon so it overlaps the icon's edges.
		drawMedallionBase(context, centerX, centerY, cleanSize);
		RenrenixUi.fleurDeLys(context, centerX, centerY, cleanIconSize);
		drawMedallionFrame(context, centerX, centerY, cleanSize);
	}

	/**
	 * Odd sizes are rounded up and anything under 2 becomes 2 (7 gives 8, 1 gives 2), so half the
	 * size is a whole number of pixels on each side of the centre.
	 */
	static int centeredEvenSize(int requestedSize) {
		int clean = Math.max(2, requestedSize);
		return (clean & 1) == 0 ? clean : clean + 1;
	}

	static void drawProgress(class_332 context, CinematicOverlayLayout.Rect track, float progress) {
		if (track == null || !track.visible()) {
			return;
		}
		// The outer radius is half the track height, which makes the ends fully rounded.
		int radius = Math.max(1, track.height() / 2);
		ShapeRenderer.roundedRect(context, track.x(), track.y(), track.width(), track.height(), radius, -16316400);
		ShapeRenderer.roundedRect(context, track.x() + 1, track.y() + 1, Math.max(1, track.width() - 2),
				Math.max(1, track.height() - 2), Math.max(1, radius - 1), -14411729);
		// The fill uses the inner width scaled by progress clamped to 0..1: a 102 px track at 0.5
		// fills round(100 * 0.5) = 50 px, and a zero fill draws nothing.
		int fill = Math.round(Math.max(0, track.width() - 2) * class_3532.method_15363(progress, 0.0F, 1.0F));
		if (fill > 0) {
			ShapeRenderer.roundedVerticalGradient(
					context,
					track.x() + 1,
					track.y() + 1,
					fill,
					Math.max(1, track.height() - 2),
					Math.max(1, radius - 1),
					GOLD_LIGHT,
					GOLD_DARK
			);
		}
	}

	static void drawActionButton(class_332 context, int x, int y, int width, int height, float hoverProgress) {
		float hover = class_3532.method_15363(hoverProgress, 0.0F, 1.0F);
		// The radius is capped at half the height so the corners never overlap.
		int radius = Math.min(height / 2, RenrenixUiTokens.pixels("radius-lg"));
		// The glow ring sits 3 px outside the button, and its alpha follows hover, so at hover 0
		// withAlpha makes it fully transparent.
		ShapeRenderer.roundedRect(context, x - 3, y - 3, width + 6, height + 6, radius + 3,
				withAlpha(1516976271, Math.round(hover * 255.0F)));
		ShapeRenderer.roundedRect(context, x + 2, y + 4, width, height, radius, -2063597568);
		ShapeRenderer.roundedRect(context, x, y, width, height, radius, GOLD);
		// The face gradient moves from the resting colours toward the readable hover colour in
		// step with hover.
		ShapeRenderer.roundedVerticalGradient(
				context,
				x + 1,
				y + 1,
				Math.max(1, width - 2),
				Math.max(1, height - 2),
				Math.max(1, radius - 1),
				blend(VIOLET_TOP, RenrenixUiTokens.color("primary-hover-readable"), hover),
				blend(VIOLET_BOTTOM, RenrenixUiTokens.color("primary-hover-readable"), hover)
		);
		ShapeRenderer.roundedRect(context, x + radius, y + 2, Math.max(1, width - radius * 2), 1, 1,
				blend(1258291199, -1459621176, hover));
	}

	static List<class_5481> lines(class_327 renderer, String value, int width, String size) {
		// Example: a token of 18 px gives scale 2, so a 200 px width wraps at 100 unscaled font
		// units, because the lines are later drawn scaled by 2.
		float scale = RenrenixUiTokens.pixels(size) / 9.0F;
		class_5250 text = CompactNativeText.adapt(
				RpText.readable(value),
				scale * class_310.method_1551().method_22683().method_4495()
		);
		return renderer.method_1728(text, Math.max(1, (int) (width / scale)));
	}

	/**
	 * Returns the greatest valid scroll offset so the caller can clamp its own scroll state; the
	 * offset passed in is clamped into 0..maximum before use.
	 */
	static int drawText(
			class_332 context,
			class_327 renderer,
			String value,
			CinematicOverlayLayout.Rect rect,
			String size,
			int color,
			boolean centered,
			int offset
	) {
		List<class_5481> lines = lines(renderer, value, rect.width(), size);
		int pixels = RenrenixUiTokens.pixels(size);
		int lineHeight = lineHeight(size);
		// At least one row is always shown, even when the rect is shorter than a line.
		int visible = Math.max(1, rect.height() / lineHeight);
		int maximum = Math.max(0, lines.size() - visible);
		int start = class_3532.method_15340(offset, 0, maximum);
		// Pending draws are flushed before the scissor is enabled and again before it is disabled,
		// so earlier drawing is not clipped and this text is drawn while the clip is still active.
		context.method_51452();
		context.method_44379(rect.x(), rect.y(), rect.right(), rect.bottom());
		float scale = pixels / 9.0F;
		// The 3 px per-scale top padding is added only when a whole line fits and the bitmap font
		// is in use.
		float ascentPadding = rect.height() >= lineHeight
				&& CompactNativeText.usesBitmap(scale * class_310.method_1551().method_22683().method_4495())
				? 3.0F * scale : 0.0F;
		try {
			for (int index = start; index < Math.min(lines.size(), start + visible); index++) {
				class_5481 line = lines.get(index);
				// A centred line is offset by half the space left after its scaled width.
				float x = centered ? rect.x() + (rect.width() - renderer.method_30880(line) * scale) / 2.0F
						: rect.x();
				context.method_51448().method_22903();
				// Each line pushes its own matrix and pops it in finally, so a failing draw cannot
				// leave the matrix stack unbalanced.
				try {
					context.method_51448().method_46416(x, rect.y() + ascentPadding + (index - start) * lineHeight, 0.0F);
					context.method_51448().method_22905(scale, scale, 1.0F);
					renderer.method_22942(
							line,
							0.0F,
							0.0F,
							color,
							false,
							context.method_51448().method_23760().method_23761(),
							context.method_51450(),
							class_327.class_6415.field_33993,
							0,
							15728880
					);
				} finally {
					context.method_51448().method_22909();
				}
			}
			context.method_51452();
		} finally {
			// The scissor is disabled in finally so an exception does not leave later drawing
			// clipped.
			context.method_44380();
		}
		return maximum;
	}

	static int lineHeight(String size) {
		int pixels = RenrenixUiTokens.pixels(size);
		// Row height is the larger of the size plus 4 and the size times 12/9, rounded up: 9 px
		// gives max(13, 12) = 13, and 18 px gives max(22, 24) = 24.
		return Math.max(pixels + 4, (int) Math.ceil(pixels * 12.0 / 9.0));
	}

	/**
	 * Scales the colour's existing alpha rather than replacing it: a source alpha of 128 with
	 * alpha 128 gives 128 * 128 / 255 = 64, and a source alpha of 0 stays 0.
	 */
	static int withAlpha(int color, int alpha) {
		int sourceAlpha = color >>> 24;
		int resolved = sourceAlpha * class_3532.method_15340(alpha, 0, 255) / 255;
		return resolved << 24 | (color & 0x00FFFFFF);
	}

	/**
	 * Mixes each channel linearly with an integer weight: an amount of 0.5 gives weight 128 and
	 * inverse 127, and amounts outside 0..1 are clamped to the endpoint colours.
	 */
	private static int blend(int from, int to, float amount) {
		int weight = class_3532.method_15340(Math.round(amount * 255.0F), 0, 255);
		int inverse = 255 - weight;
		int alpha = ((from >>> 24) * inverse + (to >>> 24) * weight) / 255;
		int red = (((from >>> 16) & 0xFF) * inverse + ((to >>> 16) & 0xFF) * weight) / 255;
		int green = (((from >>> 8) & 0xFF) * inverse + ((to >>> 8) & 0xFF) * weight) / 255;
		int blue = ((from & 0xFF) * inverse + (to & 0xFF) * weight) / 255;
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}
}
