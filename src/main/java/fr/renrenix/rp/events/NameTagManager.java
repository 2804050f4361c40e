/*
 * Keeps each online player on a scoreboard team of their own, named from their id string, whose
 * prefix text and color come from AdminRankManager. Staff in spectator mode who are not traveling
 * by boat get a different team rule. Calling sync again reconciles teams, rule, prefix and color
 * with the current state. All managed team names start with "arp_". That prefix is how forget,
 * when a player leaves, and clearManagedTeams, which wipes every managed team, tell these teams
 * apart from others on the scoreboard.
 */
package fr.renrenix.rp.events;

import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.ArrayList;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NameTagManager {
    private static final String TEAM_PREFIX = "arp_";

    private NameTagManager() {
    }

    public static void sync(MinecraftServer server) {
        class_269 scoreboard = server.method_3845();
        for (class_3222 player : server.method_3760().method_14571()) {
            String name = player.method_5820();
            // The team currently holding this name, which may be null or a team this class does
            // not manage.
            class_268 current = scoreboard.method_1164(name);
            boolean adminSpectator = player.method_7325() && RenrenixPermissions.isStaff(player)
                    && !BoatManager.isTraveling(player);
            class_268 target = getOrCreate(scoreboard, teamName(player), adminSpectator
                    ? class_270.class_272.field_1446
                    : class_270.class_272.field_1443);
            class_2561 prefix = AdminRankManager.teamPrefix(player);
            class_124 color = AdminRankManager.teamColor(player);
            // Prefix and color are compared first so that teams already up to date are not
            // rewritten on every sync.
            if (!target.method_1144().equals(prefix))
                target.method_1138(prefix);
            if (target.method_1202() != color)
                target.method_1141(color);
            // Reference comparison; the name is taken off whatever team held it before it is added
            // to the target, so a player is never on two teams.
            if (current != target) {
                scoreboard.method_1195(name);
                scoreboard.method_1172(name, target);
            }
        }
    }

    public static void forget(class_3222 player) {
        if (player == null || player.method_5682() == null)
            return;
        class_269 scoreboard = player.method_5682().method_3845();
        class_268 team = scoreboard.method_1164(player.method_5820());
        // Players on no team or on a team without the managed prefix are left as they are.
        if (team == null || !team.method_1197().startsWith(TEAM_PREFIX))
            return;
        scoreboard.method_1195(player.method_5820());
        // The team is deleted only once its last member is gone.
        if (team.method_1204().isEmpty())
            scoreboard.method_1191(team);
    }

    /**
     * Removes only the teams carrying the managed prefix, leaving teams
     * created by anything else untouched.
     */
    public static int clearManagedTeams(MinecraftServer server) {
        class_269 scoreboard = server.method_3845();
        int removed = 0;
        // Iterates over a copy because teams are removed from the scoreboard inside the loop.
        for (class_268 team : new ArrayList<>(scoreboard.method_1159())) {
            if (team.method_1197().startsWith(TEAM_PREFIX)) {
                scoreboard.method_1191(team);
                removed++;
            }
        }
        return removed;
    }

    private static String teamName(class_3222 player) {
        // Dashes are stripped and the first 12 characters kept, so an id starting
        // "123e4567-e89b-..." gives "arp_123e4567e89b".
        return TEAM_PREFIX + player.method_5845().replace("-", "").substring(0, 12);
    }

    /**
     * New teams get their own name as display name and a default color; the rule is applied on
     * every call, but only when it differs.
     */
    private static class_268 getOrCreate(class_269 scoreboard, String name, class_270.class_272 rule) {
        class_268 team = scoreboard.method_1153(name);
        if (team == null) {
            team = scoreboard.method_1171(name);
            team.method_1137(class_2561.method_43470(name));
            team.method_1141(class_124.field_1080);
        }
        if (team.method_1201() != rule)
            team.method_1149(rule);
        return team;
    }
}
