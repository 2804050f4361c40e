package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.example.ClientSession;
import net.minecraft.class_2246;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** The boat: a one-block ship saved at port A and copied to port B, a forced crossing, the travellers landed. */
class BoatCrossingTest {
    static void has(String line, String... expected) {
        String out = ClientSession.type(line);
        for (String text : expected) assertTrue(out.contains(text), line + " -> " + out);
    }

    // ---- inside the game loader

    /** A plank where Alice stands: the ship. */
    static String ship(ClientSession s) {
        class_3222 alice = s.player();
        alice.method_51469().method_8652(alice.method_24515(), class_2246.field_10161.method_9564(), 3);
        return "";
    }

    @Test
    void forcedCrossingLandsTheTravellers() {
        ClientSession.inside(BoatCrossingTest.class, "ship");
        for (String line : new String[] {"/bateau structure A pos1", "/bateau structure A pos2", "/bateau structure A enregistrer",
                "/bateau structure copier A B", "/bateau port B ancre", "/confirmationbateau", "/bateau port A zone pos1",
                "/bateau port A zone pos2", "/bateau port B zone pos1", "/bateau port B zone pos2", "/bateau port A expulsion",
                "/bateau port B expulsion", "/bateau duree 5"}) {
            ClientSession.type(line);
        }
        for (int point = 1; point <= 5; point++) ClientSession.type("/setbateauanimation" + point + " a_vers_b");
        has("/bateau depart a_vers_b force", "La traversée commence.", "[screen] BoatCinematicScreen");
        // The arrival comes on the real clock, five seconds after the departure.
        has("!wait 7", "[packet to Alice] renrenix_rp:boat_cinematic_stop", "[to Alice] ✔ Vous êtes arrivé à destination.", "[screen] closed");
        has("/bateau", "Position : B", "Transfert : COMPLETED");
    }
}
