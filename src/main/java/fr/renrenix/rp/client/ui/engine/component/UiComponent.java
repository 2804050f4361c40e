package fr.renrenix.rp.client.ui.engine.component;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

/** Renderer and optional behavior for one UI element. */
public interface UiComponent {
  /** Renders the element's content. */
  void render(UiComponentContext context);

  /** Indicates whether the compositor may place this component between shape begin/end calls. */
  default boolean participatesInShapeBatch() {
    // By default no component is placed between shape begin/end calls. A component must override
    // this to opt in.
    return false;
  }

  /** Optional pointer press hook; returns whether the press was handled. */
  default boolean mouseClicked(UiElement element, double x, double y, int button) {
    // Each pointer and scroll hook returns false by default, meaning not handled.
    return false;
  }

  /** Optional pointer-drag hook; returns whether the drag was handled. */
  default boolean mouseDragged(
      UiElement element,
      double x,
      double y,
      int button,
      double deltaX,
      double deltaY) {
    return false;
  }

  /** Optional pointer-release hook; returns whether the release was handled. */
  default boolean mouseReleased(UiElement element, double x, double y, int button) {
    return false;
  }

  /** Optional hook to clear component-local pointer capture for the supplied element. */
  default void cancelPointer(UiElement element) {}

  /** Optional custom scrolling hook; returns whether the scroll was handled. */
  default boolean mouseScrolled(UiElement element, double verticalAmount) {
    return false;
  }

  /** Optional tooltip rendering. */
  default void renderTooltip(UiComponentContext context) {}
}
