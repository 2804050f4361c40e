/*
 * Runs the client side of a timed lockpicking challenge whose outcome the server decides, with
 * progress counted out of four. Each frame draws the case, a rounded-up countdown and one track
 * per ward, and the active ward's cursor moves with the time since the screen opened. The action
 * button or Space sends the current cursor through the Transport, then blocks further attempts
 * until the server calls acceptProgress or finish. finish records the result, and the tick handler
 * closes the screen after a short delay. Closing or removing the screen before a result sends a
 * cancel at most once.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.LockpickingClientNetworking;
import fr.renrenix.rp.client.LockpickingJumpReleaseGuard;
import fr.renrenix.rp.client.ui.components.RenrenixNativeButton;
import fr.renrenix.rp.client.ui.components.RenrenixNativePainter;
import fr.renrenix.rp.client.ui.components.EngravedInventoryText;
import fr.renrenix.rp.client.ui.components.LockpickingCasePainter;
import fr.renrenix.rp.client.ui.layout.LockpickingLayout;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.lockpicking.LockpickingChallenge;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class LockpickingScreen extends class_437 {
    private static final int TRACK_HEIGHT = 18;
    /**
     * A success stays on screen for 1.5 s of wall-clock time, and closing is refused during that
     * time.
     */
    private static final long SUCCESS_DISPLAY_NANOS = TimeUnit.MILLISECONDS.toNanos(1_500);

    private final UUID sessionId;
    private final long durationMillis;
    private final List<LockpickingChallenge.Ward> wards;
    private final Transport transport;
    /**
     * Countdown, cursor motion and attempt spacing all measure from construction, so the elapsed
     * value sent with an attempt matches the cursor the player saw.
     */
    private final long openedAtNanos = System.nanoTime();
    /**
     * Index of the active ward; only server calls advance it (acceptProgress, or finish with
     * result 0).
     */
    private int completedWards;
    private boolean waitingForServer;
    private boolean finished;
    private boolean cancelSent;
    /**
     * -1 means no result yet; statusText maps 0 to opened, 1 to a broken pick, 2 to interrupted
     * and 3 to refused.
     */
    private int result = -1;
    /**
     * Tick counter; non-success results close 32 ticks after finish.
     */
    private int age;
    private int finishedAtAge;
    private long finishedAtNanos;
    /**
     * Starting at -180 lets an attempt at elapsed 0 pass the 180 ms spacing check (0 - (-180) =
     * 180).
     */
    private long lastAttemptElapsed = -180;
    /**
     * Read by finish so the jump-release guard is armed on success only when Space triggered the
     * final attempt.
     */
    private boolean lastAttemptUsedSpace;
    private LockpickingLayout geometry;
    private LockButton action;
    private LockButton cancel;
    private boolean keyboardNavigation;

    /**
     * The door label and use count are ignored; the default Transport forwards to
     * LockpickingClientNetworking.
     */
    public LockpickingScreen(UUID sessionId, String ignoredDoorLabel, int ignoredUseCount, long durationMillis, List<LockpickingChallenge.Ward> wards) {
        this(sessionId, durationMillis, wards, new Transport() {
            @Override
            public void attempt(UUID session, int sequence, int ward, long elapsed, float cursor) {
                LockpickingClientNetworking.sendAttempt(session, sequence, ward, elapsed, cursor);
            }

            @Override
            public void cancel(UUID session) {
                LockpickingClientNetworking.sendCancel(session);
            }
        });
    }

    private LockpickingScreen(UUID sessionId, long durationMillis, List<LockpickingChallenge.Ward> wards, Transport transport) {
        super(class_2561.method_43471("screen.renrenix_rp.lockpicking.title"));
        this.sessionId = Objects.requireNonNull(sessionId);
        this.durationMillis = durationMillis;
        // Copied so later changes to the caller's list do not reach the screen; List.copyOf
        // rejects null elements.
        this.wards = List.copyOf(wards);
        this.transport = Objects.requireNonNull(transport);
    }

    /**
     * Throws unless running in a development environment with the system property
     * renrenix.ui.gallery.capture set to true, so a custom Transport is only possible there.
     */
    public static LockpickingScreen createDevelopmentGalleryScreen(UUID sessionId, long durationMillis, List<LockpickingChallenge.Ward> wards, Transport transport) {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Explicit development gallery required");
        }
        return new LockpickingScreen(sessionId, durationMillis, wards, transport);
    }

    @Override
    protected void method_25426() {
        // Read before the buttons are replaced, so rebuilding keeps focus on Annuler when it was
        // focused; the null check keeps the first init from matching a null focus.
        boolean restoreCancel = method_25399() == cancel && cancel != null;
        this.geometry = LockpickingLayout.at(this.field_22789, this.field_22790);
        this.cancel = this.method_37063(new LockButton(this.geometry.cancelX(), this.geometry.footerY(), 96, "Annuler", b -> this.method_25419(), false));
        this.action = this.method_37063(new LockButton(this.geometry.actionX(), this.geometry.footerY(), this.geometry.actionWidth(), "Aligner · Espace", b -> this.attemptCurrentWard(false), true));
        // Refreshes enablement first, so focus goes to the action button only if an attempt is
        // currently allowed.
        updateActions();
        method_48265(!restoreCancel && action.field_22763 ? action : cancel);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) { boolean restoreCancel = method_25399() == cancel; super.method_25410(client, width, height); method_48265(!restoreCancel && action.field_22763 ? action : cancel); }

    public boolean matches(UUID candidate) {
        return sessionId.equals(candidate);
    }

    /**
     * Le serveur reste la source de vérité ; un avancement irrégulier est ignoré.
     */
    public void acceptProgress(int authoritativeCompletedWards) {
        // Only the exact next step is accepted: with 1 ward done, 2 is taken, while a repeated 2
        // or a jump to 3 is ignored. Values of 4 or more are dropped because full completion
        // arrives through finish(0).
        if (finished || authoritativeCompletedWards != completedWards + 1 || authoritativeCompletedWards >= 4) {
            return;
        }
        completedWards = authoritativeCompletedWards;
        waitingForServer = false;
    }

    public void finish(int authoritativeResult) {
        // The first result wins; any later finish call is ignored.
        if (finished) return;
        result = authoritativeResult;
        // Success marks all four wards as done, so every track is drawn pinned and checked.
        if (result == 0) completedWards = 4;
        waitingForServer = false;
        finished = true;
        // Both clocks are kept: ticks for the 32-tick close of other results, nanoseconds for the
        // success display.
        finishedAtAge = age;
        finishedAtNanos = System.nanoTime();
        if (result == 0 && field_22787 != null && lastAttemptUsedSpace) LockpickingJumpReleaseGuard.arm(field_22787);
    }

    @Override
    public void method_25393() {
        age++;
        // result is -1 before finish, so otherResultDelayElapsed can be true early; the finished
        // check in the close condition prevents that.
        boolean successDelayElapsed = result == 0 && !successDisplayPending();
        boolean otherResultDelayElapsed = result != 0 && age - finishedAtAge >= 32;
        if (finished && field_22787 != null && (successDelayElapsed || otherResultDelayElapsed)) field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 == null || field_22787.field_1687 == null) method_25420(context);
        LockpickingLayout g = geometry;
        LockpickingCasePainter.frame(context, g);
        EngravedInventoryText.draw(context, "Crochetage", g.left() + 24, g.top() + (g.compact() ? 20 : 24), g.width() - 48, g.compact() ? 14 : 18, 0xFFECD9AB);
        // Rounds up: 4001 ms left gives (4001 + 999) / 1000 = 5 s; once time runs out it shows 0.
        // At 5 s or less the danger colour is used.
        long seconds = (Math.max(0, durationMillis - elapsedMillis()) + 999) / 1000;
        RenrenixNativePainter.centered(context, field_22793, seconds + " s", g.left() + g.width() - 42, g.top() + (g.compact() ? 23 : 28), 11, seconds <= 5 ? "danger" : "accent-strong");
        RenrenixNativePainter.text(context, field_22793, g.compact() ? "Visez l’or · Goupilles " + completedWards + "/4" : "Placez chaque goupille dans son repère doré · " + completedWards + "/4", g.left() + 24, g.top() + (g.compact() ? 38 : 49), g.compact() ? 11 : 13, "text-secondary");
        // Progress diamonds: done wards success, the active one accent, the rest border; drawn
        // only in the non-compact layout.
        if (!g.compact()) for (int i = 0; i < 4; i++) drawDiamond(context, g.left() + g.width() / 2 - 30 + i * 20, g.top() + 74, 3, c(i < completedWards ? "success" : i == completedWards ? "accent-strong" : "border"));
        // Sampled once per frame so all tracks use the same time.
        long elapsed = elapsedMillis();
        for (int index = 0; index < wards.size(); index++) {
            // Numerals come from a fixed four-entry array indexed by ward.
            RenrenixNativePainter.centered(context, field_22793, new String[]{"I","II","III","IV"}[index], g.trackX() - 20, g.trackY(index) + 2, 13, index == completedWards ? "accent-strong" : "text-muted");
            drawWard(context, wards.get(index), index, elapsed, g.trackX(), g.trackY(index), g.trackWidth());
        }
        RenrenixNativePainter.centered(context, field_22793, statusText(), g.left() + g.width() / 2, g.statusY(), 13, result == 0 ? "success" : result == 1 ? "danger" : "text-secondary");
        // Run every frame because enablement depends on time: the timeout, the 180 ms spacing and
        // the success display.
        updateActions();
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void updateActions() {
        if (this.action == null) return;
        long elapsed = elapsedMillis();
        // Mirrors the guard in attemptCurrentWard, so the button is enabled only when a click
        // would actually send.
        this.action.field_22763 = !finished && !waitingForServer && completedWards < wards.size() && elapsed < durationMillis && elapsed - lastAttemptElapsed >= 180;
        this.action.method_25355(class_2561.method_43470(finished ? "Terminé" : waitingForServer ? "Vérification…" : "Aligner · Espace"));
        // Cancel is disabled only while the success display is pending.
        this.cancel.field_22763 = !successDisplayPending();
        this.cancel.method_25355(class_2561.method_43470(finished ? "Fermer" : "Annuler"));
    }

    private String statusText() {
        if (result == 0) return "Serrure ouverte.";
        if (result == 1) return "Le crochet s’est brisé.";
        if (result == 3) return "Le mécanisme refuse cette tentative.";
        if (result == 2) return "Crochetage interrompu.";
        // Time is up but no result has arrived, so the screen waits for the server's finish call.
        if (elapsedMillis() >= durationMillis) return "Délai écoulé · réponse attendue.";
        if (waitingForServer) return "La goupille résiste… réponse attendue.";
        return "Une erreur brisera le crochet.";
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        keyboardNavigation = true;
        // Key code 32 is Space. The guard is armed and the key consumed even when the attempt is
        // rejected.
        if (keyCode == 32) {
            if (field_22787 != null) LockpickingJumpReleaseGuard.arm(field_22787);
            attemptCurrentWard(true);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    /**
     * Mouse movement, clicks and scrolling turn keyboardNavigation off; LockButton reads it
     * through a supplier at draw time.
     */
    @Override public void method_16014(double mouseX, double mouseY) { keyboardNavigation = false; super.method_16014(mouseX, mouseY); }
    @Override public boolean method_25402(double mouseX, double mouseY, int button) { keyboardNavigation = false; return super.method_25402(mouseX, mouseY, button); }
    @Override public boolean method_25401(double mouseX, double mouseY, double amount) { keyboardNavigation = false; return super.method_25401(mouseX, mouseY, amount); }

    private static int c(String token) { return RenrenixUiTokens.color(token); }
    private static void drawDiamond(class_332 context, int centerX, int centerY, int radius, int color) {
        for (int offset = -radius; offset <= radius; offset++) {
            // Rows run from -radius to radius and shrink toward the tips: radius 3 gives widths 1,
            // 3, 5, 7, 5, 3, 1 pixels.
            int halfWidth = radius - Math.abs(offset);
            context.method_25294(centerX - halfWidth, centerY + offset, centerX + halfWidth + 1, centerY + offset + 1, color);
        }
    }
    private void drawWard(class_332 context, LockpickingChallenge.Ward ward, int index, long elapsed, int trackX, int y, int trackWidth) {
        boolean completed = index < completedWards;
        boolean active = index == completedWards && !finished;
        LockpickingCasePainter.housing(context, trackX, y, trackWidth, TRACK_HEIGHT, active, completed);
        drawTarget(context, ward, trackX + 2, y + 2, trackWidth - 4, 14);
        // Done wards stay pinned at the target centre; other wards keep following positionAt, even
        // after finish.
        float cursorPosition = completed ? ward.targetCenter() : LockpickingChallenge.positionAt(ward, elapsed);
        // Cursor percent 0–100 is mapped onto trackWidth - 5 pixels inside the 2 px inset: with
        // width 205, cursor 50 gives x = trackX + 2 + 100.
        int cursorX = trackX + 2 + Math.round(cursorPosition / 100.0F * (trackWidth - 5));
        LockpickingCasePainter.cursor(context, cursorX, y, TRACK_HEIGHT, active, completed);
        if (completed) drawCheckGlyph(context, trackX + trackWidth - 7, y - 7, c("success"));
    }
    private static void drawCheckGlyph(class_332 context, int centerX, int centerY, int color) { LockpickingCasePainter.check(context, centerX, centerY, color); }

    private static void drawTarget(class_332 context, LockpickingChallenge.Ward ward, int x, int y, int width, int height) {
        float start = LockpickingChallenge.wrap(ward.targetCenter() - ward.targetHalfWidth());
        float end = LockpickingChallenge.wrap(ward.targetCenter() + ward.targetHalfWidth());
        // Keeps the accent token's RGB and replaces its alpha with 0xE2.
        int color = (c("accent-strong") & 0xFFFFFF) | 0xE2000000;
        // When wrapping leaves start after end, the band crosses the 100/0 seam and is drawn as
        // two segments, 0 to end and start to 100.
        if (start <= end) {
            fillTrackSegment(context, x, y, width, height, start, end, color);
        } else {
            fillTrackSegment(context, x, y, width, height, 0.0F, end, color);
            fillTrackSegment(context, x, y, width, height, start, 100.0F, color);
        }
    }

    private static void fillTrackSegment(class_332 context, int x, int y, int width, int height, float start, float end, int color) {
        int left = x + Math.round(start / 100.0F * width);
        int right = x + Math.round(end / 100.0F * width);
        // A segment is always at least one pixel wide.
        right = Math.max(left + 1, right);
        context.method_25294(left, y, right, y + height, 0xFF4B3D21);
        context.method_25294(left, y, right, y + 1, color);
        context.method_25294(left, y + height - 1, right, y + height, color);
        // Diagonal hatching every 7 px. Starting one height left of the segment lets stripes
        // entering from the left edge appear, and each row shifts by offset / 2. Pixels are
        // clipped to [left, right).
        for (int startX = left - height; startX < right; startX += 7) {
            for (int offset = 1; offset < height - 1; offset++) {
                int px = startX + offset / 2;
                if (px >= left && px < right) context.method_25294(px, y + offset, px + 1, y + offset + 1, 0xFFB99752);
            }
        }
    }

    public interface Transport {
        void attempt(UUID session, int sequence, int ward, long elapsed, float cursor);
        void cancel(UUID session);
    }

    private final class LockButton extends RenrenixNativeButton {
        private final boolean primary;
        LockButton(int x, int y, int width, String label, class_4185.class_4241 action, boolean primary) { super(x, y, width, label, action, primary, () -> keyboardNavigation); this.primary = primary; }
        @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // The clasp is highlighted only when the button is enabled and either hovered or
            // showing keyboard focus.
            LockpickingCasePainter.clasp(context, method_46426(), method_46427(), field_22758, field_22759, field_22763, field_22763 && (method_49606() || isFocusVisible()), primary);
            RenrenixNativePainter.centered(context, LockpickingScreen.this.field_22793, method_25369().getString(), method_46426() + field_22758 / 2, method_46427() + 9, 13, field_22763 ? "ivory" : "text-muted");
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing is refused during the success display; otherwise a cancel is sent once and
        // method_1507(null) is called.
        if (successDisplayPending()) return;
        sendCancelOnce();
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    @Override
    public void method_25432() {
        // Removal also cancels; sendCancelOnce keeps this from duplicating a cancel already sent
        // by closing, and sends nothing after finish.
        sendCancelOnce();
        super.method_25432();
    }

    private void attemptCurrentWard(boolean usedSpace) {
        long elapsed = elapsedMillis();
        // Same conditions as the action button's enablement, so Space and clicks obey one rule.
        if (finished || waitingForServer || completedWards >= wards.size() || elapsed >= durationMillis || elapsed - lastAttemptElapsed < 180) return;
        ClientUiSounds.click();
        LockpickingChallenge.Ward ward = wards.get(completedWards);
        float cursor = LockpickingChallenge.positionAt(ward, elapsed);
        // Recorded before sending; waitingForServer blocks new attempts until acceptProgress or
        // finish clears it.
        lastAttemptElapsed = elapsed;
        lastAttemptUsedSpace = usedSpace;
        waitingForServer = true;
        updateActions();
        // Focus moves to cancel because the action button has just been disabled.
        if (cancel != null) method_48265(cancel);
        // The sequence is the completed count after success (completedWards + 1), and elapsed and
        // cursor come from the same sample.
        transport.attempt(sessionId, completedWards + 1, completedWards, elapsed, cursor);
    }

    private void sendCancelOnce() {
        if (finished || cancelSent) return;
        cancelSent = true;
        transport.cancel(sessionId);
    }

    private long elapsedMillis() {
        // Integer division truncates to whole milliseconds, and the result is clamped at zero.
        return Math.max(0L, (System.nanoTime() - openedAtNanos) / 1_000_000L);
    }

    private boolean successDisplayPending() {
        return finished && result == 0
                && System.nanoTime() - finishedAtNanos < SUCCESS_DISPLAY_NANOS;
    }
}
