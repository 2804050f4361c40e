package fr.renrenix.rp.client.ui.engine.script.source;

/** Zero-based character offset with one-based line and column. */
public record JsSourcePosition(int offset, int line, int column) {
}
