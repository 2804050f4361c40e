/*
 * Wraps at most one UiExtensionProvider discovered through ServiceLoader and exposes its hooks as
 * static calls that never fail because of the provider. Each call forwards to the selected
 * provider, replaces a null result with the matching no-op or fallback value, and turns a
 * RuntimeException or LinkageError into a logged warning plus that same fallback. The provider is
 * chosen once, when the class initializes, and is used for the lifetime of the class loader.
 */
package fr.renrenix.rp.client.ui.engine.extension;

import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Null-safe loader and facade for the optional UI extension SPI. */
public final class UiExtensions {
    /**
     * LOGGER and NONE must be declared before PROVIDER, because loadProvider() reads both during
     * static initialization and would otherwise see null.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("renrenix_rp-ui-extensions");
    private static final UiExtensionProvider NONE = new UiExtensionProvider() { };
    private static final UiExtensionProvider PROVIDER = loadProvider();
    /**
     * Set before the provider hook runs, so a provider whose initialize() throws is not retried on
     * later calls.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    private UiExtensions() {
    }

    public static void initialize() {
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        try {
            PROVIDER.initialize();
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[Renrenix UI] Optional UI extension initialization failed", exception);
        }
    }

    public static UiFrameObserver createFrameObserver() {
        try {
            return Objects.requireNonNullElse(PROVIDER.createFrameObserver(), UiFrameObserver.none());
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[Renrenix UI] Optional frame observer could not be created", exception);
            return UiFrameObserver.none();
        }
    }

    /**
     * A null context makes requireNonNull throw inside the try, so the caller gets none() and a
     * logged warning rather than an exception.
     */
    public static UiScreenExtension createScreenExtension(UiScreenExtension.Context context) {
        try {
            return Objects.requireNonNullElse(
                    PROVIDER.createScreenExtension(Objects.requireNonNull(context, "context")),
                    UiScreenExtension.none());
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[Renrenix UI] Optional screen extension could not be created", exception);
            return UiScreenExtension.none();
        }
    }

    /**
     * A null configured mode falls back to FULL, and that fallback is both what the provider
     * receives and what is returned if the provider returns null or throws.
     */
    public static UiEffectsMode effectsMode(UiEffectsMode configured) {
        UiEffectsMode fallback = Objects.requireNonNullElse(configured, UiEffectsMode.FULL);
        try {
            return Objects.requireNonNullElse(PROVIDER.effectsMode(fallback), fallback);
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[Renrenix UI] Optional effects override was rejected", exception);
            return fallback;
        }
    }

    /**
     * Failures here return false without logging.
     */
    public static boolean verboseLogging() {
        try {
            return PROVIDER.verboseLogging();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * A checked IOException from the provider is passed to the caller, while a null path or
     * provider runtime failure yields Optional.empty() with a warning.
     */
    public static Optional<String> textResourceOverride(UiResourcePath path) throws IOException {
        try {
            return Objects.requireNonNullElse(
                    PROVIDER.textResourceOverride(Objects.requireNonNull(path, "path")),
                    Optional.empty());
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[Renrenix UI] Optional text resource override was rejected", exception);
            return Optional.empty();
        }
    }

    /**
     * The first provider the iterator yields wins; any further ones are only reported, and a
     * broken service configuration falls back to NONE.
     */
    private static UiExtensionProvider loadProvider() {
        try {
            Iterator<UiExtensionProvider> providers = ServiceLoader
                    .load(UiExtensionProvider.class, UiExtensionProvider.class.getClassLoader())
                    .iterator();
            if (!providers.hasNext()) {
                return NONE;
            }
            UiExtensionProvider selected = Objects.requireNonNullElse(providers.next(), NONE);
            if (providers.hasNext()) {
                LOGGER.warn("[Renrenix UI] Multiple optional UI extension providers found; using {}",
                        selected.getClass().getName());
            }
            return selected;
        } catch (ServiceConfigurationError | RuntimeException | LinkageError exception) {
            LOGGER.warn("[Renrenix UI] Optional UI extension provider could not be loaded", exception);
            return NONE;
        }
    }
}
