/*
 * Edits Simple Voice Chat's client properties under the game directory's config/voicechat folder
 * so that hud_icon_pos_x is -16. A missing file is left alone rather than created, and the file is
 * rewritten only when the value actually changes.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/** Place les icônes du HUD de Simple Voice Chat à droite dans sa configuration client. */
final class VoiceChatHudConfig {
    private static final String HUD_X = "hud_icon_pos_x=";

    private VoiceChatHudConfig() {
    }

    static void forceIconsToRight() {
        Path file = class_310.method_1551().field_1697.toPath()
                .resolve("config")
                .resolve("voicechat")
                .resolve("voicechat-client.properties");
        if (!Files.isRegularFile(file)) {
            return;
        }

        try {
            List<String> source = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> updated = new ArrayList<>(source.size() + 1);
            boolean found = false;
            boolean changed = false;
            // Every line starting with the key is replaced, so duplicate entries all get -16. A
            // line with leading spaces does not match and is kept unchanged.
            for (String line : source) {
                if (line.startsWith(HUD_X)) {
                    found = true;
                    updated.add("hud_icon_pos_x=-16");
                    changed |= !line.equals("hud_icon_pos_x=-16");
                } else {
                    updated.add(line);
                }
            }
            // An absent key is appended after the last line.
            if (!found) {
                updated.add("hud_icon_pos_x=-16");
                changed = true;
            }
            if (changed) {
                Files.write(file, updated, StandardCharsets.UTF_8);
                RenrenixRpMod.LOGGER.info("Position du HUD vocal réglée à droite");
            }
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de régler la position du HUD vocal", exception);
        }
    }
}
