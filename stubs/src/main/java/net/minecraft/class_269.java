// Stand-in for the game (Yarn: scoreboard.Scoreboard), written from the mod's callers.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name and each player's team (by player name). */
public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamsByScoreHolder = new HashMap<>();

    public class_268 method_1153(String name) { return teams.get(name); } // getTeam

    /**
     * The game's scoreboard also calls its team update hooks on these changes, and the server's
     * scoreboard sends packets from them; this stub only edits the maps.
     */
    public class_268 method_1171(String name) { // addTeam
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        class_268 team = new class_268(this, name);
        teams.put(name, team);
        return team;
    }

    public void method_1191(class_268 team) { // removeTeam
        teams.remove(team.method_1197());
        for (String member : team.method_1204()) teamsByScoreHolder.remove(member);
        team.method_1204().clear();
    }

    public boolean method_1172(String scoreHolder, class_268 team) { // addPlayerToTeam
        if (method_1164(scoreHolder) != null) method_1195(scoreHolder);
        teamsByScoreHolder.put(scoreHolder, team);
        return team.method_1204().add(scoreHolder);
    }

    public boolean method_1195(String scoreHolder) { // clearPlayerTeam
        class_268 team = teamsByScoreHolder.remove(scoreHolder);
        if (team == null) return false;
        team.method_1204().remove(scoreHolder);
        return true;
    }

    public class_268 method_1164(String scoreHolder) { return teamsByScoreHolder.get(scoreHolder); } // getPlayerTeam

    public Collection<class_268> method_1159() { return teams.values(); } // getTeams

    public Collection<String> method_1196() { return teams.keySet(); } // getTeamNames
}
