package fr.renrenix.rp.client.ui.engine.script.module;

import fr.renrenix.rp.client.ui.engine.cache.UiCacheManager;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Loads the initial scripts of a UI document and resolves the modules they import.
 */
public final class JsScriptLoader {
    private final UiCacheManager caches;
    private final ScriptLimits limits;

    public JsScriptLoader(UiCacheManager caches, ScriptLimits limits) {
        this.caches = Objects.requireNonNull(caches, "caches");
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    public JsScriptBundle load(UiDocument document, UiResourcePath documentPath) {
        UiDocument safeDocument = Objects.requireNonNull(document, "document");
        UiResourcePath safeDocumentPath = Objects.requireNonNull(documentPath, "documentPath").require(UiResourcePath.Kind.HTML);
        List<JsScriptUnit> scripts = new ArrayList<>();
        List<ScriptLoadDiagnostic> diagnostics = new ArrayList<>();
        long totalCharacters = 0;
        int inlineOrdinal = 0;
        int documentOrder = 0;
        for (UiElement element : safeDocument.elements()) {
            if (!"script".equals(element.tagName()) || insideTemplate(element)) {
                continue;
            }
            int order = documentOrder++;
            if (scripts.size() >= limits.source().maxModules()) {
                diagnostics.add(error(safeDocumentPath, element.sourceLine(), "JS_LOAD_COUNT", "Document exceeds the " + limits.source().maxModules() + " initial-script limit"));
                continue;
            }
            Optional<JsScriptUnit.Mode> mode = scriptMode(element, safeDocumentPath, diagnostics);
            if (mode.isEmpty()) continue;
            if (element.hasAttribute("async")) {
                diagnostics.add(warning(safeDocumentPath, element.sourceLine(), "JS_LOAD_ASYNC", "The async attribute is ignored to preserve deterministic script order"));
            }
            String inline = rawText(element);
            String sourceText;
            String sourceName;
            Optional<UiResourcePath> resourcePath;
            if (element.hasAttribute("src")) {
                if (!inline.isBlank()) {
                    diagnostics.add(warning(safeDocumentPath, element.sourceLine(), "JS_LOAD_INLINE_IGNORED", "Inline text is ignored when a script has a src attribute"));
                }
                UiResourcePath resolved;
                try {
                    resolved = UiResourcePath.resolve(safeDocumentPath, element.attribute("src")).require(UiResourcePath.Kind.JS);
                } catch (IllegalArgumentException exception) {
                    diagnostics.add(error(safeDocumentPath, element.sourceLine(), "JS_LOAD_PATH", bounded(exception.getMessage())));
                    continue;
                }
                try {
                    sourceText = caches.scriptSource(resolved);
                } catch (IOException exception) {
                    diagnostics.add(error(safeDocumentPath, element.sourceLine(), "JS_LOAD_IO", "Unable to load local script " + resolved + ": " + bounded(exception.getMessage())));
                    continue;
                }
                sourceName = resolved.toString();
                resourcePath = Optional.of(resolved);
            } else {
                sourceText = inline;
                sourceName = safeDocumentPath + "#inline-" + (++inlineOrdinal);
                resourcePath = Optional.empty();
            }
            if (sourceText.length() > limits.source().maxCharactersPerSource()) {
                diagnostics.add(error(safeDocumentPath, element.sourceLine(), "JS_LOAD_SIZE", "Script exceeds the " + limits.source().maxCharactersPerSource() + " character per-source limit"));
                continue;
            }
            long prospectiveTotal = totalCharacters + sourceText.length();
            if (prospectiveTotal > limits.source().maxTotalSourceCharacters()) {
                diagnostics.add(error(safeDocumentPath, element.sourceLine(), "JS_LOAD_TOTAL_SIZE", "Scripts exceed the " + limits.source().maxTotalSourceCharacters() + " total-character limit"));
                continue;
            }
            totalCharacters = prospectiveTotal;
            scripts.add(new JsScriptUnit(new JsSource(sourceName, sourceText), resourcePath, mode.get(), order, element.sourceLine()));
        }
        return new JsScriptBundle(scripts, diagnostics, Math.toIntExact(totalCharacters));
    }

    public JsSource loadModule(UiResourcePath importer, String reference) throws IOException {
        UiResourcePath module = resolveModule(importer, reference);
        String source = caches.scriptSource(module);
        if (source.length() > limits.source().maxCharactersPerSource()) {
            throw new IOException("module exceeds the JavaScript per-source limit: " + module);
        }
        return new JsSource(module.toString(), source);
    }

    public UiResourcePath resolveModule(UiResourcePath importer, String reference) {
        UiResourcePath safeImporter = Objects.requireNonNull(importer, "importer").require(UiResourcePath.Kind.JS);
        return UiResourcePath.resolve(safeImporter, reference).require(UiResourcePath.Kind.JS);
    }

    ScriptLimits limits() {
        return limits;
    }

    private static Optional<JsScriptUnit.Mode> scriptMode(
            UiElement element,
            UiResourcePath document,
            List<ScriptLoadDiagnostic> diagnostics) {
        String type = element.attribute("type").trim().toLowerCase(Locale.ROOT);
        if (type.isEmpty() || "text/javascript".equals(type) || "application/javascript".equals(type)) {
            return Optional.of(JsScriptUnit.Mode.CLASSIC);
        }
        if ("module".equals(type)) {
            return Optional.of(JsScriptUnit.Mode.MODULE);
        }
        diagnostics.add(warning(document, element.sourceLine(), "JS_LOAD_TYPE", "Unsupported script type ignored: " + bounded(type)));
        return Optional.empty();
    }

    private static String rawText(UiElement script) {
        StringBuilder source = new StringBuilder();
        for (UiNode child : script.children()) {
            if (child instanceof UiTextNode text) source.append(text.text());
        }
        return source.toString();
    }

    private static boolean insideTemplate(UiElement element) {
        for (UiElement parent = element.parent(); parent != null; parent = parent.parent()) {
            if ("template".equals(parent.tagName())) return true;
        }
        return false;
    }

    private static ScriptLoadDiagnostic error(UiResourcePath source, int line, String code, String message) {
        return new ScriptLoadDiagnostic(ScriptLoadDiagnostic.Severity.ERROR, code, source.toString(), line, message);
    }

    private static ScriptLoadDiagnostic warning(UiResourcePath source, int line, String code, String message) {
        return new ScriptLoadDiagnostic(ScriptLoadDiagnostic.Severity.WARNING, code, source.toString(), line, message);
    }

    private static String bounded(String message) {
        String safe = Objects.requireNonNullElse(message, "unknown error");
        return safe.length() <= 240 ? safe : safe.substring(0, 240);
    }
}
