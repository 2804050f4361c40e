/*
 * Drafts a document at a scribe NPC: the player picks a document type, edits a title, a body and
 * an optional mention, and previews the result before a create, sign or seal request goes out
 * through a Transport. Typed input lands in the title, content and mark fields through
 * onDomInputChanged. refreshScreen then redraws the bindings, the preview sheet and the visible
 * panel from those fields and from view. Changing type swaps the title and body only while they
 * still equal the previous type's defaults, so edited text survives. Every outgoing action passes
 * through confirm and then transmit, and request.blocked() disables the editors and ignores input.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.network.RenrenixPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class DocumentScribeHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Outgoing channel for scribe actions; passing null to the constructor installs a default that
     * sends DOCUMENT_SCRIBE_ACTION packets.
     */
    public interface Transport {
        boolean available();

        /**
         * For create, title and content carry the draft; for sign and seal, title carries the
         * trimmed mention and content is empty.
         */
        void send(int npcId, String action, String documentType, String title, String content);
    }

    private final int npcId;
    private final Transport transport;
    /**
     * Index into ScribeDocumentDraft.TYPES; selectType range-checks it before assignment, so
     * type() never indexes out of bounds.
     */
    private int typeIndex;
    private String title = ScribeDocumentDraft.title("lettre");
    private String content = ScribeDocumentDraft.template("lettre");
    /**
     * Optional mention for sign or seal; a blank value makes the confirmation text say the usual
     * mention will be used.
     */
    private String mark = "";
    /**
     * One of "write", "preview", "types" or "mark"; refreshScreen hides or shows each panel and
     * tab from this value.
     */
    private String view = "write";

    public DocumentScribeHtmlScreen(int npcId, String npcName) {
        this(npcId, npcName, null);
    }

    public DocumentScribeHtmlScreen(int npcId, String npcName, Transport transport) {
        super("Bureau du scribe", "ui/screens/scribe/document_scribe.html");
        this.npcId = npcId;
        this.status = "Brouillon non créé.";
        // The default transport reports itself available only when field_22787 and its method_1562
        // result are non-null and the packet channel can be sent on.
        this.transport = transport == null ? new Transport() {
            @Override
            public boolean available() {
                return DocumentScribeHtmlScreen.this.field_22787 != null
                        && DocumentScribeHtmlScreen.this.field_22787.method_1562() != null
                        && ClientPlayNetworking.canSend(RenrenixPackets.DOCUMENT_SCRIBE_ACTION);
            }

            @Override
            public void send(int npc, String action, String type, String title, String content) {
                ClientPlayNetworking.send(RenrenixPackets.DOCUMENT_SCRIBE_ACTION,
                        DocumentPayloads.scribe(npc, action, type, title, content));
            }
        } : transport;
    }

    @Override
    protected boolean channelAvailable() {
        return transport.available();
    }

    @Override
    protected void bindScreen(BindingContext bindings) {
        bindings.define("scribe.npc", "Bureau du scribe");
        bindings.define("scribe.title", title);
        bindings.define("scribe.content", content);
        bindings.define("scribe.mark", mark);
        bindings.define("scribe.type", "");
        bindings.define("scribe.length", "");
        bindings.define("scribe.previewTitle", title);
        bindings.define("scribe.previewContent", content);
        for (int index = 0; index < ScribeDocumentDraft.TYPES.length; index++) {
            bindings.define("scribe.type." + index,
                    ScribeDocumentDraft.title(ScribeDocumentDraft.TYPES[index]));
        }
    }

    @Override
    protected void prepareScreen() {
        bindings().set("scribe.title", title);
        bindings().set("scribe.content", content);
        bindings().set("scribe.mark", mark);
        setInputValue("scribe-title", title);
        setInputValue("scribe-content", content);
        setInputValue("scribe-mark", mark);
        applyTheme();
    }

    private void applyTheme() {
        // The theme follows the selected type; the shell receives its style variables and kind
        // class, and both emblem images get the same icon path.
        DocumentVisualTheme.Theme theme = DocumentVisualTheme.forType(type());
        DocumentUiTheme.apply(element("scribe-shell").orElse(null), theme);
        element("scribe-type-emblem").ifPresent(e -> e.setAttribute("src", DocumentUiTheme.emblem(theme)));
        element("scribe-sheet-emblem").ifPresent(e -> e.setAttribute("src", DocumentUiTheme.emblem(theme)));
    }

    @Override
    protected void refreshScreen() {
        bindings().set("scribe.type", ScribeDocumentDraft.title(type()));
        // The body is measured after wireContent conversion, the same form that create sends, so
        // the counter matches the 512 limit; a title "Bail" shows "Titre 4 / 48".
        bindings().set("scribe.length", "Titre " + title.length() + " / 48 · Texte "
                + ScribeDocumentDraft.wireContent(content).length() + " / 512");
        bindings().set("scribe.previewTitle", title);
        // A '|' in the content is displayed as a line break in the preview.
        bindings().set("scribe.previewContent",
                content.replace('|', '\n'));
        // Letters use the plain preview, while other types render the body as labelled sheet
        // fields; the rubric is hidden when the title equals the type label once accents, case and
        // spacing are ignored.
        boolean letter = type().equals("lettre");
        hidden("scribe-sheet-body", letter);
        hidden("scribe-preview-plain", !letter);
        hidden("scribe-sheet-rubric", DocumentSheetContent.repeatsTitle(ScribeDocumentDraft.title(type()), title));
        if (!letter) {
            DocumentSheetContent.render(element("scribe-sheet-body").orElse(null),
                    content.replace('|', '\n'));
        }

        // At an authored width of 980 or less, the preview panel appears only in the preview view;
        // wider layouts also show it beside the write view. For example, view "write" at width
        // 1200 gives !false && (false || false) = false, so the preview is shown, while at width
        // 900 compact is true and the preview is hidden.
        boolean compact = authoredWidth() <= 980.0;
        hidden("scribe-panel-types", !view.equals("types"));
        hidden("scribe-panel-write", !view.equals("write"));
        hidden("scribe-panel-preview", !view.equals("preview") && (compact || !view.equals("write")));
        hidden("scribe-panel-mark", !view.equals("mark"));
        for (String value : new String[]{"write", "preview", "types", "mark"}) {
            selected("scribe-tab-" + value, view.equals(value));
        }
        for (int index = 0; index < ScribeDocumentDraft.TYPES.length; index++) {
            selected("scribe-type-" + index, index == typeIndex);
            disabled("scribe-type-" + index, request.blocked());
        }
        // While a request is blocked every editor is disabled, and the send buttons additionally
        // need a usable channel.
        for (String id : new String[]{"scribe-title", "scribe-content", "scribe-mark", "scribe-template"}) {
            disabled(id, request.blocked());
        }
        for (String id : new String[]{"scribe-create", "scribe-sign", "scribe-seal"}) {
            disabled(id, request.blocked() || !channelAvailable());
        }
        // The sign and seal buttons appear only in the mark view, which is exactly where the
        // create button is hidden.
        hidden("scribe-auth-actions", !view.equals("mark"));
        hidden("scribe-create", view.equals("mark"));
    }

    @Override
    protected void onDomInputChanged(UiElement element, String raw) {
        if (request.blocked()) {
            return;
        }
        switch (element.id()) {
            case "scribe-title" -> title = raw;
            case "scribe-content" -> content = raw;
            case "scribe-mark" -> mark = raw;
            default -> {
                return;
            }
        }
        error = false;
        refresh();
    }

    @Override
    protected void resized(String id) {
        if (id.equals("scribe-title") || id.equals("scribe-content")) {
            view = "write";
        } else if (id.equals("scribe-preview-body")) {
            view = "preview";
        } else if (id.equals("scribe-mark")) {
            view = "mark";
        }
    }

    private String type() {
        return ScribeDocumentDraft.TYPES[typeIndex];
    }

    /**
     * Does nothing while a confirmation is pending; the refresh runs before focus so the target
     * sits in a panel that is no longer hidden.
     */
    private void view(String target, String focusId) {
        if (confirming()) {
            return;
        }
        view = target;
        refresh();
        focus(focusId);
    }

    @UIAction("scribe.write")
    private void write() {
        view("write", "scribe-title");
    }

    @UIAction("scribe.preview")
    private void preview() {
        view("preview", "scribe-preview-body");
    }

    @UIAction("scribe.types")
    private void types() {
        view("types", "scribe-type-" + typeIndex);
    }

    @UIAction("scribe.mark")
    private void mark() {
        view("mark", "scribe-mark");
    }

    @UIAction("scribe.type")
    private void selectType(UiActionContext context) {
        if (confirming() || request.blocked()) {
            return;
        }
        int next;
        try {
            next = Integer.parseInt(context.source().attribute("data-type"));
        } catch (NumberFormatException ignored) {
            return;
        }
        if (next < 0 || next >= ScribeDocumentDraft.TYPES.length) {
            return;
        }
        String previous = type();
        typeIndex = next;
        if (title.equals(ScribeDocumentDraft.title(previous))) {
            title = ScribeDocumentDraft.title(type());
        }
        if (content.equals(ScribeDocumentDraft.template(previous))) {
            content = ScribeDocumentDraft.template(type());
        }
        // Both the bindings and the input widgets are set here, because title and content changed
        // without passing through typed input.
        bindings().set("scribe.title", title);
        bindings().set("scribe.content", content);
        setInputValue("scribe-title", title);
        setInputValue("scribe-content", content);
        applyTheme();
        view("write", "scribe-title");
    }

    @UIAction("scribe.template")
    private void template() {
        if (confirming() || request.blocked()) {
            return;
        }
        confirm("Remplacer le texte du brouillon ?",
                "Le modèle de « " + ScribeDocumentDraft.title(type())
                        + " » remplacera le texte actuel. Le titre sera conservé.", () -> {
                    content = ScribeDocumentDraft.template(type());
                    bindings().set("scribe.content", content);
                    setInputValue("scribe-content", content);
                    refresh();
                    focus("scribe-content");
                });
    }

    @UIAction("scribe.create")
    private void create() {
        if (!maySend()) {
            return;
        }
        if (!ScribeDocumentDraft.validTitle(title)) {
            invalid("Titre requis : 48 caractères maximum, sans caractère de contrôle.", "write",
                    "scribe-title");
            return;
        }
        if (!ScribeDocumentDraft.validContent(content)) {
            invalid("Texte requis : 512 caractères maximum. Les retours à la ligne sont conservés.",
                    "write", "scribe-content");
            return;
        }
        String submittedType = type();
        String submittedTitle = title.trim();
        String submittedContent = ScribeDocumentDraft.wireContent(content);
        confirm("Créer le document ?",
                ScribeDocumentDraft.title(type()) + " · « " + submittedTitle
                        + " »\nLe scribe vous remettra le document si les conditions sont réunies.",
                () -> transmit(() -> transport.send(npcId, "create", submittedType,
                        submittedTitle, submittedContent)));
    }

    @UIAction("scribe.sign")
    private void sign() {
        authenticate("sign");
    }

    @UIAction("scribe.seal")
    private void seal() {
        authenticate("seal");
    }

    /**
     * Shared by sign and seal, both of which act on the document in the main hand rather than the
     * draft. Only a seal adds the line about keeping the RP name, and the request carries the
     * current type, the trimmed mention as title and an empty body.
     */
    private void authenticate(String action) {
        if (!maySend()) {
            return;
        }
        if (!ScribeDocumentDraft.validMark(mark)) {
            invalid("Mention de 64 caractères maximum, sans caractère de contrôle.",
                    "mark", "scribe-mark");
            return;
        }
        String value = mark.trim();
        String submittedType = type();
        confirm(action.equals("sign") ? "Signer le document tenu ?" : "Sceller le document tenu ?",
                "Cette action concerne le document dans votre main principale, pas le brouillon.\n"
                        + (value.isBlank() ? "La mention habituelle sera utilisée." : "Mention : " + value)
                        + (action.equals("seal")
                                ? "\nSi le sceau est accepté, votre nom RP sera conservé avec cette attestation."
                                : "")
                        + "\nLe document tenu et votre droit à l’attester seront vérifiés.",
                () -> transmit(() -> transport.send(npcId, action, submittedType, value, "")));
    }

    /**
     * Shows the message as an error, switches to the view that holds the field, refreshes, then
     * focuses the field.
     */
    private void invalid(String text, String target, String id) {
        status = text;
        error = true;
        view = target;
        refresh();
        focus(id);
    }

    @Override
    public void method_25419() {
        if (confirming()) {
            return;
        }
        if (!request.blocked()
                && (!title.equals(ScribeDocumentDraft.title(type()))
                || !content.equals(ScribeDocumentDraft.template(type())))) {
            confirm("Abandonner ce brouillon ?", "Le texte non créé sera perdu.", super::method_25419);
        } else {
            super.method_25419();
        }
    }
}
