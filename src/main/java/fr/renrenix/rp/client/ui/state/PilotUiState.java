/*
 * Static helpers that mirror one boolean onto an element as a native attribute, an ARIA attribute
 * and, for hidden, pending and selected, a CSS class, so styling and accessibility state move
 * together. Each throws NullPointerException for a null element.
 */
package fr.renrenix.rp.client.ui.state;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Objects;

/** Writes disabled, hidden, pending and selected DOM states. */
public final class PilotUiState {
    private PilotUiState() {
    }

    public static void setDisabled(UiElement element, boolean disabled) {
        Objects.requireNonNull(element, "element");
        // The native attribute is removed rather than set to false, since its presence alone marks
        // the state, while aria-disabled is always written as true or false.
        if (disabled) {
            element.setAttribute("disabled", "true");
        } else {
            element.removeAttribute("disabled");
        }
        element.setAttribute("aria-disabled", Boolean.toString(disabled));
    }

    public static void setHidden(UiElement element, boolean hidden) {
        Objects.requireNonNull(element, "element");
        if (hidden) {
            element.setAttribute("hidden", "true");
        } else {
            element.removeAttribute("hidden");
        }
        element.setAttribute("aria-hidden", Boolean.toString(hidden));
        element.setClass("is-hidden", hidden);
    }

    public static void setPending(UiElement element, boolean pending) {
        Objects.requireNonNull(element, "element");
        element.setAttribute("loading", Boolean.toString(pending));
        element.setAttribute("aria-busy", Boolean.toString(pending));
        element.setClass("is-pending", pending);
        // Pending also drives disabled, so clearing pending re-enables the element even if it had
        // been disabled for another reason.
        setDisabled(element, pending);
    }

    public static void setSelected(UiElement element, boolean selected) {
        Objects.requireNonNull(element, "element");
        element.setAttribute("aria-selected", Boolean.toString(selected));
        element.setClass("is-selected", selected);
    }
}
