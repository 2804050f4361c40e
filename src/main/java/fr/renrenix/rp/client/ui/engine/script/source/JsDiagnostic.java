/*
 * Pairs a severity, code and message with a source span. Null severity, code or message fall back
 * to ERROR, a generic code and a generic message, while a null span throws.
 */
package fr.renrenix.rp.client.ui.engine.script.source;

import java.util.Objects;

/** One structured parser or validator diagnostic anchored to source. */
public record JsDiagnostic(
		Severity severity,
		String code,
		String message,
		JsSourceSpan span
) {
	public JsDiagnostic {
		severity = Objects.requireNonNullElse(severity, Severity.ERROR);
		code = Objects.requireNonNullElse(code, "JS0000");
		message = Objects.requireNonNullElse(message,
				"Unknown JavaScript diagnostic");
		span = Objects.requireNonNull(span, "span");
	}

	public enum Severity {
		INFO,
		WARNING,
		ERROR
	}
}
