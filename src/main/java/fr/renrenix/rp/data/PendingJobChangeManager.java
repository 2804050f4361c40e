/*
 * Records job changes that an administrator prepares for a player code and applies each one the
 * next time a player with that code joins. Each public method loads the whole JSON file through
 * SafeJsonStorage, reads or edits the map keyed by the decimal code, and saves it back; nothing is
 * kept in memory between calls. applyOnJoin sets and saves the profile job, syncs guild cards,
 * runs the loadout transition and the job spawn teleport, and only then removes the entry. cancel
 * removes the entry and puts the stored previous job back on the profile.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class PendingJobChangeManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PendingJobChangeManager() {}

    /**
     * An invalid previous job becomes "civil". When an entry already exists its previousJob wins,
     * so scheduling A→B and then →C still keeps A as the job to restore. The profile itself is not
     * touched here.
     */
    public static Result schedule(MinecraftServer server, int playerCode, String previousJob, String nextJob, String actor) {
        if (server == null || playerCode <= 0 || !JobType.isValid(nextJob)) {
            return Result.error("Code joueur ou métier invalide.");
        }
        String previous = JobType.isValid(previousJob) ? JobType.normalize(previousJob) : "civil";
        String next = JobType.normalize(nextJob);
        Data data = load(server);
        PendingChange existing = data.changes.get(Integer.toString(playerCode));
        if (existing != null && JobType.isValid(existing.previousJob)) previous = JobType.normalize(existing.previousJob);
        PendingChange change = new PendingChange();
        change.playerCode = playerCode;
        change.previousJob = previous;
        change.nextJob = next;
        change.actor = clean(actor, 80, "Administrateur");
        // Stored as the ISO-8601 text of Instant.toString.
        change.createdAt = Instant.now().toString();
        data.changes.put(Integer.toString(playerCode), change);
        save(server, data);
        return Result.success("Changement préparé : " + JobType.staffName(previous) + " vers " + JobType.staffName(next) + ".");
    }

    public static Result cancel(MinecraftServer server, int playerCode) {
        Data data = load(server);
        // The entry is removed from the loaded map, the profile with that code gets the stored
        // previous job, and then the map is saved. %04d pads the code, so 42 shows as "0042".
        PendingChange change = data.changes.remove(Integer.toString(playerCode));
        if (change == null) return Result.error("Aucun changement différé pour ce code.");
        RpDataManager.updateProfileByCode(server, playerCode, profile -> profile.setJob(change.previousJob));
        save(server, data);
        return Result.success("Changement différé annulé pour le code " + String.format("%04d", playerCode) + ".");
    }

    public static List<PendingView> list(MinecraftServer server) {
        List<PendingView> result = new ArrayList<>();
        // Views come in the file's map order, as an immutable copy.
        for (PendingChange change : load(server).changes.values()) result.add(new PendingView(change.playerCode, change.previousJob, change.nextJob, change.actor, change.createdAt));
        return List.copyOf(result);
    }

    /**
     * Returns true only when a change was applied. The profile is changed and saved before the
     * loadout transition, which gets both the previous and the next job.
     */
    public static boolean applyOnJoin(class_3222 player) {
        if (player == null || player.method_5682() == null) return false;
        RpProfile profile = RpDataManager.get(player);
        int code = profile.getPlayerCode();
        if (code <= 0) return false;
        Data data = load(player.method_5682());
        PendingChange change = data.changes.get(Integer.toString(code));
        if (change == null || !JobType.isValid(change.nextJob)) return false;
        // Falls back to the profile's current job when the stored previous job is not valid.
        String previous = JobType.isValid(change.previousJob) ? JobType.normalize(change.previousJob) : profile.getJob();
        String next = JobType.normalize(change.nextJob);
        profile.setJob(next);
        RpDataManager.save(player);
        GuildCardItem.syncOwnedCards(player, profile);
        JobLoadoutManager.TransitionResult transition = JobLoadoutManager.transition(player, previous, next);
        JobSpawnManager.teleportToJobSpawn(player, next);
        data.changes.remove(Integer.toString(code));
        save(player.method_5682(), data);
        player.method_7353(RpText.success("Votre changement de métier différé a été appliqué : " + JobType.assignmentNameForPlayer(next) + "."), false);
        // The extra message is sent only when the transition reclaimed at least one item.
        if (transition.reclaimed().items() > 0) player.method_7353(RpText.info("Ancienne dotation restituée : " + transition.reclaimed().items() + " objet(s)."), false);
        return true;
    }

    private static Data load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, Data.class, Data::new, PendingJobChangeManager::normalize, "changements de métier différés");
    }

    private static void save(MinecraftServer server, Data data) {
        SafeJsonStorage.save(file(server), GSON, data, "changements de métier différés");
    }

    /**
     * Removes null entries, entries with a code ≤ 0 and entries with an invalid next job. The rest
     * are normalized in place, with "civil", "Administrateur" or "Date inconnue" as fallbacks.
     */
    private static void normalize(Data data) {
        if (data.changes == null) data.changes = new LinkedHashMap<>();
        data.changes.entrySet().removeIf(entry -> {
            PendingChange change = entry.getValue();
            if (change == null || change.playerCode <= 0 || !JobType.isValid(change.nextJob)) return true;
            change.previousJob = JobType.isValid(change.previousJob) ? JobType.normalize(change.previousJob) : "civil";
            change.nextJob = JobType.normalize(change.nextJob);
            change.actor = clean(change.actor, 80, "Administrateur");
            change.createdAt = clean(change.createdAt, 64, "Date inconnue");
            return false;
        });
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("pending-job-changes.json");
    }

    /**
     * Replaces each CR or LF with a space and then trims, leaving tabs as they are. A blank result
     * takes the fallback, and the value is cut to maxLength.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Map keys are strings because entries are stored under Integer.toString of the player code.
     */
    private static class Data { private Map<String, PendingChange> changes = new LinkedHashMap<>(); }
    private static class PendingChange { private int playerCode; private String previousJob = "civil"; private String nextJob = "civil"; private String actor = "Administrateur"; private String createdAt = ""; }
    public record PendingView(int playerCode, String previousJob, String nextJob, String actor, String createdAt) {}
    public record Result(boolean success, String message) { private static Result success(String message) { return new Result(true, message); } private static Result error(String message) { return new Result(false, message); } }
}
