/*
 * Answers permission questions for commands and players, mostly as pairs of overloads. Source
 * overloads hand off to the player overload when the source's entity is a player; other sources
 * fall back to a level check (STAFF_LEVEL, or 4 for administrators) or are refused. Staff status
 * means a staff account that is not in RP mode, and it bypasses every guild check; otherwise a
 * guild action needs a profile with first join completed, a guild card and a job accepted by the
 * matching JobType predicate.
 */
package fr.renrenix.rp.permissions;

import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.jobs.JobType;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

/**
 * Server permissions facade.
 */
public final class RenrenixPermissions {
    /**
     * Level used for staff checks on non-player sources and for the level test on players.
     */
    public static final int STAFF_LEVEL = 3;

    private RenrenixPermissions() {}

    /**
     * Non-player sources fall back to the source's own level check at STAFF_LEVEL.
     */
    public static boolean isStaff(class_2168 source) {
        class_1297 entity = source.method_9228();
        if (entity instanceof class_3222 player) return isStaff(player);
        return source.method_9259(STAFF_LEVEL);
    }

    /**
     * A staff account in RP mode counts as non-staff here, which removes the staff bypass from
     * every guild check below.
     */
    public static boolean isStaff(class_3222 player) {
        return isStaffAccount(player)
                && !StaffManager.isRpMode(player);
    }

    /**
     * Non-player sources need level 4; a player is judged only by AdminRankManager, not by level.
     */
    public static boolean isAdministrator(class_2168 source) {
        class_1297 entity = source.method_9228();
        if (entity instanceof class_3222 player) return isAdministrator(player);
        return source.method_9259(4);
    }

    public static boolean isAdministrator(class_3222 player) {
        return AdminRankManager.isAdministrator(player);
    }

    /**
     * Non-player sources are always refused, with no level fallback.
     */
    public static boolean canUseStaffPanel(class_2168 source) {
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player && canUseStaffPanel(player);
    }

    public static boolean canUseStaffPanel(class_3222 player) {
        // RP mode blocks the panel; otherwise level STAFF_LEVEL or one of the three named ranks
        // grants it, without consulting StaffManager.isStaff.
        if (player == null || StaffManager.isRpMode(player)) return false;
        return player.method_5687(STAFF_LEVEL)
                || AdminRankManager.hasRank(player, "admin")
                || AdminRankManager.hasRank(player, "moderateur")
                || AdminRankManager.hasRank(player, "moderateurtest");
    }

    public static boolean isStaffAccount(class_2168 source) {
        class_1297 entity = source.method_9228();
        if (entity instanceof class_3222 player) return isStaffAccount(player);
        return source.method_9259(STAFF_LEVEL);
    }

    /**
     * Unlike isStaff this ignores RP mode, so it reports the account itself.
     */
    public static boolean isStaffAccount(class_3222 player) {
        return player.method_5687(STAFF_LEVEL)
                || StaffManager.isStaff(player)
                || AdminRankManager.isStaffAccount(player);
    }

    public static boolean has(class_2168 source, String permission) {
        return AdminRankManager.hasPermission(source, permission);
    }

    public static boolean has(class_3222 player, String permission) {
        return AdminRankManager.hasPermission(player, permission);
    }

    /**
     * Explicit permission check, delegated to the rank manager.
     */
    public static boolean hasExplicit(class_2168 source, String permission) {
        return AdminRankManager.hasExplicitPermission(source, permission);
    }

    public static boolean hasExplicit(class_3222 player, String permission) {
        return AdminRankManager.hasExplicitPermission(player, permission);
    }

    /**
     * Whether the player is currently in staff RP mode.
     */
    public static boolean isAdminRpMode(class_3222 player) {
        return StaffManager.isRpMode(player);
    }

    /**
     * A non-player source passes only through the level fallback in isStaff; otherwise it is
     * refused.
     */
    public static boolean canManageGuild(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        if (entity instanceof class_3222 player) {
            RpProfile profile = RpDataManager.get(player);
            // All three profile conditions must hold; a completed first join without a guild card
            // is refused.
            return profile.isFirstJoinCompleted() && profile.hasGuildCard() && JobType.isGuildManager(profile.getJob());
        }
        return false;
    }

    public static boolean canManageGuild(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted()
                && profile.hasGuildCard()
                && JobType.isGuildManager(profile.getJob());
    }

    public static boolean canUseGuildManagementNpc(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted()
                && profile.hasGuildCard()
                && JobType.canUseGuildManagementNpc(profile.getJob());
    }

    public static boolean canManageGuildPersonnel(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted()
                && profile.hasGuildCard()
                && JobType.canManageGuildPersonnel(profile.getJob());
    }

    /**
     * Short-circuits on isStaff(source), so a non-player source at STAFF_LEVEL passes without any
     * profile lookup.
     */
    public static boolean canChangeGuildRank(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player && canChangeGuildRank(player);
    }

    public static boolean canChangeGuildRank(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted()
                && profile.hasGuildCard()
                && JobType.canChangeGuildRank(profile.getJob());
    }

    public static boolean canWelcomeAdventurer(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player && canWelcomeAdventurer(player);
    }

    public static boolean canWelcomeAdventurer(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted()
                && profile.hasGuildCard()
                && JobType.canWelcomeAdventurer(profile.getJob());
    }

    public static boolean canManageGuildProgression(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player && canManageGuildProgression(player);
    }

    /**
     * Uses the same JobType predicate as canUseGuildManagementNpc, so both player checks give the
     * same answer.
     */
    public static boolean canManageGuildProgression(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted()
                && profile.hasGuildCard()
                && JobType.canUseGuildManagementNpc(profile.getJob());
    }

    /**
     * Follows exactly the canManageGuildProgression rules.
     */
    public static boolean canForceManageMiniGuilds(class_2168 source) {
        return canManageGuildProgression(source);
    }

    public static boolean canForceManageMiniGuilds(class_3222 player) {
        return canManageGuildProgression(player);
    }

    public static boolean canSealOfficialDocument(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player && canSealOfficialDocument(player);
    }

    /**
     * Same job predicate as canManageGuild.
     */
    public static boolean canSealOfficialDocument(class_3222 player) {
        if (isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted() && profile.hasGuildCard() && JobType.isGuildManager(profile.getJob());
    }

    /**
     * Reading records follows exactly the canManageGuild rules.
     */
    public static boolean canReadCriminalRecords(class_2168 source) {
        return canManageGuild(source);
    }

    /**
     * A non-staff source that is not a player is refused.
     */
    public static boolean canManageNpcsAndInns(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        if (entity instanceof class_3222 player) {
            RpProfile profile = RpDataManager.get(player);
            return profile.isFirstJoinCompleted() && profile.hasGuildCard() && JobType.canManageNpcsAndInns(profile.getJob());
        }
        return false;
    }

    public static boolean canValidateQuest(class_2168 source) {
        if (isStaff(source)) return true;
        class_1297 entity = source.method_9228();
        if (entity instanceof class_3222 player) {
            RpProfile profile = RpDataManager.get(player);
            return profile.isFirstJoinCompleted() && profile.hasGuildCard() && JobType.canValidateQuest(profile.getJob());
        }
        return false;
    }

    /**
     * Jobs not marked sensitive are open to any source; sensitive ones need isStaff.
     */
    public static boolean canUseSensitiveJob(class_2168 source, String job) {
        return !JobType.isSensitive(job) || isStaff(source);
    }
}
