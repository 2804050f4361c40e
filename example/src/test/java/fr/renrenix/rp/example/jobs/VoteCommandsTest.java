/*
 * Seeds a vote-integration config before the server starts, runs /vote and /voteadmin as Alice and
 * Bob, and checks the replies and Bob's saved profile. The integration reads the seeded
 * serveurPrive entry at start, which is why the connector list reports it. The script runs once in
 * @BeforeAll, and every test inspects the same transcript.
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

/** /vote and /voteadmin, with the Serveur-Privé connector configured so the vote integration installs it at start. */
class VoteCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // This must run before ExampleSession.server, because the config is read when the server
        // starts rather than on a later command.
        RunDirs.seed(runDir, "world/renrenix-rp/vote-integrations.json", "{\"serveurPrive\":{\"serverToken\":\"jeton-serveur-1234\"}}");
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "Bob: /vote",
                "/voteadmin",
                "Bob: /voteadmin",
                "/voteadmin connecteurs",
                "/voteadmin confirmer Bob top_gg vote-1",
                "/voteadmin confirmer Bob top_gg \"vote-1\"",
                "/voteadmin confirmer Bob inconnu vote-2",
                "/voteadmin statut Bob",
                "/voteadmin reload");
    }

    @Test
    void voteMenuNeedsTheModClient() {
        assertTrue(session.after("Bob: /vote").contains("[to Bob] ✖ Le menu de vote n'est pas disponible sur ce client."));
    }

    @Test
    void voteAdminShowsHelpToAdministratorsOnly() {
        assertTrue(session.after("/voteadmin").contains("/voteadmin connecteurs — état Votifier/webhook/API."));
        assertTrue(session.after("Bob: /voteadmin").contains("[to Bob] Unknown command"));
    }

    @Test
    void integrationInstallsTheConfiguredConnector() {
        // The seeded serveurPrive token yields the serveur-prive-otp connector.
        assertTrue(session.after("/voteadmin connecteurs").contains("Connecteurs automatiques vérifiés : serveur-prive-otp."));
    }

    @Test
    void confirmationRewardsOnceAndRefusesUnknownSites() throws Exception {
        assertTrue(session.after("/voteadmin confirmer Bob top_gg vote-1").contains("[to Bob] ◈ Vote confirmé : 1 pièce d'argent ajoutée à votre sac."));
        // The quoted "vote-1" resolves to the same confirmation id as the unquoted one, so the
        // second call is refused and Bob's total stays at 1.
        assertTrue(session.after("/voteadmin confirmer Bob top_gg \"vote-1\"").contains("Confirmation déjà consommée : aucune seconde récompense n'a été versée."));
        assertTrue(session.after("/voteadmin confirmer Bob inconnu vote-2").contains("Site inactif ou inconnu. Utilisez top_gg ou serveur_prive."));
        // After one paid and one refused confirmation, and one unknown site, the total is 1 coin.
        assertTrue(session.after("/voteadmin statut Bob").contains("Total : 1 pièce(s) d'argent physique(s) attribuée(s)."));
        // The consumed confirmation id is stored in Bob's profile file.
        assertTrue(Files.readString(runDir.resolve(RunDirs.profile("Bob"))).contains("vote-1"));
    }

    @Test
    void reloadRestartsTheIntegration() {
        assertTrue(session.after("/voteadmin reload").contains("Configuration des votes rechargée : récompenses actives"));
    }
}
