package fr.renrenix.rp.client.staff;

/** Origine d'ouverture d'un écran de module staff. */
public enum StaffScreenOrigin {
    /**
     * The only origin back() treats specially. All the others return to the parent screen.
     */
    STAFF_HUB,
    STANDALONE,
    NPC,
    COMMAND
}
