/*
 * Shows a bank counter screen built from an HTML document, where the player types an amount and
 * sends a deposit or withdrawal for a personal or guild account. Typing updates `draft` and the
 * summary binding. The deposit and withdraw actions pass the input to
 * `BankTransferController.submit`, which sends through a wrapping transport, and the result either
 * closes the screen or shows an error. `syncState` recomputes every busy, disabled and hidden flag
 * from `transfer.pending()`, `lastChannelAvailable` and `error`, and per-frame polling reruns it
 * when the channel's availability changes. The modal focus helper is created when the document is
 * ready and closed when the document reloads or the screen is removed.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.components.PilotTooltips;
import fr.renrenix.rp.client.ui.economy.BankTransferController;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotModalFocus;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** HTML bank screen for depositing and withdrawing currency, personal or guild. */
public final class BankMenuHtmlScreen extends HtmlScreen {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/bank/bank.html");

    private final String npcName;
    private final long bank;
    private final long inventory;
    private final boolean guildBank;
    private final BankTransferController.Transport transport;
    /**
     * Holds the pending state that locks input, clear and both actions once a submission is in
     * progress.
     */
    private final BankTransferController transfer = new BankTransferController();

    private PilotModalFocus focus;
    private String draft = "";
    private String error = "";
    /**
     * Availability seen at the last poll; comparing against it lets a frame resync only when the
     * channel changes.
     */
    private boolean lastChannelAvailable = true;

    public BankMenuHtmlScreen(String npcName, long bank, long inventory, boolean guildBank) {
        this(npcName, bank, inventory, guildBank, null);
    }

    public BankMenuHtmlScreen(String npcName, long bank, long inventory, boolean guildBank,
                              BankTransferController.Transport transport) {
        super(class_2561.method_43470(guildBank ? "Banque de Guilde" : "Banque"), DOCUMENT);
        this.npcName = safe(npcName, "Guichet bancaire");
        this.bank = bank;
        this.inventory = inventory;
        this.guildBank = guildBank;
        // The default transport is available only when `field_22787`, its `method_1562()` and the
        // ability to send `BANK_ACTION` are all present.
        this.transport = transport != null ? transport : new BankTransferController.Transport() {
            @Override public boolean available() {
                return field_22787 != null && field_22787.method_1562() != null
                        && ClientPlayNetworking.canSend(RenrenixPackets.BANK_ACTION);
            }

            @Override public void send(BankTransferController.Action operation, int amount) {
                class_2540 buffer = new class_2540(Unpooled.buffer());
                // The operation's wire value is written before the int amount, so the receiver
                // must read them in that order.
                buffer.method_10814(operation.wireValue());
                buffer.writeInt(amount);
                ClientPlayNetworking.send(RenrenixPackets.BANK_ACTION, buffer);
            }
        };
    }

    @Override
    protected boolean preferAuthoredRuntime() { return true; }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // These are initial values; later updates go through `bindings().set` on the same keys.
        bindings.define("bank.eyebrow", guildBank ? "TRÉSOR DE GUILDE" : "COMPTE PERSONNEL");
        bindings.define("bank.title", guildBank ? "Banque de Guilde" : "Banque d’Renrenix");
        bindings.define("bank.source", npcName);
        bindings.define("bank.balanceLabel", guildBank ? "Solde du coffre de guilde" : "Solde bancaire");
        bindings.define("bank.balance", valueText(bank));
        bindings.define("bank.inventory", valueText(inventory));
        bindings.define("bank.accountHelp", guildBank
            ? "Cette opération concerne le coffre de la guilde."
            : "Cette opération concerne votre compte personnel.");
        bindings.define("bank.error", error);
        bindings.define("bank.amount", draft);
        bindings.define("bank.summary", "Aucun montant saisi");
        bindings.define("bank.pending", "Transmission de votre demande…");
        bindings.define("bank.actionStatus", "Choisissez le sens de l’opération");
    }

    @Override
    protected class_437 createFallbackScreen() { return new PilotRecoveryScreen(class_2561.method_43470("Banque indisponible")); }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // A reloaded document gets a fresh focus helper, so the old one is closed first rather
        // than left active alongside it.
        if (focus != null) focus.close();
        focus = new PilotModalFocus(document, target -> revealFocusControl(target.id()),
            target -> blurDomElement(target), () -> activeDomElement().orElse(null));
        // Seeding from the live channel avoids a redundant resync on the first frame.
        lastChannelAvailable = channelAvailable();
        setClass("bank-shell", "is-guild", guildBank);
        setInputValue("bank-amount", draft);
        syncAmount();
        syncState();
        revealFocusControl("bank-amount");
    }

    @Override
    protected void onDomInputChanged(UiElement element, String value) {
        // Edits to other inputs, and any edit made while a transfer is pending, leave the draft
        // and error untouched.
        if (!"bank-amount".equals(element.id()) || transfer.pending()) return;
        draft = value;
        error = "";
        bindings().set("bank.error", "");
        element.setInvalid(false);
        syncAmount();
        syncState();
    }

    @Override
    protected void beforeRenderFrame(long frameTimeNanos) {
        boolean channelAvailable = channelAvailable();
        // Returning early when nothing changed keeps `syncState` and its style invalidation off
        // most frames.
        if (channelAvailable == lastChannelAvailable) return;
        lastChannelAvailable = channelAvailable;
        syncState();
    }

    @UIAction("bank.deposit")
    private void deposit() { sendAction(BankTransferController.Action.DEPOSIT); }

    @UIAction("bank.withdraw")
    private void withdraw() { sendAction(BankTransferController.Action.WITHDRAW); }

    @UIAction("bank.clear")
    private void clearAmount() {
        // Clearing is refused while pending, so the locked amount stays visible.
        if (transfer.pending()) return;
        draft = "";
        error = "";
        setInputValue("bank-amount", "");
        element("bank-amount").ifPresent(value -> value.setInvalid(false));
        bindings().set("bank.error", "");
        syncAmount();
        syncState();
        revealFocusControl("bank-amount");
    }

    @UIAction("bank.close")
    private void dismiss() { method_25419(); }

    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(null); }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Tab moves through the modal focus cycle, and Shift reverses it; returning true keeps the
        // superclass from also handling the key.
        if (keyCode == GLFW.GLFW_KEY_TAB && focus != null) {
            focus.tab((modifiers & GLFW.GLFW_MOD_SHIFT) != 0);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // The focused id is captured before the superclass handles the resize so focus can be
        // restored afterwards; a blank id means nothing was focused.
        String focusedId = activeDomElement().map(UiElement::id).orElse("");
        super.method_25410(client, width, height);
        if (!focusedId.isBlank()) revealFocusControl(focusedId);
    }

    @Override
    public void method_25432() {
        // Nulling the field after closing makes a later `onDocumentReady` or Tab press skip the
        // stale helper.
        if (focus != null) {
            focus.close();
            focus = null;
        }
        super.method_25432();
    }

    private void sendAction(BankTransferController.Action action) {
        // Reads the live input value instead of trusting `draft`.
        draft = inputValue("bank-amount");
        // Availability is re-polled at submit time, and `syncState` runs right before the real
        // transport sends.
        BankTransferController.Result result = transfer.submit(action, draft, new BankTransferController.Transport() {
            @Override public boolean available() { return channelAvailable(); }
            @Override public void send(BankTransferController.Action operation, int amount) {
                syncState();
                transport.send(operation, amount);
            }
        });
        switch (result) {
            // Success closes the screen immediately.
            case SENT -> dismiss();
            case INVALID -> {
                // Parsing the draft again supplies the specific validation message, for example
                // for text that is not a number.
                showError(BankTransferController.parseAmount(draft).error());
                element("bank-amount").ifPresent(value -> value.setInvalid(true));
                revealFocusControl("bank-amount");
            }
            case CHANNEL_UNAVAILABLE -> showError("Le guichet est indisponible. Fermez puis rouvrez-le lorsque la connexion est rétablie.");
            // After an uncertain send, the pending banner text changes and `error` becomes
            // non-blank, so `syncState` reports an uncertain result if the transfer is still
            // pending.
            case TRANSMISSION_UNCERTAIN -> {
                bindings().set("bank.pending", "Transmission interrompue · opération verrouillée");
                showError("Le résultat est incertain. Vérifiez la réponse dans le chat et votre solde avant toute nouvelle opération.");
            }
        }
        // Runs for every result so the flags match the controller's state after submission.
        syncState();
    }

    private boolean channelAvailable() { return transport.available(); }

    private void syncAmount() {
        // A valid parse of 1500 gives "Montant demandé : 1 500 valeurs astrakaniennes"; blank
        // input and invalid input get different summaries.
        BankTransferController.Amount amount = BankTransferController.parseAmount(draft);
        bindings().set("bank.summary", amount.valid()
            ? "Montant demandé : " + valueText(amount.value())
            : draft.isBlank() ? "Aucun montant saisi" : "Montant à corriger");
    }

    private void syncState() {
        boolean pending = transfer.pending();
        // Priority order: the pending state comes first, then an unavailable channel, then whether
        // an error exists.
        bindings().set("bank.actionStatus", pending ? (error.isBlank() ? "Demande en cours…" : "Résultat incertain · consultez le détail")
            : !lastChannelAvailable ? "Guichet indisponible"
                : error.isBlank() ? "Choisissez le sens de l’opération" : "Demande non envoyée · vérifiez la saisie");
        setClass("bank-action-status", "is-error", !error.isBlank());
        element("bank-shell").ifPresent(value -> {
            value.setAttribute("aria-busy", Boolean.toString(pending));
            value.setClass("is-pending", pending);
        });
        // Pending locks all four controls; the next loop then overrides the two action buttons.
        for (String id : new String[] {"bank-deposit", "bank-withdraw", "bank-clear", "bank-amount"}) {
            element(id).ifPresent(value -> PilotUiState.setDisabled(value, pending));
        }
        // This loop must run after the previous one, because it also disables the actions when the
        // channel is down.
        for (String id : new String[] {"bank-deposit", "bank-withdraw"}) {
            element(id).ifPresent(value -> {
                PilotUiState.setPending(value, pending);
                PilotUiState.setDisabled(value, pending || !lastChannelAvailable);
            });
        }
        element("bank-pending").ifPresent(value -> PilotUiState.setHidden(value, !pending));
        // The channel notice stays hidden while pending, so it never competes with the pending
        // banner.
        element("bank-channel").ifPresent(value -> PilotUiState.setHidden(value, lastChannelAvailable || pending));
        element("bank-error").ifPresent(value -> PilotUiState.setHidden(value, error.isBlank()));
        invalidateStyles();
    }

    private void showError(String message) {
        // A null or blank message falls back to the generic invalid-amount text.
        error = safe(message, "Le montant saisi est invalide.");
        bindings().set("bank.error", error);
        syncState();
    }

    private static String valueText(long amount) {
        // French grouping may use U+202F as its separator, and this replaces it with a plain
        // space: 1234567 becomes "1 234 567 valeurs astrakaniennes", and only exactly 1 uses the
        // singular.
        String grouped = String.format(new Locale("fr", "FR"), "%,d", amount).replace('\u202F', ' ');
        return grouped + (amount == 1L ? " valeur astrakanienne" : " valeurs astrakaniennes");
    }

    private static String safe(String value, String fallback) {
        // Non-blank values come back trimmed, so " Bob " becomes "Bob".
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    @Override
    protected void renderTooltips(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The default tooltips render only when `PilotTooltips.render` returns false.
        if (!PilotTooltips.render(graphics, this, activeDomElement().orElse(null), mouseX, mouseY)) {
            super.renderTooltips(graphics, mouseX, mouseY, delta);
        }
    }
}
