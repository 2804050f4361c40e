/*
 * Registers the /taverne command tree and implements each command as a small handler that reads
 * the parsed arguments, calls the tavern, recipe, work, rescue-NPC or player-shop manager, and
 * reports the outcome to the command source. Handlers return 0 on refusal or failure, and 1 or a
 * list size on success; that value becomes the command result. Tavern and recipe mutations go
 * through reportMutation or reportRecipeMutation, which send the error or success text and write a
 * staff audit entry only on success. Staff-only branches are gated by requires on their literal.
 * Management commands open to players check mayManage before calling the manager. Recipe
 * ingredients arrive as one free-text argument and are parsed here into item and count pairs.
 */
package fr.renrenix.rp.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.RecipeNaming;
import fr.renrenix.rp.jobs.tavern.TavernAlcoholSettings;
import fr.renrenix.rp.jobs.tavern.TavernConsumableEffect;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.jobs.tavern.TavernProductCategory;
import fr.renrenix.rp.jobs.tavern.TavernRecipe;
import fr.renrenix.rp.jobs.tavern.TavernRecipeManager;
import fr.renrenix.rp.jobs.tavern.TavernRecipeRarity;
import fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager;
import fr.renrenix.rp.jobs.tavern.TavernWorkManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2191;
import net.minecraft.class_2232;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Holds only static command handlers; the private constructor keeps it from being instantiated.
 */
public final class TavernCommands {
    private TavernCommands() {
    }

    /**
     * Builds every branch on one root literal and registers it once at the end, so each branch
     * must be attached to root before dispatcher.register runs. Bare /taverne and /taverne aide
     * both run help. Multi-argument chains are built innermost first: the executing leaf is
     * created, then each parent argument wraps it with then. That is why a leaf lambda can read
     * every argument named on its path, such as taverne, actif and rayon for the rescue delay.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        var root = class_2170.method_9247("taverne")
                .executes(context -> help(context.getSource()));
        root.then(class_2170.method_9247("aide").executes(context -> help(context.getSource())));
        root.then(class_2170.method_9247("liste").executes(context -> listTaverns(context.getSource())));
        root.then(class_2170.method_9247("info").then(tavernArgument()
                .executes(context -> info(context.getSource(), class_2232.method_9443(context, "taverne").toString()))));
        // The staff gate sits on the literal, so the whole subtree is rejected for non-staff
        // sources, including the greedy name that swallows the rest of the line.
        root.then(class_2170.method_9247("publique").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("creer").then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                        .executes(context -> createPublic(context.getSource(), StringArgumentType.getString(context, "nom"))))));
        // Property ids start at 1, and the greedy name must come last because it consumes every
        // remaining word.
        root.then(class_2170.method_9247("propriete").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("lier").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                        .then(class_2170.method_9244("nom", StringArgumentType.greedyString()).executes(context -> linkProperty(
                                context.getSource(), IntegerArgumentType.getInteger(context, "id"),
                                StringArgumentType.getString(context, "nom")))))));
        root.then(class_2170.method_9247("supprimer").requires(RenrenixPermissions::isStaff)
                .then(tavernArgument().executes(context -> delete(context.getSource(), class_2232.method_9443(context, "taverne").toString()))));
        // point carries no staff requirement; setPoint decides access itself through mayManage.
        root.then(class_2170.method_9247("point").then(tavernArgument()
                .executes(context -> setPoint(context.getSource(), class_2232.method_9443(context, "taverne").toString()))));
        // Two separate joueur builders are needed because each one is attached under its own fresh
        // tavernArgument; they differ only in the add flag passed to setManager.
        var addManager = class_2170.method_9244("joueur", class_2191.method_9329())
                .executes(context -> setManager(context.getSource(), class_2232.method_9443(context, "taverne").toString(),
                        class_2191.method_9330(context, "joueur"), true));
        var removeManager = class_2170.method_9244("joueur", class_2191.method_9329())
                .executes(context -> setManager(context.getSource(), class_2232.method_9443(context, "taverne").toString(),
                        class_2191.method_9330(context, "joueur"), false));
        root.then(class_2170.method_9247("gerant")
                .then(class_2170.method_9247("ajouter").then(tavernArgument().then(addManager)))
                .then(class_2170.method_9247("retirer").then(tavernArgument().then(removeManager))));
        // The delay accepts 1 to 3600 seconds and the radius 2 to 128, giving the syntax secours
        // configurer <taverne> <actif> <rayon> <delai_secondes>.
        var delay = class_2170.method_9244("delai_secondes", IntegerArgumentType.integer(1, 3_600))
                .executes(context -> configureRescue(context.getSource(),
                        class_2232.method_9443(context, "taverne").toString(), BoolArgumentType.getBool(context, "actif"),
                        IntegerArgumentType.getInteger(context, "rayon"),
                        IntegerArgumentType.getInteger(context, "delai_secondes")));
        var radius = class_2170.method_9244("rayon", IntegerArgumentType.integer(2, 128)).then(delay);
        var enabled = class_2170.method_9244("actif", BoolArgumentType.bool()).then(radius);
        // Only creer is staff-gated; configurer relies on mayManage inside configureRescue, and
        // statut is open to any source.
        root.then(class_2170.method_9247("secours")
                .then(class_2170.method_9247("creer").requires(RenrenixPermissions::isStaff)
                        .then(tavernArgument().executes(context -> createRescueNpc(
                                context.getSource(), class_2232.method_9443(context, "taverne").toString()))))
                .then(class_2170.method_9247("configurer").then(tavernArgument().then(enabled)))
                .then(class_2170.method_9247("statut").then(tavernArgument()
                        .executes(context -> rescueStatus(context.getSource(), class_2232.method_9443(context, "taverne").toString())))));
        root.then(class_2170.method_9247("carte").then(tavernArgument()
                .executes(context -> productionCard(context.getSource(), class_2232.method_9443(context, "taverne").toString()))));
        // The recipe here is read as a single word, so an id such as hydromel_dastrakana works but
        // a quoted label with spaces does not.
        root.then(class_2170.method_9247("preparer")
                .then(tavernArgument().then(recipeArgument().executes(context -> prepare(context.getSource(),
                        class_2232.method_9443(context, "taverne").toString(),
                        StringArgumentType.getString(context, "recette"))))));
        // preparation, recuperer and annuler take no tavern or recipe argument; the work manager
        // receives only the calling player.
        root.then(class_2170.method_9247("preparation")
                .executes(context -> preparationStatus(context.getSource())));
        root.then(class_2170.method_9247("recuperer")
                .executes(context -> collectPreparation(context.getSource())));
        root.then(class_2170.method_9247("annuler")
                .executes(context -> cancelPreparation(context.getSource())));
        // stock deposer takes <taverne> <piece> <prix_unitaire> <quantite> <nom>, with a price of
        // 1 to 999999 and a quantity of 1 to 16. acheter and retirer instead address an existing
        // offer by its numeric id.
        root.then(class_2170.method_9247("stock")
                .then(class_2170.method_9247("liste").then(tavernArgument()
                        .executes(context -> listStock(context.getSource(), class_2232.method_9443(context, "taverne").toString()))))
                .then(class_2170.method_9247("deposer").then(tavernArgument()
                        .then(class_2170.method_9244("piece", StringArgumentType.word())
                                .then(class_2170.method_9244("prix_unitaire", IntegerArgumentType.integer(1, 999_999))
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 16))
                                                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                                        .executes(context -> depositStock(
                                                                context.getSource(),
                                                                class_2232.method_9443(context, "taverne").toString(),
                                                                StringArgumentType.getString(context, "piece"),
                                                                IntegerArgumentType.getInteger(context, "prix_unitaire"),
                                                                IntegerArgumentType.getInteger(context, "quantite"),
                                                                StringArgumentType.getString(context, "nom")))))))))
                .then(class_2170.method_9247("acheter").then(class_2170.method_9244("offre", IntegerArgumentType.integer(1))
                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 16))
                                .executes(context -> buyStock(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "offre"),
                                        IntegerArgumentType.getInteger(context, "quantite"))))))
                .then(class_2170.method_9247("retirer").then(class_2170.method_9244("offre", IntegerArgumentType.integer(1))
                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 16))
                                .executes(context -> withdrawStock(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "offre"),
                                        IntegerArgumentType.getInteger(context, "quantite")))))));
        // The metadata chain is assembled from its leaf upwards and is typed as modele, piece,
        // prix, xp, then description; the description is greedy and therefore comes last.
        var restDescription = class_2170
                        .method_9244("description", StringArgumentType.greedyString())
                        .executes(context -> recipeMetadata(
                                context.getSource(),
                                StringArgumentType.getString(context, "recette"),
                                StringArgumentType.getString(context, "modele"),
                                StringArgumentType.getString(context, "piece"),
                                IntegerArgumentType.getInteger(context, "prix"),
                                IntegerArgumentType.getInteger(context, "xp"),
                                StringArgumentType.getString(context, "description")));
        var restExperience = class_2170
                        .method_9244("xp", IntegerArgumentType.integer(0, 10_000))
                        .then(restDescription);
        var restPrice = class_2170
                        .method_9244("prix", IntegerArgumentType.integer(0, 999_999))
                        .then(restExperience);
        // The suggestions offer only argent and or, but any other word still parses;
        // recipeMetadata then rejects it through MoneyManager.isValidCoinType.
        var restCoin = class_2170
                        .method_9244("piece", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(List.of("argent", "or"), builder))
                        .then(restPrice);
        var restModel = class_2170
                        .method_9244("modele", StringArgumentType.word())
                        .then(restCoin);
        // The alcohol duration may be 0 here; recipeAlcohol refuses 0 only for an enabled kind
        // other than aucun.
        var alcoholDuration = class_2170
                        .method_9244("duree_secondes", IntegerArgumentType.integer(0, 600))
                        .executes(context -> recipeAlcohol(
                                context.getSource(),
                                StringArgumentType.getString(context, "recette"),
                                StringArgumentType.getString(context, "type"),
                                BoolArgumentType.getBool(context, "effets_actifs"),
                                IntegerArgumentType.getInteger(context, "duree_secondes")));
        var alcoholEnabled = class_2170
                        .method_9244("effets_actifs", BoolArgumentType.bool())
                        .then(alcoholDuration);
        // The suggested kinds are hints only. Unknown words reach recipeAlcohol, which rejects any
        // word that maps to NONE unless it is aucun.
        var alcoholKind = class_2170
                        .method_9244("type", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(
                                List.of("aucun", "biere", "vin", "hydromel"), builder))
                        .then(alcoholEnabled);
        // Leaf of effet definir <recette> <effet> <duree_secondes> <amplificateur> <actif>. Its
        // duree_secondes is a separate builder from the alcohol one with the same name, and it is
        // ranged 1 to 1800 instead of 0 to 600.
        var effectEnabled = class_2170
                        .method_9244("actif", BoolArgumentType.bool())
                        .executes(context -> recipeEffect(
                                context.getSource(),
                                StringArgumentType.getString(context, "recette"),
                                class_2232.method_9443(context, "effet").toString(),
                                IntegerArgumentType.getInteger(context, "duree_secondes"),
                                IntegerArgumentType.getInteger(context, "amplificateur"),
                                BoolArgumentType.getBool(context, "actif")));
        var effectAmplifier = class_2170
                        .method_9244("amplificateur", IntegerArgumentType.integer(0, 4))
                        .then(effectEnabled);
        var effectDuration = class_2170
                        .method_9244("duree_secondes", IntegerArgumentType.integer(1, 1_800))
                        .then(effectAmplifier);
        // Effect ids are suggested from the keys of class_7923.field_41174; recipeEffect queries
        // the same registry again to confirm that the typed id exists.
        var effectId = class_2170
                        .method_9244("effet", class_2232.method_9441())
                        .suggests((context, builder) -> class_2172.method_9270(
                                class_7923.field_41174.method_10235(), builder))
                        .then(effectDuration);
        // The removal branch needs its own effet builder because it executes here, whereas
        // effectId continues on to the duration argument.
        var effectRemoveId = class_2170
                        .method_9244("effet", class_2232.method_9441())
                        .suggests((context, builder) -> class_2172.method_9270(
                                class_7923.field_41174.method_10235(), builder))
                        .executes(context -> removeRecipeEffect(
                                context.getSource(),
                                StringArgumentType.getString(context, "recette"),
                                class_2232.method_9443(context, "effet").toString()));
        // Putting requires on the effet literal gates both definir and retirer at once.
        var effectRoot = class_2170
                        .method_9247("effet")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9247("definir").then(recipeArgument().then(effectId)))
                        .then(class_2170.method_9247("retirer").then(recipeArgument().then(effectRemoveId)));
        // Only recette liste is open to everyone. definir, metadata, alcool, effet and supprimer
        // each carry a staff requirement, either on their own literal or inside
        // recipeDefinitionBranch.
        root.then(class_2170.method_9247("recette")
                .then(class_2170.method_9247("liste").executes(context -> listRecipes(context.getSource())))
                .then(recipeDefinitionBranch())
                .then(class_2170.method_9247("metadata").requires(RenrenixPermissions::isStaff)
                        .then(recipeArgument().then(restModel)))
                .then(class_2170.method_9247("alcool").requires(RenrenixPermissions::isStaff)
                        .then(recipeArgument().then(alcoholKind)))
                .then(effectRoot)
                .then(class_2170.method_9247("supprimer").requires(RenrenixPermissions::isStaff)
                        .then(recipeArgument().executes(context -> deleteRecipe(
                                context.getSource(), StringArgumentType.getString(context, "recette"))))));
        dispatcher.register(root);
    }

    /**
     * Builds the staff-only "recette definir" branch. The recipe is read with
     * StringArgumentType.string(), unlike the single-word recipeArgument(), so a quoted label with
     * spaces is accepted. RecipeNaming then derives the id, for example "Hydromel d'Renrenix"
     * becomes hydromel_dastrakana as shown in the help.
     */
    static LiteralArgumentBuilder<class_2168> recipeDefinitionBranch() {
        // Leaf of the definition chain. The typed order is categorie, rarete, maitrise, quantite,
        // preparation_secondes, faim, saturation, and finally the greedy ingredient list, which
        // swallows the rest of the line.
        var definitionIngredients = class_2170
                        .method_9244("ingredients", StringArgumentType.greedyString())
                        .executes(context -> defineRecipe(
                                context.getSource(),
                                StringArgumentType.getString(context, "recette"),
                                StringArgumentType.getString(context, "categorie"),
                                StringArgumentType.getString(context, "rarete"),
                                IntegerArgumentType.getInteger(context, "maitrise"),
                                IntegerArgumentType.getInteger(context, "quantite"),
                                IntegerArgumentType.getInteger(context, "preparation_secondes"),
                                IntegerArgumentType.getInteger(context, "faim"),
                                FloatArgumentType.getFloat(context, "saturation"),
                                StringArgumentType.getString(context, "ingredients")));
        var definitionSaturation = class_2170
                        .method_9244("saturation", FloatArgumentType.floatArg(0, 20))
                        .then(definitionIngredients);
        var definitionHunger = class_2170
                        .method_9244("faim", IntegerArgumentType.integer(0, 20))
                        .then(definitionSaturation);
        var definitionDuration = class_2170
                        .method_9244(
                                "preparation_secondes",
                                IntegerArgumentType.integer(1, 3_600))
                        .then(definitionHunger);
        var definitionQuantity = class_2170
                        .method_9244("quantite", IntegerArgumentType.integer(1, 16))
                        .then(definitionDuration);
        var definitionMastery = class_2170
                        .method_9244("maitrise", IntegerArgumentType.integer(1, 20))
                        .then(definitionQuantity);
        // Category and rarity are read as free words with suggestions; defineRecipe looks them up
        // and passes null for unrecognised text.
        var definitionRarity = class_2170
                        .method_9244("rarete", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(
                                List.of("commune", "avancee", "rare", "exceptionnelle"), builder))
                        .then(definitionMastery);
        var definitionCategory = class_2170
                        .method_9244("categorie", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(
                                List.of("plat_simple", "boisson", "repas_rare"), builder))
                        .then(definitionRarity);
        return class_2170.method_9247("definir")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("recette", StringArgumentType.string())
                                .then(definitionCategory));
    }

    /**
     * Reference argument shared by most branches. Suggestions are recomputed from
     * TavernManager.all on each completion request, so new taverns appear without rebuilding the
     * tree. A fresh builder is returned per call because then() adds children to the builder
     * itself; a shared instance would collect the children of every branch that uses it.
     */
    private static RequiredArgumentBuilder<class_2168, class_2960> tavernArgument() {
        return class_2170.method_9244("taverne", class_2232.method_9441())
                .suggests((context, builder) -> class_2172.method_9264(TavernManager
                        .all(context.getSource().method_9211()).stream()
                        .map(tavern -> tavern.reference), builder));
    }

    /**
     * Suggests the current recipe ids on each request; as a single word it matches ids, not labels
     * with spaces.
     */
    private static RequiredArgumentBuilder<class_2168, String> recipeArgument() {
        return class_2170.method_9244("recette", StringArgumentType.word())
                .suggests((context, builder) -> class_2172.method_9264(TavernRecipeManager
                        .all(context.getSource().method_9211()).stream()
                        .map(TavernRecipe::id), builder));
    }

    /**
     * Prints the player-facing syntax and adds the staff summary and a creation example only for
     * staff sources; it always returns 1.
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.header("TAVERNE"), false);
        source.method_9226(() -> RpText.info("/taverne liste | info <public:id|property:id>"), false);
        source.method_9226(() -> RpText.info(
                "/taverne gerant ajouter|retirer <id> <joueur>"), false);
        source.method_9226(() -> RpText.info("/taverne secours statut <id>"), false);
        source.method_9226(() -> RpText.info(
                "/taverne carte <id> | preparer <id> <recette> | preparation | recuperer | annuler"), false);
        source.method_9226(() -> RpText.info("/taverne recette liste"), false);
        source.method_9226(() -> RpText.info(
                "/taverne stock liste|deposer|acheter|retirer"), false);
        if (RenrenixPermissions.isStaff(source)) {
            source.method_9226(() -> RpText.info(
                    "Staff : publique creer, propriete lier, point, secours creer/configurer, recette definir/metadata/alcool/effet/supprimer."), false);
            source.method_9226(() -> RpText.info(
                    "Cr\u00e9ation : /taverne recette definir \"Hydromel d'Renrenix\" boisson rare 1 1 10 4 1.0 minecraft:honey_bottle*1 (ID : hydromel_dastrakana)"), false);
        }
        return 1;
    }

    /**
     * Lists the finished-stock offers for the reference as typed. When the shop manager returns no
     * offers, only the empty-stock line is shown. The count of offers is returned, or 1 when there
     * are none, so an empty listing still succeeds.
     */
    private static int listStock(class_2168 source, String reference) {
        var offers = PlayerShopManager.listTavernStock(source.method_9211(), reference);
        source.method_9226(() -> RpText.header("STOCK FINI - " + reference), false);
        if (offers.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun produit fini en stock."), false);
            return 1;
        }
        for (var offer : offers) {
            source.method_9226(() -> RpText.coin("#" + offer.id + " - " + offer.title + " - "
                    + offer.available + " disponible(s) - " + offer.priceText()), false);
        }
        return offers.size();
    }

    /**
     * Puts finished goods on sale at a tavern with a unit price, a quantity and a title.
     */
    private static int depositStock(
            class_2168 source, String reference, String coinType, int unitPrice, int quantity,
            String title) throws CommandSyntaxException {
        var seller = source.method_9207();
        // The coin type is validated before the shop manager is called, so an invalid coin word
        // fails without touching any stock.
        if (!MoneyManager.isValidCoinType(coinType)) {
            source.method_9213(RpText.error("Monnaie invalide : utilisez or ou argent."));
            return 0;
        }
        // The seller and a value read from it through method_6047 are handed to the shop manager,
        // which creates a new offer or restocks an existing one.
        var result = PlayerShopManager.createOrRestockTavernStock(
                seller, reference, seller.method_6047(), quantity, coinType, unitPrice, title);
        // Shop results have three outcomes: success is shown as a success message, pending as
        // information, and anything else as an error. Pending still returns 1, so only a plain
        // failure yields 0.
        source.method_9226(() -> result.success() ? RpText.success(result.message())
                : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()), false);
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Buys 1 to 16 units of an offer by id and reports the result with the same success, pending
     * or error mapping as depositStock.
     */
    private static int buyStock(class_2168 source, int offerId, int quantity)
            throws CommandSyntaxException {
        var result = PlayerShopManager.buyTavernStock(source.method_9207(), offerId, quantity);
        source.method_9226(() -> result.success() ? RpText.success(result.message())
                : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()), false);
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Withdraws units of an offer by id, using the same three-way result mapping as depositStock.
     */
    private static int withdrawStock(class_2168 source, int offerId, int quantity)
            throws CommandSyntaxException {
        var result = PlayerShopManager.withdrawTavernStock(source.method_9207(), offerId, quantity);
        source.method_9226(() -> result.success() ? RpText.success(result.message())
                : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()), false);
        return result.success() || result.pending() ? 1 : 0;
    }

    /**
     * Returns the tavern count, so with no taverns the header shows 0 and the command result is 0.
     */
    private static int listTaverns(class_2168 source) {
        List<TavernManager.Tavern> taverns = TavernManager.all(source.method_9211());
        source.method_9226(() -> RpText.header("TAVERNES - " + taverns.size()), false);
        taverns.forEach(tavern -> source.method_9226(() -> RpText.info(tavern.summary()), false));
        return taverns.size();
    }

    /**
     * Looks up one tavern by reference and prints its name, its summary and one line per manager
     * with the last known name and uuid; an unknown reference is the only failure.
     */
    private static int info(class_2168 source, String reference) {
        TavernManager.Tavern tavern = TavernManager.byReference(source.method_9211(), reference);
        if (tavern == null) {
            source.method_9213(RpText.error("Taverne inconnue."));
            return 0;
        }
        source.method_9226(() -> RpText.header(tavern.name), false);
        source.method_9226(() -> RpText.info(tavern.summary()), false);
        tavern.managers.forEach(manager -> source.method_9226(
                () -> RpText.info("Gérant : " + manager.lastKnownName + " (" + manager.uuid + ")"), false));
        return 1;
    }

    /**
     * Creates a public tavern with the given name at the caller's current position in the caller's
     * world, so it needs a player source.
     */
    private static int createPublic(class_2168 source, String name) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        TavernManager.Result result = TavernManager.createPublic(
                player.method_51469(), name, player.method_19538());
        return reportMutation(source, result, "créé une taverne publique");
    }

    /**
     * Links an existing property id to a tavern name. It does not use the caller's position, so it
     * can run from any source that passes the staff gate.
     */
    private static int linkProperty(class_2168 source, int propertyId, String name) {
        TavernManager.Result result = TavernManager.linkProperty(
                source.method_9211(), propertyId, name);
        return reportMutation(source, result, "lié une propriété à une taverne");
    }

    private static int delete(class_2168 source, String reference) {
        TavernManager.Result result = TavernManager.delete(source.method_9211(), reference);
        return reportMutation(source, result, "supprimé une configuration de taverne");
    }

    /**
     * Moves a tavern's service point to the caller's position. mayManage is checked before
     * TavernManager.setServicePoint is called.
     */
    private static int setPoint(class_2168 source, String reference)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        TavernManager.Tavern tavern = TavernManager.byReference(
                source.method_9211(), reference);
        if (!mayManage(player, tavern)) {
            source.method_9213(RpText.error("Vous ne gérez pas cette taverne."));
            return 0;
        }
        TavernManager.Result result = TavernManager.setServicePoint(
                player.method_51469(), reference, player.method_19538());
        return reportMutation(source, result, "déplacé le point de service d'une taverne");
    }

    /**
     * Adds or removes one manager; the add flag selects both the TavernManager call and the audit
     * text.
     */
    private static int setManager(class_2168 source, String reference,
            Collection<GameProfile> profiles, boolean add) throws CommandSyntaxException {
        class_3222 actor = source.method_9207();
        TavernManager.Tavern tavern = TavernManager.byReference(
                source.method_9211(), reference);
        if (!mayManage(actor, tavern)) {
            source.method_9213(RpText.error("Vous ne gérez pas cette taverne."));
            return 0;
        }
        // A player argument can resolve to several profiles or to none; anything other than
        // exactly one is refused, rather than the change being applied to a whole selection.
        if (profiles == null || profiles.size() != 1) {
            source.method_9213(RpText.error("Indiquez exactement un joueur."));
            return 0;
        }
        // Adding stores the profile's id and name, while removal needs only the id.
        GameProfile profile = profiles.iterator().next();
        TavernManager.Result result = add
                ? TavernManager.addManager(source.method_9211(), reference, profile.getId(), profile.getName())
                : TavernManager.removeManager(source.method_9211(), reference, profile.getId());
        return reportMutation(source, result,
                add ? "ajouté un gérant de taverne" : "retiré un gérant de taverne");
    }

    /**
     * Creates the rescue NPC for a tavern, or moves it to the caller's position.
     */
    private static int createRescueNpc(class_2168 source, String reference)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // Existence is checked before the NPC manager is called, so an unknown reference fails
        // with the same message as info.
        if (TavernManager.byReference(source.method_9211(), reference) == null) {
            source.method_9213(RpText.error("Taverne inconnue."));
            return 0;
        }
        TavernRescueNpcManager.Result rescueResult = TavernRescueNpcManager.createOrMoveResult(
                player.method_51469(), reference, player.method_19538());
        // A result marked successful but carrying no NPC is still treated as a failure, because
        // the success message and the audit line both need npc.id.
        NpcManager.Npc npc = rescueResult.npc();
        if (!rescueResult.success() || npc == null) {
            source.method_9213(RpText.error(rescueResult.message()));
            return 0;
        }
        source.method_9226(
                () -> RpText.success("PNJ de secours #" + npc.id
                        + " configuré. Il reste caché tant qu'un Tavernier habilité est présent."),
                true);
        // The audit entry is written only on this success path, so a refused creation leaves no
        // trace in the log.
        StaffAuditLogger.log(source.method_9211(), "TAVERNE", source.method_9214(),
                "Création/déplacement PNJ secours #" + npc.id + " pour " + reference);
        return 1;
    }

    /**
     * Changes the on/off flag, radius and delay of the rescue after the same mayManage check as
     * setPoint. The range limits come from the argument types, not from this method.
     */
    private static int configureRescue(class_2168 source, String reference, boolean enabled,
            int radius, int delay) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        TavernManager.Tavern tavern = TavernManager.byReference(
                source.method_9211(), reference);
        if (!mayManage(player, tavern)) {
            source.method_9213(RpText.error("Vous ne gérez pas cette taverne."));
            return 0;
        }
        return reportMutation(source,
                TavernManager.setRescueSettings(
                        source.method_9211(), reference, enabled, radius, delay),
                "modifié le secours d'une taverne");
    }

    /**
     * A null status is taken to mean an unknown tavern; otherwise every status field is printed on
     * one line.
     */
    private static int rescueStatus(class_2168 source, String reference) {
        TavernRescueNpcManager.Status status = TavernRescueNpcManager.status(
                source.method_9211(), reference);
        if (status == null) {
            source.method_9213(RpText.error("Taverne inconnue."));
            return 0;
        }
        source.method_9226(() -> RpText.info(
                "PNJ configuré=" + status.configured()
                        + ", visible=" + status.visible()
                        + ", actif=" + status.enabled()
                        + ", Tavernier présent=" + status.humanManagerPresent()
                        + ", sessions=" + status.activeSessions()
                        + ", apparition dans=" + status.secondsUntilAppearance() + " s"), false);
        return 1;
    }

    /**
     * Lists every recipe with its id, label, category, required mastery and ingredients, and
     * returns the recipe count. The hint line is added after the header only when the list is
     * empty.
     */
    private static int listRecipes(class_2168 source) {
        List<TavernRecipe> recipes = TavernRecipeManager.all(source.method_9211());
        source.method_9226(() -> RpText.header("RECETTES TAVERNIER - " + recipes.size()), false);
        for (TavernRecipe recipe : recipes) {
            source.method_9226(() -> RpText.info(recipe.id() + " - " + recipe.label()
                    + " - " + recipe.category().displayName()
                    + " - maîtrise " + recipe.requiredMastery()
                    + " - " + recipe.ingredientSummary()), false);
        }
        if (recipes.isEmpty()) {
            source.method_9226(
                    () -> RpText.info("Aucune recette imposée : le staff doit définir la carte."), false);
        }
        return recipes.size();
    }

    /**
     * Shows a tavern's production card, filtered for the calling player.
     */
    private static int productionCard(class_2168 source, String reference)
            throws CommandSyntaxException {
        var player = source.method_9207();
        var tavern = TavernManager.byReference(source.method_9211(), reference);
        if (tavern == null) {
            source.method_9213(RpText.error("Taverne inconnue."));
            return 0;
        }
        // Recipe knowledge is synchronised before the filter reads it, and the profile is saved
        // only when the synchronisation reports a change.
        var profile = RpDataManager.get(player);
        if (JobSkillManager.synchronizeTavernRecipeKnowledge(player, profile)) {
            RpDataManager.save(player);
        }
        // Example: a player whose current job is tavernier, with mastery 3, sees a known recipe
        // that needs 3 but not a known recipe that needs 4. A staff member or a player with
        // another job sees every recipe.
        boolean staff = RenrenixPermissions.isStaff(source);
        int mastery = profile.getJobSkillProgress("tavernier").getMasteryLevel();
        boolean tavernier = "tavernier".equals(JobSkillManager.currentJob(profile));
        // Only active taverniers (non-staff) are limited to recipes they know and have the mastery for.
        List<TavernRecipe> recipes = TavernRecipeManager.all(source.method_9211()).stream()
                .filter(recipe -> !tavernier || staff || mastery >= recipe.requiredMastery()
                        && profile.knowsTavernRecipe(recipe.id()))
                .toList();
        source.method_9226(() -> RpText.header("CARTE - " + tavern.name), false);
        for (TavernRecipe recipe : recipes) {
            source.method_9226(() -> RpText.info(recipe.id() + " - " + recipe.label()
                    + " - " + recipe.outputCount() + " portion(s) - "
                    + formatDuration(recipe.preparationMillis()) + " - " + recipe.ingredientSummary()), false);
        }
        if (recipes.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune recette disponible sur cette carte de production."), false);
        }
        return recipes.size();
    }

    /**
     * Does no checks of its own; TavernWorkManager.start decides whether the preparation begins,
     * and reportWork relays its result.
     */
    private static int prepare(class_2168 source, String reference, String recipeId)
            throws CommandSyntaxException {
        var result = TavernWorkManager.start(source.method_9207(), reference, recipeId);
        return reportWork(source, result);
    }

    /**
     * Without a current preparation, the view's status text is shown and 0 is returned. Otherwise
     * the remaining time is appended only while the preparation is not ready; for example, 90_000
     * ms left shows (1 min 30 s).
     */
    private static int preparationStatus(class_2168 source) throws CommandSyntaxException {
        var view = TavernWorkManager.view(source.method_9207());
        if (!view.present()) {
            source.method_9226(() -> RpText.info(view.status()), false);
            return 0;
        }
        source.method_9226(() -> RpText.info(view.recipeLabel()
                + " @ " + view.tavernReference()
                + " - " + view.status()
                + (view.ready() ? "" : " (" + formatDuration(view.remainingMillis()) + ")")), false);
        return 1;
    }

    /**
     * Collecting and cancelling pass only the player to TavernWorkManager and share reportWork for
     * the outcome.
     */
    private static int collectPreparation(class_2168 source) throws CommandSyntaxException {
        return reportWork(source, TavernWorkManager.collect(source.method_9207()));
    }

    private static int cancelPreparation(class_2168 source) throws CommandSyntaxException {
        return reportWork(source, TavernWorkManager.cancel(source.method_9207()));
    }

    /**
     * Maps a work result to an error and 0, or to a success and 1. Unlike reportMutation, it
     * passes false with the success message and writes no audit entry.
     */
    private static int reportWork(class_2168 source, TavernWorkManager.ActionResult result) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        return 1;
    }

    /**
     * Formats a duration for display, rounding partial seconds up and clamping negative values to
     * zero.
     */
    private static String formatDuration(long millis) {
        // Adding 999 before dividing rounds up: 1 ms gives 1 s, 61_000 ms gives 61 s, and 61_001
        // ms gives 62 s. A negative input such as -2_000 ms gives -1, which Math.max turns into 0
        // s.
        long seconds = Math.max(0L, (millis + 999L) / 1_000L);
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        // Minutes are omitted below one minute: 45 s stays 45 s, while 125 s becomes 2 min 5 s.
        return minutes > 0L
                ? minutes + " min " + remainingSeconds + " s"
                : remainingSeconds + " s";
    }

    /**
     * Defines a recipe from a label. The label is checked first, then the ingredients, and the
     * first failure is reported; category and rarity are not rejected here.
     */
    private static int defineRecipe(class_2168 source, String requestedLabel,
            String categoryRaw, String rarityRaw, int mastery, int quantity,
            int preparationSeconds, int hunger, float saturation, String ingredientsRaw) {
        // RecipeNaming turns the label into an id, and the label returned by naming, not the raw
        // text, is what goes to createFromLabel.
        var naming = RecipeNaming.fromLabel(requestedLabel);
        if (!naming.valid()) {
            source.method_9213(RpText.error(naming.error()));
            return 0;
        }
        // Unrecognised category or rarity words become null and are passed on as null, leaving
        // their handling to TavernRecipeManager.
        TavernProductCategory category = TavernProductCategory.find(categoryRaw).orElse(null);
        TavernRecipeRarity rarity = TavernRecipeRarity.find(rarityRaw).orElse(null);
        ParseResult parsed = parseIngredients(ingredientsRaw);
        if (!parsed.success()) {
            source.method_9213(RpText.error(parsed.message()));
            return 0;
        }
        TavernRecipeManager.Result result = TavernRecipeManager.createFromLabel(
                source.method_9211(), naming.label(), category, rarity, mastery, quantity,
                preparationSeconds, hunger, saturation, parsed.ingredients());
        return reportRecipeMutation(source, result, "défini une recette Tavernier");
    }

    /**
     * Sets the description, model, coin, price and experience of an existing recipe. The coin is
     * checked first. A model of - is stored as an empty string, which is how the required model
     * argument clears the model.
     */
    private static int recipeMetadata(class_2168 source, String id, String model, String coin,
            int price, int experience, String description) {
        if (!MoneyManager.isValidCoinType(coin)) {
            source.method_9213(RpText.error("Type de pièce invalide : argent ou or."));
            return 0;
        }
        return reportRecipeMutation(source, TavernRecipeManager.setMetadata(
                source.method_9211(), id, description, "-".equals(model) ? "" : model,
                coin, price, experience), "modifié une recette Tavernier");
    }

    /**
     * Sets the alcohol settings of a drink. The checks run in this order: the recipe exists, it is
     * in the DRINK category, the kind is recognised, and an enabled alcohol kind has a positive
     * duration.
     */
    private static int recipeAlcohol(class_2168 source, String id, String type,
            boolean enabled, int duration) {
        TavernRecipe recipe = TavernRecipeManager.byId(source.method_9211(), id);
        if (recipe == null) {
            source.method_9213(RpText.error("Recette inconnue."));
            return 0;
        }
        if (recipe.category() != TavernProductCategory.DRINK) {
            source.method_9213(RpText.error(
                    "Seule une boisson peut recevoir une configuration d'alcool."));
            return 0;
        }
        // The next check treats NONE as unknown whenever the typed word is not aucun; aucun is
        // accepted in any letter case.
        var kind = TavernAlcoholSettings.Kind.from(type);
        if (kind == TavernAlcoholSettings.Kind.NONE && !"aucun".equalsIgnoreCase(type)) {
            source.method_9213(RpText.error("Type d'alcool inconnu : aucun, biere, vin ou hydromel."));
            return 0;
        }
        // Since the duration argument ranges from 0 to 600, this only rejects 0: vin true 0 fails,
        // while vin false 0 and aucun true 0 are accepted.
        if (kind != TavernAlcoholSettings.Kind.NONE && enabled && duration <= 0) {
            source.method_9213(RpText.error(
                    "Un effet d'alcool actif doit avoir une durée positive."));
            return 0;
        }
        // The recipe's current effects are passed back unchanged, so only the alcohol part is
        // replaced.
        TavernAlcoholSettings settings = new TavernAlcoholSettings(kind, enabled, duration);
        return reportRecipeMutation(source, TavernRecipeManager.setEffects(
                source.method_9211(), id, recipe.effects(), settings),
                "modifié l'alcool d'une boisson Tavernier");
    }

    /**
     * Adds or replaces one consumable effect on a recipe and keeps its alcohol settings as they
     * are.
     */
    private static int recipeEffect(class_2168 source, String id, String effectId,
            int duration, int amplifier, boolean enabled) {
        TavernRecipe recipe = TavernRecipeManager.byId(source.method_9211(), id);
        // The id is parsed before the recipe check but used only after it, so an unknown recipe is
        // reported before an unknown effect.
        class_2960 identifier = class_2960.method_12829(effectId);
        if (recipe == null) {
            source.method_9213(RpText.error("Recette inconnue."));
            return 0;
        }
        if (identifier == null || class_7923.field_41174.method_17966(identifier).isEmpty()) {
            source.method_9213(RpText.error("Effet Minecraft inconnu : " + effectId + "."));
            return 0;
        }
        // Redefining an existing effect replaces it instead of counting towards the limit.
        List<TavernConsumableEffect> effects = new ArrayList<>(recipe.effects());
        effects.removeIf(effect -> effect.effectId().equals(identifier.toString()));
        // Example: with six effects already set, redefining one of them drops the list to five and
        // succeeds, while adding a seventh distinct id finds six and is refused.
        if (effects.size() >= 6) {
            source.method_9213(RpText.error("Maximum 6 effets par recette."));
            return 0;
        }
        effects.add(new TavernConsumableEffect(
                identifier.toString(), duration, amplifier, enabled));
        return reportRecipeMutation(source, TavernRecipeManager.setEffects(
                source.method_9211(), id, effects, recipe.alcohol()),
                "configuré un effet de recette Tavernier");
    }

    /**
     * Removes an effect by id. The typed id is normalised with TavernConsumableEffect.normalizeId
     * before it is compared with the stored ids. An id that is not present fails, and nothing is
     * saved.
     */
    private static int removeRecipeEffect(class_2168 source, String id, String effectId) {
        TavernRecipe recipe = TavernRecipeManager.byId(source.method_9211(), id);
        if (recipe == null) {
            source.method_9213(RpText.error("Recette inconnue."));
            return 0;
        }
        String normalized = TavernConsumableEffect.normalizeId(effectId);
        List<TavernConsumableEffect> effects = new ArrayList<>(recipe.effects());
        if (!effects.removeIf(effect -> effect.effectId().equals(normalized))) {
            source.method_9213(RpText.error("Cet effet n'est pas configuré sur la recette."));
            return 0;
        }
        return reportRecipeMutation(source, TavernRecipeManager.setEffects(
                source.method_9211(), id, effects, recipe.alcohol()),
                "retiré un effet de recette Tavernier");
    }

    /**
     * Deletes a recipe; TavernRecipeManager.remove decides success, and its result drives the
     * message and the audit entry.
     */
    private static int deleteRecipe(class_2168 source, String id) {
        return reportRecipeMutation(source,
                TavernRecipeManager.remove(source.method_9211(), id),
                "supprimé une recette Tavernier");
    }

    /**
     * Staff status is read from the player's own command source through method_5671. canManage
     * receives the tavern as looked up, even when the lookup returned null.
     */
    private static boolean mayManage(class_3222 player, TavernManager.Tavern tavern) {
        return TavernManager.canManage(player, tavern, RenrenixPermissions.isStaff(player.method_5671()));
    }

    /**
     * Shared reporter for tavern mutations. A failure sends the result's error and returns 0 with
     * no audit entry. A success is sent with the flag set to true, unlike the listings, and is
     * logged under TAVERNE with the acting source's name.
     */
    private static int reportMutation(class_2168 source, TavernManager.Result result,
            String auditAction) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        // When the result carries no tavern, the audit text ends with an empty reference after the
        // colon.
        StaffAuditLogger.log(source.method_9211(), "TAVERNE", source.method_9214(),
                auditAction + " : " + (result.tavern() == null ? "" : result.tavern().reference));
        return 1;
    }

    /**
     * Same contract as reportMutation but for recipe results; the audit suffix is the recipe id,
     * or empty when the result holds no recipe.
     */
    private static int reportRecipeMutation(class_2168 source,
            TavernRecipeManager.Result result, String auditAction) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        StaffAuditLogger.log(source.method_9211(), "TAVERNE", source.method_9214(),
                auditAction + " : " + (result.recipe() == null ? "" : result.recipe().id()));
        return 1;
    }

    /**
     * Parses the ingredient text into item and count pairs and stops at the first bad token.
     * Duplicate items stay as separate entries: minecraft:wheat*2 minecraft:wheat gives two
     * ingredients, not one of three.
     */
    private static ParseResult parseIngredients(String raw) {
        if (raw == null || raw.isBlank()) {
            return ParseResult.fail("Ajoutez des ingrédients : minecraft:objet*quantite, ...");
        }
        List<TavernRecipe.Ingredient> ingredients = new ArrayList<>();
        // Tokens are split on any run of spaces, commas or semicolons, so "a, b ; c" gives three
        // tokens. A leading separator produces an empty first token, which is skipped. A string
        // made only of separators, such as ",;", yields no tokens and reaches the final empty
        // check.
        for (String token : raw.split("[ ,;]+")) {
            if (token.isBlank()) {
                continue;
            }
            // Tokens look like namespace:item*count or namespace:itemxcount; an "x" only separates a trailing count.
            String[] parts = token.split("\\*|x(?=\\d+$)", 2);
            // Because the split limit is 2, minecraft:bread*2 gives minecraft:bread and 2, and
            // minecraft:stickx3 gives minecraft:stick and 3. For a*b*c, b*c is left as the count,
            // which then fails to parse.
            class_2960 id = class_2960.method_12829(parts[0]);
            // An id that cannot be parsed, or that is missing from the item registry, falls back
            // to class_1802.field_8162. Any token resolving to that item, including one that names
            // it directly, is then reported as unknown.
            class_1792 item = id == null ? class_1802.field_8162
                    : class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
            if (item == class_1802.field_8162) {
                return ParseResult.fail("Objet inconnu : " + parts[0] + ".");
            }
            // A token without a count means one unit.
            int count = 1;
            if (parts.length == 2) {
                try {
                    count = Integer.parseInt(parts[1]);
                } catch (NumberFormatException exception) {
                    return ParseResult.fail("Quantité invalide : " + token + ".");
                }
            }
            // Counts must lie between 1 and 1728 inclusive; 0 or 2000 is refused, with the whole
            // token quoted in the message.
            if (count <= 0 || count > 1_728) {
                return ParseResult.fail("Quantité hors limites : " + token + ".");
            }
            ingredients.add(new TavernRecipe.Ingredient(item, count));
        }
        // The accepted ingredients are copied into an unmodifiable list before being returned.
        return ingredients.isEmpty()
                ? ParseResult.fail("Aucun ingrédient valide.")
                : new ParseResult(true, "", List.copyOf(ingredients));
    }

    /**
     * Result of parseIngredients: either success with the parsed list, or failure with a message
     * and an empty list, so callers never receive a null list.
     */
    private record ParseResult(boolean success, String message,
            List<TavernRecipe.Ingredient> ingredients) {
        private static ParseResult fail(String message) {
            return new ParseResult(false, message, List.of());
        }
    }
}
