package fr.renrenix.rp.data;

/** Decision logic for access zone enforcement. */
public final class AccessZoneEnforcementPolicy {
    /**
     * Records are immutable, so one shared instance serves every allowed crossing.
     */
    private static final Decision ALLOW = new Decision(false, false, false);

    private AccessZoneEnforcementPolicy() {}

    /**
     * Returns a decision solely from the mode and requirement outcome; a missing
     * mode is treated as strict.
     *
     * <p>Nothing in this method reads player, world, audit, throttling or movement
     * state; evaluating the decision is side-effect free.
     */
    public static Decision decide(AccessZoneMode mode, boolean requirementsMet) {
        AccessZoneMode safeMode = mode == null ? AccessZoneMode.STRICT : mode;
        // Met requirements allow a crossing in every mode.
        if (requirementsMet || safeMode == AccessZoneMode.FREE) {
            return ALLOW;
        }
        return switch (safeMode) {
            // STRICT notifies and blocks, WARNING only notifies, and CONTROLLED notifies and
            // audits without blocking.
            case STRICT -> new Decision(true, false, true);
            case WARNING -> new Decision(true, false, false);
            case CONTROLLED -> new Decision(true, true, false);
            // Never reached, because FREE returns above. This arm keeps the switch exhaustive.
            case FREE -> ALLOW;
        };
    }

    /** Immutable effects requested by a denied zone crossing. */
    public record Decision(
            boolean notifyPlayer,
            boolean auditEntry,
            boolean blockMovement) {
    }
}
