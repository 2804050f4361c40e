package fr.renrenix.rp.client.ui.engine.script.source;

import java.util.Objects;

/** Immutable ECMAScript source text with a stable diagnostic name. */
public record JsSource(String name, String text) {
	/**
	 * A null or blank name becomes "<script>", and null text becomes an empty source.
	 */
	public JsSource {
		name = Objects.requireNonNullElse(name, "<script>");
		if (name.isBlank()) name = "<script>";
		text = Objects.requireNonNullElse(text, "");
	}

	public static JsSource memory(String text) {
		return new JsSource("<script>", text);
	}
}
