/*
 * Keeps a draft letter (recipient, subject, message) in fields, copies it into the HTML page's
 * inputs, and sends post or inbox actions through a Transport. Every input change updates the
 * draft and calls refresh. refresh recomputes bindings, which panel shows on narrow layouts, and
 * the disabled states derived from request.blocked() and channel availability. Posting checks the
 * trimmed fields, asks for confirmation and only then transmits, while server snapshots arrive
 * through acceptSnapshot. When no Transport is given, one sending MAILBOX_ACTION over
 * ClientPlayNetworking is built.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.network.MailPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;

/** Écran de la boîte aux lettres : rédaction d'une lettre et accès au registre postal. */
public final class MailboxHtmlScreen extends RenrenixWorkflowScreen {
    private final class_2338 mailboxPosition;
    private final Transport transport;
    private int pending;
    private String senderName;
    private String senderCode;
    private String recipient = "";
    private String subject = "";
    private String message = "";
    /**
     * Either "envelope" or "message"; it only decides visibility when the authored width is 700 or
     * less.
     */
    private String view = "envelope";
    public MailboxHtmlScreen(class_2338 position, int pending, String senderName, String senderCode, String status) {
        this(position, pending, senderName, senderCode, status, null);
    }

    public MailboxHtmlScreen(class_2338 position, int pending, String senderName, String senderCode, String status, Transport transport) {
        super("Poste royale", "ui/screens/mailbox/mailbox.html");
        this.mailboxPosition = position; this.pending = Math.max(0, pending); this.senderName = safe(senderName); this.senderCode = safe(senderCode);
        // A blank status shows the default hint without error; any non-blank status is shown as an
        // error.
        this.status = safe(status).isBlank() ? "Un papier sera requis à l’envoi." : status; this.error = !safe(status).isBlank();
        this.transport = transport == null ? new Transport() {
            // Sending counts as possible only with a client, a non-null method_1562() and a
            // channel that can send MAILBOX_ACTION.
            @Override public boolean available() { return field_22787 != null && field_22787.method_1562() != null && ClientPlayNetworking.canSend(MailPackets.MAILBOX_ACTION); }
            @Override public void send(class_2338 pos, String action, String to, String title, String body) { ClientPlayNetworking.send(MailPackets.MAILBOX_ACTION, DocumentPayloads.mail(pos, action, to, title, body)); }
        } : transport;
    }

    public boolean isAt(class_2338 position) { return mailboxPosition.equals(position); }
    /**
     * Pending is clamped to zero; a blank notice clears the error flag before the snapshot and
     * refresh.
     */
    public void acceptSnapshot(int pending, String sender, String code, String notice) { this.pending = Math.max(0, pending); this.senderName = safe(sender); this.senderCode = safe(code); this.status = safe(notice); this.error = !this.status.isBlank(); this.request.snapshot(); refresh(); }
    @Override protected boolean channelAvailable() { return transport.available(); }

    @Override protected void bindScreen(BindingContext b) {
        // Identity, pending count and length start empty and are filled by refreshScreen.
        b.define("mail.identity", ""); b.define("mail.pending", ""); b.define("mail.recipient", recipient); b.define("mail.title", subject); b.define("mail.content", message); b.define("mail.length", "");
    }

    @Override protected void prepareScreen() {
        // Copies the draft back into the inputs so a rebuilt page keeps the typed text.
        setInputValue("mail-recipient", recipient); setInputValue("mail-title", subject); setInputValue("mail-content", message);
        DocumentUiTheme.apply(element("mail-shell").orElse(null), DocumentVisualTheme.forType("lettre"));
    }

    @Override protected void refreshScreen() {
        // The counter uses the untrimmed message against the same 768 limit post enforces.
        bindings().set("mail.identity", senderName + " · " + senderCode); bindings().set("mail.pending", "Réception (" + pending + ")"); bindings().set("mail.length", message.length() + " / 768");
        hidden("mail-panel-envelope", authoredWidth() <= 700 && !view.equals("envelope")); hidden("mail-panel-message", authoredWidth() <= 700 && !view.equals("message"));
        selected("mail-tab-envelope", view.equals("envelope")); selected("mail-tab-message", view.equals("message"));
        // Inputs lock while a request is blocked; both send buttons are also disabled without a
        // channel.
        for (String id : new String[]{"mail-recipient", "mail-title", "mail-content"}) disabled(id, request.blocked());
        disabled("mail-post", request.blocked() || !channelAvailable()); disabled("mail-inbox", request.blocked() || !channelAvailable());
    }

    @Override protected void onDomInputChanged(UiElement element, String value) {
        if (request.blocked()) return;
        // Unknown ids return before the error flag is cleared.
        switch (element.id()) { case "mail-recipient" -> recipient = value; case "mail-title" -> subject = value; case "mail-content" -> message = value; default -> { return; } }
        error = false; refresh();
    }

    /**
     * Shows the panel holding the input that was resized.
     */
    @Override protected void resized(String id) { if (id.equals("mail-content")) view = "message"; else if (id.equals("mail-recipient") || id.equals("mail-title")) view = "envelope"; }

    @UIAction("mail.envelope") private void envelope()
        { if (confirming()) return; view = "envelope"; refresh(); focus("mail-recipient"); }
    @UIAction("mail.message") private void message()
        { if (confirming()) return; view = "message"; refresh(); focus("mail-content"); }

    @UIAction("mail.post") private void post() {
        if (!maySend()) return;
        // Limits apply after trimming: a 64-character recipient passes, 65 fails. The trimmed
        // values are sent and the draft itself stays untouched.
        String to = recipient.trim(); String title = subject.trim(); String body = message.trim();
        if (to.isBlank() || to.length() > 64) { invalid("Destinataire requis, 64 caractères maximum.", "envelope", "mail-recipient"); return; }
        if (title.isBlank() || title.length() > 64) { invalid("Objet requis, 64 caractères maximum.", "envelope", "mail-title"); return; }
        if (body.isBlank() || body.length() > 768) { invalid("Message requis, 768 caractères maximum.", "message", "mail-content"); return; }
        // The send runs only after confirmation, through transmit.
        confirm("Confier cette lettre à la poste ?", "À : " + to + "\nObjet : " + title + "\nUn papier sera utilisé si le destinataire peut recevoir cette lettre.",
                () -> transmit(() -> transport.send(mailboxPosition, "post", to, title, body)));
    }
    @UIAction("mail.inbox") private void inbox() {
        if (!maySend()) return;
        Runnable open = () -> transmit(() -> transport.send(mailboxPosition, "inbox", "", "", ""));
        // An empty draft opens the registry at once; otherwise confirmation is needed because the
        // draft is discarded.
        if (recipient.isBlank() && subject.isBlank() && message.isBlank()) open.run();
        else confirm("Ouvrir le registre postal ?", "Le brouillon non envoyé sera abandonné lorsque le registre sera reçu.", open);
    }
    /**
     * Sets an error status, switches to the panel holding the faulty field and focuses it.
     */
    private void invalid(String text, String targetView, String id) { status = text; error = true; view = targetView; refresh(); focus(id); }
    /**
     * Ignored during a confirmation. It closes directly when a request is blocked or the draft is
     * empty; otherwise it asks first.
     */
    @Override public void method_25419() { if (confirming()) return; if (request.blocked() || recipient.isBlank() && subject.isBlank() && message.isBlank()) super.method_25419(); else confirm("Abandonner ce brouillon ?", "Le courrier non envoyé sera perdu.", super::method_25419); }

    public interface Transport { boolean available(); void send(class_2338 position, String action, String to, String title, String body); }
}
