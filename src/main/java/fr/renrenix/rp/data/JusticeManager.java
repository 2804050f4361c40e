/*
 * Keeps the justice state of a server in one JSON store: criminal records keyed by each player's
 * UUID string, plus a list of jail zones that are cuboids of blocks grouped by prison and cell
 * name. Each public operation loads the whole store, changes one record or zone, and writes the
 * store back, so no state is held between calls. Record changes go through recordFor, which
 * creates the entry if missing and refreshes the player's code and display name from the profile
 * data. Jail sentences store an expiry time and a zone id, and tickJails, called repeatedly, uses
 * them to keep jailed online players inside their cell and to release them once the time has
 * passed. Results come back as the mutable CriminalRecord or as small JailResult and BountyPayment
 * outcome objects.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class JusticeManager {
    /**
     * Pretty printing applies to every write of the store, since load and save both pass this
     * instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JusticeManager() {}

    /**
     * Returns true when no record existed, because there is nothing to delete. When the write
     * fails, the removed record is put back into the loaded data, invalidate is called on the
     * store file, and the method returns false.
     */
    public static boolean resetPlayer(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return false;
        JusticeData data = load(server);
        String key = uuid.toString();
        boolean existed = data.records.containsKey(key);
        CriminalRecord previous = data.records.remove(key);
        if (!existed) return true;
        if (save(server, data)) return true;
        data.records.put(key, previous);
        SafeJsonStorage.invalidate(getFile(server));
        return false;
    }

    /**
     * A negative bounty is stored as 0. The coin type is normalized before it is stored and before
     * it is described in the history line, so both use the same value.
     */
    public static CriminalRecord wanted(class_3222 target, String actor, String reason, int bounty, String coinType) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        record.wanted = true;
        record.wantedReason = reason;
        record.wantedBy = actor;
        record.wantedAt = Instant.now().toString();
        record.bounty = Math.max(0, bounty);
        record.bountyCoinType = MoneyManager.normalizeCoinType(coinType);
        record.addHistory(actor + " a déclaré recherché : " + reason + " Prime " + MoneyManager.describeCoins(record.bounty, record.bountyCoinType) + ".");
        save(target.method_5682(), data);
        return record;
    }

    /**
     * Resets every wanted field to the same values a new record starts with, including the coin
     * type "or". Calling it on a record that was never wanted still adds a history entry.
     */
    public static CriminalRecord clearWanted(class_3222 target, String actor) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        record.wanted = false;
        record.wantedReason = "";
        record.wantedBy = "";
        record.wantedAt = "";
        record.bounty = 0;
        record.bountyCoinType = "or";
        record.addHistory(actor + " a retiré l'avis de recherche.");
        save(target.method_5682(), data);
        return record;
    }

    /**
     * Changes only the amount and coin type and leaves the wanted flag as it is. A record with a
     * bounty but no active notice is still returned by listWanted, yet payBounty refuses it until
     * the record is marked wanted.
     */
    public static CriminalRecord bounty(class_3222 target, int amount, String actor, String coinType) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        record.bounty = Math.max(0, amount);
        record.bountyCoinType = MoneyManager.normalizeCoinType(coinType);
        record.addHistory(actor + " a fixé une prime de " + MoneyManager.describeCoins(record.bounty, record.bountyCoinType) + ".");
        save(target.method_5682(), data);
        return record;
    }

    /**
     * Checks run in order: the record must be wanted, the bounty must be positive, and the
     * beneficiary must be able to hold the full amount. The record is cleared only after the
     * payout. Any failure returns an error before anything is saved, so the notice and bounty stay
     * in place.
     */
    public static BountyPayment payBounty(class_3222 wantedTarget, class_3222 beneficiary, String actor) {
        JusticeData data = load(wantedTarget.method_5682());
        CriminalRecord record = recordFor(data, wantedTarget);
        if (!record.wanted) return BountyPayment.error("Ce code n'est pas recherché.");
        if (record.bounty <= 0) return BountyPayment.error("Aucune prime active pour ce code.");
        RpProfile beneficiaryProfile = RpDataManager.get(beneficiary);
        String beneficiaryName = beneficiaryProfile.getDisplayName(beneficiary.method_5477().getString());
        int amount = record.bounty;
        String coinType = MoneyManager.normalizeCoinType(record.bountyCoinType);
        if (!MoneyManager.canReceiveCoins(beneficiary, coinType, amount)) return BountyPayment.error("La bourse du bénéficiaire ne peut pas contenir toute la prime.");
        // An error here means giveCoinsToInventory returned less than the full bounty. The record
        // is left unchanged, and nothing in this method takes back the coins that were already
        // given.
        if (MoneyManager.giveCoinsToInventory(beneficiary, coinType, amount) != amount) return BountyPayment.error("La prime n'a pas pu être versée intégralement.");

        // The reset matches clearWanted, but the history line records the payout, and the amount
        // and coin type were copied earlier, before the bounty was cleared.
        record.wanted = false;
        record.wantedReason = "";
        record.wantedBy = "";
        record.wantedAt = "";
        record.bounty = 0;
        record.bountyCoinType = "or";
        record.addHistory(actor + " a validé la capture. Prime versée à " + beneficiaryName + " : " + MoneyManager.describeCoins(amount, coinType) + ".");
        save(wantedTarget.method_5682(), data);
        return BountyPayment.success(record.playerName, beneficiaryName, amount, coinType);
    }

    public static CriminalRecord fine(class_3222 target, int amount, String actor) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        // A negative amount counts as 0. The same clean amount is added to both the lifetime total
        // and the pending balance.
        int cleanAmount = Math.max(0, amount);
        record.totalFines += cleanAmount;
        record.pendingFines += cleanAmount;
        record.addHistory(actor + " a émis une amende de " + MoneyManager.describeValue(cleanAmount) + ".");
        save(target.method_5682(), data);
        return record;
    }

    /**
     * paidFines always grows by the full clean amount, while pendingFines stops at zero. For
     * example, with 20 pending, paying 50 leaves 0 pending and adds 50 to paidFines.
     */
    public static CriminalRecord payFine(class_3222 target, int amount, String actor) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        int cleanAmount = Math.max(0, amount);
        record.paidFines += cleanAmount;
        record.pendingFines = Math.max(0, record.pendingFines - cleanAmount);
        record.addHistory(actor + " a réglé une amende de " + MoneyManager.describeValue(cleanAmount) + ".");
        save(target.method_5682(), data);
        return record;
    }

    public static CriminalRecord recordIllegalTrade(class_3222 target, String npcName) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        // Only the counter and a history line change here. judicialSignal and publicPriority read
        // this counter, with three or more trades giving "Contrebande".
        record.illegalTrades++;
        record.addHistory("Commerce illégal avec " + cleanName(npcName, "un PNJ suspect") + ".");
        save(target.method_5682(), data);
        return record;
    }

    public static CriminalRecord recordPlayerAssault(class_3222 offender, String victimName) {
        JusticeData data = load(offender.method_5682());
        CriminalRecord record = recordFor(data, offender);
        // As with illegal trades, the count feeds judicialSignal: one or two acts give "Violent",
        // three or more give "Dangereux".
        record.violentActs++;
        record.addHistory("Agression mortelle contre " + cleanName(victimName, "un aventurier") + ".");
        save(offender.method_5682(), data);
        return record;
    }

    public static CriminalRecord trial(class_3222 target, String actor, String accusation) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        record.trials++;
        // The accusation is trimmed, inner whitespace is collapsed, and the text is cut to 64
        // characters. A blank accusation becomes "Audience ouverte".
        record.lastTrial = cleanName(accusation, "Audience ouverte");
        record.addHistory(actor + " a ouvert un procès : " + record.lastTrial + ".");
        save(target.method_5682(), data);
        return record;
    }

    public static CriminalRecord sentence(class_3222 target, String actor, String sentence) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        // Once a sentence is stored, judicialSignal reports "Condamné" whenever the record is not
        // wanted, captured or currently detained. A blank input falls back to a fixed text, so
        // this call always sets a non-blank sentence.
        record.sentence = cleanName(sentence, "Peine non précisée");
        record.addHistory(actor + " a prononcé une peine : " + record.sentence + ".");
        save(target.method_5682(), data);
        return record;
    }

    public static CriminalRecord capture(class_3222 target, String actor, String location) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        record.captured = true;
        record.capturedBy = actor;
        record.capturedAt = Instant.now().toString();
        // Unlike cleanName, cleanLocation only trims the text. It does not collapse whitespace or
        // limit the length.
        record.captureLocation = cleanLocation(location, "lieu non précisé");
        record.addHistory(actor + " a signalé la capture. Lieu : " + record.captureLocation + ".");
        save(target.method_5682(), data);
        return record;
    }

    public static CriminalRecord releaseCapture(class_3222 target, String actor) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        // Clears the capture fields only. The wanted notice and any jail term stay unchanged.
        record.captured = false;
        record.capturedBy = "";
        record.capturedAt = "";
        record.captureLocation = "";
        record.addHistory(actor + " a levé le signalement de capture.");
        save(target.method_5682(), data);
        return record;
    }

    public static CriminalRecord confiscation(class_3222 target, String actor, String objectText) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        record.confiscations++;
        // Only the most recent confiscation text is kept in its own field. Earlier ones remain
        // only in the history, which holds at most 50 entries.
        record.lastConfiscation = cleanName(objectText, "Objet non précisé");
        record.addHistory(actor + " a enregistré une confiscation : " + record.lastConfiscation + ".");
        save(target.method_5682(), data);
        return record;
    }

    /**
     * A zone whose prison and cell names match case-insensitively, with underscores counted as
     * hyphens, is updated in place and keeps its id. Otherwise a new zone gets the next id.
     * Corners may come in any order: start (10,70,5) and end (4,64,9) give a min of (4,64,5) and a
     * max of (10,70,9).
     */
    public static JailZone addJail(class_3218 world, String prisonName, String cellName, class_2338 start, class_2338 end) {
        JusticeData data = load(world.method_8503());
        String cleanPrison = cleanJailName(prisonName, "Prison");
        String cleanCell = cleanJailName(cellName, "Cellule");
        JailZone zone = data.jails.stream()
                .filter(existing -> existing.matches(cleanPrison, cleanCell))
                .findFirst()
                .orElseGet(() -> {
                    JailZone created = new JailZone();
                    created.id = data.nextJailId();
                    data.jails.add(created);
                    return created;
                });
        zone.prisonName = cleanPrison;
        zone.cellName = cleanCell;
        // The dimension id is stored as a string, so getWorld has to look up the world again by
        // that id.
        zone.world = world.method_27983().method_29177().toString();
        zone.minX = Math.min(start.method_10263(), end.method_10263());
        zone.minY = Math.min(start.method_10264(), end.method_10264());
        zone.minZ = Math.min(start.method_10260(), end.method_10260());
        zone.maxX = Math.max(start.method_10263(), end.method_10263());
        zone.maxY = Math.max(start.method_10264(), end.method_10264());
        zone.maxZ = Math.max(start.method_10260(), end.method_10260());
        save(world.method_8503(), data);
        return zone;
    }

    public static JailZone addJail(class_3218 world, class_2338 start, class_2338 end) {
        // The default cell number starts at the current count of all zones plus one, across every
        // prison, and moves up until no cell of that prison already uses the name.
        List<JailZone> jails = listJails(world.method_8503());
        // Example: with three zones stored across all prisons, the first name tried is Cellule-4.
        // If Prison already has a Cellule-4, the next name tried is Cellule-5.
        int number = jails.size() + 1;
        while (true) {
            String candidate = "Cellule-" + number;
            if (jails.stream().noneMatch(jail -> jail.matches("Prison", candidate))) break;
            number++;
        }
        return addJail(world, "Prison", "Cellule-" + number, start, end);
    }

    public static boolean removeJail(MinecraftServer server, int id) {
        JusticeData data = load(server);
        // removeIf drops every zone with this id. The store is written only when something was
        // removed, so a missing id causes no write.
        boolean removed = data.jails.removeIf(jail -> jail.id == id);
        if (removed) save(server, data);
        return removed;
    }

    public static boolean removePrison(MinecraftServer server, String prisonName) {
        JusticeData data = load(server);
        String key = jailKey(prisonName);
        // Both sides go through jailKey, so "Main_Jail" and "main-jail" name the same prison, and
        // every cell of that prison is removed.
        boolean removed = data.jails.removeIf(jail -> jailKey(jail.prisonName).equals(key));
        if (removed) save(server, data);
        return removed;
    }

    public static boolean removeCell(MinecraftServer server, String prisonName, String cellName) {
        JusticeData data = load(server);
        // matches applies the same normalization to both names, so removing "Prison"/"Cellule_2"
        // also removes a zone named "prison"/"cellule-2".
        boolean removed = data.jails.removeIf(jail -> jail.matches(prisonName, cellName));
        if (removed) save(server, data);
        return removed;
    }

    public static List<String> listPrisonNames(MinecraftServer server) {
        // distinct compares exact strings, so prison names that differ only in letter case appear
        // as separate entries, even though matching elsewhere ignores case.
        return load(server).jails.stream()
                .map(jail -> jail.prisonName)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public static List<String> listCells(MinecraftServer server, String prisonName) {
        // The prison filter uses normalized keys, but the cell names returned keep their stored
        // spelling.
        String key = jailKey(prisonName);
        return load(server).jails.stream()
                .filter(jail -> jailKey(jail.prisonName).equals(key))
                .map(jail -> jail.cellName)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public static List<JailZone> listJails(MinecraftServer server) {
        JusticeData data = load(server);
        // Sorts the loaded list in place by prison name and then by cell name, ignoring case, and
        // returns that same list object rather than a new one.
        data.jails.sort(Comparator.comparing((JailZone jail) -> jail.prisonName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(jail -> jail.cellName, String.CASE_INSENSITIVE_ORDER));
        return data.jails;
    }

    public static JailResult jail(class_3222 target, String prisonName, String cellName, int minutes, String actor) {
        JusticeData data = load(target.method_5682());
        // An empty store gives its own message, distinct from a name that matches no zone.
        if (data.jails.isEmpty()) return JailResult.error("Aucune prison définie.");
        JailZone jail = data.jails.stream().filter(zone -> zone.matches(prisonName, cellName)).findFirst().orElse(null);
        if (jail == null) return JailResult.error("Prison introuvable.");
        // A zone whose stored world id does not parse or is not loaded on this server cannot be
        // used, and the record is left untouched.
        class_3218 world = getWorld(target.method_5682(), jail.world);
        if (world == null) return JailResult.error("Monde de prison introuvable.");

        CriminalRecord record = recordFor(data, target);
        record.jailId = jail.id;
        record.jailPrison = jail.prisonName;
        record.jailCell = jail.cellName;
        // The duration is at least one minute. With minutes set to 0, jailedUntil is now plus
        // 60,000 ms, while the history line still shows the raw value 0.
        record.jailedUntil = System.currentTimeMillis() + Math.max(1, minutes) * 60_000L;
        record.releaseLocation = "";
        record.addHistory(actor + " a emprisonné pendant " + minutes + " minute(s).");
        class_243 destination = new class_243(jail.centerX(), jail.centerY(), jail.centerZ());
        // The position grant is issued before the player is moved to the cell centre, and it uses
        // the same world and destination.
        RenrenixSecurity.grantPosition(target, SecurityCapability.TELEPORT, "renrenix_rp:jail_enter", world, destination, 1.0, 2_000L);
        target.method_14251(world, destination.field_1352, destination.field_1351, destination.field_1350, target.method_36454(), target.method_36455());
        save(target.method_5682(), data);
        return JailResult.success(jail);
    }

    public static boolean releaseJail(class_3222 target, String actor) {
        JusticeData data = load(target.method_5682());
        CriminalRecord record = recordFor(data, target);
        // Returns false only when the record shows no expiry time, no zone id and no prison name,
        // so an expired or partial jail state can still be cleared.
        if (record.jailedUntil <= 0 && record.jailId <= 0 && record.jailPrison.isBlank()) return false;
        record.jailedUntil = 0;
        record.jailId = 0;
        record.jailPrison = "";
        record.jailCell = "";
        record.releaseLocation = "";
        record.addHistory(actor + " a libéré cette personne de prison.");
        save(target.method_5682(), data);
        return true;
    }

    private static String cleanJailName(String value, String fallback) {
        // Underscores become hyphens and the result is cut to 32 characters. Example: "  Cell_A "
        // becomes "Cell-A", while null or blank input gives the fallback.
        String clean = value == null ? "" : value.trim().replace('_', '-');
        return clean.isBlank() ? fallback : clean.substring(0, Math.min(32, clean.length()));
    }

    private static String jailKey(String value) {
        // With an empty fallback, null and blank names all map to "", so they match each other.
        return cleanJailName(value, "").toLowerCase(Locale.ROOT);
    }

    public static List<CriminalRecord> listWanted(MinecraftServer server) {
        // Sorted by player name using the ordinary case-sensitive string order, unlike the jail
        // listings.
        return load(server).records.values().stream()
                .filter(record -> record.wanted || record.bounty > 0)
                .sorted(Comparator.comparing(record -> record.playerName))
                .toList();
    }

    public static List<CriminalRecord> listPublicRecords(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Each record is normalized before filtering. The results are sorted by priority from
        // highest to lowest, ties are broken by name, and at most 80 records are returned.
        return load(server).records.values().stream()
                .peek(CriminalRecord::normalize)
                .filter(record -> record.hasPublicSignal(now))
                .sorted(Comparator.comparingInt((CriminalRecord record) -> record.publicPriority(now)).reversed()
                        .thenComparing(record -> record.playerName))
                .limit(80)
                .toList();
    }

    /**
     * Returns null when the player has no record. Unlike recordFor, this does not create a record.
     */
    public static CriminalRecord getRecord(MinecraftServer server, UUID uuid) {
        JusticeData data = load(server);
        CriminalRecord record = data.records.get(uuid.toString());
        if (record != null) record.normalize();
        return record;
    }

    /**
     * Normalizes each record as it goes through the map and returns the first one with a matching
     * code. HashMap iteration order is unspecified, so if two records share a code, which one
     * comes back is not fixed.
     */
    public static CriminalRecord getRecordByCode(MinecraftServer server, int code) {
        JusticeData data = load(server);
        for (CriminalRecord record : data.records.values()) {
            record.normalize();
            if (record.playerCode == code) return record;
        }
        return null;
    }

    /**
     * A player who has no stored record gets the same text that judicialSignal gives for an empty
     * record.
     */
    public static String signalFor(MinecraftServer server, class_3222 player) {
        CriminalRecord record = getRecord(server, player.method_5667());
        return record == null ? "Aucun signalement" : record.judicialSignal();
    }

    public static void tickJails(MinecraftServer server) {
        JusticeData data = load(server);
        boolean changed = false;
        long now = System.currentTimeMillis();
        // Only online players are processed. An offline player whose time has run out is released
        // on the first tick that finds them online.
        for (class_3222 player : server.method_3760().method_14571()) {
            CriminalRecord record = data.records.get(player.method_5667().toString());
            if (record == null || record.jailedUntil <= 0) continue;
            // While the term is still running, bounds are enforced but the store is not written,
            // so only releases cause a save.
            if (record.jailedUntil > now) {
                enforceJailBounds(server, player, record, data);
                continue;
            }

            // The history entry is added before the jail fields are reset. The name is copied
            // first for the notice to staff and guild managers.
            record.addHistory("Peine de prison terminée.");
            String name = record.playerName;
            record.jailedUntil = 0;
            record.jailId = 0;
            record.jailPrison = "";
            record.jailCell = "";
            record.releaseLocation = "";
            player.method_7353(RpText.success("Votre peine de prison est terminée."), false);
            notifyGuildManagers(server, name);
            changed = true;
        }
        if (changed) save(server, data);
    }

    private static CriminalRecord recordFor(JusticeData data, class_3222 player) {
        // Every call overwrites the UUID, code and display name from the current profile, so
        // stored names follow changes to the profile.
        CriminalRecord record = data.records.computeIfAbsent(player.method_5667().toString(), ignored -> new CriminalRecord());
        RpProfile profile = RpDataManager.get(player);
        record.playerUuid = player.method_5667().toString();
        record.playerCode = profile.getPlayerCode();
        record.playerName = profile.getDisplayName(player.method_5477().getString());
        record.normalize();
        return record;
    }

    private static void enforceJailBounds(MinecraftServer server, class_3222 player, CriminalRecord record, JusticeData data) {
        // Does nothing if the record has no zone id, if the zone has since been removed, or if its
        // world cannot be found.
        if (record.jailId <= 0) return;
        JailZone jail = data.jails.stream().filter(zone -> zone.id == record.jailId).findFirst().orElse(null);
        if (jail == null) return;
        class_3218 world = getWorld(server, jail.world);
        if (world == null) return;
        // The player is moved back to the cell centre when they are in a different world or
        // outside the block box on any axis. The grant is issued first, using the
        // position-correction capability and a shorter 1,000 ms window than jail uses.
        boolean wrongWorld = !player.method_37908().method_27983().equals(world.method_27983());
        if (wrongWorld || !jail.contains(player.method_23317(), player.method_23318(), player.method_23321())) {
            class_243 destination = new class_243(jail.centerX(), jail.centerY(), jail.centerZ());
            RenrenixSecurity.grantPosition(player, SecurityCapability.POSITION_CORRECTION, "renrenix_rp:jail_enforcement", world, destination, 1.0, 1_000L);
            player.method_14251(world, destination.field_1352, destination.field_1351, destination.field_1350, player.method_36454(), player.method_36455());
            player.method_7353(RpText.error("Vous ne pouvez pas quitter votre cellule."), true);
        }
    }

    private static void notifyGuildManagers(MinecraftServer server, String name) {
        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = RpDataManager.get(player);
            // Recipients are players who are staff or whose profile job counts as a guild manager.
            // Everyone else is skipped.
            if (!RenrenixPermissions.isStaff(player) && !JobType.isGuildManager(profile.getJob())) continue;
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.staff(name + " doit être libéré."));
        }
    }

    private static String cleanLocation(String location, String fallback) {
        if (location == null || location.isBlank()) return fallback;
        return location.trim();
    }

    private static String cleanName(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        // Runs of whitespace collapse to a single space before the text is cut to 64 characters,
        // so "a   b" is stored as "a b".
        String clean = value.trim().replaceAll("\\s+", " ");
        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    private static class_3218 getWorld(MinecraftServer server, String worldId) {
        // A string that does not parse as an id gives null here, and the method then returns null
        // instead of looking up a world.
        class_2960 id = class_2960.method_12829(worldId);
        if (id == null) return null;
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return server.method_3847(key);
    }

    private static JusticeData load(MinecraftServer server) {
        // JusticeData::new supplies the data when there is nothing to read, and
        // JusticeData::normalize is passed so that loaded data can be given default values.
        return SafeJsonStorage.load(
                getFile(server),
                GSON,
                JusticeData.class,
                JusticeData::new,
                JusticeData::normalize,
                "justice.json"
        );
    }

    private static boolean save(MinecraftServer server, JusticeData data) {
        // The boolean result is checked by resetPlayer only. The other callers ignore it.
        return SafeJsonStorage.save(getFile(server), GSON, data, "justice.json");
    }

    private static Path getFile(MinecraftServer server) {
        // The store lives in a renrenix-rp folder under the server directory returned for
        // field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("justice.json");
    }

    /**
     * Both collections are replaced if the JSON leaves them out as null. Records are keyed by UUID
     * string, and zones live in a list searched by id or by name.
     */
    private static class JusticeData {
        private Map<String, CriminalRecord> records = new HashMap<>();
        private List<JailZone> jails = new ArrayList<>();

        private int nextJailId() {
            // Returns the largest id present plus one. Ids 1 and 4 give 5, and an empty list gives
            // 1. The new id is never 0, which jail code treats as "no zone".
            return jails.stream().mapToInt(jail -> jail.id).max().orElse(0) + 1;
        }

        private void normalize() {
            if (records == null) records = new HashMap<>();
            if (jails == null) jails = new ArrayList<>();
            for (CriminalRecord record : records.values()) record.normalize();
            for (JailZone jail : jails) jail.normalize();
        }
    }

    /**
     * Public fields are written to and read from the JSON file by Gson. Counters and text fields
     * are kept non-negative and non-null by normalize.
     */
    public static class CriminalRecord {
        public String playerUuid = "";
        public int playerCode = 0;
        public String playerName = "Inconnu";
        public boolean wanted = false;
        public String wantedReason = "";
        public String wantedBy = "";
        public String wantedAt = "";
        public int bounty = 0;
        public String bountyCoinType = "or";
        public int totalFines = 0;
        public int pendingFines = 0;
        public int paidFines = 0;
        public int illegalTrades = 0;
        public int violentActs = 0;
        public int trials = 0;
        public String lastTrial = "";
        public String sentence = "";
        public boolean captured = false;
        public String capturedBy = "";
        public String capturedAt = "";
        public String captureLocation = "";
        public int confiscations = 0;
        public String lastConfiscation = "";
        public int jailId = 0;
        public String jailPrison = "";
        public String jailCell = "";
        public long jailedUntil = 0;
        public String releaseLocation = "";
        public List<String> history = new ArrayList<>();

        private void addHistory(String entry) {
            // Each entry is prefixed with an ISO instant. Once there are more than 50 entries, the
            // oldest are dropped first.
            history.add(Instant.now() + " - " + entry);
            while (history.size() > 50) history.remove(0);
        }

        private void normalize() {
            if (playerUuid == null) playerUuid = "";
            if (playerName == null || playerName.isBlank()) playerName = "Inconnu";
            // Negative numbers read from the file are raised to 0, and null strings become "".
            // Other code relies on this, for example sentence.isBlank() in judicialSignal.
            playerCode = Math.max(0, playerCode);
            if (wantedReason == null) wantedReason = "";
            if (wantedBy == null) wantedBy = "";
            if (wantedAt == null) wantedAt = "";
            bounty = Math.max(0, bounty);
            bountyCoinType = MoneyManager.normalizeCoinType(bountyCoinType);
            totalFines = Math.max(0, totalFines);
            pendingFines = Math.max(0, pendingFines);
            paidFines = Math.max(0, paidFines);
            // Fines with neither a pending nor a paid amount count as fully paid.
            if (totalFines > 0 && pendingFines == 0 && paidFines == 0) paidFines = totalFines;
            illegalTrades = Math.max(0, illegalTrades);
            violentActs = Math.max(0, violentActs);
            trials = Math.max(0, trials);
            if (lastTrial == null) lastTrial = "";
            if (sentence == null) sentence = "";
            if (capturedBy == null) capturedBy = "";
            if (capturedAt == null) capturedAt = "";
            if (captureLocation == null) captureLocation = "";
            confiscations = Math.max(0, confiscations);
            if (lastConfiscation == null) lastConfiscation = "";
            jailId = Math.max(0, jailId);
            if (jailPrison == null) jailPrison = "";
            if (jailCell == null) jailCell = "";
            jailedUntil = Math.max(0, jailedUntil);
            if (releaseLocation == null) releaseLocation = "";
            if (history == null) history = new ArrayList<>();
        }

        public String summary() {
            String wantedText = wanted ? "Recherché" : "Non recherché";
            // The code is zero-padded to four digits, so code 42 is shown as "0042".
            return "Code " + String.format("%04d", playerCode) + " - " + playerName + " - " + wantedText + " - " + judicialSignal() + " - Prime " + MoneyManager.describeCoins(bounty, bountyCoinType);
        }

        public String details() {
            String wantedText = wanted ? "Avis actif" : "Aucun avis actif";
            // Detention is checked against the current time, so an expired term shows "Libre" even
            // before tickJails clears the fields.
            String jailText = jailedUntil > System.currentTimeMillis() ? "Emprisonné" : "Libre";
            String reason = wantedReason == null || wantedReason.isBlank() ? "Aucune raison publique" : wantedReason;
            return "Code " + String.format("%04d", playerCode)
                    + " | Signalement " + judicialSignal()
                    + " | " + wantedText
                    + " | Prime " + MoneyManager.describeCoins(bounty, bountyCoinType)
                    + " | Amendes dues " + MoneyManager.describeValue(pendingFines)
                    + " | Amendes payées " + MoneyManager.describeValue(paidFines)
                    + " | Commerces illégaux " + illegalTrades
                    + " | Agressions " + violentActs
                    + " | Procès " + trials
                    + " | Confiscations " + confiscations
                    + " | Capture " + (captured ? "Signalée" : "Non")
                    + (sentence.isBlank() ? "" : " | Peine : " + sentence)
                    + " | Statut " + jailText
                    + " | Raison : " + reason;
        }

        public String judicialSignal() {
            // The first matching state wins, in this fixed order. For example, a record with two
            // violent acts and pending fines reports "Violent", and a wanted record reports
            // "Recherché" whatever else it holds.
            if (wanted) return "Recherché";
            if (captured) return "Capturé";
            if (jailedUntil > System.currentTimeMillis()) return "Détenu";
            if (!sentence.isBlank()) return "Condamné";
            if (violentActs >= 3) return "Dangereux";
            if (violentActs > 0) return "Violent";
            if (illegalTrades >= 3) return "Contrebande";
            if (illegalTrades > 0) return "Marché noir";
            if (pendingFines > 0) return "Amende due";
            if (totalFines > 0) return "Verbalisé";
            return "Aucun signalement";
        }

        public boolean hasPublicSignal(long now) {
            // Fines that are fully paid, with no other entry, do not make a record public. Pending
            // fines or any recorded incident do.
            return wanted
                    || bounty > 0
                    || pendingFines > 0
                    || captured
                    || jailedUntil > now
                    || !sentence.isBlank()
                    || trials > 0
                    || confiscations > 0
                    || violentActs > 0
                    || illegalTrades > 0;
        }

        public int publicPriority(long now) {
            // Status weights are added to capped extras. Example: a wanted record with a bounty of
            // 500 and five violent acts scores 1000 + 50 + 120 = 1170.
            int priority = 0;
            if (wanted) priority += 1_000;
            if (captured) priority += 850;
            if (jailedUntil > now) priority += 750;
            if (!sentence.isBlank()) priority += 500;
            if (pendingFines > 0) priority += 350;
            priority += Math.min(160, bounty / 10);
            priority += Math.min(120, violentActs * 30);
            priority += Math.min(90, illegalTrades * 20);
            priority += Math.min(80, trials * 20);
            priority += Math.min(60, confiscations * 15);
            return priority;
        }
    }

    /**
     * Bounds are inclusive block coordinates. addJail always stores min values no greater than max
     * values.
     */
    public static class JailZone {
        public int id;
        public String prisonName = "Prison";
        public String cellName = "Cellule";
        public String world = "minecraft:overworld";
        public int minX;
        public int minY;
        public int minZ;
        public int maxX;
        public int maxY;
        public int maxZ;

        public double centerX() {
            // Centre of the block span on this axis. minX 10 and maxX 13 give 11.5 + 0.5 = 12.0.
            return ((minX + maxX) / 2.0) + 0.5;
        }

        public double centerY() {
            // Uses the layer one above the floor when the zone is that tall, otherwise the floor
            // itself. minY 64 and maxY 66 give 65.1, and minY = maxY = 64 gives 64.1.
            return Math.max(minY, Math.min(maxY, minY + 1)) + 0.1;
        }

        public double centerZ() {
            return ((minZ + maxZ) / 2.0) + 0.5;
        }

        public String format() {
            return prisonName + " · " + cellName + " · [" + minX + " " + minY + " " + minZ + "] à [" + maxX + " " + maxY + " " + maxZ + "]";
        }

        public boolean contains(double x, double y, double z) {
            // The upper bound is the far face of the last block. With maxX 13, x = 13.9 is inside
            // and x = 14.0 is not.
            return x >= minX
                    && x < maxX + 1.0
                    && y >= minY
                    && y < maxY + 1.0
                    && z >= minZ
                    && z < maxZ + 1.0;
        }

        private boolean matches(String prison, String cell) {
            // Both stored and given names are normalized with jailKey, so the comparison ignores
            // case and treats underscores as hyphens.
            return jailKey(prisonName).equals(jailKey(prison)) && jailKey(cellName).equals(jailKey(cell));
        }

        private void normalize() {
            prisonName = cleanJailName(prisonName, "Prison");
            // A missing cell name falls back to one built from the id. Id 0 gives "Cellule-1"
            // because the number is raised to at least 1.
            cellName = cleanJailName(cellName, "Cellule-" + Math.max(1, id));
            if (world == null || world.isBlank()) world = "minecraft:overworld";
        }
    }

    public static class JailResult {
        /**
         * The fields are final and the constructor is private, so a result comes only from success
         * or error. jail is null on error.
         */
        public final boolean success;
        public final String message;
        public final JailZone jail;

        private JailResult(boolean success, String message, JailZone jail) {
            this.success = success;
            this.message = message;
            this.jail = jail;
        }

        private static JailResult success(JailZone jail) {
            return new JailResult(true, "Joueur emprisonné.", jail);
        }

        private static JailResult error(String message) {
            return new JailResult(false, message, null);
        }
    }

    public static class BountyPayment {
        public final boolean success;
        public final String message;
        public final String wantedName;
        public final String beneficiaryName;
        public final int amount;
        public final String coinType;

        private BountyPayment(boolean success, String message, String wantedName, String beneficiaryName, int amount, String coinType) {
            this.success = success;
            this.message = message;
            this.wantedName = wantedName;
            this.beneficiaryName = beneficiaryName;
            this.amount = amount;
            // The coin type is normalized even on error, where "or" is passed in. Error results
            // carry empty names and amount 0.
            this.coinType = MoneyManager.normalizeCoinType(coinType);
        }

        private static BountyPayment success(String wantedName, String beneficiaryName, int amount, String coinType) {
            return new BountyPayment(true, "Prime versée.", wantedName, beneficiaryName, amount, coinType);
        }

        private static BountyPayment error(String message) {
            return new BountyPayment(false, message, "", "", 0, "or");
        }
    }
}
