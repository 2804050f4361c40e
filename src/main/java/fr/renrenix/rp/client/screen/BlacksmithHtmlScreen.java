/*
 * Shows a server-driven craftsman counter that switches between a paged trade catalogue with sell,
 * buy and repair tabs and an equipment view for acquiring an outfit, a job item and an optional
 * secondary item. Each server snapshot replaces local state through accept, which takes only
 * updates for the same npc that answer the current nonce. refreshScreen then pushes the snapshot
 * into bindings and element states, handing off to refreshOutfit whenever an outfit is present. UI
 * actions either change local selection (tab, page, offer, equipment step) or, after a
 * confirmation, send a named action with the snapshot's nonce through the Transport, leaving every
 * mutation to the server.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.jobs.forge.BlacksmithSnapshot;
import fr.renrenix.rp.network.BlacksmithPackets;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1799;
import net.minecraft.class_2540;

/** Forgeron et alchimiste authoritative HTML catalogue; mutations stay on the server. */
public final class BlacksmithHtmlScreen extends RenrenixWorkflowScreen {
	/**
	 * Sending goes through this interface so the second constructor can take another channel:
	 * available gates every send, and send carries the current nonce, an action name and an offer
	 * id (0 when no offer applies).
	 */
	public interface Transport { boolean available(); void send(UUID nonce, String action, int offerId); }
	public static final Transport NETWORK = new Transport() {
		@Override public boolean available() { return ClientPlayNetworking.canSend(BlacksmithPackets.ACTION); }
		@Override public void send(UUID nonce, String action, int offerId) {
			// The payload holds the nonce, then the action string passed to method_10788 with 16,
			// then the offer id as an int, so the receiving side must read them in that order.
			class_2540 payload = PacketByteBufs.create();
			payload.method_10797(nonce);
			payload.method_10788(action, 16);
			payload.writeInt(offerId);
			ClientPlayNetworking.send(BlacksmithPackets.ACTION, payload);
		}
	};

	/**
	 * Used as the offer slot count per page and as the outfit piece slot count; bindScreen,
	 * refreshScreen and refreshOutfit all loop to it, so the template needs matching slot ids 0 to
	 * 3.
	 */
	private static final int PAGE_SIZE = 4;
	/**
	 * Replaced by each accepted update; its nonce goes out with every action and must match the
	 * responseTo of the next update.
	 */
	private BlacksmithSnapshot snapshot;
	private final Transport transport;
	/**
	 * Holds "sell", "buy" or "repair" and is compared directly with Offer.mode() when filtering
	 * the catalogue.
	 */
	private String tab = "sell";
	/**
	 * When neither this nor secondarySelected is set the equipment view shows the full outfit; the
	 * selection code never leaves both true.
	 */
	private boolean weaponSelected;
	private boolean secondarySelected;
	private int page;
	/**
	 * Offer id, not slot index, with -1 for none; refreshScreen keeps it only while that offer is
	 * on the visible page.
	 */
	private int selectedId = -1;
	/**
	 * Set once when the screen closes, after which accept rejects every update.
	 */
	private boolean closed;

	public BlacksmithHtmlScreen(BlacksmithSnapshot snapshot) { this(snapshot, NETWORK); }
	public BlacksmithHtmlScreen(BlacksmithSnapshot snapshot, Transport transport) {
		super("L’atelier d’équipement", "ui/screens/blacksmith/blacksmith.html");
		this.snapshot = Objects.requireNonNull(snapshot);
		this.transport = Objects.requireNonNull(transport);
		// A counter with no offers at all that is not an alchemy counter opens on repair, since
		// its catalogue tabs would be empty.
		if (snapshot.offers().isEmpty() && !snapshot.alchemyCounter()) tab = "repair";
		status = snapshot.message();
		error = snapshot.error();
		selectOutstandingEquipment();
	}
	public int npcId() { return snapshot.npcId(); }
	public boolean accept(BlacksmithSnapshot update) {
		// Rejects updates for another npc or that answer an older nonce; for example, if the
		// current nonce is N1 and the update responds to N0, it returns false and nothing changes.
		if (closed || update.npcId() != snapshot.npcId() || !update.responseTo().equals(snapshot.nonce())) return false;
		boolean leavingOutfit = snapshot.outfit() != null && update.outfit() == null;
		snapshot = update; request.snapshot(); status = update.message(); error = update.error();
		// Closes by itself when the update carries the INITIAL nonce and either the screen only
		// hands out initial equipment, or an error-free alchemy counter reports the outfit, the
		// item and any configured secondary as acquired.
		if (terminal() && (snapshot.initialEquipmentOnly()
				|| (snapshot.alchemyCounter() && !snapshot.error()
				&& snapshot.outfit() != null
				&& snapshot.outfit().acquired() && snapshot.outfit().weaponAcquired()
				&& (!snapshot.outfit().secondaryConfigured() || snapshot.outfit().secondaryAcquired())))) {
			method_25419(); return true;
		}
		selectOutstandingEquipment();
		// On leaving the equipment view the catalogue restarts like the constructor chooses:
		// repair when nothing is offered outside alchemy, otherwise sell, with page and selection
		// cleared.
		if (leavingOutfit) { tab = update.offers().isEmpty() && !update.alchemyCounter() ? "repair" : "sell"; page = 0; selectedId = -1; }
		refresh();
		// Focus moves only after refresh so the target element's state is already updated; short
		// layouts of height 280 or less focus the compact section switch instead of a tab.
		if (leavingOutfit) focus(authoredHeight() <= 280 ? "smith-compact-section" : "smith-tab-" + tab);
		return true;
	}

	/**
	 * Preselects the next step to acquire: the secondary once outfit and item are owned and a
	 * secondary is configured but not owned, else the job item once the outfit is owned, else the
	 * full outfit.
	 */
	private void selectOutstandingEquipment() {
		BlacksmithSnapshot.Outfit outfit = snapshot.outfit();
		if (outfit == null) {
			weaponSelected = false;
			secondarySelected = false;
			return;
		}
		secondarySelected = outfit.acquired() && outfit.weaponAcquired()
				&& outfit.secondaryConfigured() && !outfit.secondaryAcquired();
		weaponSelected = !secondarySelected && outfit.acquired() && !outfit.weaponAcquired();
	}

	/**
	 * Reports whether the server offers the step currently selected; with no outfit it is false,
	 * which keeps the submit button disabled.
	 */
	private boolean selectedEquipmentAvailable() {
		BlacksmithSnapshot.Outfit outfit = snapshot.outfit();
		return outfit != null && (secondarySelected
				? outfit.secondaryAvailable() : weaponSelected ? outfit.weaponAvailable() : outfit.available());
	}

	@Override
	protected void bindScreen(BindingContext b) {
		// Gives every text key an empty default so the template can read any of them in either
		// view.
		for (String key : List.of("name", "purse", "empty", "page", "selection", "section", "price", "description", "action",
				"display.label", "register.title", "equipment.toggle", "outfit.job", "outfit.price", "outfit.explanation", "outfit.section",
				"outfit.progress", "outfit.weapon.name", "outfit.weapon.label")) {
			b.define("smith." + key, "");
		}
		b.define("smith.preview", class_1799.field_8037);
		b.define("smith.outfit.weapon.item", class_1799.field_8037);
		// Per-slot keys, PAGE_SIZE of each, shared by catalogue offers and outfit pieces.
		for (int i = 0; i < PAGE_SIZE; i++) {
			b.define("smith.offer." + i + ".name", "");
			b.define("smith.offer." + i + ".price", "");
			b.define("smith.offer." + i + ".item", class_1799.field_8037);
			b.define("smith.outfit." + i + ".item", class_1799.field_8037);
			b.define("smith.outfit." + i + ".name", "");
		}
	}
	@Override protected boolean channelAvailable() { return transport.available(); }
	/**
	 * First focus goes to the compact section on short layouts, otherwise to the current tab or,
	 * when an outfit exists, to the equipment view.
	 */
	@Override protected void prepareScreen() { focus(authoredHeight() <= 280 ? "smith-compact-section"
			: snapshot.outfit() == null ? "smith-tab-" + tab : "smith-outfit"); }

	@Override
	protected void refreshScreen() {
		bindings().set("smith.name", snapshot.name());
		bindings().set("smith.purse", "Votre bourse · " + snapshot.purse());
		bindings().set("smith.display.label", snapshot.alchemyCounter() ? "SUR L’ÉTAL" : "À L’ÉTABLI");
		bindings().set("smith.register.title", snapshot.alchemyCounter() ? "Le registre de l’échoppe" : "Le devis de l’artisan");
		element("smith-seal").ifPresent(icon -> icon.setAttribute("src", snapshot.alchemyCounter()
				? "renrenix_rp:textures/gui/immersive/engraved/alchemy-icon.png" : snapshot.initialEquipmentOnly()
				? "renrenix_rp:textures/gui/jobs/engraved/chaman.png" : "renrenix_rp:textures/gui/immersive/engraved/forge-icon.png"));
		boolean outfit = snapshot.outfit() != null;
		// The buy tab is labelled "Vendre" and sell "Acheter" because buy offers are what the
		// player hands to the artisan, as the description text below says.
		bindings().set("smith.section", (outfit ? secondarySelected ? "Secondaire"
				: weaponSelected ? "alchimiste".equals(snapshot.outfit().job()) ? "Instrument" : "Arme" : "Tenue"
				: tab.equals("repair") ? "Réparer" : tab.equals("buy") ? "Vendre" : "Acheter") + " ›");
		disabled("smith-compact-section", request.blocked() || confirming());
		bindings().set("smith.equipment.toggle", outfit ? "Commerce" : "Équipement");
		// Hides the commerce toggle on initial-only or alchemy screens, and in the equipment view
		// while any step is still unacquired, so the player cannot leave mid-sequence.
		hidden("smith-equipment-toggle", snapshot.initialEquipmentOnly() || snapshot.alchemyCounter()
				|| (outfit && (!snapshot.outfit().acquired() || !snapshot.outfit().weaponAcquired()
				|| (snapshot.outfit().secondaryConfigured() && !snapshot.outfit().secondaryAcquired()))));
		disabled("smith-equipment-toggle", !maySend() || terminal());
		hidden("smith-equipment-tabs", !outfit); hidden("smith-tabs", outfit);
		hidden("smith-outfit", !outfit);
		hidden("smith-outfit-quote", !outfit);
		setClass("smith-shell", "is-outfit", outfit);
		// In the equipment view the status line is hidden whenever its bound text is blank.
		hidden("workflow-status", outfit && safe((String) bindings().value("workflow.status")).isBlank());
		setClass("smith-shell", "is-outfit-unavailable", outfit && !selectedEquipmentAvailable());
		if (outfit) { refreshOutfit(); return; }
		boolean repair = tab.equals("repair");
		// Narrow layouts of width 580 or less hide the details panel for catalogue tabs but keep
		// it for repair.
		hidden("smith-details", !repair && authoredWidth() <= 580);
		for (String mode : List.of("sell", "buy", "repair")) { selected("smith-tab-" + mode, mode.equals(tab)); disabled("smith-tab-" + mode, request.blocked()); }
		hidden("smith-tab-repair", snapshot.alchemyCounter());
		// An alchemy counter shows the buy tab only when at least one offer has mode "buy".
		hidden("smith-tab-buy", snapshot.alchemyCounter() && snapshot.offers().stream().noneMatch(o -> "buy".equals(o.mode())));
		hidden("smith-catalogue", repair); hidden("smith-pagination", repair);
		List<BlacksmithSnapshot.Offer> all = offers();
		// Ceiling division with a floor of one page: 9 offers give (9 + 3) / 4 = 3 pages, and 0
		// offers still give 1 so the label reads "1 / 1".
		int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// Clamps the page after an update shrank the list, e.g. page 2 with only 5 offers becomes
		// page 1.
		page = Math.max(0, Math.min(page, pages - 1));
		List<BlacksmithSnapshot.Offer> visible = all.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).toList();
		// When the selected offer is not on this page the first visible offer is selected, or -1
		// on an empty page.
		if (visible.stream().noneMatch(o -> o.id() == selectedId)) selectedId = visible.isEmpty() ? -1 : visible.get(0).id();
		for (int i = 0; i < PAGE_SIZE; i++) {
			boolean present = i < visible.size(); hidden("smith-offer-" + i, !present);
			if (present) { BlacksmithSnapshot.Offer offer = visible.get(i); bindings().set("smith.offer." + i + ".name", offer.title()); bindings().set("smith.offer." + i + ".price", offer.price()); bindings().set("smith.offer." + i + ".item", offer.item()); selected("smith-offer-" + i, offer.id() == selectedId); disabled("smith-offer-" + i, request.blocked()); }
		}
		bindings().set("smith.empty", all.isEmpty() ? ("buy".equals(tab) ? "Cet artisan ne rachète rien pour le moment." : "Aucune marchandise n'est exposée pour le moment.") : "");
		hidden("smith-empty", !all.isEmpty());
		bindings().set("smith.page", (page + 1) + " / " + pages);
		disabled("smith-previous", page == 0 || request.blocked()); disabled("smith-next", page + 1 >= pages || request.blocked());
		BlacksmithSnapshot.Offer chosen = visible.stream().filter(o -> o.id() == selectedId).findFirst().orElse(null);
		bindings().set("smith.selection", repair ? (snapshot.repairItem().method_7960() ? "Présentez votre équipement" : FrenchItemNames.name(snapshot.repairItem())) : chosen == null ? "Le comptoir est vide" : chosen.title());
		bindings().set("smith.preview", repair ? snapshot.repairItem() : chosen == null ? class_1799.field_8037 : chosen.item());
		bindings().set("smith.price", repair ? snapshot.repairPrice() : chosen == null ? "" : chosen.price());
		bindings().set("smith.description", repair ? snapshot.repairDescription()
				: chosen == null ? "Aucun lot n’est proposé dans cette rubrique." : "buy".equals(tab) ? "Vous cédez le lot indiqué à l'artisan."
				: "Vous recevez le lot indiqué après paiement. Le prix tient compte de votre réputation.");
		bindings().set("smith.action", repair ? "Réparer" : "buy".equals(tab) ? "Vendre" : "Acheter");
		// Submit stays disabled unless sending is allowed and either the repair is available or an
		// offer is chosen.
		disabled("smith-submit", !maySend() || (repair ? !snapshot.repairAvailable() : chosen == null));
		setClass("smith-shell", "is-repair", repair);
	}

	/**
	 * Hides every catalogue part and fills the equipment view from the selected step's price,
	 * explanation, label and item.
	 */
	private void refreshOutfit() {
		BlacksmithSnapshot.Outfit outfit = snapshot.outfit();
		bindings().set("smith.outfit.weapon.label", "alchimiste".equals(outfit.job()) ? "Instrument" : "Arme");
		setClass("smith-shell", "is-repair", false);
		hidden("smith-catalogue", true);
		hidden("smith-pagination", true);
		hidden("smith-details", true);
		bindings().set("smith.outfit.job", outfitName(outfit.job()));
		bindings().set("smith.outfit.price", secondarySelected ? outfit.secondaryPrice()
				: weaponSelected ? outfit.weaponPrice() : outfit.price());
		bindings().set("smith.outfit.explanation", secondarySelected ? outfit.secondaryExplanation()
				: weaponSelected ? outfit.weaponExplanation() : outfit.explanation());
		bindings().set("smith.outfit.section", secondarySelected ? "Équipement secondaire"
				: weaponSelected ? "Objet de métier" : "Tenue complète");
		bindings().set("smith.outfit.progress", "Tenue " + (outfit.acquired() ? "acquise" : "à acquérir")
				+ " · Objet " + (outfit.weaponAcquired() ? "acquis" : "à acquérir")
				+ (outfit.secondaryConfigured() ? " · Secondaire " + (outfit.secondaryAcquired() ? "acquise" : "à acquérir") : ""));
		// The full outfit and the job item both preview outfit.weapon(); only the secondary step
		// swaps the shown item.
		class_1799 selectedWeapon = secondarySelected ? outfit.secondaryWeapon() : outfit.weapon();
		bindings().set("smith.outfit.weapon.item", selectedWeapon);
		bindings().set("smith.outfit.weapon.name", selectedWeapon.method_7960() ? "Objet non défini" : FrenchItemNames.name(selectedWeapon));
		bindings().set("smith.action", secondarySelected ? (outfit.secondaryAcquired() ? "Objet acquis" : "Acquérir l’objet")
				: weaponSelected ? (outfit.weaponAcquired() ? "Objet acquis" : "Acquérir l’objet")
				: (outfit.acquired() ? "Tenue acquise" : "Acquérir la tenue"));
		hidden("smith-outfit-pieces", weaponSelected || secondarySelected);
		hidden("smith-outfit-weapon", !weaponSelected && !secondarySelected);
		selected("smith-equipment-armor", !weaponSelected && !secondarySelected);
		hidden("smith-equipment-secondary", !outfit.secondaryConfigured());
		selected("smith-equipment-secondary", secondarySelected);
		disabled("smith-equipment-secondary", request.blocked());
		selected("smith-equipment-weapon", weaponSelected);
		disabled("smith-equipment-armor", request.blocked());
		disabled("smith-equipment-weapon", request.blocked());
		// Always fills PAGE_SIZE piece slots; slots beyond the outfit's pieces get the empty
		// value, a placeholder name and the is-missing class.
		for (int i = 0; i < PAGE_SIZE; i++) {
			class_1799 piece = i < outfit.pieces().size() ? outfit.pieces().get(i) : class_1799.field_8037;
			bindings().set("smith.outfit." + i + ".item", piece);
			bindings().set("smith.outfit." + i + ".name", piece.method_7960() ? "Pièce non définie" : FrenchItemNames.name(piece));
			setClass("smith-outfit-piece-" + i, "is-missing", piece.method_7960());
		}
		disabled("smith-submit", !maySend() || !selectedEquipmentAvailable());
	}

	@UIAction("smith.equipment.armor") private void equipmentArmor() { equipment(false); }
	/**
	 * Cycles sections: in the catalogue sell goes to buy when buying is offered, buy goes to
	 * repair outside alchemy, anything else goes back to sell; in the equipment view outfit goes
	 * to item, item to secondary when configured, and the last step back to outfit.
	 */
	@UIAction("smith.section.next") private void nextSection() { if (request.blocked() || confirming()) return;
		if (snapshot.outfit() == null) { boolean buy = !snapshot.alchemyCounter() || snapshot.offers().stream().anyMatch(o -> "buy".equals(o.mode())); tab(tab.equals("sell") && buy ? "buy" : (!snapshot.alchemyCounter() && tab.equals("buy") ? "repair" : "sell")); }
		else if (secondarySelected) equipment(false);
		else if (weaponSelected) {
			if (snapshot.outfit().secondaryConfigured()) equipmentSecondary();
			else equipment(false);
		} else equipment(true);
		focus("smith-compact-section"); }
	/**
	 * Switching views is asked of the server ("equipment" or "counter"); the screen changes only
	 * when the answering snapshot gains or loses its outfit.
	 */
	@UIAction("smith.equipment.toggle") private void equipmentToggle() { if (!maySend() || terminal() || snapshot.initialEquipmentOnly() || snapshot.alchemyCounter()) return;
		UUID nonce = snapshot.nonce(); String action = snapshot.outfit() == null ? "equipment" : "counter";
		transmit(() -> transport.send(nonce, action, 0)); }
	@UIAction("smith.equipment.weapon") private void equipmentWeapon() { equipment(true); }
	/**
	 * Ignored when no secondary is configured, so secondarySelected is only ever set for an outfit
	 * that has one.
	 */
	@UIAction("smith.equipment.secondary") private void equipmentSecondary() { if (snapshot.outfit() == null
			|| !snapshot.outfit().secondaryConfigured() || request.blocked() || confirming()) return;
		secondarySelected = true;
		weaponSelected = false;
		refresh();
		focus("smith-equipment-secondary");
	}
	/**
	 * Clears the secondary flag first, so picking outfit or item always leaves exactly one step
	 * selected.
	 */
	private void equipment(boolean weapon) { if (snapshot.outfit() == null || request.blocked() || confirming()) return;
		secondarySelected = false;
		weaponSelected = weapon;
		refresh();
		focus(weapon ? "smith-equipment-weapon" : "smith-equipment-armor");
	}
	/**
	 * Recomputed on each call from the current snapshot and tab, so indexes taken from it follow
	 * the latest update.
	 */
	private List<BlacksmithSnapshot.Offer> offers() { return snapshot.offers().stream().filter(o -> o.mode().equals(tab)).toList(); }
	/**
	 * Ignored in the equipment view and for repair on an alchemy counter; a real change resets
	 * page and selection.
	 */
	private void tab(String mode) { if (snapshot.outfit() != null || request.blocked() || confirming()
			|| (snapshot.alchemyCounter() && "repair".equals(mode))) return; tab = mode; page = 0; selectedId = -1; refresh(); focus("smith-tab-" + tab); }
	@UIAction("smith.sell") private void sell() { tab("sell"); }
	@UIAction("smith.buy") private void buy() { tab("buy"); }
	@UIAction("smith.repair") private void repair() { tab("repair"); }
	@UIAction("smith.previous") private void previous() { if (request.blocked() || confirming() || page <= 0) return; page--; refresh(); }
	/**
	 * Stops when the next page would start past the list: with 8 offers on page 1, (1 + 1) * 4 = 8
	 * is not below 8, so nothing happens.
	 */
	@UIAction("smith.next") private void next() { if (request.blocked() || confirming() || (page + 1) * PAGE_SIZE >= offers().size()) return; page++; refresh(); }
	/**
	 * The slot comes from the clicked element's data-slot attribute; a missing attribute becomes
	 * -1 and is ignored, and a non-numeric one is caught.
	 */
	@UIAction("smith.select") private void select(UiActionContext context) { if (snapshot.outfit() != null || request.blocked() || confirming()) return; try {
		int slot = Integer.parseInt(context.sourceElement().map(element -> element.attribute("data-slot")).orElse("-1"));
		int index = page * PAGE_SIZE + slot;
		if (slot >= 0 && slot < PAGE_SIZE && index < offers().size()) { selectedId = offers().get(index).id(); refresh(); }
		} catch (NumberFormatException ignored) { }
	}
	/**
	 * Does nothing once the nonce is INITIAL, so no action is sent after the server's final
	 * answer.
	 */
	@UIAction("smith.submit") private void submit() { if (!maySend() || terminal()) return;
		if (snapshot.outfit() != null) {
			BlacksmithSnapshot.Outfit outfit = snapshot.outfit();
			// Flags and nonce are copied before confirm so the callback sends exactly what the
			// dialog described even if selection changes meanwhile; weapon is also true for the
			// secondary so both use the item wording.
			boolean secondary = secondarySelected;
			boolean weapon = weaponSelected || secondary;
			if (!selectedEquipmentAvailable()) return;
			UUID nonce = snapshot.nonce();
			confirm(secondary ? "Acquérir votre équipement secondaire ?"
					: weapon ? "Acquérir votre objet de métier ?"
					: "Acquérir votre première tenue ?",
					(secondary ? "Équipement secondaire de " : weapon ? "Objet de " : "Tenue de ")
							+ outfitName(outfit.job()) + "\n"
							+ (secondary ? outfit.secondaryPrice()
							: weapon ? outfit.weaponPrice() : outfit.price())
							+ (weapon
							? "\nVotre objet vous sera remis dans votre sac après paiement."
							: "\nLes quatre pièces vous seront remises si le paiement et la place disponible le permettent."),
					() -> transmit(() -> transport.send(nonce, secondary ? "secondary"
							: weapon ? "weapon" : "outfit", 0)));
			return;
		}
		boolean repair = tab.equals("repair"); BlacksmithSnapshot.Offer offer = offers().stream().filter(o -> o.id() == selectedId).findFirst().orElse(null);
		// The selected id and nonce are captured here so the deferred send uses the values shown
		// in the confirmation.
		if (repair ? !snapshot.repairAvailable() : offer == null) return; UUID nonce = snapshot.nonce(); int id = selectedId;
		String title = repair ? "Confirmer la réparation" : "buy".equals(tab) ? "Confirmer la vente" : "Confirmer l'achat";
		String body = repair ? (FrenchItemNames.name(snapshot.repairItem()) + "\n" + snapshot.repairDescription() + "\n" + snapshot.repairPrice()) : (offer.title() + "\n" + offer.price());
		confirm(title, body + "\nLe paiement et les ressources seront vérifiés avant toute modification.", () -> transmit(() -> transport.send(nonce, repair ? "repair" : "trade", id))); }
	/**
	 * Sends "close" only on the first call and only if the channel is available, swallowing send
	 * failures so the superclass close still runs.
	 */
	@Override public void method_25419() { if (!closed) { closed = true; if (transport.available()) try { transport.send(snapshot.nonce(), "close", 0); } catch (RuntimeException ignored) { } } super.method_25419(); }
	/**
	 * A snapshot carrying the INITIAL nonce is treated as final: toggle and submit refuse to send,
	 * and accept may close the screen.
	 */
	private boolean terminal() { return snapshot.nonce().equals(BlacksmithSnapshot.INITIAL); }
	/**
	 * Maps a job key to its display name; any unknown key shows "Tenue de service".
	 */
	static String outfitName(String job) { return switch (job) {
		case "chevalier" -> "Chevalier";
		case "cuirasse" -> "Cuirassé";
		case "paladin" -> "Paladin";
		case "archer" -> "Archer";
		case "mage" -> "Mage";
		case "alchimiste" -> "Alchimiste";
		case "chaman" -> "Chaman";
		default -> "Tenue de service";
	}; }
}
