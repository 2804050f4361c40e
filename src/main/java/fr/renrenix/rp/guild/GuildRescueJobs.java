/*
 * Keeps one enabled flag for each guild rescue job id in a pretty-printed JSON file under the
 * server's renrenix-rp directory. Each public call loads and normalizes that file through
 * SafeJsonStorage. A listed id that is missing or null in the file therefore reads as enabled, and
 * keys outside JobType.GUILD_RESCUE_JOB_IDS are dropped. setEnabled writes the change back and
 * asks GuildRescueNpcManager to refresh job offers only when the save succeeded. load throws
 * IllegalArgumentException for a null server.
 */
package fr.renrenix.rp.guild;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Server-wide on/off switch for each guild rescue job, stored as JSON in the server's renrenix-rp
 * directory. Every call reads the file again, and nothing is cached between calls.
 */
public final class GuildRescueJobs {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private GuildRescueJobs() {
    }

    public static List<String> availableJobs(MinecraftServer server) {
        Settings settings = load(server);
        // The result follows the order of GUILD_RESCUE_JOB_IDS and holds only the ids whose stored
        // flag is true.
        return JobType.GUILD_RESCUE_JOB_IDS.stream().filter(settings::enabled).toList();
    }

    public static boolean isEnabled(MinecraftServer server, String jobId) {
        // Ids that JobType does not accept return false without reading the file. Accepted ids are
        // normalized first because the Settings keys are the canonical ids from
        // GUILD_RESCUE_JOB_IDS.
        return JobType.isAssignableByGuildRescue(jobId) && load(server).enabled(JobType.normalize(jobId));
    }

    public static boolean setEnabled(MinecraftServer server, String jobId, boolean enabled) {
        if (!JobType.isAssignableByGuildRescue(jobId)) {
            return false;
        }
        Settings settings = load(server);
        String id = JobType.normalize(jobId);
        boolean previous = settings.enabled(id);
        settings.jobs.put(id, enabled);
        // When the save fails, the previous flag is put back, false is returned and offers are not
        // refreshed.
        if (!SafeJsonStorage.save(
            path(server),
            GSON,
            settings,
            "métiers du secours de guilde"
        )) {
            settings.jobs.put(id, previous);
            return false;
        }
        // Offers are refreshed only after the new flag is on disk, because availableJobs reads the
        // file again.
        GuildRescueNpcManager.refreshJobOffers(server);
        return true;
    }

    private static Settings load(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Le catalogue de secours appartient au serveur.");
        }
        return SafeJsonStorage.load(
            path(server),
            GSON,
            Settings.class,
            Settings::new,
            Settings::normalize,
            "métiers du secours de guilde"
        );
    }

    private static Path path(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp")
            .resolve("guild-rescue-jobs.json");
    }

    /**
     * Gson maps the file onto this class. The no-arg constructor normalizes, so a default instance
     * has every rescue job enabled.
     */
    static final class Settings {
        int version = 1;
        Map<String, Boolean> jobs = new LinkedHashMap<>();

        Settings() {
            normalize();
        }

        void normalize() {
            Map<String, Boolean> source = jobs == null ? Map.of() : jobs;
            Map<String, Boolean> normalized = new LinkedHashMap<>();
            for (String id : JobType.GUILD_RESCUE_JOB_IDS) {
                // Only an explicit false disables a job. For example, a file holding just one id
                // set to false yields that id false and every other listed id true, and a null
                // jobs map yields all true.
                normalized.put(id, !Boolean.FALSE.equals(source.get(id)));
            }
            jobs = normalized;
            version = 1;
        }

        boolean enabled(String jobId) {
            // An id that is not a key, such as one outside GUILD_RESCUE_JOB_IDS, reads as
            // disabled.
            return Boolean.TRUE.equals(jobs.get(jobId));
        }
    }
}
