/*
 * Registers the /alchimiste preparations branch with three actions: a listing of the combat
 * preparations and the consecrated vial, an installer for their recipe definitions, and a cleanup
 * that clears one player's combat state through AlchemyCombatManager. The installer builds each
 * recipe from the preparation type alone. recipeId gives the id, ingredients the formula, rarity
 * and description the metadata. It stores each recipe with AlchemyRecipeManager before any
 * assignment to a station through AlchemyStationManager. The vial is not a preparation type, so it
 * is handled after the loop with its own fixed formula. recipeId and ingredients are public, so
 * other code can use the same id scheme and formulas.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipe;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeRarity;
import fr.renrenix.rp.jobs.alchemy.AlchemyStationManager;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Workflow around the built-in combat preparations and the consecrated mana vial.
 * The command creates missing recipe definitions only; it never replaces an
 * existing formula and never grants items.
 */
public final class AlchemyPreparationCommands {
    private AlchemyPreparationCommands() {}

    /**
     * Builds the tree bottom-up. A bare preparations and preparations liste both run list.
     * installer without an argument passes an empty station string. nettoyer without joueur
     * targets the command's own player. The level-2 requirement sits on the root literal, so it
     * gates every subcommand of this branch.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> preparations = class_2170.method_9247("preparations")
                .executes(context -> list(context.getSource()));
        preparations.then(class_2170.method_9247("liste").executes(context -> list(context.getSource())));
        LiteralArgumentBuilder<class_2168> installer = class_2170.method_9247("installer")
                .executes(context -> install(context.getSource(), ""));
        // Suggestions come from the stations currently known to AlchemyStationManager, but any
        // single word is accepted; install rejects unknown ids itself.
        installer.then(class_2170.method_9244("station", StringArgumentType.word())
                .suggests((context, builder) -> class_2172.method_9264(AlchemyStationManager.all(
                        context.getSource().method_9211()).stream().map(AlchemyStationManager.Station::id), builder))
                .executes(context -> install(context.getSource(),
                        StringArgumentType.getString(context, "station"))));
        preparations.then(installer);
        LiteralArgumentBuilder<class_2168> nettoyer = class_2170.method_9247("nettoyer").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            // Clearing is keyed by the player's UUID; the feedback states that recoveries are kept
            // while substances and vials in flight are removed.
            AlchemyCombatManager.clear(player.method_5667());
            context.getSource().method_9226(() -> RpText.success(
                    "Vos substances et fioles en vol ont été retirées. Les récupérations sont conservées."), false);
            return 1;
        });
        // Same clearing for another player chosen by an entity selector, with that player's
        // profile name in the feedback.
        nettoyer.then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> {
            class_3222 player = class_2186.method_9315(context, "joueur");
            AlchemyCombatManager.clear(player.method_5667());
            context.getSource().method_9226(() -> RpText.success("Terrain nettoyé pour "
                    + player.method_7334().getName() + ". Les récupérations sont conservées."), false);
            return 1;
        }));
        preparations.then(nettoyer);
        dispatcher.register(class_2170.method_9247("alchimiste").requires(source -> source.method_9259(2))
                .then(preparations));
    }

    /**
     * Only reports and never writes, so it always returns 1.
     */
    private static int list(class_2168 source) {
        source.method_9226(() -> RpText.info(
                "Préparations d'Alchimiste : /alchimiste preparations installer [station] ajoute les sept formules manquantes sans remplacer vos recettes : six préparations de combat et une fiole de mana pour le Paladin. Aucun objet offert."),
                false);
        // Each line shows the id from recipeId, so the listed recipe name is exactly the one
        // install creates for that type.
        for (AlchemyPreparationType type : AlchemyPreparationType.values()) {
            source.method_9226(() -> RpText.info(type.label() + " · maîtrise " + type.mastery()
                    + " · recette " + recipeId(type) + " · /give @s renrenix_rp:" + type.itemId()), false);
        }
        source.method_9226(() -> RpText.info(
                "Fiole de Mana Consacrée · fabrication maîtrise 10 · recette combat_fiole_mana_consacree · /give @s renrenix_rp:fiole_mana_consacree"), false);
        source.method_9226(() -> RpText.info(
                "Laboratoire : broyage 4 s → chauffe 5 s → distillation 6 s → embouteillage 3 s. "
                + "Apprenez chaque formule avec /alchimiste recette manuscrit <recette>. "
                + "Nettoyage : /alchimiste preparations nettoyer [joueur]."), false);
        return 1;
    }

    /**
     * Single source of preparation recipe ids for list, install and outside callers; changing the
     * prefix would leave recipes already stored under the old ids unmatched. For an item id x the
     * result is combat_x.
     */
    public static String recipeId(AlchemyPreparationType type) {
        return "combat_" + type.itemId();
    }

    /**
     * Returns the number of newly created recipes. This is 0 both for an unknown station and when
     * every formula already existed, even though the second case succeeds.
     */
    private static int install(class_2168 source, String station) {
        // The station is validated once, before anything is written, so an unknown id stops the
        // whole install instead of creating recipes and then failing every assignment. A blank
        // string means no station at all.
        if (!station.isBlank() && AlchemyStationManager.byId(source.method_9211(), station) == null) {
            source.method_9213(RpText.error("Alambic inconnu. Créez-le avec /alchimiste station creer "
                    + station + ", puis placez-le avec /alchimiste station deplacer-ici " + station + "."));
            return 0;
        }
        int created = 0;
        for (AlchemyPreparationType type : AlchemyPreparationType.values()) {
            String id = recipeId(type);
            // An existing recipe is never passed to set; it is only reported and, when a station
            // was given, still assigned below.
            AlchemyRecipe existing = AlchemyRecipeManager.byId(source.method_9211(), id);
            if (existing == null) {
                class_1792 item = class_7923.field_41178.method_10223(new class_2960("renrenix_rp",
                        type.itemId()));
                // The lookup returns this fallback instead of null for an unknown id, so comparing
                // against it is how a missing item is detected; continue then skips both creation
                // and station assignment for this type.
                if (item == class_1802.field_8162) {
                    source.method_9213(RpText.error("Objet non enregistré : " + type.itemId()));
                    continue;
                }
                // The literals 1, 4, 5, 6, 3 are identical for every preparation and for the vial;
                // the run 4, 5, 6, 3 appears in the same order as the stage seconds printed by
                // list.
                AlchemyRecipeManager.Result result = AlchemyRecipeManager.set(source.method_9211(), id,
                        new class_1799(item), 1, 4, 5, 6, 3, ingredients(type), rarity(type));
                if (!result.success()) {
                    source.method_9213(RpText.error(result.message()));
                    // A failed set also skips the assignment below, so a station is never handed a
                    // new id that was not stored.
                    continue;
                }
                // Metadata is written only after set succeeded, using the same rarity that was
                // passed to set.
                AlchemyRecipeManager.setMetadata(source.method_9211(), id, rarity(type), description(type));
                created++;
            } else {
                source.method_9226(() -> RpText.info("Formule conservée telle quelle : " + id), false);
            }
            // Runs for both new and preserved recipes; an assignment error is reported but does
            // not stop the loop or change the count.
            if (!station.isBlank()) {
                AlchemyStationManager.Result result = AlchemyStationManager.assignRecipe(source.method_9211(),
                        station, id);
                if (!result.success()) {
                    source.method_9213(RpText.error(result.message()));
                }
            }
        }
        // Same create-if-missing pattern as the loop, but with a hard-coded id, a four-entry
        // formula and rarity AVANCEE instead of values derived from a type.
        String holyId = "combat_fiole_mana_consacree";
        AlchemyRecipe holyExisting = AlchemyRecipeManager.byId(source.method_9211(), holyId);
        if (holyExisting == null) {
            class_1792 holyItem = class_7923.field_41178.method_10223(new class_2960("renrenix_rp",
                    "fiole_mana_consacree"));
            if (holyItem != class_1802.field_8162) {
                AlchemyRecipeManager.Result result = AlchemyRecipeManager.set(source.method_9211(), holyId,
                        new class_1799(holyItem), 1, 4, 5, 6, 3, List.of(ingredient(class_1802.field_8469, 1),
                                ingredient(class_1802.field_8759, 2), ingredient(class_1802.field_27063, 1),
                                ingredient(class_1802.field_8397, 3)), AlchemyRecipeRarity.AVANCEE);
                if (result.success()) {
                    AlchemyRecipeManager.setMetadata(source.method_9211(), holyId,
                            AlchemyRecipeRarity.AVANCEE,
                            "Une fiole de mana pour le Paladin. Fabrication réservée aux Alchimistes de maîtrise 10 ; restaure la réserve de magie sacrée.");
                    created++;
                } else {
                    source.method_9213(RpText.error(result.message()));
                }
            } else {
                source.method_9213(RpText.error("Objet non enregistré : fiole_mana_consacree"));
            }
        } else {
            source.method_9226(() -> RpText.info("Formule conservée telle quelle : " + holyId), false);
        }
        // Looks the vial up again instead of reusing holyExisting, so a vial created just above is
        // assigned too, while one whose creation failed is not.
        if (!station.isBlank() && AlchemyRecipeManager.byId(source.method_9211(), holyId) != null) {
            AlchemyStationManager.Result assigned = AlchemyStationManager.assignRecipe(source.method_9211(),
                    station, holyId);
            if (!assigned.success()) {
                source.method_9213(RpText.error(assigned.message()));
            }
        }
        // Copied into an effectively final local because the feedback lambda cannot capture
        // created, which the code above reassigns.
        int count = created;
        source.method_9226(() -> RpText.success(count + " nouvelle(s) formule(s) ajoutée(s). "
                + (station.isBlank() ? "Assignez-les à vos alambics avec /alchimiste recette assigner." : "Alambic : " + station + ".")
                + " L'apprentissage par manuscrit reste nécessaire."), false);
        return created;
    }

    /**
     * Every formula starts with the same single bottle entry and adds two or three more entries.
     * The switch has no default, so each new preparation type must get a formula here, and in
     * description, before the code compiles.
     */
    public static List<AlchemyRecipe.Ingredient> ingredients(AlchemyPreparationType type) {
        AlchemyRecipe.Ingredient bottle = ingredient(class_1802.field_8469, 1);
        return switch (type) {
            case INCENDIARY -> List.of(bottle, ingredient(class_1802.field_8713, 2),
                    ingredient(class_1802.field_8183, 1));
            case CRYOGENIC -> List.of(bottle, ingredient(class_1802.field_8543, 2),
                    ingredient(class_1802.field_27063, 1));
            case CORROSIVE -> List.of(bottle, ingredient(class_1802.field_8680, 1),
                    ingredient(class_1802.field_8777, 1));
            case TOXIC -> List.of(bottle, ingredient(class_1802.field_8711, 1),
                    ingredient(class_1802.field_17516, 1));
            case STIMULANT -> List.of(bottle, ingredient(class_1802.field_8479, 2),
                    ingredient(class_1802.field_20417, 1));
            case UNSTABLE -> List.of(bottle, ingredient(class_1802.field_8054, 1),
                    ingredient(class_1802.field_8601, 1), ingredient(class_1802.field_8725, 1));
        };
    }

    private static AlchemyRecipe.Ingredient ingredient(class_1792 item, int count) {
        return new AlchemyRecipe.Ingredient(item, count);
    }

    /**
     * UNSTABLE is RARE whatever its mastery. For other types, mastery 6 or more gives AVANCEE and
     * anything lower gives COMMUNE, e.g. mastery 5 → COMMUNE, mastery 6 → AVANCEE.
     */
    private static AlchemyRecipeRarity rarity(AlchemyPreparationType type) {
        return type == AlchemyPreparationType.UNSTABLE ? AlchemyRecipeRarity.RARE
                : type.mastery() >= 6 ? AlchemyRecipeRarity.AVANCEE : AlchemyRecipeRarity.COMMUNE;
    }

    /**
     * Written as metadata only when a recipe is first created; since install never rewrites
     * existing recipes, editing a text here does not change recipes already stored.
     */
    private static String description(AlchemyPreparationType type) {
        return switch (type) {
            case INCENDIARY -> "Une huile de combat : verser au sol, puis allumer avec de la chaleur ou Feu alchimique.";
            case CRYOGENIC -> "Un gel qui freine les monstres ; la chaleur le transforme en vapeur affaiblissante.";
            case CORROSIVE -> "Un acide qui ronge temporairement un quart de l'armure des monstres touchés.";
            case TOXIC -> "Une nappe de toxines qui blesse progressivement les monstres qui la traversent.";
            case STIMULANT -> "Un tonique préparé pour soutenir vos alliés ou alimenter vos remèdes et votre stimulant personnel.";
            case UNSTABLE -> "Un catalyseur : une seule nappe voisine réagit plus vite, avec une quantité de dégâts limitée.";
        };
    }
}
