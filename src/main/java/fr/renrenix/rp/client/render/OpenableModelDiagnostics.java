/*
 * Logs at most one warning per 30-second window for models rejected during mesh capture, and
 * counts the rejections in between so the next warning reports them.
 */
package fr.renrenix.rp.client.render;

/** Rate-limited logging of rejected animation models; incidents in between are counted and reported together. */
final class OpenableModelDiagnostics {
    /**
     * nanoTime after which the next warning may be logged; zero means nothing has been logged yet.
     */
    private static final java.util.concurrent.atomic.AtomicLong NEXT_LOG =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Rejections suppressed since the last warning, reported and reset when one is logged.
     */
    private static final java.util.concurrent.atomic.AtomicInteger GROUPED =
            new java.util.concurrent.atomic.AtomicInteger();

    private OpenableModelDiagnostics() {
    }

    static void rejected(net.minecraft.class_2680 state, RuntimeException failure) {
        long now = System.nanoTime();
        long previous = NEXT_LOG.get();
        // Subtracting rather than comparing keeps the test right if nanoTime wraps; the
        // compare-and-set lets only one racing thread log and push the window 30 s ahead, while
        // the others are counted.
        if ((previous == 0L || now - previous >= 0L)
                && NEXT_LOG.compareAndSet(previous, now + java.util.concurrent.TimeUnit.SECONDS
                        .toNanos(30))) {
            String detail = failure.toString();
            // Failure text is cut to 300 characters to keep one warning short.
            if (detail.length() > 300) detail = detail.substring(0, 300);
            org.slf4j.LoggerFactory.getLogger("Renrenix/Openable").warn(
                    "Animation model rejected before chunk suppression. Block: {}. Reason: {}. Grouped incidents: {}. Normal rendering retained.",
                    state == null ? "unknown"
                            : net.minecraft.class_7923.field_41175.method_10221(state.method_26204()),
                    detail, GROUPED.getAndSet(0));
            return;
        }
        // The count stops at Integer.MAX_VALUE instead of wrapping to a negative number.
        GROUPED.getAndUpdate(value -> value == Integer.MAX_VALUE ? value : value + 1);
    }
}
