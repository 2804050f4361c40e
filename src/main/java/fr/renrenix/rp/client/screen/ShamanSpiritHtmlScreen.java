/*
 * Shows the shaman spirit panel through an HTML workflow template. Its state lives in a
 * ShamanSpiritMenuState built from the initial payload. bindScreen declares the whisper binding
 * and one state binding per spirit type, and refreshScreen fills them from the model's snapshot.
 * accept applies a server response only when its nonce matches the model's, then refreshes.
 * Closing sends the model's close action through the Transport once, before the base close runs.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.shaman.ShamanSpiritClient;
import fr.renrenix.rp.client.shaman.ShamanSpiritMenuState;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.jobs.shaman.ShamanInvocationPresentation;
import fr.renrenix.rp.network.ShamanSpiritActionPayload;
import fr.renrenix.rp.network.ShamanSpiritSnapshot;
import fr.renrenix.rp.network.ShamanSpiritStatePayload;

import java.util.Objects;

public final class ShamanSpiritHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Seam between the screen and the network: the one-argument constructor routes to
     * ShamanSpiritClient, while callers of the two-argument constructor supply their own.
     */
    public interface Transport {
        boolean available();
        void send(ShamanSpiritActionPayload payload);
    }

    private final ShamanSpiritMenuState model;
    private final Transport transport;
    /**
     * Set once a close has been attempted, so a second close never sends again.
     */
    private boolean closed;

    public ShamanSpiritHtmlScreen(ShamanSpiritStatePayload initial) {
        this(initial, new Transport() {
            @Override public boolean available() { return ShamanSpiritClient.available(); }
            @Override public void send(ShamanSpiritActionPayload payload) { ShamanSpiritClient.send(payload); }
        });
    }

    public ShamanSpiritHtmlScreen(ShamanSpiritStatePayload initial, Transport transport) {
        super("Les voix du Cœur", "ui/screens/shaman/shaman_spirits.html");
        this.model = new ShamanSpiritMenuState(initial);
        this.transport = Objects.requireNonNull(transport);
        // Starts with an empty inherited status line.
        this.status = "";
    }

    @Override protected boolean channelAvailable() { return transport.available(); }

    @Override protected void bindScreen(BindingContext bindings) {
        bindings.define("spirit.whisper", "");
        // One binding per snapshot type, named "spirit.state.<type>", which refreshScreen then
        // fills.
        for (String type : ShamanSpiritSnapshot.TYPES) bindings.define("spirit.state." + type, "");
    }

    @Override protected void refreshScreen() {
        ShamanSpiritSnapshot state = model.snapshot();
        // With resource 3, max 10 and cost 2, this reads "Lien spirituel : 3/10 · 2 par esprit
        // appelé…".
        bindings().set("spirit.whisper", !state.available()
                ? "Reprenez la relique pour entendre les esprits."
                : "Lien spirituel : " + state.resource() + "/" + state.maxResource()
                + " · " + state.summonCost() + " par esprit appelé. Le lien se régénère hors combat, sans menace proche.");
        for (String type : ShamanSpiritSnapshot.TYPES) {
            bindings().set("spirit.state." + type, ShamanInvocationPresentation.availability(state, type, false));
        }
    }

    public void accept(ShamanSpiritStatePayload response) {
        // Responses carrying another nonce are ignored, so they never overwrite the current state.
        if (!model.nonce().equals(response.nonce())) return;
        model.accept(response);
        refresh();
    }

    @Override public void method_25432() {
        // The closed flag is set only when the transport is available, so a close while the
        // channel is down sends nothing and does not mark the screen closed.
        if (!closed && transport.available()) {
            closed = true;
            ShamanSpiritActionPayload close = model.close();
            // The model may have no close action, in which case nothing is sent.
            if (close != null) {
                try {
                    transport.send(close);
                } catch (RuntimeException suppressed) {
                    // Closing the screen proceeds even if the send fails.
                }
            }
        }
        // Runs in every case, whether or not a close action was sent.
        super.method_25432();
    }

    /**
     * Unknown spirit types fall back to the generic "Esprit".
     */
    public static String name(String type) {
        return switch (type) {
            case "feu" -> "Esprit du Feu";
            case "foudre" -> "Esprit de Foudre";
            case "terre" -> "Esprit de Terre";
            case "eau" -> "Esprit de l’Eau";
            case "soin" -> "Esprit de Soin";
            default -> "Esprit";
        };
    }

    /**
     * 45 gives "45 s", 120 gives "2 min", and 125 gives "2 min 5 s".
     */
    public static String duration(long seconds) {
        if (seconds < 60) return seconds + " s";
        return (seconds / 60) + " min" + (seconds % 60 == 0 ? "" : " " + (seconds % 60) + " s");
    }
}
