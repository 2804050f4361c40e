/*
 * Runs the vote screen from an HTML document: it binds the reward count, the site total, a notice
 * and per-site service and status labels, then lets the player request one site's vote link at a
 * time through the request predicate. A request stays pending until the server answers through
 * acceptServerLink or acceptServerError, or until its 20 s deadline passes. Every state change is
 * mirrored onto card classes, the refresh button and the notice element. A RenrenixScreenSupport
 * is built whenever the document becomes ready, and it handles keys, focus, scroll offsets and
 * tooltips until method_25432 closes it.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.VoteClientPackets;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.vote.VoteCooldownPolicy;
import fr.renrenix.rp.vote.VoteLinkPolicy;
import fr.renrenix.rp.vote.VoteMenuSnapshot;
import fr.renrenix.rp.vote.VoteSite;
import fr.renrenix.rp.vote.VoteSiteStatus;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_437;

/** Authored vote screen that opens vote links delivered by the server. */
public final class VoteChestHtmlScreen extends HtmlScreen implements VoteLinkReceiver {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse(
            "ui/screens/vote/vote_chest.html");
    /**
     * Deadline for a pending request, counted from the moment requestLink marks the site pending.
     */
    private static final long LINK_WAIT_MILLIS = 20_000L;

    private final VoteMenuSnapshot snapshot;
    /**
     * Site whose link is awaited, or null. At most one site is pending, and while one is, every
     * card is disabled. pendingUntilMillis is reset to 0 whenever this clears.
     */
    private VoteSite pendingSite;
    private long pendingUntilMillis;
    /**
     * Last whole epoch second whose status labels were pushed; Long.MIN_VALUE forces a push on the
     * first pass of method_25393.
     */
    private long lastStatusSecond = Long.MIN_VALUE;
    /**
     * Sends a link request. Returning false means it was not sent; a thrown RuntimeException
     * leaves the request pending.
     */
    private final Predicate<VoteSite> request;

    private RenrenixScreenSupport support;
    /**
     * The notice is kept in fields so that onDocumentReady can reapply it to a freshly built
     * document.
     */
    private String noticeMessage = "Choisissez un site de vote pour ouvrir son lien sécurisé.";
    private Notice noticeKind = Notice.NEUTRAL;

    public VoteChestHtmlScreen(VoteMenuSnapshot snapshot) {
        this(snapshot, VoteClientPackets::requestSite);
    }

    public VoteChestHtmlScreen(VoteMenuSnapshot snapshot, Predicate<VoteSite> request) {
        super(class_2561.method_43470("Vote Renrenix"), DOCUMENT);
        // A null snapshot falls back to VoteMenuSnapshot.available(), so status lookups never see
        // null.
        this.snapshot = snapshot == null ? VoteMenuSnapshot.available() : snapshot;
        this.request = Objects.requireNonNull(request);
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // These are the initial values only; method_25393 refreshes the status labels and
        // updateNotice replaces the notice.
        bindings.define("vote.confirmed", Integer.toString(snapshot.confirmedRewardCount()));
        bindings.define("vote.total", Integer.toString(VoteSite.activeSites().size()));
        bindings.define("vote.notice", noticeMessage);
        for (VoteSite site : VoteSite.activeSites()) {
            String prefix = "vote." + site.id();
            bindings.define(prefix + ".service", serviceName(site));
            bindings.define(prefix + ".status", statusLabel(site, System.currentTimeMillis()));
        }
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Vote indisponible"));
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // A support left from an earlier document is closed before the new one is built, so two
        // never coexist.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document,
                this::revealFocusControl, this::blurDomElement,
                () -> activeDomElement().orElse(null));
        // Reapplies status classes, pending locks and the saved notice to the new document, then
        // focuses the top_gg card.
        for (VoteSite site : VoteSite.activeSites()) applyStatusClass(site);
        applyPendingState();
        updateNotice(noticeMessage, noticeKind);
        revealFocusControl("vote-card-top_gg");
    }

    @SuppressWarnings("unused")
    @UIAction("vote.select")
    private void selectSite(UiActionContext context) {
        // A missing or unknown data-site id gives an empty byId result, so the click does nothing.
        VoteSite.byId(context.source().attribute("data-site")).ifPresent(this::requestLink);
    }

    @SuppressWarnings("unused")
    @UIAction("vote.refresh")
    private void refresh() {
        // Expiring first keeps a timed-out request from blocking the refresh.
        expirePendingRequest();
        if (pendingSite == null && field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.field_3944.method_45730("vote");
        }
    }

    @SuppressWarnings("unused")
    @UIAction("vote.close")
    private void closeVote() {
        method_25419();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        expirePendingRequest();
        // Labels are pushed at most once per wall-clock second: calls at 5.1 s and 5.9 s share
        // second 5, so only the first updates.
        long currentSecond = System.currentTimeMillis() / 1_000L;
        if (currentSecond != lastStatusSecond) {
            lastStatusSecond = currentSecond;
            for (VoteSite site : VoteSite.activeSites()) {
                bindings().set("vote." + site.id() + ".status",
                        statusLabel(site, System.currentTimeMillis()));
            }
        }
    }

    @Override
    public void acceptServerLink(VoteSite site, String url) {
        expirePendingRequest();
        // Because expiry runs first, a link arriving after the deadline finds pendingSite null and
        // is dropped. Links for another site, or links that VoteLinkPolicy rejects, are ignored
        // and leave the request pending.
        if (field_22787 == null || pendingSite != site || !VoteLinkPolicy.isAllowed(site, url)) return;
        pendingSite = null;
        pendingUntilMillis = 0L;
        applyPendingState();
        updateNotice(site.displayName() + " est prêt — confirmez l’ouverture du navigateur.",
                Notice.SUCCESS);
        class_407.method_49623(url, this, true);
    }

    @Override
    public void acceptServerError(VoteSite site, String message) {
        expirePendingRequest();
        // Errors for a site that is not pending, including one that has already timed out, are
        // ignored.
        if (pendingSite != site) return;
        pendingSite = null;
        pendingUntilMillis = 0L;
        applyPendingState();
        // A null or blank server message is replaced by a generic text; any other message is
        // trimmed.
        updateNotice(message == null || message.isBlank()
                ? "Le site de vote est temporairement indisponible."
                : message.trim(), Notice.ERROR);
    }

    private void requestLink(VoteSite site) {
        // Null or inactive sites are ignored silently, without changing the notice.
        if (site == null || !site.active()) return;
        expirePendingRequest();
        // A second request is refused while one is pending; the first keeps its original deadline.
        if (pendingSite != null) {
            updateNotice("Un seul site à la fois : patientez pendant la préparation.",
                    Notice.WARNING);
            return;
        }
        // Pending state is set before request.test, so a reply that arrives synchronously during
        // the call still matches pendingSite.
        pendingSite = site;
        pendingUntilMillis = System.currentTimeMillis() + LINK_WAIT_MILLIS;
        applyPendingState();
        updateNotice("Préparation sécurisée de " + site.displayName() + "…", Notice.PENDING);
        try {
            // When the request is not sent, the screen rolls back to idle and shows an error.
            if (!request.test(site)) {
                pendingSite = null;
                pendingUntilMillis = 0L;
                applyPendingState();
                updateNotice("Le service de vote n’est pas accessible depuis cette partie.",
                        Notice.ERROR);
            }
        } catch (RuntimeException failure) {
            // The request may already have been sent, so keep the operation
            // pending until its timeout instead of reporting a failure.
            updateNotice("La réception du lien n’est pas confirmée. Attendez avant de réessayer.",
                    Notice.WARNING);
        }
    }

    private void expirePendingRequest() {
        // The comparison is strict, so a request is still pending at exactly its deadline
        // millisecond.
        if (pendingSite != null && System.currentTimeMillis() > pendingUntilMillis) {
            pendingSite = null;
            pendingUntilMillis = 0L;
            applyPendingState();
            updateNotice("Aucun lien reçu dans le délai prévu. Vous pouvez redemander le lien ; aucun vote n’est confirmé ici.",
                    Notice.WARNING);
        }
    }

    /**
     * Cards absent from the document are skipped. Only the pending card gets is-pending, while
     * every card is disabled whenever any site is pending, and the refresh button is disabled
     * along with them.
     */
    private void applyPendingState() {
        for (VoteSite site : VoteSite.activeSites()) {
            UiElement card = element("vote-card-" + site.id()).orElse(null);
            if (card == null) continue;
            card.setClass("is-pending", pendingSite == site);
            PilotUiState.setPending(card, pendingSite == site);
            PilotUiState.setDisabled(card, pendingSite != null);
        }
        UiElement refresh = element("vote-refresh").orElse(null);
        if (refresh != null) {
            if (pendingSite != null) refresh.setAttribute("disabled", "true");
            else refresh.removeAttribute("disabled");
        }
        invalidateStyles();
    }

    private void applyStatusClass(VoteSite site) {
        String id = "vote-status-" + site.id();
        VoteSiteStatus status = snapshot.status(site);
        // CONFIRMED and CLAIMED count as success and PENDING as warning; AVAILABLE sets neither
        // class.
        setClass(id, "is-success", status == VoteSiteStatus.CONFIRMED
                || status == VoteSiteStatus.CLAIMED);
        setClass(id, "is-warning", status == VoteSiteStatus.PENDING);
    }

    private void updateNotice(String message, Notice notice) {
        noticeMessage = message;
        noticeKind = notice;
        bindings().set("vote.notice", message);
        // Exactly one Notice class stays on vote-notice: the loop adds the chosen one and removes
        // the other four.
        for (Notice value : Notice.values()) {
            setClass("vote-notice", value.cssClass, value == notice);
        }
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Support gets the key first; super sees it only when support is null or returns false.
        return (support != null && support.keyPressed(key, scan, modifiers))
                || super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before super.method_25410 and restored afterwards
        // through whichever support exists after the call.
        String focused = support == null ? "" : support.focusedId();
        Map<String, Double> scroll = support == null ? Map.<String, Double>of()
                : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        if (support != null) {
            support.restoreScrollOffsets(scroll);
            support.restoreFocus(focused);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX,
                                  int mouseY, float deltaSeconds) {
        if (support != null) support.renderTooltips(context, mouseX, mouseY);
    }

    @Override
    public void method_25432() {
        if (support != null) {
            // Support is closed and cleared before super runs, so later callbacks find no support.
            support.close();
            support = null;
        }
        super.method_25432();
    }

    private String statusLabel(VoteSite site, long nowMillis) {
        return switch (snapshot.status(site)) {
            case AVAILABLE -> "DISPONIBLE";
            case PENDING -> "EN ATTENTE";
            case CONFIRMED -> "CONFIRMÉ";
            // A claimed site shows a compact countdown from nowMillis to the snapshot's next vote
            // time.
            case CLAIMED -> VoteCooldownPolicy.compactRemainingLabel(
                    snapshot.nextVoteAtEpochMillis(site), nowMillis);
        };
    }

    private static String serviceName(VoteSite site) {
        return switch (site) {
            case SERVEUR_PRIVE -> "Serveurs Privés";
            case TOP_GG -> "TopGG";
            // DISCORDL throws IllegalArgumentException, so configureBindings would throw if it
            // appeared among the active sites.
            case DISCORDL -> throw new IllegalArgumentException("Retired vote provider");
        };
    }

    private enum Notice {
        NEUTRAL("is-neutral"),
        PENDING("is-pending"),
        SUCCESS("is-success"),
        WARNING("is-warning"),
        ERROR("is-error");

        private final String cssClass;

        Notice(String cssClass) { this.cssClass = cssClass; }
    }
}
