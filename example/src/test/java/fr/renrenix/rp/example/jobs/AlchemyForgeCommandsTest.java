/*
 * Starts one example server with the players Alice and Bob, runs a fixed script of crafting
 * administration commands through it once, and keeps the output of every command. Each test then
 * checks the recorded answers to some of those commands, and two tests also read the JSON files
 * the server saved in the run directory. The tests only read results, so their own order does not
 * matter. The script's order does matter, because later commands see the state earlier ones left,
 * and the comments below trace each case that depends on it.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crafting administration: /alchimiste (stations, recipes, preparations), /forgeron (recipes, stations, secours, pnj), /equipementpnj. */
class AlchemyForgeCommandsTest {
    /**
     * JUnit creates this directory for the class, and the server's world is written under it, so
     * the recipe files end up in world/renrenix-rp inside it.
     */
    @TempDir
    static Path runDir;
    /**
     * Set once in run and shared read-only by every test.
     */
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // Commands run in list order, and a "Bob: " prefix sends a command as Bob. The "Elixir"
        // creation comes before /wall selection outil and the "Tonique royal" one after it. The
        // recipe is assigned to alb1 before the delete attempt and removed after it. alb1 itself
        // is deleted before preparations installer alb1.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/alchimiste", "Bob: /alchimiste", "/alchimiste station creer alb1", "/alchimiste station info inconnu",
                "/alchimiste recette creer \"Elixir\" rare 1 4 5 6 3 minecraft:sugar 2",
                "/wall selection outil",
                "/alchimiste recette creer \"Tonique royal\" rare 1 4 5 6 3 minecraft:sugar 2",
                "/alchimiste recette assigner alb1 tonique_royal", "/alchimiste station info alb1",
                "/alchimiste recette supprimer tonique_royal", "/alchimiste recette retirer alb1 tonique_royal",
                "/alchimiste recette rarete tonique_royal exceptionnelle", "/alchimiste recette rarete tonique_royal bidon",
                "/alchimiste recette manuscrit tonique_royal", "/alchimiste recette liste",
                "/alchimiste station supprimer alb1", "/alchimiste preparations liste",
                "/alchimiste preparations nettoyer Bob", "/alchimiste preparations installer alb1",
                "/forgeron", "/forgeron list", "/forgeron show inconnu", "/forgeron set dague 1 8 6 4 minecraft:iron_ingot 2",
                "/forgeron show dague", "/forgeron set lame 1 8 6 4 renrenix_rp:pierre_de_forge 3", "/forgeron station creer enclume1", "/forgeron station assigner enclume1 iron_blade",
                "/forgeron station info enclume1", "/forgeron furnaces", "/forgeron station info inconnu",
                "/forgeron secours statut", "/forgeron secours offres", "/forgeron secours creer inconnu",
                "/forgeron pnj aide", "/forgeron pnj liste", "Bob: /forgeron",
                "/equipementpnj", "/equipementpnj creer archer Arc du nord", "/equipementpnj liste", "Bob: /equipementpnj");
        // A failed script stops every test here, with the whole session output as the failure
        // message.
        assertEquals(0, session.exitCode, session.output);
    }

    @Test
    void alchemyStationsAreCreatedInspectedAndDeleted() {
        session.has("/alchimiste", "ALCHIMISTE — ADMINISTRATION");
        // Bob's command is answered as unknown, so this command is not available to him.
        session.has("Bob: /alchimiste", "[to Bob] Unknown command");
        session.has("/alchimiste station creer alb1", "Station 'alb1' créée sans emplacement ni recette.");
        session.has("/alchimiste station info inconnu", "✖ Station inconnue : inconnu.");
        // The info runs after the assignment in the script, which is why tonique_royal is listed
        // and the station is still free.
        session.has("/alchimiste station info alb1", "ALAMBIC — alb1", "Recettes : tonique_royal", "État : libre");
        session.has("/alchimiste station supprimer alb1", "Station 'alb1' supprimée du registre.");
    }

    @Test
    void alchemyRecipeNeedsHeldResultAndStaysWhileAssigned() throws Exception {
        // Refused because the main hand is still empty when this runs: the selection tool is
        // handed out only by the next command in the script.
        session.has("/alchimiste recette creer \"Elixir\" rare 1 4 5 6 3 minecraft:sugar 2",
                "✖ Tenez le résultat de la recette dans votre main principale.");
        // The display name "Tonique royal" becomes the id tonique_royal, which every later recipe
        // command uses.
        session.has("/alchimiste recette creer \"Tonique royal\" rare 1 4 5 6 3 minecraft:sugar 2",
                "Recette 'tonique_royal' enregistrée [Rare] : 2 × item.minecraft.sugar.");
        session.has("/alchimiste recette assigner alb1 tonique_royal", "Recette 'tonique_royal' assignée à 'alb1'.");
        // Deletion is refused while any station still holds the recipe, and the answer names alb1.
        // Only after retirer does the recipe stand alone.
        session.has("/alchimiste recette supprimer tonique_royal", "✖ Retirez d'abord cette recette des stations : alb1.");
        session.has("/alchimiste recette retirer alb1 tonique_royal", "Recette 'tonique_royal' retirée de 'alb1'.");
        session.has("/alchimiste recette rarete tonique_royal exceptionnelle", "Rareté de 'tonique_royal' : Exceptionnelle.");
        session.has("/alchimiste recette rarete tonique_royal bidon", "✖ Rareté invalide : commune, avancee, rare ou exceptionnelle.");
        session.has("/alchimiste recette manuscrit tonique_royal", "Cahier créé pour la recette Tonique royal.");
        session.has("/alchimiste recette liste", "RECETTES ALCHIMIQUES — 1", "tonique_royal — Tonique royal");
        // The recipe is saved to alchemy-recipes.json, not only kept in memory.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/alchemy-recipes.json")).contains("tonique_royal"));
    }

    @Test
    void alchemyPreparationsListCleanAndNeedAStation() {
        session.has("/alchimiste preparations liste", "Fiole incendiaire · maîtrise 1 · recette combat_fiole_incendiaire");
        session.has("/alchimiste preparations nettoyer Bob", "Terrain nettoyé pour Bob. Les récupérations sont conservées.");
        // alb1 was deleted earlier in the script, so installing preparations on it reports the
        // alembic as unknown.
        session.has("/alchimiste preparations installer alb1", "✖ Alambic inconnu. Créez-le avec /alchimiste station creer alb1");
    }

    @Test
    void forgeRecipesAreListedSetAndShown() throws Exception {
        session.has("/forgeron", "FORGERON — OUVRAGES ET STATIONS");
        // The list runs before dague and lame are set, so the count of 3 covers only the recipes
        // that existed before them.
        session.has("/forgeron list", "Recettes Forgeron — 3", "iron_blade — Lame d'Renrenix");
        session.has("/forgeron show inconnu", "✖ Recette inconnue : inconnu.");
        session.has("/forgeron set dague 1 8 6 4 minecraft:iron_ingot 2",
                "Recette 'dague' enregistrée : 2 × item.minecraft.iron_ingot, durées 8/6/4 s.");
        // The output item is the one held in hand, the selection tool given by /wall selection
        // outil, and the three durations echo the arguments 8 6 4.
        session.has("/forgeron show dague", "Sortie : 1 × Outil de sélection Renrenix", "Chauffe : 8 s · martelage : 6 s · eau : 4 s");
        // The mod's item is named by its French name (the server's language holds the mod's en_us.json).
        session.has("/forgeron set lame 1 8 6 4 renrenix_rp:pierre_de_forge 3", "Recette 'lame' enregistrée : 3 × Pierre de forge, durées 8/6/4 s.");
        session.has("Bob: /forgeron", "[to Bob] Unknown command");
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/forge-recipes.json")).contains("dague"));
    }

    @Test
    void forgeStationsTakeRecipes() {
        session.has("/forgeron station creer enclume1", "Haut fourneau 'enclume1' créé sans emplacement ni recette.");
        session.has("/forgeron station assigner enclume1 iron_blade", "Recette 'iron_blade' assignée à 'enclume1'.");
        session.has("/forgeron station info enclume1", "HAUT FOURNEAU — enclume1", "Recettes : iron_blade", "Accès : forge commune");
        // The count is 1 because enclume1 is the only furnace, and it shows as not placed because
        // it was created without a location.
        session.has("/forgeron furnaces", "HAUTS FOURNEAUX — 1", "enclume1 — non placé — 1 recette(s)");
        session.has("/forgeron station info inconnu", "✖ Haut fourneau inconnu : inconnu.");
    }

    @Test
    void forgeRescueAndBlacksmithNpcs() {
        session.has("/forgeron secours statut", "FORGERON DE SECOURS", "Configuration : incomplète");
        session.has("/forgeron secours offres", "Aucune offre : le PNJ reste caché");
        // The station inconnu was never created, so it fails the first of the three conditions.
        session.has("/forgeron secours creer inconnu", "✖ La station doit exister, être placée et rester une forge commune.");
        session.has("/forgeron pnj aide", "/forgeron pnj creer <nom>");
        session.has("/forgeron pnj liste", "Forgerons : []");
    }

    @Test
    void equipmentWorkshopIsCreatedAndListed() {
        session.has("/equipementpnj", "/pnj atelier creer <archer");
        // The first workshop created gets number #1, which the list then shows with its name and
        // kind.
        session.has("/equipementpnj creer archer Arc du nord", "✔ Atelier Archer créé : #1.");
        session.has("/equipementpnj liste", "#1 · Arc du nord · Archer");
        session.has("Bob: /equipementpnj", "[to Bob] Unknown command");
    }
}
