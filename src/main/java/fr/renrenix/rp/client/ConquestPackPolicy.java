package fr.renrenix.rp.client;

/** Indique si le pack Conquest est requis pour le profil de pack donné. */
public final class ConquestPackPolicy {
    private ConquestPackPolicy() {
    }

    /**
     * True only when compatible is set and the name is one of these two exact, case-sensitive
     * profile names.
     */
    public static boolean required(String profileName, boolean compatible) {
        return compatible
                && ("conquest:rp_crrp".equals(profileName)
                || "file/Conquest_1.20.zip".equals(profileName));
    }
}
