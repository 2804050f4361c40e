/*
 * Runs one client-side skin creator session in static state keyed by a server nonce. open resets
 * that state and shows a SkinRpCreatorHtmlScreen. The screen then calls updateDraft and submit,
 * and submit sends a confirmation and starts a wait. tick turns a wait of ten seconds or more into
 * a retry lock and reopens blocking sessions, while onServerResult ends the wait for a matching
 * nonce. updateDraft and submit only act after open has set a nonce, and clear returns every field
 * to its empty state.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.SkinRpCreatorClientNetworking;
import fr.renrenix.rp.client.skinrp.SkinRpClientSkins;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpFeature;

import java.util.UUID;

import net.minecraft.class_310;

/** Ownership and retry state for the skin creator session. */
public final class SkinRpCreatorFlow {
    /** Retry locally after 10 seconds so a lost server callback cannot trap the player. */
    private static final long RETRY_AFTER_MILLIS = 10_000L;

    /**
     * Set by open and reset by clear; null means there is no session, and a server result is only
     * accepted when it carries this same value.
     */
    private static UUID nonce;
    /**
     * The last valid appearance; tick reuses it whenever it reopens a blocking session.
     */
    private static SkinRpAppearance draft;
    private static SkinRpAppearance submittedAppearance;
    /**
     * True when open received no existing appearance; such sessions refuse cancellation and are
     * reopened by tick.
     */
    private static boolean blocking;
    private static boolean awaitingConfirmation;
    private static boolean retryLocked;
    private static long submittedAtMillis;

    private SkinRpCreatorFlow() {
    }

    public static void open(class_310 client,
                            UUID sessionNonce,
                            SkinRpAppearance existing) {
        if (!SkinRpFeature.isCreatorGuiEnabled() || client == null || sessionNonce == null) {
            return;
        }
        nonce = sessionNonce;
        draft = existing == null ? SkinRpAppearance.defaultAppearance() : existing;
        // A null existing appearance makes the session blocking and starts the draft from the
        // default appearance.
        blocking = existing == null;
        awaitingConfirmation = false;
        retryLocked = false;
        submittedAppearance = null;
        submittedAtMillis = 0L;
        SkinRpClientSkins.setLocalPreview(draft);
        client.method_1507(new SkinRpCreatorHtmlScreen(draft, blocking));
    }

    public static void tick(class_310 client) {
        if (!SkinRpFeature.isCreatorGuiEnabled()) {
            clear();
            return;
        }
        // Does nothing without a session, or while client.field_1724 or client.field_1687 is null.
        if (nonce == null || client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        // For a submission made at time T with no answer, the first tick at or after T + 10000 ms
        // ends the wait and sets the retry lock.
        if (awaitingConfirmation
            && System.currentTimeMillis() - submittedAtMillis >= RETRY_AFTER_MILLIS) {
            awaitingConfirmation = false;
            // Only the submitted appearance may be resent until the server answers.
            retryLocked = true;
            submittedAtMillis = 0L;
            showNotice(client, "server_timeout");
        }
        // A blocking session brings its screen back with the current draft whenever
        // client.field_1755 holds anything other than a creator surface.
        if (blocking && !SkinRpCreatorHtmlScreen.isCreatorSurface(client.field_1755)) {
            SkinRpClientSkins.setLocalPreview(draft);
            client.method_1507(new SkinRpCreatorHtmlScreen(draft, true));
        }
    }

    static void updateDraft(SkinRpAppearance appearance) {
        if (SkinRpFeature.isCreatorGuiEnabled() && nonce != null && appearance != null
            && appearance.isValid()) {
            draft = appearance;
            SkinRpClientSkins.setLocalPreview(appearance);
        }
    }

    static boolean submit(SkinRpAppearance appearance) {
        // Refused while waiting, for null or invalid input, or during a retry lock for anything
        // not equal to the last submitted appearance. The draft is updated before sending, so it
        // keeps the appearance even when sendConfirmation returns false and no wait starts.
        if (!SkinRpFeature.isCreatorGuiEnabled()
            || nonce == null
            || awaitingConfirmation
            || appearance == null
            || !appearance.isValid()
            || (retryLocked && !appearance.equals(submittedAppearance))) {
            return false;
        }
        updateDraft(appearance);
        if (!SkinRpCreatorClientNetworking.sendConfirmation(nonce, appearance)) {
            return false;
        }
        submittedAppearance = appearance;
        awaitingConfirmation = true;
        retryLocked = false;
        submittedAtMillis = System.currentTimeMillis();
        return true;
    }

    static boolean isAwaitingConfirmation() {
        return awaitingConfirmation;
    }

    /** True while a submission is pending or only the submitted appearance may be resent. */
    static boolean isEditingLocked() {
        return awaitingConfirmation || retryLocked;
    }

    static boolean isBlocking() {
        return blocking && nonce != null;
    }

    /**
     * Sends the cancellation only when a nonce exists, then clears the state and passes null to
     * client.method_1507 even when there was no session.
     */
    static void cancelEditableSession(class_310 client) {
        if (isBlocking()) {
            return;
        }
        // Only non-blocking sessions can be cancelled.
        if (nonce != null) {
            SkinRpCreatorClientNetworking.sendCancellation(nonce);
        }
        clear();
        if (client != null) {
            client.method_1507(null);
        }
    }

    public static void onServerResult(UUID resultNonce, int resultCode, long revision) {
        if (!SkinRpFeature.isCreatorGuiEnabled()) {
            clear();
            return;
        }
        class_310 client = class_310.method_1551();
        // A result counts both while waiting and after a timeout, so a late answer still ends the
        // retry lock; when neither is pending the result is ignored.
        if (!awaitingConfirmation && !retryLocked) {
            return;
        }
        // A result for another nonce, or one with a negative revision, leaves the wait and the
        // lock untouched.
        if (nonce == null || resultNonce == null || !nonce.equals(resultNonce) || revision < 0L) {
            return;
        }
        awaitingConfirmation = false;
        retryLocked = false;
        submittedAtMillis = 0L;
        // Code 0 ends the session, and the screen is closed only if the current one is a creator
        // surface.
        if (resultCode == 0) {
            clear();
            if (SkinRpCreatorHtmlScreen.isCreatorSurface(client.field_1755)) {
                client.method_1507(null);
            }
            return;
        }
        // Any other result unlocks the form and leaves the last preview visible.
        submittedAppearance = null;
        // Codes 1 to 4 each pick their own notice suffix, for example 2 gives server_expired; any
        // other code, such as 7 or -1, gives network_error.
        String notice = switch (resultCode) {
            case 1 -> "server_invalid";
            case 2 -> "server_expired";
            case 3 -> "server_forbidden";
            case 4 -> "server_save_failed";
            default -> "network_error";
        };
        showNotice(client, notice);
    }

    /**
     * Also called by tick and onServerResult whenever the creator GUI feature is off, and it
     * removes the local preview.
     */
    public static void clear() {
        nonce = null;
        draft = null;
        submittedAppearance = null;
        blocking = false;
        awaitingConfirmation = false;
        retryLocked = false;
        submittedAtMillis = 0L;
        SkinRpClientSkins.clearLocalPreview();
    }

    private static void showNotice(class_310 client, String suffix) {
        if (client != null) {
            SkinRpCreatorHtmlScreen.showNoticeOn(client.field_1755, suffix);
        }
    }
}
