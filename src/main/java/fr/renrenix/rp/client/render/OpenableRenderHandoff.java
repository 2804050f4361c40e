/*
 * Holds the timing of one queued animation and whether the static mesh has been left out of
 * uploaded buffers, with every method synchronized so build, upload and render callers see one
 * consistent state.
 */
package fr.renrenix.rp.client.render;

final class OpenableRenderHandoff {
    static final long MAX_START_WAIT_NANOS = 1_000_000_000L;
    private final long queuedAt;
    private final long duration;
    private boolean staticSuppressed;
    private boolean uploadObserved;
    private boolean cancelled;
    OpenableRenderHandoff(long now, long duration, boolean alreadySuppressed) {
        // The duration is clamped to at least 1 so progress never divides by zero, and a handoff
        // that starts suppressed counts as already uploaded.
        queuedAt = now; this.duration = Math.max(1L, duration); if (alreadySuppressed) uploaded(true, now);
    }
    synchronized boolean suppressInNextBuild(long now) { return !motionEnded(now); }
    synchronized void uploaded(boolean suppressed, long now) { uploadObserved = true; staticSuppressed = suppressed; }
    synchronized void buffersUploaded(boolean omitted, boolean metadataInstalled, boolean visibleLayer, boolean layerUploaded, long now) {
        // An upload only counts when metadata was installed, the layer is not visible, or the
        // layer was uploaded; the static mesh counts as hidden when the layer is invisible or the
        // geometry was omitted.
        if (metadataInstalled || !visibleLayer || layerUploaded) uploaded(!visibleLayer || omitted, now);
    }
    synchronized boolean drawDynamic() { return staticSuppressed; }
    synchronized void cancelMotion() { cancelled = true; }
    synchronized boolean motionEnded(long now) { return cancelled || now - queuedAt >= duration; }
    // Done once the static mesh is shown again and the motion is over; an unseen upload is waited for at most MAX_START_WAIT_NANOS.
    synchronized boolean finished(long now) {
        return !staticSuppressed && motionEnded(now) && (uploadObserved || now - queuedAt >= MAX_START_WAIT_NANOS);
    }
    /**
     * With a duration of 500 and 250 elapsed this gives 0.5, and the result is clamped to between
     * 0 and 1.
     */
    synchronized float progress(long now) { return Math.max(0f, Math.min(1f, (float) ((double) (now - queuedAt) / duration))); }
}
