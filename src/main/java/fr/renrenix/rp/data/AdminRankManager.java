/*
 * Keeps one JSON file per world holding rank definitions, player rank assignments and bans, and
 * answers permission, display and ban queries from it. Nearly every method starts with load, which
 * reads the file through SafeJsonStorage and repairs it with AdminData.normalize. That repair
 * merges the built-in defaults, drops unknown ranks, empty users and expired bans, and writes the
 * file back when a migration changed something. Mutating methods then call save, so no state is
 * cached between calls. Players are matched to stored users by UUID first, and by lowercase name
 * only while the entry has no UUID. Rank priority decides display color and staff status, while
 * permission checks union the lists of all assigned ranks.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Staff, permissions, visual ranks, and JSON-backed bans for Renrenix.
 *
 * Supported storage ids intentionnels : admin, responsable, moderateur, responsableconstruction,
 * constructeur, gamemaster, moderateurtest, vip, membre.
 */
public final class AdminRankManager {
    // Classeur 1 - Staff & Administration.
    public static final String RANK_ADMIN = "admin";
    public static final String RANK_RESPONSABLE = "responsable";
    public static final String RANK_MODERATOR = "moderateur";

    // Classeur 2 - Construction & Build.
    public static final String RANK_RESPONSABLE_CONSTRUCTION = "responsableconstruction";
    public static final String RANK_BUILDER = "constructeur";

    // Classeur 3 - Game Master & Autres.
    public static final String RANK_GAMEMASTER = "gamemaster";
    public static final String RANK_MODERATOR_TEST = "moderateurtest";
    public static final String RANK_VIP = "vip";
    public static final String RANK_MEMBER = "membre";

    /**
     * Acts as the whitelist of stored rank ids. AdminData.normalize drops rank definitions whose
     * key is missing here, UserEntry.normalize drops assignments to them, and assignedRankIds
     * filters on it.
     */
    public static final List<String> RANK_IDS = List.of(RANK_ADMIN, RANK_RESPONSABLE, RANK_MODERATOR, RANK_RESPONSABLE_CONSTRUCTION, RANK_BUILDER, RANK_GAMEMASTER, RANK_MODERATOR_TEST, RANK_VIP, RANK_MEMBER);

    public static final String PERM_RANK_MANAGE = "rank.manage";
    public static final String PERM_PREFIX_MANAGE = "prefix.manage";
    public static final String PERM_COLOR_MANAGE = "color.manage";
    public static final String PERM_PERMS_VIEW = "perms.view";
    public static final String PERM_BAN = "ban";
    public static final String PERM_TEMPBAN = "tempban";
    public static final String PERM_KICK = "kick";
    public static final String PERM_TP = "tp";
    public static final String PERM_REVIVE = "revive";
    public static final String PERM_HEAL = "heal";
    public static final String PERM_FEED = "feed";
    public static final String PERM_TOP = "top";
    public static final String PERM_GM1 = "gm1";
    public static final String PERM_GM0 = "gm0";
    public static final String PERM_GM2 = "gm2";
    public static final String PERM_GM3 = "gm3";
    public static final String PERM_MAP_BUILD = "map.build";
    public static final String PERM_WALKSPEED = "walkspeed";
    public static final String PERM_FLYSPEED = "flyspeed";
    public static final String PERM_GUARD_VIEW = "guard.view";
    public static final String PERM_GUARD_ALERTS = "guard.alerts";
    public static final String PERM_GUARD_MANAGE = "guard.manage";
    public static final String PERM_GUARD_RELOAD = "guard.reload";

    /**
     * The default admin rank receives this whole list. For ranks already present in an existing
     * file, only the guard.* ids from a default list are added, and only once during the schema
     * migration; other ids added here reach such files only through the admin default of a fresh
     * file.
     */
    public static final List<String> PERMISSION_IDS = List.of(
        PERM_RANK_MANAGE,
        PERM_PREFIX_MANAGE,
        PERM_COLOR_MANAGE,
        PERM_PERMS_VIEW,
        PERM_BAN,
        PERM_TEMPBAN,
        PERM_KICK,
        PERM_TP,
        PERM_REVIVE,
        PERM_HEAL,
        PERM_FEED,
        PERM_TOP,
        PERM_GM1,
        PERM_GM0,
        PERM_GM2,
        PERM_GM3,
        PERM_MAP_BUILD,
        PERM_WALKSPEED,
        PERM_FLYSPEED,
        PERM_GUARD_VIEW,
        PERM_GUARD_ALERTS,
        PERM_GUARD_MANAGE,
        PERM_GUARD_RELOAD
    );
    /**
     * These three are always granted to the gamemaster rank, through grantsBuiltInGameMasterMode
     * and effectiveRankPermissions, even if removed from the file. gm2 is not in this list, so it
     * stays configurable for that rank.
     */
    static final List<String> GAME_MASTER_MODE_PERMISSIONS = List.of(PERM_GM1, PERM_GM0, PERM_GM3);

    /**
     * Uses the same method_543 filter as parseColor, so every id listed here is accepted by
     * setColor; ids are the lowercased method_537 names sorted alphabetically.
     */
    public static final List<String> COLOR_IDS = Arrays.stream(class_124.values())
        .filter(class_124::method_543)
        .map(formatting -> formatting.method_537().toLowerCase(Locale.ROOT))
        .sorted()
        .toList();

    /**
     * Pretty printing keeps the stored file readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private AdminRankManager() {}

    /**
     * Trims and lowercases, folds é, è and ê to e, strips spaces, underscores and hyphens, then
     * maps known aliases to a canonical id. For example "Modo-Test" becomes "modotest" and then
     * moderateurtest, and "Modérateur" becomes moderateur. Any other input yields the empty
     * string, which every caller treats as "no such rank" through isBlank or a RANK_IDS lookup.
     */
    public static String normalizeRank(String rank) {
        String normalized = normalize(rank)
            .replace("é", "e")
            .replace("è", "e")
            .replace("ê", "e")
            .replace(" ", "")
            .replace("_", "")
            .replace("-", "");

        return switch (normalized) {
            case "admin", "administrateur" -> RANK_ADMIN;
            case "responsable", "manager" -> RANK_RESPONSABLE;
            case "moderateur", "modo", "mod" -> RANK_MODERATOR;
            case "responsableconstruction", "responsablebuild", "headbuilder" -> RANK_RESPONSABLE_CONSTRUCTION;
            case "constructeur", "builder" -> RANK_BUILDER;
            case "gamemaster", "gm", "maitrejeu", "maitredujeu" -> RANK_GAMEMASTER;
            case "moderateurtest", "modotest", "modtest", "testmoderateur" -> RANK_MODERATOR_TEST;
            case "vip" -> RANK_VIP;
            case "membre", "member", "joueur" -> RANK_MEMBER;
            default -> "";
        };
    }

    public static boolean isValidRank(String rank) {
        return RANK_IDS.contains(normalizeRank(rank));
    }

    /**
     * Rereads the file on each call; the player lookup may bind this player's UUID to a name-only
     * entry and save it.
     */
    public static boolean hasRank(class_3222 player, String rank) {
        String rankId = normalizeRank(rank);
        if (rankId.isBlank()) return false;
        AdminData data = load(player.method_5682());
        UserEntry entry = user(data, player);
        return entry != null && entry.ranks.contains(rankId);
    }

    /**
     * Uses the name/UUID lookup that never writes, so querying an offline profile leaves the file
     * untouched. Ids are returned in stored order with duplicates removed.
     */
    public static List<String> assignedRankIds(MinecraftServer server, GameProfile profile) {
        if (server == null || profile == null) return List.of();
        AdminData data = load(server);
        UserEntry entry = user(data, normalize(profile.getName()), profile.getId());
        if (entry == null) return List.of();
        return entry.ranks.stream().filter(RANK_IDS::contains).distinct().toList();
    }

    /**
     * Unions the effective permissions of every assigned rank that still has a definition, so the
     * built-in gamemaster modes are included, then sorts the ids alphabetically for display.
     */
    public static List<String> effectivePermissionIds(MinecraftServer server, GameProfile profile) {
        if (server == null || profile == null) return List.of();
        AdminData data = load(server);
        UserEntry entry = user(data, normalize(profile.getName()), profile.getId());
        if (entry == null) return List.of();
        LinkedHashSet<String> permissions = new LinkedHashSet<>();
        for (String rankId : entry.ranks) {
            RankEntry rank = data.ranks.get(rankId);
            if (rank != null) permissions.addAll(effectiveRankPermissions(rankId, rank.permissions));
        }
        return permissions.stream().sorted().toList();
    }

    /**
     * With the default priorities, moderateurtest (50) and every higher rank count as staff, while
     * vip (20) and membre (0) do not; a priority edited in the file moves a rank across this
     * threshold.
     */
    public static boolean hasStaffRank(MinecraftServer server, GameProfile profile) {
        if (server == null || profile == null) return false;
        AdminData data = load(server);
        UserEntry entry = user(data, normalize(profile.getName()), profile.getId());
        if (entry == null) return false;
        return entry.ranks.stream()
            .map(data.ranks::get)
            .filter(Objects::nonNull)
            .anyMatch(rank -> rank.priority >= 40);
    }

    /**
     * Any one of three sources is enough: method_5687(3), StaffManager.isStaff, or a best rank
     * with priority 40 or more. The rank lookup may save a UUID binding.
     */
    public static boolean isStaffAccount(class_3222 player) {
        return player.method_5687(3)
            || StaffManager.isStaff(player)
            || bestRank(player).filter(rank -> rank.priority >= 40).isPresent();
    }

    /**
     * RP mode is checked first, so even a player for whom method_5687(4) is true is not an
     * administrator while in RP mode. Otherwise only the admin rank itself counts, not any
     * permission.
     */
    public static boolean isAdministrator(class_3222 player) {
        if (StaffManager.isRpMode(player)) return false;
        if (player.method_5687(4)) return true;
        AdminData data = load(player.method_5682());
        UserEntry entry = user(data, player);
        return entry != null && entry.ranks.contains(RANK_ADMIN);
    }

    /**
     * Any source whose method_9228 is not a class_3222 player is granted every permission; this
     * differs from hasExplicitPermission, which refuses such sources.
     */
    public static boolean hasPermission(class_2168 source, String permission) {
        if (source.method_9228() instanceof class_3222 player) return hasPermission(player, permission);
        return true;
    }

    /**
     * The order matters. RP mode denies everything, then method_5687(3) or StaffManager.isStaff
     * grants everything, then the built-in gamemaster modes, and last the configured lists of each
     * assigned rank. A player with no stored entry falls through to false.
     */
    public static boolean hasPermission(class_3222 player, String permission) {
        if (StaffManager.isRpMode(player)) return false;
        if (player.method_5687(3) || StaffManager.isStaff(player)) return true;
        AdminData data = load(player.method_5682());
        UserEntry user = user(data, player);
        if (user == null) return false;
        if (grantsBuiltInGameMasterMode(user.ranks, permission)) return true;
        for (String rankId : user.ranks) {
            RankEntry rank = data.ranks.get(rankId);
            if (rank != null && rank.permissions.contains(permission)) return true;
        }
        return false;
    }

    /**
     * Non-player sources get false here, the opposite of hasPermission.
     */
    public static boolean hasExplicitPermission(class_2168 source, String permission) {
        if (source.method_9228() instanceof class_3222 player) return hasExplicitPermission(player, permission);
        return false;
    }

    /**
     * Ignores method_5687 and StaffManager.isStaff and looks only at rank lists. Gamemaster modes
     * still match because load's normalize has already written them into that rank's stored list.
     */
    public static boolean hasExplicitPermission(class_3222 player, String permission) {
        if (player == null || StaffManager.isRpMode(player)) return false;
        AdminData data = load(player.method_5682());
        UserEntry user = user(data, player);
        if (user == null) return false;
        for (String rankId : user.ranks) {
            RankEntry rank = data.ranks.get(rankId);
            if (rank != null && rank.permissions.contains(permission)) return true;
        }
        return false;
    }

    /**
     * Null rank lists are refused.
     */
    static boolean grantsBuiltInGameMasterMode(List<String> ranks, String permission) {
        return ranks != null
            && ranks.contains(RANK_GAMEMASTER)
            && GAME_MASTER_MODE_PERMISSIONS.contains(permission);
    }

    /**
     * Trims entries, drops null or blank ones and removes duplicates while keeping first-seen
     * order, then appends the built-in modes when the id normalizes to gamemaster. For example ["
     * tp", "tp", null, ""] for "gm" gives [tp, gm1, gm0, gm3]. The result is always a new mutable
     * list.
     */
    static List<String> effectiveRankPermissions(String rankId, List<String> configured) {
        LinkedHashSet<String> effective = new LinkedHashSet<>();
        if (configured != null) {
            configured.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .forEach(effective::add);
        }
        if (RANK_GAMEMASTER.equals(normalizeRank(rankId))) {
            effective.addAll(GAME_MASTER_MODE_PERMISSIONS);
        }
        return new ArrayList<>(effective);
    }

    /**
     * The result always keeps configured order and removes duplicates. For example, at version 0
     * with configured [ban] and built-in [ban, guard.view] the result is [ban, guard.view]; at
     * version 1 it is a plain copy of [ban].
     */
    static List<String> migrateGuardPermissions(List<String> configured, List<String> builtIn, int sourceSchemaVersion) {
        LinkedHashSet<String> migrated = new LinkedHashSet<>();
        if (configured != null) migrated.addAll(configured);
        // Add the built-in Guard rights once to upgrade old files, then keep
        // administrator customizations intact.
        if (sourceSchemaVersion < 1 && builtIn != null) {
            builtIn.stream()
                .filter(Objects::nonNull)
                .filter(permission -> permission.startsWith("guard."))
                .forEach(migrated::add);
        }
        return new ArrayList<>(migrated);
    }

    /**
     * Returns the stored display name on success, or "" when the rank is unknown or the name is
     * blank. Adding a rank the user already holds changes nothing but still saves.
     */
    public static String promote(MinecraftServer server, String playerName, String rankInput) {
        String rankId = normalizeRank(rankInput);
        if (rankId.isBlank()) return "";
        AdminData data = load(server);
        class_3222 online = findOnline(server, playerName);
        String displayName = online == null ? playerName.trim() : online.method_5477().getString();
        String key = normalize(displayName);
        if (key.isBlank()) return "";

        UserEntry user;
        if (online == null) {
            // An offline player is keyed by the typed name and has no UUID until they join, when
            // the player lookup binds it.
            user = data.users.computeIfAbsent(key, ignored -> new UserEntry());
        } else {
            user = user(data, online);
            if (user == null) {
                // The plain name key can still exist here only if its entry is bound to another
                // UUID, or if binding it failed to save. A key suffixed with "#" and
                // online.method_5845() keeps that entry from being overwritten.
                String storageKey = data.users.containsKey(key)
                    ? key + "#" + online.method_5845()
                    : key;
                user = new UserEntry();
                data.users.put(storageKey, user);
            }
        }
        user.displayName = displayName;
        if (online != null) user.uuid = online.method_5667().toString();
        if (!user.ranks.contains(rankId)) user.ranks.add(rankId);
        save(server, data);
        return displayName;
    }

    /**
     * Returns true only when the user existed and actually held the rank; nothing is saved
     * otherwise. Offline names are resolved to a profile through server.method_3793() when
     * available, so a UUID-bound entry can still be found.
     */
    public static boolean unpromote(MinecraftServer server, String playerName, String rankInput) {
        String rankId = normalizeRank(rankInput);
        if (rankId.isBlank()) return false;
        AdminData data = load(server);
        class_3222 online = findOnline(server, playerName);
        GameProfile knownProfile = online != null
            ? online.method_7334()
            : server.method_3793() == null ? null : server.method_3793().method_14515(playerName).orElse(null);
        String key = normalize(knownProfile == null ? playerName : knownProfile.getName());
        UserEntry user = online == null
            ? user(data, key, knownProfile == null ? null : knownProfile.getId())
            : user(data, online);
        if (user == null) return false;
        boolean removed = user.ranks.remove(rankId);
        // Removing by identity rather than by key is needed because the entry may be stored under
        // a "#"-suffixed key instead of the plain name.
        if (user.ranks.isEmpty()) {
            UserEntry resolvedUser = user;
            data.users.entrySet().removeIf(entry -> entry.getValue() == resolvedUser);
        }
        if (removed) save(server, data);
        return removed;
    }

    /**
     * Matches by UUID first, ignoring case. A name hit is accepted only when that entry has no
     * UUID, so an entry already bound to one account is never returned for a different UUID or an
     * unknown one. This overload never writes.
     */
    private static UserEntry user(AdminData data, String normalizedName, UUID knownUuid) {
        if (knownUuid != null) {
            String uuid = knownUuid.toString();
            for (UserEntry entry : data.users.values()) {
                if (uuid.equalsIgnoreCase(entry.uuid)) return entry;
            }
        }
        UserEntry byName = data.users.get(normalizedName);
        return byName == null || (byName.uuid != null && !byName.uuid.isBlank()) ? null : byName;
    }

    /**
     * Returns false for an unknown rank, an unknown color or a rank missing from the data. The
     * color is stored as its method_537 name, the same form parseColor reads back.
     */
    public static boolean setColor(MinecraftServer server, String rankInput, String colorInput) {
        String rankId = normalizeRank(rankInput);
        class_124 color = parseColor(colorInput).orElse(null);
        if (rankId.isBlank() || color == null) return false;
        AdminData data = load(server);
        RankEntry rank = data.ranks.get(rankId);
        if (rank == null) return false;
        rank.color = color.method_537();
        save(server, data);
        return true;
    }

    public static List<String> rankPermissions(MinecraftServer server, String rankInput) {
        String rankId = normalizeRank(rankInput);
        if (rankId.isBlank()) return List.of();
        RankEntry rank = load(server).ranks.get(rankId);
        if (rank == null) return List.of();
        return effectiveRankPermissions(rankId, rank.permissions).stream().sorted().toList();
    }

    /**
     * Falls back to the raw input when no alias matches, and to the canonical id when no
     * definition exists.
     */
    public static String rankLabel(MinecraftServer server, String rankInput) {
        String rankId = normalizeRank(rankInput);
        if (rankId.isBlank()) return rankInput;
        RankEntry rank = load(server).ranks.get(rankId);
        return rank == null ? rankId : rank.displayName;
    }

    /**
     * Colors the name with the highest-priority rank's color, falling back to class_124.field_1068
     * when the player has no rank or the stored color does not parse.
     */
    public static class_5250 displayName(class_3222 player) {
        Optional<RankEntry> optionalRank = bestRank(player);
        if (optionalRank.isEmpty()) {
            return RpText.readable(player.method_5477().getString(), class_124.field_1068);
        }
        RankEntry rank = optionalRank.get();
        class_124 color = parseColor(rank.color).orElse(class_124.field_1068);
        return RpText.readable(player.method_5477().getString(), color);
    }

    /**
     * The ping suffix is left out when ping returns -1.
     */
    public static class_5250 tabName(class_3222 player) {
        class_5250 text = displayName(player);
        int ping = ping(player);
        if (ping >= 0) {
            text.method_10852(RpText.readable(" (" + ping + " ms)", class_124.field_1080));
        }
        return text;
    }

    public static class_5250 teamPrefix(class_3222 player) {
        // The rank color is carried by the team (see teamColor); the prefix stays empty.
        return class_2561.method_43473();
    }

    /**
     * Same fallback as displayName, so the team color and the chat name color agree.
     */
    public static class_124 teamColor(class_3222 player) {
        return bestRank(player)
            .flatMap(rank -> parseColor(rank.color))
            .orElse(class_124.field_1068);
    }

    public static class_5250 hrpLine(class_3222 player, String message) {
        return RpText.readable("(HRP) ", class_124.field_1080)
            .method_10852(displayName(player))
            .method_10852(RpText.readable(" >> " + message, class_124.field_1080));
    }

    public static class_5250 joinLine(class_3222 player) {
        return RpText.readable("[+] ", class_124.field_1060).method_10852(displayName(player));
    }

    public static class_5250 leaveLine(class_3222 player) {
        return RpText.readable("[-] ", class_124.field_1061).method_10852(displayName(player));
    }

    /**
     * The ban is keyed by the normalized name and replaces any earlier ban under that key.
     * expiresAt is an absolute epoch-millisecond time, and negative values are clamped to 0, which
     * means permanent. A UUID is recorded only when the player is online; a blank name returns
     * without saving.
     */
    public static void ban(MinecraftServer server, String playerName, String actor, String reason, long expiresAt) {
        AdminData data = load(server);
        class_3222 online = findOnline(server, playerName);
        String displayName = online == null ? playerName.trim() : online.method_5477().getString();
        String key = normalize(displayName);
        if (key.isBlank()) return;

        BanEntry ban = new BanEntry();
        ban.displayName = displayName;
        ban.actor = actor;
        ban.reason = cleanReason(reason);
        ban.createdAt = System.currentTimeMillis();
        ban.expiresAt = Math.max(0L, expiresAt);
        if (online != null) ban.uuid = online.method_5667().toString();
        data.bans.put(key, ban);
        save(server, data);
    }

    /**
     * Looks up only the name key, so the name must match the one the ban was stored under.
     */
    public static boolean unban(MinecraftServer server, String playerName) {
        AdminData data = load(server);
        boolean removed = data.bans.remove(normalize(playerName)) != null;
        if (removed) save(server, data);
        return removed;
    }

    /**
     * Looks up the current name key first, then any ban carrying this UUID, so a ban follows a
     * renamed player once a UUID was recorded. load already prunes bans expired at read time, so
     * this branch only catches one expiring in between; removing it still saves the file.
     */
    public static Optional<BanEntry> activeBan(MinecraftServer server, class_3222 player) {
        AdminData data = load(server);
        String key = normalize(player.method_5477().getString());
        BanEntry ban = data.bans.get(key);
        if (ban == null && player.method_5667() != null) {
            String uuid = player.method_5667().toString();
            ban = data.bans.values().stream().filter(entry -> uuid.equals(entry.uuid)).findFirst().orElse(null);
        }
        if (ban == null) return Optional.empty();
        if (ban.isExpired()) {
            BanEntry expiredBan = ban;
            data.bans.entrySet().removeIf(entry -> entry.getValue() == expiredBan);
            save(server, data);
            return Optional.empty();
        }
        return Optional.of(ban);
    }

    /**
     * A permanent ban shows "Définitif"; otherwise the expiry is printed with Instant's ISO-8601
     * form in UTC. The reason is cleaned again in case the stored value is blank.
     */
    public static class_2561 banMessage(BanEntry ban) {
        String duration = ban.expiresAt <= 0L
            ? "Définitif"
            : "Jusqu'à " + Instant.ofEpochMilli(ban.expiresAt);
        return RpText.readable("Vous êtes banni d'Renrenix.\n")
            .method_10852(RpText.readable("Durée : " + duration + "\n"))
            .method_10852(RpText.readable("Raison : " + cleanReason(ban.reason)));
    }

    /**
     * Strips one unit suffix (s, m, h, or j/d for days); a bare number counts as seconds. For
     * example "2h" gives 2 × 3_600_000 = 7_200_000 and "90" gives 90_000. Blank, zero, negative or
     * non-integer input such as "1.5h" or "10min" returns -1.
     */
    public static long parseDurationMillis(String input) {
        if (input == null || input.isBlank()) return -1L;
        String clean = input.trim().toLowerCase(Locale.ROOT);
        long multiplier = 1000L;
        if (clean.endsWith("s")) {
            clean = clean.substring(0, clean.length() - 1);
            multiplier = 1000L;
        } else if (clean.endsWith("m")) {
            clean = clean.substring(0, clean.length() - 1);
            multiplier = 60_000L;
        } else if (clean.endsWith("h")) {
            clean = clean.substring(0, clean.length() - 1);
            multiplier = 3_600_000L;
        } else if (clean.endsWith("j") || clean.endsWith("d")) {
            clean = clean.substring(0, clean.length() - 1);
            multiplier = 86_400_000L;
        }
        try {
            long amount = Long.parseLong(clean);
            return amount <= 0L ? -1L : amount * multiplier;
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }

    /**
     * Shows the two largest units and rounds down to whole seconds with a floor of one. For
     * example 90_061_000 ms is 90061 s, which gives 1 day and (3661 / 3600) = 1 hour, so "1j 1h".
     * An input of 500 ms prints "1s".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(1L, millis / 1000L);
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (days > 0L) return days + "j " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        if (minutes > 0L) return minutes + "m";
        return seconds + "s";
    }

    /**
     * Picks the rank with the highest priority; assigned ids without a definition are skipped.
     */
    private static Optional<RankEntry> bestRank(class_3222 player) {
        AdminData data = load(player.method_5682());
        UserEntry user = user(data, player);
        if (user == null || user.ranks.isEmpty()) return Optional.empty();
        return user.ranks.stream()
            .map(data.ranks::get)
            .filter(Objects::nonNull)
            .max(Comparator.comparingInt(rank -> rank.priority));
    }

    /**
     * A UUID match refreshes the display name in memory only. A name-only match binds the UUID and
     * saves at once; if that save fails, both fields are reverted and null is returned. A player
     * is therefore treated as holding those ranks only once the binding is on disk.
     */
    private static UserEntry user(AdminData data, class_3222 player) {
        String key = normalize(player.method_5477().getString());
        String uuid = player.method_5667().toString();
        for (UserEntry entry : data.users.values()) {
            if (uuid.equalsIgnoreCase(entry.uuid)) {
                entry.displayName = player.method_5477().getString();
                return entry;
            }
        }

        UserEntry byName = data.users.get(key);
        if (byName != null && (byName.uuid == null || byName.uuid.isBlank())) {
            String previousDisplayName = byName.displayName;
            byName.displayName = player.method_5477().getString();
            byName.uuid = uuid;
            if (save(player.method_5682(), data)) return byName;
            byName.displayName = previousDisplayName;
            byName.uuid = "";
        }
        return null;
    }

    /**
     * Every call rereads the file, passing a default factory and the normalize hook to
     * SafeJsonStorage. When normalize flagged a migration, the repaired data is saved immediately,
     * and the flag is cleared only if that save succeeded.
     */
    private static AdminData load(MinecraftServer server) {
        AdminData data = SafeJsonStorage.load(
            getFile(server),
            GSON,
            AdminData.class,
            AdminData::new,
            AdminData::normalize,
            "admin-ranks.json"
        );
        if (data.permissionMigrationPending && save(server, data)) {
            data.permissionMigrationPending = false;
        }
        return data;
    }

    /**
     * Returns SafeJsonStorage's success flag; user(data, player) relies on it to decide whether a
     * UUID binding sticks.
     */
    private static boolean save(MinecraftServer server, AdminData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "admin-ranks.json");
    }

    /**
     * The file lives under server.method_27050(class_5218.field_24188), in a fixed subfolder.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("admin-ranks.json");
    }

    private static String normalizedOnlineName(MinecraftServer server, String playerName) {
        class_3222 online = findOnline(server, playerName);
        return normalize(online == null ? playerName : online.method_5477().getString());
    }

    /**
     * Compares trimmed, lowercased names for exact equality over
     * server.method_3760().method_14571(), so partial names never match.
     */
    private static class_3222 findOnline(MinecraftServer server, String playerName) {
        String clean = normalize(playerName);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (normalize(player.method_5477().getString()).equals(clean)) return player;
        }
        return null;
    }

    /**
     * Accepts only values passing method_543, the same set as COLOR_IDS, compared after trimming
     * and lowercasing.
     */
    private static Optional<class_124> parseColor(String input) {
        if (input == null) return Optional.empty();
        String clean = input.trim().toLowerCase(Locale.ROOT);
        for (class_124 formatting : class_124.values()) {
            if (formatting.method_543() && formatting.method_537().equals(clean)) return Optional.of(formatting);
        }
        return Optional.empty();
    }

    /**
     * Tries a public getLatency method on field_13987 first, then a public latency field on the
     * player. getMethod and getField see only public members, and -1 comes back when neither
     * yields an Integer.
     */
    private static int ping(class_3222 player) {
        try {
            Method method = player.field_13987.getClass().getMethod("getLatency");
            Object value = method.invoke(player.field_13987);
            if (value instanceof Integer latency) return latency;
        } catch (ReflectiveOperationException ignored) {}

        try {
            Field field = player.getClass().getField("latency");
            Object value = field.get(player);
            return value instanceof Integer latency ? latency : -1;
        } catch (ReflectiveOperationException ignored) {}
        return -1;
    }

    /**
     * Blank reasons get a default text; others are trimmed and cut to 180 characters.
     */
    private static String cleanReason(String reason) {
        if (reason == null || reason.isBlank()) return "Aucune raison indiquée.";
        String clean = reason.trim();
        return clean.length() > 180 ? clean.substring(0, 180) : clean;
    }

    /**
     * Null becomes the empty string, so callers can test keys with isBlank.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Root object of the JSON file. A file without schemaVersion reads as 0, which triggers the
     * one-time guard migration in normalize.
     */
    private static class AdminData {
        private static final int CURRENT_SCHEMA_VERSION = 1;
        private int schemaVersion;
        private Map<String, RankEntry> ranks = new LinkedHashMap<>();
        /**
         * Keyed by normalized name, or by a "#"-suffixed name when promote had to avoid a
         * collision.
         */
        private Map<String, UserEntry> users = new HashMap<>();
        // Keyed by the lowercase player name so offline players can be banned.
        private Map<String, BanEntry> bans = new HashMap<>();
        /**
         * Transient, so Gson never writes this flag to the file.
         */
        private transient boolean permissionMigrationPending;

        /**
         * Null maps are replaced first, then the defaults are merged before any pruning, and the
         * schema version is raised only at the end. That order lets migrateGuardPermissions still
         * see the old version.
         */
        private void normalize() {
            if (ranks == null) ranks = new LinkedHashMap<>();
            if (users == null) users = new HashMap<>();
            if (bans == null) bans = new HashMap<>();
            // merge inserts a missing default rank whole; for an existing rank it keeps
            // customizations and fills only the absent fields. defaults() builds fresh objects on
            // each call, so inserted defaults are never shared between loads.
            defaults().forEach((id, defaultRank) -> ranks.merge(id, defaultRank, (current, fallback) -> {
                current.id = id;
                if (current.displayName == null || current.displayName.isBlank()) {
                    current.displayName = fallback.displayName;
                }
                if (current.prefix == null) {
                    current.prefix = fallback.prefix;
                }
                if (current.color == null || current.color.isBlank()) {
                    current.color = fallback.color;
                }
                if (current.permissions == null) current.permissions = new ArrayList<>(fallback.permissions);
                // Keeping the list from before the migration lets a changed result mark the file
                // for rewriting.
                List<String> beforeGuardMigration = current.permissions;
                current.permissions = migrateGuardPermissions(current.permissions, fallback.permissions, schemaVersion);
                permissionMigrationPending |= !current.permissions.equals(beforeGuardMigration);
                // Computed before effectiveRankPermissions adds the modes, since after that call a
                // missing mode could no longer be seen.
                boolean missesBuiltInGameMasterMode = RANK_GAMEMASTER.equals(id)
                    && !current.permissions.containsAll(GAME_MASTER_MODE_PERMISSIONS);
                current.permissions = effectiveRankPermissions(id, current.permissions);
                permissionMigrationPending |= missesBuiltInGameMasterMode;
                // A priority of 0 or less is replaced by the default one; for membre that default
                // is itself 0.
                current.priority = current.priority <= 0 ? fallback.priority : current.priority;
                return current;
            }));
            // Only known Renrenix rank ids are kept.
            ranks.entrySet().removeIf(entry -> !RANK_IDS.contains(entry.getKey()));
            users.entrySet().removeIf(entry -> entry.getKey() == null || entry.getKey().isBlank());
            // A null user becomes an empty entry, which the next step removes because it has no
            // ranks.
            users.replaceAll((key, user) -> {
                if (user == null) user = new UserEntry();
                user.normalize();
                return user;
            });
            // Users left with no valid ranks are dropped, so the file never keeps empty entries.
            users.entrySet().removeIf(entry -> entry.getValue().ranks.isEmpty());
            // Expired bans are pruned on every load, though they stay in the file until something
            // triggers a save.
            bans.entrySet().removeIf(entry -> entry.getKey() == null
                || entry.getKey().isBlank()
                || entry.getValue() == null
                || entry.getValue().isExpired());

            if (schemaVersion < 1) {
                schemaVersion = CURRENT_SCHEMA_VERSION;
                // The migrated data is written back by load().
                permissionMigrationPending = true;
            }
        }
    }

    /**
     * Builds a fresh map on each call, with priorities descending from admin (100) to membre (0).
     * Only admin receives every permission id, and vip and membre get none.
     */
    private static Map<String, RankEntry> defaults() {
        Map<String, RankEntry> ranks = new LinkedHashMap<>();
        ranks.put(RANK_ADMIN, rank(RANK_ADMIN, "Admin", "", class_124.field_1076, 100, PERMISSION_IDS));
        ranks.put(RANK_RESPONSABLE, rank(RANK_RESPONSABLE, "Responsable", "", class_124.field_1064, 90, List.of(
            PERM_PERMS_VIEW, PERM_BAN, PERM_TEMPBAN, PERM_KICK, PERM_TP, PERM_REVIVE, PERM_HEAL, PERM_FEED, PERM_TOP,
            PERM_GM0, PERM_GM2, PERM_GM3,
            PERM_WALKSPEED, PERM_FLYSPEED, PERM_GUARD_VIEW, PERM_GUARD_ALERTS, PERM_GUARD_MANAGE
        )));
        ranks.put(RANK_MODERATOR, rank(RANK_MODERATOR, "Modérateur", "", class_124.field_1061, 80, List.of(
            PERM_PERMS_VIEW, PERM_BAN, PERM_TEMPBAN, PERM_KICK, PERM_TP, PERM_REVIVE, PERM_HEAL, PERM_FEED, PERM_TOP,
            PERM_GM3, PERM_WALKSPEED, PERM_FLYSPEED, PERM_GUARD_VIEW, PERM_GUARD_ALERTS
        )));
        ranks.put(RANK_RESPONSABLE_CONSTRUCTION, rank(
            RANK_RESPONSABLE_CONSTRUCTION,
            "Responsable Construction",
            "",
            class_124.field_1062,
            75,
            List.of(PERM_PERMS_VIEW, PERM_TP, PERM_TOP, PERM_GM1, PERM_GM0, PERM_GM2, PERM_GM3, PERM_MAP_BUILD, PERM_WALKSPEED, PERM_FLYSPEED)
        ));
        ranks.put(RANK_BUILDER, rank(RANK_BUILDER, "Constructeur", "", class_124.field_1075, 70, List.of(
            PERM_PERMS_VIEW, PERM_TP, PERM_TOP, PERM_GM1, PERM_GM0, PERM_GM2, PERM_GM3, PERM_MAP_BUILD, PERM_WALKSPEED, PERM_FLYSPEED
        )));
        ranks.put(RANK_GAMEMASTER, rank(RANK_GAMEMASTER, "Game Master", "", class_124.field_1065, 60, List.of(
            PERM_PERMS_VIEW, PERM_TP, PERM_REVIVE, PERM_HEAL, PERM_FEED, PERM_TOP, PERM_GM1, PERM_GM0, PERM_GM3,
            PERM_WALKSPEED, PERM_FLYSPEED, PERM_GUARD_VIEW, PERM_GUARD_ALERTS
        )));
        ranks.put(RANK_MODERATOR_TEST, rank(RANK_MODERATOR_TEST, "Modérateur Test", "", class_124.field_1078, 50, List.of(
            PERM_PERMS_VIEW, PERM_KICK, PERM_TP, PERM_REVIVE, PERM_HEAL, PERM_FEED, PERM_TOP, PERM_GM3,
            PERM_WALKSPEED, PERM_FLYSPEED, PERM_GUARD_VIEW, PERM_GUARD_ALERTS
        )));
        ranks.put(RANK_VIP, rank(RANK_VIP, "VIP", "", class_124.field_1054, 20, List.of()));
        ranks.put(RANK_MEMBER, rank(RANK_MEMBER, "Membre", "", class_124.field_1060, 0, List.of()));
        return ranks;
    }

    /**
     * The permission list is copied into an ArrayList, so the immutable List.of defaults can later
     * be edited and migrated.
     */
    private static RankEntry rank(String id, String displayName, String prefix, class_124 color, int priority, List<String> permissions) {
        RankEntry rank = new RankEntry();
        rank.id = id;
        rank.displayName = displayName;
        rank.prefix = prefix;
        rank.color = color.method_537();
        rank.priority = priority;
        rank.permissions = new ArrayList<>(permissions);
        return rank;
    }

    /**
     * One rank definition as stored in JSON; color holds a method_537 name and priority orders
     * ranks for display and staff checks.
     */
    private static class RankEntry {
        private String id = "";
        private String displayName = "";
        private String prefix = "";
        private String color = class_124.field_1068.method_537();
        private int priority = 0;
        private List<String> permissions = new ArrayList<>();
    }

    private static class UserEntry {
        private String displayName = "";
        private String uuid = "";
        private List<String> ranks = new ArrayList<>();

        /**
         * Canonicalizes aliases, drops unknown ids and removes duplicates while keeping order. For
         * example ["Modo", "mod", "x"] becomes [moderateur].
         */
        private void normalize() {
            if (displayName == null) displayName = "";
            if (uuid == null) uuid = "";
            if (ranks == null) ranks = new ArrayList<>();
            ranks.replaceAll(AdminRankManager::normalizeRank);
            ranks.removeIf(rank -> rank == null || rank.isBlank() || !RANK_IDS.contains(rank));
            ranks = new ArrayList<>(ranks.stream().distinct().toList());
        }
    }

    /**
     * Public, because activeBan hands it to callers and banMessage reads it.
     */
    public static class BanEntry {
        public String displayName = "";
        public String uuid = "";
        public String actor = "";
        public String reason = "";
        public long createdAt = 0L;
        // 0 = permanent ban, otherwise the expiry time in epoch milliseconds.
        public long expiresAt = 0L;

        /**
         * Expiry is strict: a timed ban lasts until the current time passes expiresAt, and a value
         * of 0 or less never expires.
         */
        public boolean isExpired() {
            return expiresAt > 0L && System.currentTimeMillis() > expiresAt;
        }

        public boolean isPermanent() {
            return expiresAt <= 0L;
        }
    }
}
