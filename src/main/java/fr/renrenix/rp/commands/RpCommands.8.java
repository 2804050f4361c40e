package fr.renrenix.rp.commands;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.SpellBookItem;
import fr.renrenix.rp.magic.MagicCastTimingPolicy;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class RpCommands {

    private static int showMagicHelp(class_2168 src) {
        reply(src, RpText.header("Magie Renrenix"));
        reply(src, RpText.info("Joueurs : /sorts, /mana et /maitrises."));
        reply(src, RpText.info("Catalogue : /magie catalogue <élément> <rang> et /magie info <sort>."));
        reply(src, RpText.info("Préparation : /magie setup <joueur> <élément> <rang> ou /magie kit <joueur> <élément> <rang>."));
        reply(src, RpText.info("Grimoire de consultation : /magie give <joueur> <sort> (alias : /magie grimoire)."));
        reply(src, RpText.info("Gestion : /magie givebaton, givesort, removesort, setslot, progress et resetprofil."));
        reply(src, RpText.info("Échoppes : /magie pnj — créer et configurer les marchands de magie."));
        reply(src, RpText.info("La Table Magique permet de lier, infuser et améliorer un bâton sans commande."));
        return 1;
    }

    private static int showMagicNpcHelp(class_2168 src) {
        reply(src, RpText.header("PNJ Marchand de Magie"));
        reply(src, RpText.info("/magie pnj creer <nom> — créer le PNJ à votre position."));
        reply(src, RpText.info("/magie pnj liste | info <id> — consulter les marchands et leurs offres."));
        reply(src, RpText.info("/magie pnj baton <id> <élément> <rang> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj sort <id> <sort> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj cristal <id> <quantité> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj tome <id> <quantité> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj retirer <offre> — supprimer une offre de cette échoppe."));
        reply(src, RpText.info("Apparence : utilisez ensuite /pnj skin, /pnj model et /pnj pose si nécessaire."));
        return 1;
    }

    private static int createMagicMerchant(class_2168 src, String rawName) {
        if (!npcModuleEnabled(src) || !moneyModuleEnabled(src)) return 0;
        String name = RpValidation.trim(rawName, 48);
        if (!RpValidation.isCleanText(name, 48)) {
            reply(src, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }
        // A null result means the NPC registry could not be saved, and nothing further is
        // configured.
        NpcManager.Npc npc = NpcManager.create(src.method_9225(), src.method_9222(), "magie", name);
        if (npc == null) {
            reply(src, RpText.error("Creation annulee : le registre des PNJ n'a pas pu etre sauvegarde."));
            return 0;
        }
        NpcManager.setPose(src.method_9211(), npc.id, "marchand");
        NpcManager.setDialogue(src.method_9211(), npc.id, "Bienvenue dans mon échoppe de magie.|Je propose des bâtons, des grimoires et des composants magiques.");
        reply(src, RpText.success("Marchand de magie créé : #" + npc.id + " " + npc.name + "."));
        reply(src, RpText.info("Ajoutez maintenant ses offres avec /magie pnj baton, sort, cristal ou tome."));
        staffLog(src, "magie pnj creer #" + npc.id + " " + npc.name);
        // The command result is the new NPC id, and 0 marks failure.
        return npc.id;
    }

    private static int listMagicMerchants(class_2168 src) {
        if (!npcModuleEnabled(src)) return 0;
        // Only NPCs with role "magie" are listed; merchants of other roles are hidden here.
        List<NpcManager.Npc> merchants = NpcManager.list(src.method_9211()).stream().filter(npc -> "magie".equals(npc.role)).toList();
        reply(src, RpText.header("Marchands de Magie"));
        if (merchants.isEmpty()) {
            reply(src, RpText.info("Aucun marchand de magie. Utilisez /magie pnj creer <nom>."));
            return 1;
        }
        for (NpcManager.Npc npc : merchants) {
            int offers = NpcTradeManager.list(src.method_9211(), npc.id).size();
            reply(src, RpText.info("#" + npc.id + " " + npc.name + " — " + offers + " offre(s) — " + npc.world + " " + Math.round(npc.x) + " " + Math.round(npc.y) + " " + Math.round(npc.z)));
        }
        // The result is the merchant count. An empty list still returns 1, because the command did
        // succeed.
        return merchants.size();
    }

    private static int showMagicMerchant(class_2168 src, int npcId) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        if (npc == null) return 0;
        reply(src, RpText.header("Échoppe de Magie — " + npc.name));
        reply(src, RpText.field("PNJ", "#" + npc.id + " — " + npc.world + " " + Math.round(npc.x) + " " + Math.round(npc.y) + " " + Math.round(npc.z)));
        List<NpcTradeManager.TradeOffer> offers = NpcTradeManager.listAll(src.method_9211(), npc.id);
        if (offers.isEmpty()) {
            reply(src, RpText.info("Aucune offre configurée."));
            return 1;
        }
        for (NpcTradeManager.TradeOffer offer : offers) {
            reply(src, RpText.coin(offer.format()));
        }
        return offers.size();
    }

    private static int addMagicWandOffer(class_2168 src, int npcId, String rawElement, String rawTier, String rawCoinType, int rawPrice) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        // Only the coin type is checked here; the price is passed on as given.
        if (npc == null || !validMagicPrice(src, rawCoinType)) return 0;
        // Locale.ROOT keeps lower-casing independent of the server locale, so ids match in every
        // language setting.
        String elementId = rawElement.toLowerCase(java.util.Locale.ROOT);
        String tierId = rawTier.toLowerCase(java.util.Locale.ROOT);
        // Ids are checked against the known sets first, so an unknown value gets a message instead
        // of reaching byId.
        if (!MagicElement.IDS.contains(elementId) || !MagicTier.IDS.contains(tierId)) {
            reply(src, RpText.error("Élément ou rang magique invalide."));
            return 0;
        }
        MagicElement element = MagicElement.byId(elementId);
        MagicTier tier = MagicTier.byId(tierId);
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setTier(wand, tier);
        MagicWandItem.setElement(wand, element);
        // The wand is sold fully charged for its tier, so mana is set after the tier.
        MagicWandItem.setMana(wand, tier.maxMana());
        String label = "Bâton " + element.displayName() + " — " + tier.displayName();
        NpcTradeManager.TradeOffer offer = NpcTradeManager.createSellOffer(src.method_9211(), npc.id, wand, 1, rawCoinType, rawPrice, label);
        return confirmMagicOffer(src, npc, offer);
    }

    private static int addMagicSpellOffer(class_2168 src, int npcId, String spellId, String rawCoinType, int rawPrice) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        if (npc == null || !validMagicPrice(src, rawCoinType)) return 0;
        MagicSpell spell = MagicSpells.get(spellId);
        if (spell == null) {
            reply(src, RpText.error("Sort magique introuvable."));
            return 0;
        }
        String label = "Grimoire — " + spell.displayName() + " (" + spell.tier().displayName() + ")";
        NpcTradeManager.TradeOffer offer = NpcTradeManager.createSellOffer(src.method_9211(), npc.id, SpellBookItem.create(spell.id()), 1, rawCoinType, rawPrice, label);
        return confirmMagicOffer(src, npc, offer);
    }

    private static int addMagicComponentOffer(class_2168 src, int npcId, class_1792 item, int amount, String rawCoinType, int rawPrice, String label) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        if (npc == null || !validMagicPrice(src, rawCoinType)) return 0;
        // The stack size and the offer quantity both use the same amount, so they stay equal.
        class_1799 stack = new class_1799(item, amount);
        NpcTradeManager.TradeOffer offer = NpcTradeManager.createSellOffer(src.method_9211(), npc.id, stack, amount, rawCoinType, rawPrice, label);
        return confirmMagicOffer(src, npc, offer);
    }

    private static int confirmMagicOffer(class_2168 src, NpcManager.Npc npc, NpcTradeManager.TradeOffer offer) {
        reply(src, RpText.success("Offre magique ajoutée chez " + npc.name + " : " + offer.format()));
        staffLog(src, "magie pnj offre #" + offer.id + " npc=#" + npc.id);
        // The offer id becomes the command result.
        return offer.id;
    }

    private static int removeMagicMerchantOffer(class_2168 src, int offerId) {
        NpcTradeManager.TradeOffer offer = NpcTradeManager.get(src.method_9211(), offerId);
        if (offer == null) {
            reply(src, RpText.error("Offre magique introuvable."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.get(src.method_9211(), offer.npcId);
        // This refuses offers whose NPC is gone or is not a magic merchant, so this command cannot
        // delete other shops' offers.
        if (npc == null || !"magie".equals(npc.role)) {
            reply(src, RpText.error("Cette offre n'appartient pas à un marchand de magie."));
            return 0;
        }
        if (!NpcTradeManager.delete(src.method_9211(), offerId)) {
            reply(src, RpText.error("Impossible de supprimer cette offre."));
            return 0;
        }
        reply(src, RpText.success("Offre magique supprimée : #" + offerId + "."));
        staffLog(src, "magie pnj retirer #" + offerId + " npc=#" + npc.id);
        return 1;
    }

    private static NpcManager.Npc requireMagicMerchant(class_2168 src, int npcId) {
        // Both the NPC and money modules must be on, so even viewing a merchant's offers needs the
        // money module.
        if (!npcModuleEnabled(src) || !moneyModuleEnabled(src)) return null;
        NpcManager.Npc npc = NpcManager.get(src.method_9211(), npcId);
        if (npc == null) {
            reply(src, RpText.error("PNJ introuvable."));
            return null;
        }
        if (!"magie".equals(npc.role)) {
            reply(src, RpText.error("Le PNJ #" + npcId + " n'est pas un marchand de magie."));
            return null;
        }
        return npc;
    }

    private static boolean validMagicPrice(class_2168 src, String rawCoinType) {
        if (MoneyManager.isValidCoinType(rawCoinType)) return true;
        reply(src, RpText.error("Monnaie invalide. Utilisez or ou argent."));
        return false;
    }

    private static int showMagicProfile(class_2168 src, class_3222 target) {
        class_1799 wand = MagicManager.heldWand(target);
        reply(src, RpText.header("Profil Magique"));
        reply(src, RpText.field("Joueur", target.method_5477().getString()));
        reply(src, RpText.field("Charge arcanique", MagicManager.mana(target) + "/" + MagicManager.maximumFocus(target)));
        reply(src, RpText.field("Sorts appris", String.valueOf(MagicManager.get(target).learnedSpells.size())));
        reply(src, RpText.field("Sorts lancés", String.valueOf(MagicManager.get(target).totalCasts)));
        // An empty stack means no wand is held; only the player-wide stats above are shown.
        if (wand.method_7960()) {
            reply(src, RpText.info("Aucun Bâton d'Renrenix tenu."));
            return 1;
        }
        MagicWandItem.normalize(wand);
        MagicTier tier = MagicWandItem.getTier(wand);
        reply(src, RpText.field("Bâton", tier.displayName() + " - " + MagicWandItem.getElement(wand).displayName() + " - " + MagicWandItem.getMana(wand) + "/" + tier.maxMana() + " points de charge"));
        // Slots are shown 1-based, and an unbound or unknown spell shows as "Vide".
        for (int i = 0; i < tier.spellSlots(); i++) {
            MagicSpell spell = MagicSpells.get(MagicWandItem.getSpell(wand, i));
            reply(src, RpText.info("Slot " + (i + 1) + " : " + (spell == null ? "Vide" : spell.displayName())));
        }
        return 1;
    }

    private static int showSpellInfo(class_2168 src, String spellId) {
        // A null result covers both an unknown id and a spell the configuration does not provide.
        MagicSpell spell = ContentCatalogManager.configuredSpell(src.method_9211(), MagicSpells.get(spellId));
        if (spell == null) {
            reply(src, RpText.error("Sort introuvable : " + spellId + "."));
            return 0;
        }
        reply(src, RpText.header("Sort Magique"));
        reply(src, RpText.field("Nom", spell.displayName()));
        reply(src, RpText.field("Élément", spell.element().displayName()));
        reply(src, RpText.field("Rang", spell.tier().displayName()));
        reply(src, RpText.field("Type", spell.type().displayName()));
        reply(src, RpText.field("Coût en charge", String.valueOf(spell.manaCost())));
        // A range of zero or less is shown as a personal spell, with no block count.
        reply(src, RpText.field("Portée", spell.range() <= 0 ? "Personnel" : spell.range() + " blocs"));
        // Minecraft runs 20 ticks per second, so 30 cast ticks show as "1,5 seconde(s)";
        // Locale.FRANCE gives the comma decimal separator.
        reply(src, RpText.field("Incantation", String.format(java.util.Locale.FRANCE, "%.1f seconde(s)", MagicCastTimingPolicy.castTimeTicks(spell.tier()) / 20.0D)));
        // Ticks to whole seconds, rounded up.
        reply(src, RpText.field("Récupération", ((MagicCastTimingPolicy.effectiveBaseCooldownTicks(spell) + 19) / 20) + " secondes"));
        return 1;
    }

    private static int giveMagicWand(class_2168 src, class_3222 target) {
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        giveOrDrop(target, wand);
        reply(src, RpText.success("Bâton d'Renrenix donné à " + target.method_5477().getString() + "."));
        return 1;
    }

    private static int setupMage(class_2168 src, class_3222 target, String element, String tier) {
        // The Ether check runs before anything is learned or given, so a refusal leaves the player
        // unchanged.
        if (MagicElement.byId(element) == MagicElement.ETHER && !MagicManager.get(target).etherUnlocked) {
            reply(src, RpText.error("Accordez d’abord l’autorisation avec /magie ether <joueur> autoriser."));
            return 0;
        }
        MagicElement magicElement = MagicElement.byId(element).canonical();
        MagicTier magicTier = MagicTier.byId(tier).canonical();
        // Every spell of the element up to the requested rank is kept. All of them are learned,
        // but only as many as the tier has slots get bound.
        List<MagicSpell> spells = MagicSpells.all().stream().filter(spell -> spell.element() == magicElement && spell.tier().progressionRank() <= magicTier.progressionRank()).toList();
        if (spells.isEmpty()) {
            reply(src, RpText.error("Aucun sort trouvé pour cette configuration magique."));
            return 0;
        }
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setTier(wand, magicTier);
        MagicWandItem.setElement(wand, magicElement);
        MagicWandItem.setMana(wand, magicTier.maxMana());
        int learned = 0;
        for (MagicSpell spell : spells) {
            // Only spells the player did not already know are counted; the player's message
            // reports this count.
            if (MagicManager.learn(target, spell.id())) learned++;
        }
        int slots = Math.min(magicTier.spellSlots(), spells.size());
        // Here the list is in catalogue order and is not sorted, so the last `slots` spells are
        // bound. With 5 spells and 3 slots, from = 2 and indices 2, 3 and 4 fill slots 0 to 2.
        int from = Math.max(0, spells.size() - slots);
        for (int i = 0; i < slots; i++) MagicWandItem.setSpell(wand, i, spells.get(from + i).id());
        giveOrDrop(target, wand);
        MagicManager.refillMana(target);
        MagicManager.clearCooldowns(target);
        reply(src, RpText.success("Mage prêt : " + target.method_5477().getString() + " - " + magicElement.displayName() + " " + magicTier.displayName() + " (" + slots + " sort(s) liés)."));
        target.method_7353(RpText.info("Configuration magique reçue : " + magicElement.displayName() + " " + magicTier.displayName() + ", " + learned + " nouveau(x) sort(s) appris."), false);
        return 1;
    }

    private static int giveMagicKit(class_2168 src, class_3222 target, String element, String tier) {
        // If setup fails, it returns 0 and no crystals or tomes are handed out.
        int prepared = setupMage(src, target, element, tier);
        if (prepared == 0) return 0;
        giveManaCrystals(src, target, 16);
        giveMagicMasteryTomes(src, target, 4);
        reply(src, RpText.success("Kit magique complet remis à " + target.method_5477().getString() + "."));
        target.method_7353(RpText.info("Kit magique reçu : bâton configuré, sorts appris et cristaux de mana."), false);
        return 1;
    }

    private static int bindBestMagicSpells(class_2168 src, class_3222 target, String element, String tier) {
        if (MagicElement.byId(element) == MagicElement.ETHER && !MagicManager.get(target).etherUnlocked) {
            reply(src, RpText.error("Accès à l’Éther non autorisé pour ce personnage."));
            return 0;
        }
        MagicElement magicElement = MagicElement.byId(element).canonical();
        MagicTier magicTier = MagicTier.byId(tier).canonical();
        List<MagicSpell> spells = MagicSpells.all().stream()
                .filter(spell -> spell.element() == magicElement && magicTier.canCast(spell.tier()))
                .sorted((left, right) -> {
                    int tierCompare = Integer.compare(left.tier().progressionRank(), right.tier().progressionRank());
                    if (tierCompare != 0) return tierCompare;
                    int costCompare = Integer.compare(left.manaCost(), right.manaCost());
                    if (costCompare != 0) return costCompare;
                    return left.id().compareTo(right.id());
                })
                .toList();
        if (spells.isEmpty()) {
            reply(src, RpText.error("Aucun sort trouvé pour cette école magique."));
            return 0;
        }

        class_1799 wand = MagicManager.heldWand(target);
        if (wand.method_7960()) {
            wand = new class_1799(ModItems.BATON_RENRENIX);
            giveOrDrop(target, wand);
        }
        MagicWandItem.normalize(wand);
        MagicWandItem.setTier(wand, magicTier);
        MagicWandItem.setElement(wand, magicElement);
        MagicWandItem.setMana(wand, magicTier.maxMana());
        // Clear the selected slot and every bound spell before rebinding.
        wand.method_7983("SelectedSpellSlot");
        // Six keys, Spell0 to Spell5, are cleared. This matches the cap of 6 below, so no binding
        // from a higher-slot wand survives a rebind to fewer slots.
        for (int i = 0; i < 6; i++) wand.method_7983("Spell" + i);
        for (MagicSpell spell : spells) MagicManager.learn(target, spell.id());
        // The slot count is capped by the tier, by the six cleared keys and by how many spells
        // exist.
        int slots = Math.min(magicTier.spellSlots(), Math.min(6, spells.size()));
        // The last entries of the sorted list are bound, which are the highest-rank and costliest
        // spells. With 8 spells and 4 slots, first = 4 and indices 4 to 7 are bound.
        int first = Math.max(0, spells.size() - slots);
        for (int i = 0; i < slots; i++) {
            MagicWandItem.setSpell(wand, i, spells.get(first + i).id());
        }
        MagicManager.refillMana(target);
        MagicManager.clearCooldowns(target);
        // The held wand was edited in place, so both the inventory handler and the open handler
        // are refreshed to push the new bindings to the client.
        target.field_7498.method_7623();
        target.field_7512.method_7623();
        reply(src, RpText.success("Bâton préparé : " + target.method_5477().getString() + " - " + magicElement.displayName() + " " + magicTier.displayName() + " (" + slots + " sort(s) puissants liés)."));
        target.method_7353(RpText.info("Votre bâton a été préparé avec les meilleurs sorts " + magicElement.displayName() + " " + magicTier.displayName() + "."), false);
        return 1;
    }

    private static int giveSpellBook(class_2168 src, class_3222 target, String spellId) {
        MagicSpell spell = MagicSpells.get(spellId);
        // The spell != null guard lets the Ether refusal come before the unknown-spell message
        // without dereferencing null.
        if (spell != null && spell.element() == MagicElement.ETHER && !MagicManager.get(target).etherUnlocked) {
            reply(src, RpText.error("Ce personnage doit d’abord recevoir l’autorisation d’Éther."));
            return 0;
        }
        if (spell == null) {
            reply(src, RpText.error("Sort inconnu."));
            return 0;
        }
        giveOrDrop(target, SpellBookItem.create(spell.id()));
        reply(src, RpText.success("Grimoire donné : " + spell.displayName() + " à " + target.method_5477().getString() + "."));
        return 1;
    }

    private static int giveAllSpellBooks(class_2168 src, class_3222 target, String rawTier) {
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        List<MagicSpell> spells = MagicSpells.all().stream()
                .filter(spell -> spell.tier() == tier)
                .toList();
        return giveSpellBooks(src, target, spells, "rang " + tier.displayName());
    }

    private static int giveElementSpellBooks(class_2168 src, class_3222 target, String rawElement, String rawTier) {
        MagicElement element = MagicElement.byId(rawElement).canonical();
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        return giveSpellBooks(src, target, spellsFor(element.name(), tier.id()), element.displayName() + " " + tier.displayName());
    }

    private static int giveUpToSpellBooks(class_2168 src, class_3222 target, String rawTier) {
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        return giveSpellBooks(src, target, spellsUpTo(tier), "jusqu'au rang " + tier.displayName());
    }

    private static int giveElementUpToSpellBooks(class_2168 src, class_3222 target, String rawElement, String rawTier) {
        MagicElement element = MagicElement.byId(rawElement).canonical();
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        return giveSpellBooks(src, target, spellsForUpTo(element, tier), element.displayName() + " jusqu'au rang " + tier.displayName());
    }

    private static int giveSpellBooks(class_2168 src, class_3222 target, List<MagicSpell> spells, String label) {
        // Ether spells are left out silently unless the target is unlocked. If only Ether spells
        // matched, the empty-list error below is shown.
        spells = spells.stream().filter(spell -> spell.element() != MagicElement.ETHER || MagicManager.get(target).etherUnlocked).toList();
        if (spells.isEmpty()) {
            reply(src, RpText.error("Aucun sort trouvé pour " + label + "."));
            return 0;
        }
        // One book is given per spell, with no check for books the player already holds.
        for (MagicSpell spell : spells) giveOrDrop(target, SpellBookItem.create(spell.id()));
        reply(src, RpText.success("Grimoires donnés à " + target.method_5477().getString() + " : " + spells.size() + " (" + label + ")."));
        target.method_7353(RpText.info("Vous avez reçu " + spells.size() + " grimoire(s) de magie : " + label + "."), false);
        return 1;
    }

}
