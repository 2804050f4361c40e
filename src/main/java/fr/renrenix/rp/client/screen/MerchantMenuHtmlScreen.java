/*
 * Shows a merchant's offers as an HTML commerce screen with two tabs: goods the merchant sells and
 * goods it buys back. Archer merchants also get a category filter. Offers are paged four at a
 * time, and the player can inspect one offer and confirm a trade. The constructor fixes the offer
 * list and the starting tab, and bindScreen defines every binding key with blank defaults.
 * prepareScreen applies role styling. Most actions change tab, page, category, selection or detail
 * state and then call refresh, which rewrites all bindings and control states from that state. A
 * confirmed trade sends a "trade" packet carrying the offer id through the transport and closes
 * the screen.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.jobs.archer.ArcherWeaponResolver;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.npc.NpcMerchantKind;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2540;

/** HTML commerce interface adapted to the current server merchant snapshot. */
public final class MerchantMenuHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Page size, which is also the number of offer slots defined in bindScreen and rewritten in
     * refresh, and the exclusive upper bound for data-slot values accepted by sourceSlot.
     */
    private static final int OFFERS_PER_PAGE = 4;

    /**
     * Fixed at construction: role and reputation pass through safe, and offers are an immutable
     * List.copyOf copy, or empty when null is given.
     */
    private final String importantName; private final String npcRole; private final String reputationLine; private final List<MerchantSnapshot.TradeEntry> offers;
    /**
     * Mutable view state: tab is "sell" or "buy" and is compared with each offer's mode; page is
     * zero-based and clamped by refresh; selectedOfferId is an offer id, with -1 meaning none;
     * categoryIndex indexes ARCHER_CATEGORIES.
     */
    private String tab="sell"; private int page; private int selectedOfferId=-1; private boolean detailView; private int categoryIndex;
    /**
     * Category keys compared with each offer's metadata category for the archer role; index 0, the
     * empty key, means no filter, and changeCategory wraps around the nine entries.
     */
    private static final List<String> ARCHER_CATEGORIES = List.of("","light_bow","heavy_bow","long_bow","crossbow","arrows","bolts","accessories","ranged");
    /**
     * Sends packets and reports channel availability; the shorter constructor supplies
     * CommercePacketTransport.NETWORK, and another transport can be passed in instead.
     */
    private final CommercePacketTransport transport;

    public MerchantMenuHtmlScreen(String npcName,String npcRole,String reputationLine,List<MerchantSnapshot.TradeEntry> offers){ this(npcName,npcRole,reputationLine,offers,CommercePacketTransport.NETWORK); }

    /**
     * The title is the trimmed NPC name when it is not blank, otherwise panelTitle of the role.
     * The tab starts on "buy" only when no offer has mode "sell" and at least one has "buy", so a
     * buyback-only merchant opens on its offers, while an empty list keeps "sell". A null
     * transport throws.
     */
    public MerchantMenuHtmlScreen(String npcName,String npcRole,String reputationLine,List<MerchantSnapshot.TradeEntry> offers,CommercePacketTransport transport){super("Commerce","ui/screens/economy/merchant.html"); this.transport=Objects.requireNonNull(transport); this.npcRole=safe(npcRole); importantName=npcName!=null && !npcName.isBlank()?npcName.trim():panelTitle(this.npcRole); this.reputationLine=safe(reputationLine); this.offers=offers==null?List.of():List.copyOf(offers); if(this.offers.stream().noneMatch(offer->"sell".equals(offer.mode())) && this.offers.stream().anyMatch(offer->"buy".equals(offer.mode()))) tab="buy";}

    /**
     * Gives every key the template reads a placeholder before the first refresh: page "1 / 1",
     * action "ACHETER", empty icons, and name, amount, price, context and icon for each slot
     * through path. refresh only sets these keys afterwards.
     */
    @Override protected void bindScreen(BindingContext bindings){ bindings.define("merchant.name",importantName); bindings.define("merchant.inspect","Détails"); bindings.define("merchant.role",displayRole(npcRole)); NpcMerchantKind merchant=NpcMerchantKind.forRole(npcRole); bindings.define("merchant.speciality",merchant==null?"":merchant.speciality()); bindings.define("merchant.category","Toutes catégories"); bindings.define("merchant.reputation",reputationLine); bindings.define("merchant.page","1 / 1"); bindings.define("merchant.empty",""); bindings.define("merchant.selected.name",""); bindings.define("merchant.selected.amount",""); bindings.define("merchant.selected.price",""); bindings.define("merchant.selected.context",""); bindings.define("merchant.selected.description",""); bindings.define("merchant.selected.conditions",""); bindings.define("merchant.selected.action","ACHETER"); bindings.define("merchant.selected.icon",class_1799.field_8037); for(int slot=0;slot<OFFERS_PER_PAGE;slot++){ bindings.define(path(slot,"name"),""); bindings.define(path(slot,"amount"),""); bindings.define(path(slot,"price"),""); bindings.define(path(slot,"context"),""); bindings.define(path(slot,"icon"),class_1799.field_8037);}}

    /**
     * Role values toggle shell classes. The category pager shows only for archer, the speciality
     * only when NpcMerchantKind knows the role, and reputation only when non-blank. The screen
     * then renders without pager focus and focuses the current tab.
     */
    @Override protected void prepareScreen(){ setClass("merchant-shell","is-buyback","acheteur".equals(npcRole)); setClass("merchant-shell","is-magic","magie".equals(npcRole)); setClass("merchant-shell","is-tavern","auberge".equals(npcRole)); setClass("merchant-shell","is-alchemist","alchimiste".equals(npcRole)); setClass("merchant-shell","is-farmer","fermier".equals(npcRole)); setClass("merchant-shell","is-archer","archer".equals(npcRole)); hidden("merchant-categories",!"archer".equals(npcRole)); hidden("merchant-speciality",NpcMerchantKind.forRole(npcRole)==null); hidden("merchant-reputation",reputationLine.isBlank()); refresh(false); focus("merchant-tab-"+tab);}
    /**
     * refresh reads channelAvailable to disable the trade button when the transport cannot send
     * MERCHANT_ACTION.
     */
    @Override protected void refreshScreen(){refresh(false);} @Override protected boolean channelAvailable(){return transport.available(RenrenixPackets.MERCHANT_ACTION);}
    /**
     * When the authored width is 700 or less and focus is on an offer, this leaves detail view so
     * the catalogue returns; no refresh is called here.
     */
    @Override protected void resized(String focusId){ if(authoredWidth()<=700.0 && focusId.startsWith("merchant-offer-")) detailView=false; }

    /**
     * Ignored while a confirmation is open. Focus follows the new view: the inspector when opening
     * details, the catalogue when returning.
     */
    @UIAction("merchant.inspect") private void inspect(){ if(confirming()) return; detailView=!detailView; refresh(); focus(detailView?"merchant-inspector-selection":"merchant-catalogue"); }
    @UIAction("merchant.tab.sell") private void showMerchantSales(){ selectTab("sell"); }
    @UIAction("merchant.tab.buy") private void showMerchantPurchases(){ selectTab("buy"); }
    @UIAction("merchant.category.previous") private void previousCategory(){ changeCategory(-1); }
    @UIAction("merchant.category.next") private void nextCategory(){ changeCategory(1); }
    /**
     * floorMod wraps both ways: from index 0 with -1 over nine entries gives 8 ("ranged"), and
     * from 8 with +1 gives 0. Page, selection and detail view reset because the filtered list
     * changes.
     */
    private void changeCategory(int delta){ if(request.blocked()||confirming()) return; categoryIndex=Math.floorMod(categoryIndex+delta,ARCHER_CATEGORIES.size()); page=0; selectedOfferId=-1; detailView=false; refresh(false); }
    /**
     * data-slot indexes the current page, so the id comes from pageOffers, and a slot past the
     * page's size is ignored (slot 3 on a last page of two offers, for example). On narrow layouts
     * focus moves to the inspector.
     */
    @UIAction("merchant.offer.select") private void selectOffer(UiActionContext context){ if(request.blocked()||confirming()) return; int slot=sourceSlot(context,OFFERS_PER_PAGE); List<MerchantSnapshot.TradeEntry> visible=pageOffers(); if(slot<0||slot>=visible.size()) return; selectedOfferId=visible.get(slot).id(); detailView=true; refresh(false); focus(authoredWidth()<=700.0?"merchant-inspector-selection":"merchant-offer-"+slot); }
    /**
     * Clearing the selection lets ensureSelection pick the first offer of the new page;
     * refresh(true) then focuses a pager button.
     */
    @UIAction("merchant.previous") private void previousPage(){ if(request.blocked()||confirming()||page<=0) return; page--; selectedOfferId=-1; refresh(true); }
    @UIAction("merchant.next") private void nextPage(){ if(request.blocked()||confirming()||page+1>=pageCount()) return; page++; selectedOfferId=-1; refresh(true); }

    /**
     * Acts only when sending is possible and the selected offer is allowed. The title is worded
     * from the player's side, so the buy tab reads as a sale. The packet is written only in the
     * confirm callback, wrapped in transmit, and the screen closes right after sending.
     */
    @UIAction("merchant.trade") private void tradeSelectedOffer(){ Optional<MerchantSnapshot.TradeEntry> selected=selectedOffer(); if(!maySend()||selected.isEmpty()||!selected.get().metadata().allowed()) return; MerchantSnapshot.TradeEntry offer=selected.get(); confirm("buy".equals(tab)?"Confirmer la vente":"Confirmer l'achat", offer.displayName()+"\n"+offer.itemAmount()+" exemplaire(s) · "+offer.price()+"\n"+modeText(offer.mode())+"\n"+offer.metadata().conditions()+"\nLe marchand vérifiera votre sac et le paiement.",()->transmit(()->{sendTrade(offer.id()); dismissWithoutSound();})); }
    /**
     * Closing is ignored while a confirmation is showing.
     */
    @UIAction("merchant.close") private void closeMerchant(){ if(!confirming()) dismissWithoutSound(); }
    /**
     * Page, selection and detail view reset because the old tab's pages and ids do not apply to
     * the new tab.
     */
    private void selectTab(String nextTab){ if(request.blocked()||confirming()) return; tab=nextTab; detailView=false; page=0; selectedOfferId=-1; refresh(false); focus("merchant-tab-"+nextTab); }

    /**
     * Order matters. The page is clamped first: nine offers give three pages, so page 5 becomes 2,
     * and no offers give one page, so page becomes 0. ensureSelection then picks from that clamped
     * page, and the slots and inspector are filled from the same page. Unused slots are hidden and
     * cleared so old text does not remain. The trade button is disabled when nothing is selected,
     * the offer is not allowed, a request is blocked, a confirmation is open or the channel is
     * unavailable. With focusPager, focus goes to next if another page follows, otherwise to
     * previous.
     */
    private void refresh(boolean focusPager){ page=Math.max(0,Math.min(page,pageCount()-1)); setClass("merchant-shell","detail-view",detailView); bindings().set("merchant.inspect",detailView?"Retour":"Détails"); ensureSelection(); boolean sales="sell".equals(tab); markSelected("merchant-tab-sell",sales); markSelected("merchant-tab-buy",!sales); bindings().set("merchant.page",(page+1)+" / "+pageCount()); bindings().set("merchant.empty",emptyMessage()); bindings().set("merchant.category",categoryIndex==0?"Toutes catégories":ArcherWeaponResolver.categoryLabel(ARCHER_CATEGORIES.get(categoryIndex))); List<MerchantSnapshot.TradeEntry> pageOffers=pageOffers(); for(int slot=0;slot<OFFERS_PER_PAGE;slot++){ boolean present=slot<pageOffers.size(); hidden("merchant-offer-"+slot,!present); if(!present){clearOffer(slot);continue;} MerchantSnapshot.TradeEntry offer=pageOffers.get(slot); bindings().set(path(slot,"name"),offer.displayName()); bindings().set(path(slot,"amount"),offer.itemAmount()+"×"); bindings().set(path(slot,"price"),offer.price()); bindings().set(path(slot,"context"),offer.metadata().category().isBlank()?"":ArcherWeaponResolver.categoryLabel(offer.metadata().category())); bindings().set(path(slot,"icon"),offer.icon().method_7972()); markSelected("merchant-offer-"+slot,offer.id()==selectedOfferId); } boolean empty=pageOffers.isEmpty(); hidden("merchant-empty",!empty); Optional<MerchantSnapshot.TradeEntry> selected=selectedOffer(); hidden("merchant-inspector-empty",selected.isPresent()); hidden("merchant-inspector-selection",selected.isEmpty()); if(selected.isPresent()){ MerchantSnapshot.TradeEntry offer=selected.get(); bindings().set("merchant.selected.name",offer.displayName()); bindings().set("merchant.selected.amount",offer.itemAmount()+" exemplaire"+(offer.itemAmount()>1?"s":"")); bindings().set("merchant.selected.price",offer.price()); bindings().set("merchant.selected.context",modeText(offer.mode())+(offer.metadata().category().isBlank()?"":" · "+ArcherWeaponResolver.categoryLabel(offer.metadata().category()))); bindings().set("merchant.selected.description",offer.metadata().description()); bindings().set("merchant.selected.conditions",offer.metadata().conditions()); bindings().set("merchant.selected.action",actionLabel(tab)); bindings().set("merchant.selected.icon",offer.icon().method_7972()); } else { bindings().set("merchant.selected.name",""); bindings().set("merchant.selected.amount",""); bindings().set("merchant.selected.price",""); bindings().set("merchant.selected.context",""); bindings().set("merchant.selected.description",""); bindings().set("merchant.selected.conditions",""); bindings().set("merchant.selected.icon",class_1799.field_8037);} disabled("merchant-previous",page==0||confirming()); disabled("merchant-next",page+1>=pageCount()||confirming()); disabled("merchant-trade",selected.isEmpty()||selected.map(o->!o.metadata().allowed()).orElse(false)||request.blocked()||confirming()||!channelAvailable()); if(focusPager) focus(page+1<pageCount()?"merchant-next":"merchant-previous"); }

    /**
     * Blanks one slot's bindings and removes its selected mark.
     */
    private void clearOffer(int slot){ bindings().set(path(slot,"name"),""); bindings().set(path(slot,"amount"),""); bindings().set(path(slot,"price"),""); bindings().set(path(slot,"context"),""); bindings().set(path(slot,"icon"),class_1799.field_8037); markSelected("merchant-offer-"+slot,false); }
    /**
     * Keeps an offer selected whenever the page has any. If the selected id is not on the current
     * page, the page's first offer takes its place, and an empty page gives -1. The -1 set by
     * paging therefore ends up as the new page's first offer.
     */
    private void ensureSelection(){ List<MerchantSnapshot.TradeEntry> current=pageOffers(); if(current.stream().noneMatch(offer->offer.id()==selectedOfferId)) selectedOfferId=current.isEmpty()?-1:current.get(0).id(); }
    /**
     * Searches only the current page, so an id left over from another page or tab yields empty.
     */
    private Optional<MerchantSnapshot.TradeEntry> selectedOffer(){return pageOffers().stream().filter(offer->offer.id()==selectedOfferId).findFirst();}
    /**
     * Filters by tab mode. The category test applies only to the archer role with a non-zero
     * index, and it compares the key with the offer's metadata category exactly.
     */
    private List<MerchantSnapshot.TradeEntry> visibleOffers(){return offers.stream().filter(offer->tab.equals(offer.mode())).filter(offer->!"archer".equals(npcRole)||categoryIndex==0||ARCHER_CATEGORIES.get(categoryIndex).equals(offer.metadata().category())).toList();}
    /**
     * start and end are capped at the list size, so a page past the end yields an empty sublist
     * instead of throwing; with six visible offers, page 1 covers indices 4 to 6.
     */
    private List<MerchantSnapshot.TradeEntry> pageOffers(){List<MerchantSnapshot.TradeEntry> visible=visibleOffers(); int start=Math.min(visible.size(),page*OFFERS_PER_PAGE); int end=Math.min(visible.size(),start+OFFERS_PER_PAGE); return visible.subList(start,end);}
    /**
     * Ceiling division with a minimum of one: 0 offers give 1 page, 4 give 1, and 5 give 2.
     */
    private int pageCount(){return Math.max(1,(visibleOffers().size()+OFFERS_PER_PAGE-1)/OFFERS_PER_PAGE);}
    /**
     * The archer bolts category gets its own explanation; otherwise the message depends on the
     * tab.
     */
    private String emptyMessage(){ if("archer".equals(npcRole) && ARCHER_CATEGORIES.get(categoryIndex).equals("bolts")) return "Les arbalètes vanilla utilisent des flèches, disponibles dans Flèches. Les carreaux propres aux mods peuvent être ajoutés au catalogue par configuration."; return "buy".equals(tab)?"Aucune reprise n'est proposée pour le moment.":"Aucune marchandise n'est proposée pour le moment."; }
    /**
     * The payload is the action string "trade" followed by the offer id as an int, and nothing
     * else about the offer.
     */
    private void sendTrade(int offerId){ class_2540 buf=new class_2540(Unpooled.buffer()); buf.method_10814("trade"); buf.writeInt(offerId); transport.send(RenrenixPackets.MERCHANT_ACTION,buf); }
    /**
     * Does nothing when field_22787 is null.
     */
    private void dismissWithoutSound(){ if(field_22787!=null) field_22787.method_1507(null); }
    /**
     * Keeps the is-selected class and the aria-selected attribute in step, then invalidates styles
     * so the class change is restyled.
     */
    private void markSelected(String id,boolean selected){ setClass(id,"is-selected",selected); element(id).ifPresent(element->element.setAttribute("aria-selected",Boolean.toString(selected))); invalidateStyles(); }
    /**
     * A missing element or attribute becomes "", which fails to parse. Parse failures and values
     * outside 0 to limit-1 both return -1, which callers treat as no slot.
     */
    private static int sourceSlot(UiActionContext context,int limit){String value=context.sourceElement().map(element->element.attribute("data-slot")).orElse(""); try{int slot=Integer.parseInt(value); return slot>=0&&slot<limit?slot:-1;}catch(NumberFormatException ignored){return -1;}}
    /**
     * Slot 2 with "name" gives "merchant.offer.2.name".
     */
    private static String path(int slot,String field){return "merchant.offer."+slot+"."+field;}
    /**
     * A null role is treated as empty and falls to "Commerce". The alchimiste, fermier and archer
     * labels come from NpcMerchantKind.forRole.
     */
    private static String displayRole(String role){return switch(role==null?"":role){case "vendeur" -> "Marchand"; case "acheteur" -> "Comptoir de reprise"; case "auberge" -> "Auberge"; case "magie" -> "Échoppe de magie"; case "alchimiste","fermier","archer" -> NpcMerchantKind.forRole(role).label(); default -> "Commerce";};}
    /**
     * Uses the NpcMerchantKind title when one exists, then a fixed title for magie, otherwise the
     * generic stall title.
     */
    private static String panelTitle(String role){NpcMerchantKind merchant=NpcMerchantKind.forRole(role); if(merchant!=null) return merchant.title(); return "magie".equals(role)?"ÉCHOPPE DE MAGIE":"ÉTAL D’RENRENIX";}
    /**
     * Any mode other than "buy" is described as sold by the stall.
     */
    private static String modeText(String mode){return "buy".equals(mode)?"Repris par l’étal":"Vendu par l’étal";}
    /**
     * Worded for the player: on the buy tab the merchant takes goods back, so the player's action
     * is "VENDRE".
     */
    private static String actionLabel(String mode){return "buy".equals(mode)?"VENDRE":"ACHETER";}
}
