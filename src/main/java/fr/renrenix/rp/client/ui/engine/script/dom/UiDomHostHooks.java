package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

/** Host side effect bridge kept outside the pure DOM mutation layer. */
public interface UiDomHostHooks {
    /**
     * Keeps every default: focus has no effect, there is no active element, and values come from
     * the "value" attribute.
     */
    UiDomHostHooks NONE = new UiDomHostHooks() {};

    default void focus(UiElement element) {}
    default void blur(UiElement element) {}
    default UiElement activeElement() { return null; }
    default String value(UiElement input) { return input.attribute("value"); }

    /** Called after the textual value has been committed. */
    default void valueChanged(UiElement input, String value) {}
}
