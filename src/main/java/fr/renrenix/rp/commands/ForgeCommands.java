/*
 * Builds the "forgeron" Brigadier command tree for forge recipes ("ouvrages"), forge stations
 * (hauts fourneaux) and the rescue blacksmith NPC, and turns each command into a call on
 * ForgeRecipeManager, ForgeStationManager, ForgeRescueNpcManager or ForgeWorkManager. Several
 * paths reach the same handler: the English literals set/show/remove/furnace and the French
 * branches ouvrage, slot and station all share one handler per action. Handlers read the parsed
 * arguments and run guards such as recipeInUse before calling a manager. They then report the
 * manager's Result, mostly through stationResult or rescueResult, which print the error or success
 * text and log it. Ingredient text is turned into Material pairs by parseIngredients, and
 * suggestResources completes it by alternating between item ids and counts.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.jobs.RecipeNaming;
import fr.renrenix.rp.jobs.forge.ForgeQuality;
import fr.renrenix.rp.jobs.forge.ForgeRecipe;
import fr.renrenix.rp.jobs.forge.ForgeRecipeManager;
import fr.renrenix.rp.jobs.forge.ForgeRescueNpcManager;
import fr.renrenix.rp.jobs.forge.ForgeRescueOfferType;
import fr.renrenix.rp.jobs.forge.ForgeStationManager;
import fr.renrenix.rp.jobs.forge.ForgeWorkManager;
import fr.renrenix.rp.jobs.forge.ForgeWorkType;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2558;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

/** Créateur et administrateur des recettes du mécanisme de forge par martelage. */
public final class ForgeCommands {
    /**
     * Private so the class is only used through its static members.
     */
    private ForgeCommands() {
    }

    /**
     * Registers one root literal, "forgeron", whose requires predicate (method_9259(2)) gates
     * every child, so the branches added by creationBranch, recipeBranch, stationBranch,
     * rescueBranch and BlacksmithNpcCommands.branch() carry no check of their own. Running the
     * bare root, "aide" or "aidefour" prints the same guide, because furnaceHelp delegates to
     * help. Suggestion lambdas for recipe and furnace ids query the managers on every keystroke,
     * so they always reflect current server data rather than a snapshot taken at registration.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Brigadier rejects out-of-range integers before any handler runs, so set always receives
        // an output count of 1 to 64 and phase times of 1 to 3600 seconds. Each greedyString
        // ingredient argument sits last because it swallows the rest of the line. Under "furnace
        // <id>", the literals here and unplace are tried alongside a block-position argument, so
        // "furnace 1 here" places in front of the player while "furnace 1 10 64 -3" places at
        // those coordinates. "enregistrer <id>" goes straight to registerLookedFurnace and never
        // falls back to placement.
        dispatcher.register(class_2170.<class_2168>method_9247("forgeron")
                        .requires(source -> source.method_9259(2))
                        .executes(context -> help(context.getSource()))
                        .then(class_2170.<class_2168>method_9247("aide").executes(context -> help(context.getSource())))
                        .then(class_2170.<class_2168>method_9247("aidefour").executes(context -> furnaceHelp(context.getSource())))
                        .then(class_2170.<class_2168>method_9247("enregistrer")
                                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .executes(context -> registerLookedFurnace(context.getSource(),
                    StringArgumentType.getString(context, "id")))))
                        .then(creationBranch())
                        .then(class_2170.<class_2168>method_9247("set")
                                .then(class_2170.method_9244("id", StringArgumentType.word())
                                        .then(class_2170.method_9244("quantite_sortie", IntegerArgumentType.integer(1, 64))
                                                .then(class_2170.method_9244("chauffe_secondes", IntegerArgumentType.integer(1, 3600))
                                                        .then(class_2170.method_9244("martelage_secondes", IntegerArgumentType.integer(1, 3600))
                                                                .then(class_2170.method_9244("eau_secondes", IntegerArgumentType.integer(1, 3600))
                                                                        .then(class_2170.method_9244("ingredients", StringArgumentType.greedyString())
                                                                                .suggests((context, builder) -> suggestResources(builder))
                                                                                .executes(context -> set(context.getSource(),
                                                                                        StringArgumentType.getString(context, "id"),
                                                                                        IntegerArgumentType.getInteger(context, "quantite_sortie"),
                                                                                        IntegerArgumentType.getInteger(context, "chauffe_secondes"),
                                                                                        IntegerArgumentType.getInteger(context, "martelage_secondes"),
                                                                                        IntegerArgumentType.getInteger(context, "eau_secondes"),
                                                                                        StringArgumentType.getString(context, "ingredients"))))))))))
                        .then(class_2170.<class_2168>method_9247("list").executes(context -> list(context.getSource())))
                        .then(class_2170.<class_2168>method_9247("show")
                                .then(class_2170.method_9244("id", StringArgumentType.word())
                                        .suggests((context, builder) -> class_2172.method_9264(ForgeRecipeManager.all(context.getSource().method_9211()).stream().map(ForgeRecipe::id), builder))
                                        .executes(context -> show(context.getSource(), StringArgumentType.getString(context, "id")))))
                        .then(class_2170.<class_2168>method_9247("remove")
                                .then(class_2170.method_9244("id", StringArgumentType.word())
                                        .suggests((context, builder) -> class_2172.method_9264(ForgeRecipeManager.all(context.getSource().method_9211()).stream().map(ForgeRecipe::id), builder))
                                        .executes(context -> remove(context.getSource(), StringArgumentType.getString(context, "id")))))
                        .then(class_2170.<class_2168>method_9247("configurer")
                                .then(class_2170.method_9244("id", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestRecipes(context.getSource(), builder))
                                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                                .suggests((context, builder) -> class_2172.method_9265(java.util.List.of("fabrication", "reparation", "reforge"), builder))
                                                .then(class_2170.method_9244("qualite", StringArgumentType.word())
                                                        .suggests((context, builder) -> class_2172.method_9265(java.util.List.of("standard", "bonne", "excellente", "chef_oeuvre"), builder))
                                                        .then(class_2170.method_9244("maitrise", IntegerArgumentType.integer(1, 20))
                                                                .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                                                        .executes(context -> configure(context.getSource(),
                                                                        StringArgumentType.getString(context, "id"),
                                                                        StringArgumentType.getString(context, "type"),
                                                                        StringArgumentType.getString(context, "qualite"),
                                                                        IntegerArgumentType.getInteger(context, "maitrise"),
                                                                        BoolArgumentType.getBool(context, "actif")))))))))
                        .then(class_2170.<class_2168>method_9247("createfurnace")
                                .then(class_2170.method_9244("furnace_id", StringArgumentType.word())
                                        .executes(context -> createFurnace(context.getSource(), StringArgumentType.getString(context, "furnace_id")))))
                        .then(class_2170.<class_2168>method_9247("furnaces")
                                .executes(context -> listFurnaces(context.getSource())))
                        .then(class_2170.<class_2168>method_9247("removefurnace")
                                .then(class_2170.method_9244("furnace_id", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                        .executes(context -> removeFurnace(context.getSource(), StringArgumentType.getString(context, "furnace_id")))))
                        .then(class_2170.<class_2168>method_9247("furnace")
                                .then(class_2170.method_9244("furnace_id", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                        .then(class_2170.<class_2168>method_9247("here").executes(context -> placeFurnaceHere(context.getSource(), StringArgumentType.getString(context, "furnace_id"))))
                                        .then(class_2170.<class_2168>method_9247("unplace").executes(context -> unplaceFurnace(context.getSource(), StringArgumentType.getString(context, "furnace_id"))))
                                        .then(class_2170.method_9244("position", class_2262.method_9698())
                                                .executes(context -> placeFurnace(context.getSource(),
                                                        StringArgumentType.getString(context, "furnace_id"),
                                                        class_2262.method_48299(context, "position"))))
                                .then(class_2170.<class_2168>method_9247("addrecipe")
                                        .then(class_2170.method_9244("recipe_id", StringArgumentType.word())
                                                .suggests((context, builder) -> class_2172.method_9264(ForgeRecipeManager.all(context.getSource().method_9211()).stream().map(ForgeRecipe::id), builder))
                                                .executes(context -> addFurnaceRecipe(context.getSource(),
                                                        StringArgumentType.getString(context, "furnace_id"),
                                                        StringArgumentType.getString(context, "recipe_id")))))
                                .then(class_2170.<class_2168>method_9247("removerecipe")
                                        .then(class_2170.method_9244("recipe_id", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestFurnaceRecipes(context.getSource(),
                                                        StringArgumentType.getString(context, "furnace_id"), builder))
                                                .executes(context -> removeFurnaceRecipe(context.getSource(),
                                                        StringArgumentType.getString(context, "furnace_id"),
                                                        StringArgumentType.getString(context, "recipe_id")))))
                                .then(class_2170.<class_2168>method_9247("info")
                                        .executes(context -> furnaceInfo(context.getSource(), StringArgumentType.getString(context, "furnace_id"))))))
                        .then(recipeBranch("ouvrage"))
                        .then(recipeBranch("slot"))
                        .then(stationBranch())
                        .then(rescueBranch())
                        .then(BlacksmithNpcCommands.branch()));
    }

    /**
     * Builds "creer <nom> <chauffe> <martelage> <eau> <ingredients>". The name uses
     * StringArgumentType.string(), so a label with spaces must be quoted, for example "Dague
     * royale". The output count is hard-wired to 1 in the createNamed call, so this path never
     * produces more than one item per craft.
     */
    static LiteralArgumentBuilder<class_2168> creationBranch() {
        return class_2170.<class_2168>method_9247("creer")
                .then(class_2170.method_9244("nom_recette", StringArgumentType.string())
                        .then(class_2170.method_9244("chauffe_secondes", IntegerArgumentType.integer(1, 3600))
                        .then(class_2170.method_9244("martelage_secondes", IntegerArgumentType.integer(1, 3600))
                        .then(class_2170.method_9244("eau_secondes", IntegerArgumentType.integer(1, 3600))
                        .then(class_2170.method_9244("ingredients", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestResources(builder))
                        .executes(context -> createNamed(context.getSource(),
                        StringArgumentType.getString(context, "nom_recette"), 1,
                        IntegerArgumentType.getInteger(context, "chauffe_secondes"),
                        IntegerArgumentType.getInteger(context, "martelage_secondes"),
                        IntegerArgumentType.getInteger(context, "eau_secondes"),
                        StringArgumentType.getString(context, "ingredients"))))))));
    }

    /** Alias ergonomiques, avec le même validateur et le même audit que la commande historique. */
    static LiteralArgumentBuilder<class_2168> recipeBranch(String literal) {
        // Called twice by register, with "ouvrage" and "slot", so both literals expose identical
        // children. Unlike creationBranch, creer here reads quantite_sortie (1 to 64) before the
        // times. info and supprimer route to show and remove, so the same in-use and
        // station-assignment guards apply to them.
        return class_2170.<class_2168>method_9247(literal)
                .then(class_2170.<class_2168>method_9247("creer")
                        .then(class_2170.method_9244("nom_ouvrage", StringArgumentType.string())
                                .then(class_2170.method_9244("quantite_sortie", IntegerArgumentType.integer(1, 64))
                                        .then(class_2170.method_9244("chauffe_secondes", IntegerArgumentType.integer(1, 3600))
                                                .then(class_2170.method_9244("martelage_secondes", IntegerArgumentType.integer(1, 3600))
                                                        .then(class_2170.method_9244("eau_secondes", IntegerArgumentType.integer(1, 3600))
                                                                .then(class_2170.method_9244("ressources", StringArgumentType.greedyString())
                                                                        .suggests((context, builder) -> suggestResources(builder))
                                                                        .executes(context -> createNamed(context.getSource(),
                                                                                StringArgumentType.getString(context, "nom_ouvrage"),
                                                                                IntegerArgumentType.getInteger(context, "quantite_sortie"),
                                                                                IntegerArgumentType.getInteger(context, "chauffe_secondes"),
                                                                                IntegerArgumentType.getInteger(context, "martelage_secondes"),
                                                                                IntegerArgumentType.getInteger(context, "eau_secondes"),
                                                                                StringArgumentType.getString(context, "ressources"))))))))))
                .then(class_2170.<class_2168>method_9247("liste").executes(context -> list(context.getSource())))
                .then(class_2170.<class_2168>method_9247("info")
                        .then(class_2170.method_9244("ouvrage_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestRecipes(context.getSource(), builder))
                .executes(context -> show(context.getSource(), StringArgumentType.getString(context, "ouvrage_id")))))
                .then(class_2170.<class_2168>method_9247("supprimer")
                        .then(class_2170.method_9244("ouvrage_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestRecipes(context.getSource(), builder))
                                .executes(context -> remove(context.getSource(), StringArgumentType.getString(context, "ouvrage_id")))));
    }

    /**
     * Provides French aliases for the furnace handlers. Most children take the station id as a
     * word and suggest existing furnace ids. "deplacer-ici" goes through placeFurnaceHere, so it
     * may register a looked-at forge instead of placing one. For "lier-propriete", the number read
     * from ManagementNumberArgumentType is passed to PropertyManager.resolveManagementReference
     * inside the executes lambda, so the resolution happens when the command runs. The property
     * link is then made with the int it returns.
     */
    private static LiteralArgumentBuilder<class_2168> stationBranch() {
        return class_2170.<class_2168>method_9247("station")
                .then(class_2170.<class_2168>method_9247("creer")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .executes(context -> createFurnace(context.getSource(), StringArgumentType.getString(context, "station_id")))))
                .then(class_2170.<class_2168>method_9247("liste").executes(context -> listFurnaces(context.getSource())))
                .then(class_2170.<class_2168>method_9247("info")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .executes(context -> furnaceInfo(context.getSource(), StringArgumentType.getString(context, "station_id")))))
                .then(class_2170.<class_2168>method_9247("deplacer-ici")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .executes(context -> placeFurnaceHere(context.getSource(), StringArgumentType.getString(context, "station_id")))))
                .then(class_2170.<class_2168>method_9247("deplacer")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .then(class_2170.method_9244("position", class_2262.method_9698())
                                        .executes(context -> placeFurnace(context.getSource(), StringArgumentType.getString(context, "station_id"), class_2262.method_48299(context, "position"))))))
                .then(class_2170.<class_2168>method_9247("assigner")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .then(class_2170.method_9244("ouvrage_id", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestRecipes(context.getSource(), builder))
                                        .executes(context -> addFurnaceRecipe(context.getSource(),
                                                StringArgumentType.getString(context, "station_id"),
                                                StringArgumentType.getString(context, "ouvrage_id"))))))
                .then(class_2170.<class_2168>method_9247("retirer")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .then(class_2170.method_9244("ouvrage_id", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestFurnaceRecipes(context.getSource(),
                                                StringArgumentType.getString(context, "station_id"), builder))
                                        .executes(context -> removeFurnaceRecipe(context.getSource(),
                                                StringArgumentType.getString(context, "station_id"),
                                                StringArgumentType.getString(context, "ouvrage_id"))))))
                .then(class_2170.<class_2168>method_9247("desassocier")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .executes(context -> unplaceFurnace(context.getSource(), StringArgumentType.getString(context, "station_id")))))
                .then(class_2170.<class_2168>method_9247("lier-propriete")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .then(class_2170.method_9244("propriete_id", ManagementNumberArgumentType.number())
                .executes(context -> linkFurnaceProperty(context.getSource(),
                StringArgumentType.getString(context, "station_id"),
                PropertyManager.resolveManagementReference(context.getSource().method_9211(),
                IntegerArgumentType.getInteger(context, "propriete_id")))))))
                .then(class_2170.<class_2168>method_9247("delier-propriete")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .executes(context -> unlinkFurnaceProperty(context.getSource(),
                                        StringArgumentType.getString(context, "station_id")))))
                .then(class_2170.<class_2168>method_9247("supprimer")
                        .then(class_2170.method_9244("station_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                                .executes(context -> removeFurnace(context.getSource(), StringArgumentType.getString(context, "station_id")))));
    }


    /**
     * Children are attached one statement at a time to a local root instead of through a single
     * chain. "creer" and "deplacer-ici" both call createOrMoveRescue and therefore behave
     * identically. The setting commands (actif, delai, rayon, expiration) call the manager setter
     * inside the lambda and hand its Result to rescueResult together with a fixed audit phrase.
     */
    private static LiteralArgumentBuilder<class_2168> rescueBranch() {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("secours");
        root.then(class_2170.<class_2168>method_9247("creer")
                .then(class_2170.method_9244("station_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                        .executes(context -> createOrMoveRescue(context.getSource(), StringArgumentType.getString(context, "station_id")))));
        root.then(class_2170.<class_2168>method_9247("deplacer-ici")
                .then(class_2170.method_9244("station_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                        .executes(context -> createOrMoveRescue(context.getSource(), StringArgumentType.getString(context, "station_id")))));
        root.then(class_2170.<class_2168>method_9247("station")
                .then(class_2170.method_9244("station_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestFurnaces(context.getSource(), builder))
                        .executes(context -> linkRescueStation(context.getSource(), StringArgumentType.getString(context, "station_id")))));
        // The two suggested categories are only hints. The node accepts any word, and the text is
        // interpreted by ForgeRescueOfferType.parse in setRescueOffer.
        root.then(class_2170.<class_2168>method_9247("offre")
                .then(class_2170.method_9244("ouvrage_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestRecipes(context.getSource(), builder))
                        .then(class_2170.method_9244("categorie", StringArgumentType.word())
                                .suggests((context, builder) -> class_2172.method_9265(java.util.List.of("equipement_debutant", "reparation_simple"), builder))
                                .executes(context -> setRescueOffer(context.getSource(),
                                        StringArgumentType.getString(context, "ouvrage_id"),
                                        StringArgumentType.getString(context, "categorie"))))));
        // Suggestions list the recipe ids of the current offers, so only existing offers are
        // proposed for removal.
        root.then(class_2170.<class_2168>method_9247("retirer-offre")
                .then(class_2170.method_9244("ouvrage_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestRescueOffers(context.getSource(), builder))
                        .executes(context -> removeRescueOffer(context.getSource(), StringArgumentType.getString(context, "ouvrage_id")))));
        root.then(class_2170.<class_2168>method_9247("offres").executes(context -> listRescueOffers(context.getSource())));
        // The boolean goes straight to setEnabled. The audit text does not include the new value,
        // only "activation modifiée".
        root.then(class_2170.<class_2168>method_9247("actif")
                .then(class_2170.method_9244("valeur", BoolArgumentType.bool())
                        .executes(context -> rescueResult(context.getSource(),
                                ForgeRescueNpcManager.setEnabled(context.getSource().method_9211(),
                                        BoolArgumentType.getBool(context, "valeur")), "activation modifiée"))));
        // The delay is bounded to 1 to 3600 seconds by the argument type before setDelaySeconds is
        // reached.
        root.then(class_2170.<class_2168>method_9247("delai")
                .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(1, 3600))
                        .executes(context -> rescueResult(context.getSource(),
                                ForgeRescueNpcManager.setDelaySeconds(context.getSource().method_9211(),
                                        IntegerArgumentType.getInteger(context, "secondes")), "délai modifié"))));
        // The radius is bounded to 2 to 64 blocks; a value such as 1 is rejected by Brigadier and
        // never reaches setRadius.
        root.then(class_2170.<class_2168>method_9247("rayon")
                .then(class_2170.method_9244("blocs", IntegerArgumentType.integer(2, 64))
                        .executes(context -> rescueResult(context.getSource(),
                                ForgeRescueNpcManager.setRadius(context.getSource().method_9211(),
                                        IntegerArgumentType.getInteger(context, "blocs")), "rayon modifié"))));
        // The session timeout has a higher floor than the delay: 30 to 3600 seconds.
        root.then(class_2170.<class_2168>method_9247("expiration")
                .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(30, 3600))
                        .executes(context -> rescueResult(context.getSource(),
                                ForgeRescueNpcManager.setSessionTimeoutSeconds(context.getSource().method_9211(),
                                        IntegerArgumentType.getInteger(context, "secondes")), "expiration modifiée"))));
        // rescueStatus returns 1 only for a configured NPC, so the command result itself signals
        // whether setup is complete.
        root.then(class_2170.<class_2168>method_9247("statut").executes(context -> rescueStatus(context.getSource())));
        return root;
    }

    /**
     * Passes a null label, which makes saveRecipe call ForgeRecipeManager.set with the id exactly
     * as typed instead of deriving one from a display name.
     */
    private static int set(class_2168 source, String id, int outputCount, int heatSeconds,
                           int hammerSeconds, int waterSeconds, String rawIngredients)
            throws CommandSyntaxException {
        return saveRecipe(source, id, null, outputCount, heatSeconds,
                hammerSeconds, waterSeconds, rawIngredients);
    }

    /**
     * Turns a free-text name into an id and a label through RecipeNaming.fromLabel. An invalid
     * name is reported with naming.error() and returns 0 before saveRecipe runs, so no recipe is
     * read or written.
     */
    private static int createNamed(class_2168 source, String requestedLabel, int outputCount,
                                   int heatSeconds, int hammerSeconds, int waterSeconds,
                                   String rawIngredients) throws CommandSyntaxException {
        RecipeNaming.Parsed naming = RecipeNaming.fromLabel(requestedLabel);
        if (!naming.valid()) {
            source.method_9213(RpText.error(naming.error()));
            return 0;
        }
        // naming.label() is non-null on this path, which is what steers saveRecipe to
        // createFromLabel.
        return saveRecipe(source, naming.id(), naming.label(), outputCount, heatSeconds,
                hammerSeconds, waterSeconds, rawIngredients);
    }

    /**
     * Shared by set and createNamed. The steps run in a fixed order: resolve the player, refuse
     * while the recipe is in an active forge job, parse the ingredients, read the held stack as
     * the output template, then call the manager. A null displayLabel selects
     * ForgeRecipeManager.set; any other value selects createFromLabel. Returns 1 only after a
     * successful manager result.
     */
    private static int saveRecipe(class_2168 source, String id, String displayLabel,
                                  int outputCount, int heatSeconds, int hammerSeconds,
                                  int waterSeconds, String rawIngredients)
            throws CommandSyntaxException {
        // The player is resolved first; if method_9207 throws, the command stops before any check
        // or write.
        class_3222 player = source.method_9207();
        // Editing a recipe while a forge job uses it is refused. Because this check comes before
        // parsing, the in-use message is shown even when the ingredient text is also wrong.
        if (ForgeWorkManager.recipeInUse(source.method_9211(), id)) {
            source.method_9213(RpText.error(
                    "Cette recette est utilisée dans une forge en cours. Terminez-la avant de la modifier."));
            return 0;
        }
        ParseResult parsed = parseIngredients(rawIngredients);
        if (!parsed.success()) {
            source.method_9213(RpText.error(parsed.message()));
            // After a parse error, a clickable "/forgeron aide" line is added so the caller can
            // reopen the guide.
            source.method_9226(() -> commandSuggestion("/forgeron aide",
                    "Cliquez pour afficher le guide de création."), false);
            return 0;
        }

        // The stack read here is the item the help text tells the player to hold. It is passed
        // as-is; what counts as a valid template is decided by the manager.
        class_1799 held = player.method_6047();
        ForgeRecipeManager.Result result = displayLabel == null
                ? ForgeRecipeManager.set(source.method_9211(), id, held, outputCount, heatSeconds,
                hammerSeconds, waterSeconds, parsed.materials())
                : ForgeRecipeManager.createFromLabel(source.method_9211(), displayLabel, held,
                outputCount, heatSeconds, hammerSeconds, waterSeconds, parsed.materials());
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        // The success message uses true as the second argument of method_9226, while the follow-up
        // hint below uses false.
        source.method_9226(() -> RpText.success(result.message()), true);
        // The hint builds its command from result.recipe().id(), so it points at the id the
        // manager actually stored.
        source.method_9226(() -> commandSuggestion(
                "/forgeron ouvrage info " + result.recipe().id(),
                "Cliquez pour vérifier la recette créée."), false);
        // This goes to the mod logger only; configure writes to StaffAuditLogger instead.
        RenrenixRpMod.LOGGER.info("{} a configuré la recette de forge {}.",
                source.method_9214(), result.recipe().id());
        return 1;
    }

    /**
     * Prints a header with the count, then one line per recipe in the order ForgeRecipeManager.all
     * returns them. Returns the count, so an empty list gives 0 even though the command ran.
     */
    private static int list(class_2168 source) {
        var recipes = ForgeRecipeManager.all(source.method_9211());
        source.method_9226(() -> RpText.header("Recettes Forgeron — " + recipes.size()), false);
        for (ForgeRecipe recipe : recipes) {
            source.method_9226(() -> RpText.info(
                    recipe.id() + " — " + recipe.label() + " — " + recipe.materialSummary()),
                    false);
        }
        return recipes.size();
    }

    /**
     * Returns 0 for an unknown id. For a known id, prints output, cost, type, quality, mastery,
     * enabled state and phase times.
     */
    private static int show(class_2168 source, String id) {
        ForgeRecipe recipe = ForgeRecipeManager.byId(source.method_9211(), id);
        if (recipe == null) {
            source.method_9213(RpText.error("Recette inconnue : " + id + "."));
            return 0;
        }
        source.method_9226(() -> RpText.header(recipe.id() + " — " + recipe.label()), false);
        // createOutput("") is called twice, once for the stack count and once for its name, so two
        // stacks are built just to read these values.
        source.method_9226(() -> RpText.info("Sortie : " + recipe.createOutput("").method_7947()
                + " × " + recipe.createOutput("").method_7964().getString()), false);
        source.method_9226(() -> RpText.info("Coût exact : " + recipe.materialSummary()), false);
        source.method_9226(() -> RpText.info("Type : " + recipe.workType().id()
                + " / qualite : " + recipe.quality().defaultLabel()
                + " / maîtrise : " + recipe.requiredMastery()
                + " / " + (recipe.enabled() ? "actif" : "inactif")), false);
        // Times are stored in milliseconds and shown with integer division, so 8500 ms is shown as
        // "8 s".
        source.method_9226(() -> RpText.info("Chauffe : " + recipe.heatMillis() / 1000L
                + " s · martelage : " + recipe.hammerMillis() / 1000L
                + " s · eau : " + recipe.waterMillis() / 1000L + " s"), false);
        return 1;
    }

    /**
     * Two guards run before deletion: a recipe in an active forge job is refused first, then a
     * recipe still assigned to any furnace. Only when both pass is ForgeRecipeManager.remove
     * called.
     */
    private static int remove(class_2168 source, String id) {
        if (ForgeWorkManager.recipeInUse(source.method_9211(), id)) {
            source.method_9213(RpText.error(
                    "Cette recette est utilisée dans une forge en cours. Terminez-la avant de la supprimer."));
            return 0;
        }
        List<String> assignedFurnaces = ForgeStationManager.furnaceIdsUsingRecipe(
                source.method_9211(), id);
        // Assigned furnace ids are joined with ", ", so ["f1", "f2"] reads "f1, f2". The caller
        // must clear each assignment before the recipe can be removed.
        if (!assignedFurnaces.isEmpty()) {
            source.method_9213(RpText.error("Cette recette est assignée aux hauts fourneaux : "
                    + String.join(", ", assignedFurnaces) + ". Retirez ces assignations avant de la supprimer."));
            return 0;
        }
        // A manager failure is shown with its own message and returns 0; nothing is logged in that
        // case.
        ForgeRecipeManager.Result result = ForgeRecipeManager.remove(source.method_9211(), id);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.info("{} a supprimé la recette de forge {}.", source.method_9214(), id);
        return 1;
    }


    /**
     * Refuses reconfiguration while the recipe is in use, then parses the type and quality words.
     * For CRAFT, the player's stack is never read and the constant class_1799.field_8037 is passed
     * instead. For any other type, the stack from method_9207().method_6047() is passed, which
     * requires a player source.
     */
    private static int configure(class_2168 source, String id, String type, String quality,
                                 int mastery, boolean enabled) throws CommandSyntaxException {
        if (ForgeWorkManager.recipeInUse(source.method_9211(), id)) {
            source.method_9213(RpText.error(
                    "Cet ouvrage est en cours : terminez-le avant de le reconfigurer."));
            return 0;
        }
        // Raw words go to ForgeWorkType.parse and ForgeQuality.parse, and their results are
        // forwarded unchecked; how an unknown word is handled is up to those parsers.
        ForgeWorkType workType = ForgeWorkType.parse(type);
        ForgeQuality forgeQuality = ForgeQuality.parse(quality);
        class_1799 sourceStack = workType == ForgeWorkType.CRAFT
                ? class_1799.field_8037
                : source.method_9207().method_6047();
        ForgeRecipeManager.Result result = ForgeRecipeManager.configure(
                source.method_9211(), id, workType, forgeQuality, mastery, enabled, sourceStack);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        // The audit line is built from result.recipe() rather than from the typed arguments, so it
        // records what was stored, for example "forge configure id=dague_royale type=… quality=…
        // mastery=5 enabled=true", under the "economie" category.
        StaffAuditLogger.log(source.method_9211(), "economie", source.method_9214(),
                "forge configure id=" + result.recipe().id()
                        + " type=" + result.recipe().workType().id()
                        + " quality=" + result.recipe().quality().id()
                        + " mastery=" + result.recipe().requiredMastery()
                        + " enabled=" + result.recipe().enabled());
        return 1;
    }


    /**
     * Hands the calling player to createOrMove, so a non-player source fails at method_9207 before
     * the manager is reached. The audit text names the station id as typed.
     */
    private static int createOrMoveRescue(class_2168 source, String stationId)
            throws CommandSyntaxException {
        ForgeRescueNpcManager.Result result = ForgeRescueNpcManager.createOrMove(
                source.method_9207(), stationId);
        return rescueResult(source, result, "PNJ créé ou déplacé près de " + stationId);
    }

    /**
     * Links the NPC to a station id; success and failure are reported by rescueResult.
     */
    private static int linkRescueStation(class_2168 source, String stationId) {
        return rescueResult(source, ForgeRescueNpcManager.linkStation(
                source.method_9211(), stationId), "station liée à " + stationId);
    }

    /**
     * The category word is parsed into an offer type. The audit text keeps the raw word the caller
     * typed, not the parsed type's id.
     */
    private static int setRescueOffer(class_2168 source, String recipeId, String rawType) {
        ForgeRescueOfferType type = ForgeRescueOfferType.parse(rawType);
        return rescueResult(source, ForgeRescueNpcManager.setOffer(source.method_9211(), recipeId, type),
                "offre ajoutée " + recipeId + " type=" + rawType);
    }

    /**
     * Removes the offer for the given recipe id; the manager's Result decides the message.
     */
    private static int removeRescueOffer(class_2168 source, String recipeId) {
        return rescueResult(source, ForgeRescueNpcManager.removeOffer(source.method_9211(), recipeId),
                "offre retirée " + recipeId);
    }

    /**
     * Always prints the header. With no offers it adds one explanatory line and returns 0;
     * otherwise it prints one line per offer and returns the number of offers.
     */
    private static int listRescueOffers(class_2168 source) {
        List<ForgeRescueNpcManager.Offer> offers = ForgeRescueNpcManager.offers(source.method_9211());
        source.method_9226(() -> RpText.header("FORGERON DE SECOURS — OFFRES EXPLICITES"), false);
        if (offers.isEmpty()) {
            source.method_9226(() -> RpText.info(
                    "Aucune offre : le PNJ reste caché et ne produit aucun objet implicite."), false);
            return 0;
        }
        for (ForgeRescueNpcManager.Offer offer : offers) {
            // A null offer type is shown as "invalide" instead of failing on .id().
            String type = offer.type() == null ? "invalide" : offer.type().id();
            // An unavailable offer shows the name of its decision enum constant in place of
            // "disponible".
            source.method_9226(() -> RpText.info(offer.recipeId() + " — " + type
                    + " — " + (offer.available() ? "disponible" : offer.decision().name())), false);
        }
        return offers.size();
    }

    /**
     * Prints four info lines from one Status snapshot, so every field comes from the same status
     * call. Returns 1 only when the configuration is complete.
     */
    private static int rescueStatus(class_2168 source) {
        ForgeRescueNpcManager.Status status = ForgeRescueNpcManager.status(source.method_9211());
        source.method_9226(() -> RpText.header("FORGERON DE SECOURS"), false);
        // A blank station id is shown as "non liée" rather than as an empty string.
        source.method_9226(() -> RpText.info("Configuration : "
                + (status.configured() ? "valide" : "incomplète")
                + " — PNJ #" + status.npcId() + " — station "
                + (status.stationId().isBlank() ? "non liée" : status.stationId())), false);
        source.method_9226(() -> RpText.info("État : "
                + (status.enabled() ? "activé" : "désactivé")
                + " — " + (status.visible() ? "visible" : "caché")
                + " — Forgeron humain " + (status.humanBlacksmithPresent() ? "présent" : "absent")), false);
        source.method_9226(() -> RpText.info("Sessions : " + status.activeSessions()
                + " — nouvelles demandes " + (status.acceptsNewSessions() ? "acceptées" : "refusées")
                + " — apparition dans " + status.secondsUntilAppearance() + " s"), false);
        source.method_9226(() -> RpText.info("Bornes : rayon " + status.radius()
                + " blocs — délai " + status.delaySeconds()
                + " s — expiration " + status.sessionTimeoutSeconds()
                + " s — offres " + status.offers().size()), false);
        return status.configured() ? 1 : 0;
    }

    /**
     * Shared finisher for rescue commands. A failure prints the manager's message and returns 0
     * with no audit entry. A success prints the message with true as the second argument, writes
     * "forge secours " plus auditAction to StaffAuditLogger under "economie", and returns 1.
     */
    private static int rescueResult(class_2168 source, ForgeRescueNpcManager.Result result,
                                    String auditAction) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        StaffAuditLogger.log(source.method_9211(), "economie", source.method_9214(),
                "forge secours " + auditAction);
        return 1;
    }

    /**
     * Creates an unplaced furnace record; placing it and assigning recipes are separate commands.
     */
    private static int createFurnace(class_2168 source, String id) {
        ForgeStationManager.Result result = ForgeStationManager.create(source.method_9211(), id);
        return stationResult(source, result, "créé le haut fourneau");
    }

    /**
     * Prints the header with the count, then one line per furnace, for example "f1 — <world> 10 64
     * -3 — 2 recette(s)", or "non placé" in place of the location. When the list is empty the
     * header shows 0 and an extra line says none exist. Returns the count.
     */
    private static int listFurnaces(class_2168 source) {
        List<ForgeStationManager.Furnace> furnaces = ForgeStationManager.all(source.method_9211());
        source.method_9226(() -> RpText.header("HAUTS FOURNEAUX — " + furnaces.size()), false);
        for (ForgeStationManager.Furnace furnace : furnaces) {
            String location = furnace.placed()
                    ? furnace.worldId() + " " + coordinates(furnace.position())
                    : "non placé";
            source.method_9226(() -> RpText.info(furnace.id() + " — " + location
                    + " — " + furnace.recipeIds().size() + " recette(s)"), false);
        }
        if (furnaces.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun haut fourneau administré."), false);
        }
        return furnaces.size();
    }

    /**
     * Deletes the furnace record through the manager and reports the outcome via stationResult.
     */
    private static int removeFurnace(class_2168 source, String id) {
        ForgeStationManager.Result result = ForgeStationManager.remove(source.method_9211(), id);
        return stationResult(source, result, "supprimé le haut fourneau");
    }

    /**
     * Drops the furnace's stored location only; the help text describes this as leaving the block
     * in the world.
     */
    private static int unplaceFurnace(class_2168 source, String id) {
        ForgeStationManager.Result result = ForgeStationManager.unplace(source.method_9211(), id);
        return stationResult(source, result, "désassocié le haut fourneau de son emplacement");
    }

    /**
     * When the ray trace hits a forge block, this registers that existing block under the id.
     * Otherwise it places the furnace in the block adjacent to the player's position, in the
     * direction the player faces.
     */
    private static int placeFurnaceHere(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The reach is 6.0 blocks, the same value as in registerLookedFurnace, so both traces
        // agree unless the player moves between them.
        class_239 hit = player.method_5745(6.0D, 1.0F, false);
        // A hit counts as a forge only if it is a class_3965 of type field_1332 and
        // ForgeStationBlock.canonicalPosition returns a position for it; anything else falls
        // through to placement.
        if (hit instanceof class_3965 blockHit && hit.method_17783() == class_239.class_240.field_1332
                && ForgeStationBlock.canonicalPosition(player.method_51469(), blockHit.method_17777()).isPresent()) {
            // registerLookedFurnace repeats the trace itself rather than receiving blockHit.
            return registerLookedFurnace(source, id);
        }
        // Fallback placement: the target is the player's block position offset once by
        // method_5735(). The facing passed on is look.method_10153(), not look itself.
        class_2350 look = player.method_5735();
        class_2338 target = player.method_24515().method_10093(look);
        return placeFurnace(source, id, target, look.method_10153());
    }

    /**
     * Fails with a message unless the trace hits a block within six blocks. The raw hit position
     * and the player's world go to ForgeStationManager.registerExisting; this method does not call
     * canonicalPosition itself.
     */
    private static int registerLookedFurnace(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        class_239 hit = player.method_5745(6.0D, 1.0F, false);
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            source.method_9213(RpText.error("Visez la forge d'Renrenix à enregistrer, à moins de six blocs."));
            return 0;
        }
        return stationResult(source, ForgeStationManager.registerExisting(
                source.method_9211(), id, player.method_51469(), blockHit.method_17777()),
                "enregistré la forge pointée");
    }

    /**
     * Used for explicit coordinates. A player source supplies facing from
     * method_5735().method_10153(), matching placeFurnaceHere. Any other source, such as the
     * console, gets the constant class_2350.field_11043, so placement still works without a
     * player.
     */
    private static int placeFurnace(class_2168 source, String id, class_2338 target) {
        class_2350 facing = source.method_9228() instanceof class_3222 player
                ? player.method_5735().method_10153()
                : class_2350.field_11043;
        return placeFurnace(source, id, target, facing);
    }

    /**
     * Places in source.method_9225(), the source's world, and reports through stationResult.
     */
    private static int placeFurnace(class_2168 source, String id, class_2338 target, class_2350 facing) {
        ForgeStationManager.Result result = ForgeStationManager.place(
                source.method_9211(), id, source.method_9225(), target, facing);
        return stationResult(source, result, "placé le haut fourneau");
    }

    /**
     * Assigns an existing recipe id to the furnace; validation of both ids is left to
     * ForgeStationManager.addRecipe.
     */
    private static int addFurnaceRecipe(class_2168 source, String furnaceId, String recipeId) {
        ForgeStationManager.Result result = ForgeStationManager.addRecipe(
                source.method_9211(), furnaceId, recipeId);
        return stationResult(source, result, "assigné une recette au haut fourneau");
    }

    /**
     * Removes one recipe id from the furnace's list and reports the manager's result.
     */
    private static int removeFurnaceRecipe(class_2168 source, String furnaceId, String recipeId) {
        ForgeStationManager.Result result = ForgeStationManager.removeRecipe(
                source.method_9211(), furnaceId, recipeId);
        return stationResult(source, result, "retiré une recette du haut fourneau");
    }

    /**
     * The propertyId has already been resolved from the typed management number by
     * PropertyManager.resolveManagementReference in stationBranch.
     */
    private static int linkFurnaceProperty(class_2168 source, String furnaceId, int propertyId) {
        ForgeStationManager.Result result = ForgeStationManager.linkProperty(
                source.method_9211(), furnaceId, propertyId);
        return stationResult(source, result, "lié le haut fourneau à une propriété forge");
    }

    /**
     * Clears the property link; on success the log says the furnace became shared ("commun").
     */
    private static int unlinkFurnaceProperty(class_2168 source, String furnaceId) {
        ForgeStationManager.Result result = ForgeStationManager.unlinkProperty(
                source.method_9211(), furnaceId);
        return stationResult(source, result, "rendu le haut fourneau commun");
    }

    /**
     * Returns 0 for an unknown id. Otherwise prints location, recipe list and access mode, with
     * fallback texts for an unplaced furnace and for an empty recipe list.
     */
    private static int furnaceInfo(class_2168 source, String id) {
        ForgeStationManager.Furnace furnace = ForgeStationManager.byId(source.method_9211(), id);
        if (furnace == null) {
            source.method_9213(RpText.error("Haut fourneau inconnu : " + id + "."));
            return 0;
        }
        source.method_9226(() -> RpText.header("HAUT FOURNEAU — " + furnace.id()), false);
        source.method_9226(() -> RpText.info(furnace.placed()
                ? "Emplacement : " + furnace.worldId() + " " + coordinates(furnace.position())
                : "Emplacement : non placé"), false);
        source.method_9226(() -> RpText.info(furnace.recipeIds().isEmpty()
                ? "Recettes : aucune"
                : "Recettes : " + String.join(", ", furnace.recipeIds())), false);
        // A private forge shows its property number; every other furnace is shown as a shared
        // forge.
        source.method_9226(() -> RpText.info(furnace.privateForge()
                ? "Accès : propriété forge #" + furnace.propertyId()
                : "Accès : forge commune"), false);
        return 1;
    }

    /**
     * Shared finisher for furnace commands. A failure prints the manager's message and returns 0.
     * A success prints it with true as the second argument and logs "<source name> a
     * <auditAction>." to the mod logger, not to StaffAuditLogger, then returns 1.
     */
    private static int stationResult(class_2168 source, ForgeStationManager.Result result,
                                     String auditAction) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.info("{} a {}.", source.method_9214(), auditAction);
        return 1;
    }

    /**
     * Suggests every furnace id currently known to ForgeStationManager.
     */
    private static CompletableFuture<Suggestions> suggestFurnaces(class_2168 source,
                                                                  SuggestionsBuilder builder) {
        return class_2172.method_9264(ForgeStationManager.all(source.method_9211()).stream()
                .map(ForgeStationManager.Furnace::id), builder);
    }

    /**
     * Suggests every recipe id, read fresh from ForgeRecipeManager on each call.
     */
    private static CompletableFuture<Suggestions> suggestRecipes(class_2168 source,
                                                                 SuggestionsBuilder builder) {
        return class_2172.method_9264(ForgeRecipeManager.all(source.method_9211()).stream()
                .map(ForgeRecipe::id), builder);
    }

    /**
     * Suggests only recipe ids that already carry a rescue offer.
     */
    private static CompletableFuture<Suggestions> suggestRescueOffers(class_2168 source,
                                                                      SuggestionsBuilder builder) {
        return class_2172.method_9264(ForgeRescueNpcManager.offers(source.method_9211()).stream()
                .map(ForgeRescueNpcManager.Offer::recipeId), builder);
    }

    /**
     * Reads the furnace id already typed earlier on the line. An unknown furnace yields an empty
     * suggestion list instead of an error.
     */
    private static CompletableFuture<Suggestions> suggestFurnaceRecipes(class_2168 source,
                                                                        String furnaceId,
                                                                        SuggestionsBuilder builder) {
        ForgeStationManager.Furnace furnace = ForgeStationManager.byId(source.method_9211(), furnaceId);
        return class_2172.method_9265(furnace == null ? java.util.List.of() : furnace.recipeIds(), builder);
    }

    /**
     * Completes the greedy ingredient text one token at a time. It counts the finished tokens
     * before the last space: an even count means an item id is expected, an odd count means a
     * quantity. For "minecraft:iron_ingot 2 sti", the last space is at index 22, so tokenStart is
     * 23 and two tokens precede it, and item ids matching "sti" are offered. For
     * "minecraft:iron_ingot ", one token precedes the cursor, so the fixed counts are offered.
     */
    static CompletableFuture<Suggestions> suggestResources(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        // With no space, lastIndexOf returns -1 and tokenStart becomes 0, so the whole remaining
        // text is treated as the current token.
        int tokenStart = Math.max(0, remaining.lastIndexOf(' ') + 1);
        String before = remaining.substring(0, tokenStart).strip();
        // The isEmpty check matters because splitting an empty string yields one empty element,
        // which would wrongly count as one finished token.
        int completedTokens = before.isEmpty() ? 0 : before.split("\\s+").length;
        // The builder is shifted to the start of the last token, so an accepted suggestion
        // replaces only that token and keeps the earlier pairs.
        SuggestionsBuilder current = builder.createOffset(builder.getStart() + tokenStart);
        if (completedTokens % 2 == 0) {
            String prefix = remaining.substring(tokenStart).toLowerCase(Locale.ROOT);
            String compactPrefix = compactSearch(prefix);
            // Walks all ids of the class_7923.field_41178 registry as strings, sorted
            // alphabetically on every call. A match needs an empty prefix, a prefix of the full
            // id, a prefix of the path after ':', or a prefix of the compacted full id. So "iron"
            // matches "minecraft:iron_ingot" through its path, and "minecraftiron" matches through
            // compaction.
            class_7923.field_41178.method_10235().stream()
                    .map(class_2960::toString)
                    .sorted()
                    .filter(id -> {
                        String lowered = id.toLowerCase(Locale.ROOT);
                        int namespaceSeparator = lowered.indexOf(':');
                        // An id without ':' is used whole as its own path.
                        String path = namespaceSeparator < 0 ? lowered : lowered.substring(namespaceSeparator + 1);
                        return prefix.isEmpty()
                                || lowered.startsWith(prefix)
                                || path.startsWith(prefix)
                                || compactSearch(lowered).startsWith(compactPrefix);
                    })
                    .forEach(current::suggest);
            return current.buildFuture();
        }
        // On odd positions the typed text is ignored here, and the fixed quantities 1 to 64 in
        // powers of two are handed to method_9265 with the shifted builder.
        return class_2172.method_9265(java.util.List.of("1", "2", "4", "8", "16", "32", "64"), current);
    }

    /**
     * Drops every character outside a-z and 0-9, so "minecraft:iron_ingot" becomes
     * "minecraftironingot". Both callers lowercase first, since uppercase letters would otherwise
     * be removed as well.
     */
    private static String compactSearch(String value) {
        return value.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Formats a position as "x y z" separated by single spaces, for example "10 64 -3".
     */
    private static String coordinates(class_2338 position) {
        return position.method_10263() + " " + position.method_10264() + " " + position.method_10260();
    }

    /**
     * Prints the current guide: hold the output item, give id, quantity and times, add resource
     * pairs, then assign the recipe to a station. It includes clickable examples built with
     * commandSuggestion. Always returns 1.
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.header("FORGERON — OUVRAGES ET STATIONS"), false);
        source.method_9226(() -> RpText.info("1/4 — Tenez en main l'arme ou l'objet qui sera fabriqué."), false);
        source.method_9226(() -> RpText.info("2/4 — Donnez un ID, une quantité de sortie, puis les temps de chauffe, martelage et eau."), false);
        source.method_9226(() -> RpText.info("3/4 — Ajoutez les ressources par paires : <item-ID> <quantité>."), false);
        source.method_9226(() -> RpText.info("Après chaque espace, utilisez Tab : les IDs minecraft:... puis les quantités sont proposés."), false);
        source.method_9226(() -> RpText.info("4/4 — Assignez ensuite l'ouvrage à une station de forge."), false);
        source.method_9226(() -> commandSuggestion(
                "/forgeron ouvrage creer \"Dague royale\" 1 8 6 4 minecraft:iron_ingot 2 minecraft:stick 1",
                "Préparer cet ouvrage dans la barre de commande."), false);
        source.method_9226(() -> RpText.info("Ouvrages : ouvrage liste · ouvrage info <id> · ouvrage supprimer <id>"), false);
        source.method_9226(() -> commandSuggestion("/forgeron enregistrer forge_royale",
                "Visez la forge déjà posée : cette commande crée et associe son registre."), false);
        source.method_9226(() -> commandSuggestion(
                "/forgeron station assigner forge_royale dague_royale",
                "Afficher cet ouvrage dans le GUI de cette forge."), false);
        source.method_9226(() -> RpText.info("Stations : station liste · station info <id> · station retirer <station> <ouvrage> · station supprimer <id>"), false);
        source.method_9226(() -> RpText.info("Secours : secours creer <station> · secours offre <ouvrage> <equipement_debutant|reparation_simple> · secours statut"), false);
        source.method_9226(() -> RpText.info("La sortie conserve le nom, les enchantements et les données de l'objet tenu."), false);
        return 1;
    }

    private static int legacyHelp(class_2168 source) {
        source.method_9226(() -> RpText.header("FORGERON — CRÉATION GUIDÉE"), false);
        source.method_9226(() -> RpText.info("1/4 — Prenez dans votre main l'objet qui devra être fabriqué."), false);
        source.method_9226(() -> RpText.info("2/4 — Choisissez le nom visible et placez-le entre guillemets s'il contient des espaces."), false);
        source.method_9226(() -> RpText.info("3/4 — Indiquez, dans cet ordre : chauffe, martelage et eau, en secondes."), false);
        source.method_9226(() -> RpText.info("4/4 — Ajoutez chaque ingrédient sous la forme : objet quantité."), false);
        source.method_9226(() -> RpText.info("Exemple : 2 lingots de fer et 1 bâton, avec 8 s / 6 s / 4 s :"), false);
        source.method_9226(() -> commandSuggestion(
                "/forgeron creer \"Dague royale\" 8 6 4 minecraft:iron_ingot 2 minecraft:stick 1",
                "Cliquez pour préparer cet exemple dans la barre de commande."), false);
        source.method_9226(() -> RpText.info("Le nom entre guillemets devient le libellé visible ; un identifiant technique est créé automatiquement. L'objet tenu conserve ses enchantements et son NBT."), false);
        source.method_9226(() -> RpText.info("Gestion par identifiant : /forgeron list · /forgeron show <id> · /forgeron remove <id>"), false);
        source.method_9226(() -> RpText.info("Avancé : /forgeron set permet aussi de choisir la quantité produite."), false);
        source.method_9226(() -> commandSuggestion("/forgeron aidefour",
                "Cliquez pour afficher le guide des hauts fourneaux."), false);
        return 1;
    }




    /**
     * Delegates to help, so "aidefour" shows the same guide as "aide".
     */
    private static int furnaceHelp(class_2168 source) {
        return help(source);
    }

    private static int legacyFurnaceHelp(class_2168 source) {
        source.method_9226(() -> RpText.header("FORGERON — HAUTS FOURNEAUX"), false);
        source.method_9226(() -> RpText.info("1/4 — Créez un identifiant persistant :"), false);
        source.method_9226(() -> commandSuggestion("/forgeron createfurnace 1",
                "Cliquez pour préparer la création du haut fourneau 1."), false);
        source.method_9226(() -> RpText.info("2/4 — Placez-le devant vous, ou remplacez here par des coordonnées :"), false);
        source.method_9226(() -> commandSuggestion("/forgeron furnace 1 here",
                "Cliquez pour placer ou déplacer le haut fourneau 1 devant vous."), false);
        source.method_9226(() -> RpText.info("3/4 — Assignez une recette existante :"), false);
        source.method_9226(() -> commandSuggestion("/forgeron furnace 1 addrecipe dague_royale",
                "Cliquez pour assigner dague_royale au haut fourneau 1."), false);
        source.method_9226(() -> RpText.info("4/4 — Vérifiez son emplacement et ses recettes :"), false);
        source.method_9226(() -> commandSuggestion("/forgeron furnace 1 info",
                "Cliquez pour afficher les informations du haut fourneau 1."), false);
        source.method_9226(() -> RpText.info("Désassocier l'emplacement sans retirer le bloc :"), false);
        source.method_9226(() -> commandSuggestion("/forgeron furnace 1 unplace",
                "Cliquez pour désassocier le haut fourneau 1 sans toucher au bloc."), false);
        source.method_9226(() -> RpText.info("Gestion : furnaces · furnace <id> removerecipe <recette> · removefurnace <id>"), false);
        return 1;
    }
    /**
     * Wraps the command text in RpText.readable with the class_124 constants field_1075 and
     * field_1073. It adds a click event of kind field_11745 carrying the same command string and a
     * hover event that shows the hover text.
     */
    private static class_5250 commandSuggestion(String command, String hover) {
        return RpText.readable(command, class_124.field_1075, class_124.field_1073)
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11745, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                RpText.readable(hover))));
    }

    /**
     * Turns "item qty item qty …" into Materials in input order. Bare names get the "minecraft:"
     * namespace, and each pair is resolved and range-checked. The first bad pair stops parsing and
     * returns a failure naming the token as typed. Repeated items stay separate entries, since
     * each pair is added as it comes. "iron_ingot 2 stick 1" yields two Materials,
     * minecraft:iron_ingot×2 and minecraft:stick×1.
     */
    static ParseResult parseIngredients(String raw) {
        // A null or blank input becomes "" and fails with the "at least one ingredient" message.
        String clean = raw == null ? "" : raw.trim();
        if (clean.isEmpty()) {
            return ParseResult.failure("Ajoutez au moins un ingrédient.");
        }
        // Splitting on runs of whitespace means extra spaces between tokens do not create empty
        // tokens.
        String[] tokens = clean.split("\\s+");
        // An odd token count, such as "iron_ingot 2 stick", fails before any item is looked up.
        if (tokens.length % 2 != 0) {
            return ParseResult.failure("Les ingrédients doivent former des paires <item> <quantité>.");
        }
        // At most 12 pairs: 24 tokens pass, while 26 tokens (13 pairs) fail.
        if (tokens.length / 2 > 12) {
            return ParseResult.failure("Maximum 12 paires d'ingrédients.");
        }

        List<ForgeRecipe.Material> materials = new ArrayList<>();
        for (int index = 0; index < tokens.length; index += 2) {
            // Only tokens without ':' get the default namespace; "mod:thing" is used as typed.
            String rawId = tokens[index].contains(":")
                    ? tokens[index]
                    : "minecraft:" + tokens[index];
            // method_12829 may give null for text it cannot read as an id; that case is folded
            // into the unknown-item failure below.
            class_2960 id = class_2960.method_12829(rawId);
            // class_1802.field_8162 serves as the not-found marker, so any token that resolves to
            // that item is also reported as unknown.
            class_1792 item = id == null
                    ? class_1802.field_8162
                    : class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
            if (item == class_1802.field_8162) {
                return ParseResult.failure("Objet ingrédient inconnu : " + tokens[index] + ".");
            }
            int count;
            // Integer.parseInt accepts a leading sign, so "-1" parses and is then rejected by the
            // range check. A value too large for an int, such as "99999999999", throws and is
            // reported as an invalid quantity.
            try {
                count = Integer.parseInt(tokens[index + 1]);
            } catch (NumberFormatException exception) {
                return ParseResult.failure("Quantité invalide pour " + tokens[index] + ".");
            }
            // Each quantity must lie between 1 and 1728 inclusive.
            if (count < 1 || count > 1728) {
                return ParseResult.failure("La quantité de " + tokens[index] + " doit être comprise entre 1 et 1728.");
            }
            materials.add(new ForgeRecipe.Material(item, count));
        }
        return ParseResult.success(materials);
    }

    /**
     * A failure always carries an empty list and a success always carries an empty message, so
     * callers check success() before reading materials() or message().
     */
    record ParseResult(boolean success, String message, List<ForgeRecipe.Material> materials) {
        private static ParseResult success(List<ForgeRecipe.Material> materials) {
            // List.copyOf makes an unmodifiable copy, so later changes to the parser's working
            // list cannot alter a returned result.
            return new ParseResult(true, "", List.copyOf(materials));
        }

        /**
         * A failure carries List.of(), which is never null, so code that reads materials() without
         * checking success() gets an empty list.
         */
        private static ParseResult failure(String message) {
            return new ParseResult(false, message, List.of());
        }
    }
}
