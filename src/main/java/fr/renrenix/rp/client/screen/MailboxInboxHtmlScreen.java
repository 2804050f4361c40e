/*
 * Drives the mailbox inbox screen from a MailboxInboxModel. The constructor and acceptSnapshot
 * load letter summaries into the model, bindScreen declares every binding key up front, and
 * refreshScreen copies the model's current page, selection and order into those keys while
 * toggling row, panel and button states. Search, paging, ordering, view and select handlers change
 * the model or the list/detail view only while no confirmation is open, then refresh. Taking a
 * letter goes through confirm, then transmit, then the Transport, which defaults to sending a
 * MAILBOX_TAKE packet when none is passed in.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.data.MailManager;
import fr.renrenix.rp.network.MailPackets;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;

/** Authored mailbox inbox with DOM-centric behaviour and safe interaction guards. */
public final class MailboxInboxHtmlScreen extends RenrenixWorkflowScreen {
    private final class_2338 mailboxPosition; private final Transport transport; private final MailboxInboxModel model = new MailboxInboxModel();
    private String view = "list";
    public MailboxInboxHtmlScreen(class_2338 position, List<MailManager.MailSummary> letters, String notice) { this(position, letters, notice, null); }
    public MailboxInboxHtmlScreen(class_2338 position, List<MailManager.MailSummary> letters, String notice, Transport transport) {
        super("Registre postal", "ui/screens/mailbox/mailbox_inbox.html"); this.mailboxPosition = position; model.accept(letters);
        status = safe(notice).isBlank() ? "Sélectionnez une lettre pour consulter ses références." : notice;
        // The default transport reports itself available only when two client fields are non-null
        // and the MAILBOX_TAKE channel can send. channelAvailable delegates here, so a supplied
        // Transport replaces both the availability check and the sending.
        this.transport = transport == null ? new Transport() {
            public boolean available() { return MailboxInboxHtmlScreen.this.field_22787 != null && MailboxInboxHtmlScreen.this.field_22787.method_1562() != null && ClientPlayNetworking.canSend(MailPackets.MAILBOX_TAKE); }
            public void take(class_2338 pos, String id) { ClientPlayNetworking.send(MailPackets.MAILBOX_TAKE, DocumentPayloads.take(pos, id)); }
        } : transport;
    }
    public boolean isAt(class_2338 position) { return mailboxPosition.equals(position); }
    /**
     * model.accept clears the selection when its id is missing from the new list, so the view
     * falls back to the list in that case. A non-blank notice replaces the default status, and any
     * previous error flag is cleared.
     */
    public void acceptSnapshot(List<MailManager.MailSummary> letters, String notice) { model.accept(letters); request.snapshot(); status = safe(notice).isBlank() ? "Le registre des lettres est ouvert." : notice; error = false; if (model.selected() == null) view = "list"; refresh(); }
    @Override protected boolean channelAvailable() { return transport.available(); }
    @Override protected void bindScreen(BindingContext b) {
        // Every key is defined empty before refreshScreen sets it. Slots 0 to PAGE_SIZE-1 each get
        // title and sender keys, so any visible row index has a binding.
        for (String key : new String[] { "page", "count", "order", "title", "sender", "date", "empty" }) b.define("inbox." + key, "");
        b.define("inbox.search", model.query()); for (int i = 0; i < MailboxInboxModel.PAGE_SIZE; i++) { b.define("inbox.row." + i + ".title", ""); b.define("inbox.row." + i + ".sender", ""); }
    }
    @Override protected void prepareScreen() { setInputValue("inbox-search", model.query()); }
    @Override protected void refreshScreen() {
        // The page is shown 1-based, so page 0 of 3 reads "1 / 3". The count uses the unfiltered
        // letter total and is blank when there are none.
        bindings().set("inbox.count", model.count() == 0 ? "" : model.count() + " lettres"); bindings().set("inbox.page", model.page() + 1 + " / " + model.pages()); bindings().set("inbox.order", model.orderLabel());
        // The message depends on the total count: with no letters the inbox is empty; otherwise an
        // empty page means the search filtered every letter out.
        bindings().set("inbox.empty", model.count() == 0 ? "Aucun courrier en attente." : "Aucun résultat pour cette recherche.");
        List<MailManager.MailSummary> visible = model.visible(); hidden("inbox-empty", !visible.isEmpty());
        // Slots past the end of the page are hidden but keep their last bound text. A row is
        // marked selected by id, so the mark follows the letter when the order changes.
        for (int i = 0; i < MailboxInboxModel.PAGE_SIZE; i++) { boolean shown = i < visible.size(); hidden("inbox-row-" + i, !shown); if (shown) { MailManager.MailSummary mail = visible.get(i); bindings().set("inbox.row." + i + ".title", mail.title()); bindings().set("inbox.row." + i + ".sender", mail.senderName() + " · " + mail.senderCode()); selected("inbox-row-" + i, mail.id().equals(model.selectedId())); } }
        MailManager.MailSummary mail = model.selected(); bindings().set("inbox.title", mail == null ? "Aucune lettre sélectionnée" : mail.title()); bindings().set("inbox.sender", mail == null ? "—" : mail.senderName() + " · " + mail.senderCode()); bindings().set("inbox.date", mail == null ? "—" : date(mail.postedAt()));
        // At an authored width of 760 or less, only the panel for the current view is shown; wider
        // layouts show both panels.
        hidden("inbox-panel-list", authoredWidth() <= 760 && !view.equals("list")); hidden("inbox-panel-detail", authoredWidth() <= 760 && !view.equals("detail")); selected("inbox-tab-list", view.equals("list")); selected("inbox-tab-detail", view.equals("detail"));
        // Take stays disabled with no selection, while a request is blocked, or when the transport
        // is unavailable.
        disabled("inbox-previous", model.page() <= 0); disabled("inbox-next", model.page() + 1 >= model.pages()); disabled("inbox-take", mail == null || request.blocked() || !channelAvailable());
    }
    @Override protected void onDomInputChanged(UiElement element, String value) { if (element.id().equals("inbox-search") && !confirming()) { model.search(value); refresh(); } }
    @Override protected void resized(String id) { if (id.startsWith("inbox-row") || id.equals("inbox-search")) view = "list"; if (id.equals("inbox-detail-body")) view = "detail"; }
    @UIAction("inbox.previous") private void previous() { if (!confirming()) { model.move(-1); refresh(); } }
    @UIAction("inbox.next") private void next() { if (!confirming()) { model.move(1); refresh(); } }
    @UIAction("inbox.order") private void order() { if (!confirming()) { model.nextOrder(); refresh(); } }
    @UIAction("inbox.list") private void list() { if (!confirming()) { view = "list"; refresh(); focus("inbox-search"); } }
    @UIAction("inbox.detail") private void detail() { if (!confirming()) { view = "detail"; refresh(); focus("inbox-detail-body"); } }
    @UIAction("inbox.select") private void select(UiActionContext context) {
        // data-slot is a row index within the current page. A non-numeric slot ends the action
        // silently, and an out-of-range index leaves the selection unchanged inside model.select.
        // Narrow layouts then switch to the detail view.
        if (confirming()) return; int row; try { row = Integer.parseInt(context.source().attribute("data-slot")); } catch (NumberFormatException ignored) { return; } model.select(row); if (authoredWidth() <= 760) view = "detail"; refresh(); if (authoredWidth() <= 760) focus("inbox-detail-body");
    }
    @UIAction("inbox.take") private void take() {
        MailManager.MailSummary mail = model.selected(); if (mail == null || !maySend()) return;
        // The lambda captures the letter read before the dialog opens, so the id sent is the one
        // named in the prompt.
        confirm("Récupérer cette lettre ?", "« " + mail.title() + " »\nLa lettre rejoindra votre sac si son retrait est possible.", () -> transmit(() -> transport.take(mailboxPosition, mail.id())));
    }
    /**
     * The value is parsed as an ISO-8601 instant and formatted in the system time zone.
     * Unparseable text is shown as-is, and blank or null text becomes "Date absente".
     */
    private static String date(String value) { try { return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)); } catch (RuntimeException ignored) { return safe(value).isBlank() ? "Date absente" : value; } }
    public interface Transport { boolean available(); void take(class_2338 position, String mailId); }
}
