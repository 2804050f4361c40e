/*
 * Maps each mesh output, by object identity, to the capture that owns it. A capture is passed to
 * the release callback at most once, and only after uploaded and then installed have both named
 * its output. Entries stay until discard removes them, and every method locks on the tracker.
 */
package fr.renrenix.rp.client.render;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Tracks which capture owns each mesh output. A capture is acknowledged once
 * its output has been uploaded and then installed, and only once.
 */
final class OpenableUploadTracker<T> {
    /**
     * Keys compare by reference, so two equal but distinct outputs are tracked separately.
     */
    private final Map<Object, Entry<T>> pending = new IdentityHashMap<>();

    synchronized void retain(Object output, T capture) {
        // Registering an output that is already tracked throws instead of replacing its owner.
        if (pending.putIfAbsent(output, new Entry<>(capture)) != null) {
            throw new IllegalStateException("A mesh output may only own one compilation");
        }
    }

    synchronized void uploaded(Collection<?> outputs) {
        for (Object output : outputs) {
            Entry<T> entry = pending.get(output);
            if (entry != null) {
                entry.uploaded = true;
            }
        }
    }

    synchronized void installed(Collection<?> outputs, Consumer<T> releaseWhenClosed) {
        for (Object output : outputs) {
            Entry<T> entry = pending.get(output);
            // Outputs not yet uploaded are skipped and stay pending, so a later installed call can
            // still release them; ones already installed are skipped so release happens only once.
            if (entry == null || !entry.uploaded || entry.installed) {
                continue;
            }
            entry.installed = true;
            releaseWhenClosed.accept(entry.capture);
        }
    }

    synchronized T discard(Object output) {
        // Removes the output whatever its progress and returns its capture, or null when the
        // output is unknown.
        Entry<T> entry = pending.remove(output);
        return entry == null ? null : entry.capture;
    }

    synchronized int size() {
        return pending.size();
    }

    private static final class Entry<T> {
        private final T capture;
        private boolean uploaded;
        private boolean installed;

        private Entry(T capture) {
            this.capture = capture;
        }
    }
}
