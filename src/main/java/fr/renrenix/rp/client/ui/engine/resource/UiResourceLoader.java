/*
 * Turns a UiResourcePath into UI content. Each public load method first checks the path's
 * extension with require, which throws IllegalArgumentException before anything is read. readText
 * then supplies the text, and the matching parser builds a UiDocument or StyleSheet whose
 * diagnostics go to UiLog; script sources are returned as raw text. readText prefers an override
 * from UiExtensions and otherwise reads through the resourceManager in 8192-character chunks,
 * applying the same size cap to both sources.
 */
package fr.renrenix.rp.client.ui.engine.resource;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.extension.UiExtensions;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.parser.HtmlParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

/**
 * Loads UI documents, stylesheets and script sources from local resources.
 * Authored overrides take precedence over the resource manager.
 */
public final class UiResourceLoader {
    /**
     * The cap counts characters, not bytes: 1024 * 1024 = 1,048,576 characters, for overrides and
     * read text alike.
     */
    private static final int MAX_TEXT_LENGTH = 1024 * 1024;
    private final class_3300 resourceManager;
    private final HtmlParser htmlParser;
    private final CssParser cssParser;

    public UiResourceLoader(class_3300 resourceManager) {
        this(resourceManager, new HtmlParser(), new CssParser());
    }

    /**
     * Lets same-package callers supply both parsers; every dependency is null-checked, so a loader
     * never holds a null collaborator.
     */
    UiResourceLoader(class_3300 resourceManager, HtmlParser htmlParser, CssParser cssParser) {
        this.resourceManager = Objects.requireNonNull(resourceManager, "resourceManager");
        this.htmlParser = Objects.requireNonNull(htmlParser, "htmlParser");
        this.cssParser = Objects.requireNonNull(cssParser, "cssParser");
    }

    public UiDocument loadDocument(UiResourcePath path) throws IOException {
        UiResourcePath safePath = Objects.requireNonNull(path, "path")
                .require(UiResourcePath.Kind.HTML);
        // The parser gets the text together with the path's toString form, such as
        // renrenix_rp:ui/main.html.
        UiDocument document = htmlParser.parse(readText(safePath), safePath.toString());
        UiLog.diagnostics(document.diagnostics());
        return document;
    }

    public StyleSheet loadStyleSheet(UiResourcePath path) throws IOException {
        UiResourcePath safePath = Objects.requireNonNull(path, "path")
                .require(UiResourcePath.Kind.CSS);
        StyleSheet styleSheet = cssParser.parse(readText(safePath), safePath.toString());
        UiLog.diagnostics(styleSheet.diagnostics());
        return styleSheet;
    }

    public String loadScriptSource(UiResourcePath path) throws IOException {
        UiResourcePath safePath = Objects.requireNonNull(path, "path")
                .require(UiResourcePath.Kind.JS);
        return readText(safePath);
    }

    public UiResourcePath resolve(UiResourcePath source, String reference) {
        return UiResourcePath.resolve(source, reference);
    }

    private String readText(UiResourcePath path) throws IOException {
        // An override skips the resourceManager entirely; its size error is thrown here, outside
        // the try block, so it surfaces as a plain IOException without the error log.
        Optional<String> override = UiExtensions.textResourceOverride(path);
        if (override.isPresent()) {
            String text = override.get();
            if (text.length() > MAX_TEXT_LENGTH) {
                throw new java.io.IOException("resource exceeds the 1 MiB limit");
            }
            UiLog.debug("Loaded authored override {} ({} characters)", path, text.length());
            return text;
        }
        class_2960 identifier = new class_2960(path.namespace(), path.path());
        try (Reader reader = resourceManager.openAsReader(identifier)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            // read returns -1 at end of input and zero-length reads are skipped; the limit is
            // checked before appending, so the text never exceeds the cap: with 1,044,480
            // characters held, a full 8192 read would give 1,052,672 and throws instead.
            for (int read; (read = reader.read(buffer)) >= 0; ) {
                if (read == 0) {
                    continue;
                }
                if (text.length() + read > MAX_TEXT_LENGTH) {
                    throw new java.io.IOException("resource exceeds the 1 MiB limit");
                }
                text.append(buffer, 0, read);
            }
            UiLog.debug("Loaded {} ({} characters)", path, text.length());
            return text.toString();
        } catch (IOException exception) {
            UiLog.error("Unable to load local resource {}: {}", path, exception.getMessage());
            throw new UiResourceException("Unable to load local UI resource " + path, exception);
        }
    }
}
