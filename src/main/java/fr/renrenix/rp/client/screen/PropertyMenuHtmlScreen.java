/*
 * Shows one property's management menu across four tabs: place, bank, guild and diplomacy. A
 * snapshot record feeds text bindings and visibility flags, and each tab's form input is checked,
 * then confirmed, before a request goes out through a Transport. The current page, the manage
 * toggle and the diplomacy target selection are shared state that refreshScreen reads to hide,
 * disable or select elements. In compact layouts the manage toggle decides whether the details
 * panel or the action panel is shown. applyPropertyMenuSnapshot accepts updates only for the same
 * property, cancels any open confirmation and re-clamps the page and target selection before
 * refreshing.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.data.PropertyMenuPagePolicy;
import fr.renrenix.rp.network.RenrenixPackets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** PNJ property management workflow rendered as an HTML screen. */
public final class PropertyMenuHtmlScreen extends RenrenixWorkflowScreen
        implements PropertyMenuSnapshotReceiver {
    /**
     * Tab keys indexed by page number: 0 place, 1 bank, 2 guild, 3 diplomacy. Each key forms
     * element ids such as property-tab-bank and is matched against a tab's data-page attribute.
     */
    private static final String[] PAGES = {"place", "bank", "guild", "diplomacy"};
    /**
     * Number of diplomacy target buttons per target page: target index i sits on page i / 4, in
     * slot i % 4.
     */
    private static final int TARGET_SLOTS = 4;
    private PropertyMenuSnapshot snapshot;
    private final Transport transport;
    /**
     * Current tab index into PAGES; when a new snapshot makes it unopenable, it is re-resolved
     * through the page policy.
     */
    private int page;
    /**
     * Zero-based page of the diplomacy target list currently shown, kept within [0, targetPages()
     * - 1].
     */
    private int targetPage;
    /**
     * Index into diplomacyTargets of the chosen target, or -1 when the typed target matches no
     * candidate exactly.
     */
    private int selectedDiplomacyTarget = -1;
    /**
     * Candidate guild names parsed one per line from the snapshot; never null, and empty when
     * there are none.
     */
    private String[] diplomacyTargets;
    /**
     * Raw text of the four form inputs, kept across refreshes and validated only when an action is
     * reviewed.
     */
    private String resident = "";
    private String amount = "";
    private String member = "";
    private String target = "";
    /**
     * In compact layouts, true shows the action panel and false shows the details panel; it is
     * forced off whenever the current page cannot be changed.
     */
    private boolean manage;

    /**
     * Passing an implementation to the two-argument constructor replaces the default network
     * sender.
     */
    public interface Transport {
        boolean available();

        void send(int propertyId, String action, int value, String text,
                int page);
    }

    /**
     * Uses the default network transport.
     */
    public PropertyMenuHtmlScreen(PropertyMenuSnapshot snapshot) {
        this(snapshot, null);
    }

    public PropertyMenuHtmlScreen(PropertyMenuSnapshot snapshot, Transport transport) {
        super("Registre de propriété", "ui/screens/property/property_menu.html");
        this.snapshot = Objects.requireNonNull(snapshot);
        // The starting page comes from the snapshot's requested page, filtered by the page policy
        // against the guild, rights and chest flags.
        this.page = resolvedPage(snapshot);
        this.diplomacyTargets = parseTargets(snapshot.diplomacyTargets());
        this.status = "Les demandes restent soumises à vos droits sur cette propriété "
                + "et au PNJ lié.";
        // The default transport reports itself available only when two client references are
        // non-null and ClientPlayNetworking can send PROPERTY_MENU_ACTION; send encodes the fields
        // with PropertyPayloads.manage.
        this.transport = transport == null ? new Transport() {
            @Override public boolean available() {
                return field_22787 != null && field_22787.method_1562() != null
                        && ClientPlayNetworking.canSend(
                                RenrenixPackets.PROPERTY_MENU_ACTION);
            }

            @Override public void send(int id, String action, int value,
                    String text, int page) {
                ClientPlayNetworking.send(RenrenixPackets.PROPERTY_MENU_ACTION,
                        PropertyPayloads.manage(id, action, value, text,
                                page));
            }
        } : transport;
    }

    /**
     * Flat-argument form that goes through the eighteen-argument snapshot constructor, so the
     * chest text gets its default and both chest flags are false.
     */
    public PropertyMenuHtmlScreen(int id, String name, String type, String occupants,
            int count, int max, String owner, boolean guild, String guildName, long bank,
            boolean manageResidents, boolean viewBank, boolean manageBank, int members,
            String diplomacy, String diplomacyTargets, boolean alliance, int page) {
        this(new PropertyMenuSnapshot(id, name, type, occupants, count, max, owner, guild,
                guildName, bank, manageResidents, viewBank, manageBank, members, diplomacy,
                diplomacyTargets, alliance, page));
    }

    public int propertyId() {
        return snapshot.propertyId();
    }

    @Override protected boolean channelAvailable() {
        return transport.available();
    }

    @Override public void applyPropertyMenuSnapshot(PropertyMenuSnapshot updated) {
        // Updates for another property are ignored, so they cannot overwrite this menu.
        if (updated == null || updated.propertyId() != snapshot.propertyId()) {
            return;
        }
        // An open confirmation was built from the old snapshot, so it is dropped before the swap.
        if (confirming()) {
            cancelConfirmation();
        }
        snapshot = updated;
        if (!PropertyActions.canOpen(snapshot, page)) {
            page = resolvedPage(snapshot);
        }
        diplomacyTargets = parseTargets(snapshot.diplomacyTargets());
        // Reselects the typed target by exact match in the new list, or sets -1 if it is gone.
        selectedDiplomacyTarget = Arrays.asList(diplomacyTargets).indexOf(target);
        // With no match, the shown page is clamped to the new page count: 9 targets give 3 pages,
        // so a targetPage of 5 becomes 2. With a match, the view jumps to its page, so index 6
        // lands on page 1.
        targetPage = selectedDiplomacyTarget < 0
                ? Math.min(targetPage, targetPages() - 1)
                : selectedDiplomacyTarget / TARGET_SLOTS;
        if (!PropertyActions.canMutate(snapshot, page)) manage = false;
        request.snapshot();
        error = false;
        status = "Titres actualisés. Consultez la réponse dans le chat pour le résultat "
                + "de l’opération.";
        refresh();
    }

    /**
     * Declares every key that refreshScreen later sets. Computed texts start blank, and the form
     * fields start with their retained input values.
     */
    @Override protected void bindScreen(BindingContext b) {
        for (String key : List.of("name", "type", "reference", "owner", "heading", "detail",
                "note", "bank", "guild", "members", "targets", "targetPage", "mode")) {
            b.define("property." + key, "");
        }
        b.define("property.resident", resident);
        b.define("property.amount", amount);
        b.define("property.member", member);
        b.define("property.target", target);
        for (int i = 0; i < TARGET_SLOTS; i++) b.define("property.target." + i, "");
    }

    /**
     * Pushes the retained input text back into the DOM fields.
     */
    @Override protected void prepareScreen() {
        setInputValue("property-resident-input", resident);
        setInputValue("property-bank-input", amount);
        setInputValue("property-guild-input", member);
        setInputValue("property-target-input", target);
    }

    @Override protected void refreshScreen() {
        // The layout is compact when the authored size is at most 900 wide or at most 400 high;
        // only then can the mode toggle appear.
        boolean compact = authoredWidth() <= 900 || authoredHeight() <= 400;
        boolean allowed = PropertyActions.canMutate(snapshot, page);
        bindings().set("property.name", RpPlacePresentation.name(snapshot.propertyName(),
                snapshot.propertyType()));
        bindings().set("property.type", RpPlacePresentation.type(snapshot.propertyType()));
        bindings().set("property.reference", "");
        bindings().set("property.owner", fallback(snapshot.ownerDisplay(),
                "Aucun propriétaire"));
        bindings().set("property.heading", heading());
        // The place and bank pages (0 and 1) append the protected-chests text after a blank line.
        bindings().set("property.detail", detail() + (page <= 1 ? "\n\n" + fallback(
                snapshot.protectedChests(), "État des coffres non communiqué.") : ""));
        bindings().set("property.note", note());
        bindings().set("property.bank", snapshot.canViewBank()
                ? snapshot.bankBalance() + " valeurs astrakaniennes"
                : "Solde non communiqué à ce rôle");
        bindings().set("property.guild", fallback(snapshot.guildName(), "Aucune guilde liée"));
        bindings().set("property.members", snapshot.guildMemberCount() + " membres");
        bindings().set("property.targets", targetSummary());
        bindings().set("property.targetPage",
                (targetPage + 1) + " / " + targetPages());
        bindings().set("property.mode", manage ? "Registre" : "Actions");
        // The toggle shows only when compact and allowed to mutate. Details hide when compact and
        // in manage mode, and actions hide without rights or when compact and in view mode.
        hidden("property-mode", !compact || !allowed);
        hidden("property-panel-details", compact && manage && allowed);
        hidden("property-panel-actions", !allowed || (compact && !manage));
        hidden("property-bank-balance", page != 1 || !snapshot.canViewBank());
        hidden("property-actions-chest", page != 1 || !snapshot.hasProtectedChests());
        hidden("property-tab-guild", !PropertyMenuPagePolicy.isGuildType(
                snapshot.propertyType()));
        hidden("property-tab-diplomacy", !PropertyMenuPagePolicy.isGuildType(
                snapshot.propertyType()));
        disabled("property-chest-open", !snapshot.canOpenProtectedChest()
                || request.blocked() || !channelAvailable());
        // For each tab: mark the current one, disable tabs the snapshot cannot open, and show only
        // the current page's form and, subject to rights and compact mode, its action row.
        for (int i = 0; i < PAGES.length; i++) {
            selected("property-tab-" + PAGES[i], page == i);
            disabled("property-tab-" + PAGES[i],
                    !PropertyActions.canOpen(snapshot, i));
            hidden("property-form-" + PAGES[i], page != i);
            hidden("property-actions-" + PAGES[i], page != i || !allowed
                    || (compact && !manage));
        }
        hidden("property-alliance-accept", !snapshot.hasAllianceRequest());
        // Fills the four target buttons for the current target page: targetPage 1 shows indices 4
        // to 7, and slots past the end of the list are hidden.
        for (int slot = 0; slot < TARGET_SLOTS; slot++) {
            int index = targetPage * TARGET_SLOTS + slot;
            boolean present = index < diplomacyTargets.length;
            hidden("property-target-" + slot, !present);
            bindings().set("property.target." + slot, present ? diplomacyTargets[index] : "");
            selected("property-target-" + slot, present && index == selectedDiplomacyTarget);
            disabled("property-target-" + slot, request.blocked());
        }
        hidden("property-target-empty", diplomacyTargets.length != 0);
        disabled("property-target-next",
                diplomacyTargets.length == 0 || request.blocked());
        for (String id : List.of("property-resident-input", "property-bank-input",
                "property-guild-input", "property-target-input")) {
            disabled(id, request.blocked());
        }
        // Every mutating button needs request.blocked() to be false, an available channel and
        // mutation rights on this page.
        for (String id : List.of("property-resident-add", "property-resident-remove",
                "property-bank-deposit", "property-bank-withdraw", "property-guild-add",
                "property-guild-remove", "property-alliance-request",
                "property-alliance-accept", "property-diplomacy-rival",
                "property-diplomacy-neutral")) {
            disabled(id, request.blocked() || !channelAvailable() || !allowed);
        }
    }

    @Override protected void onDomInputChanged(UiElement e,
            String value) {
        // Edits are dropped while request.blocked() is true or a confirmation is open.
        if (request.blocked() || confirming()) return;
        switch (e.id()) {
            case "property-resident-input" -> resident = value;
            case "property-bank-input" -> amount = value;
            case "property-guild-input" -> member = value;
            case "property-target-input" -> {
                target = value;
                // Typing an exact candidate name selects it; any other text sets the selection to
                // -1.
                selectedDiplomacyTarget = Arrays.asList(diplomacyTargets).indexOf(value);
            }
            // Other inputs return before the error is cleared or the screen refreshed.
            default -> { return; }
        }
        error = false;
        refresh();
    }

    @UIAction("property.page")
    private void page(UiActionContext context) {
        if (confirming()) return;
        // data-page must equal one of the PAGES keys; an unknown or absent value gives -1 and
        // nothing changes.
        int candidate = Arrays.asList(PAGES).indexOf(context.source().attribute("data-page"));
        if (candidate >= 0 && PropertyActions.canOpen(snapshot, candidate)) {
            // Switching tab always returns to view mode.
            page = candidate; manage = false; refresh();
            focus("property-details");
        }
    }

    @UIAction("property.mode")
    private void mode() {
        if (confirming() || !PropertyActions.canMutate(snapshot, page)) return;
        manage = !manage;
        refresh();
        // Entering manage mode focuses the page's input; leaving it focuses the details.
        focus(manage ? inputId() : "property-details");
    }

    @UIAction("property.action")
    private void action(UiActionContext context) {
        review(context.source().attribute("data-action"));
    }

    @UIAction("property.chest.open")
    private void openChest() {
        // Works only on the bank page (1) with chests present and openable; sends open_chest with
        // value 0, empty text and page 1.
        if (page != 1 || !snapshot.hasProtectedChests()
                || !snapshot.canOpenProtectedChest() || !maySend()) return;
        transmit(() -> transport.send(snapshot.propertyId(), "open_chest", 0, "", 1));
    }

    /**
     * Checks a data-action wire name against the current page and rights, parses that page's
     * input, and opens a confirmation whose callback sends the captured values.
     */
    private void review(String wire) {
        PropertyActions.Action action = PropertyActions.Action.find(wire);
        if (action == null || !maySend() || action.page != page
                || !PropertyActions.canOpen(snapshot, page)
                || !PropertyActions.canMutate(snapshot, page)) return;
        // Accepting an alliance needs a pending request in the snapshot.
        if (action == PropertyActions.Action.ACCEPT && !snapshot.hasAllianceRequest()) return;
        int value = 0;
        String text;
        // Diplomacy takes a guild name that must be non-blank after stripping, at most 64
        // characters and free of ISO control characters. It is sent as text with value 0.
        if (page == 3) {
            text = target.strip();
            if (text.isBlank() || text.length() > 64
                    || text.chars().anyMatch(Character::isISOControl)) {
                invalid("Guilde cible requise, 64 caractères maximum.");
                return;
            }
        } else {
            // Other pages take a positive integer: resident (page 0) and member (page 2) codes up
            // to 9 999, and bank amounts (page 1) up to 99 999 999. The number is also sent as its
            // decimal text.
            Integer parsed = PropertyPayloads.positive(
                    page == 0 ? resident : page == 1 ? amount : member,
                    page == 1 ? 99_999_999 : 9_999);
            if (parsed == null) {
                invalid(page == 1 ? "Montant entier requis : de 1 à 99 999 999."
                        : "Code joueur requis : de 1 à 9999.");
                return;
            }
            value = parsed;
            text = Integer.toString(value);
        }
        // Captured before confirming, so later input edits or tab switches do not change what is
        // sent.
        int submittedValue = value;
        int submittedPage = page;
        int submittedProperty = snapshot.propertyId();
        String submittedText = text;
        // Player codes are zero-padded for display only: 42 shows as 0042, while value 42 and text
        // "42" are sent.
        String detail = page == 1 ? value + " valeurs demandées"
                : page == 3 ? "Guilde cible : " + text
                : "Code joueur : " + String.format(Locale.ROOT, "%04d", value);
        String consequence = switch (action) {
            case REMOVE, GUILD_REMOVE -> "Cet accès sera retiré si vos droits le permettent.";
            case WITHDRAW -> "Le retrait réel dépend du solde, des pièces représentables "
                    + "et de la place en inventaire ; le montant demandé n’est pas un "
                    + "résultat garanti.";
            case RIVAL -> "Les relations diplomatiques seront modifiées si la demande "
                    + "est acceptée.";
            case NEUTRAL -> "La neutralité remplacera la relation actuelle si la "
                    + "demande est acceptée.";
            default -> "La demande dépend de vos droits et de la situation actuelle du lieu.";
        };
        confirm(action.label, detail + "\n" + consequence, () -> {
            // Checked again at acceptance against whatever snapshot is current, since an update
            // may have removed the rights in the meantime.
            if (submittedProperty != snapshot.propertyId()
                    || !PropertyActions.canOpen(snapshot, submittedPage)
                    || !PropertyActions.canMutate(snapshot, submittedPage)) return;
            transmit(() -> transport.send(submittedProperty, action.wire,
                    submittedValue, submittedText, submittedPage));
        });
    }

    @UIAction("property.target.select")
    private void selectTarget(UiActionContext context) {
        // Target buttons act only on the diplomacy page.
        if (confirming() || request.blocked() || page != 3) return;
        try {
            // data-slot is a slot from 0 to 3 on the current target page; non-numeric or
            // out-of-range values do nothing.
            int slot = Integer.parseInt(context.source().attribute("data-slot"));
            if (slot >= 0 && slot < TARGET_SLOTS) {
                selectTargetIndex(targetPage * TARGET_SLOTS + slot);
            }
        } catch (NumberFormatException ignored) { }
    }

    @UIAction("property.target.next")
    private void nextTarget() {
        if (confirming() || request.blocked() || diplomacyTargets.length == 0) return;
        // Cycles forward with wrap-around: from no selection (-1) it picks index 0, and from the
        // last index it returns to 0.
        selectTargetIndex((selectedDiplomacyTarget + 1) % diplomacyTargets.length);
    }

    /**
     * Sets the index, target page, target text, binding and input field together so they agree;
     * out-of-range indexes are ignored.
     */
    private void selectTargetIndex(int index) {
        if (index < 0 || index >= diplomacyTargets.length) return;
        selectedDiplomacyTarget = index;
        targetPage = index / TARGET_SLOTS;
        target = diplomacyTargets[index];
        bindings().set("property.target", target);
        setInputValue("property-target-input", target);
        refresh();
        focus("property-target-input");
    }

    /**
     * Walks from the resized element up through its ancestors. Later assignments win, so the
     * outermost matching panel decides manage.
     */
    @Override protected void resized(String id) {
        for (UiElement e = element(id).orElse(null); e != null; e = e.parent()) {
            if (e.id().equals("property-panel-actions")) manage = true;
            if (e.id().equals("property-panel-details")) manage = false;
        }
    }

    /**
     * Shows the message as an error and switches to manage mode, so the page's input is shown and
     * focused.
     */
    private void invalid(String message) {
        error = true; status = message; manage = true; refresh(); focus(inputId());
    }

    /**
     * Page 0 and any unexpected page fall back to the resident input.
     */
    private String inputId() {
        return switch (page) {
            case 1 -> "property-bank-input";
            case 2 -> "property-guild-input";
            case 3 -> "property-target-input";
            default -> "property-resident-input";
        };
    }

    /**
     * Ceiling of the target count over 4, with a minimum of 1: 0 targets give 1 page, and 5 give
     * 2.
     */
    private int targetPages() {
        return Math.max(1, (diplomacyTargets.length + TARGET_SLOTS - 1) / TARGET_SLOTS);
    }

    /**
     * A selection at index 2 of 7 reads "Cible 3 / 7 · " followed by the target name.
     */
    private String targetSummary() {
        return selectedDiplomacyTarget >= 0
                ? "Cible " + (selectedDiplomacyTarget + 1) + " / "
                        + diplomacyTargets.length + " · " + target
                : diplomacyTargets.length + " guildes proposées. "
                        + "Le nom exact peut aussi être saisi.";
    }

    /**
     * Page 0 shows the occupancy count over the maximum only when no guild is linked.
     */
    private String heading() {
        return switch (page) {
            case 1 -> snapshot.hasGuild() && snapshot.canViewBank()
                    ? "Coffres physiques et trésor" : "Coffres physiques";
            case 2 -> "Membres de guilde";
            case 3 -> "Relations diplomatiques";
            default -> snapshot.hasGuild() ? "Guilde liée au lieu"
                    : "Habitants et baux · " + snapshot.count() + " / " + snapshot.max();
        };
    }

    private String detail() {
        return switch (page) {
            case 1 -> snapshot.hasGuild() && snapshot.canViewBank()
                    ? "Trésor de guilde · " + fallback(snapshot.guildName(), "Guilde sans nom")
                            + "\nLe dépôt et le retrait concernent uniquement ce solde."
                    : "Les coffres physiques contiennent les objets placés dans le monde. "
                            + "Ce lieu ne donne pas accès à un trésor de guilde.";
            case 2 -> fallback(snapshot.occupants(), "Aucun membre inscrit.");
            case 3 -> fallback(snapshot.diplomacy(), "Aucune relation diplomatique.");
            default -> snapshot.hasGuild()
                    ? fallback(snapshot.guildName(), "Guilde sans nom") + "\n"
                            + snapshot.guildMemberCount() + " membres liés à cette propriété."
                    : fallback(snapshot.occupants(), "Aucun co-propriétaire ni bail actif.");
        };
    }

    private String note() {
        if (page == 1 && snapshot.hasProtectedChests()) {
            return "L’ouverture du coffre proche respecte sa clé, ses permissions et sa serrure.";
        }
        return PropertyActions.canMutate(snapshot, page)
                ? "Consultez la réponse dans le chat après une demande : un registre actualisé "
                        + "ne garantit pas son acceptation."
                : "Registre en lecture seule pour votre rôle.";
    }

    /**
     * Delegates to PropertyMenuPagePolicy.resolve with the requested page and the snapshot's
     * guild, rights, chest and guild-type flags.
     */
    private static int resolvedPage(PropertyMenuSnapshot s) {
        return PropertyMenuPagePolicy.resolve(s.initialPage(), s.hasGuild(),
                s.canManageResidents(), s.canViewBank(), s.hasProtectedChests(),
                PropertyMenuPagePolicy.isGuildType(s.propertyType()));
    }

    /**
     * Splits on any line break (\R), strips each line and drops blank ones; blank input gives an
     * empty array.
     */
    private static String[] parseTargets(String raw) {
        return safe(raw).isBlank() ? new String[0] : Arrays.stream(raw.split("\\R"))
                .map(String::strip).filter(s -> !s.isBlank()).toArray(String[]::new);
    }

    /**
     * Returns the fallback when raw is blank; otherwise returns raw unchanged.
     */
    private static String fallback(String raw, String fallback) {
        return safe(raw).isBlank() ? fallback : raw;
    }
}
