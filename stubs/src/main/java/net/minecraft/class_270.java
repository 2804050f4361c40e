// Stand-in for the game (Yarn: scoreboard.AbstractTeam), written from the mod's callers.
package net.minecraft;

import java.util.Collection;

public abstract class class_270 {
    public abstract String method_1197(); // getName

    public abstract class_124 method_1202(); // getColor

    public abstract Collection<String> method_1204(); // getPlayerList

    public abstract class_270.class_272 method_1201(); // getNameTagVisibilityRule

    public boolean method_1206(class_270 team) { return team != null && this == team; } // isEqual

    // scoreboard.AbstractTeam$VisibilityRule
    public enum class_272 {
        field_1442("always"), // ALWAYS
        field_1443("never"), // NEVER
        field_1444("hideForOtherTeams"), // HIDE_FOR_OTHER_TEAMS
        field_1446("hideForOwnTeam"); // HIDE_FOR_OWN_TEAM

        public final String field_1445; // name

        class_272(String name) { this.field_1445 = name; }
    }
}
