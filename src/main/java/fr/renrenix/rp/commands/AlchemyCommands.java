/*
 * Registers the operator-only /alchimiste command tree and runs each of its branches. The station
 * branches create, place, delete, cancel, list and inspect persistent alchemy stations. The recipe
 * branches create or redefine catalogue entries, assign them to stations or withdraw them, delete
 * them, set rarity and description, and hand out a recipe notebook. Each executor reads its
 * Brigadier arguments and hands the state change to AlchemyStationManager, AlchemyRecipeManager or
 * AlchemyWorkManager, then turns the returned success flag and message into an error line, or a
 * success line plus an audit log entry. Ingredients arrive as one greedy string of alternating
 * item and count tokens, which parseIngredients validates and expectsIngredientItem uses to drive
 * tab completion. Executors return 1 on success and 0 on refusal, except the two list commands,
 * which return how many entries they list.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.items.AlchemyRecipeManuscriptItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.RecipeNaming;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipe;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeRarity;
import fr.renrenix.rp.jobs.alchemy.AlchemyStationManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyWorkManager;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.utils.RpText;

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
import net.minecraft.class_239;
import net.minecraft.class_2558;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

/**
 * Static holder for the command tree and its executors; the private constructor below keeps it
 * from being instantiated.
 */
public final class AlchemyCommands {
    private AlchemyCommands() {
    }

    /**
     * Builds the whole tree in one call, so it must be given the server's dispatcher during
     * command registration. The permission check on the root node (level 2) gates every branch
     * beneath it, and both the bare command and the "aide" literal print the help. Station and
     * recipe identifiers are word arguments, which stop at the first space. The ingredient list is
     * a greedy string, so it must be the last argument of its branch. Integer bounds (output 1 to
     * 64, each phase 1 to 3600 seconds) are enforced by Brigadier before any executor runs.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("alchimiste")
                .requires(source -> source.method_9259(2))
                .executes(context -> help(context.getSource()))
                .then(class_2170.method_9247("aide").executes(context -> help(context.getSource())))
                .then(class_2170.method_9247("station")
                        .then(class_2170.method_9247("creer")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .executes(context -> createStation(
                                                context.getSource(), StringArgumentType.getString(context, "station")))))
                        .then(class_2170.method_9247("deplacer-ici")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .executes(context -> moveStationHere(context.getSource(),
                                                StringArgumentType.getString(context, "station")))))
                        .then(class_2170.method_9247("deplacer")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .then(class_2170.method_9244("position", class_2262.method_9698())
                                                .executes(context -> moveStation(context.getSource(),
                                                        StringArgumentType.getString(context, "station"),
                                                        class_2262.method_48299(context, "position"))))))
                        .then(class_2170.method_9247("supprimer")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .executes(context -> deleteStation(context.getSource(),
                                                StringArgumentType.getString(context, "station")))))
                        .then(class_2170.method_9247("annuler")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .executes(context -> cancelStation(context.getSource(),
                                                StringArgumentType.getString(context, "station")))))
                        .then(class_2170.method_9247("liste")
                                .executes(context -> listStations(context.getSource())))
                        .then(class_2170.method_9247("info")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .executes(context -> stationInfo(context.getSource(),
                                                StringArgumentType.getString(context, "station"))))))
                .then(class_2170.method_9247("recette")
                        .then(recipeCreationWithRarity())
                        .then(class_2170.method_9247("definir")
                                .then(class_2170.method_9244("recette", StringArgumentType.word())
                                        .then(class_2170.method_9244("quantite_sortie",
                                                        IntegerArgumentType.integer(1, 64))
                                                .then(class_2170.method_9244("broyage_secondes",
                                                                IntegerArgumentType.integer(1, 3600))
                                                        .then(class_2170.method_9244("chauffe_secondes",
                                                                        IntegerArgumentType.integer(1, 3600))
                                                                .then(class_2170.method_9244("distillation_secondes",
                                                                                IntegerArgumentType.integer(1, 3600))
                                                                        .then(class_2170.method_9244("embouteillage_secondes",
                                                                                        IntegerArgumentType.integer(1, 3600))
                                                                                .then(class_2170.method_9244("ingredients",
                                                                                                StringArgumentType.greedyString())
                                                                                        .suggests((context, builder) ->
                                                                                                suggestIngredients(builder))
                                                                                        .executes(context -> defineRecipe(
                                                                                                context.getSource(),
                                                                                                StringArgumentType.getString(context, "recette"),
                                                                                                IntegerArgumentType.getInteger(context, "quantite_sortie"),
                                                                                                IntegerArgumentType.getInteger(context, "broyage_secondes"),
                                                                                                IntegerArgumentType.getInteger(context, "chauffe_secondes"),
                                                                                                IntegerArgumentType.getInteger(context, "distillation_secondes"),
                                                                                                IntegerArgumentType.getInteger(context, "embouteillage_secondes"),
                                                                                                StringArgumentType.getString(context, "ingredients")))))))))))
                        .then(class_2170.method_9247("assigner")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .then(class_2170.method_9244("recette", StringArgumentType.word())
                                                .suggests((context, builder) ->
                                                        suggestCustomRecipes(context.getSource(), builder))
                                                .executes(context -> assignRecipe(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "station"),
                                                        StringArgumentType.getString(context, "recette"))))))
                        .then(class_2170.method_9247("liste")
                                .executes(context -> listRecipes(context.getSource(), null))
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .executes(context -> listRecipes(context.getSource(),
                                                StringArgumentType.getString(context, "station")))))
                        .then(class_2170.method_9247("retirer")
                                .then(class_2170.method_9244("station", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestStations(context.getSource(), builder))
                                        .then(class_2170.method_9244("recette", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestAssignedRecipes(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "station"),
                                                        builder))
                                                .executes(context -> unassignRecipe(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "station"),
                                                        StringArgumentType.getString(context, "recette"))))))
                        .then(class_2170.method_9247("supprimer")
                                .then(class_2170.method_9244("recette", StringArgumentType.word())
                                        .suggests((context, builder) ->
                                                suggestCustomRecipes(context.getSource(), builder))
                                        .executes(context -> deleteRecipe(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "recette")))))
                        .then(class_2170.method_9247("manuscrit")
                                .then(class_2170.method_9244("recette", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestRecipes(context.getSource(), builder))
                                        .executes(context -> createManuscript(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "recette")))))
                        .then(class_2170.method_9247("metadata")
                                .then(class_2170.method_9244("recette", StringArgumentType.word())
                                        .suggests((context, builder) ->
                                                suggestCustomRecipes(context.getSource(), builder))
                                        .then(class_2170.method_9244("rarete", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestRarities(builder))
                                                .then(class_2170.method_9244("description",
                                                                StringArgumentType.greedyString())
                                                        .executes(context -> setRecipeMetadata(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "recette"),
                                                                StringArgumentType.getString(context, "rarete"),
                                                                StringArgumentType.getString(context, "description")))))))
                        .then(class_2170.method_9247("rarete")
                                .then(class_2170.method_9244("recette", StringArgumentType.word())
                                        .suggests((context, builder) ->
                                                suggestCustomRecipes(context.getSource(), builder))
                                        .then(class_2170.method_9244("rarete", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestRarities(builder))
                                                .executes(context -> setRecipeRarity(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "recette"),
                                                        StringArgumentType.getString(context, "rarete")))))))
        );
    }

    /**
     * Builds the "creer" branch that register attaches under "recette". Unlike "definir", the
     * recipe name is a string argument, so a quoted label with spaces such as "Tonique royal" is
     * accepted. A rarity word is mandatory before the numbers, and the ingredient string comes
     * last as a greedy argument.
     */
    static LiteralArgumentBuilder<class_2168> recipeCreationWithRarity() {
        return class_2170.method_9247("creer")
                .then(class_2170.method_9244("recette", StringArgumentType.string())
                        .then(class_2170.method_9244("rarete", StringArgumentType.word())
                                .suggests((context, builder) -> suggestRarities(builder))
                                .then(class_2170.method_9244("quantite_sortie",
                                                IntegerArgumentType.integer(1, 64))
                                        .then(class_2170.method_9244("broyage_secondes",
                                                        IntegerArgumentType.integer(1, 3600))
                                                .then(class_2170.method_9244("chauffe_secondes",
                                                                IntegerArgumentType.integer(1, 3600))
                                                        .then(class_2170.method_9244("distillation_secondes",
                                                                        IntegerArgumentType.integer(1, 3600))
                                                                .then(class_2170.method_9244("embouteillage_secondes",
                                                                                IntegerArgumentType.integer(1, 3600))
                                                                        .then(class_2170.method_9244("ingredients",
                                                                                        StringArgumentType.greedyString())
                                                                                .suggests((context, builder) ->
                                                                                        suggestIngredients(builder))
                                                                                .executes(context -> createRecipe(
                                                                                                context.getSource(),
                                                                                                StringArgumentType.getString(context, "recette"),
                                                                                                IntegerArgumentType.getInteger(context, "quantite_sortie"),
                                                                                                IntegerArgumentType.getInteger(context, "broyage_secondes"),
                                                                                                IntegerArgumentType.getInteger(context, "chauffe_secondes"),
                                                                                                IntegerArgumentType.getInteger(context, "distillation_secondes"),
                                                                                                IntegerArgumentType.getInteger(context, "embouteillage_secondes"),
                                                                                                StringArgumentType.getString(context, "ingredients"),
                                                                                                StringArgumentType.getString(context, "rarete")))))))))));
    }

    /**
     * Handles "definir": the caller types the final identifier directly, so no display label is
     * derived and no rarity is given (both null). The recipe manager then decides the rarity, and
     * saveRecipe prints a clickable rarete command showing the value it chose.
     */
    private static int defineRecipe(class_2168 source, String id, int outputCount, int grinding, int heating,
                                    int distilling, int bottling, String rawIngredients) throws CommandSyntaxException {
        return saveRecipe(source, id, null, outputCount, grinding, heating, distilling, bottling,
                rawIngredients, null);
    }

    /**
     * Handles "creer": RecipeNaming turns the free-form label into an identifier plus a kept
     * display label; the help states that "Tonique royal" yields the identifier tonique_royal. An
     * invalid label stops here with the naming error, before the in-use, ingredient or rarity
     * checks run.
     */
    private static int createRecipe(class_2168 source, String requestedLabel, int outputCount, int grinding,
                                    int heating, int distilling, int bottling, String rawIngredients,
                                    String rarityValue) throws CommandSyntaxException {
        var naming = RecipeNaming.fromLabel(requestedLabel);
        if (!naming.valid()) {
            source.method_9213(RpText.error(naming.error()));
            return 0;
        }
        return saveRecipe(source, naming.id(), naming.label(), outputCount, grinding, heating, distilling,
                bottling, rawIngredients, rarityValue);
    }

    /**
     * Common save path for both creation branches. Checks run in a fixed order, and each refusal
     * returns 0 with nothing written: the identifier must not be used by a running preparation,
     * the ingredient string must parse, and a supplied rarity must be known. Only then is the
     * main-hand item read as the output. AlchemyRecipeManager.set (by identifier) is used when no
     * label was given, createFromLabel otherwise.
     */
    private static int saveRecipe(class_2168 source, String id, String displayLabel, int outputCount, int grinding,
                                  int heating, int distilling, int bottling, String rawIngredients,
                                  String rarityValue)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, because the held item is
        // needed later; a console call fails before any other check.
        var player = source.method_9207();
        // Refused while any preparation uses this identifier, so a formula cannot be replaced
        // under work that is already running.
        if (AlchemyWorkManager.recipeInUse(source.method_9211(), id)) {
            source.method_9213(RpText.error("Cette recette est utilisée par une préparation en cours."));
            return 0;
        }
        ParseResult parsed = parseIngredients(rawIngredients);
        // A parse failure prints the specific parser message, then a clickable pointer to the
        // help, which contains a complete worked example of the ingredient syntax.
        if (!parsed.success()) {
            source.method_9213(RpText.error(parsed.message()));
            source.method_9226(() -> commandSuggestion("/alchimiste aide", "Afficher le guide complet."), false);
            return 0;
        }
        // A null rarityValue (the definir path) stays null and means "not specified". A non-null
        // word that matches no rarity also yields null, and the next check tells the two cases
        // apart by looking at rarityValue itself.
        AlchemyRecipeRarity rarity = rarityValue == null ? null
                : AlchemyRecipeRarity.find(rarityValue).orElse(null);
        if (rarityValue != null && rarity == null) {
            source.method_9213(RpText.error("Rareté invalide : commune, avancee, rare ou exceptionnelle."));
            return 0;
        }
        // The output is whatever the player holds in the main hand at execution time; an empty
        // hand is passed through, and the recipe manager's result decides whether that is
        // accepted.
        class_1799 held = player.method_6047();
        AlchemyRecipeManager.Result result = displayLabel == null
                ? AlchemyRecipeManager.set(source.method_9211(), id, held, outputCount, grinding, heating,
                distilling, bottling, parsed.ingredients(), rarity)
                : AlchemyRecipeManager.createFromLabel(source.method_9211(), displayLabel, held, outputCount,
                grinding, heating, distilling, bottling, parsed.ingredients(), rarity);
        // Manager refusals are shown with the manager's own message, and nothing else is printed
        // or logged.
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        // Success is broadcast to other operators (flag true); the follow-up hints below go only
        // to the executor (flag false).
        source.method_9226(() -> RpText.success(result.message()), true);
        // Only when the caller gave no rarity: the rarity the manager assigned is echoed as a
        // prefilled rarete command, so the operator can click it and replace the last word.
        if (rarity == null && result.recipe() != null) {
            source.method_9226(() -> commandSuggestion(
                            "/alchimiste recette rarete " + result.recipe().id() + " " + result.recipe().rarity().id(),
                            "Rareté actuelle : " + result.recipe().rarity().displayName()
                                    + ". Cliquez puis remplacez-la si nécessaire."),
                    false);
        }
        // Points at the assignment step, with <station> left as a placeholder that the operator
        // must replace before running it.
        source.method_9226(() -> commandSuggestion(
                "/alchimiste recette assigner <station> " + result.recipe().id(),
                "Remplacez <station> par l'identifiant de l'alambic."), false);
        // The audit line names the executing source and the final identifier, which for creer is
        // the derived identifier, not the typed label.
        RenrenixRpMod.LOGGER.info("{} a configuré la recette alchimique {}.",
                source.method_9214(), result.recipe().id());
        return 1;
    }

    /**
     * Creating, moving and deleting a station all go through stationResult, which formats the
     * manager's verdict and writes the audit line with the given French action phrase.
     */
    private static int createStation(class_2168 source, String id) {
        return stationResult(source, AlchemyStationManager.create(source.method_9211(), id), "créé la station d'alchimie");
    }

    /**
     * Resolves the target block from the player's view instead of from arguments: a ray of up to 6
     * blocks with tick delta 0 that ignores fluids. A miss is refused. Otherwise the position of
     * the looked-at block itself is passed to moveStation, not the space in front of it.
     */
    private static int moveStationHere(class_2168 source, String id) throws CommandSyntaxException {
        var player = source.method_9207();
        var hit = player.method_5745(6.0D, 0.0F, false);
        // The type test alone is not enough, because a ray that hits nothing still returns a block
        // hit whose type is MISS; the type must also be BLOCK.
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            source.method_9213(RpText.error("Regardez l'alambic à enregistrer (six blocs maximum)."));
            return 0;
        }
        return moveStation(source, id, blockHit.method_17777());
    }

    /**
     * Records the position in the source's current world, so coordinates typed from another
     * dimension refer to that dimension. The manager's result decides whether the move is
     * accepted.
     */
    private static int moveStation(class_2168 source, String id, class_2338 position) {
        return stationResult(source,
                AlchemyStationManager.move(source.method_9211(), id, source.method_9225(), position),
                "déplacé la station d'alchimie");
    }

    private static int deleteStation(class_2168 source, String id) {
        return stationResult(source, AlchemyStationManager.delete(source.method_9211(), id),
                "supprimé la station d'alchimie");
    }

    /**
     * Administrative cancel of the preparation running at a station. It needs a player source
     * because the work manager receives the operator player; the help describes it as returning
     * the ingredients transactionally. It is logged at warn level, while the other audit lines use
     * info.
     */
    private static int cancelStation(class_2168 source, String id) throws CommandSyntaxException {
        var operator = source.method_9207();
        AlchemyWorkManager.ActionResult result = AlchemyWorkManager.cancel(operator, id);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.warn("{} a annulé administrativement la préparation de la station {}.",
                source.method_9214(), id);
        return 1;
    }

    /**
     * Prints a header with the count, then one line per station. Each line shows the station's
     * world and block coordinates, or "non placé" when the station has no position, and how many
     * recipes it offers. The station count is the command result, so an empty list returns 0 after
     * printing the "Aucun alambic" notice.
     */
    private static int listStations(class_2168 source) {
        var stations = AlchemyStationManager.all(source.method_9211());
        source.method_9226(() -> RpText.header("ALAMBICS — " + stations.size()), false);
        for (var station : stations) {
            String location = station.placed()
                    ? station.worldId() + " " + coordinates(station.position())
                    : "non placé";
            // recipesFor is queried separately for each station, so each count reflects the
            // recipes currently resolved for that station.
            int recipes = AlchemyStationManager.recipesFor(source.method_9211(), station.id()).size();
            source.method_9226(() -> RpText.info(station.id() + " — " + location + " — "
                    + recipes + " recette(s) disponible(s)"), false);
        }
        if (stations.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun alambic administré."), false);
        }
        return stations.size();
    }

    /**
     * Prints four lines: a header, the location, the recipe identifiers joined with commas ("a,
     * b", or "aucune" when there are none), and whether a work session is open at the station. An
     * unknown identifier returns 0 with an error and prints nothing else.
     */
    private static int stationInfo(class_2168 source, String id) {
        var station = AlchemyStationManager.byId(source.method_9211(), id);
        if (station == null) {
            source.method_9213(RpText.error("Station inconnue : " + id + "."));
            return 0;
        }
        var recipes = AlchemyStationManager.recipesFor(source.method_9211(), id);
        source.method_9226(() -> RpText.header("ALAMBIC — " + station.id()), false);
        source.method_9226(() -> RpText.info(station.placed()
                ? "Emplacement : " + station.worldId() + " " + coordinates(station.position())
                : "Emplacement : non placé"), false);
        source.method_9226(() -> RpText.info("Recettes : " + recipes.stream()
                .map(AlchemyRecipe::id)
                .reduce((left, right) -> left + ", " + right)
                .orElse("aucune")), false);
        source.method_9226(() -> RpText.info(AlchemyWorkManager.hasSession(source.method_9211(), station.id())
                ? "État : préparation en cours"
                : "État : libre"), false);
        return 1;
    }

    /**
     * Assignment and withdrawal pass every check to the station manager and only report its
     * verdict through stationResult.
     */
    private static int assignRecipe(class_2168 source, String stationId, String recipeId) {
        return stationResult(source,
                AlchemyStationManager.assignRecipe(source.method_9211(), stationId, recipeId),
                "assigné une recette alchimique");
    }

    private static int unassignRecipe(class_2168 source, String stationId, String recipeId) {
        return stationResult(source,
                AlchemyStationManager.unassignRecipe(source.method_9211(), stationId, recipeId),
                "retiré une recette alchimique");
    }

    /**
     * With no station, lists the whole catalogue; with one, lists only the recipes resolved for
     * that station and refuses unknown identifiers. Built-in recipes are tagged " [royale]". Each
     * line shows identifier, label, rarity name and ingredient summary. The result is the number
     * listed, so 0 means either an empty list or an unknown station.
     */
    private static int listRecipes(class_2168 source, String stationId) {
        java.util.List<AlchemyRecipe> recipes;
        String title;
        if (stationId == null) {
            recipes = AlchemyRecipeManager.all(source.method_9211());
            title = "RECETTES ALCHIMIQUES — " + recipes.size();
        } else {
            var station = AlchemyStationManager.byId(source.method_9211(), stationId);
            if (station == null) {
                source.method_9213(RpText.error("Station inconnue : " + stationId + "."));
                return 0;
            }
            recipes = AlchemyStationManager.recipesFor(source.method_9211(), station.id());
            // The title uses the uppercased station identifier: station laboratoire_royal with two
            // recipes gives "RECETTES DE LABORATOIRE_ROYAL — 2".
            title = "RECETTES DE " + station.id().toUpperCase() + " — " + recipes.size();
        }
        source.method_9226(() -> RpText.header(title), false);
        for (AlchemyRecipe recipe : recipes) {
            String protection = AlchemyRecipeManager.isBuiltIn(recipe.id()) ? " [royale]" : "";
            source.method_9226(() -> RpText.info(recipe.id() + protection + " — " + recipe.label()
                    + " [" + recipe.rarity().displayName() + "]"
                    + " — " + recipe.ingredientSummary()), false);
        }
        return recipes.size();
    }

    /**
     * Deletion is refused, in this order, while a preparation uses the recipe and then while any
     * station still has it assigned. In the second case the blocking stations are listed so the
     * operator can run retirer on each. Checking stations first stops a station from being left
     * pointing at an identifier that no longer exists.
     */
    private static int deleteRecipe(class_2168 source, String id) {
        if (AlchemyWorkManager.recipeInUse(source.method_9211(), id)) {
            source.method_9213(RpText.error("Suppression refusée : une préparation utilise cette recette."));
            return 0;
        }
        var stations = AlchemyStationManager.stationIdsUsingRecipe(source.method_9211(), id);
        if (!stations.isEmpty()) {
            source.method_9213(RpText.error("Retirez d'abord cette recette des stations : "
                    + String.join(", ", stations) + "."));
            return 0;
        }
        // Even after both checks pass, the recipe manager can still refuse; its message is relayed
        // as is.
        AlchemyRecipeManager.Result result = AlchemyRecipeManager.remove(source.method_9211(), id);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.info("{} a supprimé la recette alchimique {}.", source.method_9214(), id);
        return 1;
    }

    /**
     * Gives the executing player a recipe notebook bound to any recipe that byId resolves,
     * built-in ones included. Room is checked before insertion, so on a full inventory no item is
     * created at all. Items are never dropped on the ground: any leftover after insertion is
     * reported as a failure. On success the limited inventory is synced and the player's data is
     * saved at once.
     */
    private static int createManuscript(class_2168 source, String recipeId) throws CommandSyntaxException {
        var player = source.method_9207();
        AlchemyRecipe recipe = AlchemyRecipeManager.byId(source.method_9211(), recipeId);
        if (recipe == null) {
            source.method_9213(RpText.error("Recette inconnue : " + recipeId + "."));
            return 0;
        }
        // An empty stack from create means the notebook could not be bound to the recipe; this is
        // refused before the inventory is touched.
        class_1799 manuscript = AlchemyRecipeManuscriptItem.create(ModItems.CAHIER_RECETTE, recipe.id());
        if (manuscript.method_7960()) {
            source.method_9213(RpText.error("Le cahier n'a pas pu être signé."));
            return 0;
        }
        // Only the slots the limited inventory allows are considered; other free slots do not
        // count as room.
        if (!LimitedInventoryManager.canInsertAnyIntoAllowedSlots(player, manuscript)) {
            source.method_9213(RpText.error("Inventaire plein : libérez une case visible. Aucun objet n'a été créé."));
            return 0;
        }
        // Insertion returns whatever did not fit. A non-empty remainder means part of the stack
        // was not stored, and it is reported instead of being dropped.
        class_1799 remainder = LimitedInventoryManager.insertIntoAllowedSlots(player, manuscript);
        if (!remainder.method_7960()) {
            source.method_9213(RpText.error("Le cahier n'a pas pu être rangé. Aucun objet n'a été jeté au sol."));
            return 0;
        }
        // Sync comes after insertion so the client is shown the new notebook. The player-manager
        // invoker then saves the player's data immediately.
        LimitedInventoryManager.sync(player);
        ((PlayerManagerInvoker) source.method_9211().method_3760()).renrenixRp$savePlayerData(player);
        source.method_9226(() -> RpText.success("Cahier créé pour la recette " + recipe.label() + "."), true);
        RenrenixRpMod.LOGGER.info("{} a créé un cahier pour la recette alchimique {}.",
                source.method_9214(), recipe.id());
        return 1;
    }

    /**
     * Sets rarity and description together; the description is the greedy tail, so it may contain
     * spaces. The rarity word is validated here first, so an unknown word never reaches the
     * manager.
     */
    private static int setRecipeMetadata(class_2168 source, String id, String rarityValue, String description) {
        AlchemyRecipeRarity rarity = AlchemyRecipeRarity.find(rarityValue).orElse(null);
        if (rarity == null) {
            source.method_9213(RpText.error("Rareté invalide : commune, avancee, rare ou exceptionnelle."));
            return 0;
        }
        AlchemyRecipeManager.Result result =
                AlchemyRecipeManager.setMetadata(source.method_9211(), id, rarity, description);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.info("{} a configuré les métadonnées alchimiques de {} ({}).",
                source.method_9214(), id, rarity.id());
        return 1;
    }

    /**
     * Changes only the rarity. The help states that the formula and description are left as they
     * are, whereas metadata also replaces the description.
     */
    private static int setRecipeRarity(class_2168 source, String id, String rarityValue) {
        AlchemyRecipeRarity rarity = AlchemyRecipeRarity.find(rarityValue).orElse(null);
        if (rarity == null) {
            source.method_9213(RpText.error("Rareté invalide : commune, avancee, rare ou exceptionnelle."));
            return 0;
        }
        AlchemyRecipeManager.Result result = AlchemyRecipeManager.setRarity(source.method_9211(), id, rarity);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.info("{} a défini la rareté alchimique de {} sur {}.",
                source.method_9214(), id, rarity.id());
        return 1;
    }

    /**
     * Shared reporter for station-manager verdicts. A failure prints the manager message as an
     * error and returns 0 without logging. A success broadcasts the message and logs "<source> a
     * <action>.", for example "<name> a créé la station d'alchimie.".
     */
    private static int stationResult(class_2168 source, AlchemyStationManager.Result result, String auditAction) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), true);
        RenrenixRpMod.LOGGER.info("{} a {}.", source.method_9214(), auditAction);
        return 1;
    }

    /**
     * Prints the operator guide. Clickable lines prefill commands using the sample station
     * laboratoire_royal and recipe tonique_royal; plain lines show syntax only. The creation
     * example reads: quoted label, rarity rare, output 1, phases of 4, 5, 6 and 3 seconds, then
     * the pairs sugar 2 and glass_bottle 1. Always returns 1.
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.header("ALCHIMISTE — ADMINISTRATION"), false);
        source.method_9226(() -> RpText.info(
                "Aucune formule n'est imposée : le catalogue persistant est défini par le staff."), false);
        source.method_9226(() -> commandSuggestion("/alchimiste station creer laboratoire_royal",
                "Créer l'identifiant persistant d'une station."), false);
        source.method_9226(() -> commandSuggestion("/alchimiste station deplacer-ici laboratoire_royal",
                "Regardez un alambic déjà posé, puis exécutez la commande."), false);
        source.method_9226(() -> commandSuggestion("/alchimiste station annuler laboratoire_royal",
                "Annuler la préparation et restituer les ingrédients de manière transactionnelle."), false);
        source.method_9226(() -> RpText.info(
                "Coordonnées : /alchimiste station deplacer <station> <x> <y> <z>"), false);
        source.method_9226(() -> RpText.info(
                "Tenez le résultat en main, puis définissez : quantité, broyage, chauffe, distillation, embouteillage et ingrédients."), false);
        source.method_9226(() -> commandSuggestion(
                "/alchimiste recette creer \"Tonique royal\" rare 1 4 5 6 3 minecraft:sugar 2 minecraft:glass_bottle 1",
                "Création complète : le nom cité est conservé et l'identifiant tonique_royal est créé automatiquement."), false);
        source.method_9226(() -> commandSuggestion(
                "/alchimiste recette rarete tonique_royal exceptionnelle",
                "Modifier uniquement la rareté, sans écraser la formule ni sa description."), false);
        source.method_9226(() -> commandSuggestion(
                "/alchimiste recette assigner laboratoire_royal tonique_royal",
                "Assigner une recette personnalisée à la station."), false);
        source.method_9226(() -> commandSuggestion(
                "/alchimiste recette metadata tonique_royal rare Description de la formule",
                "Configurer la rareté et la description affichées par le manuscrit."), false);
        source.method_9226(() -> RpText.info(
                "Listes : /alchimiste station liste · /alchimiste recette liste [station]"), false);
        source.method_9226(() -> RpText.info(
                "Retrait : /alchimiste recette retirer <station> <recette> · recette supprimer <recette>"), false);
        source.method_9226(() -> commandSuggestion("/alchimiste recette manuscrit tonique_royal",
                "Créer le cahier de cette recette dans une case visible libre."), false);
        return 1;
    }

    /**
     * Offers every current station identifier; filtering against the partly typed text is left to
     * the suggestion helper.
     */
    private static CompletableFuture<Suggestions> suggestStations(
            class_2168 source, SuggestionsBuilder builder) {
        return class_2172.method_9264(AlchemyStationManager.all(source.method_9211()).stream()
                .map(AlchemyStationManager.Station::id), builder);
    }

    /**
     * Fixed list of the four rarity words named in the error messages; AlchemyRecipeRarity.find
     * alone decides what is actually accepted.
     */
    private static CompletableFuture<Suggestions> suggestRarities(SuggestionsBuilder builder) {
        return class_2172.method_9265(java.util.List.of("commune", "avancee", "rare", "exceptionnelle"), builder);
    }

    /**
     * Used by commands that edit, assign or delete, and proposes only recipes that are not
     * built-in. Built-in identifiers can still be typed by hand, since the argument is a free
     * word.
     */
    private static CompletableFuture<Suggestions> suggestCustomRecipes(
            class_2168 source, SuggestionsBuilder builder) {
        return class_2172.method_9264(AlchemyRecipeManager.all(source.method_9211()).stream()
                .map(AlchemyRecipe::id)
                .filter(id -> !AlchemyRecipeManager.isBuiltIn(id)), builder);
    }

    /**
     * Includes built-in recipes, because the manuscrit branch accepts any recipe that byId
     * resolves.
     */
    private static CompletableFuture<Suggestions> suggestRecipes(
            class_2168 source, SuggestionsBuilder builder) {
        return class_2172.method_9264(AlchemyRecipeManager.all(source.method_9211()).stream()
                .map(AlchemyRecipe::id), builder);
    }

    /**
     * Reads the station argument typed earlier in the same command, so only that station's
     * assigned recipe identifiers are proposed; an unknown station gives no suggestions.
     */
    private static CompletableFuture<Suggestions> suggestAssignedRecipes(
            class_2168 source, String stationId, SuggestionsBuilder builder) {
        var station = AlchemyStationManager.byId(source.method_9211(), stationId);
        return class_2172.method_9265(station == null ? java.util.List.of() : station.recipeIds(), builder);
    }

    /**
     * Completes the token under the cursor inside the greedy ingredient string. Suggestions are
     * shifted to start at the end of the input after trailing whitespace, or otherwise just after
     * the last space or tab. For "sugar 2 gla" the last space is at index 7, so the offset is 8
     * and item identifiers are matched against "gla". Count positions get the hints 1, 2, 4 and 8;
     * item positions get every registered item identifier.
     */
    private static CompletableFuture<Suggestions> suggestIngredients(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        boolean afterSpace = !remaining.isEmpty()
                && Character.isWhitespace(remaining.charAt(remaining.length() - 1));
        boolean expectsItem = expectsIngredientItem(remaining);
        // lastIndexOf gives -1 when there is no separator, so adding 1 yields 0 and the first
        // token starts at the beginning of the argument.
        int activeTokenStart = Math.max(remaining.lastIndexOf(' '), remaining.lastIndexOf('\t')) + 1;
        int offset = afterSpace ? remaining.length() : activeTokenStart;
        // The offset builder makes the chosen suggestion replace only the current token, not the
        // whole greedy argument.
        SuggestionsBuilder current = builder.createOffset(builder.getStart() + offset);
        if (!expectsItem) {
            return class_2172.method_9265(java.util.List.of("1", "2", "4", "8"), current);
        }
        // Full namespaced identifiers such as minecraft:sugar are offered, although the parser
        // also accepts bare paths.
        return class_2172.method_9264(
                class_7923.field_41178.method_10235().stream().map(class_2960::toString), current);
    }

    // Ingredients alternate <item> <count>; true when the token being typed is an item.
    static boolean expectsIngredientItem(String remaining) {
        // Null is treated as empty input; with zero tokens an item is expected.
        String value = remaining == null ? "" : remaining;
        boolean afterSpace = !value.isEmpty()
                && Character.isWhitespace(value.charAt(value.length() - 1));
        String trimmed = value.trim();
        // Trimming before the split avoids an empty leading token, and any run of whitespace
        // counts as one separator.
        int tokenCount = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
        // After trailing whitespace the last token is finished, so an item comes next when an even
        // number are complete: "sugar 2 " has 2 tokens and expects an item. While a token is still
        // being typed, it is an item at an odd position: "sugar" (1 token) is an item and "sugar
        // 2" (2 tokens) is a count. "sugar " (1 token plus a trailing space) expects a count.
        return afterSpace ? tokenCount % 2 == 0 : tokenCount == 0 || (tokenCount - 1) % 2 == 0;
    }

    /**
     * Turns "item count item count ..." into ingredients, stopping at the first problem with a
     * message naming the offending token. Rules: at least one pair, an even token count, at most
     * 12 pairs, an item other than air, and an integer count from 1 to 1728. Repeated items are
     * not merged; each pair becomes its own entry, in input order.
     */
    static ParseResult parseIngredients(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isEmpty()) {
            return ParseResult.failure("Ajoutez au moins un ingrédient.");
        }
        // Any whitespace run separates tokens, so tabs and double spaces are accepted between
        // items and counts.
        String[] tokens = clean.split("\\s+");
        if (tokens.length % 2 != 0) {
            return ParseResult.failure("Les ingrédients doivent former des paires <objet> <quantité>.");
        }
        // Checked before any registry lookup, so an oversized list fails at once: 26 tokens make
        // 13 pairs and are refused.
        if (tokens.length / 2 > 12) {
            return ParseResult.failure("Maximum 12 paires d'ingrédients.");
        }
        java.util.List<AlchemyRecipe.Ingredient> ingredients = new java.util.ArrayList<>();
        for (int index = 0; index < tokens.length; index += 2) {
            // A token without a colon gets the minecraft namespace, so "sugar" becomes
            // "minecraft:sugar"; a token with a colon is used exactly as typed.
            String rawId = tokens[index].contains(":") ? tokens[index] : "minecraft:" + tokens[index];
            class_2960 id = class_2960.method_12829(rawId);
            // An unparsable identifier (null from the parse) and an unregistered one both fall
            // back to air, so the single air check rejects both. As a result, air itself can never
            // be an ingredient.
            class_1792 item = id == null ? class_1802.field_8162
                    : class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
            if (item == class_1802.field_8162) {
                return ParseResult.failure("Objet ingrédient inconnu : " + tokens[index] + ".");
            }
            int count;
            try {
                // A non-numeric count, or one beyond int range, throws NumberFormatException and
                // is reported as invalid rather than out of range.
                count = Integer.parseInt(tokens[index + 1]);
            } catch (NumberFormatException exception) {
                return ParseResult.failure("Quantité invalide pour " + tokens[index] + ".");
            }
            // Zero and negative counts are refused here, as is anything above 1728.
            if (count < 1 || count > 1_728) {
                return ParseResult.failure("La quantité de " + tokens[index] + " doit être comprise entre 1 et 1728.");
            }
            // The ingredient stores the resolved item, not the typed text, so "sugar" and
            // "minecraft:sugar" give identical entries.
            ingredients.add(new AlchemyRecipe.Ingredient(item, count));
        }
        return ParseResult.success(ingredients);
    }

    /**
     * Builds a styled chat line showing the command, with a click event carrying that command and
     * a hover tooltip holding the explanation. The help, the parse-failure pointer and the
     * post-save hints all use it.
     */
    private static class_5250 commandSuggestion(String command, String hover) {
        return RpText.readable(command, class_124.field_1075, class_124.field_1073).method_27694(style -> style
                .method_10958(new class_2558(class_2558.class_2559.field_11745, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, RpText.readable(hover))));
    }

    /**
     * Formats block coordinates as "x y z", the same order the deplacer position argument takes;
     * for example "10 64 -3".
     */
    private static String coordinates(class_2338 position) {
        return position.method_10263() + " " + position.method_10264() + " " + position.method_10260();
    }

    /**
     * Outcome of parseIngredients. On success the message is empty and ingredients is an
     * unmodifiable copy. On failure ingredients is an empty list and message holds the French
     * error shown to the operator. Callers check success before reading either field.
     */
    record ParseResult(boolean success, String message, java.util.List<AlchemyRecipe.Ingredient> ingredients) {
        private static ParseResult success(java.util.List<AlchemyRecipe.Ingredient> ingredients) {
            return new ParseResult(true, "", java.util.List.copyOf(ingredients));
        }

        private static ParseResult failure(String message) {
            return new ParseResult(false, message, java.util.List.of());
        }
    }
}
