/*
 * Runs a timed introduction cinematic in which the milliseconds since openedAt drive every part.
 * Each frame sends network stage updates, plays one sound per narrative step and a final ding,
 * then draws the header with its progress bar, the current chapter text and the objective panel
 * under the presentation scale. After 31 s the action button's label changes. The button always
 * closes the screen through method_25419. method_25419 and method_25432 both stop
 * IntroCinematicState, and method_25432 also sends the finish packet once. A non-authoritative
 * instance sends no packets and shows the objective HUD itself. method_25426 must set presentation
 * before the first render.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.IntroCinematicState;
import fr.renrenix.rp.client.IntroObjectiveHud;
import fr.renrenix.rp.client.ObjectiveIconRenderer;
import fr.renrenix.rp.client.ui.GuiLayoutAudit;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.client.ui.layout.IntroductionPresentationLayout;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1041;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

public final class CharacterIntroductionScreen extends class_437 {
	/**
	 * This is the length of the whole timeline: the progress bar fills over it, the button label
	 * flips at it, and the completion ding plays at it.
	 */
	private static final long BUTTON_DELAY_MS = 31_000L;
	/**
	 * The fade-in time for chapter text and the objective panel after each reveal point.
	 */
	private static final long REVEAL_DURATION_MS = 1_650L;
	private final String rpName;
	private final String code;
	private final IntroCinematicState.Path cinematicPath;
	private final boolean authoritativeNetworking;
	/**
	 * This may lie in the past by the preview offset, so the timeline can start partway through.
	 */
	private final long openedAt;
	private IntroButton actionButton;
	/**
	 * Zero means nothing has been sent yet. Stages run from 1 to 3, so the first frame sends stage
	 * 1 once the channel is available.
	 */
	private int sentStage;
	/**
	 * The last narrative sound step played. It only increases, so each cue plays at most once.
	 */
	private int narrativeCueStep;
	private boolean finishSent;
	private boolean completionDingPlayed;
	/**
	 * The index of the first visible narrative line. It is clamped against narrativeMaximum, which
	 * the latest draw returns.
	 */
	private int narrativeScroll;
	private int narrativeMaximum;
	/**
	 * This holds the revealAt of the chapter on screen. It starts at -1 so the first chapter
	 * resets the scroll state.
	 */
	private long narrativeChapter = -1L;
	private boolean actionFocused;
	/**
	 * Set by key presses and cleared by mouse events. While set, a focused button draws as
	 * hovered.
	 */
	private boolean keyboardNavigation;
	private IntroductionPresentationLayout presentation;

	public CharacterIntroductionScreen(String rpName, String code, IntroCinematicState.Path cinematicPath) {
		// The public entry point starts at zero elapsed time with networking enabled.
		this(rpName, code, cinematicPath, 0L, true);
	}

	CharacterIntroductionScreen(String rpName, String code, IntroCinematicState.Path cinematicPath, long initialElapsedMillis, boolean authoritativeNetworking) {
		super(class_2561.method_43470("Bienvenue à Renrenix"));
		this.rpName = rpName == null || rpName.isBlank() ? "Voyageur" : rpName;
		this.code = code == null || code.isBlank() ? "----" : code;
		this.cinematicPath = cinematicPath;
		this.authoritativeNetworking = authoritativeNetworking;
		// The offset is clamped to 0–120,000 ms. For example, 40,000 puts openedAt 40 s in the
		// past, so the first frame already shows the final chapter and the "Commencer mon
		// histoire" label.
		long previewOffset = Math.min(120_000L, Math.max(0L, initialElapsedMillis));
		this.openedAt = class_156.method_658() - previewOffset;
		// The cinematic state receives the same openedAt, so both share one timeline.
		IntroCinematicState.start(cinematicPath, this.openedAt);
	}

	@Override
	protected void method_25426() {
		class_1041 window = field_22787 == null ? null : field_22787.method_22683();
		// With a window, the layout uses its physical size and scale; without one, it falls back
		// to the screen size at scale 1.
		presentation = window == null
				? IntroductionPresentationLayout.at(field_22789, field_22790, 1.0D)
				: IntroductionPresentationLayout.at(window.method_4489(), window.method_4506(), window.method_4495());
		// Whatever the label says, the button runs method_25419, so skipping and starting both
		// close the screen.
		actionButton = method_37063(new IntroButton(presentation.geometry().action(), "Passer l’introduction", this::method_25419));
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		GuiLayoutAudit.record(getClass().getSimpleName(), presentation.physicalWidth(), presentation.physicalHeight(),
				presentation.canvasWidth(), presentation.canvasHeight(), presentation.textPixelScale());
		long elapsed = elapsed();
		// Network and sound side effects run before drawing, keyed on the same elapsed value.
		sendStageIfNeeded(elapsed);
		playNarrativeCue(elapsed);
		playCompletionDing(elapsed);
		CinematicOverlayLayout.Introduction layout = presentation.geometry();
		CinematicOverlayStyle.drawVignette(context, field_22789, field_22790);
		// The push and scale are undone in finally, so a failing draw cannot leave the matrix
		// scaled for the widgets drawn by super.
		context.method_51448().method_22903();
		try {
			context.method_51448().method_22905(presentation.scale(), presentation.scale(), 1.0F);

			drawTopTitle(context, layout, elapsed);
			drawChapter(context, layout, elapsed);
			drawObjective(context, layout, elapsed);
		} finally {
			context.method_51448().method_22909();
		}

		// The label is reset every frame. super renders the button after the overlay so it sits on
		// top.
		actionButton.method_25355(RpText.readable(elapsed >= BUTTON_DELAY_MS
				? "Commencer mon histoire"
				: "Passer l’introduction"));
		super.method_25394(context, mouseX, mouseY, delta);
	}

	private void drawTopTitle(class_332 context, CinematicOverlayLayout.Introduction layout, long elapsed) {
		CinematicOverlayLayout.Rect header = layout.header();
		CinematicOverlayStyle.drawIntroductionPanel(context, header);
		// Headers shorter than 48 get a 24-pixel medallion instead of 28.
		int medallionSize = header.height() < 48 ? 24 : 28;
		CinematicOverlayStyle.drawFleurMedallion(context, header.x() + 24,
				header.y() + (header.height() - 7) / 2, medallionSize, 14);
		drawUniformText(context, field_22793, "INTRODUCTION", layout.headerTitle(), "text-title-md", CinematicOverlayStyle.GOLD, true, 0);
		drawUniformText(context, field_22793, "Un nouveau chapitre", layout.headerSubtitle(), "text-label", CinematicOverlayStyle.MUTED, true, 0);

		// For example, at 15,500 ms progress is 0.5, and it stays at 1 from 31 s on.
		float progress = class_3532.method_15363(elapsed / (float) BUTTON_DELAY_MS, 0.0F, 1.0F);
		CinematicOverlayStyle.drawProgress(context, layout.progress(), progress);
	}

	private void drawChapter(class_332 context, CinematicOverlayLayout.Introduction layout, long elapsed) {
		String chapter;
		long revealAt;
		// The chapter boundaries at 0.9, 6.5, 13, 20 and 26.5 s match the sound steps in
		// playNarrativeCue.
		if (elapsed < 6_500L) {
			chapter = "Bienvenue, " + rpName + ". Prenez le temps de découvrir Renrenix.";
			revealAt = 900L;
		} else if (elapsed < 13_000L) {
			chapter = "Ses remparts protègent une ville vivante, façonnée par ceux qui l'habitent.";
			revealAt = 6_500L;
		} else if (elapsed < 20_000L) {
			chapter = "Ici, vos alliances, votre métier et votre réputation auront un véritable poids.";
			revealAt = 13_000L;
		} else if (elapsed < 26_500L) {
			chapter = "Votre première étape sera la Guilde d'Renrenix : vos premiers pas y commencent.";
			revealAt = 20_000L;
		} else {
			chapter = "Votre code est " + code + ". Gardez-le précieusement : votre histoire commence ici.";
			revealAt = 26_500L;
		}
		// When the layout hides the objective panel, the objective is appended to the narrative
		// text from 20 s instead.
		if (!layout.objective().visible() && elapsed >= 20_000L) {
			chapter += " Premier objectif : rejoindre la Guilde d’Renrenix.";
		}
		// revealAt identifies the chapter, so moving to a new chapter resets the scroll to the
		// top.
		if (narrativeChapter != revealAt) {
			narrativeChapter = revealAt;
			narrativeScroll = 0;
			narrativeMaximum = 0;
		}
		CinematicOverlayLayout.Rect narrative = layout.narrative();
		CinematicOverlayStyle.drawIntroductionPanel(context, narrative);
		drawUniformText(context, field_22793, "PREMIERS PAS",
				new CinematicOverlayLayout.Rect(narrative.x() + 12, narrative.y() + 7, narrative.width() - 24, 16),
				"text-label", CinematicOverlayStyle.GOLD, true, 0);
		// Before revealAt only the heading is drawn. This happens only for the first chapter,
		// during its first 900 ms.
		if (elapsed < revealAt) {
			return;
		}
		float reveal = class_3532.method_15363((elapsed - revealAt) / (float) REVEAL_DURATION_MS, 0.0F, 1.0F);
		// For example, 825 ms after the reveal gives 0.5 and alpha 128. The floor of 4 keeps the
		// text from being fully transparent.
		int color = withAlpha(CinematicOverlayStyle.TEXT, Math.max(4, Math.round(reveal * 255.0F)));
		int textWidth = narrative.width() - 24;
		int bodyHeight = narrative.height() - 31;
		// The lines are wrapped the same way drawUniformText wraps them, so the scrolling decision
		// matches what is drawn.
		int total = uniformLines(field_22793, chapter, textWidth, "text-body").size();
		int lineHeight = 13;
		// For example, a body 60 pixels high fits 4 lines of 13, so a 5-line chapter scrolls and
		// gives up 14 pixels for the hint line.
		boolean scrolling = total > Math.max(1, bodyHeight / lineHeight);
		if (scrolling) {
			bodyHeight -= 14;
		}
		// Text that does not scroll is centred vertically. For example, 2 lines in a 60-pixel body
		// get (60 − 26) / 2 = 17 pixels of top padding.
		int topPadding = scrolling ? 0 : Math.max(0, (bodyHeight - total * lineHeight) / 2);
		narrativeMaximum = drawUniformText(context, field_22793, chapter,
				new CinematicOverlayLayout.Rect(narrative.x() + 12, narrative.y() + 24 + topPadding, textWidth,
						bodyHeight - topPadding),
				"text-body", color, true, narrativeScroll);
		// This clamps the scroll if the maximum shrank, for example after the chapter text got
		// shorter.
		narrativeScroll = Math.min(narrativeScroll, narrativeMaximum);
		if (scrolling) {
			drawUniformText(context, field_22793, "Molette · Page préc./suiv.",
					new CinematicOverlayLayout.Rect(narrative.x() + 12, narrative.bottom() - 17, textWidth, 15),
					"text-label", CinematicOverlayStyle.MUTED, true, 0);
		}
	}

	private void drawObjective(class_332 context, CinematicOverlayLayout.Introduction layout, long elapsed) {
		// The panel appears only from 20 s and only when the layout makes it visible, which
		// mirrors the text appended at the same time.
		if (elapsed < 20_000L || !layout.objective().visible()) {
			return;
		}
		float reveal = class_3532.method_15363((elapsed - 20_000L) / (float) REVEAL_DURATION_MS, 0.0F, 1.0F);
		int alpha = Math.max(20, Math.round(reveal * 255.0F));
		CinematicOverlayLayout.Rect objective = layout.objective();
		CinematicOverlayStyle.drawIntroductionPanel(context, objective, alpha);
		String description = "Rejoindre la Guilde d’Renrenix";
		// This takes two passes. A one-line layout supplies the description width for wrapping,
		// then the layout is rebuilt with the real line count.
		CinematicOverlayLayout.ObjectiveContent content = layout.objectiveContent(1);
		int descriptionLines = uniformLines(field_22793, description, content.description().width(), "text-label").size();
		content = layout.objectiveContent(descriptionLines);
		CinematicOverlayLayout.Rect medallion = content.medallion();
		int medallionSize = medallion.width();
		int centerX = medallion.x() + medallionSize / 2;
		int centerY = medallion.y() + medallionSize / 2;
		CinematicOverlayStyle.drawMedallionBase(context, centerX, centerY, medallionSize);
		// The marker is 10 pixels smaller than the medallion but never below 16.
		ObjectiveIconRenderer.drawMarker(context, centerX, centerY, Math.max(16, medallionSize - 10));
		CinematicOverlayStyle.drawMedallionFrame(context, centerX, centerY, medallionSize);
		drawUniformText(context, field_22793, "PREMIER OBJECTIF", content.title(), "text-label",
				withAlpha(CinematicOverlayStyle.GOLD, alpha), true, 0);
		drawUniformText(context, field_22793, description, content.description(), "text-label",
				withAlpha(CinematicOverlayStyle.TEXT, alpha), true, 0);
	}

	public IntroductionPresentationLayout presentationLayout() {
		return presentation;
	}

	/** Wraps text to the given width, using bold only for the title role. */
	private static java.util.List<class_5481> uniformLines(class_327 renderer, String value, int width, String role) {
		// Only the "text-title-md" role is bold; every other role string gives plain text.
		class_2561 text = RpText.readable(value).method_27694(style -> style.method_10982(role.equals("text-title-md")));
		// The width is at least 1, so a collapsed rectangle still wraps.
		return renderer.method_1728(text, Math.max(1, width));
	}

	private int drawUniformText(class_332 context, class_327 renderer, String value, CinematicOverlayLayout.Rect rect,
			String role, int color, boolean centered, int offset) {
		java.util.List<class_5481> lines = uniformLines(renderer, value, rect.width(), role);
		int lineHeight = 13;
		// At least one line is always shown. For example, 7 lines with 3 visible give a maximum of
		// 4, and any offset is clamped to 0–4.
		int visible = Math.max(1, rect.height() / lineHeight);
		int maximum = Math.max(0, lines.size() - visible);
		int start = class_3532.method_15340(offset, 0, maximum);
		// The rectangle is in canvas units, so presentation.guiRect converts it into the units the
		// clip expects.
		CinematicOverlayLayout.Rect clip = presentation.guiRect(rect);
		context.method_51452();
		context.method_44379(clip.x(), clip.y(), clip.right(), clip.bottom());
		// When the text pixel scale is below 2, the buffers are wrapped by
		// UiTextSampling.smoothBuffers; otherwise the originals are used.
		class_4597 textBuffers = uniformBuffers(context.method_51450(), presentation.textPixelScale());
		try {
			for (int index = start; index < Math.min(lines.size(), start + visible); index++) {
				class_5481 line = lines.get(index);
				// Centred lines are offset by half the spare width, and every x is passed through
				// presentation.snapText.
				float x = presentation.snapText(centered
						? rect.x() + (rect.width() - renderer.method_30880(line)) / 2.0F
						: rect.x());
				context.method_51448().method_22903();
				try {
					context.method_51448().method_46416(x, rect.y() + (index - start) * lineHeight, 0.0F);
					renderer.method_22942(line, 0.0F, 0.0F, color, false, context.method_51448().method_23760().method_23761(),
							textBuffers, class_327.class_6415.field_33993, 0, 15_728_880);
				} finally {
					context.method_51448().method_22909();
				}
			}
			context.method_51452();
		} finally {
			// The clip is removed in finally, even if drawing a line fails.
			context.method_44380();
		}
		// This returns the largest valid scroll offset, which drawChapter keeps in
		// narrativeMaximum for the input handlers.
		return maximum;
	}

	static class_4597 uniformBuffers(class_4597 original, int physicalScale) {
		return physicalScale < 2 ? UiTextSampling.smoothBuffers(original) : original;
	}

	private void sendStageIfNeeded(long elapsed) {
		if (!authoritativeNetworking) {
			return;
		}
		// The stage is 1 before 4.5 s, 2 before 16.5 s and 3 after. A stage is recorded only once
		// it is sent, so a channel that cannot send yet is retried on the next frame.
		int stage = elapsed < 4_500L ? 1 : elapsed < 16_500L ? 2 : 3;
		if (stage == sentStage || !net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(RenrenixPackets.INTRO_STAGE)) {
			return;
		}
		sentStage = stage;
		class_2540 buf = new class_2540(io.netty.buffer.Unpooled.buffer());
		buf.writeInt(stage);
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(RenrenixPackets.INTRO_STAGE, buf);
	}

	private void sendFinish() {
		// The finish packet goes out at most once, and never from a non-authoritative instance.
		if (!authoritativeNetworking || finishSent || !net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(RenrenixPackets.INTRO_FINISH)) {
			return;
		}
		finishSent = true;
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(RenrenixPackets.INTRO_FINISH, new class_2540(io.netty.buffer.Unpooled.buffer()));
	}

	private void playCompletionDing(long elapsed) {
		if (completionDingPlayed || elapsed < BUTTON_DELAY_MS) {
			return;
		}
		// The flag is set before playing, so the ding sounds once when 31 s is reached.
		completionDingPlayed = true;
		class_310 client = class_310.method_1551();
		client.method_1483().method_4873(class_1109.method_4758(class_3417.field_14627, 1.2F));
	}

	private void playNarrativeCue(long elapsed) {
		// For example, 14,000 ms gives step 3. A preview that starts past 26.5 s jumps straight to
		// step 5 and plays only that cue.
		int nextStep = elapsed >= 26_500L ? 5 : elapsed >= 20_000L ? 4 : elapsed >= 13_000L ? 3 : elapsed >= 6_500L ? 2 : elapsed >= 900L ? 1 : 0;
		if (nextStep <= narrativeCueStep) {
			return;
		}
		narrativeCueStep = nextStep;
		class_310 client = class_310.method_1551();
		switch (nextStep) {
			case 1 -> client.method_1483().method_4873(class_1109.method_4758(class_3417.field_14703, 0.9F));
			case 2 -> client.method_1483().method_4873(class_1109.method_4758(class_3417.field_26980, 1.05F));
			case 3 -> client.method_1483().method_4873(class_1109.method_4758(class_3417.field_15119, 0.95F));
			case 4 -> client.method_1483().method_4873(class_1109.method_4758(class_3417.field_14891, 1.15F));
			case 5 -> client.method_1483().method_4873(class_1109.method_4758(class_3417.field_26980, 1.35F));
			default -> {
			}
		}
	}

	private long elapsed() {
		// Clamped to zero in case the clock reads earlier than openedAt.
		return Math.max(0L, class_156.method_658() - openedAt);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double amount) {
		keyboardNavigation = false;
		// The narrative rectangle is converted to GUI coordinates so it can be compared with the
		// mouse position.
		CinematicOverlayLayout.Rect box = presentation.guiRect(presentation.geometry().narrative());
		if (mouseX >= box.x() && mouseX < box.right() && mouseY >= box.y() && mouseY < box.bottom()) {
			// Each wheel event moves exactly one line, whatever its magnitude. A positive amount
			// scrolls back toward the top.
			narrativeScroll = class_3532.method_15340(narrativeScroll - (int) Math.signum(amount), 0, narrativeMaximum);
			return true;
		}
		return super.method_25401(mouseX, mouseY, amount);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		keyboardNavigation = true;
		// Key 267 moves two lines forward and 266 moves two lines back, both clamped to the
		// current maximum. These are the keys named in the on-screen hint.
		if (keyCode == 266 || keyCode == 267) {
			narrativeScroll = class_3532.method_15340(narrativeScroll + (keyCode == 267 ? 2 : -2), 0, narrativeMaximum);
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public void method_16014(double mouseX, double mouseY) {
		keyboardNavigation = false;
		super.method_16014(mouseX, mouseY);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		keyboardNavigation = false;
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public void method_25410(class_310 client, int width, int height) {
		// Focus is captured before the super call. Afterwards, focus is given to whatever
		// actionButton refers to at that point.
		actionFocused = actionButton != null && actionButton.method_25370();
		super.method_25410(client, width, height);
		if (actionFocused) {
			method_48265(actionButton);
		}
	}

	private static int withAlpha(int color, int alpha) {
		// For example, color 0xFF112233 with alpha 128 becomes 0x80112233. The alpha is clamped to
		// 0–255 first.
		return class_3532.method_15340(alpha, 0, 255) << 24 | (color & 0x00FFFFFF);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25432() {
		// Both exit paths stop the cinematic state, but only this one sends the finish packet.
		IntroCinematicState.stop();
		sendFinish();
		super.method_25432();
	}

	@Override
	public void method_25419() {
		IntroCinematicState.stop();
		if (!authoritativeNetworking) {
			// With no server driving it, the objective HUD is shown locally using the path's
			// guild, or null when there is no path.
			IntroObjectiveHud.show(cinematicPath == null ? null : cinematicPath.guild());
		}
		if (field_22787 != null) {
			field_22787.method_1507(null);
		}
	}

	/**
	 * The button is drawn in canvas coordinates under the presentation scale, while its hit area
	 * uses the converted GUI rectangle from the constructor.
	 */
	private final class IntroButton extends class_4264 {
		private final Runnable action;
		private final CinematicOverlayLayout.Rect artwork;
		private float hoverProgress;

		private IntroButton(CinematicOverlayLayout.Rect artwork, String label, Runnable action) {
			super(presentation.guiRect(artwork).x(), presentation.guiRect(artwork).y(),
					presentation.guiRect(artwork).width(), presentation.guiRect(artwork).height(), RpText.readable(label));
			this.artwork = artwork;
			this.action = action;
		}

		@Override
		public void method_25306() {
			// The click sound plays before the action runs.
			ClientUiSounds.click();
			action.run();
		}

		@Override
		protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
			// The button counts as hovered when the mouse is inside its GUI bounds, or when it has
			// focus during keyboard navigation.
			boolean hovered = mouseX >= method_46426() && mouseX < method_46426() + method_25368()
					&& mouseY >= method_46427() && mouseY < method_46427() + method_25364()
					|| keyboardNavigation && method_25370();
			float target = hovered ? 1.0F : 0.0F;
			// Each frame eases hoverProgress toward 0 or 1 by a factor of 0.24 + delta × 0.1,
			// clamped to 0–1, which gives a short fade.
			hoverProgress = class_3532.method_16439(class_3532.method_15363(0.24F + delta * 0.1F, 0.0F, 1.0F), hoverProgress, target);
			context.method_51448().method_22903();
			try {
				context.method_51448().method_22905(presentation.scale(), presentation.scale(), 1.0F);
				CinematicOverlayStyle.drawActionButton(context, artwork.x(), artwork.y(), artwork.width(), artwork.height(), hoverProgress);
				// The current message is read back as a string, so the label set each frame in
				// method_25394 is what gets drawn, centred on one 13-pixel line.
				drawUniformText(context, class_310.method_1551().field_1772, method_25369().getString(),
						new CinematicOverlayLayout.Rect(artwork.x() + 8, artwork.y() + (artwork.height() - 13) / 2,
								artwork.width() - 16, 13), "text-body", CinematicOverlayStyle.TEXT, true, 0);
			} finally {
				context.method_51448().method_22909();
			}
		}

		@Override
		protected void method_47399(net.minecraft.class_6382 builder) {
			method_37021(builder);
		}
	}
}
