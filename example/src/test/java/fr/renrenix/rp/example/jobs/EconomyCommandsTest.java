/*
 * Scripts staff money commands, banks, a player shop sale and economy settings on one server, then
 * checks the replies and Bob's saved profile. Bob and Alice are seeded with player codes 42 and 7,
 * and Bob's is shown padded as 0042 in the rankings. The tail of the script makes a full sale. A
 * 10% market tax is set first, then Alice creates a document and offers it for 2 silver coins. Bob
 * buys it, and Alice's bank then shows the proceeds after tax.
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

/** Staff money commands, personal and guild banks, player shops, economy settings, alerts and the rankings. */
class EconomyCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // Each character JSON gets a playerCode field spliced in: substring(1) drops its opening
        // brace, so "{...}" becomes "{"playerCode":42,...}".
        RunDirs.seed(runDir, RunDirs.profile("Bob"), "{\"playerCode\":42," + RunDirs.character("Bob").substring(1),
                RunDirs.profile("Alice"), "{\"playerCode\":7," + RunDirs.character("Alice").substring(1));
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/givemoney Bob or 3",
                "/givemoney Bob cuivre 3",
                "/takemoney Bob or 1",
                "/takemoney Bob or 50",
                "Bob: /givemoney Bob or 5",
                "/givebank Bob 900",
                "/bank",
                "/bank withdraw 5",
                "/guildbank",
                "/guildbank withdraw 5",
                "Bob: /shop",
                "/shop admin",
                "/economie taxe marche 10",
                "/economie",
                "Bob: /economie",
                "/alerte stopforce",
                "/toprp argent",
                "/classement foo",
                "/givemoney Bob 10",
                "/takemoney Bob 5",
                "/document create lettre \"Acte\" Contenu de test",
                "/shop create argent 2 1 Acte de vente",
                "Bob: /shop buy 1",
                "Bob: /document info",
                "/bank balance");
    }

    @Test
    void giveAndTakeCoins() {
        // Coin commands accept "or" or "argent"; "cuivre" is refused, and taking 50 gold fails
        // because Bob lacks that many.
        assertTrue(session.after("/givemoney Bob or 3").contains("◈ 3 pièces d'or astrakaniennes donnée(s) à Bob."));
        assertTrue(session.after("/givemoney Bob cuivre 3").contains("✖ Type de pièce invalide. Utilisez or ou argent."));
        assertTrue(session.after("/takemoney Bob or 1").contains("◈ 1 pièce d'or astrakanienne retirée(s) à Bob."));
        assertTrue(session.after("/takemoney Bob or 50").contains("✖ Le joueur n'a pas assez de 50 pièces d'or astrakaniennes."));
        assertTrue(session.after("Bob: /givemoney Bob or 5").contains("[to Bob] Unknown command"));
    }

    @Test
    void bareAmountsMoveValues() {
        // With no coin type, the amount is counted in values rather than coins.
        session.has("/givemoney Bob 10", "◈ 10 valeurs astrakaniennes donnée à Bob.");
        session.has("/takemoney Bob 5", "◈ 5 valeurs astrakaniennes retirée à Bob.");
    }

    @Test
    void banks() throws Exception {
        assertTrue(session.after("/givebank Bob 900").contains("[to Bob] ◈ Banque creditee : 900 valeurs astrakaniennes."));
        // Bob's profile file holds the 900 under "bank", while the /bank that follows is Alice's
        // own and still reads 0.
        assertTrue(Files.readString(runDir.resolve(RunDirs.profile("Bob"))).contains("\"bank\": 900"));
        assertTrue(session.after("/bank").contains("Banque Renrenix\nSolde : 0 valeurs astrakaniennes"));
        assertTrue(session.after("/bank withdraw 5").contains("✖ Votre banque ne contient pas assez de monnaie Astrakanienne."));
        assertTrue(session.after("/guildbank").contains("◈ Banque de Guilde : 0 valeurs astrakaniennes."));
        assertTrue(session.after("/guildbank withdraw 5").contains("✖ La Banque de Guilde ne contient pas assez de monnaie Astrakanienne."));
    }

    @Test
    void shops() {
        assertTrue(session.after("Bob: /shop").contains("[to Bob] ℹ Aucune offre disponible."));
        assertTrue(session.after("/shop admin").contains("Terminaux boutique : 0"));
    }

    @Test
    void anOfferIsBoughtAndPaid() {
        // The offer is made from the document Alice created just before, which is why Bob's
        // /document info afterwards shows its title.
        session.has("/shop create argent 2 1 Acte de vente", "✔ Offre créée : #1 Acte de vente - 2 pièces d'argent astrakaniennes.");
        session.has("Bob: /shop buy 1", "[to Bob] ✔ Achat effectué : Acte de vente pour 2 pièces d'argent astrakaniennes.",
                "[to Alice] Boutique : votre offre #1 a été vendue pour 2 pièces d'argent astrakaniennes. Somme versée en banque.");
        session.has("Bob: /document info", "[to Bob] Titre : Acte");
        session.has("/bank balance", "Solde : 9 valeurs astrakaniennes"); // 10 less the 10% market tax set above
    }

    @Test
    void economySettingsAreForGuildManagers() {
        // The tax set here comes before the sale in the script, so the sale pays it.
        assertTrue(session.after("/economie taxe marche 10").contains("✔ Taxe de marché définie à 10%."));
        assertTrue(session.after("/economie").contains("Taxe de marché : 10%"));
        assertTrue(session.after("Bob: /economie").contains("[to Bob] Unknown command"));
        assertTrue(session.after("/alerte stopforce").contains("ℹ Aucune alerte bancaire active."));
    }

    @Test
    void rankings() {
        // The ranking names Bob's character with his seeded code 42 printed on four digits.
        assertTrue(session.after("/toprp argent").contains("Bob Test (Code 0042) : 940 valeurs astrakaniennes"));
        // An unknown ranking type is answered with the list of accepted ones.
        assertTrue(session.after("/classement foo").contains("✖ Classement inconnu. Types : tout, competences, magie, argent, rangs, quetes, actives."));
    }
}
