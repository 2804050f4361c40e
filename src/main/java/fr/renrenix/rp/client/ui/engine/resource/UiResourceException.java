package fr.renrenix.rp.client.ui.engine.resource;

import java.io.IOException;

/** Dedicated I/O exception used when a local UI resource cannot be read. */
public final class UiResourceException extends IOException {
    /**
     * Keeps the underlying read failure as the cause, so callers still see its details.
     */
    public UiResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
