/*
 * Scripts held-item commands for Alice on one server and checks each reply plus the saved
 * keys.json. What Alice holds decides most answers. Until "/wall selection outil" her main hand is
 * empty. After it she holds the selection tool, a golden hoe, which accepts custom damage and a
 * rarity but is refused as armor. Two oak door halves placed at 0 65 3 and 0 66 3 stand in her
 * line of sight, so "/porte ajouter" and "/cooldown get here" both find that door.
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

/** Held-item settings and keys: /armure, /armes (damage branches), /equipement, /rarete, /porte, /cle, /cooldown. */
class ItemSettingsCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void run() throws Exception {
        // Commands before "/wall selection outil" run with an empty hand and commands after it
        // with the tool. The door reset comes last so the cooldown lookups still see door #1.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/armure", "/armure info", "/armure reset durabilite", "/armes set degats 3", "/equipement",
                "/equipement set magie 50", "/rarete item rare", "Bob: /armure", "Bob: /rarete item rare",
                "/wall selection outil",
                "/armure set protection 5", "/equipement info", "/armes set degats 7", "/armes info",
                "/armes reset tout", "/rarete item epique", "/rarete item bidon", "/rarete manuscrit rare",
                "/porte liste", "/porte ajouter coordonnees 0 65 0",
                "/setblock 0 65 3 minecraft:oak_door[facing=north]", "/setblock 0 66 3 minecraft:oak_door[half=upper,facing=north]",
                "/porte ajouter", "/porte retirer 9",
                "/cle info", "/cle redonner Zed", "/cle redonner Bob chambre ch1", "/cle redonner Bob bidon x",
                "/cle redonner Bob", "Bob: /cle info",
                "/cooldown list", "/cooldown get here", "/cooldown set here 2h", "/porte reset confirmer");
        assertEquals(0, session.exitCode, session.output);
    }

    @Test
    void armorCommandsNeedAnArmorPieceInHand() {
        session.has("/armure", "Administration des armures", "/armure reset durabilite [joueur] — retrouve le maximum normal.");
        session.has("/armure info", "✖ Tenez la pièce d'armure à modifier dans votre main principale.");
        // This reset wants exactly one armor piece in the main hand, and for the empty hand it
        // gives its own message.
        session.has("/armure reset durabilite", "✖ Tenez une seule pièce d’armure en main principale.");
        session.has("/armure set protection 5", "✖ Outil de sélection Renrenix n'est pas une pièce d'armure équipable.");
        session.has("Bob: /armure", "[to Bob] Unknown command");
    }

    @Test
    void magicProtectionNeedsAnArmorPiece() {
        session.has("/equipement", "Protection magique des équipements", "/equipement reset magie [joueur]");
        session.has("/equipement set magie 50", "✖ Tenez la pièce d'armure à modifier dans votre main principale.");
        session.has("/equipement info", "✖ L'objet tenu doit être une pièce d'armure équipable.");
    }

    @Test
    void weaponDamageIsSetReadAndReset() {
        session.has("/armes set degats 3", "✖ Tenez l'objet à modifier dans votre main principale.");
        // The same command with 3 was refused earlier only because the hand was still empty.
        session.has("/armes set degats 7", "Dégâts de Outil de sélection Renrenix fixés à 7 pour Alice.");
        session.has("/armes info", "Objet : Outil de sélection Renrenix (minecraft:golden_hoe)", "Dégâts personnalisés : 7");
        session.has("/armes reset tout", "Le profil Renrenix complet de Outil de sélection Renrenix est supprimé");
    }

    @Test
    void rarityAppliesToHeldItemAndRefusesWrongKindOrLevel() {
        // "rare" is refused here because the hand is empty, while "epique" later succeeds on the
        // tool. An unknown level is refused, and so is a manuscript rarity on an item that is not
        // a manuscript.
        session.has("/rarete item rare", "✖ Tenez l'objet à modifier dans la main principale.");
        session.has("/rarete item epique", "✔ Rareté ");
        session.has("/rarete item bidon", "✖ Rareté invalide : commune, inhabituelle, rare, épique ou légendaire.");
        session.has("/rarete manuscrit rare", "✖ L'objet tenu n'est pas un manuscrit alchimique.");
        session.has("Bob: /rarete item rare", "[to Bob] Unknown command");
    }

    @Test // Alice looks ahead (south) at eye level, where the door's upper half stands
    void guildDoorsAreRegisteredBySight() {
        session.has("/porte liste", "Portes de la Guilde d'Renrenix", "Aucune porte de Guilde n'est enregistrée.");
        // Coordinates 0 65 0 hold no door, so registering them is refused.
        session.has("/porte ajouter coordonnees 0 65 0", "✖ Le bloc indiqué n'est pas une porte compatible.");
        session.has("/porte ajouter", "✔ Porte de Guilde enregistrée : #1 · minecraft:overworld · 0 65 3.");
        session.has("/porte retirer 9", "✖ Aucune porte de Guilde ne porte l'identifiant #9.");
        // The reset counts the one door registered above.
        session.has("/porte reset confirmer", "1 porte(s) de Guilde ont été retirées du registre.");
    }

    @Test
    void keysAreGivenBackByTypeAndSaved() throws Exception {
        session.has("/cle info", "✖ Tenez une clé Renrenix dans votre main principale.");
        session.has("/cle redonner Zed", "✖ Aucun joueur en ligne ne correspond à ce pseudo ou à ce code.");
        // Giving a "chambre" key sends a message to both Bob and Alice and writes the key name ch1
        // into keys.json, as the last assertion checks.
        session.has("/cle redonner Bob chambre ch1", "[to Bob] ✔ Clé remise : ch1.", "[to Alice] ✔ Clé remise à Bob.");
        session.has("/cle redonner Bob bidon x", "✖ Type invalide. Utilisez chambre, propriete ou guilde.");
        // With no type given, the key handed out is the guild key.
        session.has("/cle redonner Bob", "Clé de Guilde d'Renrenix remise à Bob.");
        session.has("Bob: /cle info", "[to Bob] Unknown command");
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/keys.json")).contains("ch1"));
    }

    @Test
    void theDoorInSightHasACooldown() {
        // With no per-door exception, every door uses the 25-minute default, and door #1 reports
        // it.
        session.has("/cooldown list", "Aucune exception : toutes les portes utilisent 25 minutes.");
        session.has("/cooldown get here", "ℹ Porte #1 — Cooldown : 25 minutes (valeur par défaut).");
        // 2h lies outside the allowed range of 1m to 1h and is refused.
        session.has("/cooldown set here 2h", "✖ Durée invalide. Utilisez une valeur comprise entre 1m et 1h.");
    }
}
