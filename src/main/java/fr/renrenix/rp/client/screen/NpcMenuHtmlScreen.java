/*
 * Shows an NPC interaction menu built from an HTML document, with one of three layouts: a
 * boat-ticket counter for the "batelier" role, a property panel for "propriete", and a generic
 * layout for every other role. The constructor fills blank inputs with defaults and splits the
 * dialogue into pages. configureBindings seeds the bound texts, and onDocumentReady builds the
 * support helper and chooses which sections are shown. The UIAction handlers change paging,
 * response and confirmation state, then send choices 0 or 1 through an ActionTransport. A
 * wall-clock cooldown, the ticket UiRequestGate and the periodic method_25393 decide when controls
 * are re-enabled and keep the departure countdown current.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.TextPagePaginator;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.npc.voice.BatelierNpcVoices;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class NpcMenuHtmlScreen extends HtmlScreen {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/npc_menu/npc_menu.html");
    /**
     * Set after each dispatched choice. Until it passes, actionsCoolingDown blocks choices.
     * method_25393 resets it to zero and re-enables the controls.
     */
    private static final long ACTION_COOLDOWN_MILLIS = 650L;
    /**
     * Page size given to TextPagePaginator, counted in code points rather than chars.
     */
    private static final int DIALOGUE_PAGE_CODE_POINTS = 150;
    private final int npcId;
    private final String sourceName;
    private final String importantName;
    private final String role;
    private final String job;
    private final String skin;
    private final String model;
    private final String pose;
    private final boolean legal;
    private final String dialogue;
    private final List<String> dialoguePages;
    private final String contextLine;
    private final String boatPrice;
    private final long boatDepartureSeconds;
    /**
     * Captured at construction. The countdown is boatDepartureSeconds minus the time elapsed since
     * then, so every new screen restarts from the value it was given.
     */
    private final long boatCountdownStartedAt;
    private int dialoguePage;
    /**
     * -1 shows the authored dialogue pages. 0 and 1 select the response for the choice sent, and 2
     * marks a boat decline, which only shows the decline note.
     */
    private int responseIndex = -1;
    private boolean confirmationOpen;
    /**
     * Absolute System.currentTimeMillis deadline. Zero means no cooldown is pending.
     */
    private long actionCooldownUntil;
    /**
     * Last departure text pushed to the binding, so method_25393 rebinds only when the text
     * changes.
     */
    private String displayedBoatDeparture = "";
    /**
     * Recreated by each onDocumentReady and closed in method_25432. Null until the document is
     * first ready, which is why most uses check it.
     */
    private RenrenixScreenSupport support;
    private final ActionTransport transport;
    /**
     * Tracks the single in-flight ticket purchase. begin admits a request, expire reports a
     * timed-out one, uncertain marks a failed send, and blocked disables the accept button.
     */
    private final UiRequestGate ticketRequest = new UiRequestGate();
    private final UUID voiceSession;
    /**
     * Makes sure the voice-close message is sent at most once, even if notifyVoiceClose is reached
     * again.
     */
    private boolean voiceCloseSent;

    /**
     * Lets the gallery factory supply its own sender in place of LIVE. closeVoice defaults to
     * doing nothing.
     */
    public interface ActionTransport {
        boolean available();
        void send(int npcId, int choice);
        default void closeVoice(int npcId, UUID session) {}
    }

    /**
     * Sends the NPC id followed by the choice as two ints on NPC_MENU_ACTION. available reports
     * whether that channel can be sent on this connection.
     */
    private static final ActionTransport LIVE = new ActionTransport() {
        @Override
        public boolean available() {
            return ClientPlayNetworking.canSend(RenrenixPackets.NPC_MENU_ACTION);
        }

        @Override
        public void send(int npcId, int choice) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.writeInt(npcId);
            buf.writeInt(choice);
            ClientPlayNetworking.send(RenrenixPackets.NPC_MENU_ACTION, buf);
        }

        @Override
        public void closeVoice(int npcId, UUID session) {
            // Returns silently when the close channel cannot be sent. Otherwise it writes the NPC
            // id and then the session UUID.
            class_2960 channel = BatelierNpcVoices.CLOSE;
            if (!ClientPlayNetworking.canSend(channel)) {
                return;
            }
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.writeInt(npcId);
            buf.method_10797(session);
            ClientPlayNetworking.send(channel, buf);
        }
    };

    /**
     * Passes a null voice session, so notifyVoiceClose never sends anything for screens built this
     * way.
     */
    public NpcMenuHtmlScreen(int npcId, String name, String role, String job, String skin, String model, String pose,
            boolean legal, String dialogue, String contextLine, String boatPrice, long boatDepartureSeconds) {
        this(npcId, name, role, job, skin, model, pose, legal, dialogue, contextLine, boatPrice, boatDepartureSeconds,
                null, LIVE);
    }

    public NpcMenuHtmlScreen(int npcId, String name, String role, String job, String skin, String model, String pose,
            boolean legal, String dialogue, String contextLine, String boatPrice, long boatDepartureSeconds,
            UUID voiceSession) {
        this(npcId, name, role, job, skin, model, pose, legal, dialogue, contextLine, boatPrice, boatDepartureSeconds,
                voiceSession, LIVE);
    }

    private NpcMenuHtmlScreen(int npcId, String name, String role, String job, String skin, String model, String pose,
            boolean legal, String dialogue, String contextLine, String boatPrice, long boatDepartureSeconds,
            UUID voiceSession, ActionTransport transport) {
        super(class_2561.method_43470("PNJ"), DOCUMENT);
        this.npcId = npcId;
        this.transport = Objects.requireNonNull(transport);
        this.voiceSession = voiceSession;
        this.sourceName = name;
        // Role is normalised first because importantTitle receives the defaulted role, not the raw
        // argument.
        this.role = fallback(role, "decor");
        this.importantName = NpcMenuPresentation.importantTitle(name, this.role);
        this.job = fallback(job, "decor");
        this.skin = skin == null || skin.isBlank() ? "Non définie" : skin;
        this.model = model == null || model.isBlank() ? "classic" : model;
        this.pose = pose == null || pose.isBlank() ? "neutre" : pose;
        this.legal = legal;
        // Null becomes an empty string and other text is trimmed before pagination, so hasDialogue
        // then depends only on what the paginator returns.
        this.dialogue = dialogue == null ? "" : dialogue.trim();
        this.dialoguePages = TextPagePaginator.paginate(this.dialogue, DIALOGUE_PAGE_CODE_POINTS);
        this.contextLine = fallback(contextLine, "Service RP disponible");
        this.boatPrice = fallback(boatPrice, "Prix indisponible");
        this.boatDepartureSeconds = boatDepartureSeconds;
        this.boatCountdownStartedAt = System.currentTimeMillis();
    }

    public static NpcMenuHtmlScreen createDevelopmentGalleryScreen(
            String role,
            boolean legal,
            ActionTransport transport) {
        // Both a development environment and the system property renrenix.ui.gallery.capture=true
        // are required. Otherwise this throws.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("NPC gallery is development-only");
        }
        // Repeating a sentence twelve times gives text far longer than one 150-code-point page, so
        // the pagination controls appear. A departure of 90 seconds first reads "Départ dans 1 min
        // 30 s".
        return new NpcMenuHtmlScreen(42, "Maître du guichet", role, "scribe", "", "classic",
                "accueil", legal, "Les nouvelles du port se transmettent avec les voyageurs. ".repeat(12),
                "Registre des voyageurs et des passages", "12 pièces d’argent", 90L, null, transport);
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Indexes 0 to 2 are read below, so choicesFor must return at least three labels.
        String[] choices = NpcMenuPresentation.choicesFor(role, legal);
        bindings.define("npc.notice", "");
        bindings.define("npc.name", importantName);
        bindings.define("npc.role", NpcMenuPresentation.displayRole(role));
        bindings.define("npc.job", NpcMenuPresentation.displayJob(job));
        bindings.define("npc.posture", NpcMenuPresentation.displayModel(model) + " / "
                + NpcMenuPresentation.displayPose(pose));
        bindings.define("npc.access", legal ? "Commerce officiel" : "Réseau discret");
        bindings.define("npc.status", statusLabel());
        bindings.define("npc.context", contextLine);
        bindings.define("npc.choice.primary", choices[0]);
        bindings.define("npc.choice.secondary", choices[1]);
        bindings.define("npc.choice.leave", choices[2]);
        bindings.define("npc.dialogue.kind", "DIALOGUE");
        // Initial values only. onDocumentReady calls refreshDialogue and refreshBoatState, which
        // overwrite these texts once the DOM exists.
        bindings.define("npc.dialogue.text", initialDialogue());
        bindings.define("npc.dialogue.page", dialogueProgress());
        bindings.define("npc.boat.price", boatPrice);
        bindings.define("npc.boat.departure", boatDepartureText(System.currentTimeMillis()));
        bindings.define("npc.boat.decline",
                "Très bien. Le guichet reste à votre disposition.");
        bindings.define("npc.confirm.title", "Confirmer l’achat du billet");
        bindings.define("npc.confirm.detail",
                "Le prix, votre monnaie et les places disponibles seront vérifiés avant l’émission du billet.");
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Rencontre indisponible"));
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // Closes any earlier helper before replacing it, so a repeated onDocumentReady leaves only
        // one helper open.
        if (support != null) {
            support.close();
        }
        support = new RenrenixScreenSupport(this, document,
                id -> revealFocusControl(id),
                id -> blurDomElement(id),
                () -> activeDomElement().orElse(null));
        boolean boat = isBoatRole();
        boolean property = isPropertyRole();
        // Example: for "propriete" the generic and boat sections are hidden, the property section
        // is shown, and the generic actions stay visible. For "batelier" only the boat section and
        // boat actions are shown.
        hidden("npc-generic", boat || property);
        hidden("npc-property", !property);
        hidden("npc-boat", !boat);
        hidden("npc-generic-actions", boat);
        hidden("npc-boat-actions", !boat);
        setClass("npc-status", "is-success", legal);
        setClass("npc-status", "is-error", !legal);
        setClass("npc-shell", "is-illegal", !legal);
        // roleCategory lowercases and trims the role, while isBoatRole, isPropertyRole and
        // roleArtwork compare it exactly as given.
        setClass("npc-shell", "is-commerce", "commerce".equals(roleCategory()));
        setClass("npc-shell", "is-administration", "administration".equals(roleCategory()));
        setClass("npc-shell", "is-service", "service".equals(roleCategory()));
        element("npc-header-role-icon").ifPresent(icon -> icon.setAttribute("src",
                "renrenix_rp:textures/gui/profile/v4/" + roleArtwork()));
        // The confirmation flag outlives a rebuilt document, so an open confirmation is hidden or
        // shown again and its modal is reopened.
        hidden("npc-confirmation", !confirmationOpen);
        if (confirmationOpen) {
            openModal();
        }
        refreshDialogue();
        refreshBoatState();
        refreshActionAvailability();
    }

    @UIAction("npc.choice.primary")
    private void choosePrimary() {
        chooseResponse(0);
    }

    @UIAction("npc.choice.secondary")
    private void chooseSecondary() {
        chooseResponse(1);
    }

    @UIAction("npc.dialogue.next")
    private void nextDialoguePage() {
        if (!hasDialogue()) {
            return;
        }
        // Paging always leaves a response view and returns to the authored text.
        responseIndex = -1;
        if (!dialoguePages.isEmpty()) {
            // Clamped so that repeated presses stay on the last page.
            dialoguePage = Math.min(dialoguePages.size() - 1, dialoguePage + 1);
        }
        refreshDialogue();
        focusControl("npc-dialogue");
    }

    @UIAction("npc.dialogue.previous")
    private void previousDialoguePage() {
        if (!hasDialogue()) {
            return;
        }
        responseIndex = -1;
        dialoguePage = Math.max(0, dialoguePage - 1);
        refreshDialogue();
        focusControl("npc-dialogue-previous");
    }

    @UIAction("npc.boat.accept.request")
    private void requestBoatTicket() {
        // Only opens the confirmation modal. No packet is sent until confirmBoatTicket runs, and
        // cooldown, an open modal or a pending ticket each stop a second request.
        if (!isBoatRole() || actionsCoolingDown() || confirmationOpen || ticketRequest.blocked()) {
            return;
        }
        confirmationOpen = true;
        hidden("npc-confirmation", false);
        refreshActionAvailability();
        openModal();
    }

    @UIAction("npc.boat.accept.confirm")
    private void confirmBoatTicket() {
        if (!isBoatRole() || !confirmationOpen || actionsCoolingDown()) {
            return;
        }
        confirmationOpen = false;
        hidden("npc-confirmation", true);
        if (support != null) {
            support.closeModal();
        }
        // Index 0 matches the purchase choice that dispatchChoice sends, which is gated by
        // ticketRequest.
        responseIndex = 0;
        dispatchChoice(0);
    }

    @UIAction("npc.boat.accept.cancel")
    private void cancelBoatTicket() {
        if (!confirmationOpen) {
            return;
        }
        confirmationOpen = false;
        hidden("npc-confirmation", true);
        if (support != null) {
            support.closeModal();
        }
        refreshActionAvailability();
        focusControl("npc-boat-accept");
    }

    @UIAction("npc.boat.decline")
    private void declineBoatTicket() {
        if (!isBoatRole() || confirmationOpen) {
            return;
        }
        // Sends nothing to the server. It only records index 2 so refreshBoatState shows the
        // decline note.
        responseIndex = 2;
        refreshBoatState();
        focusControl("npc-boat-decline");
    }

    @UIAction("npc.boat.schedule")
    private void requestBoatSchedule() {
        if (!isBoatRole()) {
            return;
        }
        // The schedule request skips the confirmation and the ticket gate, so only the cooldown
        // limits it.
        responseIndex = 1;
        dispatchChoice(1);
    }

    @UIAction("npc.leave")
    private void leaveNpc() {
        dismissWithoutSound();
    }

    @UIAction("npc.close")
    private void closeNpc() {
        dismissWithoutSound();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        long now = System.currentTimeMillis();
        // A purchase that got no answer in time is reported as unknown rather than failed, and the
        // accept button is re-evaluated.
        if (ticketRequest.expire(System.nanoTime())) {
            bindings().set("npc.notice", "Résultat de l’achat inconnu dans cette fenêtre. "
                    + "Consultez la réponse dans votre discussion avant de rouvrir le guichet.");
            refreshActionAvailability();
        }
        // Clears the cooldown once its deadline passes, so controls re-enable without another user
        // action.
        if (actionCooldownUntil > 0L && now >= actionCooldownUntil) {
            actionCooldownUntil = 0L;
            refreshActionAvailability();
        }
        if (isBoatRole()) {
            String departure = boatDepartureText(now);
            if (!departure.equals(displayedBoatDeparture)) {
                displayedBoatDeparture = departure;
                bindings().set("npc.boat.departure", departure);
            }
        }
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            // Plays a click before clearing the screen. dismissWithoutSound runs the same call
            // without the click.
            ClientUiSounds.click();
            field_22787.method_1507(null);
        }
    }

    private void chooseResponse(int index) {
        // Boat roles use the boat handlers instead, so the generic choices are ignored for them.
        if (isBoatRole() || confirmationOpen || actionsCoolingDown()) {
            return;
        }
        responseIndex = index;
        refreshDialogue();
        dispatchChoice(index);
    }

    private void dispatchChoice(int choice) {
        // Only choices 0 and 1 are ever sent, so a boat decline (2) stays local.
        if (choice < 0 || choice > 1 || actionsCoolingDown()) {
            return;
        }
        if (!transport.available()) {
            bindings().set("npc.notice", "Cette demande ne peut pas être transmise sur cette connexion.");
            refreshActionAvailability();
            return;
        }
        // Only the boat purchase passes through ticketRequest. If begin refuses, nothing is sent
        // and no cooldown starts.
        if (isBoatRole() && choice == 0 && !ticketRequest.begin(System.nanoTime())) {
            refreshActionAvailability();
            return;
        }
        // The cooldown starts before sending, so it also applies when send throws.
        actionCooldownUntil = System.currentTimeMillis() + ACTION_COOLDOWN_MILLIS;
        bindings().set("npc.notice", "Demande transmise. Le service ou sa réponse apparaît dans votre discussion.");
        try {
            transport.send(npcId, choice);
            // Non-boat screens close right after a successful send. Boat screens stay open so the
            // notice and the ticket state remain visible.
            if (!isBoatRole()) {
                dismissWithoutSound();
            }
        } catch (RuntimeException failure) {
            if (isBoatRole() && choice == 0) {
                // A failed purchase send is marked uncertain rather than cleared, since the server
                // may still have received it.
                ticketRequest.uncertain();
            }
            bindings().set(
                    "npc.notice",
                    "Résultat inconnu. Consultez la réponse dans votre discussion avant de renouveler votre demande.");
        }
        refreshActionAvailability();
    }

    private void refreshDialogue() {
        // Dialogue appears only in the generic layout, and only when there are pages or a response
        // to show.
        boolean visible = !isBoatRole() && !isPropertyRole() && hasDialogue();
        hidden("npc-dialogue", !visible);
        if (!visible) {
            return;
        }
        boolean response = responseIndex >= 0;
        bindings().set("npc.dialogue.kind", response ? "À PROPOS DU SERVICE" : "DIALOGUE");
        bindings().set("npc.dialogue.text", currentDialogue());
        bindings().set("npc.dialogue.page", response ? "Cliquez pour revenir" : dialogueProgress());
        setClass("npc-dialogue", "is-response", response);
        // Pagination is offered only for authored dialogue with two or more pages. Previous and
        // next disable at the first and last page.
        boolean pagedDialogue = !response && dialoguePages.size() > 1;
        hidden("npc-dialogue-pagination", !pagedDialogue);
        setDisabled("npc-dialogue-previous", !pagedDialogue || dialoguePage <= 0);
        setDisabled("npc-dialogue-next", !pagedDialogue || dialoguePage >= dialoguePages.size() - 1);
    }

    private void refreshBoatState() {
        displayedBoatDeparture = boatDepartureText(System.currentTimeMillis());
        bindings().set("npc.boat.departure", displayedBoatDeparture);
        hidden("npc-boat-decline-note", responseIndex != 2);
    }

    private void refreshActionAvailability() {
        // Decline stays usable during cooldown because it sends nothing. Only an open confirmation
        // disables it.
        boolean blocked = confirmationOpen || actionsCoolingDown();
        setDisabled("npc-choice-primary", blocked);
        setDisabled("npc-choice-secondary", blocked);
        setDisabled("npc-boat-accept", blocked || ticketRequest.blocked());
        setDisabled("npc-boat-schedule", blocked);
        setDisabled("npc-boat-decline", confirmationOpen);
    }

    private void setDisabled(String id, boolean disabled) {
        element(id).ifPresent(control -> PilotUiState.setDisabled(control, disabled));
    }

    private String currentDialogue() {
        if (responseIndex >= 0) {
            return NpcMenuPresentation.responseFor(role, legal, responseIndex);
        }
        return initialDialogue();
    }

    private String initialDialogue() {
        if (dialoguePages.isEmpty()) {
            return "";
        }
        // Clamped in case dialoguePage exceeds the last index.
        return dialoguePages.get(Math.min(dialoguePage, dialoguePages.size() - 1));
    }

    private String dialogueProgress() {
        // An empty or single-page dialogue shows "1 / 1". Otherwise the page number is 1-based,
        // for example "2 / 5".
        if (dialoguePages.size() <= 1) {
            return "1 / 1";
        }
        return (dialoguePage + 1) + " / " + dialoguePages.size();
    }

    private boolean hasDialogue() {
        return responseIndex >= 0 || !dialoguePages.isEmpty();
    }

    private String statusLabel() {
        if (isPropertyRole()) {
            return legal ? "OFFICIEL" : "RESTREINT";
        }
        return legal ? "LÉGAL" : "ILLÉGAL";
    }

    private String roleCategory() {
        String clean = role.toLowerCase(Locale.ROOT).trim();
        return switch (clean) {
            case "vendeur", "acheteur", "boutique", "commerce", "magie", "alchimiste", "fermier" -> "commerce";
            case "guilde", "quetes", "justice", "scribe", "propriete",
                    "gestionguilde", "personnelguilde", "pnjguildsecours" -> "administration";
            default -> "service";
        };
    }

    private String boatDepartureText(long now) {
        if (boatDepartureSeconds < 0L) {
            return "Aucune traversée programmée";
        }
        // Example with 90 seconds: at start it shows "1 min 30 s", after 31 seconds "59 secondes",
        // and from 90 seconds on "Départ imminent". A departure of 120 seconds reads "2 minutes".
        // A negative value means there is no crossing.
        long elapsedSeconds = Math.max(0L, (now - boatCountdownStartedAt) / 1_000L);
        long remaining = Math.max(0L, boatDepartureSeconds - elapsedSeconds);
        if (remaining == 0L) {
            return "Départ imminent";
        }
        long minutes = remaining / 60L;
        long seconds = remaining % 60L;
        if (minutes == 0L) {
            return "Départ dans " + seconds + " seconde" + (seconds > 1L ? "s" : "");
        }
        if (seconds == 0L) {
            return "Départ dans " + minutes + " minute" + (minutes > 1L ? "s" : "");
        }
        return "Départ dans " + minutes + " min " + seconds + " s";
    }

    private boolean isBoatRole() {
        return "batelier".equals(role);
    }

    private boolean isPropertyRole() {
        return "propriete".equals(role);
    }

    private boolean actionsCoolingDown() {
        return System.currentTimeMillis() < actionCooldownUntil;
    }

    private void dismissWithoutSound() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    private static String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private void hidden(String id, boolean value) {
        element(id).ifPresent(e -> PilotUiState.setHidden(e, value));
    }

    private void openModal() {
        // support must already be set. Both callers run after onDocumentReady has created it, and
        // cancel is given as the control that receives focus.
        support.openModal(element("npc-confirmation").orElse(null),
                element("npc-confirm-cancel").orElse(null));
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Key code 256 with the confirmation open cancels the purchase rather than reaching
        // support or the superclass.
        if (key == 256 && confirmationOpen) {
            cancelBoatTicket();
            return true;
        }
        return (support != null && support.keyPressed(key, scan, mods)) || super.method_25404(key, scan, mods);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before super rebuilds the screen, then restored on
        // the existing helper.
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        if (support != null) {
            support.restoreScrollOffsets(offsets);
            support.restoreFocus(focus);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int x, int y, float delta) {
        if (support != null) {
            support.renderTooltips(context, x, y);
        }
    }

    private void notifyVoiceClose() {
        // Only boat screens created with a voice session send a close, and only once.
        if (!isBoatRole() || voiceSession == null || voiceCloseSent) {
            return;
        }
        voiceCloseSent = true;
        try {
            transport.closeVoice(npcId, voiceSession);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void method_25432() {
        // Voice close runs first, then the helper is closed before super finishes.
        notifyVoiceClose();
        if (support != null) {
            support.close();
        }
        super.method_25432();
    }

    private String roleArtwork() {
        // Every non-legal NPC gets the same icon, whatever its role.
        if (!legal) {
            return "icon_wanted_reason.png";
        }
        return switch (role) {
            case "coffrebanque", "banque" -> "icon_bank.png";
            case "quetes" -> "icon_active_quest.png";
            case "guilde", "gestionguilde", "personnelguilde" -> "icon_mini_guilds.png";
            case "justice" -> "icon_justice_emblem.png";
            case "propriete" -> "icon_property.png";
            case "scribe" -> "icon_permits.png";
            case "batelier" -> "icon_journey_emblem.png";
            case "vendeur", "acheteur", "fermier", "alchimiste", "magie", "commerce", "boutique" -> "icon_purse.png";
            default -> "icon_communication.png";
        };
    }
}
