// Stand-in for the game (Yarn: scoreboard.ScoreboardObjective), written from the mod's callers.
package net.minecraft;

/** A scoreboard objective: name and display name. */
public class class_266 {
    private final class_269 scoreboard;
    private final String name;
    private class_2561 displayName;

    public class_266(class_269 scoreboard, String name, class_2561 displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String method_1113() { return name; } // getName

    public class_2561 method_1114() { return displayName; } // getDisplayName
}
