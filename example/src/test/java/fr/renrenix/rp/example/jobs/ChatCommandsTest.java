/*
 * Runs one server with Alice, Bob and Carol, where only Alice and Bob get a saved profile and
 * character, and checks the text each scripted command sent and to whom. Speech commands show the
 * character name "Bob Test", while /hrp shows the account name "Bob"; Carol has no character and
 * is refused. The last five entries test voice: Bob speaks, Alice mutes him for 10m, he speaks
 * again, she unmutes him, and he speaks a third time.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Roleplay chat commands spoken by Bob's character (Carol has none), the staff narration, RP documents and Bob's voice
 * (microphone packets through the voice chat mod's events) muted and unmuted.
 */
class ChatCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // Written before the server starts, these profile and character files are what give Alice
        // and Bob a character; Carol gets none.
        RunDirs.seed(runDir, RunDirs.profile("Bob"), RunDirs.character("Bob"), RunDirs.profile("Alice"), RunDirs.character("Alice"));
        session = ExampleSession.server(runDir, List.of("Alice", "Bob", "Carol"),
                "Bob: /action lève son verre",
                "Bob: /rp ouvre la porte",
                "Bob: /murmure chut",
                "Bob: /crie Au feu",
                "Bob: /roll",
                "Bob: /hrp je reviens",
                "Carol: /action salue",
                "/do local Il pleut",
                "Bob: /do local Il neige",
                "/do all Annonce",
                "/document create lettre \"Note\" Contenu de test",
                "/document sign Alice G.",
                "/document info",
                "Bob: /document create lettre \"X\" y",
                "Bob: !speak", "/mute Bob vocal 10m", "Bob:  !speak", "/unmute Bob", "Bob:   !speak");
    }

    @Test
    void characterSpeech() {
        assertTrue(session.after("Bob: /action lève son verre").contains("[to Alice] ❖ Bob Test lève son verre"));
        assertTrue(session.after("Bob: /rp ouvre la porte").contains("[to Alice] ✦ Bob Test : ouvre la porte"));
        assertTrue(session.after("Bob: /murmure chut").contains("❧ Bob Test : chut"));
        assertTrue(session.after("Bob: /crie Au feu").contains("❯ Bob Test : Au feu"));
        assertTrue(session.after("Bob: /roll").contains("⚄ Bob Test a lancé les dés : "));
        assertTrue(session.after("Bob: /hrp je reviens").contains("[to Alice] (HRP) Bob >> je reviens"));
        assertTrue(session.after("Carol: /action salue").contains("[to Carol] ✖ Vous devez d'abord créer votre personnage."));
    }

    @Test
    void staffNarration() {
        assertTrue(session.after("/do local Il pleut").contains("[to Bob] ✦ Il pleut"));
        // /do is staff narration: Alice's version reaches Bob, and Bob's own try is answered as an
        // unknown command.
        assertTrue(session.after("Bob: /do local Il neige").contains("[to Bob] Unknown command"));
        assertTrue(session.after("/do all Annonce").contains("[to Bob] ✦ Annonce"));
    }

    @Test
    void documents() {
        assertTrue(session.after("/document create lettre \"Note\" Contenu de test").contains("✔ Lettre créé."));
        assertTrue(session.after("/document sign Alice G.").contains("✔ Document signé."));
        String info = session.after("/document info");
        assertTrue(info.contains("Titre : Note") && info.contains("Signatures : 1"), info);
        // Bob's document creation is rejected as an incorrect argument, unlike Alice's command of
        // the same form.
        assertTrue(session.after("Bob: /document create lettre \"X\" y").contains("[to Bob] Incorrect argument for command"));
    }

    @Test
    void voiceMuteDropsTheMicrophonePackets() {
        // The three !speak entries differ only in the spaces after "Bob:", which keeps each a
        // separate command text for session.after; only the middle one falls inside the mute, so
        // its packet is dropped.
        assertTrue(session.after("Bob: !speak").contains("[voice] Bob: sent"), session.after("Bob: !speak"));
        assertTrue(session.after("Bob:  !speak").contains("[voice] Bob: dropped"), session.after("Bob:  !speak"));
        assertTrue(session.after("Bob:   !speak").contains("[voice] Bob: sent"), session.after("Bob:   !speak"));
    }
}
