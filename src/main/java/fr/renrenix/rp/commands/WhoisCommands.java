/*
 * Implements a "whois" command that shows one player's account, RP profile, ranks, permissions and
 * staff status to sources holding "perms.view". It resolves the player by UUID. If that player is
 * online, it takes the profile, identity, ranks and permissions from the live player. Otherwise it
 * falls back to stored data from PlayerIdentityManager, AdminRankManager and StaffManager. Each
 * field is printed as its own labelled line through line(), live position and health are added
 * only for online players, and each completed lookup is recorded through StaffAuditLogger.
 */
package fr.renrenix.rp.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.PlayerIdentityManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class WhoisCommands {
    /**
     * Timestamps use a day-first pattern with the French locale and the server's system default
     * time zone, so output shifts if the host time zone changes.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm:ss", Locale.FRANCE)
            .withZone(ZoneId.systemDefault());

    private WhoisCommands() {}

    /**
     * The "perms.view" check is applied both as the node requirement here and again at the start
     * of show.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("whois")
                .requires(source -> RenrenixPermissions.has(source, "perms.view"))
                .then(class_2170.method_9244("joueur", class_2191.method_9329())
                        .executes(context -> show(context.getSource(), class_2191.method_9330(context, "joueur")))));
    }

    /**
     * The profile argument can resolve to zero or several profiles, and only exactly one is
     * accepted. A profile without a UUID is refused because every lookup below is keyed by UUID.
     */
    private static int show(class_2168 source, Collection<GameProfile> profiles) {
        if (!RenrenixPermissions.has(source, "perms.view")) {
            source.method_9213(RpText.error("Vous n'avez pas la permission d'inspecter ce joueur."));
            return 0;
        }
        if (profiles == null || profiles.size() != 1) {
            source.method_9213(RpText.error("Indiquez exactement un joueur connu."));
            return 0;
        }

        GameProfile requestedProfile = profiles.iterator().next();
        if (requestedProfile == null || requestedProfile.getId() == null) {
            source.method_9213(RpText.error("Ce profil joueur ne possède aucun UUID vérifiable."));
            return 0;
        }

        MinecraftServer server = source.method_9211();
        UUID playerUuid = requestedProfile.getId();
        // A non-null target means the player is online, and that single fact selects between live
        // and stored data for the account profile, identity, ranks, permissions and the
        // online-only lines.
        class_3222 target = server.method_3760().method_14602(playerUuid);
        GameProfile account = target == null ? requestedProfile : target.method_7334();
        PlayerIdentityManager.IdentitySnapshot identity = target == null
                ? PlayerIdentityManager.snapshot(server, playerUuid)
                : PlayerIdentityManager.snapshot(target);

        Optional<RpProfile> storedProfile = RpDataManager.findProfileByUuid(server, playerUuid);
        // For online players, ranks are the members of RANK_IDS that hasRank confirms on the live
        // player; offline players use the stored assignment. Both paths are then mapped to display
        // labels.
        List<String> rankIds = target == null
                ? AdminRankManager.assignedRankIds(server, account)
                : AdminRankManager.RANK_IDS.stream().filter(rank -> AdminRankManager.hasRank(target, rank)).toList();
        List<String> ranks = rankIds.stream()
                .map(rank -> AdminRankManager.rankLabel(source.method_9211(), rank))
                .toList();

        boolean rpMode = StaffManager.isRpMode(server, playerUuid);
        boolean listedStaff = StaffManager.isStaff(server, account);
        boolean operator = server.method_3760().method_14569(account);
        // Offline accounts: RP mode hides every permission, listed staff and operators get all of them
        List<String> permissions = target != null
                ? AdminRankManager.PERMISSION_IDS.stream()
                .filter(permission -> AdminRankManager.hasPermission(target, permission))
                .toList()
                : rpMode
                ? List.of()
                : (!rpMode && (listedStaff || operator))
                ? AdminRankManager.PERMISSION_IDS
                : AdminRankManager.effectivePermissionIds(server, account);

        // Staff status combines the listed-staff flag, operator status and a staff rank,
        // independent of RP mode; RP mode only changes the wording of the Staff line.
        boolean staffAccount = listedStaff
                || operator
                || AdminRankManager.hasStaffRank(server, account);
        String accountName = accountName(account, identity, playerUuid);

        source.method_9226(() -> RpText.header("WHOIS · " + accountName), false);
        line(source, "Pseudo Minecraft", accountName);
        line(source, "UUID", playerUuid.toString());
        line(source, "Première présence connue", formatDate(identity.firstSeen()));
        // For online players this shows the last join time followed by the time elapsed since
        // then; offline players show "hors ligne".
        line(source, "Connexion actuelle", target == null
                ? "hors ligne" : formatDate(identity.lastJoin()) + " · "
                + formatDuration(System.currentTimeMillis() - identity.lastJoin()));
        line(source, "Dernière présence enregistrée", formatDate(identity.lastSeen()));
        // Three states are possible: no stored profile (AUCUN_PROFIL), a profile whose first join
        // is not completed (NO_CHARACTER), and a completed character (EXISTS).
        line(source, "État RP", storedProfile.map(profile -> profile.isFirstJoinCompleted()
                ? "EXISTS" : "NO_CHARACTER").orElse("AUCUN_PROFIL"));
        // RP details need a stored profile, and name, code and age are printed only after the
        // first join is completed; otherwise they show a placeholder.
        if (storedProfile.isPresent()) {
            RpProfile profile = storedProfile.get();
            line(source, "Nom RP", profile.isFirstJoinCompleted()
                    ? profile.getFirstName() + " " + profile.getLastName()
                    : "Personnage non créé");
            line(source, "Code RP", profile.isFirstJoinCompleted()
                    ? profile.getFormattedCode() : "—");
            line(source, "Âge RP", profile.isFirstJoinCompleted()
                    ? profile.getAge() + " ans" : "—");
            line(source, "Métier", profile.getJob());
            line(source, "Introduction",
                    profile.isFirstIntroductionCompleted() ? "terminée" : "à terminer");
        }
        line(source, "Rangs", ranks.isEmpty() ? "aucun" : String.join(", ", ranks));
        line(source, "Permissions", permissions.isEmpty()
                ? "aucune" : String.join(", ", permissions));
        // The checks run in order: not staff gives "non", then RP mode wins over offline, and only
        // an online staff account outside RP mode reads "staff actif".
        line(source, "Staff", !staffAccount ? "non" : rpMode
                ? "compte staff · mode RP" : target == null
                ? "compte staff · hors ligne" : "staff actif");

        if (target != null) {
            line(source, "Mode de jeu", target.field_13974.method_14257().method_8381());
            line(source, "Monde", target.method_51469().method_27983().method_29177().toString());
            line(source, "Position", String.format(Locale.ROOT,
                    "X %.1f · Y %.1f · Z %.1f · yaw %.1f° · pitch %.1f°",
                    target.method_23317(), target.method_23318(), target.method_23321(),
                    target.method_36454(), target.method_36455()));
            line(source, "État physique", String.format(Locale.ROOT,
                    "vie %.1f/%.1f · faim %d/20",
                    target.method_6032(), target.method_6063(),
                    target.method_7344().method_7586()));
            // Latency is clamped to a minimum of 0 before display.
            line(source, "Latence", Math.max(0, target.field_13967) + " ms");
        }
        // Only lookups that pass every check reach this log entry, which records the resolved
        // name, the UUID and whether the player was online.
        StaffAuditLogger.log(source.method_9211(), "administration", source.method_9214(),
                "whois target=" + accountName + " uuid=" + playerUuid + " online=" + (target != null));
        return 1;
    }

    /**
     * Picks the first usable name: the profile's non-blank name, then the identity's non-blank
     * last known name, and finally the UUID string, so a result is always produced.
     */
    private static String accountName(GameProfile profile,
                                      PlayerIdentityManager.IdentitySnapshot identity,
                                      UUID playerUuid) {
        if (profile != null && profile.getName() != null && !profile.getName().isBlank()) {
            return profile.getName();
        }
        if (identity != null && !identity.lastKnownName().isBlank()) {
            return identity.lastKnownName();
        }
        return playerUuid.toString();
    }

    /**
     * A null or blank value is shown as an em dash, so a missing field still prints a visible
     * placeholder.
     */
    private static void line(class_2168 source, String label, String value) {
        class_2561 text = RpText.readable(label + " : ", class_124.field_1080)
                .method_10852(RpText.readable(value == null || value.isBlank() ? "—" : value,
                        class_124.field_1068));
        source.method_9226(() -> text, false);
    }

    /**
     * Values of zero or below are shown as "inconnue avant migration" instead of being formatted
     * as an epoch date.
     */
    private static String formatDate(long epochMillis) {
        return epochMillis <= 0L ? "inconnue avant migration"
                : DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Example: 93,784,000 ms is 93,784 s, which gives 1 day and 2 hours (7,384 / 3,600), so the
     * result is "1 j 2 h en ligne" and the minutes are dropped. A negative duration clamps to "0
     * min en ligne".
     */
    private static String formatDuration(long durationMillis) {
        long seconds = Math.max(0L, durationMillis / 1000L);
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        if (days > 0L) {
            return days + " j " + hours + " h en ligne";
        }
        if (hours > 0L) {
            return hours + " h " + minutes + " min en ligne";
        }
        return minutes + " min en ligne";
    }
}
