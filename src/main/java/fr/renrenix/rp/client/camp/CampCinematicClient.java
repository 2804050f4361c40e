/*
 * Plays the server-driven camp camera path and shows a full-screen overlay with a phase label and
 * a progress bar. Camera packets are decoded off-thread. Bad packets are logged at most once per
 * 5000-unit window. Good packets become cues in the shared CampCinematicState on the client
 * thread. The state's answer opens, keeps or releases the CampScreen, and the screen that was open
 * before is remembered so it can be restored. A tick hook handles expiry, yields to the boat and
 * intro cinematics, and forces the overlay back when another screen replaces it. `active` and
 * `currentFrame` let camera code read the current sample only while no higher-priority cinematic
 * is running.
 */
package fr.renrenix.rp.client.camp;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.camp.CampCameraPath;
import fr.renrenix.rp.camp.CampNetwork;
import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.DeathClientState;
import fr.renrenix.rp.client.IntroCinematicState;
import fr.renrenix.rp.client.font.UniformFontSelector;
import fr.renrenix.rp.client.screen.RenrenixTitleHtmlScreen;
import fr.renrenix.rp.client.screen.BoatCinematicScreen;
import fr.renrenix.rp.client.screen.CharacterIntroductionScreen;
import fr.renrenix.rp.client.screen.DownedScreen;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_418;
import net.minecraft.class_419;
import net.minecraft.class_434;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4597;
import net.minecraft.class_465;
import net.minecraft.class_500;
import net.minecraft.class_5481;

/** Binds the decoded camp camera to its presentation lifecycle. */
public final class CampCinematicClient {
    private static final CampCinematicState STATE = new CampCinematicState();
    /**
     * Long.MIN_VALUE means no warning has been logged yet. compareAndSet lets only one thread win
     * each window when several bad packets race.
     */
    private static final AtomicLong LAST_BAD_PACKET = new AtomicLong(Long.MIN_VALUE);
    private static CampScreen screen;
    private static class_437 previous;
    /**
     * A snapshot of connection, world, player and dimension taken when the screen is created.
     * Restoring the previous screen is allowed only if these still match.
     */
    private static CampCinematicState.Context screenContext;
    private static boolean registered;

    private CampCinematicClient() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(CampNetwork.CAMERA, (client, handler, buffer, responses) -> {
            final CampNetwork.CameraPacket packet;
            try {
                packet = CampNetwork.readCamera(buffer);
            } catch (DecoderException | IllegalArgumentException | IndexOutOfBoundsException malformed) {
                long now = class_156.method_658(), last = LAST_BAD_PACKET.get();
                if ((last == Long.MIN_VALUE || now - last >= 5_000L) && LAST_BAD_PACKET.compareAndSet(last, now)) RenrenixRpMod.LOGGER.warn("Paquet de caméra de camp invalide ignoré: {}", malformed.toString());
                return;
            }
            client.execute(() -> {
                // Packets queued from an older connection are ignored.
                if (client.method_1562() != handler) return;
                // Ticking first lets expiry and priority changes settle before the new cue is
                // judged.
                tick(client);
                if (higherPriorityCamera()) return;
                CampCinematicState.Context current = context(client);
                CampCinematicState.Cue cue = new CampCinematicState.Cue(packet.instance(), packet.template(), packet.dimension(), packet.elapsedTicks(), packet.durationTicks(), packet.preview(), packet.stop(), packet.points());
                CampCinematicState.Change change = STATE.accept(cue, handler, current, class_156.method_658());
                if (change == CampCinematicState.Change.STOPPED) releaseScreen(client, true);
                else if (change == CampCinematicState.Change.STARTED) {
                    // An overlay that is already showing is reused, so `previous` and
                    // `screenContext` keep the values from its first opening.
                    if (screen == null || client.field_1755 != screen) {
                        previous = safePrevious(client.field_1755) ? client.field_1755 : null;
                        screenContext = current;
                        screen = new CampScreen();
                    }
                    client.method_1507(screen);
                }
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(CampCinematicClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATE.disconnect(handler);
            if (screenContext != null && screenContext.connection() == handler) releaseScreen(client, false);
        });
    }

    private static CampCinematicState.Context context(class_310 client) {
        return new CampCinematicState.Context(client.method_1562(), client.field_1687, client.field_1724,
                client.field_1687 == null ? null : client.field_1687.method_27983().method_29177().toString(),
                client.field_1724 != null && client.field_1724.method_5805(), DeathClientState.isDowned());
    }

    /**
     * The boat cinematic and an active intro path take over the view; the camp camera yields to
     * them.
     */
    private static boolean higherPriorityCamera() {
        return BoatCinematicState.active() || IntroCinematicState.activePath() != null;
    }

    private static void tick(class_310 client) {
        CampCinematicState.Context current = context(client);
        // This is read before STATE.tick, which may end the cue and change what matches.
        boolean canRestore = STATE.matches(current);
        if (STATE.tick(current, class_156.method_658())) releaseScreen(client, canRestore);
        else if (STATE.active() && higherPriorityCamera()) {
            STATE.clear();
            releaseScreen(client, false);
        } else if (STATE.active() && screen != null && client.field_1755 != screen) {
            if (STATE.cue().preview()) {
                STATE.cancelPreview();
                releaseScreen(client, false);
            } else client.method_1507(screen);
        }
    }

    /** Whether the camp camera currently drives the view. */
    public static boolean active() {
        class_310 client = class_310.method_1551();
        return client != null && STATE.active() && !higherPriorityCamera()
                && !STATE.expired(context(client), class_156.method_658());
    }

    /**
     * Returns an empty string when no cue is active.
     */
    public static String currentInstance() { return STATE.active() ? STATE.cue().instance() : ""; }

    /** Current camera sample, or null when the camp camera is not driving the view. */
    public static CampCameraPath.Point currentFrame(class_310 client) {
        if (client == null || !STATE.active() || higherPriorityCamera() || STATE.expired(context(client), class_156.method_658())) return null;
        return STATE.frame(class_156.method_658());
    }

    /**
     * Rejects the overlay itself, the downed, boat and intro screens, the custom title screen and
     * the other listed screen types, so releasing never reopens one of them.
     */
    private static boolean safePrevious(class_437 candidate) {
        return candidate != null && !(candidate instanceof class_465) && !(candidate instanceof CampScreen)
                && !(candidate instanceof class_418) && !(candidate instanceof DownedScreen)
                && !(candidate instanceof BoatCinematicScreen) && !(candidate instanceof CharacterIntroductionScreen)
                && !(candidate instanceof class_442) && !(candidate instanceof RenrenixTitleHtmlScreen)
                && !(candidate instanceof class_419) && !(candidate instanceof class_434)
                && !(candidate instanceof class_412) && !(candidate instanceof class_500);
    }

    private static boolean sameScreenContext(CampCinematicState.Context current) {
        return screenContext != null && current.usable() && screenContext.connection() == current.connection()
                && screenContext.world() == current.world() && screenContext.player() == current.player()
                && screenContext.dimension().equals(current.dimension());
    }

    /**
     * Fields are cleared before the screen switch so any reentry sees no owned screen. The screen
     * is changed only if the overlay is still shown, so a screen that already replaced it stays. A
     * null restore closes the overlay.
     */
    private static void releaseScreen(class_310 client, boolean restorePrevious) {
        class_437 restore = restorePrevious && sameScreenContext(context(client)) ? previous : null;
        boolean stillOwned = screen != null && client.field_1755 == screen;
        screen = null;
        previous = null;
        screenContext = null;
        if (stillOwned) client.method_1507(restore);
    }

    private static final class CampScreen extends class_437 {
        private static final float TEXT_SCALE = 2F / 1.5F;
        private static final int LINE_HEIGHT = 17;

        private CampScreen() { super(uniform("Établir le camp")); }
        @Override public boolean method_25421() { return false; }
        /**
         * Only a preview reacts to this override with true.
         */
        public boolean method_25422() { return STATE.active() && STATE.cue().preview(); }

        @Override public void method_25419() {
            // Closing succeeds when cancelPreview reports true or no cue is active. Otherwise a
            // running camp cue keeps its overlay.
            if (field_22787 != null && (STATE.cancelPreview() || !STATE.active())) releaseScreen(field_22787, true);
        }

        @Override public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
            if (!STATE.active()) return;
            CampCinematicState.Cue cue = STATE.cue();
            double progress = STATE.progress(class_156.method_658());
            // A cue without exactly three points also dims the whole view with a translucent tint.
            boolean configured = cue.points().size() == 3;
            // Non-preview cues split progress into thirds. For example, 0.5 gives (int) 1.5 = 1,
            // the second label, and 1.0 is clamped to the third label.
            String phase = cue.preview() ? "Aperçu du trajet" : switch (Math.min(2, (int) (progress * 3D))) {
                case 0 -> "Repérer les lieux";
                case 1 -> "Monter les abris";
                default -> "Préparer la halte";
            };
            // The inset is width / 30 clamped to 4..16. For example, width 427 gives inset 14 and
            // a content width of 399, capped at 560.
            int inset = Math.min(16, Math.max(4, field_22789 / 30)), contentWidth = Math.max(1, Math.min(560, field_22789 - inset * 2));
            List<class_5481> status = lines(phase, contentWidth);
            List<class_5481> hint = cue.preview() ? lines("Échap : fermer l’aperçu", contentWidth) : List.of();
            // Footer height is 18 plus 17 per line. For example, one status line and one hint line
            // give 52, clamped so it starts inside the screen.
            int footerHeight = 18 + (status.size() + hint.size()) * LINE_HEIGHT, footerTop = Math.max(0, field_22790 - footerHeight);
            if (!configured) draw.method_25294(0, 0, field_22789, field_22790, 0x60080C1A);
            draw.method_25294(0, footerTop, field_22789, field_22790, 0xC0080C1A);
            // The title band is drawn only when at least 52 pixels remain above the footer.
            if (footerTop >= 52) {
                draw.method_25294(0, 0, field_22789, 34, 0xB0080C1A);
                draw.method_25294(0, 33, field_22789, 34, 0x707F6A48);
                drawLines(draw, lines("CAMPEMENT " + cue.template(), contentWidth), 8, 0xFFE8C874);
            }
            int textY = footerTop + 6;
            drawLines(draw, status, textY, 0xFFF1E8D2);
            drawLines(draw, hint, textY + status.size() * LINE_HEIGHT, 0xFFC2BCD4);
            // A bar at most 260 wide is centered 6 pixels above the bottom and filled in
            // proportion to progress.
            int barWidth = Math.max(1, Math.min(260, field_22789 - inset * 2)), left = (field_22789 - barWidth) / 2, bottom = Math.max(0, field_22790 - 6);
            draw.method_25294(left, bottom, left + barWidth, Math.min(field_22790, bottom + 2), 0xFF302C43);
            draw.method_25294(left, bottom, left + (int) Math.round(barWidth * progress), Math.min(field_22790, bottom + 2), 0xFFC4A765);
        }

        private static class_2561 uniform(String value) {
            return class_2561.method_43470(value).method_10862(class_2583.field_24360.method_27704(UniformFontSelector.UNIFORM_WITH_ICONS));
        }

        /**
         * Text is drawn scaled by 4/3, so it wraps at the available width divided by that scale.
         * For example, 399 gives 299.
         */
        private List<class_5481> lines(String value, int availableWidth) { return field_22793.method_1728(uniform(value), Math.max(1, (int) (availableWidth / TEXT_SCALE))); }

        private void drawLines(class_332 draw, List<class_5481> lines, int top, int color) {
            class_4597.class_4598 original = draw.method_51450();
            // When the effective scale, TEXT_SCALE times the window scale factor, is under 2, the
            // smoothing buffers are used instead of the default ones.
            class_4597 buffers = TEXT_SCALE * field_22787.method_22683().method_4495() < 2D
                    ? UiTextSampling.smoothBuffers(original) : original;
            // Flushing before and after keeps this text in its own batch, separate from the fills
            // drawn around it.
            draw.method_51452();
            for (int i = 0; i < lines.size(); i++) {
                class_5481 line = lines.get(i);
                draw.method_51448().method_22903();
                try {
                    // Each line is centered by its scaled width and stacked LINE_HEIGHT apart.
                    draw.method_51448().method_46416((field_22789 - field_22793.method_30880(line) * TEXT_SCALE) / 2F, top + i * LINE_HEIGHT, 0F);
                    draw.method_51448().method_22905(TEXT_SCALE, TEXT_SCALE, 1F);
                    field_22793.method_22942(line, 0F, 0F, color, false, draw.method_51448().method_23760().method_23761(), buffers, class_327.class_6415.field_33993, 0, 0xF000F0);
                } finally { draw.method_51448().method_22909(); }
            }
            draw.method_51452();
        }
    }
}
