/*
 * Wraps a UiFocusManager as a modal focus trap, sending its focus, blur and active-element queries
 * to caller-supplied callbacks, with no router and a no-op callback. open pushes a trap on the
 * modal with a preferred element, tab moves focus inside the current trap, closeModal pops it, and
 * close releases the manager; as an AutoCloseable it fits try-with-resources.
 */
package fr.renrenix.rp.client.ui.state;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.focus.UiFocusManager;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Owns a modal focus trap and releases it on close. */
public final class PilotModalFocus implements AutoCloseable {
    private final UiFocusManager manager;

    public PilotModalFocus(UiDocument document, Consumer<UiElement> focus,
                           Consumer<UiElement> blur, Supplier<UiElement> active) {
        // Every element counts as eligible for focus by default.
        this(document, focus, blur, active, element -> true);
    }

    public PilotModalFocus(UiDocument document, Consumer<UiElement> focus,
                           Consumer<UiElement> blur, Supplier<UiElement> active,
                           Predicate<UiElement> eligible) {
        manager = new UiFocusManager(document, new UiFocusManager.FocusSink() {
            public void focus(UiElement element) { focus.accept(element); }
            public void blur(UiElement element) { blur.accept(element); }
            public UiElement activeElement() { return active.get(); }
        }, UiFocusManager.RouterAdapter.NONE, () -> { }, eligible);
    }

    public void tab(boolean reverse) { manager.tab(reverse); }

    public void open(UiElement modal, UiElement preferred) {
        // The active element is read before the trap is pushed; the returned value is discarded.
        manager.activeElement();
        manager.pushTrap(modal, preferred);
    }

    public void closeModal() { manager.popTrap(); }
    @Override public void close() { manager.close(); }
}
