package fr.renrenix.rp.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the start example in its own JVM, as the README's command does, on a short script. */
class SinglePlayerExampleTest {
    @TempDir
    Path runDir;

    @Test
    void commandAnswersAndPlayerDataIsSavedAtStop() throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Drenrenix.runDir=" + runDir, "-Dmixin.env.ignoreRequired=true",
                "-cp", System.getProperty("java.class.path"), SinglePlayerExample.class.getName(), "--server", "Alice")
                .redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write("/calendrier\n".getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), output);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("[to Alice] Calendrier Renrenix"), output);
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Path saved = runDir.resolve("world/renrenix-rp/players/" + alice + ".json");
        assertTrue(Files.isRegularFile(saved), output);
    }
}
