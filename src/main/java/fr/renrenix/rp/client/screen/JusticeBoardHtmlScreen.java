/*
 * Drives a staff justice board built from an authored HTML page: it shows wanted records and jail
 * cells in fixed-size paged slots, reads codes, amounts and details from form inputs, and turns
 * button actions into text commands handed to a CommandTransport. Mutating commands first wait in
 * pendingCommand behind a confirmation modal, then pass the UiRequestGate, which blocks further
 * mutations until it expires or the user confirms the rearm dialog. Commands starting with "casier
 * " are lookups that skip confirmation and the gate and are only throttled. The support helper and
 * the DOM exist only after onDocumentReady, which re-renders every section from the stored fields,
 * so state survives a document rebuild.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.staff.StaffModuleNavigation;
import fr.renrenix.rp.client.staff.StaffScreenNavigation;
import fr.renrenix.rp.client.staff.StaffScreenOrigin;
import fr.renrenix.rp.client.staff.StaffSensitiveScreen;
import fr.renrenix.rp.client.staff.StaffWorkspaceNavigation;
import fr.renrenix.rp.client.ui.TextPagePaginator;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.model.JusticeBoardSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.staff.StaffCapability;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Screen tied to the JUSTICE staff capability; it closes on loss of that capability only when
 * opened from the staff hub.
 */
public final class JusticeBoardHtmlScreen extends WebRuntimeHtmlScreen
    implements StaffSensitiveScreen {
  private static final UiResourcePath DOCUMENT =
      UiResourcePath.parse("ui/screens/justice/justice_board.html");
  /**
   * Sections are indexed 0 to 4: records list, wanted notices and bounties, fines, prison, and
   * other decisions, matching titleForSection.
   */
  private static final int SECTION_COUNT = 5;
  /**
   * Number of record slots on one page; configureBindings defines this many slot bindings, and
   * refreshRecords fills or clears each of them.
   */
  private static final int RECORDS_PER_PAGE = 5;
  /**
   * Number of jail slots on one page, used the same way as the record slots.
   */
  private static final int JAILS_PER_PAGE = 4;
  /**
   * The selected record's reason is cut into pages of this many code points for the detail view.
   */
  private static final int REASON_PAGE_CODE_POINTS = 140;
  /**
   * Reasons longer than this in the list are shortened by summarizeReason to this many code
   * points, ellipsis included.
   */
  private static final int REASON_SUMMARY_CODE_POINTS = 72;

  /**
   * Immutable snapshots; list and slot indices refer to filteredRecords(), not directly to this
   * list, whenever a search query is set.
   */
  private final List<JusticeBoardSnapshot.WantedEntry> records;
  private final List<JusticeBoardSnapshot.JailEntry> jails;
  private final StaffScreenOrigin origin;
  private int section;
  private int recordPage;
  private int jailPage;
  /**
   * Absolute index into jails, -1 only when there are no jails; selectVisibleJailIfNeeded keeps it
   * on the current jail page.
   */
  private int selectedJailIndex;
  /**
   * Empty until a record is opened; while it is empty the reason review block stays hidden.
   */
  private List<String> selectedReasonPages = List.of();
  private int selectedReasonPage;
  /**
   * Either "argent" or "or"; it is inserted into wanted add, bounty set and fine commands.
   */
  private String coinType = "argent";
  /**
   * Non-blank while a mutating command waits in the confirmation modal; it blocks section switches
   * and any other confirmation request.
   */
  private String pendingCommand = "";
  private String query = "";
  /**
   * True while the modal is showing the rearm question, so that confirming it resets the gate
   * instead of sending a command.
   */
  private boolean rearmPending;
  /**
   * Null until the first onDocumentReady; each later document replaces it after closing the
   * previous instance.
   */
  private RenrenixScreenSupport support;
  private final StaffWorkspaceNavigation staffNavigation =
      new StaffWorkspaceNavigation(StaffModuleNavigation.Destination.JUSTICE);
  /**
   * Tracks the one outstanding mutating request; its blocked() state disables every element marked
   * data-justice-mutation.
   */
  private final UiRequestGate request = new UiRequestGate();
  private final CommandTransport transport;
  /**
   * System.nanoTime deadline before which another read-only lookup is silently dropped.
   */
  private long readCooldownUntil;

  public JusticeBoardHtmlScreen(
      final String npcName,
      final List<JusticeBoardSnapshot.WantedEntry> records,
      final List<JusticeBoardSnapshot.JailEntry> jails) {
    this(npcName, records, jails, StaffScreenOrigin.NPC);
  }

  public JusticeBoardHtmlScreen(
      final String npcName,
      final List<JusticeBoardSnapshot.WantedEntry> records,
      final List<JusticeBoardSnapshot.JailEntry> jails,
      final StaffScreenOrigin origin) {
    this(npcName, records, jails, origin, LIVE);
  }

  private JusticeBoardHtmlScreen(
      final String npcName,
      final List<JusticeBoardSnapshot.WantedEntry> records,
      final List<JusticeBoardSnapshot.JailEntry> jails,
      final StaffScreenOrigin origin,
      final CommandTransport transport) {
    super(class_2561.method_43470("Justice"), DOCUMENT);
    // Null lists become empty, and List.copyOf keeps later changes by the caller from reaching the
    // screen.
    this.records = records == null ? List.of() : List.copyOf(records);
    this.jails = jails == null ? List.of() : List.copyOf(jails);
    this.origin = origin == null ? StaffScreenOrigin.NPC : origin;
    this.transport = Objects.requireNonNull(transport);
    // The first jail is preselected so incarceration has a target without a click.
    this.selectedJailIndex = this.jails.isEmpty() ? -1 : 0;
  }

  /**
   * Only allowed in a development environment with the system property
   * renrenix.ui.gallery.capture set to true. It lets a caller supply its own transport.
   */
  public static JusticeBoardHtmlScreen createDevelopmentGalleryScreen(
      final List<JusticeBoardSnapshot.WantedEntry> records,
      final List<JusticeBoardSnapshot.JailEntry> jails,
      final CommandTransport transport) {
    // Both the development environment and the system property are required; either one missing
    // throws before a screen with a custom transport exists.
    if (!FabricLoader.getInstance().isDevelopmentEnvironment()
        || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
      throw new IllegalStateException("Justice gallery is development-only");
    }
    return new JusticeBoardHtmlScreen(
        "Bureau de justice", records, jails, StaffScreenOrigin.NPC, transport);
  }

  @Override
  protected boolean preferAuthoredRuntime() {
    return true;
  }

  @Override
  protected ScriptLimits scriptLimits() {
    return frameAlignedCallbackLimits();
  }

  @Override
  public StaffScreenOrigin staffScreenOrigin() {
    return origin;
  }

  @Override
  public StaffCapability requiredStaffCapability() {
    return StaffCapability.JUSTICE;
  }

  @Override
  public boolean closeOnCapabilityLoss() {
    return origin == StaffScreenOrigin.STAFF_HUB;
  }

  @Override
  protected void configureBindings(final BindingContext bindings) {
    // The current query is rebound so that a rebuilt document shows the same search text the
    // filter is using.
    bindings.define("justice.query", query);
    bindings.define("justice.npc", "Bureau de justice");
    bindings.define("justice.sectionTitle", titleForSection());
    bindings.define("justice.sectionHint", hintForSection());
    bindings.define("justice.notice", "");
    // Page labels start at "1 / 1" and are overwritten by refreshRecords and refreshJails once the
    // document is ready.
    bindings.define("justice.recordPage", "1 / 1");
    bindings.define("justice.jailPage", "1 / 1");
    bindings.define("justice.reasonDetail", "");
    bindings.define("justice.reasonPage", "1 / 1");
    bindings.define("justice.coin", coinLabel());
    bindings.define("justice.confirmTitle", "Confirmer la décision");
    bindings.define("justice.confirmMessage", "");
    bindings.define("justice.confirmAction", "Confirmer");
    bindings.define("wanted.code", "");
    bindings.define("wanted.amount", "");
    bindings.define("wanted.beneficiary", "");
    bindings.define("wanted.details", "");
    bindings.define("fine.code", "");
    bindings.define("fine.amount", "");
    bindings.define("prison.code", "");
    bindings.define("prison.minutes", "");
    bindings.define("other.code", "");
    bindings.define("other.details", "");
    // Every slot path is defined up front so that the later set calls in refreshRecords and
    // refreshJails always target an existing binding.
    for (int slot = 0; slot < RECORDS_PER_PAGE; slot++) {
      bindings.define(recordPath(slot, "code"), "");
      bindings.define(recordPath(slot, "name"), "");
      bindings.define(recordPath(slot, "signal"), "");
      bindings.define(recordPath(slot, "amount"), "");
      bindings.define(recordPath(slot, "status"), "");
      bindings.define(recordPath(slot, "reason"), "");
      bindings.define(recordPath(slot, "location"), "");
    }
    for (int slot = 0; slot < JAILS_PER_PAGE; slot++) {
      bindings.define(jailPath(slot, "id"), "");
      bindings.define(jailPath(slot, "name"), "");
      bindings.define(jailPath(slot, "cell"), "");
      bindings.define(jailPath(slot, "world"), "");
      bindings.define(jailPath(slot, "coordinates"), "");
    }
  }

  @Override
  protected class_437 createFallbackScreen() {
    return new PilotRecoveryScreen(class_2561.method_43470("Bureau de justice indisponible"));
  }

  @Override
  protected void onDocumentReady(final UiDocument document) {
    // The old support is closed before it is replaced, so only one instance handles keys, modals
    // and tooltips.
    if (support != null) support.close();
    support = new RenrenixScreenSupport(
        this, document,
        id -> revealFocusControl(id),
        id -> blurDomElement(id),
        () -> activeDomElement().orElse(null));
    staffNavigation.mount(document, support, id -> revealFocusControl(id), authoredWidth(), authoredHeight());
    StaffModuleNavigation.applyAvailability(document);
    // Renders each part from the stored state, so the section, pages, selection and reason page
    // survive a document reload.
    renderSections();
    refreshRecords();
    refreshJails();
    refreshReasonDetail();
    updateRequestState();
    // A confirmation or rearm question still open during a rebuild is shown again; otherwise the
    // overlay starts hidden.
    if (pendingCommand.isBlank() && !rearmPending) hidden("justice-confirm-overlay", true);
    else openModal();
  }

  /**
   * Only a real change of the search field resets to the first record page.
   */
  @Override
  protected void onDomInputChanged(final UiElement field, final String value) {
    // Other fields and unchanged values are ignored, so the record page only resets when the
    // search text really changes.
    if (!field.id().equals("justice-search") || query.equals(value)) return;
    query = value;
    recordPage = 0;
    refreshRecords();
  }

  private List<JusticeBoardSnapshot.WantedEntry> filteredRecords() {
    // Case-insensitive substring match on code, name, status and reason joined with spaces; for
    // example the query " VOL " becomes "vol" and matches a reason "Vol de cheval".
    final String filter = query.trim().toLowerCase(Locale.ROOT);
    return filter.isEmpty()
        ? records
        : records.stream()
            .filter(r -> (r.code() + " " + r.name() + " " + r.status() + " " + r.reason())
                .toLowerCase(Locale.ROOT).contains(filter))
            .toList();
  }

  @UIAction("staff.workspace.toggle")
  private void toggleStaffNavigation() {
    staffNavigation.toggle();
  }

  @UIAction("justice.section.previous")
  private void previousSection() {
    // Stays on section 0 instead of wrapping to the last section.
    if (section > 0) switchSection(section - 1, true);
  }

  @UIAction("justice.section.next")
  private void nextSection() {
    // Stays on section 4 instead of wrapping to the first section.
    if (section + 1 < SECTION_COUNT) switchSection(section + 1, true);
  }

  @UIAction("staff.nav.hub")
  private void staffNavHub() {
    StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.HUB);
  }

  @UIAction("staff.nav.tickets")
  private void staffNavTickets() {
    // Of these destinations, only tickets also receives this screen's origin.
    StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.TICKETS, origin);
  }

  @UIAction("staff.nav.audit")
  private void staffNavAudit() {
    StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.AUDIT);
  }

  @UIAction("staff.nav.jobs")
  private void staffNavJobs() {
    StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JOBS);
  }

  @UIAction("staff.nav.map")
  private void staffNavMap() {
    StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.MAP);
  }

  @UIAction("staff.nav.justice")
  private void staffNavJustice() {
    StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JUSTICE);
  }

  @UIAction("justice.section")
  private void changeSection(final UiActionContext context) {
    // sourceInt yields -1 when data-section is missing, not numeric or outside 0 to 4, and the
    // action is then ignored.
    final int next = sourceInt(context, "data-section", SECTION_COUNT);
    if (next < 0) return;
    switchSection(next, true);
  }


  @UIAction("justice.record.open")
  private void openRecord(final UiActionContext context) {
    final int slot = sourceInt(context, "data-slot", RECORDS_PER_PAGE);
    // Slot index within the current page; for example page index 2 and slot 3 give index 13 in the
    // filtered list.
    final int index = recordPage * RECORDS_PER_PAGE + slot;
    if (slot < 0 || index < 0 || index >= filteredRecords().size()) return;
    final JusticeBoardSnapshot.WantedEntry record = filteredRecords().get(index);
    // Prefills the wanted section from the record: the code loses its leading zeros and the amount
    // keeps only its first run of digits.
    setBoundInput("wanted.code", "justice-wanted-code", normalizePresetCode(record.code()));
    setBoundInput("wanted.amount", "justice-wanted-amount", extractFirstNumber(record.amount()));
    final String reason = safe(record.reason(), "");
    // The placeholder text "Aucune note publique." counts as no reason, so it is neither copied
    // into the details nor paginated.
    setBoundInput("wanted.details", "justice-wanted-details", "Aucune note publique.".equals(reason) ? "" : reason);
    selectedReasonPages =
        TextPagePaginator.paginate("Aucune note publique.".equals(reason) ? "" : reason, REASON_PAGE_CODE_POINTS);
    selectedReasonPage = 0;
    refreshReasonDetail();
    // Gold is chosen when the amount text contains "or" anywhere, for example "12 pièces d'or";
    // any other text selects silver.
    coinType = safe(record.amount(), "").toLowerCase(Locale.ROOT).contains("or") ? "or" : "argent";
    refreshCoin();
    // Moves to section 1, but switchSection does nothing while a confirmation is pending, so the
    // form is filled without the view changing.
    switchSection(1, true);
    focusInput("justice-wanted-code");
  }

  @UIAction("justice.records.previous")
  private void previousRecordPage() {
    if (recordPage <= 0) return;
    recordPage--;
    refreshRecords();
    focusControl("justice-records-previous");
  }

  @UIAction("justice.records.next")
  private void nextRecordPage() {
    if (recordPage + 1 >= recordPageCount()) return;
    recordPage++;
    refreshRecords();
    focusControl("justice-records-next");
  }

  @UIAction("justice.reason.previous")
  private void previousReasonPage() {
    if (selectedReasonPage <= 0) return;
    selectedReasonPage--;
    refreshReasonDetail();
    focusControl("justice-reason-previous");
  }

  @UIAction("justice.reason.next")
  private void nextReasonPage() {
    if (selectedReasonPage + 1 >= selectedReasonPages.size()) return;
    selectedReasonPage++;
    refreshReasonDetail();
    focusControl("justice-reason-next");
  }

  @UIAction("justice.coin.toggle")
  private void toggleCoin() {
    coinType = "argent".equals(coinType) ? "or" : "argent";
    refreshCoin();
  }

  @UIAction("justice.wanted.add")
  private void wantedAdd() {
    final String code = cleanCode("justice-wanted-code");
    // A blank amount becomes 0; a malformed or negative one returns -1, and the guard below stops
    // the command.
    final int amount = readNonNegative("justice-wanted-amount", 0);
    // Blank details fall back to a default reason, so the command always ends with some text.
    final String reason = cleanDetails("justice-wanted-details", "Décision du Bureau de Justice");
    if (code.isBlank() || amount < 0) return;
    // Produces for example "wanted add 42 argent 100 Vol de cheval", which then goes through the
    // confirmation modal.
    prepareCommand("wanted add " + code + " " + coinType + " " + amount + " " + reason);
  }

  @UIAction("justice.wanted.remove")
  private void wantedRemove() {
    final String code = cleanCode("justice-wanted-code");
    if (code.isBlank()) return;
    // Removal uses its own confirmation wording instead of the generic text from prepareCommand.
    requestConfirmation("Retirer l’avis de recherche ?",
        "L’avis actif du code " + code + " sera retiré si la décision est acceptée.",
        "Retirer l’avis", "wanted remove " + code);
  }

  @UIAction("justice.bounty.set")
  private void bountySet() {
    // coinType is fixed into the pattern before formatting, leaving %s for the code and %d for the
    // amount; a blank amount sends 0.
    sendAmountCommand("justice-wanted-code", "justice-wanted-amount", "bounty set %s " + coinType + " %d", 0);
  }

  @UIAction("justice.bounty.pay")
  private void bountyPay() {
    final String code = cleanCode("justice-wanted-code");
    final String beneficiary = inputValue("justice-beneficiary").trim();
    // The beneficiary must be 1 to 4 digits as typed, and unlike the wanted code it is not
    // normalized, so "007" is sent unchanged.
    if (code.isBlank() || !beneficiary.matches("[0-9]{1,4}")) {
      showError("Les codes de la personne recherchée et du bénéficiaire sont requis.");
      return;
    }
    prepareCommand("bounty pay " + code + " " + beneficiary);
  }

  @UIAction("justice.wanted.record")
  private void wantedRecord() {
    sendCodeCommand("justice-wanted-code", "casier %s");
  }

  @UIAction("justice.fine.issue")
  private void issueFine() {
    // A blank fine amount defaults to 1 instead of the 0 used for bounties.
    sendAmountCommand("justice-fine-code", "justice-fine-amount", "amende %s " + coinType + " %d", 1);
  }

  @UIAction("justice.fine.record")
  private void fineRecord() {
    sendCodeCommand("justice-fine-code", "casier %s");
  }

  @UIAction("justice.jail.select")
  private void selectJail(final UiActionContext context) {
    // The slot must be within 0 to 3 and must map to an existing jail on the current page.
    final int slot = sourceInt(context, "data-slot", JAILS_PER_PAGE);
    final int index = jailPage * JAILS_PER_PAGE + slot;
    if (slot < 0 || index < 0 || index >= jails.size()) return;
    selectedJailIndex = index;
    refreshJails();
    focusControl("justice-jail-" + slot);
  }

  @UIAction("justice.jails.previous")
  private void previousJailPage() {
    if (jailPage <= 0) return;
    jailPage--;
    // If the selected jail is not on the new page, the selection moves to that page's first jail.
    selectVisibleJailIfNeeded();
    refreshJails();
    focusControl("justice-jails-previous");
  }

  @UIAction("justice.jails.next")
  private void nextJailPage() {
    if (jailPage + 1 >= jailPageCount()) return;
    jailPage++;
    selectVisibleJailIfNeeded();
    refreshJails();
    focusControl("justice-jails-next");
  }

  @UIAction("justice.prison.incarcerate")
  private void incarcerate() {
    final String code = cleanCode("justice-prison-code");
    // A blank duration means 30 minutes; an explicit 0 is rejected below together with invalid
    // input.
    final int minutes = readNonNegative("justice-minutes", 30);
    if (code.isBlank() || minutes <= 0 || jails.isEmpty()) {
      showError(jails.isEmpty() ? "Aucune prison configurée." : "Code et durée valides requis.");
      return;
    }
    // The index is clamped into range again before get, so a stale value cannot go out of bounds.
    selectedJailIndex = Math.max(0, Math.min(selectedJailIndex, jails.size() - 1));
    final JusticeBoardSnapshot.JailEntry jail = jails.get(selectedJailIndex);
    // Produces for example "prison 42 Centrale B3 30" from the selected jail's prison and cell
    // names.
    prepareCommand("prison " + code + " " + jail.prisonName() + " " + jail.cellName() + " " + minutes);
  }

  @UIAction("justice.prison.release")
  private void releasePrisoner() {
    final String code = cleanCode("justice-prison-code");
    if (code.isBlank()) return;
    requestConfirmation("Libérer cette personne ?",
        "Le code " + code + " sera libéré de prison si la décision est acceptée.",
        "Libérer", "prison liberer " + code);
  }

  @UIAction("justice.prison.record")
  private void prisonRecord() {
    sendCodeCommand("justice-prison-code", "casier %s");
  }

  @UIAction("justice.other.capture")
  private void capture() {
    // Each of the four detailed decisions reads the same other-section code and details fields and
    // differs only in its pattern and error text.
    sendDetailedCommand("justice capture %s %s", "Lieu de capture requis.");
  }

  @UIAction("justice.other.trial")
  private void trial() {
    sendDetailedCommand("justice proces %s %s", "Accusation requise.");
  }

  @UIAction("justice.other.sentence")
  private void sentence() {
    sendDetailedCommand("justice peine %s %s", "Peine requise.");
  }

  @UIAction("justice.other.confiscate")
  private void confiscate() {
    sendDetailedCommand("justice confiscation %s %s", "Objet confisqué requis.");
  }

  @UIAction("justice.other.record")
  private void otherRecord() {
    sendCodeCommand("justice-other-code", "casier %s");
  }

  @UIAction("justice.other.release")
  private void releaseCaptureStatus() {
    final String code = cleanCode("justice-other-code");
    if (code.isBlank()) return;
    requestConfirmation("Lever le statut de capture ?",
        "Le statut de capture du code " + code + " sera levé si la décision est acceptée.",
        "Lever le statut", "justice liberer " + code);
  }

  @UIAction("justice.confirm.cancel")
  private void cancelConfirmation() {
    // Clears both pending flags together, so the confirm button can never fire a stale command or
    // a stale rearm.
    pendingCommand = "";
    rearmPending = false;
    hidden("justice-confirm-overlay", true);
    if (support != null) support.closeModal();
  }

  @UIAction("justice.confirm.apply")
  private void applyConfirmation() {
    // Confirming the rearm question sends nothing: it closes the modal, calls the gate's snapshot,
    // clears the notice and refreshes the mutation controls.
    if (rearmPending) {
      cancelConfirmation();
      request.snapshot();
      clearNotice();
      updateRequestState();
      return;
    }
    // The gate is checked again because it can become blocked while the modal is open.
    if (pendingCommand.isBlank() || request.blocked()) return;
    // The command is copied first because cancelConfirmation clears pendingCommand.
    final String command = pendingCommand;
    cancelConfirmation();
    transmitCommand(command);
  }

  @UIAction("justice.close")
  private void closeJustice() {
    if (field_22787 != null) StaffScreenNavigation.back(field_22787, origin, null);
  }

  @Override
  public void method_25419() {
    // An open staff navigation panel takes the first close; only the next one plays the click and
    // navigates back.
    if (staffNavigation.closeIfOpen()) return;
    if (field_22787 != null) {
      ClientUiSounds.click();
      StaffScreenNavigation.back(field_22787, origin, null);
    }
  }

  @Override
  public boolean method_25404(final int keyCode, final int scanCode, final int modifiers) {
    // 256 is the Escape key.
    if (keyCode == 256 && staffNavigation.closeIfOpen()) return true;
    // Escape with a pending confirmation or rearm question only cancels it and keeps the screen
    // open.
    if (keyCode == 256 && (!pendingCommand.isBlank() || rearmPending)) {
      cancelConfirmation();
      return true;
    }
    return support != null && support.keyPressed(keyCode, scanCode, modifiers)
        || super.method_25404(keyCode, scanCode, modifiers);
  }

  private void switchSection(final int nextSection, final boolean focus) {
    // Section changes are refused while the modal is pending, so the command being confirmed still
    // matches the visible form.
    if (!pendingCommand.isBlank() || rearmPending) return;
    section = Math.max(0, Math.min(SECTION_COUNT - 1, nextSection));
    renderSections();
    // Only the records and prison sections hold paged lists that need re-rendering when they are
    // shown.
    if (section == 0) refreshRecords();
    if (section == 3) refreshJails();
    updateRequestState();
    if (focus) focusFirstField();
  }

  private void renderSections() {
    bindings().set("justice.sectionTitle", titleForSection());
    bindings().set("justice.sectionHint", hintForSection());
    hidden("justice-section-hint", hintForSection().isBlank());
    for (int i = 0; i < SECTION_COUNT; i++) {
      hidden("justice-section-" + i, section != i);
      hidden("justice-actions-" + i, section != i);
      markSelected("justice-tab-" + i, section == i);
    }
    // Authored widths up to 740 use the compact tab bar instead of the full tab row.
    hidden("justice-tabs", authoredWidth() <= 740.0);
    hidden("justice-compact-tabs", authoredWidth() > 740.0);
    hidden("justice-reading", false);
    setDisabled("justice-section-previous", section == 0);
    setDisabled("justice-section-next", section + 1 >= SECTION_COUNT);
  }

  private void focusFirstField() {
    switch (section) {
      case 1 -> focusInput("justice-wanted-code");
      case 2 -> focusInput("justice-fine-code");
      case 3 -> focusInput("justice-prison-code");
      case 4 -> focusInput("justice-other-code");
      // Section 0 focuses the first record, or the first tab when the filter leaves nothing to
      // show.
      default -> focusControl(filteredRecords().isEmpty() ? "justice-tab-0" : "justice-record-0");
    }
  }

  private void refreshRecords() {
    // The page is clamped because the filter can shrink the list; for example page index 2 of 12
    // records becomes page 0 when the filter leaves 4.
    recordPage = Math.max(0, Math.min(recordPage, recordPageCount() - 1));
    final int start = recordPage * RECORDS_PER_PAGE;
    for (int slot = 0; slot < RECORDS_PER_PAGE; slot++) {
      final int index = start + slot;
      // Slots past the end of the filtered list are hidden and have their bindings emptied, so no
      // old values stay visible.
      final boolean present = index < filteredRecords().size();
      hidden("justice-record-" + slot, !present);
      if (!present) {
        clearRecord(slot);
        continue;
      }
      final JusticeBoardSnapshot.WantedEntry record = filteredRecords().get(index);
      bindings().set(recordPath(slot, "code"), safe(record.code(), "—"));
      bindings().set(recordPath(slot, "name"), safe(record.name(), "—"));
      bindings().set(recordPath(slot, "signal"), safe(record.signal(), "—"));
      bindings().set(recordPath(slot, "amount"), safe(record.amount(), "—"));
      bindings().set(recordPath(slot, "status"), safe(record.status(), "—"));
      // The list shows only a shortened reason; the full text is paged in the reason detail view.
      bindings().set(recordPath(slot, "reason"), summarizeReason(record.reason()));
      bindings().set(recordPath(slot, "location"), safe(record.location(), "Lieu non renseigné"));
    }
    bindings().set("justice.recordPage", (recordPage + 1) + " / " + recordPageCount());
    hidden("justice-records-empty", !filteredRecords().isEmpty());
    setDisabled("justice-records-previous", recordPage == 0);
    setDisabled("justice-records-next", recordPage + 1 >= recordPageCount());
  }

  private void refreshReasonDetail() {
    final boolean visible = !selectedReasonPages.isEmpty();
    hidden("justice-reason-review", !visible);
    if (!visible) {
      bindings().set("justice.reasonDetail", "");
      bindings().set("justice.reasonPage", "1 / 1");
      setDisabled("justice-reason-previous", true);
      setDisabled("justice-reason-next", true);
      return;
    }
    // Clamped so that a page index kept from before can never exceed the current page list.
    selectedReasonPage = Math.max(0, Math.min(selectedReasonPage, selectedReasonPages.size() - 1));
    bindings().set("justice.reasonDetail", selectedReasonPages.get(selectedReasonPage));
    bindings().set("justice.reasonPage", (selectedReasonPage + 1) + " / " + selectedReasonPages.size());
    setDisabled("justice-reason-previous", selectedReasonPage <= 0);
    setDisabled("justice-reason-next", selectedReasonPage + 1 >= selectedReasonPages.size());
  }

  private void clearRecord(final int slot) {
    for (final String field : new String[] {"code", "name", "signal", "amount", "status", "reason", "location"}) {
      bindings().set(recordPath(slot, field), "");
    }
  }

  private void refreshJails() {
    jailPage = Math.max(0, Math.min(jailPage, jailPageCount() - 1));
    // Run after the page clamp so that the highlighted jail always lies on the page being drawn.
    selectVisibleJailIfNeeded();
    final int start = jailPage * JAILS_PER_PAGE;
    for (int slot = 0; slot < JAILS_PER_PAGE; slot++) {
      final int index = start + slot;
      final boolean present = index < jails.size();
      hidden("justice-jail-" + slot, !present);
      if (!present) {
        clearJail(slot);
        markSelected("justice-jail-" + slot, false);
        continue;
      }
      final JusticeBoardSnapshot.JailEntry jail = jails.get(index);
      bindings().set(jailPath(slot, "id"), "#" + jail.id());
      bindings().set(jailPath(slot, "name"), safe(jail.prisonName(), "—"));
      bindings().set(jailPath(slot, "cell"), safe(jail.cellName(), "—"));
      bindings().set(jailPath(slot, "world"), safe(jail.world(), "—"));
      bindings().set(jailPath(slot, "coordinates"), safe(jail.coordinates(), "—"));
      markSelected("justice-jail-" + slot, index == selectedJailIndex);
    }
    bindings().set("justice.jailPage", (jailPage + 1) + " / " + jailPageCount());
    hidden("justice-jails-empty", !jails.isEmpty());
    setDisabled("justice-jails-previous", jailPage == 0);
    setDisabled("justice-jails-next", jailPage + 1 >= jailPageCount());
    // Incarceration needs at least one jail and a free request gate.
    setDisabled("justice-incarcerate", jails.isEmpty() || request.blocked());
  }

  private void clearJail(final int slot) {
    for (final String field : new String[] {"id", "name", "cell", "world", "coordinates"}) {
      bindings().set(jailPath(slot, field), "");
    }
  }

  private void selectVisibleJailIfNeeded() {
    if (jails.isEmpty()) {
      selectedJailIndex = -1;
      return;
    }
    final int start = jailPage * JAILS_PER_PAGE;
    // Exclusive end of the visible range; for example 10 jails on page index 2 give indices 8 to
    // 9.
    final int end = Math.min(jails.size(), start + JAILS_PER_PAGE);
    if (selectedJailIndex >= start && selectedJailIndex < end) return;
    selectedJailIndex = start;
  }

  private void sendDetailedCommand(final String pattern, final String missingMessage) {
    final String code = cleanCode("justice-other-code");
    final String detail = cleanDetails("justice-other-details", "");
    if (code.isBlank() || detail.isBlank()) {
      showError(missingMessage);
      return;
    }
    // Formats the code and detail into the pattern, for example "justice peine 42 Dix jours", and
    // then asks for confirmation.
    prepareCommand(String.format(Locale.ROOT, pattern, code, detail));
  }

  private void requestConfirmation(
      final String title,
      final String message,
      final String actionLabel,
      final String command) {
    // Only one confirmation can be open at a time; a request while another, a rearm question or a
    // blocked gate is active is dropped without feedback.
    if (command == null || command.isBlank() || !pendingCommand.isBlank() || rearmPending || request.blocked()) return;
    pendingCommand = command;
    bindings().set("justice.confirmTitle", title);
    bindings().set("justice.confirmMessage", message);
    bindings().set("justice.confirmAction", actionLabel);
    setDisabled("justice-confirm-apply", false);
    hidden("justice-confirm-overlay", false);
    openModal();
  }

  private void sendAmountCommand(
      final String codeInput, final String amountInput, final String pattern, final int fallback) {
    final String code = cleanCode(codeInput);
    final int amount = readNonNegative(amountInput, fallback);
    if (code.isBlank() || amount < 0) return;
    prepareCommand(String.format(Locale.ROOT, pattern, code, amount));
  }

  private void sendCodeCommand(final String input, final String pattern) {
    final String code = cleanCode(input);
    if (code.isBlank()) return;
    prepareCommand(String.format(Locale.ROOT, pattern, code));
  }

  private void prepareCommand(final String command) {
    // Lookups are read-only, so they bypass both the modal and the gate and are only throttled in
    // transmitCommand.
    if (command.startsWith("casier ")) {
      transmitCommand(command);
      return;
    }
    if (request.blocked()) return;
    requestConfirmation(
        "Vérifier cette décision",
        command + "\n\nLa décision dépend de vos droits et du dossier actuel.",
        "Transmettre",
        command);
  }

  private void transmitCommand(final String command) {
    final boolean readOnly = command.startsWith("casier ");
    // Checked before any throttle or gate change, so an unavailable transport does not use up the
    // cooldown or the request slot.
    if (!transport.available()) {
      showError("La demande ne peut pas être transmise sur cette connexion.");
      return;
    }
    if (readOnly) {
      // Read-only lookups get a 650 ms cooldown; a second lookup inside it is dropped without a
      // notice.
      if (System.nanoTime() < readCooldownUntil) return;
      readCooldownUntil = System.nanoTime() + 650_000_000L;
    } else if (!request.begin(System.nanoTime())) return;
    try {
      transport.send(command);
    } catch (final RuntimeException failure) {
      // When send throws, the result is unknown; for mutations the gate is marked uncertain, while
      // lookups have no gate state to change.
      if (!readOnly) request.uncertain();
      showError("Résultat inconnu. Vérifiez la réponse dans le chat.");
      updateRequestState();
      return;
    }
    showNotice("Demande transmise ; le résultat apparaît dans le chat.", false);
    updateRequestState();
  }

  @Override
  public void method_25393() {
    super.method_25393();
    // Checked every tick; the notice appears only on the tick where the gate reports that the
    // outstanding request expired.
    if (!request.expire(System.nanoTime())) return;
    showNotice("Résultat inconnu dans cette fenêtre. Vérifiez la réponse dans le chat avant une nouvelle décision.", true);
    updateRequestState();
  }

  private void updateRequestState() {
    // Every element carrying data-justice-mutation follows the gate's blocked state, so new
    // mutating buttons only need that attribute.
    document().ifPresent(d -> d.elements().stream()
        .filter(e -> e.hasAttribute("data-justice-mutation"))
        .forEach(e -> PilotUiState.setDisabled(e, request.blocked())));
    // Runs after the loop so the gate cannot re-enable incarceration when no jail exists.
    if (jails.isEmpty()) setDisabled("justice-incarcerate", true);
    // The rearm button is shown only while the gate is in the UNKNOWN state.
    hidden("justice-rearm", request.state() != UiRequestGate.State.UNKNOWN);
  }

  @UIAction("justice.rearm")
  private void requestRearm() {
    // Rearming is only offered for an unknown result and never on top of another open modal.
    if (request.state() != UiRequestGate.State.UNKNOWN
        || !pendingCommand.isBlank() || rearmPending) return;
    rearmPending = true;
    bindings().set("justice.confirmTitle", "Avez-vous vérifié la réponse dans le chat ?");
    bindings().set("justice.confirmMessage",
        "Le résultat précédent est inconnu dans cette fenêtre. Consultez le chat et l’état concerné. "
            + "Continuer autorise une nouvelle décision ; aucune commande n’est renvoyée automatiquement.");
    bindings().set("justice.confirmAction", "J’ai vérifié");
    openModal();
  }

  private String cleanCode(final String input) {
    // Accepts integers from 1 to 9999 and normalizes them, for example "0042" becomes "42";
    // success clears any notice, and failure shows an error, focuses the field and returns "".
    final String code = inputValue(input).trim();
    try {
      final int parsed = Integer.parseInt(code);
      if (parsed >= 1 && parsed <= 9999) {
        clearNotice();
        return String.valueOf(parsed);
      }
    } catch (final NumberFormatException ignored) {
      // Invalid code handled below.
    }
    showError("Code d’identité invalide.");
    focusInput(input);
    return "";
  }

  private int readNonNegative(final String input, final int fallback) {
    final String raw = inputValue(input).trim();
    // Blank input gives the fallback; negative or non-numeric input shows an error and returns -1,
    // which callers treat as a stop.
    if (raw.isBlank()) return fallback;
    try {
      final int value = Integer.parseInt(raw);
      if (value >= 0) return value;
    } catch (final NumberFormatException ignored) {
      // Invalid value handled below.
    }
    showError("Montant ou durée invalide.");
    focusInput(input);
    return -1;
  }

  private String cleanDetails(final String input, final String fallback) {
    final String value = inputValue(input).trim();
    // Line breaks become spaces so the details cannot split the single-line command.
    return value.isBlank() ? fallback : value.replace('\n', ' ').replace('\r', ' ');
  }

  private void refreshCoin() {
    bindings().set("justice.coin", coinLabel());
  }

  private void setBoundInput(final String binding, final String input, final String value) {
    bindings().set(binding, value);
    setInputValue(input, value);
  }

  private String coinLabel() {
    return coinType.toUpperCase(Locale.ROOT);
  }

  private void showError(final String message) {
    showNotice(message, true);
  }

  private void clearNotice() {
    showNotice("", false);
  }

  private void showNotice(final String message, final boolean error) {
    bindings().set("justice.notice", message == null ? "" : message);
    // A null or blank message hides the notice element, and the error flag switches the is-error
    // class.
    hidden("justice-notice", message == null || message.isBlank());
    setClass("justice-notice", "is-error", error);
  }

  private void markSelected(final String id, final boolean selected) {
    element(id).ifPresent(control -> PilotUiState.setSelected(control, selected));
  }

  private void setDisabled(final String id, final boolean disabled) {
    element(id).ifPresent(control -> PilotUiState.setDisabled(control, disabled));
  }

  private int recordPageCount() {
    // Ceiling division with a minimum of one page: 0 records give 1 page, 5 give 1, 11 give 3.
    return Math.max(1, (filteredRecords().size() + RECORDS_PER_PAGE - 1) / RECORDS_PER_PAGE);
  }

  private int jailPageCount() {
    return Math.max(1, (jails.size() + JAILS_PER_PAGE - 1) / JAILS_PER_PAGE);
  }

  private String titleForSection() {
    return switch (section) {
      case 1 -> "Avis de recherche et primes";
      case 2 -> "Amendes";
      case 3 -> "Incarcération";
      case 4 -> "Autres décisions";
      default -> "Dossiers judiciaires";
    };
  }

  private String hintForSection() {
    return switch (section) {
      case 1 -> "Créer ou retirer un avis, fixer ou verser une prime, consulter le casier.";
      case 2 -> "Émettre une amende dans la monnaie choisie ou consulter un casier.";
      case 3 -> "Choisir une cellule, incarcérer, libérer ou consulter le casier.";
      case 4 -> "Consigner une capture, un procès, une peine ou une confiscation.";
      default -> "";
    };
  }

  /**
   * Reads an integer attribute from the element that triggered the action; a missing element, text
   * that is not a number, or a value outside 0 to limit-1 all give -1.
   */
  private static int sourceInt(final UiActionContext context, final String attribute, final int limit) {
    final String raw = context.sourceElement()
        .map(element -> element.attribute(attribute))
        .orElse("");
    try {
      final int value = Integer.parseInt(raw);
      return value >= 0 && value < limit ? value : -1;
    } catch (final NumberFormatException ignored) {
      return -1;
    }
  }

  private static String normalizePresetCode(final String code) {
    // Removes leading zeros but keeps the final digit: "007" becomes "7" and "000" becomes "0",
    // which cleanCode later rejects.
    return safe(code, "").replaceFirst("^0+(?!$)", "");
  }

  /**
   * Returns only the first run of digits, so "Prime: 300 argent" gives "300" and "1 250 or" gives
   * "1"; text without digits gives "".
   */
  private static String extractFirstNumber(final String value) {
    if (value == null || value.isBlank()) return "";
    final StringBuilder digits = new StringBuilder();
    boolean started = false;
    for (int index = 0; index < value.length(); index++) {
      final char character = value.charAt(index);
      if (Character.isDigit(character)) {
        digits.append(character);
        started = true;
      } else if (started) {
        break;
      }
    }
    return digits.toString();
  }

  private static String recordPath(final int slot, final String field) {
    return "justice.record." + slot + "." + field;
  }

  private static String jailPath(final int slot, final String field) {
    return "justice.jail." + slot + "." + field;
  }

  private static String safe(final String value, final String fallback) {
    // Null or blank gives the fallback; any other value is returned trimmed.
    return value == null || value.isBlank() ? fallback : value.trim();
  }

  /**
   * Up to 72 code points are returned unchanged; longer text keeps 71 code points, is trimmed and
   * gets "…", and counting code points keeps surrogate pairs together.
   */
  private static String summarizeReason(final String value) {
    final String reason = safe(value, "Aucune note publique.");
    if (reason.codePointCount(0, reason.length()) <= REASON_SUMMARY_CODE_POINTS) return reason;
    final int kept = REASON_SUMMARY_CODE_POINTS - 1;
    final int end = reason.offsetByCodePoints(0, kept);
    return reason.substring(0, end).trim() + "…";
  }

  private void dismissWithoutSound() {
    if (field_22787 != null) field_22787.method_1507(null);
  }

  private void hidden(final String id, final boolean value) {
    element(id).ifPresent(e -> PilotUiState.setHidden(e, value));
  }

  /**
   * Relies on support being set, which happens in onDocumentReady; the cancel button is handed
   * over with the overlay.
   */
  private void openModal() {
    hidden("justice-confirm-overlay", false);
    support.openModal(element("justice-confirm-overlay").orElse(null), element("justice-confirm-cancel").orElse(null));
  }

  @Override
  public void method_25410(final class_310 client, final int width, final int height) {
    // Focus and scroll offsets are captured before the super call rebuilds the layout, then
    // restored after it.
    String focus = support == null ? "" : support.focusedId();
    final Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
    super.method_25410(client, width, height);
    // The staff navigation may replace the focus target when its panel changes with the new size.
    focus = staffNavigation.resize(authoredWidth(), authoredHeight(), focus);
    renderSections();
    if (support != null) {
      support.restoreScrollOffsets(offsets);
      support.restoreFocus(focus);
    }
  }

  @Override
  protected void renderTooltips(
      final class_332 context, final int mouseX, final int mouseY, final float delta) {
    if (support != null) support.renderTooltips(context, mouseX, mouseY);
  }

  @Override
  public void method_25432() {
    // Support is closed before the super teardown so it releases its state while the document
    // still exists.
    if (support != null) support.close();
    super.method_25432();
  }

  /**
   * Sends text commands; available() is checked before every send, and a RuntimeException from
   * send is reported as an unknown result.
   */
  public interface CommandTransport {
    boolean available();
    void send(String command);
  }

  /**
   * available() is true only when both nested fields of the client instance are non-null, and
   * send() dereferences the same chain.
   */
  private static final CommandTransport LIVE = new CommandTransport() {
    @Override public boolean available() {
      final class_310 c = class_310.method_1551();
      return c.field_1724 != null && c.field_1724.field_3944 != null;
    }

    @Override public void send(final String command) {
      class_310.method_1551().field_1724.field_3944.method_45730(command);
    }
  };

}
