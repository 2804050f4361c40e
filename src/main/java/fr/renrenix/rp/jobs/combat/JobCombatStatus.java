/*
 * Builds and sends each player's combat status packet: paladin fervor and its maximum, plus up to
 * eight debug lines for staff with debug turned on. DEBUG_UNTIL holds debug expiry times, and SENT
 * holds the last fingerprint sent, so unchanged status is not resent. tick() runs every ten server
 * ticks from the runtime and also at once when debug is toggled.
 */
package fr.renrenix.rp.jobs.combat;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.archer.ArcherCombatManager;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class JobCombatStatus {
    public static final class_2960 CHANNEL = new class_2960("renrenix_rp", "job_combat_status_v1");
    /**
     * Epoch milliseconds after which debug output stops for that player.
     */
    private static final Map<UUID, Long> DEBUG_UNTIL = new HashMap<>();
    /**
     * Last fingerprint sent per player; a missing entry forces the next tick to send.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();

    private JobCombatStatus() {
    }

    public static void debug(class_3222 player, boolean enabled) {
        if (enabled) {
            // 180,000 ms, so one toggle lasts three minutes.
            DEBUG_UNTIL.put(player.method_5667(), System.currentTimeMillis() + 180_000L);
        } else {
            DEBUG_UNTIL.remove(player.method_5667());
        }
        // Dropping the fingerprint makes the following tick() send even if nothing else changed.
        SENT.remove(player.method_5667());
        tick(player);
    }

    public static List<String> describe(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        String job = JobSkillManager.currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        List<String> lines = new ArrayList<>();
        lines.add(job + " · " + JobSkillManager.resourceName(job) + " "
                + JobSkillManager.resourceValue(player, job, progress) + "/"
                + JobSkillManager.resourceMaximum(player, job, progress));
        // The job id selects which manager supplies detail text; unlisted jobs get a fixed
        // message.
        String details = switch (job) {
            case "chevalier", "cuirasse", "samurai" -> MartialCombatManager.debug(player);
            case "bandit", "tueuraventurier", "traqueur" -> PursuitCombatManager.debug(player);
            case "archer" -> ArcherCombatManager.debug(player);
            case "alchimiste" -> AlchemyCombatManager.debug(player);
            case "paladin" -> PaladinCombatManager.debug(player);
            default -> "Aucun état de combat spécifique.";
        };
        // Details are added only while the list holds fewer than 7 lines, giving the header plus
        // at most six non-blank detail lines.
        for (String part : details.split("\n")) if (!part.isBlank() && lines.size() < 7) lines.add(part);
        long now = System.currentTimeMillis();
        // Lists up to five unexpired cooldowns sorted by name, with seconds rounded up: 1001 ms
        // left gives (1001+999)/1000 = 2s, and 1000 ms gives 1s.
        String cooldowns = progress.getCooldowns().entrySet().stream().filter(e -> e.getValue() > now)
                .sorted(Map.Entry.comparingByKey()).limit(5)
                .map(e -> e.getKey() + " " + (e.getValue() - now + 999L) / 1000L + "s")
                .collect(Collectors.joining(" · "));
        lines.add(cooldowns.isEmpty() ? "Récupérations : aucune" : cooldowns);
        // Caps output at 8 lines of at most 240 characters, the same limit the packet writer
        // enforces.
        return lines.stream().limit(8).map(line -> line.substring(0, Math.min(240, line.length()))).toList();
    }

    public static void tick(class_3222 player) {
        // Debug needs both an unexpired time and staff permission; otherwise the entry is removed.
        boolean debug = DEBUG_UNTIL.getOrDefault(player.method_5667(), 0L) > System.currentTimeMillis()
                && RenrenixPermissions.isStaff(player.method_5671());
        if (!debug) DEBUG_UNTIL.remove(player.method_5667());
        boolean paladin = JobCombatSupport.active(player, "paladin");
        // Non-paladins send zeros for both values.
        int fervor = paladin ? JobCombatSupport.progress(player).getResource() : 0;
        int maximum = paladin ? JobSkillManager.resourceMaximum(player, "paladin", JobCombatSupport.progress(player)) : 0;
        List<String> lines = debug ? describe(player) : List.of();
        String fingerprint = paladin + "/" + fervor + "/" + maximum + "/" + lines;
        // The fingerprint covers every packet field, so equal status skips sending; when the
        // client cannot receive the channel, SENT stays unchanged and a later tick tries again.
        if (fingerprint.equals(SENT.get(player.method_5667())) || !ServerPlayNetworking.canSend(player, CHANNEL)) return;
        class_2540 buf = PacketByteBufs.create();
        // Field order is boolean, fervor, maximum, line count, then the lines; a reader must
        // follow the same order.
        buf.writeBoolean(paladin); buf.method_10804(fervor); buf.method_10804(maximum);
        buf.method_10804(lines.size());
        for (String line : lines) buf.method_10788(line, 240);
        ServerPlayNetworking.send(player, CHANNEL, buf);
        SENT.put(player.method_5667(), fingerprint);
    }

    /**
     * Per-player removal from both maps; clearRuntime empties them for all players.
     */
    public static void clear(UUID id) { DEBUG_UNTIL.remove(id); SENT.remove(id); }
    public static void clearRuntime() { DEBUG_UNTIL.clear(); SENT.clear(); }
}
