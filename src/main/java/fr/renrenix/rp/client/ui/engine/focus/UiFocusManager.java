/*
 * Tracks a single focused element of a UiDocument, keeps a stack of modal traps that confine focus
 * to the innermost trap's subtree, and computes tab order from tabindex values and document order.
 * Focus changes go through focus() and blur(), which keep the element's focused flag, the
 * FocusSink and style invalidation in step; synchronize() pulls focus changed by the host and
 * drops focus from nodes that became detached, hidden, disabled or out of trap. escape() chains
 * closing the innermost trap, going back in the router, and closing the screen. State is the
 * active element, the trap stack and a closed flag; once close() runs, every other public method
 * throws IllegalStateException.
 */
package fr.renrenix.rp.client.ui.engine.focus;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Deterministic modal focus and tab-order manager for a {@link UiDocument}.
 *
 * <p>The manager is independent of Minecraft classes. A host can supply a
 * {@link FocusSink} mirroring focus into native widgets, a {@link RouterAdapter} exposing the
 * routing history, and a final screen-close callback.</p>
 */
public final class UiFocusManager implements AutoCloseable {
    /**
     * Host bridge for native widget side effects. {@code activeElement()} is polled by
     * {@link #synchronize()}, so focus changed by the host is picked up before reading the active
     * element or tabbing.
     */
    public interface FocusSink {
        /**
         * Its activeElement() returns null, so synchronize() never adopts a host focus when no
         * sink is supplied.
         */
        FocusSink NONE = new FocusSink() { };
        default void focus(UiElement element) { }
        default void blur(UiElement element) { }
        default UiElement activeElement() { return null; }
    }

    /** History interface supplied by the route host; open modal traps are closed before this is used. */
    public interface RouterAdapter {
        /**
         * Reports no history, so escape() with no open traps falls straight through to the close
         * callback.
         */
        RouterAdapter NONE = new RouterAdapter() {
            @Override public boolean canGoBack() { return false; }
            @Override public boolean back() { return false; }
        };
        boolean canGoBack();
        boolean back();
    }

    public enum EscapeResult { MODAL_CLOSED, ROUTE_BACK, SCREEN_CLOSE }

    public record AccessibleState(
            String role,
            String label,
            boolean disabled,
            Boolean selected,
            Boolean expanded,
            boolean hidden,
            Integer tabIndex) {
        /**
         * Null role and label become empty strings, while selected, expanded and tabIndex stay
         * null to mean the attribute is absent or unparseable.
         */
        public AccessibleState { role = Objects.requireNonNullElse(role, ""); label = Objects.requireNonNullElse(label, ""); }
    }

    /**
     * Tag names are matched with exact, case-sensitive equality.
     */
    private static final Set<String> NATIVE_FOCUSABLE = Set.of("button", "input", "textarea", "select");
    private static final Set<String> INTERACTIVE_ROLES = Set.of(
            "button", "checkbox", "radio", "switch", "tab", "option", "textbox", "combobox", "link", "slider");

    private final UiDocument document;
    private final FocusSink sink;
    private final RouterAdapter router;
    private final Runnable closeScreen;
    private final Predicate<UiElement> tabEligible;
    /**
     * The last element is the innermost trap; each entry remembers the element that was active
     * when it was pushed so popTrap() can restore it.
     */
    private final ArrayDeque<Trap> traps = new ArrayDeque<>();
    private UiElement active;
    private boolean closed;

    public UiFocusManager(UiDocument document, FocusSink sink) {
        this(document, sink, RouterAdapter.NONE, () -> { });
    }

    public UiFocusManager(UiDocument document, FocusSink sink, RouterAdapter router, Runnable closeScreen) {
        this(document, sink, router, closeScreen, element -> true);
    }

    /** {@code tabEligible} further restricts which elements are tab stops. */
    public UiFocusManager(
            UiDocument document,
            FocusSink sink,
            RouterAdapter router,
            Runnable closeScreen,
            Predicate<UiElement> tabEligible) {
        this.document = Objects.requireNonNull(document, "document");
        // A null sink, router or close callback is replaced by a no-op, but document and
        // tabEligible must be non-null.
        this.sink = Objects.requireNonNullElse(sink, FocusSink.NONE);
        this.router = Objects.requireNonNullElse(router, RouterAdapter.NONE);
        this.closeScreen = Objects.requireNonNullElse(closeScreen, () -> { });
        this.tabEligible = Objects.requireNonNull(tabEligible);
    }

    public Optional<UiElement> activeElement() {
        requireOpen();
        synchronize();
        return Optional.ofNullable(active);
    }

    /**
     * Rejects detached, hidden, disabled, non-focusable or out-of-trap targets; re-focusing the
     * current element returns true with no side effects, otherwise the previous element is blurred
     * before the target is marked focused.
     */
    public boolean focus(UiElement element) {
        requireOpen();
        UiElement target = Objects.requireNonNull(element, "element");
        if (!attached(target) || !programmaticallyFocusable(target) || !insideCurrentTrap(target)) {
            return false;
        }
        if (active == target) {
            return true;
        }
        UiElement previous = active;
        active = target;
        if (previous != null) {
            previous.setFocused(false);
            sink.blur(previous);
        }
        target.setFocused(true);
        sink.focus(target);
        document.invalidateStyles();
        return true;
    }

    public boolean blur() {
        requireOpen();
        if (active == null) {
            return false;
        }
        UiElement previous = active;
        active = null;
        previous.setFocused(false);
        sink.blur(previous);
        document.invalidateStyles();
        return true;
    }

    /**
     * Tabbing runs in the innermost trap, or the whole document when none is open, and wraps
     * around; with order [A, B, C], reverse from A gives floorMod(-1, 3) = 2, so C.
     */
    public Optional<UiElement> tab(boolean reverse) {
        requireOpen();
        synchronize();
        List<UiElement> order = tabOrder(currentScope());
        if (order.isEmpty()) {
            blur();
            return Optional.empty();
        }
        int index = active == null ? -1 : order.indexOf(active);
        int next;
        // An active element absent from the order, such as one with tabindex -1, starts from the
        // first stop going forward or the last going backward.
        if (index < 0) {
            next = reverse ? order.size() - 1 : 0;
        } else {
            next = Math.floorMod(index + (reverse ? -1 : 1), order.size());
        }
        focus(order.get(next));
        return Optional.of(order.get(next));
    }

    public List<UiElement> tabOrder() {
        requireOpen();
        return tabOrder(currentScope());
    }

    /**
     * The trap is recorded before focus moves, capturing the element to restore later; focus then
     * goes to preferred if it lies inside root, else the first tab stop, else root itself, else
     * nothing is focused and the call still returns true.
     */
    public boolean pushTrap(UiElement root, UiElement preferred) {
        requireOpen();
        UiElement safeRoot = Objects.requireNonNull(root, "root");
        if (!attached(safeRoot)) {
            return false;
        }
        traps.addLast(new Trap(safeRoot, active));
        if (preferred != null && isWithin(preferred, safeRoot) && focus(preferred)) {
            return true;
        }
        List<UiElement> candidates = tabOrder(safeRoot);
        if (!candidates.isEmpty()) {
            return focus(candidates.get(0));
        }
        if (programmaticallyFocusable(safeRoot)) {
            return focus(safeRoot);
        }
        blur();
        return true;
    }

    public boolean popTrap() {
        requireOpen();
        if (traps.isEmpty()) {
            return false;
        }
        Trap trap = traps.removeLast();
        UiElement previous = trap.previous;
        // The previous element is checked against the trap that is now on top, so if it lies
        // outside that trap it falls back to the first tab stop of the new scope.
        if (previous != null && attached(previous) && programmaticallyFocusable(previous) && insideCurrentTrap(previous)) {
            focus(previous);
        } else {
            List<UiElement> candidates = tabOrder(currentScope());
            if (candidates.isEmpty()) {
                blur();
            } else {
                focus(candidates.get(0));
            }
        }
        return true;
    }

    public int trapDepth() {
        requireOpen();
        return traps.size();
    }

    /**
     * After a route is mounted, move focus to {@code [data-route-focus]} if focusable, otherwise to
     * {@code role="main"}, otherwise to the first eligible tab stop. Returns the selected element.
     */
    public Optional<UiElement> focusRoute(UiElement routeRoot) {
        // A null routeRoot means the whole document; the first two searches walk the subtree in
        // document order, starting with the root itself.
        requireOpen();
        UiElement root = Objects.requireNonNullElse(routeRoot, document.root());
        if (!attached(root)) {
            return Optional.empty();
        }
        List<UiElement> elements = subtree(root);
        UiElement target = elements.stream()
                .filter(element -> element.hasAttribute("data-route-focus"))
                .filter(this::programmaticallyFocusable)
                .findFirst()
                .orElse(null);
        if (target == null) {
            target = elements.stream()
                    .filter(element -> "main".equalsIgnoreCase(element.attribute("role")))
                    .filter(this::programmaticallyFocusable)
                    .findFirst()
                    .orElse(null);
        }
        if (target == null) {
            List<UiElement> candidates = tabOrder(root);
            target = candidates.isEmpty() ? null : candidates.get(0);
        }
        if (target != null && focus(target)) {
            return Optional.of(target);
        }
        return Optional.empty();
    }

    /** Closes innermost modal first; otherwise consumes one route-history entry; otherwise closes screen. */
    public EscapeResult escape() {
        requireOpen();
        if (!traps.isEmpty()) {
            popTrap();
            return EscapeResult.MODAL_CLOSED;
        }
        if (router.canGoBack() && router.back()) {
            return EscapeResult.ROUTE_BACK;
        }
        closeScreen.run();
        return EscapeResult.SCREEN_CLOSE;
    }

    /**
     * Reconciles manager state with the host focus and removes focus from detached, hidden,
     * disabled or out-of-trap nodes.
     */
    public void synchronize() {
        // Only detached traps at the top of the stack are dropped; a detached trap beneath an
        // attached one stays until the traps above it are gone.
        requireOpen();
        while (!traps.isEmpty() && !attached(traps.peekLast().root)) {
            traps.removeLast();
        }
        // Host focus is adopted without calling the sink, and the previous element is only
        // unflagged rather than blurred through the sink, since the host already moved focus.
        UiElement hostActive = sink.activeElement();
        if (hostActive != null && hostActive != active && attached(hostActive)
                && programmaticallyFocusable(hostActive) && insideCurrentTrap(hostActive)) {
            if (active != null) {
                active.setFocused(false);
            }
            active = hostActive;
            active.setFocused(true);
            document.invalidateStyles();
        }
        // An invalid active element is removed through blur(), which does notify the sink.
        if (active != null && (!attached(active) || effectivelyHidden(active) || effectivelyDisabled(active)
                || !insideCurrentTrap(active))) {
            blur();
        }
    }

    /** Accessible role, label and state of an element. */
    public AccessibleState accessibleState(UiElement element) {
        requireOpen();
        UiElement safe = Objects.requireNonNull(element, "element");
        // Relies on attribute() returning a non-null value for missing attributes, since trim() is
        // called directly.
        String role = safe.attribute("role").trim().toLowerCase(Locale.ROOT);
        if (role.isEmpty()) {
            role = implicitRole(safe);
        }
        // The label comes from aria-label, then placeholder, then the element's text content,
        // taking the first that is not blank.
        String label = safe.attribute("aria-label");
        if (label.isBlank()) {
            label = safe.attribute("placeholder");
        }
        if (label.isBlank()) {
            label = safe.textContent();
        }
        return new AccessibleState(
                role,
                label.trim(),
                effectivelyDisabled(safe),
                booleanAria(safe, "aria-selected"),
                booleanAria(safe, "aria-expanded"),
                effectivelyHidden(safe),
                tabIndex(safe).orElse(null));
    }

    /**
     * Repeated calls are ignored; the active element is blurred through the sink once and the trap
     * stack is emptied.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (active != null) {
            active.setFocused(false);
            sink.blur(active);
        }
        active = null;
        traps.clear();
        closed = true;
    }

    /**
     * A null scope means the whole document; indexes are rebuilt from document.elements() on each
     * call so sorting follows current document order.
     */
    private List<UiElement> tabOrder(UiElement scope) {
        List<UiElement> source = scope == null ? document.elements() : subtree(scope);
        IdentityHashMap<UiElement, Integer> documentOrder = new IdentityHashMap<>();
        List<UiElement> all = document.elements();
        for (int index = 0; index < all.size(); index++) {
            documentOrder.put(all.get(index), index);
        }
        ArrayList<UiElement> result = new ArrayList<>();
        for (UiElement element : source) {
            if (tabbable(element)) {
                result.add(element);
            }
        }
        // Positive tabindex values come first in ascending order, then zero or absent ones, with
        // document order breaking ties; for A(tabindex=2), B(none), C(tabindex=1), D(tabindex=0)
        // the result is C, A, B, D.
        result.sort(Comparator
                .comparingInt((UiElement element) -> {
                    int tab = tabIndex(element).orElse(0);
                    return tab > 0 ? 0 : 1;
                })
                .thenComparingInt(element -> {
                    int tab = tabIndex(element).orElse(0);
                    return tab > 0 ? tab : 0;
                })
                .thenComparingInt(element -> documentOrder.getOrDefault(element, Integer.MAX_VALUE)));
        return List.copyOf(result);
    }

    private UiElement currentScope() {
        return traps.isEmpty() ? null : traps.peekLast().root;
    }

    private boolean tabbable(UiElement element) {
        if (!tabEligible.test(element)) {
            return false;
        }
        if (!programmaticallyFocusable(element)) {
            return false;
        }
        Optional<Integer> explicit = tabIndex(element);
        // An explicit negative tabindex removes the element from tab order while focus() can still
        // target it, since programmaticallyFocusable only needs a parsed tabindex.
        if (explicit.isPresent()) {
            return explicit.get() >= 0;
        }
        return naturallyFocusable(element);
    }

    private boolean programmaticallyFocusable(UiElement element) {
        if (effectivelyHidden(element) || effectivelyDisabled(element)) {
            return false;
        }
        return tabIndex(element).isPresent() || naturallyFocusable(element);
    }

    /**
     * Hidden inputs are excluded, while anchors with href, any element with an action attribute
     * and elements with an interactive role count as focusable.
     */
    private static boolean naturallyFocusable(UiElement element) {
        if (NATIVE_FOCUSABLE.contains(element.tagName())) {
            return !"input".equals(element.tagName()) || !"hidden".equalsIgnoreCase(element.attribute("type"));
        }
        if ("a".equals(element.tagName()) && element.hasAttribute("href")) {
            return true;
        }
        if (element.hasAttribute("action")) {
            return true;
        }
        return INTERACTIVE_ROLES.contains(element.attribute("role").trim().toLowerCase(Locale.ROOT));
    }

    private boolean insideCurrentTrap(UiElement element) {
        return traps.isEmpty() || isWithin(element, traps.peekLast().root);
    }

    /**
     * Walks up through every ancestor, so a hidden or aria-hidden="true" container hides all its
     * descendants; effectivelyDisabled works the same way.
     */
    private static boolean effectivelyHidden(UiElement element) {
        for (UiElement current = element; current != null; current = current.parent()) {
            if (current.hasAttribute("hidden") || "true".equalsIgnoreCase(current.attribute("aria-hidden"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean effectivelyDisabled(UiElement element) {
        for (UiElement current = element; current != null; current = current.parent()) {
            if (current.disabled() || "true".equalsIgnoreCase(current.attribute("aria-disabled"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A value that does not parse as an integer, such as "1.5", is treated as if the attribute
     * were absent.
     */
    private static Optional<Integer> tabIndex(UiElement element) {
        if (!element.hasAttribute("tabindex")) {
            return Optional.empty();
        }
        try {
            return Optional.of(Integer.parseInt(element.attribute("tabindex").trim()));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Matching is by identity with a linear scan, so an element counts as attached only if this
     * exact instance is in document.elements().
     */
    private boolean attached(UiElement target) {
        return document.elements().stream().anyMatch(element -> element == target);
    }

    /**
     * An element counts as within itself, so a trap root is inside its own trap.
     */
    private static boolean isWithin(UiElement element, UiElement root) {
        for (UiElement current = element; current != null; current = current.parent()) {
            if (current == root) {
                return true;
            }
        }
        return false;
    }

    private static List<UiElement> subtree(UiElement root) {
        ArrayList<UiElement> result = new ArrayList<>();
        result.add(root);
        result.addAll(root.descendants());
        return List.copyOf(result);
    }

    /**
     * Returns null when the attribute is absent, and false for any value other than "true"
     * ignoring case.
     */
    private static Boolean booleanAria(UiElement element, String name) {
        if (!element.hasAttribute(name)) {
            return null;
        }
        return "true".equalsIgnoreCase(element.attribute(name));
    }

    private static String implicitRole(UiElement element) {
        return switch (element.tagName()) {
            case "button" -> "button";
            // Input types are lowercased before matching, and any unlisted type falls to textbox.
            case "input" -> switch (element.attribute("type").toLowerCase(Locale.ROOT)) {
                case "button", "submit", "reset" -> "button";
                case "checkbox" -> "checkbox";
                case "radio" -> "radio";
                case "range" -> "slider";
                case "hidden" -> "";
                default -> "textbox";
            };
            case "textarea" -> "textbox";
            case "select" -> "combobox";
            case "a" -> element.hasAttribute("href") ? "link" : "";
            default -> "";
        };
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Focus manager is closed");
        }
    }

    private record Trap(UiElement root, UiElement previous) {
    }
}
