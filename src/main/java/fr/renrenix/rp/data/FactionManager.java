/*
 * Stores guilds as Faction records in one pretty-printed JSON file and exposes static operations
 * to create, query, edit and delete them. Each operation loads the whole FactionData through
 * SafeJsonStorage (with FactionData::normalize passed as the normalizer), works on that object,
 * and writes it back with save when it changes something. Members are identified by player codes
 * clamped to 0–9999. Alliances and rivalries are id lists kept on both guilds, while pending
 * alliance requests are kept only on the guild that receives them. Membership changes and deletion
 * call GuildKeyManager for GUILD access keyed by the guild id as a string, and ManagementNumbers
 * turns stable ids into display numbers and labels.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class FactionManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Lists the same five ranks, in the same order, that normalizeRank can return.
     */
    public static final List<String> RANKS = List.of("Chef", "Sous-Chef", "Officier", "Membre", "Recrue");

    private FactionManager() {
    }

    /**
     * The id comes from FactionData.nextId on the freshly loaded data. The leader is stored as a
     * "Chef" member only when the clamped code is above 0, so leaderCode 0 creates a guild with no
     * members. The name is trimmed, a blank name becomes "Miniguilde", and the result is cut to 64
     * characters.
     */
    public static Faction create(MinecraftServer server, String name, int leaderCode, String leaderName) {
        FactionData data = load(server);
        Faction faction = new Faction();
        faction.id = data.nextId();
        faction.name = clean(name, 64, "Miniguilde");
        faction.leaderCode = cleanCode(leaderCode);
        faction.createdAt = Instant.now().toString();
        if (faction.leaderCode > 0) faction.members.add(new Member(faction.leaderCode, "Chef", leaderName));
        data.factions.add(faction);
        save(server, data);
        return faction;
    }

    public static Faction create(MinecraftServer server, String name, int leaderCode) {
        return create(server, name, leaderCode, "");
    }

    /**
     * find runs before removeIf so the guild is still known when its GUILD access is revoked. The
     * other guilds are cleaned of the deleted id in all three relation lists, and the file is
     * saved only when a guild was actually removed.
     */
    public static boolean delete(MinecraftServer server, int id) {
        FactionData data = load(server);
        Faction deleted = find(data, id);
        boolean removed = data.factions.removeIf(faction -> faction.id == id);
        if (removed) {
            if (deleted != null) GuildKeyManager.revokeAccess(server, GuildKeyManager.AccessType.GUILD, Integer.toString(id), null);
            // Ne garde jamais une relation pointant vers une Guilde supprimée.
            for (Faction faction : data.factions) {
                faction.alliedFactionIds.remove(Integer.valueOf(id));
                faction.rivalFactionIds.remove(Integer.valueOf(id));
                faction.allianceRequests.remove(Integer.valueOf(id));
            }
            save(server, data);
        }
        return removed;
    }

    /**
     * The index is built from the ids in ascending order, because list sorts them.
     */
    public static ManagementNumbers.Index managementNumbers(MinecraftServer server) {
        return ManagementNumbers.index(list(server).stream().map(faction -> faction.id).toList());
    }

    public static int managementNumber(MinecraftServer server, int stableId) {
        return managementNumbers(server).numberOf(stableId);
    }

    public static String managementLabel(MinecraftServer server, int stableId) {
        return managementNumbers(server).label(stableId);
    }

    /**
     * Values of 0 or more are treated as stable ids and returned as they are. Only negative
     * references go through the management index, so -3 is resolved by ManagementNumbers while 3
     * is returned unchanged.
     */
    public static int resolveManagementReference(MinecraftServer server, int reference) {
        return reference >= 0 ? reference : managementNumbers(server).resolve(reference);
    }

    public static List<Faction> list(MinecraftServer server) {
        return load(server).factions.stream()
                .sorted(Comparator.comparingInt(faction -> faction.id))
                .toList();
    }

    public static Faction get(MinecraftServer server, int id) {
        return find(load(server), id);
    }

    /**
     * Ids of 0 or less return null at once. Otherwise the first guild in id order with that
     * propertyId is returned.
     */
    public static Faction findByProperty(MinecraftServer server, int propertyId) {
        int cleanPropertyId = Math.max(0, propertyId);
        if (cleanPropertyId <= 0) return null;
        for (Faction faction : list(server)) if (faction.propertyId == cleanPropertyId) return faction;
        return null;
    }

    /**
     * Input that parses as an integer is used only as an id, and its lookup result is returned
     * even when it is null. For example, "12" never reaches the name checks, so a guild named "12"
     * cannot be found by name. Otherwise a single case-insensitive exact name match wins. If there
     * is none, or there are several, the only guild whose name starts with the input is returned.
     * Any ambiguity gives null.
     */
    public static Faction findByNameOrId(MinecraftServer server, String input) {
        String clean = input == null ? "" : input.trim();
        if (clean.isBlank()) return null;
        try { return get(server, Integer.parseInt(clean)); } catch (NumberFormatException ignored) { }
        List<Faction> exact = list(server).stream().filter(faction -> faction.name.equalsIgnoreCase(clean)).toList();
        if (exact.size() == 1) return exact.get(0);
        List<Faction> partial = list(server).stream().filter(faction -> faction.name.toLowerCase(Locale.ROOT).startsWith(clean.toLowerCase(Locale.ROOT))).toList();
        return partial.size() == 1 ? partial.get(0) : null;
    }

    /**
     * Gives the names of every other guild, one per line. A null source gives all names.
     */
    public static String diplomacyTargetNames(MinecraftServer server, Faction source) {
        List<String> names = list(server).stream()
                .filter(faction -> source == null || faction.id != source.id)
                .map(faction -> faction.name)
                .toList();
        return String.join("\n", names);
    }

    /**
     * Codes that clamp to 0 return an empty list. For example, -7 returns an empty list, while
     * 12000 is checked as 9999.
     */
    public static List<Faction> memberships(MinecraftServer server, int code) {
        int cleanCode = cleanCode(code);
        if (cleanCode <= 0) return List.of();
        return list(server).stream().filter(faction -> faction.hasMember(cleanCode)).toList();
    }

    /**
     * A member is added only when the clamped code is above 0 and not already present, but the
     * data is saved and the key step runs in either case. A GUILD key is issued and delivered only
     * when onlineByCode finds a player with that code.
     */
    public static Faction addMember(MinecraftServer server, int id, int code, String rank, String displayName) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        int cleanCode = cleanCode(code);
        if (cleanCode > 0 && faction.member(cleanCode) == null) {
            faction.members.add(new Member(cleanCode, normalizeRank(rank), displayName));
        }
        save(server, data);
        class_3222 player = onlineByCode(server, cleanCode);
        if (player != null) GuildKeyManager.issueAndDeliver(player, GuildKeyManager.AccessType.GUILD, Integer.toString(faction.id), faction.name);
        return faction;
    }

    public static Faction addMember(MinecraftServer server, int id, int code, String rank) {
        return addMember(server, id, code, rank, "");
    }

    /**
     * The leader's code is never removed from members, and its GUILD access is not revoked here.
     * Any other code has its access revoked even when it was not a member. The data is saved
     * either way.
     */
    public static Faction removeMember(MinecraftServer server, int id, int code) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        int cleanCode = cleanCode(code);
        faction.members.removeIf(member -> member.code == cleanCode && member.code != faction.leaderCode);
        save(server, data);
        if (cleanCode != faction.leaderCode) GuildKeyManager.revokeAccessForCode(server, GuildKeyManager.AccessType.GUILD, Integer.toString(faction.id), cleanCode);
        return faction;
    }

    /**
     * An unknown code leaves every member unchanged. An unrecognised rank string becomes "Membre"
     * through normalizeRank.
     */
    public static Faction setMemberRank(MinecraftServer server, int id, int code, String rank) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        Member member = faction.member(cleanCode(code));
        if (member != null) member.rank = normalizeRank(rank);
        save(server, data);
        return faction;
    }

    public static Faction setProperty(MinecraftServer server, int id, int propertyId) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        // Negative property ids are stored as 0, which findByProperty and format treat as having
        // no property.
        faction.propertyId = Math.max(0, propertyId);
        save(server, data);
        return faction;
    }

    /**
     * Scans the list from server.method_3760().method_14571() and compares each entry's
     * RpDataManager player code. Returns the first match, or null.
     */
    private static class_3222 onlineByCode(MinecraftServer server, int code) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (RpDataManager.get(player).getPlayerCode() == code) return player;
        }
        return null;
    }

    public static Faction setReputation(MinecraftServer server, int id, int reputation) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        // Clamped to the range -100 to 100, so 150 is stored as 100 and -300 as -100.
        faction.reputation = Math.max(-100, Math.min(100, reputation));
        save(server, data);
        return faction;
    }

    public static Faction setBankBalance(MinecraftServer server, int id, long balance) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        faction.bankBalance = Math.max(0L, balance);
        save(server, data);
        return faction;
    }

    public static Faction addBankBalance(MinecraftServer server, int id, long amount) {
        FactionData data = load(server);
        Faction faction = find(data, id);
        if (faction == null) return null;
        // Negative amounts count as 0, so this can only add. If the sum overflows to a negative
        // long, the stored balance becomes 0.
        faction.bankBalance = Math.max(0L, faction.bankBalance + Math.max(0L, amount));
        save(server, data);
        return faction;
    }

    /**
     * Requests are stored on the receiver. If A (id 1) asks B (id 2), 1 is added to B's
     * allianceRequests. If B later asks A, A already holds 2 in its allianceRequests, so the
     * second request becomes an alliance at once. A rivalry has to be cleared with setNeutral
     * before a request is accepted here.
     */
    public static DiplomacyResult requestAlliance(MinecraftServer server, int sourceId, int targetId) {
        FactionData data = load(server);
        Faction source = find(data, sourceId);
        Faction target = find(data, targetId);
        if (source == null || target == null) return DiplomacyResult.error("Guilde introuvable.");
        if (source.id == target.id) return DiplomacyResult.error("Une Guilde ne peut pas traiter avec elle-même.");
        if (source.hasAlliance(target.id)) return DiplomacyResult.error("Ces Guildes sont déjà alliées.");
        if (source.hasRivalry(target.id)) return DiplomacyResult.error("Ces Guildes sont en rivalité. Passez d'abord la relation en neutre.");
        if (source.hasAllianceRequest(target.id)) {
            makeAlliance(source, target);
            save(server, data);
            return DiplomacyResult.success(source, target, "Alliance acceptée entre " + source.name + " et " + target.name + ".");
        }
        addUnique(target.allianceRequests, source.id);
        save(server, data);
        return DiplomacyResult.success(source, target, "Demande d'alliance envoyée de " + source.name + " vers " + target.name + ".");
    }

    /**
     * Succeeds only if the source guild holds a pending request from the requester.
     */
    public static DiplomacyResult acceptAlliance(MinecraftServer server, int sourceId, int requesterId) {
        FactionData data = load(server);
        Faction source = find(data, sourceId);
        Faction requester = find(data, requesterId);
        if (source == null || requester == null) return DiplomacyResult.error("Guilde introuvable.");
        if (source.id == requester.id) return DiplomacyResult.error("Une Guilde ne peut pas traiter avec elle-même.");
        if (!source.hasAllianceRequest(requester.id)) return DiplomacyResult.error("Aucune demande d'alliance reçue de cette Guilde.");
        makeAlliance(source, requester);
        save(server, data);
        return DiplomacyResult.success(source, requester, "Alliance acceptée entre " + source.name + " et " + requester.name + ".");
    }

    /**
     * Works from any state. Alliances and pending requests in both directions are cleared before
     * the rivalry is added to both guilds, so the two guilds never end up both allied and rivals.
     */
    public static DiplomacyResult declareRivalry(MinecraftServer server, int sourceId, int targetId) {
        FactionData data = load(server);
        Faction source = find(data, sourceId);
        Faction target = find(data, targetId);
        if (source == null || target == null) return DiplomacyResult.error("Guilde introuvable.");
        if (source.id == target.id) return DiplomacyResult.error("Une Guilde ne peut pas entrer en rivalité avec elle-même.");
        source.alliedFactionIds.remove(Integer.valueOf(target.id));
        target.alliedFactionIds.remove(Integer.valueOf(source.id));
        source.allianceRequests.remove(Integer.valueOf(target.id));
        target.allianceRequests.remove(Integer.valueOf(source.id));
        addUnique(source.rivalFactionIds, target.id);
        addUnique(target.rivalFactionIds, source.id);
        save(server, data);
        return DiplomacyResult.success(source, target, "Rivalité déclarée entre " + source.name + " et " + target.name + ".");
    }

    /**
     * Clears all three relation lists in both directions, so any pending request is dropped as
     * well.
     */
    public static DiplomacyResult setNeutral(MinecraftServer server, int sourceId, int targetId) {
        FactionData data = load(server);
        Faction source = find(data, sourceId);
        Faction target = find(data, targetId);
        if (source == null || target == null) return DiplomacyResult.error("Guilde introuvable.");
        if (source.id == target.id) return DiplomacyResult.error("Une Guilde ne peut pas traiter avec elle-même.");
        source.alliedFactionIds.remove(Integer.valueOf(target.id));
        target.alliedFactionIds.remove(Integer.valueOf(source.id));
        source.rivalFactionIds.remove(Integer.valueOf(target.id));
        target.rivalFactionIds.remove(Integer.valueOf(source.id));
        source.allianceRequests.remove(Integer.valueOf(target.id));
        target.allianceRequests.remove(Integer.valueOf(source.id));
        save(server, data);
        return DiplomacyResult.success(source, target, "Relation neutre entre " + source.name + " et " + target.name + ".");
    }

    /**
     * Returns a new mutable list. A null faction gives an empty list.
     */
    public static List<class_3222> onlineMembers(MinecraftServer server, Faction faction) {
        List<class_3222> players = new ArrayList<>();
        if (faction == null) return players;
        for (class_3222 player : server.method_3760().method_14571()) {
            int code = RpDataManager.get(player).getPlayerCode();
            if (faction.hasMember(code)) players.add(player);
        }
        return players;
    }

    public static String diplomacyText(MinecraftServer server, Faction faction) {
        if (faction == null) return "Aucune Guilde";
        FactionData data = load(server);
        String allies = relationNames(data, faction.alliedFactionIds);
        String rivals = relationNames(data, faction.rivalFactionIds);
        String requests = relationNames(data, faction.allianceRequests);
        return "Alliés : " + allies + " | Rivalités : " + rivals + " | Demandes : " + requests;
    }

    /**
     * Clears rivalry and requests in both directions before adding the alliance to both sides.
     * This keeps each guild's alliance list symmetric and free of a pending request for the same
     * guild.
     */
    private static void makeAlliance(Faction first, Faction second) {
        first.rivalFactionIds.remove(Integer.valueOf(second.id));
        second.rivalFactionIds.remove(Integer.valueOf(first.id));
        first.allianceRequests.remove(Integer.valueOf(second.id));
        second.allianceRequests.remove(Integer.valueOf(first.id));
        addUnique(first.alliedFactionIds, second.id);
        addUnique(second.alliedFactionIds, first.id);
    }

    /**
     * Ignores ids of 0 or less and ids that are already present.
     */
    private static void addUnique(List<Integer> values, int value) {
        if (value > 0 && !values.contains(value)) values.add(value);
    }

    /**
     * Ids of guilds that no longer exist are skipped. If none remain, the result is "Aucune", just
     * as for an empty list. Each label comes from a management index over all current guild ids,
     * rebuilt for every relation.
     */
    private static String relationNames(FactionData data, List<Integer> ids) {
        if (ids == null || ids.isEmpty()) return "Aucune";
        List<String> names = new ArrayList<>();
        for (Integer id : ids) {
            Faction relation = id == null ? null : find(data, id);
            if (relation != null) names.add(ManagementNumbers.index(data.factions.stream().map(faction -> faction.id).toList()).label(relation.id) + " " + relation.name);
        }
        return names.isEmpty() ? "Aucune" : String.join(", ", names);
    }

    /**
     * Drops nulls, ids of 0 or less, the guild's own id and duplicates, keeping the first
     * occurrence. For example, [3, 3, 0, 5] with selfId 5 gives [3].
     */
    private static List<Integer> cleanRelationList(List<Integer> values, int selfId) {
        List<Integer> clean = new ArrayList<>();
        if (values == null) return clean;
        for (Integer value : values) {
            if (value == null || value <= 0 || value == selfId || clean.contains(value)) continue;
            clean.add(value);
        }
        return clean;
    }

    private static Faction find(FactionData data, int id) {
        for (Faction faction : data.factions) if (faction.id == id) return faction;
        return null;
    }

    /**
     * A null server returns false. A code that clamps to 0 returns true, since there is nothing to
     * reset. Each guild that references the code is snapshotted before its leader code is set to 0
     * and its member entries are removed. When nothing was referenced, nothing is saved. If save
     * fails, the snapshots put the old leader codes and member lists back on the same Faction
     * objects, SafeJsonStorage.invalidate is called for the file, and the method returns false.
     */
    public static boolean resetPlayerReferences(MinecraftServer server, int playerCode) {
        if (server == null) return false;
        int code = cleanCode(playerCode);
        if (code <= 0) return true;
        FactionData data = load(server);
        List<FactionResetSnapshot> snapshots = new ArrayList<>();
        for (Faction faction : data.factions) {
            boolean referenced = faction.leaderCode == code
                    || faction.members.stream().anyMatch(member -> member.code == code);
            if (!referenced) continue;
            snapshots.add(FactionResetSnapshot.capture(faction));
            if (faction.leaderCode == code) faction.leaderCode = 0;
            faction.members.removeIf(member -> member.code == code);
        }
        if (snapshots.isEmpty()) return true;
        if (save(server, data)) return true;
        snapshots.forEach(FactionResetSnapshot::restore);
        SafeJsonStorage.invalidate(getFile(server));
        return false;
    }

    /**
     * Keeps the faction's original leaderCode and a copy of its member list, so that restore can
     * undo the changes made by resetPlayerReferences.
     */
    private record FactionResetSnapshot(Faction faction, int leaderCode, List<Member> members) {
        private static FactionResetSnapshot capture(Faction faction) {
            return new FactionResetSnapshot(faction, faction.leaderCode, new ArrayList<>(faction.members));
        }

        private void restore() {
            faction.leaderCode = leaderCode;
            faction.members.clear();
            faction.members.addAll(members);
        }
    }

    private static FactionData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, FactionData.class, FactionData::new,
                FactionData::normalize, "factions.json");
    }

    private static boolean save(MinecraftServer server, FactionData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "factions.json");
    }

    private static Path getFile(MinecraftServer server) {
        // The file sits under a "renrenix-rp" directory below the path from
        // server.method_27050(class_5218.field_24188).
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("factions.json");
    }

    /**
     * Clamps to 0–9999, so -5 becomes 0 and 12345 becomes 9999. A code of 0 is treated throughout
     * as having no player.
     */
    private static int cleanCode(int code) {
        return Math.max(0, Math.min(9999, code));
    }

    /**
     * Trims the value, replaces a null or blank value with the fallback, then keeps at most
     * maxLength characters. For example, "  Nord  " becomes "Nord", and a 70-character name keeps
     * its first 64.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Lower-cases the rank and turns underscores and spaces into hyphens before matching. So "
     * Sous_Chef " and "sous chef" both give "Sous-Chef". Anything unrecognised, including null,
     * gives "Membre".
     */
    public static String normalizeRank(String rank) {
        String clean = rank == null ? "" : rank.trim();
        String normalized = clean.toLowerCase(Locale.ROOT).replace("_", "-").replace(" ", "-");
        return switch (normalized) {
            case "chef" -> "Chef";
            case "sous-chef", "souschef" -> "Sous-Chef";
            case "officier" -> "Officier";
            case "recrue" -> "Recrue";
            default -> "Membre";
        };
    }

    /**
     * The root object that is serialised to factions.json. nextFactionId is a long counter that is
     * turned into an int id only through ManagementNumbers.checkedStableId.
     */
    private static class FactionData {
        private List<Faction> factions = new ArrayList<>();
        private long nextFactionId = 1L;

        /** Réserve une identité stable. */
        private int nextId() {
            // Passes the counter and the highest existing id (0 when the list is empty) to
            // ManagementNumbers.nextStableId. The counter is incremented after the id is taken, so
            // the next call starts one past it.
            this.nextFactionId = ManagementNumbers.nextStableId(
                    this.nextFactionId, this.factions.stream().mapToInt(faction -> faction.id).max().orElse(0));
            int id = ManagementNumbers.checkedStableId(this.nextFactionId);
            this.nextFactionId++;
            return id;
        }

        /**
         * Normalises every guild and recomputes the counter from the loaded ids.
         */
        private void normalize() {
            if (factions == null) factions = new ArrayList<>();
            for (Faction faction : factions) faction.normalize();
            this.nextFactionId = ManagementNumbers.nextStableId(
                    this.nextFactionId, this.factions.stream().mapToInt(faction -> faction.id).max().orElse(0));
        }
    }

    public static class Faction {
        public int id;
        public String name = "Miniguilde";
        public int leaderCode = 0;
        public int reputation = 0;
        public int propertyId = 0;
        public long bankBalance = 0L;
        public List<Member> members = new ArrayList<>();
        public List<Integer> alliedFactionIds = new ArrayList<>();
        public List<Integer> rivalFactionIds = new ArrayList<>();
        public List<Integer> allianceRequests = new ArrayList<>();
        public String createdAt = "";

        /**
         * Member codes are checked before members are normalised, so entries whose code clamps to
         * 0 are dropped, while codes above 9999 are kept as 9999. A missing leader is added back
         * as "Chef". The relation lists are cleaned first. Then rivalry wins over alliance, and
         * requests that are already allied or rival are removed, in that order.
         */
        private void normalize() {
            name = FactionManager.clean(name, 64, "Miniguilde");
            leaderCode = FactionManager.cleanCode(leaderCode);
            reputation = Math.max(-100, Math.min(100, reputation));
            propertyId = Math.max(0, propertyId);
            bankBalance = Math.max(0L, bankBalance);
            if (members == null) members = new ArrayList<>();
            members.removeIf(member -> member == null || FactionManager.cleanCode(member.code) <= 0);
            for (Member member : members) member.normalize();
            if (leaderCode > 0 && member(leaderCode) == null) members.add(new Member(leaderCode, "Chef", ""));
            if (createdAt == null) createdAt = "";
            alliedFactionIds = FactionManager.cleanRelationList(alliedFactionIds, id);
            rivalFactionIds = FactionManager.cleanRelationList(rivalFactionIds, id);
            allianceRequests = FactionManager.cleanRelationList(allianceRequests, id);
            alliedFactionIds.removeIf(rivalFactionIds::contains);
            allianceRequests.removeIf(alliedFactionIds::contains);
            allianceRequests.removeIf(rivalFactionIds::contains);
        }

        public Member member(int code) {
            for (Member member : members) if (member.code == code) return member;
            return null;
        }

        public boolean hasMember(int code) {
            return member(code) != null;
        }

        public boolean hasAlliance(int factionId) {
            return alliedFactionIds.contains(factionId);
        }

        public boolean hasRivalry(int factionId) {
            return rivalFactionIds.contains(factionId);
        }

        public boolean hasAllianceRequest(int factionId) {
            return allianceRequests.contains(factionId);
        }

        public String format(MinecraftServer server) {
            // The lookahead makes "#1" match only when a non-digit or the end follows. This way
            // guild 1 does not rewrite the start of "#12". The property text is replaced only when
            // propertyId is above 0, since format adds it only then.
            String text = format().replaceFirst("^#" + id + "(?=\\D|$)", FactionManager.managementLabel(server, id));
            return propertyId > 0 ? text.replace("Propriété #" + propertyId,
                    "Propriété " + PropertyManager.managementLabel(server, propertyId)) : text;
        }

        /**
         * Leader codes are zero-padded to four digits, so 42 prints as "0042". Alliance, rivalry
         * and member entries are shown as counts.
         */
        public String format() {
            return "#" + id + " - " + name + " - Chef " + String.format(Locale.ROOT, "%04d", leaderCode)
                    + " - Réputation " + reputation
                    + " - Banque " + MoneyManager.describeValueAsCoins(bankBalance) + (propertyId > 0 ? " - Propriété #" + propertyId : "") + " - Alliés " + alliedFactionIds.size()
                    + " - Rivalités " + rivalFactionIds.size()
                    + " - Membres " + members.size();
        }

        /**
         * Each entry reads "name - (0042) - rank", joined with ", ". A null or blank display name
         * is shown as "Nom RP inconnu".
         */
        public String membersText() {
            if (members.isEmpty()) return "Aucun membre";
            List<String> lines = new ArrayList<>();
            for (Member member : members) {
                String name = member.displayName == null || member.displayName.isBlank() ? "Nom RP inconnu" : member.displayName;
                lines.add(name + " - (" + String.format(Locale.ROOT, "%04d", member.code)
                        + ") - " + member.rank);
            }
            return String.join(", ", lines);
        }
    }

    /**
     * Error results carry null source and target. A null message is stored as an empty string.
     */
    public static class DiplomacyResult {
        public final boolean success;
        public final String message;
        public final Faction source;
        public final Faction target;

        private DiplomacyResult(boolean success, String message, Faction source, Faction target) {
            this.success = success;
            this.message = Objects.requireNonNullElse(message, "");
            this.source = source;
            this.target = target;
        }

        public static DiplomacyResult success(Faction source, Faction target, String message) {
            return new DiplomacyResult(true, message, source, target);
        }

        public static DiplomacyResult error(String message) {
            return new DiplomacyResult(false, message, null, null);
        }
    }

    public static class Member {
        public int code = 0;
        public String rank = "Membre";
        public String displayName = "";

        public Member() {
        }

        /**
         * Every constructor with arguments clamps the code and normalises the rank, and the
         * three-argument constructor also trims the display name and limits it to 64 characters.
         */
        public Member(int code, String rank) {
            this.code = FactionManager.cleanCode(code);
            this.rank = FactionManager.normalizeRank(rank);
        }

        public Member(int code, String rank, String displayName) {
            this.code = FactionManager.cleanCode(code);
            this.rank = FactionManager.normalizeRank(rank);
            this.displayName = FactionManager.clean(displayName, 64, "");
        }

        /**
         * Applies the same clamping and rank and name rules as the constructors, so member data
         * loaded from the file ends up in the same form.
         */
        private void normalize() {
            code = FactionManager.cleanCode(code);
            rank = FactionManager.normalizeRank(rank);
            displayName = FactionManager.clean(displayName, 64, "");
        }
    }
}
