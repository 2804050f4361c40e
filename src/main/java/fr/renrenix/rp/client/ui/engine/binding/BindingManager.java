/*
 * Keeps UI element text and attributes in step with observables from a BindingContext. Every
 * binding passes through install, which writes the current value once, subscribes for later
 * changes, and wraps the result in a ManagedBinding keyed by identity, so rebinding a key replaces
 * its old subscription. A path missing from the context is added to unresolvedPaths instead of
 * failing, and it leaves that set when a later install resolves it. updateFromUi carries edits the
 * other way, into the context. After close, install, bind(document) and bind(element) throw.
 */
package fr.renrenix.rp.client.ui.engine.binding;

import fr.renrenix.rp.client.ui.engine.UiSubscription;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Synchronizes {@code bind} attributes of UI elements with a binding context. */
public final class BindingManager implements AutoCloseable {
    /**
     * These elements get their bound value in the value attribute instead of in a text node.
     */
    private static final Set<String> VALUE_ELEMENTS = Set.of("input", "textarea");
    /**
     * Elements that never receive bound text.
     */
    private static final Set<String> NON_TEXT_ELEMENTS = Set.of("img", "ul", "ol");

    private final BindingContext context;
    /**
     * Keys are compared by identity. The element is the key for attribute bindings and element
     * text bindings, so a text binding and an attribute binding on one element replace each other.
     * A text node is the key when it is bound directly, and each observe call uses a fresh Object.
     */
    private final Map<Object, ManagedBinding> keyedBindings = new IdentityHashMap<>();
    /**
     * Holds each ManagedBinding that is still subscribed; a binding removes itself here when it
     * unsubscribes.
     */
    private final Set<ManagedBinding> activeBindings = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Paths that were asked for but missing from the context. A later successful install of the
     * same path removes it.
     */
    private final Set<String> unresolvedPaths = new LinkedHashSet<>();
    private boolean closed;

    public BindingManager(BindingContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    public BindingContext context() {
        return context;
    }

    /** Binds every element of the document that carries a {@code bind} attribute. */
    public UiSubscription bind(UiDocument document) {
        Objects.requireNonNull(document, "document");
        ensureOpen();
        List<UiSubscription> subscriptions = new ArrayList<>();
        for (UiElement element : document.elements()) {
            if (element.hasAttribute("bind")) {
                // The invalidate callback runs only when an updater actually changes the element's
                // text or attribute.
                subscriptions.add(bindElement(element, () -> document.invalidateText(element)));
            }
        }
        return UiSubscription.composite(subscriptions);
    }

    public UiSubscription bind(UiElement element) {
        return bindElement(Objects.requireNonNull(element, "element"), () -> {});
    }

    /** Binds the element's first direct text node, creating one if needed. */
    public UiSubscription bindText(UiElement element, String path) {
        return bindText(element, path, () -> {});
    }

    public UiSubscription bindText(UiTextNode textNode, String path) {
        return bindTextNode(Objects.requireNonNull(textNode, "textNode"), path, () -> {});
    }

    /** Mirrors the value at the path into the given attribute of the element. */
    public UiSubscription bindAttribute(UiElement element, String attribute, String path) {
        return bindAttribute(element, attribute, path, () -> {});
    }

    public UiSubscription observe(String path, Consumer<Object> observer) {
        // The fresh key means observe never replaces another binding. The observer gets the
        // current value at once and then each change.
        return install(new Object(), path, Objects.requireNonNull(observer, "observer"));
    }

    /** Writes a user-interface edit back to the context and updates the element's value attribute. */
    public boolean updateFromUi(UiElement element, Object value) {
        Objects.requireNonNull(element, "element");
        String path = element.attribute("bind").trim();
        // A blank or unknown path returns false and leaves the element untouched.
        if (path.isEmpty() || !context.contains(path)) {
            return false;
        }
        // Returns true even when the value was equal and nothing was notified.
        context.set(path, value);
        if (VALUE_ELEMENTS.contains(element.tagName())) {
            // The value attribute is written here directly, so it shows the edit even when no
            // binding is active on the element.
            element.setAttribute("value", stringify(value));
        }
        return true;
    }

    /** Bound paths that could not be found in the current context. */
    public Set<String> unresolvedPaths() {
        return Set.copyOf(unresolvedPaths);
    }

    public int activeBindingCount() {
        return activeBindings.size();
    }

    /** Unsubscribes all bindings managed by this manager without closing the manager. */
    public void clear() {
        // Works on a copy because each unsubscribe removes itself from activeBindings.
        List<ManagedBinding> snapshot = new ArrayList<>(activeBindings);
        for (ManagedBinding binding : snapshot) {
            binding.unsubscribe();
        }
        unresolvedPaths.clear();
    }

    @Override
    public void close() {
        if (!closed) {
            clear();
            closed = true;
        }
    }

    private UiSubscription bindElement(UiElement element, Runnable invalidateLayout) {
        ensureOpen();
        String path = element.attribute("bind").trim();
        if (path.isEmpty()) {
            return UiSubscription.noop();
        }
        // This check comes before the custom-component check, so an input or textarea is always
        // mirrored into its value attribute.
        if (VALUE_ELEMENTS.contains(element.tagName())) {
            return bindAttribute(element, "value", path, invalidateLayout);
        }
        // Tags starting with "mc-" or "renrenix-", the tag "component", and img/ul/ol are
        // skipped. Their path is not recorded as unresolved.
        if (isCustomComponent(element) || NON_TEXT_ELEMENTS.contains(element.tagName())) {
            return UiSubscription.noop();
        }
        return bindText(element, path, invalidateLayout);
    }

    private UiSubscription bindText(UiElement element, String path, Runnable invalidateLayout) {
        String cleanPath = Objects.requireNonNullElse(path, "").trim();
        // Checking here, before a text node is created, means an unknown path leaves the element
        // unchanged. Blank paths are not recorded as unresolved.
        if (!context.contains(cleanPath)) {
            if (!cleanPath.isEmpty()) {
                unresolvedPaths.add(cleanPath);
            }
            return UiSubscription.noop();
        }
        UiTextNode textNode = directTextNode(element);
        if (textNode == null) {
            textNode = new UiTextNode("", element.sourceLine());
            element.appendChild(textNode);
        }
        // The binding is keyed by the element, not by the node, so rebinding the element's text
        // replaces the earlier binding.
        return bindTextNode(element, textNode, cleanPath, invalidateLayout);
    }

    private UiSubscription bindTextNode(UiTextNode textNode, String path, Runnable invalidateLayout) {
        return bindTextNode(textNode, textNode, path, invalidateLayout);
    }

    private UiSubscription bindTextNode(Object key, UiTextNode textNode, String path, Runnable invalidateLayout) {
        return install(key, path, value -> {
            String text = stringify(value);
            // Unchanged text neither rewrites the node nor triggers invalidation.
            if (!textNode.text().equals(text)) {
                textNode.setText(text);
                invalidateLayout.run();
            }
        });
    }

    private UiSubscription bindAttribute(UiElement element, String attribute, String path, Runnable invalidateLayout) {
        String cleanAttribute = Objects.requireNonNullElse(attribute, "").trim();
        if (cleanAttribute.isEmpty()) {
            throw new IllegalArgumentException("A bound attribute cannot be blank");
        }
        return install(element, path, value -> {
            String text = stringify(value);
            if (!element.attribute(cleanAttribute).equals(text)) {
                element.setAttribute(cleanAttribute, text);
                invalidateLayout.run();
            }
        });
    }

    private UiSubscription install(Object key, String path, Consumer<Object> updater) {
        ensureOpen();
        String cleanPath = Objects.requireNonNullElse(path, "").trim();
        ObservableValue<?> observable = context.find(cleanPath).orElse(null);
        if (observable == null) {
            if (!cleanPath.isEmpty()) {
                unresolvedPaths.add(cleanPath);
            }
            return UiSubscription.noop();
        }
        // A path that resolves now is no longer reported as unresolved.
        unresolvedPaths.remove(cleanPath);
        // The old binding for the same key is removed before the new one starts, so a key never
        // has two live subscriptions.
        ManagedBinding previous = keyedBindings.get(key);
        if (previous != null) {
            previous.unsubscribe();
        }
        // The target shows the value at once. If the updater throws here, nothing is subscribed
        // and the earlier binding for the key stays removed.
        updater.accept(observable.get());
        UiSubscription delegate = subscribeUnchecked(observable, updater);
        ManagedBinding managed = new ManagedBinding(key, delegate);
        keyedBindings.put(key, managed);
        activeBindings.add(managed);
        return managed;
    }

    /**
     * A Consumer<Object> accepts any element type, so the wildcard observable needs no cast.
     */
    private static UiSubscription subscribeUnchecked(ObservableValue<?> observable, Consumer<Object> updater) {
        return observable.subscribe(updater);
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("This BindingManager is closed");
        }
    }

    /**
     * Only direct children are searched and the first text node is chosen; for <p>a<b/>c</p>, the
     * node "a" is bound.
     */
    private static UiTextNode directTextNode(UiElement element) {
        for (UiNode child : element.children()) {
            if (child instanceof UiTextNode textNode) {
                return textNode;
            }
        }
        return null;
    }

    private static boolean isCustomComponent(UiElement element) {
        String tag = element.tagName();
        return tag.startsWith("mc-") || tag.startsWith("renrenix-") || tag.equals("component");
    }

    private static String stringify(Object value) {
        // Null is shown as empty text instead of "null".
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Wraps the observable's subscription and removes itself from both registries. The detached
     * flag turns repeated unsubscribe calls into no-ops.
     */
    private final class ManagedBinding implements UiSubscription {
        private final Object key;
        private final UiSubscription delegate;
        private boolean detached;

        private ManagedBinding(Object key, UiSubscription delegate) {
            this.key = key;
            this.delegate = delegate;
        }

        @Override
        public void unsubscribe() {
            if (detached) {
                return;
            }
            detached = true;
            delegate.unsubscribe();
            activeBindings.remove(this);
            // The key entry is removed only if it still points to this binding, so a newer binding
            // for the same key is not dropped.
            if (keyedBindings.get(key) == this) {
                keyedBindings.remove(key);
            }
        }
    }
}
