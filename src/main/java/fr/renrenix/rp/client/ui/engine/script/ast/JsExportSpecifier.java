/*
 * Pairs a local name with the name it is exported as; null names become empty and then, like
 * whitespace-only names, are rejected with IllegalArgumentException.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

public record JsExportSpecifier(String local, String exported, JsSourceSpan span) {
    public JsExportSpecifier {
        local = Objects.requireNonNullElse(local, "");
        exported = Objects.requireNonNullElse(exported, "");
        span = Objects.requireNonNull(span, "span");
        if (local.isBlank() || exported.isBlank()) {
            throw new IllegalArgumentException("Export names cannot be blank");
        }
    }
}
