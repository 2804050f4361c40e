/*
 * Starts the example as a dedicated server with Alice as its only player and types one command. It
 * then checks that the process exits with code 0, that the reply reaches Alice, and that her data
 * file exists in the run directory once the server has stopped.
 */
package fr.renrenix.rp.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the start example on a short script, as the README's command does. */
class SinglePlayerExampleTest {
    @TempDir
    Path runDir;

    @Test
    void commandAnswersAndPlayerDataIsSavedAtStop() throws Exception {
        ExampleSession session = ExampleSession.server(runDir, List.of("Alice"), "/calendrier");

        assertEquals(0, session.exitCode, session.output);
        assertTrue(session.after("/calendrier").contains("[to Alice] Calendrier Renrenix"), session.output);
        // A name-based UUID from the bytes of "OfflinePlayer:Alice"; the saved file is looked up
        // under this id, so it must match the id the server gives her.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Path saved = runDir.resolve("world/renrenix-rp/players/" + alice + ".json");
        assertTrue(Files.isRegularFile(saved), session.output);
    }
}
