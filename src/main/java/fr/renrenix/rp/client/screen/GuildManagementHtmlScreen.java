/*
 * Shows a guild registry snapshot for one NPC and lets the user browse guilds, view the selected
 * guild's members and send one management operation at a time. The list is filtered by a text
 * query and split into pages of four, and the member list uses GuildMemberPagination. Each DOM
 * edit updates a text field and calls refresh(), which calls refreshScreen() to rebind labels and
 * toggle elements. execute() turns the current operation and fields into an Intent and passes it
 * to the Transport, after a confirmation step for every operation except INSPECT. acceptSnapshot()
 * replaces the data and re-resolves the selected guild and the target guild by id, because list
 * positions can change between snapshots.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.model.GuildManagementSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.data.ManagementNumbers;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** HTML/CSS registry for guild dossiers, governance and progression corrections. */
public final class GuildManagementHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Number of guild rows shown per list page; a list row's entry index is guildPage * ROWS +
     * slot, and bindScreen defines one title/meta pair for each slot.
     */
    private static final int ROWS = 4;
    /**
     * rankIndex cycles through these values; the chosen one is sent as the text value when the
     * operation needs "rank".
     */
    private static final String[] RANKS = {"G", "F", "E", "D", "C", "B", "A", "S", "S+"};
    /**
     * memberRankIndex starts at 3, so "Membre" is the default member rank.
     */
    private static final String[] MEMBER_RANKS = {"Chef", "Sous-Chef", "Officier", "Membre", "Recrue"};

    private GuildManagementSnapshot snapshot;
    /**
     * operation decides which form fields are shown, which values are validated and which action
     * string is sent.
     */
    private final Transport transport; private GuildOperation operation;
    /**
     * page is the ledger tab, from 1 to 3; guildPage and memberPage are zero-based.
     * selectedGuildId is a stable guild id, not a list position.
     */
    private int page; private int selectedGuildId; private int guildPage; private int memberPage;
    /**
     * targetIndex indexes targets(), which leaves out the selected guild; -1 means no target, and
     * target() then returns null.
     */
    private int rankIndex; private int jobIndex; private int memberRankIndex=3; private int targetIndex;
    /**
     * mode is "read", "pick" or "form" and decides which panels refreshScreen hides.
     */
    private String mode="read"; private String query=""; private String code=""; private String name="";
    /**
     * Numeric inputs are kept as raw text and parsed only in intent(), so invalid text just
     * disables execution.
     */
    private String reputation="0"; private String property="0"; private String amount="";

    public GuildManagementHtmlScreen(GuildManagementSnapshot snapshot){this(snapshot,null);}
    public GuildManagementHtmlScreen(GuildManagementSnapshot snapshot,Transport transport){
        super("Gestion de Guilde","ui/screens/guild_management/guild_management.html");
        // Clamps the requested tab to 1..3, for example initialPage 0 gives 1 and 5 gives 3.
        this.snapshot=Objects.requireNonNull(snapshot);page=Math.max(1,Math.min(3,snapshot.initialPage()));
        selectedGuildId=snapshot.selectedGuildId();
        // Falls back to the first guild when the snapshot's selected id matches no guild.
        if(guild()==null&&!snapshot.guilds().isEmpty())selectedGuildId=snapshot.guilds().get(0).id();
        // Tab 3 works on the selected guild, so it is refused when there is none.
        if(page==3&&guild()==null)page=2;
        // Pre-fills the code field with the dossier's code padded to four digits, for example 42
        // becomes "0042".
        if(snapshot.player()!=null)code=String.format(Locale.ROOT,"%04d",snapshot.player().code());
        // Each tab opens on a default operation: INSPECT on 1, CREATE on 2, MEMBER_ADD on 3.
        operation=page==1?GuildOperation.INSPECT:page==2?GuildOperation.CREATE:GuildOperation.MEMBER_ADD;
        // With no transport supplied, sends through Fabric's ClientPlayNetworking on the
        // GUILD_MANAGEMENT_ACTION packet, and reports the channel as available only when that
        // packet can be sent.
        this.transport=transport==null?new Transport(){
            @Override public boolean available(){return field_22787!=null&&field_22787.method_1562()!=null&&ClientPlayNetworking.canSend(RenrenixPackets.GUILD_MANAGEMENT_ACTION);}
            @Override public void send(int npc,String action,int guild,int code,int number,String value){ClientPlayNetworking.send(RenrenixPackets.GUILD_MANAGEMENT_ACTION,GuildPayloads.management(npc,action,guild,code,number,value));}
        }:transport;
        status="Le registre de la guilde est ouvert. Choisissez un dossier.";
    }

    public int npcId(){return snapshot.npcId();}
    /**
     * Ignores snapshots for another NPC and cancels any open confirmation, because its text and
     * action were built from the old data.
     */
    public void acceptSnapshot(GuildManagementSnapshot updated){
        if(updated==null||updated.npcId()!=npcId())return;if(confirming())cancelConfirmation();
        // wasPending is read before request.snapshot() runs below. previousTarget is resolved
        // against the old snapshot so it can be found again by id.
        boolean wasPending=request.blocked();GuildManagementSnapshot.GuildEntry previousTarget=target();snapshot=updated;
        // When the selected guild is gone, takes the new snapshot's selection or else the first
        // guild, and returns to the first member page.
        if(guild()==null){selectedGuildId=updated.selectedGuildId();
            if(guild()==null&&!updated.guilds().isEmpty())selectedGuildId=updated.guilds().get(0).id();memberPage=0;
            if(page==3){page=2;mode="read";operation=GuildOperation.CREATE;}}
        if(page==3&&guild()==null){page=2;mode="read";operation=GuildOperation.CREATE;}
        // Once a pending INSPECT request is answered with a dossier, switches to tab 1 in read
        // mode so the result is visible.
        if(wasPending&&operation==GuildOperation.INSPECT&&updated.player()!=null){page=1;mode="read";}
        // The lists may have shrunk. For example, guildPage 2 with 5 guilds left gives min(2, 2 -
        // 1) = 1.
        guildPage=Math.min(guildPage,guildPages()-1);memberPage=GuildMemberPagination.clamp(memberPage,memberCount());
        // Finds the previous target again by id in the new list; if it is gone, targetIndex stays
        // -1.
        if(previousTarget!=null){List<GuildManagementSnapshot.GuildEntry>choices=targets();targetIndex=-1;for(int i=0;i<choices.size();i++)if(choices.get(i).id()==previousTarget.id()){targetIndex=i;break;}}
        request.snapshot();error=false;status="Registre actualisé. Consultez la réponse dans le chat pour connaître le résultat.";refresh();
    }

    @Override protected boolean channelAvailable(){return transport.available();}
    @Override protected void bindScreen(BindingContext context){
        // Defines every bound key up front with an empty value, so the template has all of them
        // before the first refresh fills them.
        for(String key:List.of("npc","access","dossier","selected","members","memberPage","listPage","operation","hint","rank","job","memberRank","target","execute"))context.define("guild."+key,"");
        context.define("guild.query",query);context.define("guild.code",code);context.define("guild.name",name);context.define("guild.reputation",reputation);
        context.define("guild.property",property);context.define("guild.amount",amount);
        for(int i=0;i<ROWS;i++){context.define("guild.row."+i+".title","");context.define("guild.row."+i+".meta","");}
    }
    /**
     * Writes the stored texts back into the input elements, so typed values survive a rebuild of
     * the DOM.
     */
    @Override protected void prepareScreen(){for(String k:List.of("query","code","name","reputation","property","amount"))setInputValue("guild-"+k,input(k));}
    private String input(String k){return switch(k){case"query"->query;case"code"->code;case"name"->name;case"reputation"->reputation;case"property"->property;default->amount;};}
    /**
     * Edits are dropped while a request is pending or a confirmation is open. A new query resets
     * the list to page 0 because the filtered result changes. Unknown ids return without
     * refreshing.
     */
    @Override protected void onDomInputChanged(UiElement e,String v){if(request.blocked()||confirming())return;switch(e.id()){case"guild-query"->{query=v;guildPage=0;}case"guild-code"->code=v;case"guild-name"->name=v;case"guild-reputation"->reputation=v;case"guild-property"->property=v;case"guild-amount"->amount=v;default->{return;}}refresh();}

    @Override protected void refreshScreen(){
        // The layout counts as compact at width ≤ 1000 or height ≤ 400, and then the ledger panel
        // is hidden outside read mode.
        boolean compact=authoredWidth()<=1000||authoredHeight()<=400;
        boolean form=mode.equals("form");boolean pick=mode.equals("pick");boolean locked=request.blocked();
        bindings().set("guild.npc","Chancellerie de Guilde");
        bindings().set("guild.access",safe(snapshot.accessLabel()));bindings().set("guild.dossier",dossier());
        bindings().set("guild.selected",selectedSummary());bindings().set("guild.members",members());
        bindings().set("guild.memberPage",(memberPage+1)+" / "+memberPages());
        bindings().set("guild.listPage",(guildPage+1)+" / "+guildPages());bindings().set("guild.operation",operation.label);
        bindings().set("guild.execute",operation==GuildOperation.INSPECT?"Consulter le dossier":"Vérifier la demande");
        bindings().set("guild.hint",hint());bindings().set("guild.rank",RANKS[rankIndex]);bindings().set("guild.job",JobType.staffName(job()));bindings().set("guild.memberRank",MEMBER_RANKS[memberRankIndex]);
        // With no target, shows whether other guilds exist at all; otherwise shows the guild's
        // name and registry number.
        GuildManagementSnapshot.GuildEntry target=target();bindings().set("guild.target",target==null?(targets().isEmpty()?"Aucune autre mini-guilde":"Choisissez une cible"):target.name()+" · "+guildNumber(target.id()));
        hidden("guild-ledger-panel",compact&&!mode.equals("read"));hidden("guild-operations-panel",mode.equals("read"));hidden("guild-operation-list",!pick);hidden("guild-form",!form);hidden("guild-execute",!form);
        // The tab-3 button is disabled while no guild is selected, which matches the check in
        // page().
        for(int i=1;i<=3;i++){selected("guild-page-"+i,page==i);hidden("guild-ledger-"+i,page!=i);}disabled("guild-page-3",guild()==null);
        selected("guild-mode-read",mode.equals("read"));selected("guild-mode-pick",!mode.equals("read"));
        // Only operations of the current tab are shown, and all of them are locked while a request
        // is pending.
        for(GuildOperation op:GuildOperation.values()){hidden("guild-op-"+op.action,op.page!=page);selected("guild-op-"+op.action,operation==op);disabled("guild-op-"+op.action,locked);}
        // Each form field is shown only when the current operation needs it.
        for(String f:List.of("code","name","reputation","property","amount","rank","job","memberRank","target"))hidden("guild-field-"+f,!operation.needs(f));
        for(String f:List.of("query","code","name","reputation","property","amount"))disabled("guild-"+f,locked);
        for(String f:List.of("rank","job","memberRank","target"))disabled("guild-cycle-"+f,locked||(f.equals("target")&&targets().isEmpty()));
        // intent() runs on every refresh, so the execute button is disabled as soon as any needed
        // field is invalid.
        disabled("guild-execute",locked||!channelAvailable()||intent()==null);setClass("guild-execute","astra-button--danger",operation.dangerous());
        List<GuildManagementSnapshot.GuildEntry>visible=filtered();
        // Fills each slot from the filtered list; for example guildPage 1 and slot 2 show entry 6.
        // Slots past the end are hidden, and the empty notice appears only when no guild matches.
        for(int i=0;i<ROWS;i++){int at=guildPage*ROWS+i;boolean present=at<visible.size();hidden("guild-row-"+i,!present);if(present){GuildManagementSnapshot.GuildEntry g=visible.get(at);bindings().set("guild.row."+i+".title",g.name());bindings().set("guild.row."+i+".meta",guildNumber(g.id())+" · "+g.members().size()+" membres · Chef "+String.format(Locale.ROOT,"%04d",g.leaderCode()));}}hidden("guild-list-empty",!visible.isEmpty());
        disabled("guild-list-previous",guildPage<=0);disabled("guild-list-next",guildPage+1>=guildPages());disabled("guild-members-previous",memberPage<=0);disabled("guild-members-next",memberPage+1>=memberPages());
    }

    /**
     * An unusable data-page value (a null result for the range 1..3) is ignored, and so is tab 3
     * without a selected guild. Changing tab resets to read mode and to that tab's default
     * operation.
     */
    @UIAction("guild.page") private void page(UiActionContext c){Integer p=GuildPayloads.integer(attr(c,"data-page"),1,3);if(p==null||(p==3&&guild()==null))return;page=p;mode="read";operation=page==1?GuildOperation.INSPECT:page==2?GuildOperation.CREATE:GuildOperation.MEMBER_ADD;refresh();}
    /**
     * Any value other than "read" switches to pick mode.
     */
    @UIAction("guild.mode") private void mode(UiActionContext c){mode=attr(c,"data-mode").equals("read")?"read":"pick";refresh();}
    /**
     * Operations from another tab are rejected, so the operation always belongs to the current
     * tab.
     */
    @UIAction("guild.operation") private void operation(UiActionContext c){if(request.blocked())return;GuildOperation o=GuildOperation.byAction(attr(c,"data-operation"));if(o==null||o.page!=page)return;operation=o;mode="form";refresh();focus("guild-form");}
    @UIAction("guild.cycle") private void cycle(UiActionContext c){
        if(request.blocked())return;String f=attr(c,"data-field");
        // Each field wraps around with modulo. For target, Math.max(1, …) avoids division by zero
        // when there are no targets. From -1 the next value is 0, and with 3 targets index 2 goes
        // back to 0.
        switch(f){case"rank"->rankIndex=(rankIndex+1)%RANKS.length;case"job"->jobIndex=(jobIndex+1)%JobType.GUILD_RESCUE_JOB_IDS.size();case"memberRank"->memberRankIndex=(memberRankIndex+1)%MEMBER_RANKS.length;case"target"->targetIndex=(targetIndex+1)%Math.max(1,targets().size());default->{return;}}refresh();}
    /**
     * Moves one list page and keeps the result within 0..guildPages()-1.
     */
    @UIAction("guild.list.page") private void listPage(UiActionContext c){int d=attr(c,"data-direction").equals("previous")?-1:1;guildPage=Math.max(0,Math.min(guildPage+d,guildPages()-1));refresh();}
    @UIAction("guild.member.page") private void memberPage(UiActionContext c){int d=attr(c,"data-direction").equals("previous")?-1:1;memberPage=GuildMemberPagination.clamp(memberPage+d,memberCount());refresh();}
    /**
     * Maps the clicked slot to an index in the filtered list, ignoring empty slots. Selecting a
     * guild opens tab 3 on MEMBER_ADD with the first member page and the first target.
     */
    @UIAction("guild.select") private void select(UiActionContext c){Integer slot=GuildPayloads.integer(attr(c,"data-slot"),0,ROWS-1);if(slot==null)return;int i=guildPage*ROWS+slot;if(i>=filtered().size())return;selectedGuildId=filtered().get(i).id();memberPage=0;targetIndex=0;page=3;mode="read";operation=GuildOperation.MEMBER_ADD;refresh();}
    /**
     * maySend() is checked again inside the Runnable because a confirmation can be accepted after
     * the state has changed. INSPECT is sent at once; every other operation goes through
     * confirm().
     */
    @UIAction("guild.execute") private void execute(){if(!maySend())return;Intent i=intent();if(i==null){error=true;status="Vérifiez les champs de cette opération.";refresh();return;}Runnable send=()->{if(!maySend())return;transmit(()->transport.send(npcId(),i.action,i.guild,i.code,i.number,i.value));};if(operation==GuildOperation.INSPECT)send.run();else confirm(operation.label,confirmation(i),send);}

    /**
     * Returns null for any invalid input, which also disables the execute button. HOLD is accepted
     * only for the loaded dossier's own code when that dossier can be put on hold. Reputation must
     * be in -100..100.
     */
    private Intent intent(){if(operation.page==3&&guild()==null)return null;Integer cible=operation.targetCode(code);if(cible==null)return null;if(operation==GuildOperation.HOLD&&(snapshot.player()==null||snapshot.player().code()!=cible||!snapshot.player().canPutOnHold()))return null;int number=0;String text="";if(operation.needs("reputation")){Integer v=GuildPayloads.integer(reputation,-100,100);if(v==null)return null;number=v;}
        // Property must be 0 or more; 0 is described in the hint as removing the current link.
        if(operation.needs("property")){Integer v=GuildPayloads.integer(property,0,Integer.MAX_VALUE);if(v==null)return null;number=v;}
        // Amount must be at least 1.
        if(operation.needs("amount")){Integer v=GuildPayloads.integer(amount,1,Integer.MAX_VALUE);if(v==null)return null;number=v;}
        // The target sends its guild id as the number. The name is stripped and must be 1 to 64
        // characters.
        if(operation.needs("target")){if(target()==null)return null;number=target().id();}if(operation.needs("name")){text=name.strip();if(text.isBlank()||text.length()>64)return null;}
        // The guild id is sent only for tab-3 operations and is 0 otherwise. DELETE always sends
        // the fixed word "CONFIRMER" as its text.
        if(operation.needs("rank"))text=RANKS[rankIndex];if(operation.needs("job"))text=job();if(operation.needs("memberRank"))text=MEMBER_RANKS[memberRankIndex];if(operation==GuildOperation.DELETE)text="CONFIRMER";return new Intent(operation.action,operation.page==3?selectedGuildId:0,cible,number,text);}
    /**
     * Adds a guild line and a code line only when those values are above 0. The "Choix" line is
     * left out for the fixed DELETE word, and job ids are shown by their staff names.
     */
    private String confirmation(Intent i){return (i.guild>0?"Mini-guilde : "+guild().name()+" ("+guildNumber(i.guild)+")\n":"")+(i.code>0?"Code : "+String.format(Locale.ROOT,"%04d",i.code)+"\n":"")+(operation.needs("target")?"Cible : "+target().name()+" ("+guildNumber(i.number)+")\n":operation.needs("amount")||operation.needs("reputation")||operation.needs("property")?"Valeur : "+i.number+"\n":"")+(!i.value.isBlank()&&!i.value.equals("CONFIRMER")?"Choix : "+(operation.needs("job")?JobType.staffName(i.value):i.value)+"\n":"")+"\n"+hint()+"\n\nLa demande reste soumise à vos droits. Consultez la réponse dans le chat pour connaître le résultat.";}
    private String hint(){return switch(operation){case INSPECT->"Consulte le dossier et vérifie l’éligibilité du membre. Cette consultation est consignée.";case HOLD->"Disponible uniquement pour le code du dossier reçu, éligible à un examen qui n’est pas déjà en attente.";case TREE->"Réinitialise les choix de l’arbre de compétences du personnage ciblé selon les règles existantes.";case RECONVERT->"Change le métier et applique les règles de reconversion de la progression.";case DELETE->"Supprime la mini-guilde, sa banque et ses relations. Cette opération est définitive.";case WITHDRAW->"Le service bancaire contrôle le solde, les pièces et l’inventaire. Le montant réellement remis peut être limité.";case PROPERTY->"Identifiant de propriété à lier ; 0 demande la suppression du lien actuel.";case PLAYER_REPUTATION,GUILD_REPUTATION->"Nouvelle valeur de réputation, de −100 à +100. Cette valeur remplace la réputation actuelle.";case CARD->"La création initiale utilise le métier choisi. Une plaquette existante est remplacée selon l’identité et les conditions d’attribution.";default->"Votre fonction, votre présence au guichet et la cible doivent autoriser cette opération.";};}

    private String dossier(){var p=snapshot.player();if(p==null)return "Aucun dossier reçu. Ouvrez Opérations puis Consulter le dossier pour saisir un code.";return p.rpName()+" · "+String.format(Locale.ROOT,"%04d",p.code())+"\nMétier : "+p.job()+"\nRang : "+p.rank()+"\nRéputation : "+p.reputation()+" / "+p.requiredReputation()+"\nQuêtes validées : "+p.validatedQuests()+" / "+p.requiredQuests()+"\nÉligibilité : "+(p.eligible()?"conditions remplies":"conditions non remplies")+"\nExamen : "+p.reviewLabel()+"\nRang visé : "+(safe(p.targetRank()).isBlank()?"aucun":p.targetRank());}
    private String selectedSummary(){GuildManagementSnapshot.GuildEntry g=guild();return g==null?"Aucune mini-guilde sélectionnée.":g.name()+" · "+guildNumber(g.id())+"\nChef : "+String.format(Locale.ROOT,"%04d",g.leaderCode())+"\nRéputation : "+g.reputation()+"\nPropriété : "+g.propertyLabel()+"\nBanque : "+g.bankBalance()+" valeurs astrakaniennes\n\n"+safe(g.diplomacy());}
    private String members(){GuildManagementSnapshot.GuildEntry g=guild();if(g==null||g.members().isEmpty())return "Aucun membre dans le registre reçu.";return GuildMemberPagination.visible(g.members(),memberPage).stream().map(m->String.format(Locale.ROOT,"%04d",m.code())+" · "+m.displayName()+"\n"+m.rank()).collect(Collectors.joining("\n\n"));}
    /**
     * Rebuilds the number index from all guild ids in the snapshot, not the filtered list, so a
     * guild's number does not change while filtering.
     */
    private String guildNumber(int stableId){return ManagementNumbers.index(snapshot.guilds().stream().map(GuildManagementSnapshot.GuildEntry::id).toList()).label(stableId);}
    private GuildManagementSnapshot.GuildEntry guild(){return snapshot.guilds().stream().filter(g->g.id()==selectedGuildId).findFirst().orElse(null);}    
    /**
     * The query is matched, ignoring case, against the name, the registry number and the unpadded
     * leader code. For example, "12" matches leader 0012 but "0012" does not.
     */
    private List<GuildManagementSnapshot.GuildEntry> filtered(){String q=query.strip().toLowerCase(Locale.ROOT);return snapshot.guilds().stream().filter(g->q.isBlank()||(g.name()+" "+guildNumber(g.id())+" "+g.leaderCode()).toLowerCase(Locale.ROOT).contains(q)).toList();}
    /**
     * Lists every guild except the selected one; target cycling indexes this list.
     */
    private List<GuildManagementSnapshot.GuildEntry> targets(){return snapshot.guilds().stream().filter(g->g.id()!=selectedGuildId).toList();}
    private GuildManagementSnapshot.GuildEntry target(){List<GuildManagementSnapshot.GuildEntry>t=targets();return targetIndex>=0&&targetIndex<t.size()?t.get(targetIndex):null;}    
    /**
     * Rounds up with at least one page; for example 5 guilds give (5 + 3) / 4 = 2 pages, and 0
     * guilds give 1.
     */
    private int guildPages(){return Math.max(1,(filtered().size()+ROWS-1)/ROWS);}    
    private int memberCount(){return guild()==null?0:guild().members().size();}
    private int memberPages(){return GuildMemberPagination.pageCount(memberCount());}
    private String job(){return JobType.GUILD_RESCUE_JOB_IDS.get(jobIndex);}    
    /**
     * Returns "" when there is no source element, so the callers' checks fall back to their
     * default branches.
     */
    private static String attr(UiActionContext c,String name){return c.sourceElement().map(e->e.attribute(name)).orElse("");}    
    /**
     * Sets the mode from the element id: list and ledger ids give read, operation buttons give
     * pick, and form inputs, cycle buttons and execute give form.
     */
    @Override protected void resized(String id){if(id.equals("guild-query")||id.startsWith("guild-row")||id.equals("guild-ledger"))mode="read";else if(id.startsWith("guild-op-"))mode="pick";else if(id.equals("guild-form")||List.of("guild-code","guild-name","guild-reputation","guild-property","guild-amount","guild-execute").contains(id)||id.startsWith("guild-cycle-"))mode="form";}    

    /**
     * Sends one management action; the constructor provides a network-backed version when none is
     * supplied.
     */
    public interface Transport{boolean available();void send(int npc,String action,int guild,int code,int number,String text);}    
    /**
     * One validated request, holding exactly the values passed to Transport.send.
     */
    private record Intent(String action,int guild,int code,int number,String value){}    
}
