/*
 * Marks a region of one named source between two positions. A null name becomes "<script>", and an
 * end offset before the start offset throws.
 */
package fr.renrenix.rp.client.ui.engine.script.source;

import java.util.Objects;

/** Source span from start to end; point spans use equal endpoints. */
public record JsSourceSpan(
		String sourceName,
		JsSourcePosition start,
		JsSourcePosition end
) {
	public JsSourceSpan {
		sourceName = Objects.requireNonNullElse(sourceName, "<script>");
		start = Objects.requireNonNull(start, "start");
		end = Objects.requireNonNull(end, "end");
		if (end.offset() < start.offset())
			throw new IllegalArgumentException(
					"span end cannot precede its start");
	}

	public static JsSourceSpan point(String sourceName, JsSourcePosition position) {
		return new JsSourceSpan(sourceName, position, position);
	}

	/**
	 * Combines the start of `first` with the end of `last`. If `last` ends before `first` starts,
	 * the constructor throws, so spans must be passed in source order and carry the same source
	 * name.
	 */
	public static JsSourceSpan covering(JsSourceSpan first, JsSourceSpan last) {
		Objects.requireNonNull(first, "first");
		Objects.requireNonNull(last, "last");
		if (!first.sourceName().equals(last.sourceName()))
			throw new IllegalArgumentException(
					"cannot combine spans from different sources");
		return new JsSourceSpan(first.sourceName(), first.start(), last.end());
	}
}
