/*
 * Runs a scripted dedicated-server session that drives /taverne as Alice, with one attempt by Bob.
 * It then checks the replies and the taverns.json and tavern-recipes.json files written under the
 * run directory. The commands run once, in order, in @BeforeAll, and each test only reads the
 * transcript through session.after.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /taverne: help, a public tavern created by staff, its listing, and the recipe book. */
class TavernCommandsTest {
    /**
     * Shared by all tests, which read the saved JSON files from it.
     */
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // "recette liste" comes before "recette definir", so the listing still counts 0 recipes.
        // The result of definir is only seen through the effect command that follows it.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/taverne",
                "/taverne publique creer Le Gobelet",
                "/taverne liste",
                "/taverne info public:1",
                "Bob: /taverne publique creer Le Tonneau",
                "/taverne recette liste",
                "/taverne recette definir biere_brune boisson commune 1 2 1 4 1.0 minecraft:bone*1",
                "/taverne recette effet definir biere_brune minecraft:speed 30 1 true",
                "/taverne recette supprimer biere_blonde");
    }

    @Test
    void help() {
        assertTrue(session.after("/taverne").contains("TAVERNE"));
    }

    @Test
    void publicTavern() throws Exception {
        assertTrue(session.after("/taverne publique creer Le Gobelet").contains("✔ Taverne publique créée : public:1."));
        assertTrue(session.after("/taverne liste").contains("public:1 - Le Gobelet"));
        // Bob's creation is refused while the command arguments are being parsed, so the reply is
        // the generic "Incorrect argument" message.
        assertTrue(session.after("Bob: /taverne publique creer Le Tonneau").contains("[to Bob] Incorrect argument for command"));
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/taverns.json")).contains("Le Gobelet"));
    }

    @Test
    void infoTakesTheTypedReference() {
        assertTrue(session.after("/taverne info public:1").contains("ℹ public:1 - Le Gobelet - minecraft:overworld"));
    }

    @Test
    void anEffectIsTakenAsAnId() throws Exception {
        assertTrue(session.after("/taverne recette effet definir biere_brune minecraft:speed 30 1 true").contains("✔ Effets de 'biere_brune' enregistrés."));
        // The effect typed as minecraft:speed must be saved verbatim under the effectId key.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/tavern-recipes.json")).contains("\"effectId\": \"minecraft:speed\""));
    }

    @Test
    void recipes() {
        assertTrue(session.after("/taverne recette liste").contains("RECETTES TAVERNIER - 0"));
        // biere_blonde is never defined in the script, so its deletion is refused.
        assertTrue(session.after("/taverne recette supprimer biere_blonde").contains("✖ Recette inconnue : biere_blonde."));
    }
}
