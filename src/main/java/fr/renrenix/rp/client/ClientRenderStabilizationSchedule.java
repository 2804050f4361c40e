package fr.renrenix.rp.client;

/** Pure scheduler for the client's delayed rendering reload milestones. */
final class ClientRenderStabilizationSchedule {
    static final int JOIN_SETTLE_TICKS = 40;
    static final int JOIN_SETTLE_HARD_LIMIT_TICKS = 80;
    static final int JOIN_CONVERGENCE_TICKS = 100;
    static final int RESOURCE_SETTLE_TICKS = 40;
    static final int RESOURCE_HARD_LIMIT_TICKS = 80;
    static final int BIOME_SETTLE_TICKS = 8;
    static final int BIOME_HARD_LIMIT_TICKS = 20;

    /**
     * Long.MAX_VALUE marks an unset milestone, so the "<= currentTick" checks never fire for it.
     */
    private static final long NONE = Long.MAX_VALUE;

    private long currentTick;
    private long settleDueTick = NONE;
    private long settleHardLimitTick = NONE;
    private long biomeDueTick = NONE;
    private long biomeHardLimitTick = NONE;
    private long convergenceDueTick = NONE;
    private long dirtyGeneration;
    /**
     * Apart from convergence, a reload is reported only while dirtyGeneration is ahead of
     * reloadedGeneration, so several requests before one due milestone collapse into a single reload.
     */
    private long reloadedGeneration;

    /**
     * Drops every pending milestone. Settle is set to +40 ticks (with +80 as the cap for later
     * requests) and a convergence reload to +100.
     */
    void requestJoinOrWorldChange() {
        clearMilestones();
        markDirty();
        settleDueTick = currentTick + JOIN_SETTLE_TICKS;
        settleHardLimitTick = currentTick + JOIN_SETTLE_HARD_LIMIT_TICKS;
        convergenceDueTick = currentTick + JOIN_CONVERGENCE_TICKS;
    }

    void requestResourcesReloaded() {
        markDirty();
        requestSettledReload(RESOURCE_SETTLE_TICKS, RESOURCE_HARD_LIMIT_TICKS);
    }

    void requestRecovery() {
        /* Recovery settles for a single tick before reloading. */
        markDirty();
        requestSettledReload(1, 1);
    }

    /**
     * Same debounce with 8 and 20 ticks, so requests arriving on every tick from tick 0 still fire
     * by tick 20.
     */
    void requestBiomeRefresh() {
        markDirty();
        if (biomeDueTick == NONE) {
            biomeDueTick = currentTick + BIOME_SETTLE_TICKS;
            biomeHardLimitTick = currentTick + BIOME_HARD_LIMIT_TICKS;
            return;
        }
        biomeDueTick = Math.min(currentTick + BIOME_SETTLE_TICKS, biomeHardLimitTick);
    }

    /**
     * Advances one tick and returns true when the caller should reload. If the world is not ready,
     * all milestones are dropped. If overlayClear is false, due milestones wait. Every due
     * milestone is consumed together, but true is returned only for unhandled changes or a due
     * convergence milestone.
     */
    boolean tick(boolean worldReady, boolean overlayClear) {
        currentTick++;
        if (!worldReady) {
            clearMilestones();
            return false;
        }
        if (!overlayClear || !hasDueMilestone()) {
            return false;
        }
        boolean convergenceDue = convergenceDueTick <= currentTick;
        consumeDueMilestones();
        if (!convergenceDue && reloadedGeneration == dirtyGeneration) {
            return false;
        }
        reloadedGeneration = dirtyGeneration;
        return true;
    }

    void reset() {
        clearMilestones();
    }

    boolean hasPendingReload() {
        return settleDueTick != NONE
                || biomeDueTick != NONE
                || convergenceDueTick != NONE;
    }

    /**
     * Debounce. The first request sets due = now + settle plus a hard limit, and later requests
     * push due forward but never past that limit. E.g. a request at tick 0 sets 40 and 80; another
     * at tick 50 moves due to 80, not 90.
     */
    private void requestSettledReload(int settleTicks, int hardLimitTicks) {
        if (settleDueTick == NONE) {
            settleDueTick = currentTick + settleTicks;
            settleHardLimitTick = currentTick + hardLimitTicks;
            return;
        }
        settleDueTick = Math.min(currentTick + settleTicks, settleHardLimitTick);
    }

    private void markDirty() {
        dirtyGeneration++;
        if (dirtyGeneration == Long.MIN_VALUE) {
            /* Restart generations on overflow so the pending reload still differs. */
            dirtyGeneration = 1L;
            reloadedGeneration = 0L;
        }
    }

    private boolean hasDueMilestone() {
        return settleDueTick <= currentTick
                || biomeDueTick <= currentTick
                || convergenceDueTick <= currentTick;
    }

    private void consumeDueMilestones() {
        if (settleDueTick <= currentTick) {
            settleDueTick = NONE;
            settleHardLimitTick = NONE;
        }
        if (biomeDueTick <= currentTick) {
            biomeDueTick = NONE;
            biomeHardLimitTick = NONE;
        }
        if (convergenceDueTick <= currentTick) {
            convergenceDueTick = NONE;
        }
    }

    private void clearMilestones() {
        settleDueTick = NONE;
        settleHardLimitTick = NONE;
        biomeDueTick = NONE;
        biomeHardLimitTick = NONE;
        convergenceDueTick = NONE;
    }
}
