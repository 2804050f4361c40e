package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.renrenix.rp.example.ExampleSession;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The session's clock, its stop and the players' connections: login, kick, the official-client check's timeout. */
class SessionTimeAndConnectionTest {
    @TempDir
    Path runDir;

    /** Bob's offline UUID, as the login handler gives it. */
    private static String bob() {
        return UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void kickRunsTheDisconnectListenersAndStopEndsTheSession() throws Exception {
        ExampleSession session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "!wait 1", "/kick Bob", "Bob: /calendrier", "/stop", "!wait 4", "/calendrier");

        assertEquals(0, session.exitCode, session.output);
        session.has("/kick Bob", "[Bob disconnected: Expulsé par le staff Renrenix.]", "✔ Bob expulsé du serveur.");
        session.has("Bob: /calendrier", "[example] no player named Bob");
        // The identity listener of DISCONNECT recorded when Bob was last seen: at the kick, a second after he joined
        // (not at the stop, four seconds later).
        JsonObject identity = JsonParser.parseString(Files.readString(runDir.resolve("world/renrenix-rp/player-identities.json")))
                .getAsJsonObject().getAsJsonObject("players").getAsJsonObject(bob());
        long seenAfterJoin = identity.get("lastSeen").getAsLong() - identity.get("lastJoin").getAsLong();
        assertTrue(seenAfterJoin >= 1000 && seenAfterJoin < 3000, identity.toString());
        // The stop counts down on the real clock, then halts the server: the session stops and reads no more lines.
        session.has("!wait 4", "✦ Fermeture d'Renrenix dans 2 secondes.", "✦ Fermeture d'Renrenix…");
        assertFalse(session.output.contains("> /calendrier"), session.output);
    }

    @Test
    void savedPlayersAndTheWorldsTimeComeBackInTheNextSession() throws Exception {
        RunDirs.seed(runDir, RunDirs.profile("Bob"), "{\"playerCode\":42," + RunDirs.character("Bob").substring(1));
        ExampleSession first = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/givemoney Bob or 3", "/regiveid 42", "/calendrier setannee 12");
        assertEquals(0, first.exitCode, first.output);
        first.has("/regiveid 42", "[to Bob] ✔ Votre plaquette de guilde a été refaite.");

        ExampleSession next = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/pnj create banque Banquier Gamma", "Bob: !use Banquier Gamma", "/takemoney Bob or 3", "/calendrier");
        assertEquals(0, next.exitCode, next.output);
        // Bob's guild card and the coins in his pouch were loaded with him: the banker serves him.
        next.has("Bob: !use Banquier Gamma", "[to Bob] ◈ Banque : 0 valeurs astrakaniennes.");
        next.has("/takemoney Bob or 3", "◈ 3 pièces d'or astrakaniennes retirée(s) à Bob.");
        next.has("/calendrier", "Année : 12");
    }

    @Test
    void unverifiedPlayersAreKickedAfter90SecondsAndTheSessionGoesOn() throws Exception {
        ExampleSession session = ExampleSession.server(runDir, List.of("Alice", "Bob"), "!wait 95", "Bob: /calendrier", "/calendrier", "!sneak");

        assertEquals(0, session.exitCode, session.output);
        session.has("!wait 95", "[Bob disconnected: La confirmation sécurisée Renrenix n'est pas arrivée dans les 90 secondes.");
        session.has("Bob: /calendrier", "[example] no player named Bob");
        // Alice, the first player, was kicked too: her unprefixed lines find no player (not her stale server player).
        session.has("!wait 95", "[Alice disconnected: ");
        session.has("/calendrier", "[example] no player named Alice");
        session.has("!sneak", "[example] no player named Alice");
    }

    @Test
    void staffSkipTheLoginDelay() throws Exception {
        String bob = bob();
        RunDirs.seed(runDir, "world/renrenix-rp/staff.json",
                "{\"uuids\":[\"" + bob + "\"],\"names\":[\"bob\"],\"uuidsByName\":{\"bob\":\"" + bob + "\"}}");
        ExampleSession session = ExampleSession.server(runDir, List.of("Alice", "Bob"), "/calendrier");

        assertEquals(0, session.exitCode, session.output);
        // Bob, staff, is accepted at once; Alice waits the five seconds of the admission delay.
        int bobJoined = session.output.indexOf("[to Bob] [+] Bob");
        assertTrue(bobJoined >= 0 && bobJoined < session.output.indexOf("[to Alice] [+] Alice"), session.output);
    }
}
