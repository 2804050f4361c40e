/*
 * Holds the output of one resolution pass, keyed by element identity rather than equals. It stores
 * computed styles, per-host layout child lists, and the host and pseudo-element kind of each
 * generated node. The constructor copies every input map and each child list, so later changes to
 * the caller's maps are not seen here. A missing style gives an empty ComputedStyle, missing
 * layout children fall back to the element's own childElements, and a missing kind gives NONE.
 */
package fr.renrenix.rp.client.ui.engine.css;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable result of one CSS resolution pass.
 */
public final class ResolvedStyles {
    private final IdentityHashMap<UiElement, ComputedStyle> styles;
    private final IdentityHashMap<UiElement, List<UiElement>> layoutChildren;
    private final IdentityHashMap<UiElement, UiElement> generatedHosts;
    private final IdentityHashMap<UiElement, CssPseudoElement> generatedKinds;

    public ResolvedStyles(Map<UiElement, ComputedStyle> styles) {
        this(styles, Map.of(), Map.of(), Map.of());
    }

    public ResolvedStyles(Map<UiElement, ComputedStyle> styles,
            Map<UiElement, List<UiElement>> layoutChildren,
            Map<UiElement, UiElement> generatedHosts,
            Map<UiElement, CssPseudoElement> generatedKinds) {
        this.styles = new IdentityHashMap<>(styles);
        this.layoutChildren = new IdentityHashMap<>();
        layoutChildren.forEach((host, children) -> this.layoutChildren.put(host, List.copyOf(children)));
        this.generatedHosts = new IdentityHashMap<>(generatedHosts);
        this.generatedKinds = new IdentityHashMap<>(generatedKinds);
    }

    public ComputedStyle get(UiElement element) {
        // A new empty ComputedStyle is built on each miss.
        return styles.getOrDefault(element, new ComputedStyle(Map.of()));
    }

    public Map<UiElement, ComputedStyle> asMap() {
        // The returned map is an unmodifiable copy whose keys compare by equals, not by identity.
        return Map.copyOf(styles);
    }

    public List<UiElement> layoutChildren(UiElement element) {
        return layoutChildren.getOrDefault(element, element.childElements());
    }

    public boolean isGenerated(UiElement element) {
        // An element counts as generated only when it has a recorded host entry.
        return generatedHosts.containsKey(element);
    }

    public Optional<UiElement> generatedHost(UiElement element) {
        return Optional.ofNullable(generatedHosts.get(element));
    }

    public CssPseudoElement generatedKind(UiElement element) {
        return generatedKinds.getOrDefault(element, CssPseudoElement.NONE);
    }
}
