package fr.renrenix.rp.jobs.forge;

/**
 * Life cycle of a forge order, from the open request to delivery. REFUSED, CANCELLED and
 * DELIVERED end the order.
 */
public enum ForgeOrderState {
    OPEN,
    ACCEPTED,
    REFUSED,
    CANCELLED,
    IN_PROGRESS,
    READY,
    DELIVERING,
    DELIVERED;

    public boolean terminal() {
        return this == REFUSED || this == CANCELLED || this == DELIVERED;
    }
}
