/*
 * Decides which forge order state changes are allowed. An order goes from OPEN to ACCEPTED,
 * REFUSED or CANCELLED, then through IN_PROGRESS and READY to DELIVERING and DELIVERED, and
 * DELIVERING may fall back to READY.
 */
package fr.renrenix.rp.jobs.forge;

public final class ForgeOrderPolicy {
    private ForgeOrderPolicy() {
    }

    public static boolean canTransition(ForgeOrderState from, ForgeOrderState to) {
        // Null states, moves to the same state and any move out of a terminal state are refused
        // before the switch runs.
        if (from == null || to == null || from.terminal() || from == to) return false;
        return switch (from) {
            case OPEN -> to == ForgeOrderState.ACCEPTED || to == ForgeOrderState.REFUSED || to == ForgeOrderState.CANCELLED;
            case ACCEPTED -> to == ForgeOrderState.IN_PROGRESS || to == ForgeOrderState.CANCELLED;
            case IN_PROGRESS -> to == ForgeOrderState.READY;
            case READY -> to == ForgeOrderState.DELIVERING;
            case DELIVERING -> to == ForgeOrderState.DELIVERED || to == ForgeOrderState.READY;
            default -> false;
        };
    }
}
