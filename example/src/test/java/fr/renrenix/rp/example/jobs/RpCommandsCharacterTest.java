/*
 * Checks the character, identity and progression commands against one scripted session. Before
 * start-up it writes an Ed25519 key pair and Bob's profile (code 1234) into the run directory.
 * Many later lines address Bob by that code, and replies after the rename use his new RP name.
 * Each test reads the stored replies and, where needed, Bob's profile file as it stands after the
 * whole script, not after its own lines.
 */
package fr.renrenix.rp.example.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ExampleSession;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The character, identity and progression roots of RpCommands. Bob starts with a created character (code 1234), as a
 * restored world would hold it, with the server's key pair beside it; Carol has none.
 */
class RpCommandsCharacterTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // Java encodes an Ed25519 private key as PKCS#8 and the public key as X.509, which the
        // .pk8 and .x509 file names match.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Path keys = Files.createDirectories(runDir.resolve("config/renrenix-rp"));
        Files.write(keys.resolve("official-server-private.pk8"), pair.getPrivate().getEncoded());
        Files.write(keys.resolve("official-server-public.x509"), pair.getPublic().getEncoded());
        // The file is named by Bob's offline UUID, so the server finds his profile when he joins.
        // firstJoinCompleted marks the character as already created.
        Files.writeString(Files.createDirectories(runDir.resolve("world/renrenix-rp/players")).resolve(uuid("Bob") + ".json"),
                "{\"playerCode\":1234,\"firstName\":\"Jean\",\"lastName\":\"Dupont\",\"age\":30,\"firstJoinCompleted\":true}");
        session = ExampleSession.server(runDir, List.of("Alice", "Bob", "Carol"),
                "Bob: /code", "Carol: /code", "Bob: /idguild", "Bob: /renamepersonnage Bob A B", "Bob: /setjob Bob mage",
                "/renamepersonnage Bob Pierre Martin", "/renamepersonnage Bob P1erre Martin", "/renamepersonnage Carol Luc Roy",
                "/setage Bob 40", "/setage Bob 90", "/setdescription Bob Grand et brun",
                "/settitre 1234 Chevalier du roi", "/cleartitle 1234", "/deltitre 1234", "/settitle 9998 Inconnu",
                "/createid 1234 mage", "/createid 1234 roi", "/idguild see 1234", "/regiveid 1234", "/refaireid 1234",
                "Bob:  /idguild", "/rankup 1234 F", "/rankdown 1234 G",
                "/setjob Bob archer", "/setjob Bob licorne", "/setjob Zed archer",
                "Bob: /reputation", "/setreputation 1234 50", "/setrepution 1234 500", "Bob: /progression",
                "/permis give 1234 Port d'arme", "Bob: /permis", "/permis remove 1234 Port d'arme", "/permis remove 1234 Permis de Voyage",
                "/maitrise add 1234 archer", "Bob: /maitrise", "/maitrise remove 1234 archer", "/maitrise add 1234 licorne",
                "Bob: /competences", "Carol: /competences", "Bob: /competences debloquer inconnu",
                "/competencesadmin info Bob", "/competencesadmin xp Bob 100", "/competencesadmin points Bob archer 5",
                "/competencesadmin maitrise Bob archer 3", "/competencesadmin reset Bob",
                "/personnage", "Bob: /personnage see Alice", "Bob: /guide", "/setfirstconnexion 10 64 20");
        // A non-zero exit code fails every test at once, and the full output is shown as the
        // message.
        assertEquals(0, session.exitCode, session.output);
    }

    /**
     * Builds the failure message from the typed line and everything that followed it, so a
     * mismatch shows the actual replies.
     */
    private static void assertAfter(String line, String expected) {
        assertTrue(session.after(line).contains(expected), line + " ->\n" + session.after(line));
    }

    /**
     * The file is read when a test runs, so it holds the final state after the whole script.
     */
    private static String bobProfile() throws Exception {
        return Files.readString(runDir.resolve("world/renrenix-rp/players/" + uuid("Bob") + ".json"));
    }

    /**
     * Derives the offline-mode player UUID: a name-based (MD5, version 3) UUID of "OfflinePlayer:"
     * followed by the name.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void codeNeedsACreatedCharacter() {
        assertAfter("Bob: /code", "[to Bob] ℹ Votre code est 1234");
        assertAfter("Carol: /code", "[to Carol] ✖ Vous devez d'abord créer votre personnage.");
    }

    @Test
    void plainPlayerIsRefusedStaffCharacterCommands() {
        // Staff-only roots are hidden from a plain player, so the parser reports them unknown
        // instead of sending a permission message.
        assertAfter("Bob: /renamepersonnage Bob A B", "[to Bob] Unknown command");
        assertAfter("Bob: /setjob Bob mage", "[to Bob] Unknown command");
        assertAfter("Bob: /personnage see Alice", "[to Bob] Incorrect argument for command");
    }

    @Test
    void renamepersonnageValidatesAndSaves() throws Exception {
        assertAfter("/renamepersonnage Bob Pierre Martin", "[to Bob] ℹ Votre nom RP est maintenant : Pierre Martin");
        // The digit in "P1erre" makes the name invalid. Carol on the next line has no character to
        // rename.
        assertAfter("/renamepersonnage Bob P1erre Martin", "✖ Nom RP invalide.");
        assertAfter("/renamepersonnage Carol Luc Roy", "✖ Ce joueur n'a pas encore de personnage.");
        // The rejected "P1erre" rename did not overwrite the earlier valid one, so the profile
        // keeps "Pierre".
        assertTrue(bobProfile().contains("\"firstName\": \"Pierre\""), bobProfile());
    }

    @Test
    void setageWithinBoundsAndSetdescription() throws Exception {
        assertAfter("/setage Bob 40", "✔ Âge modifié pour Bob : 40");
        // 90 is stopped by the argument parser's upper bound of 80, so the saved age stays 40.
        assertAfter("/setage Bob 90", "Value must not be more than 80, found 90");
        assertAfter("/setdescription Bob Grand et brun", "[to Bob] ℹ Votre description physique a été modifiée.");
        assertTrue(bobProfile().contains("\"age\": 40") && bobProfile().contains("Grand et brun"), bobProfile());
    }

    @Test
    void titlesSetAndClearedByCode() {
        // Titles address players by code. 1234 is Bob, and 9998 matches no online player.
        assertAfter("/settitre 1234 Chevalier du roi", "[to Bob] ℹ Votre titre est maintenant : Chevalier du roi");
        // The reply uses "Pierre Martin" because the rename ran earlier in the script.
        assertAfter("/cleartitle 1234", "✔ Titre retiré pour Pierre Martin.");
        assertAfter("/deltitre 1234", "[to Bob] ℹ Votre titre a été retiré.");
        assertAfter("/settitle 9998 Inconnu", "✖ Aucun joueur en ligne avec ce code.");
    }

    @Test
    void createidAdmitsOnlyStartingJobs() {
        assertAfter("/createid 1234 mage", "✔ Aventurier intégré : Pierre Martin avec le métier Mage.");
        // Only the starting jobs are accepted, and "roi" is not among them.
        assertAfter("/createid 1234 roi", "✖ L'intégration Aventurier accepte uniquement les neuf métiers de départ.");
    }

    @Test // the second "Bob:  /idguild" differs from the first by a space only, as after() needs distinct lines
    void idguildNeedsAGuildCardThenShowsIt() {
        // Bob has no guild card at this point in the script. The card is made by /createid and
        // remade by /regiveid and /refaireid before the second /idguild.
        assertAfter("Bob: /idguild", "✖ Vous n'êtes pas en possession d'une plaquette de guilde.");
        assertAfter("/idguild see 1234", "Code : 1234");
        assertAfter("Bob:  /idguild", "[to Carol] Plaquette de Guilde");
    }

    @Test
    void regiveidAndItsAliasReplaceTheCard() {
        assertAfter("/regiveid 1234", "✔ Plaquette de guilde refaite pour Pierre Martin.");
        assertAfter("/refaireid 1234", "[to Bob] ✔ Votre plaquette de guilde a été refaite.");
    }

    @Test
    void rankupAndRankdown() {
        assertAfter("/rankup 1234 F", "✔ Pierre Martin est promu au rang F.");
        // Demotion is reported to Bob himself as an error-styled message.
        assertAfter("/rankdown 1234 G", "[to Bob] ✖ Vous êtes rétrogradé au rang G.");
    }

    @Test
    void setjobResolvesTargetAndJob() throws Exception {
        assertAfter("/setjob Bob archer", "✔ Métier défini : Archer");
        assertAfter("/setjob Bob licorne", "✖ Métier invalide.");
        assertAfter("/setjob Zed archer", "✖ Aucun joueur en ligne avec ce pseudo ou ce code.");
        // The reply shows the display name "Archer", while the profile stores the lower-case id
        // "archer".
        assertTrue(bobProfile().contains("\"job\": \"archer\""), bobProfile());
    }

    @Test
    void reputationShownAndSetWithinBounds() {
        // Reputation starts at 0, labelled "Neutre", before any /setreputation.
        assertAfter("Bob: /reputation", "[to Bob] ℹ Réputation : 0 (Neutre)");
        assertAfter("/setreputation 1234 50", "✔ Réputation définie : 50 (Respecté) pour Pierre Martin.");
        // 500 fails the parser bound of 100, so /progression afterwards still shows the earlier
        // 50.
        assertAfter("/setrepution 1234 500", "Value must not be more than 100, found 500");
        assertAfter("Bob: /progression", "[to Bob] Réputation : 50 (Respecté)");
    }

    @Test
    void permisGiveShowRemove() {
        assertAfter("/permis give 1234 Port d'arme", "✔ Permis ajouté pour Pierre Martin : Port d'arme.");
        assertAfter("Bob: /permis", "[to Bob] Permis : Port d'arme");
        // Removing a permit hands Bob a withdrawal certificate. A permit never given is reported
        // as not registered.
        assertAfter("/permis remove 1234 Port d'arme", "[to Bob] ✔ Certificat de retrait de permis reçu.");
        assertAfter("/permis remove 1234 Permis de Voyage", "✖ Ce permis n'est pas enregistré.");
    }

    @Test
    void maitriseAddShowRemove() {
        assertAfter("/maitrise add 1234 archer", "✔ Métier maîtrisé ajouté pour Pierre Martin : Archer.");
        assertAfter("Bob: /maitrise", "[to Bob] Métiers : Archer");
        assertAfter("/maitrise remove 1234 archer", "[to Bob] ℹ Métier retiré de vos maîtrises : Archer");
        assertAfter("/maitrise add 1234 licorne", "✖ Métier invalide.");
    }

    @Test
    void competencesNeedACharacterAndAKnownSkill() {
        // The skills screen cannot open on this test connection, but Bob passes the character
        // check that Carol fails.
        assertAfter("Bob: /competences", "✖ L'interface de compétences est indisponible sur cette connexion.");
        assertAfter("Carol: /competences", "[to Carol] ✖ Vous devez d'abord créer votre personnage.");
        assertAfter("Bob: /competences debloquer inconnu", "✖ Compétence absente de ce métier.");
    }

    @Test
    void competencesadminInspectsAndGrants() {
        assertAfter("/competencesadmin info Bob", "[to Alice] Maîtrise : 1/20");
        // Bob's job is archer from /setjob, so the 100 xp raise his Archer mastery from the 1/20
        // shown by /competencesadmin info to level 2.
        assertAfter("/competencesadmin xp Bob 100", "[to Bob] Votre maîtrise de Archer atteint le niveau 2.");
        assertAfter("/competencesadmin points Bob archer 5", "✔ 5 point(s) de compétence ajouté(s) au code 1234 pour Archer.");
        assertAfter("/competencesadmin maitrise Bob archer 3", "✔ Maîtrise 3 définie pour le code 1234 en Archer.");
        // Reset reports 14 trees for code 1234.
        assertAfter("/competencesadmin reset Bob", "✔ 14 arbre(s) réinitialisé(s) pour le code 1234.");
    }

    @Test
    void personnageAndGuideOpenScreens() {
        // For a player with a capable client, /personnage sends the open_profile packet instead of
        // a chat reply.
        assertAfter("/personnage", "[packet to Alice] renrenix_rp:open_profile");
        assertAfter("Bob: /guide", "✖ Le guide Renrenix est indisponible sur cette connexion.");
    }

    @Test
    void setfirstconnexionSavesTheSpawn() {
        // Block coordinates 10 64 20 are saved as 10.5 64.0 20.5: x and z are centred on the block
        // and y is kept.
        assertAfter("/setfirstconnexion 10 64 20", "✔ Première connexion définie : 10.5 64.0 20.5");
    }
}
