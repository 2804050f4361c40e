package fr.renrenix.rp.data;

/** Décide si un joueur à terre peut se relever lui-même. */
public final class SelfRevivalPolicy {
    private SelfRevivalPolicy() {}

    /**
     * Every condition must hold; expiry is exclusive, so now == expiresAt already denies.
     */
    public static boolean allowed(boolean downed, boolean disconnected, long expiresAt,
                                  long now, boolean listedStaff,
                                  boolean roleplayMode) {
        return downed
                && !disconnected
                && now < expiresAt
                && listedStaff
                && !roleplayMode;
    }
}
