/*
 * Wires the client UI engine into the game: register installs shaders, a resource loader with its
 * caches, a reload listener and a client command, and does so at most once. The loader and cache
 * manager live in two volatile statics that installResources replaces together on each reload.
 * cache() and resourceLoader() fill them lazily when register ran before resources existed.
 * loadScreen reads an HTML document through the cache and collects its linked and inline
 * stylesheets. invalidateAll clears the cache and every registered texture clearer.
 */
package fr.renrenix.rp.client.ui.engine;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.client.ui.engine.cache.UiCacheManager;
import fr.renrenix.rp.client.ui.engine.config.RenrenixUiConfig;
import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDiagnostic;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.extension.UiExtensions;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.render.UiShapeShaderRegistry;
import fr.renrenix.rp.client.ui.engine.render.UiSmoothTextShaderRegistry;
import fr.renrenix.rp.client.ui.engine.render.clip.UiRoundedClipShaderRegistry;
import fr.renrenix.rp.client.ui.engine.render.svg.UiVectorShaderRegistry;
import fr.renrenix.rp.client.ui.engine.resource.UiResourceLoader;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.utils.RpText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/**
 * Registration point for the client-only CSS/DOM-like interface engine.
 *
 * <p>Resource bindings are installed at registration and on every resource
 * reload. A client command lets the UI effects be switched without restarting
 * the client.</p>
 */
public final class RenrenixUiEngine {
    private static final class_2960 RELOAD_LISTENER =
            new class_2960("renrenix_rp", "ui_engine");
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private static volatile UiResourceLoader resources;
    private static volatile UiCacheManager caches;

    private RenrenixUiEngine() {
    }

    public static void register() {
        // compareAndSet makes a second or concurrent call return at once, so the listener and the
        // command are not registered twice.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        // Shaders are registered before the resources are installed.
        UiShapeShaderRegistry.register();
        UiVectorShaderRegistry.register();
        UiRoundedClipShaderRegistry.register();
        UiSmoothTextShaderRegistry.register();

        class_310 client = class_310.method_1551();
        class_3300 initialResources = client.method_1478();
        // When resources are not available yet, installation is left to the first cache() call.
        if (initialResources != null) {
            installResources(initialResources);
        }

        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return RELOAD_LISTENER;
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Each reload builds a new loader and cache manager, so later lookups no longer go
                // through the old instances. The rebuild of the open screen is then queued with
                // execute on the client instead of running inside the listener.
                installResources(manager);
                class_310 clientAtReload = class_310.method_1551();
                clientAtReload.execute(() -> reloadOpenTarget(clientAtReload, "resource-pack reload"));
            }
        });

        registerEffectsCommand();

        UiLog.info("Native engine ready");
    }

    /**
     * Initializes the registered UI extensions.
     */
    public static void initializeExtensions() {
        UiExtensions.initialize();
    }


    /**
     * Loads a screen document together with its linked and inline stylesheets.
     * Linked stylesheets must resolve to local CSS resources; an invalid
     * reference is reported as a diagnostic and fails the load.
     */
    public static LoadedScreen loadScreen(UiResourcePath documentPath) throws IOException {
        UiResourcePath htmlPath = Objects.requireNonNull(documentPath,
                "documentPath").require(UiResourcePath.Kind.HTML);
        // Elements are scanned in document order, so the stylesheet list keeps the order in which
        // link and style elements appear.
        UiDocument document = cache().document(htmlPath);
        List<StyleSheet> styleSheets = new ArrayList<>();
        CssParser inlineParser = new CssParser();
        for (UiElement element : document.elements()) {
            // Only a lowercase link tag matches, while the rel value is compared ignoring case.
            if ("link".equals(element.tagName()) && "stylesheet".equalsIgnoreCase(element.attribute("rel"))) {
                String href = element.attribute("href");
                try {
                    // The href is resolved relative to the HTML path and must name a CSS resource.
                    // An IllegalArgumentException from either step becomes an ERROR diagnostic on
                    // the document, is logged, and fails the whole load as an IOException.
                    UiResourcePath cssPath = resourceLoader().resolve(htmlPath, href)
                            .require(UiResourcePath.Kind.CSS);
                    styleSheets.add(cache().styleSheet(cssPath));
                } catch (IllegalArgumentException exception) {
                    UiDiagnostic diagnostic = new UiDiagnostic(UiDiagnostic.Severity.ERROR, document.source(),
                            element.sourceLine(), "Invalid local stylesheet reference '" + href + "': "
                            + exception.getMessage());
                    document.addDiagnostic(diagnostic);
                    UiLog.diagnostics(List.of(diagnostic));
                    throw new IOException(diagnostic.message(), exception);
                }
            } else if ("style".equals(element.tagName()) && !element.textContent().isBlank()) {
                // Blank style elements are skipped. Each inline sheet is labeled with the document
                // source and its line, such as source#inline:12, and its parse diagnostics are
                // recorded and logged without failing the load.
                StyleSheet inline = inlineParser.parse(element.textContent(),
                        document.source() + "#inline:" + element.sourceLine());
                styleSheets.add(inline);
                inline.diagnostics().forEach(document::addDiagnostic);
                UiLog.diagnostics(inline.diagnostics());
            }
        }
        UiLog.info("Loaded {} (DOM: {} nodes, CSS: {} sheet(s), cache revision: {})",
                htmlPath, document.elements().size(), styleSheets.size(), cache().revision());
        return new LoadedScreen(document, List.copyOf(styleSheets), htmlPath, cache().revision());
    }

    public static void invalidateAll(String reason) {
        // Caches are cleared before the texture clearers run; a null reason is logged as manual.
        cache().invalidateAll();
        TextureCaches.clear();
        UiLog.info("UI refresh requested ({})", Objects.requireNonNullElse(reason, "manual"));
    }

    public static void reloadOpenTarget(class_310 client, String reason) {
        // A null client, or a field_1755 that isn't a UiReloadTarget, does nothing.
        if (client != null && client.field_1755 instanceof UiReloadTarget reloadTarget) {
            reloadTarget.reloadUi(reason);
        }
    }

    /** Returns the configured visual effect mode as adjusted by the extensions. */
    public static UiEffectsMode effectsMode() {
        UiEffectsMode configured = RenrenixUiConfig.get().effectsMode();
        // Extensions may replace the configured mode, so the result can differ from what the
        // effects command last saved.
        return UiExtensions.effectsMode(configured);
    }

    /**
     * Resolves an optional benchmark-only override. The fallback is used when no
     * benchmark is active, the override is blank or it names no known mode.
     */
    static UiEffectsMode resolveEffectsMode(String override, boolean benchmarkActive, UiEffectsMode fallback) {
        // A null fallback means FULL. With a benchmark active, " reduced " is trimmed and
        // uppercased to REDUCED, while an unknown name such as "xyz" makes valueOf throw and
        // returns the fallback.
        UiEffectsMode safeFallback = Objects.requireNonNullElse(fallback, UiEffectsMode.FULL);
        if (!benchmarkActive || override == null || override.isBlank()) {
            return safeFallback;
        }
        try {
            return UiEffectsMode.valueOf(override.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return safeFallback;
        }
    }
    public static UiCacheManager cache() {
        UiCacheManager current = caches;
        // Resources are installed lazily on first use. While method_1478 still returns null this
        // throws IllegalStateException, so the cache can't be used before resources exist.
        if (current == null) {
            class_3300 manager = class_310.method_1551().method_1478();
            if (manager == null) {
                throw new IllegalStateException("Minecraft resources are not ready yet");
            }
            installResources(manager);
            current = caches;
        }
        return current;
    }

    public static UiResourceLoader resourceLoader() {
        UiResourceLoader current = resources;
        if (current == null) {
            // cache() is called for its side effect, because installResources sets the loader
            // together with the caches.
            cache();
            current = resources;
        }
        return current;
    }

    /**
     * Synchronized so that two installs can't interleave and pair one call's loader with another
     * call's caches. The loader is assigned first because the cache manager is built from it.
     */
    private static synchronized void installResources(class_3300 manager) {
        resources = new UiResourceLoader(Objects.requireNonNull(manager, "manager"));
        caches = new UiCacheManager(resources);
    }

    private static void registerEffectsCommand() {
        // The command tree is added every time the callback fires with a dispatcher.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> registerEffectsCommands(dispatcher));
    }

    /**
     * Builds /renrenix-ui effects [on|off|full|reduced]. "on" is the same as "full", and no
     * argument shows the current mode.
     */
    static void registerEffectsCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        Objects.requireNonNull(dispatcher, "dispatcher");
        dispatcher.register(ClientCommandManager.literal("renrenix-ui")
                .then(effectsBranch()));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> effectsBranch() {
        // Brigadier runs the executes of the deepest matched literal: bare effects shows the mode,
        // and on and full both select FULL.
        return ClientCommandManager.literal("effects")
                .executes(context -> showEffects(context.getSource()))
                .then(ClientCommandManager.literal("on")
                        .executes(context -> setEffects(context.getSource(), UiEffectsMode.FULL)))
                .then(ClientCommandManager.literal("off")
                        .executes(context -> setEffects(context.getSource(), UiEffectsMode.OFF)))
                .then(ClientCommandManager.literal("full")
                        .executes(context -> setEffects(context.getSource(), UiEffectsMode.FULL)))
                .then(ClientCommandManager.literal("reduced")
                        .executes(context -> setEffects(context.getSource(), UiEffectsMode.REDUCED)));
    }

    private static int showEffects(FabricClientCommandSource source) {
        // Shows effectsMode(), which is the mode after extension adjustment rather than the raw
        // config value. Returning 1 reports success to Brigadier.
        source.sendFeedback(RpText.readable(PREFIX + " Effets : " + effectsMode().name().toLowerCase(Locale.ROOT)));
        return 1;
    }

    private static int setEffects(FabricClientCommandSource source, UiEffectsMode mode) {
        // When the config can't store the mode, an error is sent and 0 is returned; otherwise the
        // feedback echoes the requested mode.
        if (!RenrenixUiConfig.get().setEffectsMode(mode)) {
            source.sendError(RpText.error(PREFIX + " Impossible d'enregistrer le réglage."));
            return 0;
        }
        source.sendFeedback(RpText.readable(PREFIX + " Effets : " + mode.name().toLowerCase(Locale.ROOT)));
        return 1;
    }

    private static final String PREFIX = UiLog.PREFIX;

    /** Container for DOM, parsed CSS, and cache revision anchored to a screen. */
    public record LoadedScreen(UiDocument document, List<StyleSheet> styleSheets,
                               UiResourcePath source, long cacheRevision) {
        public LoadedScreen {
            Objects.requireNonNull(document, "document");
            // List.copyOf makes the sheets unmodifiable and throws NullPointerException for a null
            // list or a null entry.
            styleSheets = List.copyOf(styleSheets);
            Objects.requireNonNull(source, "source");
        }
    }

    /**
     * Texture cache clearers run whenever all UI caches are invalidated. Each
     * registration can be removed through the returned subscription.
     */
    public static final class TextureCaches {
        /**
         * Guarded by the TextureCaches class lock, which register, clear and the removal callback
         * all take.
         */
        private static final List<Runnable> CLEARERS = new ArrayList<>();

        private TextureCaches() {
        }

        public static synchronized UiSubscription register(Runnable clearer) {
            Runnable safe = Objects.requireNonNull(clearer, "clearer");
            CLEARERS.add(safe);
            // The subscription removes this exact Runnable once, so a Runnable registered twice
            // loses one entry per subscription.
            return UiSubscription.once(() -> {
                synchronized (TextureCaches.class) {
                    CLEARERS.remove(safe);
                }
            });
        }

        private static synchronized void clear() {
            // Iterating over a copy lets a clearer unsubscribe during clear, since the class lock
            // is reentrant for the same thread.
            for (Runnable clearer : List.copyOf(CLEARERS)) {
                clearer.run();
            }
        }
    }
}
