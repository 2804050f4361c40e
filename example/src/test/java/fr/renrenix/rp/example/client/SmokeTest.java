package fr.renrenix.rp.example.client;

import fr.renrenix.rp.example.ClientSession;
import org.junit.jupiter.api.Test;

class SmokeTest {
    static String[] readLines() {
        try { return java.nio.file.Files.readAllLines(java.nio.file.Path.of("/tmp/cs-lines.txt")).toArray(new String[0]); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    void explore() {
        StringBuilder all = new StringBuilder();
        for (String line : readLines()) {
            if (line.startsWith("#")) { System.setProperty("explore.arg", line.substring(1)); line = "@click"; }
            String out = line.startsWith("@") ? String.valueOf(line.contains(" ") ? ClientSession.inside(Explore.class, line.substring(1, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1)) : ClientSession.inside(Explore.class, line.substring(1))) : ClientSession.type(line);
            all.append("### " + line + "\n" + out.replaceAll("(?m)^\\[packet to Alice\\] renrenix_rp:(stamina_state|distant_sky_rifts|helpop_ticket_sync|discord_rpc_status)\n", "")).append("\n");
            try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/cs-explore-out.txt"), all); } catch (Exception e) { throw new RuntimeException(e); }
        }
        try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/cs-explore-out.txt"), all); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
