/*
 * Runs /donjon commands once on a server with Alice and Bob and checks their replies and the saved
 * dungeons.json. Creation numbers dungeons in order. Alice's "Caverne", made after "Crypte", is
 * therefore #2 and is the one deleted at the end. Bob's earlier try at the same name is refused.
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

/** /donjon: creation at the caller's place, listing, settings, the selection wand, deletion; players may enter only. */
class DungeonCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // The bare "/donjon" comes first so it lists the dungeons before any exists.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/donjon",
                "/donjon create Crypte",
                "/donjon list",
                "/donjon info 1",
                "/donjon cooldown 1 30",
                "/donjon cooldown 5 30",
                "Bob: /donjon create Caverne",
                "/donjon wand",
                "/donjon create Caverne",
                "/donjon delete 2");
    }

    @Test
    void createListConfigure() throws Exception {
        assertTrue(session.after("/donjon").contains("ℹ Aucun donjon défini pour le moment."));
        assertTrue(session.after("/donjon create Crypte").contains("✔ Donjon créé : #1 Crypte."));
        assertTrue(session.after("/donjon list").contains("#1 Crypte - Rang recommandé G"));
        assertTrue(session.after("/donjon info 1").contains("Coffre de fin : Aucun"));
        assertTrue(session.after("/donjon cooldown 1 30").contains("✔ Cooldown du donjon défini : 30 minute(s)."));
        // Reading the file after the run shows that the created dungeon is saved under
        // world/renrenix-rp.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/dungeons.json")).contains("Crypte"));
    }

    @Test
    void wandAndDelete() {
        assertTrue(session.after("/donjon wand").contains("✔ Outil de sélection Renrenix donné."));
        assertTrue(session.after("/donjon delete 2").contains("✔ Donjon supprimé : #2"));
    }

    @Test
    void refusals() {
        // Dungeon 5 was never created, so setting its cooldown is refused.
        assertTrue(session.after("/donjon cooldown 5 30").contains("✖ Donjon introuvable."));
        assertTrue(session.after("Bob: /donjon create Caverne").contains("[to Bob] Unknown command"));
    }
}
