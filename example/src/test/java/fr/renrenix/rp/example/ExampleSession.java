package fr.renrenix.rp.example;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the start example in its own JVM, as the README's command does, on typed lines; keeps what it printed. */
public final class ExampleSession {
    public final String output;
    public final int exitCode;

    private ExampleSession(String output, int exitCode) {
        this.output = output;
        this.exitCode = exitCode;
    }

    /** A dedicated server in runDir with the given players (the first one an operator), fed the given lines. */
    public static ExampleSession server(Path runDir, List<String> players, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Drenrenix.runDir=" + runDir,
                "-cp", System.getProperty("java.class.path"), SinglePlayerExample.class.getName(), "--server"));
        command.addAll(players);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(2, TimeUnit.MINUTES)) throw new AssertionError("the example did not stop:\n" + output);
        return new ExampleSession(output, process.exitValue());
    }

    /** Fails unless what was printed after the typed line holds each expected text. */
    public void has(String typedLine, String... expected) {
        String after = after(typedLine);
        for (String text : expected) {
            if (!after.contains(text)) throw new AssertionError(typedLine + " -> " + after + "\nexpected: " + text);
        }
    }

    /** What was printed after the typed line (its first occurrence), up to the next typed line or the stop. */
    public String after(String typedLine) {
        int start = output.indexOf("> " + typedLine + "\n");
        if (start < 0) throw new AssertionError("line not typed: " + typedLine + "\n" + output);
        start += typedLine.length() + 3;
        int end = output.indexOf("\n> ", start - 1);
        return output.substring(start, end < 0 ? output.length() : end + 1);
    }
}
