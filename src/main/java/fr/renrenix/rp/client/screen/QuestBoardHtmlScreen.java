/*
 * Quest board screen built on an HTML document. Quests arrive through the constructor or
 * applyQuestBoardSnapshot, are filtered by the search text, and are paged four at a time into
 * fixed card slots and a detail pane by refresh. Take, submit and abandon requests go through
 * sendAction, guarded by a UiRequestGate that sendAction begins, applyQuestBoardSnapshot resolves
 * with snapshot() and method_25393 checks for expiry. An abandon needs a modal confirmation
 * tracked in abandonId, and while it is open, selection, paging, view changes and the primary
 * action are refused. Narrow layouts show either the list or the detail pane, switched by
 * detailView.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.model.QuestBoardSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class QuestBoardHtmlScreen extends HtmlScreen implements QuestBoardRefreshReceiver {
    public interface ActionTransport { boolean available(); void send(String action, int id); }
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/quest_board/quest_board.html");
    private static final int PAGE_SIZE = 4;
    /**
     * Default transport: the payload is the action string written with method_10814 followed by
     * the int id, in that order.
     */
    private static final ActionTransport LIVE = new ActionTransport() {
        @Override public boolean available() { return ClientPlayNetworking.canSend(RenrenixPackets.QUEST_BOARD_ACTION); }
        @Override public void send(String action, int id) { var buffer = new class_2540(Unpooled.buffer()); buffer.method_10814(action); buffer.writeInt(id); ClientPlayNetworking.send(RenrenixPackets.QUEST_BOARD_ACTION, buffer); }
    };
    private final ActionTransport transport;
    private final UiRequestGate request = new UiRequestGate();
    /**
     * Null until refreshView first runs, so beforeRenderFrame applies the layout on the first
     * frame and afterwards only when the compact state flips.
     */
    private Boolean renderedCompact;
    private String npcName; private String role; private String query = ""; private String notice = "";
    /**
     * selectedId and abandonId use -1 for none, and an abandonId above zero means the abandon
     * confirmation is open.
     */
    private List<QuestBoardSnapshot.QuestEntry> quests; private int page; private int selectedId = -1; private int abandonId = -1; private boolean detailView;
    private RenrenixScreenSupport support;

    public QuestBoardHtmlScreen(String name, String role, List<QuestBoardSnapshot.QuestEntry> quests) { this(name, role, quests, LIVE); }
    /**
     * The quest list is copied, so later changes to the caller's list do not reach the screen, and
     * a null list becomes empty.
     */
    private QuestBoardHtmlScreen(String name, String role, List<QuestBoardSnapshot.QuestEntry> quests, ActionTransport transport) {
        super(class_2561.method_43470("Tableau des quêtes"), DOCUMENT);
        this.npcName = safe(name, "Tableau des quêtes"); this.role = safe(role, "quetes"); this.quests = quests == null ? List.of() : List.copyOf(quests); this.transport = Objects.requireNonNull(transport);
    }

    /**
     * A custom transport is allowed only in a development environment with the
     * renrenix.ui.gallery.capture system property set to true; otherwise this throws.
     */
    public static QuestBoardHtmlScreen createDevelopmentGalleryScreen(String name, String role, List<QuestBoardSnapshot.QuestEntry> quests, ActionTransport transport) {
        if (FabricLoader.getInstance().isDevelopmentEnvironment() && Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            return new QuestBoardHtmlScreen(name, role, quests, transport);
        }
        throw new IllegalStateException("Quest gallery is development-only");
    }

    @Override protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Tableau des quêtes indisponible"));
    }

    /**
     * Every key that refresh writes is defined here with a placeholder, including four fields for
     * each of the PAGE_SIZE card slots.
     */
    @Override protected void configureBindings(BindingContext b) {
        b.define("questBoard.kind", questKind()); b.define("questBoard.name", npcName); b.define("questBoard.role", role); b.define("questBoard.query", query);
        for (String key : List.of("page", "count", "notice", "empty", "confirmTitle", "confirmMessage", "view")) b.define("questBoard." + key, "");
        for (String field : List.of("id", "title", "type", "status", "objective", "proof", "reward")) b.define("questBoard.detail." + field, "");
        b.define("questBoard.action.primary", "Prendre");
        for (int i = 0; i < PAGE_SIZE; i++) for (String field : List.of("id","title","type","status")) b.define("questBoard.card."+i+"."+field, "");
    }

    /**
     * A new document replaces the support helper, closing the old one first. A pending abandon
     * confirmation is reopened so it carries over to the new document.
     */
    @Override protected void onDocumentReady(UiDocument document) {
        renderedCompact = null;
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, id -> revealFocusControl(id), element -> blurDomElement(element),
                () -> activeDomElement().orElse(null));
        refresh(); if (abandonId>0) openConfirmation();
    }

    @Override protected void onDomInputChanged(UiElement field, String value) {
        if (!field.id().equals("quest-search")) return;
        // An identical value is ignored. A real change returns to the first page and drops the
        // selection, which refresh then replaces with the first visible quest.
        if (query.equals(value)) return;
        query=value; page=0; selectedId=-1; refresh();
    }

    @UIAction("questBoard.select") private void select(UiActionContext context) {
        // The data-slot attribute picks the card. A slot past the visible count is ignored, for
        // example slot 3 on a last page holding two quests.
        if(abandonId>0) return; int slot=slot(context); var visible=visible();
        if(slot<0||slot>=visible.size()) return;
        selectedId=visible.get(slot).id(); detailView = true; refresh(); revealFocusControl("quest-detail-scroll");
    }
    @UIAction("questBoard.previous") private void previous(){ if(page>0&&abandonId<0){page--; selectedId=-1; refresh();}}
    @UIAction("questBoard.next") private void next(){ if(page+1<pageCount()&&abandonId<0){page++; selectedId=-1; refresh();}}
    /**
     * Toggles which pane compact layouts show and moves focus to the scroll area of the pane now
     * shown.
     */
    @UIAction("questBoard.view") private void changeView(){ if(abandonId>0) return; detailView=!detailView; refreshView(); revealFocusControl(detailView?"quest-detail-scroll":"quest-list-scroll"); }
    /**
     * Available quests are taken and accepted ones are submitted; any other status does nothing.
     */
    @UIAction("questBoard.primary") private void primary(){ var q=selected(); if(q==null||abandonId>0) return; if(q.status().equals("available")) sendAction("take",q.id()); else if(q.status().equals("accepted")) sendAction("submit", q.id()); }
    /**
     * Only an accepted quest can be abandoned, and the confirmation text is bound before the modal
     * opens.
     */
    @UIAction("questBoard.abandon.request") private void requestAbandon(){ var q=selected(); if(q==null||request.blocked()||!q.status().equals("accepted")||abandonId>0) return; abandonId=q.id(); bindings().set("questBoard.confirmTitle", "Abandonner « " + safe(q.title(), "cette quête") + " » ?"); bindings().set("questBoard.confirmMessage","Votre progression sur cette quête sera annulée. Cette décision doit être confirmée."); openConfirmation(); }
    /**
     * Unhides the modal and passes it to support together with the cancel button.
     */
    private void openConfirmation(){ hidden("quest-board-confirm", false); support.openModal(element("quest-board-confirm").orElse(null), element("quest-abandon-cancel").orElse(null)); }
    @UIAction("questBoard.abandon.cancel") private void cancelAbandon(){ abandonId=-1; hidden("quest-board-confirm", true); if(support!=null) support.closeModal(); }
    /**
     * The id is saved before cancelAbandon resets abandonId to -1, so the request still carries
     * the chosen quest.
     */
    @UIAction("questBoard.abandon.confirm") private void confirmAbandon(){ if(abandonId<=0||request.blocked()) return; int id=abandonId; cancelAbandon(); sendAction("abandon",id); }
    @UIAction("questBoard.close") private void closeBoard(){ method_25419(); }

    private void sendAction(String action,int id){
        // The call is dropped while a request is pending, for non-positive ids, and for any action
        // other than take, submit or abandon.
        if(request.blocked()||id<=0||!List.of("take","submit","abandon").contains(action)) return;
        if(!transport.available()){ showNotice("Cette action ne peut pas être transmise sur cette connexion."); return; }
        // begin can still refuse. When it succeeds, the notice and the disabled buttons are shown
        // before sending. A send that throws marks the gate uncertain and reports an unknown
        // outcome instead of propagating.
        if(!request.begin(System.nanoTime())) return; showNotice("Demande transmise… actualisation du registre en cours."); refresh();
        try { transport.send(action,id); } catch(RuntimeException failure){ request.uncertain(); showUnknown(); }
    }

    @Override public void applyQuestBoardSnapshot(String name, String role, List<QuestBoardSnapshot.QuestEntry> snapshot){
        // A blank name or role keeps the previous value. The gate is told that a snapshot arrived,
        // and any open confirmation is closed.
        this.npcName=safe(name,this.npcName); this.role=safe(role,this.role); this.quests=snapshot==null?List.of():List.copyOf(snapshot); request.snapshot(); cancelAbandon();
        notice="Registre actualisé. Consultez le statut de la quête."; refresh();
    }
    /**
     * Each call checks the gate against the current time and shows the unknown-result notice when
     * it reports expiry.
     */
    @Override public void method_25393(){ super.method_25393(); if(request.expire(System.nanoTime())) showUnknown(); }
    private void showUnknown(){ showNotice("Réponse non reçue : résultat inconnu. Rouvrez le tableau pour consulter le registre."); refresh(); }
    private void showNotice(String value){ notice=value; bindings().set("questBoard.notice",notice); hidden("quest-board-notice",notice.isBlank()); }

    private void refresh(){
        // The page is clamped into range first; for example, page 3 with 5 filtered quests (2
        // pages) becomes page 1.
        if(document().isEmpty()) return; var filtered=filtered(); page=Math.max(0,Math.min(page,pageCount()-1));
        var current=filtered.stream().filter(q->q.id()==selectedId).findFirst();
        // A selected quest still in the filtered list pulls the page to it, so index 5 gives page
        // 5 / 4 = 1. Otherwise the first visible quest, or none, becomes selected.
        if(current.isPresent()) { page=filtered.indexOf(current.get()) / PAGE_SIZE; }
        else { var v=visible(); selectedId=v.isEmpty()?-1:v.get(0).id(); }
        bindings().set("questBoard.name", npcName); bindings().set("questBoard.role", role.equals("guilde")?"Guilde d’Renrenix":"Registre des quêtes"); bindings().set("questBoard.page",(page+1)+" / "+pageCount()); bindings().set("questBoard.count", filtered.size()+" quête"+(filtered.size()==1?"":"s"));
        bindings().set("questBoard.empty", quests.isEmpty()?"Aucune quête n’est affichée pour le moment.":"Aucune quête ne correspond à cette recherche."); bindings().set("questBoard.kind", questKind());
        var visible=visible();
        // Slots beyond the visible quests are hidden, cleared and deselected, so no text or
        // highlight from a previous page remains. The card id field shows the quest kind label.
        for(int i=0;i<PAGE_SIZE;i++){ hidden("quest-card-"+i, i>=visible.size()); if(i>=visible.size()){ for(String field:List.of("id","title","type","status")) bindings().set("questBoard.card."+i+"."+field,""); int slot=i; element("quest-card-"+slot).ifPresent(e->PilotUiState.setSelected(e,false)); continue; } var q=visible.get(i); String prefix="questBoard.card."+i+"."; bindings().set(prefix+"id",questKind()); bindings().set(prefix+"title",safe(q.title(),"Quête sans titre")); bindings().set(prefix+"type",questType(q.type())); bindings().set(prefix+"status",status(q.status())); boolean selected=q.id()==selectedId; element("quest-card-"+i).ifPresent(e->PilotUiState.setSelected(e,selected)); }
        var q=selected(); hidden("quest-board-empty", !filtered.isEmpty()); hidden("quest-board-detail-empty", q!=null); hidden("quest-board-detail", q==null);
        // Detail fields are cleared every time, so nothing from a previous quest is left when none
        // is selected.
        for(String key:List.of("id","title","type","status","objective","proof","reward")) bindings().set("questBoard.detail."+key, "");
        if(q!=null){ bindings().set("questBoard.detail.id",questKind()); bindings().set("questBoard.detail.title",safe(q.title(),"Quête sans titre")); bindings().set("questBoard.detail.type",questType(q.type())); bindings().set("questBoard.detail.status",status(q.status())); bindings().set("questBoard.detail.objective",safe(q.description(),"Objectif non renseigné")); bindings().set("questBoard.detail.proof",safe(q.proof(),"Aucune preuve indiquée")); bindings().set("questBoard.detail.reward",safe(q.reward(),"Récompense non renseignée")); }
        // The primary button reads Remettre for accepted quests and Prendre otherwise. It is
        // hidden unless the quest is available or accepted.
        boolean available=q!=null&&"available".equals(q.status()), accepted=q!=null&&"accepted".equals(q.status()); bindings().set("questBoard.action.primary", accepted?"Remettre":"Prendre"); hidden("quest-action-primary", !available&&!accepted); hidden("quest-action-abandon", !accepted);
        disabled("quest-action-primary", request.blocked()); disabled("quest-action-abandon", request.blocked()); disabled("quest-board-previous", page==0); disabled("quest-board-next", page+1>=pageCount()); hidden("quest-board-confirm", abandonId<0); showNotice(notice);
        // Pending styling applies while the gate is waiting, and warning styling applies when it
        // is blocked in any other state.
        refreshView(); element("quest-board-notice").ifPresent(e->{ e.setClass("astra-notice--pending",false); e.setClass("astra-notice--warning",false); if(request.state()==UiRequestGate.State.WAITING) e.setClass("astra-notice--pending",true); else if(request.blocked()) e.setClass("astra-notice--warning",true); });
    }

    @Override protected void beforeRenderFrame(long frameTimeNanos) {
        // Compact mode applies at an authored width of 660 or less.
        boolean compact = authoredWidth() <= 660.0;
        if (renderedCompact == null || renderedCompact != compact) refreshView();
    }

    /**
     * Outside compact mode, both panes are shown and the toggle is hidden. In compact mode,
     * detailView chooses the pane, and the toggle label names the other one.
     */
    private void refreshView(){ boolean compact = authoredWidth() <= 660.0; renderedCompact=compact; hidden("quest-view", !compact); hidden("quest-list-pane", compact && detailView); hidden("quest-detail-pane", compact && !detailView); bindings().set("questBoard.view", detailView?"Tableau":"Quête"); }
    /**
     * Case-insensitive substring match on the id, title, translated type and description joined by
     * spaces; a blank query returns the full list.
     */
    private List<QuestBoardSnapshot.QuestEntry> filtered(){ String q=query.trim().toLowerCase(Locale.ROOT); return q.isEmpty()?quests:quests.stream().filter(e->(e.id()+" "+e.title()+" "+questType(e.type())+" "+e.description()).toLowerCase(Locale.ROOT).contains(q)).toList(); }
    /**
     * Returns a subList view of the current page, which is empty when the page starts past the
     * end.
     */
    private List<QuestBoardSnapshot.QuestEntry> visible(){ var list=filtered(); int start=Math.min(list.size(),page*PAGE_SIZE); return list.subList(start, Math.min(list.size(),start+PAGE_SIZE)); }
    /**
     * Ceiling division with a minimum of one page: 9 quests give (9+3)/4 = 3 pages, and no quests
     * give 1.
     */
    private int pageCount(){ return Math.max(1,(filtered().size()+PAGE_SIZE-1)/PAGE_SIZE); }
    /**
     * Searches all quests, not only the filtered ones.
     */
    private QuestBoardSnapshot.QuestEntry selected(){ return quests.stream().filter(q->q.id()==selectedId).findFirst().orElse(null); }
    private void hidden(String id,boolean value){ document().ifPresent(doc -> QuestBoardVisibility.setHidden(doc, id, value)); }
    private void disabled(String id,boolean value){ element(id).ifPresent(e->PilotUiState.setDisabled(e,value)); }
    private static String safe(String value,String fallback){ return value==null||value.isBlank()?fallback:value.trim(); }
    private String questKind(){ return "guilde".equals(role) ? "QUÊTE DE GUILDE" : "QUÊTE"; }
    /**
     * Maps English and French type words, ignoring case and surrounding spaces, to a French label.
     * Unknown or null types become Mission.
     */
    static String questType(String value){ return switch(value == null ? "" : value.trim().toLowerCase(Locale.ROOT)){ case "kill", "combat", "hunt", "chasse" -> "Chasse"; case "collect", "gather", "recolte", "récolte" -> "Récolte"; case "delivery", "deliver", "livraison" -> "Livraison"; case "explore", "exploration" -> "Exploration"; case "rp", "roleplay", "enquete", "enquête" -> "Enquête"; default -> "Mission"; };}
    /**
     * Exact, case-sensitive status match; anything else, including null, reads as Indisponible.
     */
    private static String status(String value){ return switch(value == null ? "" : value){ case "available" -> "Disponible"; case "accepted" -> "Acceptée"; case "submitted" -> "En attente"; case "validated" -> "Validée"; default -> "Indisponible"; }; }
    /**
     * A missing, non-numeric or out-of-range data-slot yields -1, which select ignores.
     */
    private static int slot(UiActionContext context){ try { int value=Integer.parseInt(context.source().attribute("data-slot")); return value>=0&&value<PAGE_SIZE?value:-1; } catch(NumberFormatException ignored){ return -1; } }
    /**
     * Key 256 closes an open abandon confirmation before support or the base screen receive the
     * key.
     */
    @Override public boolean method_25404(int key,int scan,int mods){ if(key==256&&abandonId>0){ cancelAbandon(); return true; } return (support!=null&&support.keyPressed(key,scan,mods))||super.method_25404(key,scan,mods); }
    /**
     * Focus and scroll offsets are captured before the base call and restored after refreshView,
     * so they carry across the resize.
     */
    @Override public void method_25410(class_310 client,int width,int height){ String focus=support==null?"":support.focusedId(); var offsets = support==null?Map.<String,Double>of():support.captureScrollOffsets(); super.method_25410(client,width,height); refreshView(); if(support!=null) { support.restoreScrollOffsets(offsets); support.restoreFocus(focus); } }
    @Override protected void renderTooltips(class_332 context,int x,int y,float delta){ if(support!=null) support.renderTooltips(context,x,y); }
    /**
     * support is closed before the base teardown runs.
     */
    @Override public void method_25432(){ if(support!=null) support.close(); super.method_25432(); }
}
