/*
 * Screen where a guild officer enters a player code from 1 to 9999, picks a personnel job by
 * cycling a fixed list, and sends an assign, promote, demote or dismiss request through a
 * Transport. Input changes update the stored code, and refresh reads it to enable the four action
 * buttons. Each action opens a confirmation and sends only once it is accepted. When no Transport
 * is supplied, the screen sends over the client networking channel for GUILD_PERSONNEL_ACTION.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class GuildPersonnelHtmlScreen extends RenrenixWorkflowScreen {
    public interface Transport { boolean available(); void send(int npc, int playerCode, String action, String job); }
    private final int npcId;
    private final Transport transport;
    private String code = "";
    /**
     * Position in JobType.GUILD_PERSONNEL_IDS, wrapped by floorMod.
     */
    private int jobIndex;

    public GuildPersonnelHtmlScreen(int npcId, String npcName) { this(npcId, npcName, null); }
    public GuildPersonnelHtmlScreen(int npcId, String npcName, Transport transport) {
        super("Personnel de Guilde", "ui/screens/guild_personnel/guild_personnel.html");
        this.npcId = npcId;
        // A supplied Transport replaces the network one; the default reports itself available only
        // when field_22787 and its method_1562 result are non-null and the channel can send.
        this.transport = transport != null ? transport : new Transport() {
            @Override public boolean available() { return field_22787 != null && field_22787.method_1562() != null && ClientPlayNetworking.canSend(RenrenixPackets.GUILD_PERSONNEL_ACTION); }
            @Override public void send(int npc, int playerCode, String action, String job) { ClientPlayNetworking.send(RenrenixPackets.GUILD_PERSONNEL_ACTION, GuildPayloads.personnel(npc, playerCode, action, job)); }
        };
        status = "Nommez un membre à une fonction ou ajustez son rang selon vos droits.";
    }

    @Override protected boolean channelAvailable() { return transport.available(); }
    @Override protected void bindScreen(BindingContext b) {
        b.define("personnel.npc", "Service du personnel");
        b.define("personnel.code", code);
        b.define("personnel.job", "");
    }
    @Override protected void prepareScreen() { setInputValue("guild-personnel-code", code); }
    @Override protected void onDomInputChanged(UiElement element, String value) {
        // Typing is ignored while a request is blocked, so the code cannot change under an
        // in-flight request.
        if (element.id().equals("guild-personnel-code") && !request.blocked()) { code = value; refresh(); }
    }
    @Override protected void refreshScreen() {
        bindings().set("personnel.job", JobType.staffName(selectedJob()));
        boolean invalid = GuildPayloads.integer(code, 1, 9999) == null;
        boolean locked = request.blocked();
        // Action buttons need an unlocked screen, a code from 1 to 9999 and an available channel;
        // the code field and the job arrows only need the screen to be unlocked.
        for (String id : List.of("assign", "promote", "demote", "dismiss")) disabled("guild-personnel-" + id, locked || invalid || !channelAvailable());
        disabled("guild-personnel-code", locked);
        disabled("guild-personnel-previous", locked);
        disabled("guild-personnel-next", locked);
    }

    @UIAction("guild.personnel.job")
    private void cycle(UiActionContext context) {
        if (request.blocked() || confirming()) return;
        int direction = "previous".equals(context.sourceElement().map(e -> e.attribute("data-direction")).orElse("")) ? -1 : 1;
        // floorMod wraps in both directions: stepping back from 0 in a list of N lands on N - 1.
        jobIndex = Math.floorMod(jobIndex + direction, JobType.GUILD_PERSONNEL_IDS.size());
        refresh();
    }

    @UIAction("guild.personnel.action")
    private void action(UiActionContext context) {
        // maySend is checked both here and again inside the confirm callback, since state can
        // change while the dialog is open.
        if (!maySend()) return;
        String verb = context.sourceElement().map(e -> e.attribute("data-action")).orElse("");
        if (!List.of("assign", "promote", "demote", "dismiss").contains(verb)) return;
        Integer target = GuildPayloads.integer(code, 1, 9999);
        if (target == null) return;
        String job = selectedJob();
        String label = switch (verb) { case "assign" -> "Attribuer la fonction"; case "promote" -> "Promouvoir le rang"; case "demote" -> "Rétrograder le rang"; default -> "Retirer la fonction"; };
        String detail = switch (verb) {
            case "assign" -> "Fonction demandée : " + JobType.staffName(job) + ". Le métier Aventurier est conservé par le service de personnel.";
            case "dismiss" -> "La fonction interne est retirée. Le métier Aventurier, le rang, la réputation, la plaquette et les maîtrises sont conservés.";
            default -> "La demande concerne le rang voisin autorisé par votre hiérarchie. Le rang actuel ne figure pas dans ce dossier.";
        };
        // Code 42 is shown as 0042. Target, verb and job are captured when the dialog opens, so
        // later edits do not change what is sent, and maySend is checked again before transmit.
        confirm(label, "Code " + String.format("%04d", target) + "\n\n" + detail + "\n\nLa réponse apparaîtra dans le chat.", () -> { if (maySend()) transmit(() -> transport.send(npcId, target, verb, job)); });
    }

    private String selectedJob() { return JobType.GUILD_PERSONNEL_IDS.get(Math.floorMod(jobIndex, JobType.GUILD_PERSONNEL_IDS.size())); }
}
