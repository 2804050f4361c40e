/*
 * Runs a scripted dedicated-server session through the staff world tools: locked blocks, mob
 * zones, rays, ambience zones and bell settings. It checks the replies and the bells file written
 * under the run directory. Commands run once, in order, in @BeforeAll, and each test only searches
 * the transcript through session.after. Most checks expect the "none configured" or "not found"
 * replies, because the script creates nothing in those registries.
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

/** World tools: locked blocks (/dontopen), mob zones, teleport rays, sound ambiences and the cathedral bells. */
class WorldCommandsTest {
    @TempDir
    static Path runDir;
    static ExampleSession session;

    @BeforeAll
    static void play() throws Exception {
        // Alice stands at 0 65 0, which "/dontopen here" and "/ambiance status" use as the
        // position.
        session = ExampleSession.server(runDir, List.of("Alice", "Bob"),
                "/dontopen here",
                "/dontopen list",
                "/dontopen remove here",
                "Bob: /dontopen here",
                "/chunkmob list",
                "/setchunkmob minecraft:licorne 0 60 0 10 64 10 3 30",
                "/chunkmob info 1",
                "/delchunkmob 1",
                "/rayon list",
                "/rayon delay 3 10",
                "/petitrayon delay a1 5",
                "/petitrayon list",
                "/ambiance list",
                "/ambiance set ventauto 150 0.5",
                "/ambiance status",
                "/cloches off",
                "/cloches",
                "Bob: /cloches on");
    }

    @Test
    void lockedBlocks() throws Exception {
        // The locked position is the block at Alice's feet, with its dimension.
        assertTrue(session.after("/dontopen here").contains("✔ Bloc verrouillé : minecraft:overworld 0 65 0."));
        assertTrue(session.after("/dontopen list").contains("0 65 0"));
        assertTrue(session.after("Bob: /dontopen here").contains("[to Bob] Unknown command"));
    }

    @Test
    void mobZones() {
        assertTrue(session.after("/chunkmob list").contains("ℹ Aucune zone ChunkMob configurée."));
        // The mob id is refused, so no zone #1 exists for the info and delete commands that
        // follow.
        assertTrue(session.after("/setchunkmob minecraft:licorne 0 60 0 10 64 10 3 30").contains("✖ Mob invalide."));
        assertTrue(session.after("/chunkmob info 1").contains("✖ Zone ChunkMob introuvable : #1."));
        assertTrue(session.after("/delchunkmob 1").contains("✖ Zone introuvable."));
    }

    @Test
    void rays() {
        assertTrue(session.after("/rayon list").contains("ℹ Aucun rayon configuré."));
        // Setting a delay succeeds for ray #3 even though the list just reported that no ray is
        // configured.
        assertTrue(session.after("/rayon delay 3 10").contains("✔ Délai du rayon #3 défini à 10 seconde(s)."));
        assertTrue(session.after("/petitrayon delay a1 5").contains("✔ Délai du petit rayon a1 défini à 5 seconde(s)."));
    }

    @Test
    void ambienceAndBells() throws Exception {
        assertTrue(session.after("/ambiance list").contains("ℹ Aucune zone configurée."));
        // Only the height part of the reply is checked; 150 is echoed as the starting Y.
        assertTrue(session.after("/ambiance set ventauto 150 0.5").contains("à partir de Y=150"));
        assertTrue(session.after("/ambiance status").contains("ℹ Aucune zone d'ambiance à cette position."));
        assertTrue(session.after("/cloches off").contains("✔ Cloches de la cathédrale désactivées."));
        assertTrue(session.after("/cloches").contains("Cloches de la cathédrale : désactivées."));
        // Only that some reply reaches Bob is checked, not its wording.
        assertTrue(session.after("Bob: /cloches on").contains("[to Bob]"));
        // The "/cloches off" setting is persisted, so the saved file holds false.
        assertTrue(Files.readString(runDir.resolve("world/renrenix-rp/cathedral-bells.json")).contains("false"));
    }
}
