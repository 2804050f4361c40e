/*
 * Defines the only resource locations the UI may load: namespace renrenix_rp and a normalized path
 * with at least one segment after ui/. Raw strings enter through parse or resolve, which screen
 * them with validateReference and then hand off to the compact constructor. The constructor
 * normalizes the path with normalizePath and checks the root, so every instance, however it was
 * built, keeps the rule. require and the isHtml, isCss and isJs checks then test the file
 * extension of the stored path.
 */
package fr.renrenix.rp.client.ui.engine.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Canonical resource identifier allowed by the local UI policy. */
public record UiResourcePath(String namespace, String path) {
    public static final String NAMESPACE = "renrenix_rp";
    public static final String ROOT = "ui/";
    /**
     * Segments allow only lowercase ASCII letters, digits, '.', '_' and '-', so 'Main.html' or 'a
     * b.css' is rejected.
     */
    private static final Pattern SEGMENT = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern URI_SCHEME =
            Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    /**
     * Every instance holds the renrenix_rp namespace and a normalized path strictly below ui/.
     * Anything else throws IllegalArgumentException.
     */
    public UiResourcePath {
        namespace = Objects.requireNonNull(namespace, "namespace");
        path = Objects.requireNonNull(path, "path");
        if (!NAMESPACE.equals(namespace)) {
            throw invalid("Only the renrenix_rp namespace is allowed");
        }
        // Normalizing before the root check lets './ui/a.html' pass as 'ui/a.html'; a bare 'ui'
        // fails because it lacks the slash after the root.
        path = normalizePath(path);
        if (!path.startsWith(ROOT) || path.length() == ROOT.length()) {
            throw invalid("UI resources must stay below renrenix_rp:ui/");
        }
    }

    public static UiResourcePath parse(String reference) {
        String clean = validateReference(reference);
        // With a colon the text splits into namespace and path, as in 'renrenix_rp:ui/a.html';
        // 'minecraft:ui/a.html' never reaches this point because validateReference already rejects
        // it as a URI scheme.
        int separator = clean.indexOf(':');
        if (separator >= 0) {
            if (separator != clean.lastIndexOf(':')) {
                throw invalid("A resource identifier may contain only one ':'");
            }
            String namespace = clean.substring(0, separator);
            String path = clean.substring(separator + 1);
            return new UiResourcePath(namespace, path);
        }
        if (!clean.startsWith(ROOT)) {
            throw invalid("Root-relative UI resources must start with " + ROOT);
        }
        return new UiResourcePath(NAMESPACE, clean);
    }

    public static UiResourcePath resolve(UiResourcePath source, String reference) {
        Objects.requireNonNull(source, "source");
        String clean = validateReference(reference);
        // A colon or a leading ui/ marks the reference as absolute, so it is parsed on its own and
        // source is ignored.
        if (clean.indexOf(':') >= 0 || clean.startsWith(ROOT)) {
            return parse(clean);
        }
        // Otherwise the reference joins the source's directory: for source 'ui/menu/main.html' the
        // last slash is at index 7, giving 'ui/menu/' + 'style.css'; a reference like '../x.css'
        // is then refused by the constructor.
        int slash = source.path.lastIndexOf('/');
        if (slash < ROOT.length() - 1) {
            throw invalid("The source resource has no safe parent directory");
        }
        return new UiResourcePath(NAMESPACE, source.path.substring(0, slash + 1) + clean);
    }

    public UiResourcePath require(Kind kind) {
        Objects.requireNonNull(kind, "kind");
        // Case-sensitive suffix test; it throws IllegalArgumentException rather than an
        // IOException and returns this so the call can be chained.
        if (!path.endsWith(kind.extension)) {
            throw invalid("Expected a " + kind.extension + " resource: " + this);
        }
        return this;
    }

    public boolean isHtml() {
        return path.endsWith(Kind.HTML.extension);
    }

    public boolean isCss() {
        return path.endsWith(Kind.CSS.extension);
    }

    public boolean isJs() {
        return path.endsWith(Kind.JS.extension);
    }

    @Override
    public String toString() {
        // Produces the namespace:path form that parse accepts back, such as renrenix_rp:ui/a.html.
        return namespace + ":" + path;
    }

    private static String validateReference(String reference) {
        String value = Objects.requireNonNull(reference, "reference");
        if (value.isBlank()) {
            throw invalid("A UI resource reference cannot be blank");
        }
        if (!value.equals(value.trim())) {
            throw invalid("Whitespace around a UI resource reference is not allowed");
        }
        if (value.indexOf('\\') >= 0) {
            throw invalid("Backslashes and Windows paths are not allowed");
        }
        if (value.startsWith("/") || value.startsWith("//")) {
            throw invalid("Absolute paths are not allowed");
        }
        if (value.indexOf('?') >= 0 || value.indexOf('#') >= 0) {
            throw invalid("Queries and fragments are not allowed");
        }
        // Rejects scheme-like prefixes such as "http:". "renrenix_rp:ui/x" does not match,
        // because '_' is not a scheme character.
        if (URI_SCHEME.matcher(value).matches()) {
            // The scheme is lowercased only for the message: 'HTTP:x' reports 'http'.
            String scheme = value.substring(0, value.indexOf(':')).toLowerCase(Locale.ROOT);
            throw invalid("External URI scheme is not allowed: " + scheme);
        }
        return value;
    }

    private static String normalizePath(String rawPath) {
        if (rawPath.isBlank() || rawPath.startsWith("/")) {
            throw invalid("An absolute or blank resource path is not allowed");
        }
        // The constructor can be called directly with raw strings, so these checks repeat those of
        // validateReference.
        if (rawPath.indexOf('\\') >= 0
                || rawPath.indexOf('?') >= 0
                || rawPath.indexOf('#') >= 0) {
            throw invalid("The resource path contains forbidden characters");
        }
        // The -1 limit keeps trailing empty strings, so 'ui/a/' and 'ui//a' both fail on an empty
        // segment; '.' segments are dropped, and '..' is refused rather than resolved.
        String[] segments = rawPath.split("/", -1);
        List<String> normalized = new ArrayList<>(segments.length);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw invalid("Empty path segments are not allowed");
            }
            if ("..".equals(segment)) {
                throw invalid("Parent path traversal is not allowed");
            }
            if (".".equals(segment)) {
                continue;
            }
            if (!SEGMENT.matcher(segment).matches()) {
                throw invalid("Invalid resource path segment: " + segment);
            }
            normalized.add(segment);
        }
        // Reached when every segment is '.', as in './.'.
        if (normalized.isEmpty()) {
            throw invalid("A UI resource path cannot be empty");
        }
        return String.join("/", normalized);
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    public enum Kind {
        HTML(".html"),
        CSS(".css"),
        JS(".js");

        private final String extension;

        Kind(String extension) {
            this.extension = extension;
        }

        public String extension() {
            return extension;
        }
    }
}
