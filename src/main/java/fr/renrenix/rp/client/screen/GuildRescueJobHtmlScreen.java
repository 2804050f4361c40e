/*
 * Job selection screen at a receptionist NPC: it shows up to 14 offered jobs from a
 * GuildRescueSnapshot, lets the player select one, and after confirmation sends that job id
 * through a Transport. The server can push fresh snapshots through acceptUpdate, which keeps the
 * current selection by id. A terminal flag ends the session once a choice is sent or the screen is
 * left. Leaving without a choice sends __cancel when the screen owns the session. When the
 * authored size is small, the layout switches to a tabbed single panel.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.JobRasterIcons;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.model.GuildRescueSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.network.RenrenixPackets;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

public final class GuildRescueJobHtmlScreen extends RenrenixWorkflowScreen {
    public interface Transport { boolean available(); void send(int npc, String job); }
    private GuildRescueSnapshot snapshot; private final Transport transport; private final boolean ownsSession;
    /**
     * selectedIndex is -1 when nothing is selected; choicesView picks the panel shown in the
     * compact layout; terminal blocks selection, updates and any further send.
     */
    private int selectedIndex = -1; private boolean choicesView; private boolean terminal;

    public GuildRescueJobHtmlScreen(GuildRescueSnapshot snapshot) { this(snapshot, null, true); }
    public GuildRescueJobHtmlScreen(GuildRescueSnapshot snapshot, Transport transport, boolean ownsSession) {
        super("Accueil des aventuriers", "ui/screens/guild_rescue/guild_rescue_job.html");
        // A null snapshot becomes an empty one with NPC id 0 and no choices, so later code never
        // dereferences null.
        this.snapshot = snapshot != null ? snapshot : new GuildRescueSnapshot(0, "", "", 120, List.of());
        this.ownsSession = ownsSession;
        this.transport = transport != null ? transport : new Transport() {
            @Override public boolean available() { return field_22787 != null && field_22787.method_1562() != null && ClientPlayNetworking.canSend(RenrenixPackets.GUILD_RESCUE_ACTION); }
            @Override public void send(int npc, String job) { ClientPlayNetworking.send(RenrenixPackets.GUILD_RESCUE_ACTION, GuildPayloads.rescue(npc, job)); }
        };
        status = "Choisissez un métier.";
    }

    /**
     * When either condition fails, this throws IllegalStateException instead of building a screen.
     */
    public static GuildRescueJobHtmlScreen devPreview(GuildRescueSnapshot state) {
        // Requires a development environment and the renrenix.ui.gallery.capture system property
        // set to true. The preview transport reports itself available but throws on send.
        // ownsSession is false, so closing sends nothing.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment() || !Boolean.getBoolean("renrenix.ui.gallery.capture")) throw new IllegalStateException("Aperçu de secours réservé à la galerie DEV.");
        return new GuildRescueJobHtmlScreen(state, new Transport() { @Override public boolean available() { return true; } @Override public void send(int npc, String job) { throw new IllegalStateException("Aperçu sans serveur"); } }, false);
    }

    @Override protected boolean channelAvailable() { return transport.available(); }
    public boolean acceptUpdate(GuildRescueSnapshot update) {
        // Updates for another NPC, or arriving after the session ended, are refused with false.
        if (update == null || terminal || update.npcId() != snapshot.npcId()) return false;
        String selected = selectedIndex >= 0 ? snapshot.choices().get(selectedIndex).id() : "";
        snapshot = update; selectedIndex = -1;
        // The old selection is found again by id: if mage moved from index 3 to 1, it stays
        // selected at 1; if it vanished, selectedIndex stays -1. With duplicate ids, the last
        // match wins.
        for (int i = 0; i < snapshot.choices().size(); i++) if (snapshot.choices().get(i).id().equals(selected)) selectedIndex = i;
        // Any pending confirmation is dropped because it refers to a choice from the previous
        // list.
        cancelConfirmation(); status = "Liste des métiers actualisée."; bindings().set("rescue.npc", GuildRescueJobPresentation.receptionistName(snapshot.npcName())); refresh(); return true;
    }

    @Override protected void bindScreen(BindingContext b) {
        b.define("rescue.npc", GuildRescueJobPresentation.receptionistName(snapshot.npcName()));
        b.define("rescue.selection", ""); b.define("rescue.detailTitle", ""); b.define("rescue.identity", ""); b.define("rescue.welcomeTab", "L’accueil");
        // Fourteen fixed slots; choices beyond the fourteenth get no slot.
        for (int i = 0; i < 14; i++) b.define("rescue.choice." + i, "");
    }
    @Override protected void refreshScreen() {
        // Compact when the authored width is at most 820 or the height at most 400. Then the tabs
        // appear and only the panel chosen by choicesView is visible; otherwise both panels show
        // and the tabs are hidden.
        boolean compact = authoredWidth() <= 820.0 || authoredHeight() <= 400.0;
        hidden("rescue-tabs", !compact);
        hidden("rescue-dialogue-panel", compact && choicesView);
        hidden("rescue-choices-panel", compact && !choicesView);
        selected("rescue-tab-dialogue", !choicesView); selected("rescue-tab-choices", choicesView);
        for (int i = 0; i < 14; i++) {
            boolean present = i < snapshot.choices().size();
            hidden("guild-rescue-choice-" + i, !present); selected("guild-rescue-choice-" + i, present && i == selectedIndex); disabled("guild-rescue-choice-" + i, !present || terminal || request.blocked());
            bindings().set("rescue.choice." + i, present ? snapshot.choices().get(i).label() : "");
            String jobId = present ? snapshot.choices().get(i).id() : null;
            // Unused slots pass a null job id to installAuthorized.
            element("rescue-emblem-" + i).ifPresent(e -> JobRasterIcons.installAuthorized(e, jobId));
        }
        hidden("rescue-empty", !snapshot.choices().isEmpty());
        String selectedJob = selectedIndex < 0 ? null : snapshot.choices().get(selectedIndex).id();
        String selectedName = selectedIndex < 0 ? "Votre première voie" : snapshot.choices().get(selectedIndex).label();
        bindings().set("rescue.selection", selectedName); bindings().set("rescue.detailTitle", selectedIndex < 0 ? "Trouver votre voie" : selectedName);
        bindings().set("rescue.identity", selectedIndex < 0 ? "Parcourez les métiers, puis choisissez celui dont vous souhaitez apprendre la maîtrise." : GuildRescueJobPresentation.identity(selectedJob));
        bindings().set("rescue.welcomeTab", selectedIndex < 0 ? "L’accueil" : "Votre voie");
        hidden("rescue-selected-emblem", selectedIndex < 0);
        element("rescue-selected-emblem").ifPresent(e -> JobRasterIcons.installAuthorized(e, selectedJob));
        disabled("guild-rescue-confirm", selectedIndex < 0 || terminal || request.blocked() || !channelAvailable());
    }
    @UIAction("guild_rescue.view") private void view(UiActionContext c) { choicesView = "choices".equals(c.sourceElement().map(e -> e.attribute("data-view")).orElse("")); refresh(); }
    /**
     * data-slot must parse within 0 to size - 1; with no choices the range is 0 to -1, so nothing
     * can be selected.
     */
    @UIAction("guild_rescue.select") private void select(UiActionContext c) { if (terminal || request.blocked() || confirming()) return; Integer i = GuildPayloads.integer(c.sourceElement().map(e -> e.attribute("data-slot")).orElse(""), 0, snapshot.choices().size() - 1); if (i != null) { selectedIndex = i; status = "Prêt à suivre cette voie ?"; refresh(); } }
    @UIAction("guild_rescue.confirm") private void choose() {
        if (!maySend() || terminal || selectedIndex < 0) return;
        var choice = snapshot.choices().get(selectedIndex);
        confirm("Embrasser cette voie ?", choice.label() + "\n\n" + GuildRescueJobPresentation.identity(choice.id()) + "\n\nLe Réceptionneur examinera votre demande.", () -> {
            if (!maySend() || terminal) return;
            // terminal is set before sending, so a later close or removal does not also send
            // __cancel.
            transmit(() -> { terminal = true; transport.send(snapshot.npcId(), choice.id()); });
        });
    }
    /**
     * Keeps the compact view in step with focus: focusing a choice slot or the confirm button
     * shows the choices panel, and focusing rescue-dialogue shows the dialogue.
     */
    @Override protected void resized(String focused) { if (focused.startsWith("guild-rescue-choice-") || focused.equals("guild-rescue-confirm")) choicesView = true; else if (focused.equals("rescue-dialogue")) choicesView = false; }
    /**
     * Both overrides call cancelIfNeeded before the superclass. Its terminal check makes the
     * cancel go out at most once, and it only sends when ownsSession is true and the channel is
     * available. A RuntimeException from send is swallowed, so the superclass call still runs.
     */
    @Override public void method_25419() { cancelIfNeeded(); super.method_25419(); }
    @Override public void method_25432() { cancelIfNeeded(); super.method_25432(); }
    // Tells the server the session was left without choosing a job.
    private void cancelIfNeeded() { if (terminal) return; terminal = true; if (ownsSession && transport.available()) try { transport.send(snapshot.npcId(), "__cancel"); } catch (RuntimeException ignored) {} }
}
