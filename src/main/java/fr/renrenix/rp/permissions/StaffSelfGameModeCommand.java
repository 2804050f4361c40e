/*
 * Recognises a bare self game-mode command and checks the rank permission for it.
 */
package fr.renrenix.rp.permissions;

import java.util.Locale;

import net.minecraft.class_1934;
import net.minecraft.class_2168;

public final class StaffSelfGameModeCommand {
    private StaffSelfGameModeCommand() {}

    public static class_1934 requestedMode(String rawCommand) {
        if (rawCommand == null) return null;
        // Normalises case, one leading slash and whitespace runs: "  /GameMode   Creative "
        // becomes "gamemode creative"; any extra argument, such as a target, leaves no match and
        // yields null.
        String command = rawCommand.trim().toLowerCase(Locale.ROOT);
        if (command.startsWith("/")) command = command.substring(1).trim();
        command = command.replaceAll("\\s+", " ");
        return switch (command) {
            case "gamemode creative" -> class_1934.field_9220;
            case "gamemode survival" -> class_1934.field_9215;
            default -> null;
        };
    }

    public static boolean isAllowed(class_2168 source, class_1934 mode) {
        if (source == null || mode == null || source.method_9228() == null) return false;
        // The mode mapped from creative needs gm1; every other mode needs gm0.
        String permission = mode == class_1934.field_9220 ? "gm1" : "gm0";
        return RenrenixPermissions.has(source, permission);
    }
}
