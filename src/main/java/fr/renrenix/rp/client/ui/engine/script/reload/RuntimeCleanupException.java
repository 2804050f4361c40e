package fr.renrenix.rp.client.ui.engine.script.reload;

/**
 * Indicates that one or more recoverable cleanup obligations failed after the primary operation
 * had either succeeded or produced another failure.
 */
public final class RuntimeCleanupException extends RuntimeException {

    /**
     * Package-private, so only cleanup code in this package raises it.
     */
    RuntimeCleanupException(String message, Throwable cause) {
        super(message, cause);
    }
}
