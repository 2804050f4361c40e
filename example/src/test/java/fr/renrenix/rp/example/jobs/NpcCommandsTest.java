/*
 * Replays one fixed script of chat commands against a server session in a temporary run directory,
 * then checks the replies that followed chosen lines. The script runs once in the @BeforeAll
 * method. The tests only read the stored session and the files it wrote, so they can run in any
 * order. The script's own order carries meaning: Hector is created second as the inn NPC, so rooms
 * bind to id 2. Bob is also handed exactly 3 argent before he accepts a room whose price was just
 * set to 3.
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

/** NPCs (/pnj, /pnj voix), inn rooms bound to an inn NPC (/auberge) and properties (/propriete, /pnjpropriete). */
class NpcCommandsTest {
    /**
     * Static so that one directory serves the whole class, and the npcs.json file written during
     * the script can still be read by the tests.
     */
    @TempDir
    static Path runDir;
    static ExampleSession session;

    /**
     * Every command runs here before any test. A line prefixed "Name:" is typed by that player,
     * and the expected "[to Alice]" replies show that unprefixed lines are answered to Alice.
     */
    @BeforeAll
    static void play() throws Exception {
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/pnj create marchand Gaspard",
                "/pnj create auberge Hector",
                "/pnj create marchand Igor",
                "/pnj list",
                "/pnj info 2",
                "/pnj rename 1 Gaspard le Vieux",
                "/pnj delete 1 confirmer",
                "/pnj delete 9 confirmer",
                "Bob: /pnj",
                "/pnj voix",
                "/pnj voix 2",
                "/auberge chambre create 2 5 60 5 Chambre Bleue",
                "/auberge chambre create 9 5 60 5 Chambre Verte",
                "/auberge chambre prix 1 argent 3",
                "/auberge chambre list",
                "/auberge chambre delete 7",
                "/givemoney Bob argent 3",
                "Bob: /auberge accepter 1",
                "Bob: /auberge refuser",
                "Bob: /auberge libere 1",
                "/propriete",
                "/propriete create maison 42 Maison du Moulin",
                "/propriete info 1",
                "/pnjpropriete 1");
    }

    @Test
    void createListRenameDelete() throws Exception {
        // The test expects a "marchand" NPC to be reported with the role "decor", while "auberge"
        // keeps its own name as the role.
        assertTrue(session.after("/pnj create marchand Gaspard").contains("✔ PNJ créé : #1 Gaspard (decor)."));
        assertTrue(session.after("/pnj create auberge Hector").contains("✔ PNJ créé : #2 Hector (auberge)."));
        session.has("/pnj list", "PNJ d'Renrenix — Page 1/1", "ℹ #1 Gaspard", "ℹ #2 Hector", "ℹ #3 Igor");
        assertTrue(session.after("/pnj info 2").contains("Interaction : configurée par le rôle auberge"));
        assertTrue(session.after("/pnj rename 1 Gaspard le Vieux").contains("✔ PNJ renommé : #1 Gaspard le Vieux."));
        // Deletion needs the trailing "confirmer" word. Id 9 was never created, so the next line
        // must report it missing.
        assertTrue(session.after("/pnj delete 1 confirmer").contains("✔ PNJ supprimé : ID 1"));
        assertTrue(session.after("/pnj delete 9 confirmer").contains("✖ PNJ introuvable."));
        // A plain player does not get a refusal message: the whole /pnj root is unknown to him.
        assertTrue(session.after("Bob: /pnj").contains("[to Bob] Unknown command"));
        // The file is read after the script's deletions, so Hector (#2) must still be saved there.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/npcs.json")).contains("Hector"));
    }

    @Test
    void voices() {
        assertTrue(session.after("/pnj voix").contains("/pnj voix <id> configurer <profil> <volume 0..1> <silence_ms 250..30000>"));
        assertTrue(session.after("/pnj voix 2").contains("ℹ Ce PNJ est silencieux."));
    }

    @Test
    void innRooms() {
        // Id 2 is Hector, the inn NPC, so the room binds to him. Id 9 on the next line matches no
        // inn NPC.
        assertTrue(session.after("/auberge chambre create 2 5 60 5 Chambre Bleue").contains("✔ Chambre créée : #1 Chambre Bleue - 2 pièces d'argent astrakaniennes - 1 heure."));
        assertTrue(session.after("/auberge chambre create 9 5 60 5 Chambre Verte").contains("✖ PNJ auberge introuvable."));
        assertTrue(session.after("/auberge chambre prix 1 argent 3").contains("✔ Prix de chambre défini : #1 3 pièces d'argent astrakaniennes."));
        assertTrue(session.after("/auberge chambre list").contains("Auberge : Hector"));
        assertTrue(session.after("/auberge chambre delete 7").contains("✖ Chambre introuvable."));
        // Bob can pay because /givemoney gave him 3 argent, which is the room price set earlier by
        // "prix 1 argent 3".
        session.has("Bob: /auberge accepter 1", "[to Bob] ✔ Chambre louée : Chambre Bleue pour 1 heure.", "[to Bob] ◈ Paiement : 3 pièces d'argent astrakaniennes.");
        session.has("Bob: /auberge refuser", "[to Bob] ℹ Vous refusez poliment la chambre.");
        // "libere" is rejected by the argument parser for Bob before any room lookup.
        session.has("Bob: /auberge libere 1", "[to Bob] Incorrect argument for command");
    }

    @Test
    void properties() {
        assertTrue(session.after("/propriete").contains("ℹ Aucune propriété configurée."));
        // No selection was made anywhere in the script, so creating a property fails. That also
        // leaves property 1 missing for the next two checks.
        assertTrue(session.after("/propriete create maison 42 Maison du Moulin").contains("✖ Sélection incomplète."));
        assertTrue(session.after("/propriete info 1").contains("✖ Propriété introuvable."));
        assertTrue(session.after("/pnjpropriete 1").contains("✖ Propriété introuvable ou accès refusé."));
    }
}
