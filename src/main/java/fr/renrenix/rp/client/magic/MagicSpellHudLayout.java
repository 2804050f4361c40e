/*
 * Computes where the wand spell summary is drawn. viewport turns the GUI scale into a reduced draw
 * scale and an enlarged virtual screen, resolve anchors a fixed box to the bottom-right corner,
 * and forContent narrows that box to the widest spell name. The instance getters then derive icon,
 * text and row positions from x, y, width and height, and visible decides whether anything is
 * drawn.
 */
package fr.renrenix.rp.client.magic;

import java.util.function.ToIntFunction;

/** Positions the compact wand summary in the bottom-right corner of the HUD. */
public record MagicSpellHudLayout(int x, int y, int width, int height) {
	public record Viewport(int width, int height, float drawScale) {
	}

	public static Viewport viewport(int scaledWidth, int scaledHeight, double guiScale) {
		double nativeScale = Double.isFinite(guiScale) && guiScale > 0.0D ? guiScale : 1.0D;
		// The summary is drawn at no more than GUI scale 2. At guiScale 4, drawScale is 0.5, so a
		// 480 by 270 scaled screen becomes a 960 by 540 viewport. Scales of 2 or less, and
		// non-finite or non-positive scales, keep a draw scale of 1.
		float drawScale = (float) Math.min(1.0D, 2.0D / nativeScale);
		return new Viewport(
			Math.max(1, (int) Math.floor(scaledWidth / drawScale)),
			Math.max(1, (int) Math.floor(scaledHeight / drawScale)),
			drawScale
		);
	}

	/** The gauge arguments are ignored. */
	public static MagicSpellHudLayout resolve(int screenWidth, int screenHeight, int gaugeX, int gaugeY, int gaugeWidth) {
		int width = Math.max(1, Math.min(280, screenWidth - 16));
		int height = Math.min(57, Math.max(1, screenHeight - 16));
		// Narrow screens lift the box 32 pixels from the bottom instead of 8. At width 500 the box
		// is 280 wide and sits at x 212.
		int bottom = screenWidth < 600 ? 32 : 8;
		return new MagicSpellHudLayout(Math.max(0, screenWidth - width - 8), Math.max(0, screenHeight - height - bottom), width, height);
	}

	public static MagicSpellHudLayout forContent(int screenWidth, int screenHeight, int widestNameWidth) {
		MagicSpellHudLayout anchor = resolve(screenWidth, screenHeight, 0, 0, 0);
		// The width is the name width plus 56, capped at the anchor width, so a 100 pixel name
		// gives 156. x is recomputed so the right edge stays 8 pixels from the screen edge.
		int width = Math.min(anchor.width(), Math.max(1, widestNameWidth) + 56);
		return new MagicSpellHudLayout(Math.max(0, screenWidth - width - 8), anchor.y(), width, anchor.height());
	}

	public static int widestNameWidth(MagicSpellHudModel model, ToIntFunction<String> measure) {
		return model.slots().stream()
			.mapToInt(slot -> Math.max(0, measure.applyAsInt(slot.name())))
			.max().orElse(0);
	}

	public static MagicSpellHudLayout resolve(int w, int h, int gx, int gy, int gw, int preferredWidth) { return resolve(w, h, gx, gy, gw); }
	public static MagicSpellHudLayout resolve(int w, int h, int gx, int gy, int gw, int preferredWidth, int titleLines) { return resolve(w, h, gx, gy, gw); }
	public int iconSize() { return 36; }
	public boolean stacked() { return false; }
	public int titleWidth() { return Math.max(1, width - iconSize() - 20); }
	public int iconX() { return x; }
	/**
	 * With height 57 and a 36 pixel icon, integer division puts the icon 10 pixels below y.
	 */
	public int iconY() { return y + (height - iconSize()) / 2; }
	public int textX() { return x + iconSize() + 13; }
	public int previousY() { return y + 2; }
	public int titleY() { return y + 22; }
	public int nextY() { return y + 42; }
	public MagicSpellHudLayout withSacredReserve() {
		// Moves the box up 15 pixels and stops at the top of the screen.
		return new MagicSpellHudLayout(x, Math.max(0, y - 13 - 2), width, height);
	}

	public MagicSpellHudLayout withExtraTitleLines(int ignored) { return this; }

	public static float nameScale(int measuredWidth, int availableWidth) {
		// Only shrinks, never enlarges: a 200 pixel name in 100 pixels scales to 0.5. Zero or
		// negative widths count as 1.
		return Math.min(1.0F, Math.max(1, availableWidth) / (float) Math.max(1, measuredWidth));
	}

	public static boolean visible(boolean authorized, boolean hasWand, boolean alive, boolean spectator, boolean hidden,
			boolean downed, boolean cinematic, boolean screenOpen) {
		return authorized && hasWand && alive && !spectator && !hidden && !downed && !cinematic && !screenOpen;
	}
}
