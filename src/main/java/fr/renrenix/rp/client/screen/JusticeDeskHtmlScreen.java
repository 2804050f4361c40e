/*
 * Client screen for a justice desk, drawn from an HTML layout and fed by a server-sent
 * JusticeDeskSnapshot. It keeps local form state for four decision kinds (wanted notice, bounty,
 * fine, jail) and sends actions back through a Transport. Each UI handler first checks the
 * inherited request.blocked() and confirming() guards, then changes fields and calls the inherited
 * refresh(); refreshScreen() sets bindings, visibility and disabled flags from those fields.
 * apply() swaps in a newer snapshot and clamps the page and cell index to it. Decisions and
 * payments are sent only from the callback given to confirm(), wrapped in transmit().
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.network.JusticeDeskAction;
import fr.renrenix.rp.network.JusticeDeskPackets;
import fr.renrenix.rp.network.JusticeDeskSnapshot;
import fr.renrenix.rp.utils.RpValidation;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

/**
 * Justice desk workflow screen driven by a server snapshot.
 */
public final class JusticeDeskHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Send abstraction for desk actions; a null transport given to the constructor is replaced by
     * a default that writes a packet on JusticeDeskPackets.ACTION. The int overload carries bare
     * action codes: 0 for the refresh button and 1 for paying a fine.
     */
    public interface Transport {
        boolean available();

        void send(int npcId, UUID ticket, int action);

        /**
         * The default overload passes on only action.action(), so target, amount and the other
         * fields are lost; the built-in transport overrides it to write the whole action.
         */
        default void send(int npcId, UUID ticket, JusticeDeskAction action) {
            send(npcId, ticket, action.action());
        }
    }

    private JusticeDeskSnapshot snapshot;
    private final Transport transport;
    private int page;
    private boolean ownCase;
    private boolean decisionView;
    /**
     * Decision kind codes 2 to 5 match the desk-decision-N buttons; decisionTitle maps 2 to a
     * wanted notice, 3 to a bounty, 4 to a fine, and 5 to jail.
     */
    private int decisionKind = 2;
    private int cellIndex;
    /**
     * Form values stay as raw strings and are parsed only in submit(), so partial input such as an
     * empty amount is accepted while typing.
     */
    private String targetCode = "";
    private String amount = "0";
    private String coin = "argent";
    private String minutes = "30";
    private String reason = "";

    public JusticeDeskHtmlScreen(JusticeDeskSnapshot snapshot) {
        this(snapshot, null);
    }

    public JusticeDeskHtmlScreen(JusticeDeskSnapshot snapshot, Transport transport) {
        super("Greffe de justice", "ui/screens/justice/justice_desk.html");
        this.snapshot = snapshot;
        this.transport = transport != null ? transport : new Transport() {
            @Override
            public boolean available() {
                // Sending is possible only when field_22787 and its method_1562() are non-null and
                // the ACTION channel can be sent on.
                return JusticeDeskHtmlScreen.this.field_22787 != null
                        && JusticeDeskHtmlScreen.this.field_22787.method_1562() != null
                        && ClientPlayNetworking.canSend(JusticeDeskPackets.ACTION);
            }

            @Override
            public void send(int npcId, UUID ticket, int action) {
                // Wraps the bare code with JusticeDeskAction.simple so that both overloads write
                // the same packet layout.
                send(npcId, ticket, JusticeDeskAction.simple(action));
            }

            @Override
            public void send(int npcId, UUID ticket, JusticeDeskAction action) {
                // Writes npcId, then ticket, then the action's own fields; the receiving side has
                // to read them in this same order.
                class_2540 buffer = new class_2540(Unpooled.buffer());
                buffer.method_10804(npcId);
                buffer.method_10797(ticket);
                action.write(buffer);
                ClientPlayNetworking.send(JusticeDeskPackets.ACTION, buffer);
            }
        };
        // The server's last result message becomes the initial status line.
        this.status = snapshot.result();
    }

    public int npcId() {
        return snapshot.npcId();
    }

    public void apply(JusticeDeskSnapshot nextSnapshot) {
        snapshot = nextSnapshot;
        // Keeps the page in range. For example, if the notices drop from 9 to 3, pages() falls
        // from 3 to 1 and page 2 becomes 0; pages() is never below 1, so the page is never
        // negative.
        page = Math.min(page, pages() - 1);
        // Math.max keeps the index at 0 when the new cell list is empty; refreshScreen and submit
        // check for emptiness before indexing.
        cellIndex = Math.min(cellIndex, Math.max(0, nextSnapshot.cells().size() - 1));
        // Leaves the decision view if the new snapshot withdraws the right to decide.
        if (!nextSnapshot.canDecide()) {
            decisionView = false;
        }
        status = nextSnapshot.result();
        error = false;
        request.snapshot();
        refresh();
    }

    @Override
    protected boolean channelAvailable() {
        return transport.available();
    }

    @Override
    protected void bindScreen(BindingContext bindings) {
        // Declares a default for every binding the template reads, including four notice rows that
        // match the four notices shown per page.
        bindings.define("desk.page", "");
        bindings.define("desk.own", "");
        bindings.define("desk.target", targetCode);
        bindings.define("desk.amount", amount);
        bindings.define("desk.minutes", minutes);
        bindings.define("desk.reason", reason);
        for (String path : List.of("targetName", "coin", "cell", "decisionTitle")) {
            bindings.define("desk." + path, "");
        }
        for (int row = 0; row < 4; row++) {
            bindings.define("desk.notice." + row + ".title", "");
            bindings.define("desk.notice." + row + ".body", "");
        }
    }

    @Override
    protected void prepareScreen() {
        // Pushes the stored form strings into their input elements so the inputs show the current
        // field values.
        setInputValue("desk-target", targetCode);
        setInputValue("desk-amount", amount);
        setInputValue("desk-minutes", minutes);
        setInputValue("desk-reason", reason);
    }

    @Override
    protected void refreshScreen() {
            // desk.own comes from the snapshot, while the visibility flags below use the local
            // ownCase tab field.
            bindings().set("desk.own", snapshot.ownCase());
            bindings().set("desk.page", page + 1 + " / " + pages());
            // Three views: own case, public notices and decisions. In every flag below,
            // decisionView overrides ownCase.
            hidden("desk-own", !ownCase || decisionView);
            hidden("desk-notices", ownCase || decisionView);
            hidden("desk-pager", ownCase || decisionView);
            hidden("desk-pay", !ownCase || decisionView);
            selected("desk-tab-own", ownCase && !decisionView);
            selected("desk-tab-public", !ownCase && !decisionView);
            hidden("desk-tab-decisions", !snapshot.canDecide());
            hidden("desk-decisions", !decisionView);
            selected("desk-tab-decisions", decisionView);
            hidden("desk-submit", !decisionView);
            boolean jail = decisionKind == 5;
            hidden("desk-money-fields", jail);
            hidden("desk-prison-fields", !jail);
            bindings().set("desk.decisionTitle", decisionTitle());
            // Only the coin value "or" gets the gold label; any other value is shown as silver.
            bindings().set("desk.coin", coin.equals("or") ? "Pièces d’or" : "Pièces d’argent");
            JusticeDeskSnapshot.Target selectedTarget = selectedTarget();
            // Shows the code with four digits, so code 42 appears as "0042 · name".
            bindings().set("desk.targetName", selectedTarget == null
                    ? "Choisissez un personnage présent ou saisissez son code."
                    : "%04d · %s".formatted(selectedTarget.code(), selectedTarget.name()));
            bindings().set("desk.cell", snapshot.cells().isEmpty()
                    ? "Aucune cellule enregistrée. Un responsable doit d’abord définir une prison."
                    : snapshot.cells().get(cellIndex).prison() + " · " + snapshot.cells().get(cellIndex).name());
            for (int kind = 2; kind <= 5; kind++) {
                selected("desk-decision-" + kind, kind == decisionKind);
            }
            // Submit needs an idle request, an open channel and the right to decide; a jail
            // decision also needs at least one cell.
            disabled("desk-submit", request.blocked() || !channelAvailable() || !snapshot.canDecide()
                    || jail && snapshot.cells().isEmpty());
            disabled("desk-cell-next", request.blocked() || snapshot.cells().isEmpty());
            disabled("desk-target-next", request.blocked() || snapshot.targets().isEmpty());
            for (String id : List.of("desk-target", "desk-amount", "desk-minutes", "desk-reason", "desk-coin")) {
                disabled(id, request.blocked());
            }
            element("workflow-status").ifPresent(e -> e.setClass("has-result", !snapshot.result().isBlank()));
            disabled("desk-pay", !snapshot.payableReceipt() || request.blocked() || !channelAvailable());
            disabled("desk-refresh", request.blocked() || !channelAvailable());
            disabled("desk-previous", page == 0);
            disabled("desk-next", page + 1 >= pages());
            hidden("desk-empty", !snapshot.notices().isEmpty());
            for (int row = 0; row < 4; row++) {
                // Row r on page p shows notice p*4+r. For example, page 1, row 2 is index 6 and is
                // hidden when there are fewer than 7 notices.
                int index = page * 4 + row;
                boolean present = index < snapshot.notices().size();
                hidden("desk-notice-" + row, !present);
                if (present) {
                    JusticeDeskSnapshot.Notice notice = snapshot.notices().get(index);
                    bindings().set("desk.notice." + row + ".title", notice.name() + " · " + notice.code());
                    bindings().set("desk.notice." + row + ".body", "Prime : " + notice.reward() + "\n" + notice.reason());
                }
            }
    }

    private int pages() {
        // Rounds size/4 up with a minimum of one page: 0 or 4 notices give 1 page, 5 give 2.
        return Math.max(1, (snapshot.notices().size() + 3) / 4);
    }

    @UIAction("desk.tab")
    private void tab(UiActionContext context) {
        if (confirming()) {
            return;
        }
        String view = context.source().attribute("data-view");
        // Opens the decision view only if the snapshot allows it. Any data-view other than "own",
        // including a missing one, shows the public list.
        decisionView = "decisions".equals(view) && snapshot.canDecide();
        ownCase = "own".equals(view);
        refresh();
        focus("desk-scroll");
    }

    @Override
    protected void onDomInputChanged(UiElement element, String value) {
        if (request.blocked() || confirming()) {
            return;
        }
        switch (element.id()) {
            // Only these four inputs are tracked; any other id returns without clearing the error
            // or refreshing.
            case "desk-target" -> targetCode = value;
            case "desk-amount" -> amount = value;
            case "desk-minutes" -> minutes = value;
            case "desk-reason" -> reason = value;
            default -> {
                return;
            }
        }
        error = false;
        refresh();
    }

    @UIAction("desk.decision")
    private void chooseDecision(UiActionContext context) {
        if (request.blocked() || confirming()) {
            return;
        }
        decisionKind = Integer.parseInt(context.source().attribute("data-kind"));
        // Picking a fine while the amount is still "0" raises it to 1 and updates the input; other
        // kinds keep the amount unchanged.
        if (decisionKind == 4 && amount.equals("0")) {
            amount = "1";
            setInputValue("desk-amount", amount);
        }
        refresh();
    }

    @UIAction("desk.coin")
    private void coin() {
        if (request.blocked() || confirming()) {
            return;
        }
        coin = coin.equals("or") ? "argent" : "or";
        refresh();
    }

    @UIAction("desk.cell.next")
    private void cell() {
        if (request.blocked() || confirming() || snapshot.cells().isEmpty()) {
            return;
        }
        // Cycles through the cells and wraps around: with 3 cells, index 2 goes back to 0.
        cellIndex = (cellIndex + 1) % snapshot.cells().size();
        refresh();
    }

    @UIAction("desk.target.next")
    private void target() {
        if (request.blocked() || confirming() || snapshot.targets().isEmpty()) {
            return;
        }
        // indexOf(null) returns -1 when the typed code matches no target, so the next pick becomes
        // index 0; otherwise the selection advances and wraps.
        int index = snapshot.targets().indexOf(selectedTarget());
        // Stores the code without padding, for example "42", which selectedTarget still matches.
        targetCode = Integer.toString(snapshot.targets().get((index + 1) % snapshot.targets().size()).code());
        setInputValue("desk-target", targetCode);
        refresh();
    }

    private JusticeDeskSnapshot.Target selectedTarget() {
        // Compares the stripped input with both the plain and the four-digit form of each code, so
        // "42" and "0042" both select code 42; the first match wins.
        return snapshot.targets().stream()
                .filter(target -> Integer.toString(target.code()).equals(targetCode.strip())
                        || "%04d".formatted(target.code()).equals(targetCode.strip()))
                .findFirst()
                .orElse(null);
    }

    private String decisionTitle() {
        // The default branch covers kind 5 as well as any other value.
        return switch (decisionKind) {
            case 2 -> "Déposer un avis de recherche";
            case 3 -> "Fixer une prime";
            case 4 -> "Émettre une amende";
            default -> "Emprisonner un personnage";
        };
    }

    @UIAction("desk.submit")
    private void submit() {
        if (!maySend() || !snapshot.canDecide()) {
            return;
        }
        JusticeDeskSnapshot.Target target = selectedTarget();
        if (target == null) {
            invalid("Sélectionnez un personnage présent dans le royaume.");
            return;
        }
        try {
            // With no cells, the action carries cell id 0; refreshScreen disables submit for jail
            // in that case.
            JusticeDeskSnapshot.Cell cell = snapshot.cells().isEmpty() ? null : snapshot.cells().get(cellIndex);
            // Jail sends minutes and an amount of 0; other kinds send the amount and 0 minutes. A
            // non-integer value jumps to the catch below.
            JusticeDeskAction action = new JusticeDeskAction(
                    decisionKind, target.code(),
                    decisionKind == 5 ? 0 : Integer.parseInt(amount.strip()),
                    coin, decisionKind == 5 ? Integer.parseInt(minutes.strip()) : 0,
                    cell == null ? 0 : cell.id(), RpValidation.normalizeText(reason));
            // A blank validation result means the action is valid.
            String actionError = action.validationError();
            if (!actionError.isBlank()) {
                invalid(actionError);
                return;
            }
            String consequence = decisionKind == 5
                    ? "Prison : " + cell.prison() + " · " + cell.name() + "\nDurée : "
                            + action.minutes() + " minute(s)."
                    : decisionKind == 4
                            ? "Amende à régler par ce personnage : "
                            + MoneyManager.describeCoins(action.amount(), action.coin()) + "."
                    : "Prime annoncée : " + MoneyManager.describeCoins(action.amount(), action.coin()) + ".";
            // Nothing is sent until the confirmation callback runs; it reads snapshot when it
            // runs, so a snapshot applied in the meantime supplies the npc id and ticket.
            confirm(decisionTitle(),
                    "Personnage : " + target.name() + " · " + "%04d".formatted(target.code())
                            + "\nMotif : " + action.reason() + "\n\n" + consequence
                            + "\n\nCette décision sera appliquée immédiatement par le greffe.",
                    () -> transmit(() -> transport.send(snapshot.npcId(), snapshot.ticket(), action)));
        } catch (NumberFormatException ex) {
            // Covers both fields at once, because either parse can fail.
            invalid("Saisissez un montant et une durée en nombres entiers.");
        }
    }

    /**
     * Shows a message as an error status without sending anything.
     */
    private void invalid(String message) {
        error = true;
        status = message;
        refresh();
    }

    @UIAction("desk.previous")
    private void previous() {
        // previous and next clamp the page, so at the first or last page turnPage gets the current
        // page and does nothing.
        turnPage(Math.max(0, page - 1));
    }

    @UIAction("desk.next")
    private void next() {
        turnPage(Math.min(pages() - 1, page + 1));
    }

    private void turnPage(int requested) {
        // Skips refresh and focus when the page is unchanged, for example previous on page 0.
        if (requested == page) {
            return;
        }
        page = requested;
        refresh();
        focus("desk-scroll");
    }

    @UIAction("desk.refresh")
    private void reload() {
        if (maySend()) {
            send(0);
        }
    }

    @UIAction("desk.pay")
    private void pay() {
        if (!maySend() || !snapshot.payableReceipt()) {
            return;
        }
        // Sends bare code 1 only after confirmation, and only while the snapshot reports a payable
        // receipt.
        confirm("Régler votre amende",
                "La somme indiquée sur votre reçu tenu sera prélevée dans votre sac. "
                        + "Le greffier vérifiera que ce reçu vous appartient.",
                () -> send(1));
    }

    private void send(int action) {
        // Reads npcId and ticket from the snapshot that is current when the lambda runs.
        transmit(() -> transport.send(snapshot.npcId(), snapshot.ticket(), action));
    }
}
