/*
 * Leaf node holding text, with null stored as an empty string. setText bumps no element revision
 * and marks nothing dirty. Every copy is a new node with the same text and source line, since
 * there are no children to copy.
 */
package fr.renrenix.rp.client.ui.engine.dom;

import java.util.Objects;

public final class UiTextNode extends UiNode {
    private String text;

    public UiTextNode(String text, int sourceLine) {
        super(sourceLine);
        this.text = Objects.requireNonNullElse(text, "");
    }

    public String text() {
        return text;
    }

    public void setText(String text) {
        this.text = Objects.requireNonNullElse(text, "");
    }

    @Override
    public String textContent() {
        return text;
    }

    @Override
    public UiTextNode shallowCopy() {
        return new UiTextNode(text, sourceLine());
    }

    @Override
    public UiTextNode deepCopy() {
        return shallowCopy();
    }

    @Override
    public UiTextNode cloneNode(boolean deep) {
        return shallowCopy();
    }
}
