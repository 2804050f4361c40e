/*
 * Maps an imported name to a local binding: local must be non-blank, and when namespace is set
 * imported must be blank, so namespace=true with imported 'x' throws.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

public record JsImportSpecifier(String imported, String local, boolean namespace, JsSourceSpan span) {
    public JsImportSpecifier {
        imported = Objects.requireNonNullElse(imported, "");
        local = Objects.requireNonNullElse(local, "");
        span = Objects.requireNonNull(span, "span");
        if (local.isBlank() || namespace && !imported.isBlank()) {
            throw new IllegalArgumentException("Invalid import specifier");
        }
    }
}
