/*
 * Registers the economy chat commands on a Brigadier dispatcher and implements each command as a
 * private static handler. The commands cover coin purses, the personal bank, the guild bank,
 * player shops and buy requests, taxes, contracts, bank alerts and salaries. Most handlers first
 * check that the money module is enabled, then validate their arguments, then hand the state
 * change to MoneyManager, EconomyManager, PlayerShopManager or RpDataManager. They then reply to
 * the source and, for changes staff should see, write a staff log line. Refusals return 0 and
 * successes return a positive value, which Brigadier passes back as the command result. The only
 * state kept in this class is the shop id suggestion provider; balances, offers and settings all
 * live in the managers.
 */
package fr.renrenix.rp.commands.economy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.documents.ShopReceiptText;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.forge.ForgeMarketRequests;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Static-only holder for command registration and handlers; the class is final and cannot be
 * instantiated, so every entry point goes through register.
 */
public final class EconomyCommands {
    /**
     * Completion provider shared by the shop info, buy and cancel subcommands. It calls
     * PlayerShopManager.listActive again on every completion request, so suggestions follow the
     * live offer list. Each suggestion uses the offer id as its value and a tooltip such as "title
     * · item x16 · vendeur name". Only active offers appear, but the id arguments still accept any
     * integer of at least 1; an unknown or inactive id is handled inside the handler.
     */
    private static final SuggestionProvider<class_2168> SHOP_ID_SUGGESTIONS = (context, builder) ->
        CommandSupport.suggestIds(builder, PlayerShopManager.listActive(context.getSource().method_9211()).stream()
            .map(offer -> new CommandSupport.IdSuggestion(offer.id, offer.title + " · " + offer.itemName + " x" + offer.itemAmount + " · vendeur " + offer.sellerName))
            .toList());

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private EconomyCommands() {
    }

    /**
     * Entry point for the whole economy command set. The nine root literals it creates (givemoney,
     * takemoney, givebank, bank, guildbank, shop, economie, alerte, salaire) are all distinct, so
     * the order of the six calls below does not change the resulting command tree.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerMoney(dispatcher);
        registerBank(dispatcher);
        registerShops(dispatcher);
        registerEconomy(dispatcher);
        registerAlerts(dispatcher);
        registerSalary(dispatcher);
    }

    /**
     * Builds the staff-only givemoney, takemoney and givebank commands. givemoney and takemoney
     * each hang two siblings under the joueur node. One is a plain montant, a total value handled
     * by give/take. The other is a piece word followed by montant, which moves a count of one coin
     * type. The integer bound of 1 means zero or negative amounts are rejected by Brigadier before
     * any handler runs.
     */
    private static void registerMoney(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("givemoney").requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("joueur", class_2186.method_9305())
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1)).executes(context -> {
                    // Module check comes first, so a disabled economy refuses the command before
                    // the target argument is even resolved.
                    if (!CommandSupport.moneyModuleEnabled(context.getSource())) return 0;
                    class_3222 target = class_2186.method_9315(context, "joueur");
                    int amount = IntegerArgumentType.getInteger(context, "montant");
                    // MoneyManager.give reports false when the purse cannot take the value. In
                    // that case the handler returns 0 and writes no staff log, so the log only
                    // records amounts that were actually handed out.
                    if (!MoneyManager.give(target, amount)) {
                        CommandSupport.reply(context.getSource(), RpText.error("La bourse du joueur ne peut pas recevoir ce montant."));
                        return 0;
                    }
                    // The reply and the staff log both use the raw integer amount. describeValue
                    // turns it into display text for the reply only, while the log keeps the plain
                    // number with a leading "+".
                    CommandSupport.reply(context.getSource(), RpText.coin(MoneyManager.describeValue(amount) + " donnée à " + target.method_5477().getString() + "."));
                    CommandSupport.staffLog(context.getSource(), "givemoney " + target.method_5477().getString() + " +" + amount);
                    return 1;
                }))
                .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1)).executes(context -> {
                        if (!CommandSupport.moneyModuleEnabled(context.getSource())) return 0;
                        class_3222 target = class_2186.method_9315(context, "joueur");
                        String coinType = StringArgumentType.getString(context, "piece");
                        // The coin type is validated before normalizing. Only a value accepted by
                        // isValidCoinType is passed to normalizeCoinType, and the error text names
                        // the two accepted words.
                        if (!MoneyManager.isValidCoinType(coinType)) {
                            CommandSupport.reply(context.getSource(), RpText.error("Type de pièce invalide. Utilisez or ou argent."));
                            return 0;
                        }
                        int amount = IntegerArgumentType.getInteger(context, "montant");
                        // The normalized coin type is reused for giving, for the reply and for the
                        // staff log. That way all three agree whatever spelling the staff member
                        // typed.
                        String normalizedCoinType = MoneyManager.normalizeCoinType(coinType);
                        if (!MoneyManager.giveCoins(target, normalizedCoinType, amount)) {
                            CommandSupport.reply(context.getSource(), RpText.error("La bourse du joueur est pleine : aucune pièce versée."));
                            return 0;
                        }
                        CommandSupport.reply(context.getSource(), RpText.coin(MoneyManager.describeCoins(amount, normalizedCoinType) + " donnée(s) à " + target.method_5477().getString() + "."));
                        CommandSupport.staffLog(context.getSource(), "givemoney " + target.method_5477().getString() + " +" + amount + " " + normalizedCoinType);
                        return 1;
                    })))));
        // Mirror of givemoney for removal, with the same two forms. Here a false result means the
        // player lacks the value or the coins, so the error text speaks of an insufficient balance
        // rather than a full purse.
        dispatcher.register(class_2170.method_9247("takemoney").requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("joueur", class_2186.method_9305())
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1)).executes(context -> {
                    if (!CommandSupport.moneyModuleEnabled(context.getSource())) return 0;
                    class_3222 target = class_2186.method_9315(context, "joueur");
                    int amount = IntegerArgumentType.getInteger(context, "montant");
                    if (!MoneyManager.take(target, amount)) {
                        CommandSupport.reply(context.getSource(), RpText.error("Solde insuffisant."));
                        return 0;
                    }
                    CommandSupport.reply(context.getSource(), RpText.coin(MoneyManager.describeValue(amount) + " retirée à " + target.method_5477().getString() + "."));
                    CommandSupport.staffLog(context.getSource(), "takemoney " + target.method_5477().getString() + " -" + amount);
                    return 1;
                }))
                .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1)).executes(context -> {
                        if (!CommandSupport.moneyModuleEnabled(context.getSource())) return 0;
                        class_3222 target = class_2186.method_9315(context, "joueur");
                        String coinType = StringArgumentType.getString(context, "piece");
                        if (!MoneyManager.isValidCoinType(coinType)) {
                            CommandSupport.reply(context.getSource(), RpText.error("Type de pièce invalide. Utilisez or ou argent."));
                            return 0;
                        }
                        int amount = IntegerArgumentType.getInteger(context, "montant");
                        String normalizedCoinType = MoneyManager.normalizeCoinType(coinType);
                        // takeCoins works on one coin type only. The failure message repeats the
                        // requested count and type through describeCoins, so staff see exactly
                        // which coins were missing.
                        if (!MoneyManager.takeCoins(target, normalizedCoinType, amount)) {
                            CommandSupport.reply(context.getSource(), RpText.error("Le joueur n'a pas assez de " + MoneyManager.describeCoins(amount, normalizedCoinType) + "."));
                            return 0;
                        }
                        CommandSupport.reply(context.getSource(), RpText.coin(MoneyManager.describeCoins(amount, normalizedCoinType) + " retirée(s) à " + target.method_5477().getString() + "."));
                        CommandSupport.staffLog(context.getSource(), "takemoney " + target.method_5477().getString() + " -" + amount + " " + normalizedCoinType);
                        return 1;
                    })))));
        // givebank credits the target's bank record directly, with no coins taken from anyone. Its
        // montant bound of 999,999,999 is far wider than the 999,999 cap on the player bank and
        // guild bank deposit and withdraw subcommands.
        dispatcher.register(class_2170.method_9247("givebank").requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("joueur", class_2186.method_9305())
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999_999_999))
                    .executes(context -> giveBank(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "montant")))))
        );
    }

    /**
     * Builds the personal bank and the guild bank commands. The bare bank literal and bank balance
     * both show the balance. The whole bank root requires staff, while guildbank requires
     * canManageGuild. Under guildbank, the two robbery reset literals add a staff requirement on
     * top and route to the same handler, so resetvol and resetrobbery are interchangeable.
     * guildbank history defaults to 10 lines when lignes is omitted, and lignes is limited to
     * 1–50.
     */
    private static void registerBank(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("bank").requires(RenrenixPermissions::isStaff)
            .executes(context -> showBank(context.getSource()))
            .then(class_2170.method_9247("balance").executes(context -> showBank(context.getSource())))
            .then(class_2170.method_9247("deposit")
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999_999))
                    .executes(context -> depositBank(context.getSource(), IntegerArgumentType.getInteger(context, "montant")))))
            .then(class_2170.method_9247("withdraw")
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999_999))
                    .executes(context -> withdrawBank(context.getSource(), IntegerArgumentType.getInteger(context, "montant"))))));
        dispatcher.register(class_2170.method_9247("guildbank").requires(RenrenixPermissions::canManageGuild)
            .executes(context -> showGuildBank(context.getSource()))
            .then(class_2170.method_9247("balance").executes(context -> showGuildBank(context.getSource())))
            .then(class_2170.method_9247("history")
                .executes(context -> showGuildBankHistory(context.getSource(), 10))
                .then(class_2170.method_9244("lignes", IntegerArgumentType.integer(1, 50))
                    .executes(context -> showGuildBankHistory(context.getSource(), IntegerArgumentType.getInteger(context, "lignes")))))
            .then(class_2170.method_9247("deposit")
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999_999))
                    .executes(context -> depositGuildBank(context.getSource(), IntegerArgumentType.getInteger(context, "montant")))))
            .then(class_2170.method_9247("withdraw")
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999_999))
                    .executes(context -> withdrawGuildBank(context.getSource(), IntegerArgumentType.getInteger(context, "montant")))))
            .then(class_2170.method_9247("resetvol").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                    .executes(context -> resetGuildBankRobbery(context.getSource(), class_2186.method_9315(context, "joueur")))))
            .then(class_2170.method_9247("resetrobbery").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                    .executes(context -> resetGuildBankRobbery(context.getSource(), class_2186.method_9315(context, "joueur")))))
        );
    }

    /**
     * Single staff command, alerte stopforce, which ends every active guild bank alert through
     * EconomyManager.
     */
    private static void registerAlerts(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("alerte").requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9247("stopforce")
                .executes(context -> forceStopAlerts(context.getSource())))
        );
    }

    /**
     * Builds the /shop tree. Offer ids are integers of at least 1, while buy request ids are
     * single words; the request handlers turn a word into a UUID with resolveBuyRequestId. nom
     * uses greedyString, so it must stay the last argument and takes the rest of the line, spaces
     * included. request create and request forge share the same argument chain and differ only in
     * the boolean passed to createBuyRequest. The admin branch requires staff; its bare literal
     * and diagnostic both show diagnostics, and offres reuses the public listing.
     */
    private static void registerShops(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("shop")
            .executes(context -> listShops(context.getSource()))
            .then(class_2170.method_9247("aide").executes(context -> showShopHelp(context.getSource())))
            .then(class_2170.method_9247("list").executes(context -> listShops(context.getSource())))
            .then(class_2170.method_9247("info").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                .suggests(SHOP_ID_SUGGESTIONS)
                .executes(context -> showShop(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
            .then(class_2170.method_9247("create")
                .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                    .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                            .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                .executes(context -> createShop(context.getSource(), StringArgumentType.getString(context, "piece"),
                                    IntegerArgumentType.getInteger(context, "prix"), IntegerArgumentType.getInteger(context, "quantite"),
                                    StringArgumentType.getString(context, "nom"))))))))
            .then(class_2170.method_9247("buy").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                .suggests(SHOP_ID_SUGGESTIONS)
                .executes(context -> buyShop(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
            .then(class_2170.method_9247("cancel").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                .suggests(SHOP_ID_SUGGESTIONS)
                .executes(context -> cancelShop(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
            .then(class_2170.method_9247("requests")
                .executes(context -> listBuyRequests(context.getSource())))
            .then(class_2170.method_9247("request")
                .then(class_2170.method_9247("create")
                    .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                        .then(class_2170.method_9244("prixTotal", IntegerArgumentType.integer(1, 999_999))
                            .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                    .executes(context -> createBuyRequest(context.getSource(), false,
                                        StringArgumentType.getString(context, "piece"), IntegerArgumentType.getInteger(context, "prixTotal"),
                                        IntegerArgumentType.getInteger(context, "quantite"), StringArgumentType.getString(context, "nom"))))))))
                .then(class_2170.method_9247("forge")
                    .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                        .then(class_2170.method_9244("prixTotal", IntegerArgumentType.integer(1, 999_999))
                            .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                    .executes(context -> createBuyRequest(context.getSource(), true,
                                        StringArgumentType.getString(context, "piece"), IntegerArgumentType.getInteger(context, "prixTotal"),
                                        IntegerArgumentType.getInteger(context, "quantite"), StringArgumentType.getString(context, "nom"))))))))
                .then(class_2170.method_9247("fulfill").then(class_2170.method_9244("id", StringArgumentType.word())
                    .executes(context -> fulfillBuyRequest(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(class_2170.method_9247("cancel").then(class_2170.method_9244("id", StringArgumentType.word())
                    .executes(context -> cancelBuyRequest(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(class_2170.method_9247("claim").then(class_2170.method_9244("id", StringArgumentType.word())
                    .executes(context -> claimBuyRequest(context.getSource(), StringArgumentType.getString(context, "id"))))))
            .then(class_2170.method_9247("admin").requires(RenrenixPermissions::isStaff)
                .executes(context -> showShopDiagnostics(context.getSource()))
                .then(class_2170.method_9247("diagnostic").executes(context -> showShopDiagnostics(context.getSource())))
                .then(class_2170.method_9247("offres").executes(context -> listShops(context.getSource())))
                .then(class_2170.method_9247("demandes").executes(context -> listShopAdminRequests(context.getSource())))
                .then(class_2170.method_9247("terminal").executes(context -> showShopTerminalHelp(context.getSource()))))
        );
    }

    /**
     * Builds /economie, which requires canManageGuild. Despite the indentation, aide, marche,
     * fonciere and collecter are all chained on the taxe node, because each .then follows taxe's
     * .executes on the same builder. The market tax accepts 0–25 percent. The property tax accepts
     * 0–999,999, so zero is a valid setting. Contract codes are 1–9999, and the chest can be set
     * from the player's position, from an explicit block position, or cleared.
     */
    private static void registerEconomy(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("economie").requires(RenrenixPermissions::canManageGuild)
            .executes(context -> showEconomy(context.getSource()))
            .then(class_2170.method_9247("info").executes(context -> showEconomy(context.getSource())))
            .then(class_2170.method_9247("taxe")
                .executes(context -> showEconomyTaxHelp(context.getSource()))
                    .then(class_2170.method_9247("aide").executes(context -> showEconomyTaxHelp(context.getSource())))
                    .then(class_2170.method_9247("marche")
                        .then(class_2170.method_9244("pourcentage", IntegerArgumentType.integer(0, 25))
                            .executes(context -> setEconomyMarketTax(context.getSource(), IntegerArgumentType.getInteger(context, "pourcentage")))))
                    .then(class_2170.method_9247("fonciere")
                        .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                            .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999_999))
                                .executes(context -> setEconomyPropertyTax(context.getSource(), StringArgumentType.getString(context, "piece"), IntegerArgumentType.getInteger(context, "montant"))))))
                    .then(class_2170.method_9247("collecter")
                        .executes(context -> collectEconomyPropertyTaxes(context.getSource()))))
            .then(class_2170.method_9247("contrat")
                .then(class_2170.method_9247("payer")
                    .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("piece", StringArgumentType.word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                            .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999_999))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                    .executes(context -> payEconomyContract(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "piece"),
                                        IntegerArgumentType.getInteger(context, "montant"), StringArgumentType.getString(context, "raison")))))))))
            .then(class_2170.method_9247("coffre")
                .then(class_2170.method_9247("info").executes(context -> showEconomyGuildBankChest(context.getSource())))
                .then(class_2170.method_9247("here").executes(context -> setEconomyGuildBankChestHere(context.getSource())))
                .then(class_2170.method_9247("position")
                    .then(class_2170.method_9244("position", class_2262.method_9698())
                        .executes(context -> setEconomyGuildBankChest(context.getSource(), class_2262.method_48299(context, "position")))))
                .then(class_2170.method_9247("clear").executes(context -> clearEconomyGuildBankChest(context.getSource()))))
        );
    }

    /**
     * Lists active offers, one summary line each, under a header. It returns the number of offers,
     * or 1 when there are none, so an empty market still counts as a successful command.
     */
    private static int listShops(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        List<PlayerShopManager.ShopOffer> offers = PlayerShopManager.listActive(source.method_9211());
        CommandSupport.reply(source, RpText.header("Boutiques de Joueurs"));
        if (offers.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune offre disponible."));
            return 1;
        }
        for (PlayerShopManager.ShopOffer offer : offers) {
            CommandSupport.reply(source, RpText.coin(PlayerShopManager.summary(offer)));
        }
        return offers.size();
    }

    /**
     * Static help text, with no module check, so it shows even when the economy is disabled. The
     * extra staff line appears only when isStaff accepts the source.
     */
    private static int showShopHelp(class_2168 source) {
        CommandSupport.reply(source, RpText.header("Cristal des Échanges — aide"));
        CommandSupport.reply(source, RpText.info("Parcours RP : interagissez avec un PNJ de rôle boutique (le Cristal des Échanges)."));
        CommandSupport.reply(source, RpText.field("ACHETER", "consulter une offre puis confirmer l'achat"));
        CommandSupport.reply(source, RpText.field("VENDRE", "tenir l'objet, choisir quantité et prix, puis confirmer"));
        CommandSupport.reply(source, RpText.field("MES OFFRES", "voir ou retirer vos dépôts actifs"));
        CommandSupport.reply(source, RpText.field("DEMANDES D'ACHAT", "tenir un exemplaire recherché, fixer quantité et prix total ; l'argent est réservé"));
        CommandSupport.reply(source, RpText.info("Les commandes /shop restent un outil de secours, de debug et d'administration."));
        if (RenrenixPermissions.isStaff(source)) {
            CommandSupport.reply(source, RpText.staff("Staff : /shop admin diagnostic|offres|demandes|terminal ; /shop cancel <id> supprime une offre."));
        }
        return 1;
    }

    /**
     * Market diagnostics for staff. Terminals are counted as NPCs whose role equals "boutique";
     * null entries are filtered first so the role read cannot fail. There is no module check here,
     * because this view is where staff see whether the economy is active. The warning line appears
     * only when no terminal exists.
     */
    private static int showShopDiagnostics(class_2168 source) {
        List<NpcManager.Npc> terminals = NpcManager.list(source.method_9211()).stream()
            .filter(npc -> npc != null && "boutique".equals(npc.role))
            .toList();
        int offers = PlayerShopManager.listActive(source.method_9211()).size();
        // The same listBuyRequests call and arguments as listShopAdminRequests are used, so the
        // count here matches the length of the admin request list.
        int requests = PlayerShopManager.listBuyRequests(source.method_9211(), "", "").size();
        CommandSupport.reply(source, RpText.header("Diagnostic du marché"));
        CommandSupport.reply(source, RpText.field("Économie RP", RenrenixConfig.get(source.method_9211()).moneyEnabled ? "ACTIVE" : "DÉSACTIVÉE"));
        CommandSupport.reply(source, RpText.field("Terminaux boutique", Integer.toString(terminals.size())));
        CommandSupport.reply(source, RpText.field("Offres actives", Integer.toString(offers)));
        CommandSupport.reply(source, RpText.field("Demandes actives", Integer.toString(requests)));
        if (terminals.isEmpty()) {
            CommandSupport.reply(source, RpText.warning("Aucun terminal : placez-vous au comptoir puis utilisez /pnj create boutique Cristal des Échanges."));
        }
        return 1;
    }

    /**
     * Lists every request returned by listBuyRequests with these arguments, one summary per line.
     * It returns their count, or 1 when the list is empty.
     */
    private static int listShopAdminRequests(class_2168 source) {
        List<PlayerShopManager.PurchaseRequest> requests = PlayerShopManager.listBuyRequests(source.method_9211(), "", "");
        CommandSupport.reply(source, RpText.header("Demandes d'achat actives"));
        if (requests.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune demande active."));
            return 1;
        }
        requests.forEach(request -> CommandSupport.reply(source, RpText.coin(PlayerShopManager.requestSummary(request))));
        return requests.size();
    }

    /**
     * Fixed four-step guide that tells staff how to create and check a shop terminal NPC; it
     * changes no state.
     */
    private static int showShopTerminalHelp(class_2168 source) {
        CommandSupport.reply(source, RpText.header("Désigner un terminal marchand"));
        CommandSupport.reply(source, RpText.info("1. Placez-vous exactement à l'emplacement du comptoir."));
        CommandSupport.reply(source, RpText.info("2. /pnj create boutique Cristal des Échanges"));
        CommandSupport.reply(source, RpText.info("3. Vérifiez avec /pnj list boutique puis /pnj info <id>."));
        CommandSupport.reply(source, RpText.info("4. Un clic joueur sur ce PNJ ouvre ACHETER, VENDRE, MES OFFRES et DEMANDES D'ACHAT."));
        return 1;
    }

    /**
     * Shows the buy requests PlayerShopManager.listBuyRequestsFor returns for the calling player.
     * Resolving the player from the source can throw CommandSyntaxException, which Brigadier
     * reports to the caller. The result is the number of requests listed, or 1 when there are
     * none.
     */
    private static int listBuyRequests(class_2168 source) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        List<PlayerShopManager.PurchaseRequest> requests = PlayerShopManager.listBuyRequestsFor(player);
        CommandSupport.reply(source, RpText.header("Cristal des Échanges - Demandes d'achat"));
        if (requests.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune demande disponible."));
            return 1;
        }
        for (PlayerShopManager.PurchaseRequest request : requests) {
            CommandSupport.reply(source, RpText.coin(PlayerShopManager.requestSummary(request)));
        }
        CommandSupport.reply(source, RpText.info("Utilisez les 8 premiers caractères uniques de l'identifiant."));
        return requests.size();
    }

    /**
     * Creates a buy request from the item the requester holds. Checks run in a fixed order: module
     * enabled, valid coin type, created profile, non-empty held item, then a clean title. Every
     * refusal returns 0 before anything is reserved. With forge set to true the request goes to
     * ForgeMarketRequests instead of the general PlayerShopManager path; everything else is
     * identical.
     */
    private static int createBuyRequest(class_2168 source, boolean forge, String coinType, int totalPrice, int quantity, String title) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        class_3222 requester = source.method_44023();
        RpProfile profile = RpDataManager.get(requester);
        if (!CommandSupport.requireCreated(requester, profile)) return 0;
        // The held stack is passed as a template for the wanted item, so an empty hand is refused
        // before any request is built.
        class_1799 template = requester.method_6047();
        if (template.method_7960()) {
            CommandSupport.reply(source, RpText.error("Tenez un exemplaire exact de l'objet recherché en main."));
            return 0;
        }
        // The title is cut to at most 80 characters, longer than the 64 allowed for shop offers.
        // The trimmed value is both checked and stored.
        String cleanTitle = RpValidation.trim(title, 80);
        if (!RpValidation.isCleanText(cleanTitle, 80)) {
            CommandSupport.reply(source, RpText.error("Titre de demande invalide ou trop long."));
            return 0;
        }
        PlayerShopManager.BuyRequestResult result = forge
            ? ForgeMarketRequests.createForgeRequest(requester, template, quantity, coinType, totalPrice, cleanTitle)
            : PlayerShopManager.createBuyRequest(requester, template, quantity, coinType, totalPrice, cleanTitle, "", "");
        // The three outcomes pick the reply style: success is shown as success, pending as info,
        // and anything else as an error. Both success and pending return 1, so Brigadier treats a
        // pending request as a successful command.
        CommandSupport.reply(source, result.success() ? RpText.success(result.message()) : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()));
        // The identifier is printed whenever a request object came back, whatever the outcome. The
        // player then has the id needed for fulfill, cancel or claim.
        if (result.request() != null) {
            CommandSupport.reply(source, RpText.field("Identifiant", result.request().id));
        }
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Fulfil, cancel and claim share one shape. The typed id is resolved to a UUID, and null means
     * the id was not found or matched more than one request, as the message says. The manager's
     * result is then styled and mapped to 1 or 0 in the same way as on creation.
     */
    private static int fulfillBuyRequest(class_2168 source, String rawId) throws CommandSyntaxException {
        class_3222 provider = source.method_44023();
        UUID requestId = PlayerShopManager.resolveBuyRequestId(source.method_9211(), rawId);
        if (requestId == null) {
            CommandSupport.reply(source, RpText.error("Identifiant de demande introuvable ou ambigu."));
            return 0;
        }
        PlayerShopManager.BuyRequestResult result = PlayerShopManager.fulfillBuyRequest(provider, requestId);
        CommandSupport.reply(source, result.success() ? RpText.success(result.message()) : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()));
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Cancels a buy request through PlayerShopManager.cancelBuyRequest, with the calling player as
     * requester. Any ownership check is left to the manager.
     */
    private static int cancelBuyRequest(class_2168 source, String rawId) throws CommandSyntaxException {
        class_3222 requester = source.method_44023();
        UUID requestId = PlayerShopManager.resolveBuyRequestId(source.method_9211(), rawId);
        if (requestId == null) {
            CommandSupport.reply(source, RpText.error("Identifiant de demande introuvable ou ambigu."));
            return 0;
        }
        PlayerShopManager.BuyRequestResult result = PlayerShopManager.cancelBuyRequest(requester, requestId);
        CommandSupport.reply(source, result.success() ? RpText.success(result.message()) : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()));
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Claims a buy request through PlayerShopManager.claimBuyRequest, with the calling player as
     * requester.
     */
    private static int claimBuyRequest(class_2168 source, String rawId) throws CommandSyntaxException {
        class_3222 requester = source.method_44023();
        UUID requestId = PlayerShopManager.resolveBuyRequestId(source.method_9211(), rawId);
        if (requestId == null) {
            CommandSupport.reply(source, RpText.error("Identifiant de demande introuvable ou ambigu."));
            return 0;
        }
        PlayerShopManager.BuyRequestResult result = PlayerShopManager.claimBuyRequest(requester, requestId);
        CommandSupport.reply(source, result.success() ? RpText.success(result.message()) : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()));
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Shows one offer by numeric id, including inactive ones, which are marked "Indisponible". The
     * seller code is zero-padded to four digits with Locale.ROOT, for example 42 becomes "0042",
     * so the output does not change with the server locale.
     */
    private static int showShop(class_2168 source, int id) {
        PlayerShopManager.ShopOffer offer = PlayerShopManager.get(source.method_9211(), id);
        if (offer == null) {
            CommandSupport.reply(source, RpText.error("Offre introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.header("Offre #" + offer.id));
        CommandSupport.reply(source, RpText.field("Titre", offer.title));
        CommandSupport.reply(source, RpText.field("Objet", offer.itemName));
        CommandSupport.reply(source, RpText.field("Prix", offer.priceText()));
        CommandSupport.reply(source, RpText.field("Vendeur", offer.sellerName + " - " + String.format(Locale.ROOT, "%04d", offer.sellerCode)));
        CommandSupport.reply(source, RpText.field("Statut", offer.active ? "Disponible" : "Indisponible"));
        return 1;
    }

    /**
     * Creates a shop offer from the held item. The seller must have a created profile, a player
     * code above 0 and a non-empty hand. The title is trimmed and checked against a 64-character
     * limit. A null result from PlayerShopManager.create is reported as an invalid quantity. On
     * success the command returns the new offer id rather than 1, so the Brigadier result carries
     * the id.
     */
    private static int createShop(class_2168 source, String coinType, int price, int quantity, String title) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        class_3222 seller = source.method_44023();
        RpProfile profile = RpDataManager.get(seller);
        if (!CommandSupport.requireCreated(seller, profile)) return 0;
        if (profile.getPlayerCode() <= 0) {
            seller.method_7353(RpText.error("Vous devez avoir un code pour créer une offre."), false);
            return 0;
        }
        if (seller.method_6047().method_7960()) {
            seller.method_7353(RpText.error("Tenez l'objet à vendre dans votre main."), false);
            return 0;
        }
        String cleanTitle = RpValidation.trim(title, 64);
        if (!RpValidation.isCleanText(cleanTitle, 64)) {
            seller.method_7353(RpText.error("Nom d'offre invalide ou trop long."), false);
            return 0;
        }
        PlayerShopManager.ShopOffer offer = PlayerShopManager.create(seller, coinType, price, quantity, cleanTitle);
        if (offer == null) {
            seller.method_7353(RpText.error("Impossible de créer l'offre : quantité invalide."), false);
            return 0;
        }
        seller.method_7353(RpText.success("Offre créée : #" + offer.id + " " + offer.title + " - " + offer.priceText() + "."), false);
        CommandSupport.staffLog(source, "shop create #" + offer.id + " " + offer.title + " " + offer.priceText());
        return offer.id;
    }

    private static int buyShop(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 buyer = source.method_44023();
        RpProfile profile = RpDataManager.get(buyer);
        if (!CommandSupport.requireCreated(buyer, profile)) return 0;
        // The offer is read before buy runs, and its French item name is worked out at that point
        // for the receipt. If the id is unknown, receiptItemName stays null and the receipt falls
        // back to the item name on the offer that buy returns.
        PlayerShopManager.ShopOffer beforePurchase = PlayerShopManager.get(buyer.method_5682(), id);
        String receiptItemName = beforePurchase == null ? null : FrenchItemNames.name(beforePurchase.toStack(), beforePurchase.itemName);
        PlayerShopManager.ShopResult result = PlayerShopManager.buy(buyer, id);
        if (!result.success()) {
            buyer.method_7353(RpText.error(result.message()), false);
            return 0;
        }
        buyer.method_7353(RpText.success(result.message()), false);
        // A receipt is only issued after a successful purchase, and giveShopReceipt returns
        // without one when documents are disabled or no offer came back.
        giveShopReceipt(buyer, result.offer(), receiptItemName);
        return 1;
    }

    /**
     * Two cancel paths. If the offer exists, is active and carries the caller's player code,
     * cancelOwn handles it and its message is shown. Otherwise cancel is called with the caller's
     * code and staff flag, which is the path by which staff remove other sellers' offers. A null
     * result there means the offer was not found or the caller may not cancel it.
     */
    private static int cancelShop(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        boolean staff = RenrenixPermissions.isStaff(source);
        PlayerShopManager.ShopOffer current = PlayerShopManager.get(source.method_9211(), id);
        if (current != null && current.active && current.sellerCode == profile.getPlayerCode()) {
            PlayerShopManager.ShopResult result = PlayerShopManager.cancelOwn(player, id);
            player.method_7353(result.success() ? RpText.success(result.message()) : RpText.error(result.message()), false);
            if (result.success()) CommandSupport.staffLog(source, "shop cancel #" + id);
            return result.success() ? 1 : 0;
        }
        PlayerShopManager.ShopOffer offer = PlayerShopManager.cancel(source.method_9211(), id, profile.getPlayerCode(), staff);
        if (offer == null) {
            player.method_7353(RpText.error("Offre introuvable ou vous n'avez pas le droit de l'annuler."), false);
            return 0;
        }
        player.method_7353(RpText.success("Offre annulée : #" + offer.id + " " + offer.title + "."), false);
        CommandSupport.staffLog(source, "shop cancel #" + offer.id);
        return 1;
    }

    /**
     * Builds and hands over a sealed receipt document for a completed purchase. It is skipped when
     * there is no offer or when documents are disabled in the config. The buyer's displayed name
     * falls back to the account name through getDisplayName. The item name prefers the
     * pre-purchase French name when one was found. giveOrDrop means a full inventory still yields
     * the receipt.
     */
    private static void giveShopReceipt(class_3222 buyer, PlayerShopManager.ShopOffer offer, String receiptItemName) {
        if (offer == null || !RenrenixConfig.get(buyer.method_5682()).documentsEnabled) {
            return;
        }
        RpProfile profile = RpDataManager.get(buyer);
        String buyerName = profile.getDisplayName(buyer.method_5477().getString());
        ShopReceiptText text = ShopReceiptText.forPurchase(
            buyerName,
            profile.getFormattedCode(),
            offer.title,
            receiptItemName == null ? offer.itemName : receiptItemName,
            offer.itemAmount,
            offer.sellerName,
            offer.sellerCode,
            offer.priceText()
        );
        class_1799 receipt = RpDocumentItem.create("recu", text.title(), text.content(), "Registre des Boutiques");
        RpDocumentItem.seal(receipt, "Guilde d'Renrenix");
        CommandSupport.giveOrDrop(buyer, receipt);
    }

    /**
     * /salaire shows the caller's salary status. The force and reset subcommands are staff only
     * and take a target player.
     */
    private static void registerSalary(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("salaire")
            .executes(context -> showSalary(context.getSource()))
            .then(class_2170.method_9247("force").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                    .executes(context -> forceSalary(context.getSource(), class_2186.method_9315(context, "joueur")))))
            .then(class_2170.method_9247("reset").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                    .executes(context -> resetSalary(context.getSource(), class_2186.method_9315(context, "joueur")))))
        );
    }

    /**
     * Shows the personal bank balance as one message: a header, a newline component, then the
     * balance field.
     */
    private static int showBank(class_2168 source) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        player.method_7353(RpText.header("Banque Renrenix")
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Solde", MoneyManager.describeValue(profile.getBank()))), false);
        return 1;
    }

    /**
     * Moves coins from the purse into the personal bank. The amount must be a multiple of 5, for
     * example 25 passes and 27 is refused before any coins move. Coins are taken first and the
     * bank is credited only when take succeeds. RpDataManager.save then persists the profile.
     */
    private static int depositBank(class_2168 source, int amount) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        if (amount % 5 != 0) {
            player.method_7353(RpText.error("Le montant du dépôt doit être un multiple de 5, la valeur d'une pièce d'argent."), false);
            return 0;
        }
        if (!MoneyManager.take(player, amount)) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne."), false);
            return 0;
        }
        RpProfile profile = RpDataManager.get(player);
        profile.depositBank(amount);
        RpDataManager.save(player);
        player.method_7353(RpText.coin(MoneyManager.describeValue(amount) + " déposée. Banque : " + MoneyManager.describeValue(profile.getBank()) + "."), false);
        return 1;
    }

    /**
     * Moves value from the personal bank into the purse, limited by both the bank balance and the
     * free purse space. withdrawable is min(amount, bank): asking 100 with 60 in the bank gives
     * 60. The cast to int holds because the result never exceeds amount, which is at most 999,999.
     * A zero or negative result is refused.
     */
    private static int withdrawBank(class_2168 source, int amount) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        int withdrawable = (int) Math.min(amount, profile.getBank());
        if (withdrawable <= 0) {
            player.method_7353(RpText.error("Votre banque ne contient pas assez de monnaie Astrakanienne."), false);
            return 0;
        }
        // giveToInventory may insert less than asked. The bank is debited only by the inserted
        // value, so whatever did not fit stays in the bank. For example, withdrawable 60 with room
        // for 40 debits 40 and leaves 20 banked.
        int inserted = MoneyManager.giveToInventory(player, withdrawable);
        if (inserted <= 0) {
            player.method_7353(RpText.error("Bourse pleine : aucune monnaie n'a été retirée de la banque."), false);
            return 0;
        }
        profile.withdrawBank(inserted);
        RpDataManager.save(player);
        if (inserted < withdrawable) {
            player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée. Le reste est resté en banque faute de place."), false);
        } else {
            player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée."), false);
        }
        player.method_7353(RpText.coin("Banque : " + MoneyManager.describeValue(profile.getBank()) + "."), false);
        return 1;
    }

    /**
     * Staff credit to a target's personal bank. No coins are taken from anyone, and the profile is
     * saved right away. The target receives the new balance while the staff source gets a
     * confirmation and a log line.
     */
    private static int giveBank(class_2168 source, class_3222 target, int amount) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        RpProfile profile = RpDataManager.get(target);
        profile.depositBank(amount);
        RpDataManager.save(target);
        target.method_7353(RpText.coin("Banque creditee : " + MoneyManager.describeValue(amount) + ". Solde : " + MoneyManager.describeValue(profile.getBank()) + "."), false);
        CommandSupport.reply(source, RpText.coin(MoneyManager.describeValue(amount) + " ajoutee a la banque de " + target.method_5477().getString() + "."));
        CommandSupport.staffLog(source, "givebank " + target.method_5477().getString() + " +" + amount);
        return 1;
    }

    /**
     * Shows the guild bank balance read from EconomyManager.
     */
    private static int showGuildBank(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        long balance = EconomyManager.getGuildBank(source.method_9211());
        CommandSupport.reply(source, RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."));
        return 1;
    }

    /**
     * Prints the newest guild bank history entries, up to the requested number of lines, each
     * through entry.format(). It returns the count shown, or 1 when there is no history.
     */
    private static int showGuildBankHistory(class_2168 source, int lines) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        List<EconomyManager.GuildBankHistoryEntry> history = EconomyManager.listGuildBankHistory(source.method_9211(), lines);
        CommandSupport.reply(source, RpText.header("Historique Banque de Guilde"));
        if (history.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune entrée bancaire pour le moment."));
            return 1;
        }
        for (EconomyManager.GuildBankHistoryEntry entry : history) {
            CommandSupport.reply(source, RpText.info(entry.format()));
        }
        return history.size();
    }

    /**
     * Deposits purse coins into the guild bank under the same multiple-of-5 rule as the personal
     * bank. Coins are taken first, and the guild bank is credited only when take succeeds. The
     * actor is recorded for the history, and the reply uses the balance returned by
     * depositGuildBank.
     */
    private static int depositGuildBank(class_2168 source, int amount) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        if (amount % 5 != 0) {
            player.method_7353(RpText.error("Le montant du dépôt doit être un multiple de 5, la valeur d'une pièce d'argent."), false);
            return 0;
        }
        if (!MoneyManager.take(player, amount)) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne."), false);
            return 0;
        }
        long balance = EconomyManager.depositGuildBank(source.method_9211(), amount, CommandSupport.actor(source));
        player.method_7353(RpText.coin(MoneyManager.describeValue(amount) + " déposée dans la Banque de Guilde."), false);
        CommandSupport.reply(source, RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."));
        CommandSupport.staffLog(source, "guildbank deposit +" + amount);
        return 1;
    }

    /**
     * Withdraws guild bank value into the caller's purse. The coins are given first and the guild
     * bank is then debited by exactly what was inserted, so only value that fit leaves the bank.
     * Example: asking 200 with 150 in the guild bank and room for 100 gives withdrawable 150,
     * inserted 100, a debit of 100, and 50 left in the bank.
     */
    private static int withdrawGuildBank(class_2168 source, int amount) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        long bank = EconomyManager.getGuildBank(source.method_9211());
        int withdrawable = (int) Math.min(amount, bank);
        if (withdrawable <= 0) {
            CommandSupport.reply(source, RpText.error("La Banque de Guilde ne contient pas assez de monnaie Astrakanienne."));
            return 0;
        }
        // The purse is snapshotted before the coins are added. If the guild bank debit then fails,
        // restore puts the purse back, so coins never appear without a matching debit.
        MoneyManager.MoneySnapshot before = MoneyManager.snapshot(player);
        int inserted = MoneyManager.giveToInventory(player, withdrawable);
        if (inserted <= 0) {
            CommandSupport.reply(source, RpText.error("Bourse pleine : aucune monnaie n'a été retirée de la Banque de Guilde."));
            return 0;
        }
        if (!EconomyManager.withdrawGuildBank(source.method_9211(), inserted, CommandSupport.actor(source))) {
            MoneyManager.restore(player, before);
            CommandSupport.reply(source, RpText.error("La Banque de Guilde ne contient plus assez de monnaie Astrakanienne."));
            return 0;
        }
        // The balance is read again after the debit, so the reply shows the stored value rather
        // than a figure computed here.
        long balance = EconomyManager.getGuildBank(source.method_9211());
        if (inserted < withdrawable) {
            player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde. Le reste est resté dans le coffre faute de place."), false);
        } else {
            player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde."), false);
        }
        CommandSupport.reply(source, RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."));
        CommandSupport.staffLog(source, "guildbank withdraw -" + inserted);
        return 1;
    }
    /**
     * Clears the guild bank robbery cooldown for the target, keyed by the target's method_5667
     * value, and logs it for staff.
     */
    private static int resetGuildBankRobbery(class_2168 source, class_3222 target) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.resetGuildBankRobberyCooldown(source.method_9211(), target.method_5667());
        CommandSupport.reply(source, RpText.success("Cooldown de vol de Banque de Guilde réinitialisé pour " + target.method_5477().getString() + "."));
        CommandSupport.staffLog(source, "guildbank resetvol " + target.method_5477().getString());
        return 1;
    }

    /**
     * Shows the current economy settings, all taken from one EconomySettings snapshot: guild bank
     * balance, market tax percent, property tax and chest location.
     */
    private static int showEconomy(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.EconomySettings settings = EconomyManager.settings(source.method_9211());
        CommandSupport.reply(source, RpText.header("Économie d'Renrenix"));
        CommandSupport.reply(source, RpText.field("Banque de Guilde", MoneyManager.describeValue(settings.guildBank())));
        CommandSupport.reply(source, RpText.field("Taxe de marché", settings.marketTaxPercent() + "%"));
        CommandSupport.reply(source, RpText.field("Taxe foncière", settings.propertyTaxText()));
        CommandSupport.reply(source, RpText.field("Coffre physique", settings.guildBankChestText()));
        return 1;
    }

    /**
     * Explains the tax commands using live values. previewMarketTax on 100 shows how a sale of 100
     * splits between the seller and the guild bank at the current rate. There is no module check
     * here.
     */
    private static int showEconomyTaxHelp(class_2168 source) {
        EconomyManager.EconomySettings settings = EconomyManager.settings(source.method_9211());
        EconomyManager.MarketTaxResult example = EconomyManager.previewMarketTax(source.method_9211(), 100);
        CommandSupport.reply(source, RpText.header("Économie — aide des taxes"));
        CommandSupport.reply(source, RpText.field("Taxe de marché", "/economie taxe marche <pourcentage>"));
        CommandSupport.reply(source, RpText.info("Avec la taxe actuelle de " + settings.marketTaxPercent() + " %, une vente de 100 verse " + example.netValue() + " au vendeur et " + example.taxValue() + " à la Banque de Guilde."));
        CommandSupport.reply(source, RpText.field("Taxe foncière", "/economie taxe fonciere <or|argent> <montant>"));
        CommandSupport.reply(source, RpText.info("Le montant configuré est demandé pour chaque propriété lors de la collecte."));
        CommandSupport.reply(source, RpText.field("Collecte", "/economie taxe collecter"));
        CommandSupport.reply(source, RpText.info("La collecte affiche les propriétés payées, les impayés, le total collecté et crédite la Banque de Guilde."));
        return 1;
    }

    /**
     * Stores the market tax and echoes the percent from the returned settings rather than the
     * argument, so the message and the log show what was actually stored.
     */
    private static int setEconomyMarketTax(class_2168 source, int percent) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.EconomySettings settings = EconomyManager.setMarketTax(source.method_9211(), percent);
        CommandSupport.reply(source, RpText.success("Taxe de marché définie à " + settings.marketTaxPercent() + "%."));
        CommandSupport.staffLog(source, "economie taxe marche " + settings.marketTaxPercent());
        return 1;
    }

    /**
     * Sets the per-property tax for one coin type after validating it. An amount of 0 is allowed
     * by the argument range. The message and the log use the settings' own text for the tax.
     */
    private static int setEconomyPropertyTax(class_2168 source, String coinType, int amount) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        EconomyManager.EconomySettings settings = EconomyManager.setPropertyTax(source.method_9211(), coinType, amount);
        CommandSupport.reply(source, RpText.success("Taxe foncière définie : " + settings.propertyTaxText() + "."));
        CommandSupport.staffLog(source, "economie taxe fonciere " + settings.propertyTaxText());
        return 1;
    }

    /**
     * Runs a property tax collection. When nothing was collected, paid or failed, it reports that
     * no tax is active and returns 1. Otherwise it reports the totals and returns max(1, paid),
     * for example 0 paid and 3 unpaid still returns 1.
     */
    private static int collectEconomyPropertyTaxes(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.PropertyTaxResult result = EconomyManager.collectPropertyTaxes(source.method_9211(), CommandSupport.actor(source));
        if (result.collectedValue() <= 0L && result.paidProperties() <= 0 && result.failedProperties() <= 0) {
            CommandSupport.reply(source, RpText.info("Aucune taxe foncière active à collecter."));
            return 1;
        }
        CommandSupport.reply(source, RpText.coin("Taxes foncières collectées : " + MoneyManager.describeValue(result.collectedValue())
            + " (" + result.paidProperties() + " payée(s), " + result.failedProperties() + " impayée(s))."));
        CommandSupport.staffLog(source, "economie taxe collecter +" + result.collectedValue());
        return Math.max(1, result.paidProperties());
    }

    /**
     * Pays a contract to the player with the given code, through EconomyManager.payContract with
     * the actor recorded. On success it shows the manager's message and the guild bank balance it
     * returned. The log uses the normalized coin type.
     */
    private static int payEconomyContract(class_2168 source, int code, String coinType, int amount, String reason) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        EconomyManager.ContractPaymentResult result = EconomyManager.payContract(source.method_9211(), code, coinType, amount, reason, CommandSupport.actor(source));
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.coin("Contrat payé : " + result.message() + " Banque de Guilde : " + MoneyManager.describeValue(result.guildBankBalance()) + "."));
        CommandSupport.staffLog(source, "economie contrat payer code=" + code + " " + amount + " " + MoneyManager.normalizeCoinType(coinType));
        return 1;
    }

    /**
     * Shows where the physical guild bank chest is set, as text from the settings.
     */
    private static int showEconomyGuildBankChest(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.EconomySettings settings = EconomyManager.settings(source.method_9211());
        CommandSupport.reply(source, RpText.field("Coffre physique de Banque de Guilde", settings.guildBankChestText()));
        return 1;
    }

    /**
     * Sets the chest at the calling player's current block position by delegating to
     * setEconomyGuildBankChest.
     */
    private static int setEconomyGuildBankChestHere(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        return setEconomyGuildBankChest(source, player.method_24515());
    }

    /**
     * Stores the chest position. Unlike the other settings calls, this passes the source's
     * method_9225() value to EconomyManager together with the position. The reply and the log echo
     * the chest text from the returned settings.
     */
    private static int setEconomyGuildBankChest(class_2168 source, class_2338 pos) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.EconomySettings settings = EconomyManager.setGuildBankChest(source.method_9225(), pos);
        CommandSupport.reply(source, RpText.success("Coffre physique de Banque de Guilde défini : " + settings.guildBankChestText() + "."));
        CommandSupport.staffLog(source, "economie coffre " + settings.guildBankChestText());
        return 1;
    }

    /**
     * Removes the chest setting and logs it for staff.
     */
    private static int clearEconomyGuildBankChest(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.clearGuildBankChest(source.method_9211());
        CommandSupport.reply(source, RpText.success("Coffre physique de Banque de Guilde retiré."));
        CommandSupport.staffLog(source, "economie coffre clear");
        return 1;
    }

    /**
     * Force-stops the guild bank alerts and returns how many were stopped. When none were active
     * it replies with info and still returns 1, and only a positive count is logged.
     */
    private static int forceStopAlerts(class_2168 source) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        int count = EconomyManager.forceStopGuildBankAlerts(source.method_9211(), CommandSupport.actor(source));
        if (count <= 0) {
            CommandSupport.reply(source, RpText.info("Aucune alerte bancaire active."));
            return 1;
        }
        CommandSupport.reply(source, RpText.success(count + " alerte(s) bancaire(s) stoppée(s)."));
        CommandSupport.staffLog(source, "alerte stopforce count=" + count);
        return count;
    }

    /**
     * Shows the caller's salary, the next payment time and, when reputation changes it, the base
     * amount. The config interval in ticks is raised to at least 1200 and multiplied by 50 ms per
     * tick. A setting of 600 becomes 1200, which gives 60,000 ms. A salary of 0 or less is
     * reported as the job having no guild salary.
     */
    private static int showSalary(class_2168 source) throws CommandSyntaxException {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!CommandSupport.requireCreated(player, profile)) return 0;
        long intervalMillis = Math.max(1200, RenrenixConfig.get(source.method_9211()).salaryIntervalTicks) * 50L;
        EconomyManager.SalaryInfo info = EconomyManager.salaryInfo(source.method_9211(), player.method_5667(), profile.getJob(), profile.getReputation(), intervalMillis);
        if (info.amount() <= 0) {
            player.method_7353(RpText.info("Votre métier ne possède pas de salaire de Guilde."), false);
            return 1;
        }
        String text = "Salaire de " + JobType.visibleName(profile.getJob()) + " : " + MoneyManager.describeValue(info.amount())
            + " (" + CommandSupport.salarySilverEquivalent(info.amount()) + ") versé automatiquement en banque.";
        // The base amount and reputation are added only when the paid amount differs from the
        // base, so unmodified salaries show a single figure.
        if (info.baseAmount() != info.amount()) {
            text += " Base : " + MoneyManager.describeValue(info.baseAmount()) + ", réputation : " + profile.getReputation() + ".";
        }
        // A positive remaining time is formatted; zero or less is shown as an imminent payment.
        if (info.remainingMillis() > 0L) {
            player.method_7353(RpText.salary(text + " Prochain versement dans " + formatRemainingMillis(info.remainingMillis()) + "."), false);
        } else {
            player.method_7353(RpText.salary(text + " Prochain versement imminent."), false);
        }
        return 1;
    }

    /**
     * Forces an immediate salary payment for the target. A failure covers both a character that is
     * not created and a zero salary. The target's message is sent with the flag set to true,
     * unlike the other player messages in this class.
     */
    private static int forceSalary(class_2168 source, class_3222 target) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.SalaryPayment payment = EconomyManager.forceSalary(target);
        if (!payment.success()) {
            CommandSupport.reply(source, RpText.error("Impossible de verser le salaire : personnage non créé ou salaire nul."));
            return 0;
        }
        String value = MoneyManager.describeValue(payment.amount()) + " (" + CommandSupport.salarySilverEquivalent(payment.amount()) + ")";
        target.method_7353(RpText.salary("+" + MoneyManager.describeValue(payment.amount())), true);
        CommandSupport.reply(source, RpText.salary("Salaire forcé pour " + target.method_5477().getString() + " : " + value + "."));
        CommandSupport.staffLog(source, "salary force " + target.method_5477().getString() + " +" + payment.amount());
        return 1;
    }

    /**
     * Clears the target's salary cooldown through EconomyManager and logs it for staff.
     */
    private static int resetSalary(class_2168 source, class_3222 target) {
        if (!CommandSupport.moneyModuleEnabled(source)) return 0;
        EconomyManager.resetSalaryCooldown(source.method_9211(), target.method_5667());
        CommandSupport.reply(source, RpText.success("Cooldown de salaire réinitialisé pour " + target.method_5477().getString() + "."));
        CommandSupport.staffLog(source, "salary reset " + target.method_5477().getString());
        return 1;
    }

    /**
     * Turns milliseconds into short text, rounding up to whole seconds with a floor of 1, so 1 ms
     * reads "1s". With an hour or more only hours and minutes show: 3,725,000 ms is 3725 s, which
     * gives "1h 2m". Below an hour, minutes and seconds show: 61,500 ms rounds to 62 s, which
     * gives "1m 2s".
     */
    private static String formatRemainingMillis(long millis) {
        long seconds = Math.max(1L, (long) Math.ceil(millis / 1000.0));
        long hours = seconds / 3600L;
        // The modulo 3600 drops whole hours before dividing, so minutes stay in 0–59. In the same
        // way, modulo 60 keeps remainingSeconds in 0–59.
        long minutes = seconds % 3600L / 60L;
        long remainingSeconds = seconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + remainingSeconds + "s";
        }
        return remainingSeconds + "s";
    }

}
