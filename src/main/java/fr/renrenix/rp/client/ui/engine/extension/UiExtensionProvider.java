package fr.renrenix.rp.client.ui.engine.extension;

import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;

import java.io.IOException;
import java.util.Optional;

/**
 * Optional extension provider loaded from the classpath via {@link java.util.ServiceLoader}.
 *
 * <p>The default methods are no-ops, so a provider only overrides the hooks it needs, such as
 * verbose diagnostics or globally reduced effects.</p>
 */
public interface UiExtensionProvider {
    default void initialize() {
        // Production no-op.
    }

    default UiFrameObserver createFrameObserver() {
        return UiFrameObserver.none();
    }

    default UiScreenExtension createScreenExtension(UiScreenExtension.Context context) {
        return UiScreenExtension.none();
    }

    /**
     * The facade passes the configured mode with null already replaced by FULL. If the provider
     * returns null, the facade uses that mode.
     */
    default UiEffectsMode effectsMode(UiEffectsMode configured) {
        return configured;
    }

    default boolean verboseLogging() {
        return false;
    }

    /**
     * An empty result means there is no override. The facade treats null as empty and lets
     * IOException reach its caller.
     */
    default Optional<String> textResourceOverride(UiResourcePath path) throws IOException {
        return Optional.empty();
    }
}
