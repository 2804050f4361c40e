/*
 * Holds everything the property menu shows for one property: identity, occupants, owner, guild,
 * bank, rights, diplomacy, requested page and chest state. The two shorter constructors chain into
 * the canonical one. The eighteen-argument form supplies a default chest status text, and the
 * nineteen-argument form sets both chest flags to false, so those forms produce a menu without
 * chest actions.
 */
package fr.renrenix.rp.client.screen;

public record PropertyMenuSnapshot(int propertyId, String propertyName, String propertyType,
        String occupants, int count, int max, String ownerDisplay, boolean hasGuild,
        String guildName, long bankBalance, boolean canManageResidents, boolean canViewBank,
        boolean canManageBank, int guildMemberCount, String diplomacy,
        String diplomacyTargets, boolean hasAllianceRequest, int initialPage,
        String protectedChests, boolean hasProtectedChests, boolean canOpenProtectedChest) {
    /**
     * Without chest flags, hasProtectedChests and canOpenProtectedChest are false, which hides the
     * chest action row and disables the open button in the screen.
     */
    public PropertyMenuSnapshot(int propertyId, String propertyName, String propertyType,
            String occupants, int count, int max, String ownerDisplay, boolean hasGuild,
            String guildName, long bankBalance, boolean canManageResidents,
            boolean canViewBank, boolean canManageBank, int guildMemberCount,
            String diplomacy, String diplomacyTargets, boolean hasAllianceRequest,
            int initialPage, String protectedChests) {
        this(propertyId, propertyName, propertyType, occupants, count, max, ownerDisplay,
                hasGuild, guildName, bankBalance, canManageResidents, canViewBank,
                canManageBank, guildMemberCount, diplomacy, diplomacyTargets,
                hasAllianceRequest, initialPage, protectedChests, false, false);
    }

    /**
     * Without chest text, the screen receives this default chest status line.
     */
    public PropertyMenuSnapshot(int propertyId, String propertyName, String propertyType,
            String occupants, int count, int max, String ownerDisplay, boolean hasGuild,
            String guildName, long bankBalance, boolean canManageResidents,
            boolean canViewBank, boolean canManageBank, int guildMemberCount,
            String diplomacy, String diplomacyTargets, boolean hasAllianceRequest,
            int initialPage) {
        this(propertyId, propertyName, propertyType, occupants, count, max, ownerDisplay,
                hasGuild, guildName, bankBalance, canManageResidents, canViewBank,
                canManageBank, guildMemberCount, diplomacy, diplomacyTargets,
                hasAllianceRequest, initialPage, "État des coffres non communiqué.");
    }
}
