/*
 * Expands registered custom-element tags in a UiDocument into per-host copies of their templates
 * and runs controller lifecycle callbacks for each expanded host. define compiles a definition
 * once: it parses the template, checks it against the Limits and rewrites its stylesheet so
 * selectors only match elements carrying the host or scope attribute. synchronize does the rest of
 * the work. It first disconnects and dehydrates hosts that are no longer in the document. It then
 * rescans until no new host appears, hydrating each one by projecting its light children into
 * template slots and publishing the result through the DomAdapter, and finally reports
 * observed-attribute changes. These steps share the definitions, instances and
 * generatedOwnerChains maps; the owner chains give nesting depth and cycle checks, and close
 * undoes every expansion, deepest first.
 */
package fr.renrenix.rp.client.ui.engine.script.component;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.parser.HtmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom-element lifecycle for UI components.
 *
 * <p>Component tags are expanded into native DOM with a stable scope marker.</p>
 */
public final class UiComponentRuntime implements AutoCloseable {
    /**
     * Written onto every non-slot element projected from a template, with the component name as
     * value; scoped selectors require it, and props and snapshots leave it out.
     */
    public static final String SCOPE_ATTRIBUTE = "data-astra-component-scope";
    /**
     * Set on the host to the component name while it is expanded, and the target that :host
     * selectors rewrite to; the host's earlier value or absence is saved so dehydration can put it
     * back.
     */
    public static final String HOST_ATTRIBUTE = "data-astra-component-host";

    /**
     * A lowercase letter, then characters from [a-z0-9_-], then a hyphen followed by at least one
     * more such character, at most 127 characters in all: "ui-card" matches, while "card" and
     * "Ui-card" do not.
     */
    private static final Pattern COMPONENT_NAME = Pattern.compile("[a-z][a-z0-9_-]{0,62}-[a-z0-9_-]{1,63}");
    /**
     * Group 1 is the argument of :host(...), taken up to the first closing parenthesis.
     */
    private static final Pattern HOST_FUNCTION = Pattern.compile(":host\\(([^)]*)\\)");

    private final UiDocument document;
    private final Limits limits;
    private final EventSink events;
    private final DomAdapter dom;
    /**
     * Keyed by normalized name in registration order, which is also the order scopedStyles
     * returns.
     */
    private final LinkedHashMap<String, DefinitionState> definitions = new LinkedHashMap<>();
    /**
     * Identity keys, so two hosts that compare equal still get separate instances; an entry lives
     * from a successful hydration until dehydration.
     */
    private final IdentityHashMap<UiElement, Instance> instances = new IdentityHashMap<>();
    /**
     * Owner chain of every element created from a template: the component names that produced it,
     * outermost first. A host missing here counts as top-level with an empty chain.
     */
    private final IdentityHashMap<UiElement, List<String>> generatedOwnerChains = new IdentityHashMap<>();
    /**
     * Set for the duration of synchronize so a controller callback that calls synchronize again
     * fails instead of nesting.
     */
    private boolean synchronizing;
    private boolean closed;

    public UiComponentRuntime(UiDocument document) {
        this(document, Limits.defaults(), EventSink.NONE, DomAdapter.DIRECT);
    }

    public UiComponentRuntime(UiDocument document, Limits limits, EventSink events) {
        this(document, limits, events, DomAdapter.DIRECT);
    }

    public UiComponentRuntime(UiDocument document, Limits limits, EventSink events, DomAdapter dom) {
        this.document = Objects.requireNonNull(document, "document");
        this.limits = Objects.requireNonNull(limits, "limits");
        // A null sink or adapter falls back to the no-op sink and direct DOM mutation; document
        // and limits are mandatory.
        this.events = Objects.requireNonNullElse(events, EventSink.NONE);
        this.dom = Objects.requireNonNullElse(dom, DomAdapter.DIRECT);
    }

    /** Registers a component definition under a custom-element name. */
    public void define(String name, Definition definition) {
        requireOpen();
        // Trimmed and lowercased, so " UI-Card " registers as "ui-card".
        String normalized = normalizeName(name);
        if (!COMPONENT_NAME.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Component names must be lowercase custom-element names: " + normalized);
        }
        if (definitions.containsKey(normalized)) {
            throw new IllegalStateException("Component is already defined: " + normalized);
        }
        // Name, duplicate and count checks run before compiling, so a rejected name never costs a
        // parse.
        if (definitions.size() >= limits.maxDefinitions()) {
            throw new ComponentLimitException("Component definition limit exceeded");
        }
        Definition safeDefinition = Objects.requireNonNull(definition, "definition");
        // compile runs before put, so a template or stylesheet that fails a limit leaves the
        // registry unchanged; hosts already in the document are expanded only by the next
        // synchronize.
        definitions.put(normalized, compile(normalized, safeDefinition));
    }

    public boolean defined(String name) {
        requireOpen();
        return definitions.containsKey(normalizeName(name));
    }

    public Optional<Definition> definition(String name) {
        requireOpen();
        DefinitionState state = definitions.get(normalizeName(name));
        return state == null ? Optional.empty() : Optional.of(state.definition);
    }

    public List<ScopedStyle> scopedStyles() {
        requireOpen();
        // One scoped stylesheet per definition in registration order, computed once at define
        // time.
        return definitions.values().stream().map(state -> state.style).toList();
    }

    /**
     * Reconciles currently attached components with definitions and document
     * mutations.
     */
    public Synchronization synchronize() {
        requireOpen();
        if (synchronizing) {
            throw new IllegalStateException("Component synchronization is not re-entrant");
        }
        synchronizing = true;
        int connected = 0;
        int disconnected = 0;
        int attributeChanges = 0;
        try {
            // Detached hosts are disconnected and released: their light children come back and the
            // instance leaves the map. A host reattached later is hydrated again.
            Set<UiElement> attached = identitySet(document.elements());
            // Copied because dehydrate removes entries from instances while this loop runs.
            for (Instance instance : List.copyOf(instances.values())) {
                // Only connected instances are checked here; a disconnected one still in the map
                // is left for the reconnect branch below.
                if (instance.connected && !attached.contains(instance.host)) {
                    disconnect(instance);
                    dehydrate(instance);
                    disconnected++;
                }
            }
            // Bounds the rescans. A hydration can insert nested hosts that are only reached on a
            // later pass, so each level of nesting can need one more pass; with the default
            // maxDepth of 24, a 26th pass throws rather than looping.
            int passes = 0;
            boolean discovered;
            do {
                discovered = false;
                passes++;
                if (passes > limits.maxDepth() + 1) {
                    throw new ComponentLimitException("Component expansion did not stabilize within "
                            + limits.maxDepth() + " passes");
                }
                for (UiElement element : document.elements()) {
                    // The tag name is looked up as is against the lowercased keys.
                    DefinitionState definition = definitions.get(element.tagName());
                    if (definition == null) {
                        continue;
                    }
                    Instance existing = instances.get(element);
                    if (existing == null) {
                        hydrate(element, definition);
                        connected++;
                        discovered = true;
                    } else if (!existing.connected) {
                        // An instance still in the map but not connected is reconnected without
                        // rendering its template again; this does not set discovered, so it never
                        // triggers another pass.
                        connect(existing);
                        connected++;
                    }
                }
            } while (discovered);
            // Recomputed because hydration changed which elements are in the document.
            attached = identitySet(document.elements());
            for (Instance instance : List.copyOf(instances.values())) {
                if (instance.connected && attached.contains(instance.host)) {
                    // A host connected in this call had its values captured in connect, so it
                    // reports only changes made since then.
                    attributeChanges += synchronizeAttributes(instance);
                }
            }
            // Invalidation here follows connects and disconnects only; attribute callbacks alone
            // do not invalidate.
            if (connected > 0 || disconnected > 0) {
                document.invalidateStyles();
                document.invalidateLayout();
            }
            // retainedInstances counts every entry left in the map, connected or not.
            return new Synchronization(connected, disconnected, attributeChanges, instances.size());
        } finally {
            // Cleared in finally so a failed synchronization does not block later ones.
            synchronizing = false;
        }
    }

    /** Emits a component event only when {@code host} is currently connected to a component instance. */
    public boolean emit(UiElement host, String type, Object detail) {
        requireOpen();
        Instance instance = instances.get(Objects.requireNonNull(host, "host"));
        // Short-circuits: for a host that is not a connected instance it returns false without
        // validating the type or calling the sink.
        return instance != null && instance.connected && events.emit(host, requireEventType(type), detail);
    }

    public List<ComponentSnapshot> instances() {
        requireOpen();
        List<ComponentSnapshot> result = new ArrayList<>();
        for (Instance instance : instances.values()) {
            result.add(instance.snapshot());
        }
        // Both sort keys hold the definition name and List.sort is stable, so instances of one
        // component stay in IdentityHashMap iteration order, which is unspecified.
        result.sort(Comparator.comparing(ComponentSnapshot::name).thenComparing(ComponentSnapshot::scopeId));
        return List.copyOf(result);
    }

    @Override
    public void close() {
        // Idempotent; once the flag is set, every public method except close throws through
        // requireOpen.
        if (closed) {
            return;
        }
        closed = true;
        RuntimeException first = null;
        List<Instance> copy = new ArrayList<>(instances.values());
        // Deepest owner chain first, so a nested instance restores its light children before an
        // enclosing instance replaces the subtree that holds it.
        copy.sort(Comparator.comparingInt((Instance value) -> value.ownerChain.size()).reversed());
        for (Instance instance : copy) {
            // Each instance is attempted even after a failure; the first failure is thrown after
            // all maps are cleared, with the rest attached as suppressed.
            try {
                if (instance.connected) {
                    disconnect(instance);
                }
                dehydrate(instance);
            } catch (RuntimeException failure) {
                if (first == null) {
                    first = failure;
                } else {
                    first.addSuppressed(failure);
                }
            }
        }
        instances.clear();
        generatedOwnerChains.clear();
        definitions.clear();
        if (first != null) {
            throw first;
        }
    }

    private DefinitionState compile(String name, Definition definition) {
        // Length limits are checked before parsing so oversized input never reaches the parser.
        if (definition.template().length() > limits.maxTemplateLength()) {
            throw new ComponentLimitException("Template is too large for " + name);
        }
        if (definition.styles().length() > limits.maxStyleLength()) {
            throw new ComponentLimitException("Stylesheet is too large for " + name);
        }
        // The second argument labels the parse with the component name.
        UiDocument parsed = new HtmlParser().parse(definition.template(), "<component:" + name + ">");
        List<UiNode> prototype = extractTemplateChildren(parsed.root());
        // Counts every node at every depth, text nodes included.
        int nodes = countNodes(prototype);
        if (nodes > limits.maxTemplateNodes()) {
            throw new ComponentLimitException("Template node limit exceeded for " + name);
        }
        validateTemplate(prototype, name);
        String scoped = scopeCss(definition.styles(), name);
        // The prototype is never inserted into a document; hydrate deep-copies it for each host.
        return new DefinitionState(name, definition, prototype, new ScopedStyle(name, scoped));
    }

    private void hydrate(UiElement host, DefinitionState definition) {
        // Both limits and the cycle check run before the host is touched, so their failures need
        // no rollback.
        if (instances.size() >= limits.maxInstances()) {
            throw new ComponentLimitException("Component instance limit exceeded");
        }
        List<String> ownerChain = generatedOwnerChains.getOrDefault(host, List.of());
        // With the default maxDepth of 24, a host produced inside 24 nested component templates is
        // refused.
        if (ownerChain.size() >= limits.maxDepth()) {
            throw new ComponentLimitException("Component depth exceeds " + limits.maxDepth()
                    + " at <" + host.tagName() + ">");
        }
        // For chain [a-x, b-y] hydrating a-x, the message reads "a-x -> b-y -> a-x".
        if (ownerChain.contains(definition.name)) {
            throw new ComponentCycleException("Recursive component template: "
                    + String.join(" -> ", ownerChain) + " -> " + definition.name);
        }

        // Copied before the host's children are replaced; the same nodes feed slot assignment and
        // are restored on rollback or dehydration.
        List<UiNode> lightChildren = List.copyOf(host.children());
        // Fresh deep copies, because project stamps and rearranges the nodes it receives.
        List<UiNode> template = definition.prototype.stream().map(UiNode::deepCopy).toList();
        Map<String, List<UiNode>> assignments = slotAssignments(lightChildren);
        Set<String> consumedSlots = new LinkedHashSet<>();
        List<String> childChain = append(ownerChain, definition.name);
        List<UiElement> generatedElements = new ArrayList<>();
        // Captured before the marker is written so rollback and dehydration can restore the exact
        // earlier state, including absence.
        boolean hadHostMarker = host.hasAttribute(HOST_ATTRIBUTE);
        String previousHostMarker = host.attribute(HOST_ATTRIBUTE);
        // Stays NONE until replaceChildren returns, so a failure before publishing releases
        // nothing.
        DomAdapter.Publication publication = DomAdapter.Publication.NONE;
        try {
            // The template is fully projected before anything is published to the host.
            List<UiNode> rendered = project(template, assignments, consumedSlots, definition.name,
                    childChain, generatedElements);
            // The marker is set before the children are published.
            dom.setAttribute(host, HOST_ATTRIBUTE, definition.name);
            publication = dom.replaceChildren(host, rendered);
            Instance instance = new Instance(host, definition, lightChildren, ownerChain,
                    hadHostMarker, previousHostMarker, publication);
            // Registered before connect so the instance is visible during its callbacks; the catch
            // below removes it again if connect throws.
            instances.put(host, instance);
            connect(instance);
        } catch (RuntimeException | Error failure) {
            // Restore the host's original children and marker, then drop the
            // bookkeeping for elements generated by this attempt.
            try {
                // Runs even if replaceChildren never happened: it puts the captured light children
                // back and releases whatever was published.
                dom.rollback(host, lightChildren, publication);
                document.invalidateStyles();
                document.invalidateLayout();
            } catch (RuntimeException | Error rollbackFailure) {
                // Skips the case where the same throwable comes back, since
                // Throwable.addSuppressed rejects self-suppression.
                if (rollbackFailure != failure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            try {
                dom.restoreAttribute(host, HOST_ATTRIBUTE, hadHostMarker, previousHostMarker);
            } catch (RuntimeException | Error rollbackFailure) {
                if (rollbackFailure != failure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            // Elements from the failed attempt are dropped from the owner-chain map so none of
            // them linger in it.
            for (UiElement generated : generatedElements) {
                generatedOwnerChains.remove(generated);
            }
            instances.remove(host);
            // Rethrows the original failure, Errors included, after cleanup.
            throw failure;
        }
    }

    private void connect(Instance instance) {
        ComponentContext context = new ComponentContext(instance.host, instance.definition.name, events);
        // A fresh context and controller on every connect; a null from the factory means no
        // behavior. An exception thrown by create propagates before the instance is changed.
        Controller controller = instance.definition.definition.controllerFactory().create(context);
        if (controller == null) {
            controller = Controller.NONE;
        }
        instance.context = context;
        instance.controller = controller;
        // Captured before the connected callback, so attributes the callback changes are reported
        // as attributeChanged on the next synchronize.
        instance.observedAttributes = captureObserved(instance.host, instance.definition.definition.observedAttributes());
        try {
            controller.connected(context);
            // Only set after the callback returns normally.
            instance.connected = true;
        } catch (RuntimeException | Error failure) {
            // Closes the controller and the context, releasing resources the callback registered;
            // connected is still false, so it need not be reset.
            cleanupConnection(instance, false);
            throw new ComponentLifecycleException("connected callback failed for <"
                    + instance.definition.name + ">", failure);
        }
    }

    private void disconnect(Instance instance) {
        // No-op when not connected.
        if (!instance.connected) {
            return;
        }
        RuntimeException failure = null;
        // Only RuntimeException is wrapped; an Error still runs the cleanup in finally and then
        // propagates.
        try {
            instance.controller.disconnected(instance.context);
        } catch (RuntimeException callbackFailure) {
            failure = new ComponentLifecycleException("disconnected callback failed for <"
                    + instance.definition.name + ">", callbackFailure);
        } finally {
            try {
                // Always runs, and marks the instance disconnected even when the callback failed.
                cleanupConnection(instance, true);
            } catch (RuntimeException cleanupFailure) {
                if (failure == null) {
                    failure = cleanupFailure;
                } else {
                    failure.addSuppressed(cleanupFailure);
                }
            }
        }
        // The callback failure wins; a cleanup failure is attached to it as suppressed.
        if (failure != null) {
            throw failure;
        }
    }

    private void cleanupConnection(Instance instance, boolean markDisconnected) {
        // The controller is closed before the context, and both are attempted; a controller
        // failure is wrapped and takes precedence.
        RuntimeException first = null;
        try {
            instance.controller.close();
        } catch (RuntimeException failure) {
            first = new ComponentLifecycleException("controller cleanup failed for <"
                    + instance.definition.name + ">", failure);
        }
        try {
            instance.context.close();
        } catch (RuntimeException failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        // Reset even when closing failed, so a later disconnect or reconnect never reuses them.
        instance.controller = Controller.NONE;
        instance.context = null;
        // Passed as false on the connect-failure path, where connected was never set.
        if (markDisconnected) {
            instance.connected = false;
        }
        if (first != null) {
            throw first;
        }
    }

    private int synchronizeAttributes(Instance instance) {
        int changes = 0;
        // Absent attributes are captured as null. If "size" was "2" and has been removed,
        // attributeChanged receives ("size", "2", null) and changes becomes 1.
        Map<String, String> current = captureObserved(instance.host, instance.definition.definition.observedAttributes());
        for (String name : instance.definition.definition.observedAttributes()) {
            String previous = instance.observedAttributes.get(name);
            String next = current.get(name);
            if (!Objects.equals(previous, next)) {
                try {
                    instance.controller.attributeChanged(instance.context, name, previous, next);
                    changes++;
                } catch (RuntimeException failure) {
                    // Throwing here skips the assignment below, so the same differences are
                    // reported again on the next synchronize, and later instances in this pass are
                    // not synchronized.
                    throw new ComponentLifecycleException("attributeChanged callback failed for <"
                            + instance.definition.name + "> attribute " + name, failure);
                }
            }
        }
        instance.observedAttributes = current;
        return changes;
    }

    private void dehydrate(Instance instance) {
        // Light children return to the host and published nodes are released before the marker is
        // restored and the entry removed.
        dom.rollback(instance.host, instance.lightChildren, instance.publication);
        document.invalidateStyles();
        document.invalidateLayout();
        dom.restoreAttribute(instance.host, HOST_ATTRIBUTE, instance.hadHostMarker, instance.previousHostMarker);
        instances.remove(instance.host);
    }

    private List<UiNode> project(List<UiNode> nodes, Map<String, List<UiNode>> assignments,
                                 Set<String> consumedSlots, String componentName,
                                 List<String> ownerChain, List<UiElement> generatedElements) {
        // Walks the template copy depth-first, replacing slots with light nodes or fallback
        // content and stamping every other element.
        List<UiNode> result = new ArrayList<>();
        for (UiNode node : nodes) {
            if (node instanceof UiElement element) {
                if ("slot".equals(element.tagName())) {
                    // The slot's name is trimmed; a blank name makes it the default slot, which
                    // receives unslotted elements and all non-element light children.
                    String slotName = element.attribute("name").trim();
                    // A slot name is filled only the first time it appears; a later slot with the
                    // same name gets its fallback content.
                    List<UiNode> assigned = consumedSlots.add(slotName) ? assignments.getOrDefault(slotName, List.of()) : List.of();
                    if (assigned.isEmpty()) {
                        // With no assigned nodes, the slot's own children are projected as
                        // fallback, so they get the scope and owner chain too.
                        result.addAll(project(List.copyOf(element.children()), assignments,
                                consumedSlots, componentName, ownerChain, generatedElements));
                    } else {
                        // Assigned light nodes are inserted as they are: not stamped with the
                        // scope attribute, and keeping any owner chain they already had. Light
                        // children whose slot name matches no slot are not rendered but stay in
                        // lightChildren.
                        result.addAll(assigned);
                    }
                } else {
                    // A nested component host inside the template is stamped too, and the chain
                    // recorded here sets its depth when a later pass hydrates it.
                    element.setAttribute(SCOPE_ATTRIBUTE, componentName);
                    generatedOwnerChains.put(element, ownerChain);
                    generatedElements.add(element);
                    List<UiNode> projectedChildren = project(List.copyOf(element.children()), assignments,
                            consumedSlots, componentName, ownerChain, generatedElements);
                    // Writes the projected children back so slots at any depth are replaced in
                    // place.
                    element.replaceChildren(projectedChildren.toArray(UiNode[]::new));
                    result.add(element);
                }
            } else {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Groups light children by trimmed slot attribute in document order, putting non-element nodes
     * under "". For [<p slot="title">, text, <span>] the result is {"title": [p], "": [text,
     * span]}.
     */
    private static Map<String, List<UiNode>> slotAssignments(List<UiNode> lightChildren) {
        LinkedHashMap<String, List<UiNode>> mutable = new LinkedHashMap<>();
        for (UiNode node : lightChildren) {
            String name = node instanceof UiElement element ? element.attribute("slot").trim() : "";
            mutable.computeIfAbsent(name, ignored -> new ArrayList<>()).add(node);
        }
        LinkedHashMap<String, List<UiNode>> result = new LinkedHashMap<>();
        mutable.forEach((name, nodes) -> result.put(name, List.copyOf(nodes)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Uses body's children when the parse produced a direct body child, otherwise root's; a
     * <template> element is unwrapped to its children only when it is the sole node.
     */
    private static List<UiNode> extractTemplateChildren(UiElement root) {
        UiElement body = directChild(root, "body").orElse(null);
        List<UiNode> nodes = body == null ? List.copyOf(root.children()) : List.copyOf(body.children());
        if (nodes.size() == 1 && nodes.get(0) instanceof UiElement template && "template".equals(template.tagName())) {
            return template.children().stream().map(UiNode::deepCopy).toList();
        }
        // Deep copies detach the prototype from the throwaway parsed document.
        return nodes.stream().map(UiNode::deepCopy).toList();
    }

    private static Optional<UiElement> directChild(UiElement parent, String tag) {
        return parent.childElements().stream().filter(child -> tag.equals(child.tagName())).findFirst();
    }

    private static void validateTemplate(List<UiNode> nodes, String componentName) {
        for (UiNode node : nodes) {
            if (node instanceof UiElement element) {
                // script, style and link are rejected at any depth.
                if (Set.of("script", "style", "link").contains(element.tagName())) {
                    throw new IllegalArgumentException("Component <" + componentName
                            + "> template must keep script/styles in its definition");
                }
                validateTemplate(element.children(), componentName);
            }
        }
    }

    private static int countNodes(List<? extends UiNode> nodes) {
        int count = 0;
        for (UiNode node : nodes) {
            count++;
            if (node instanceof UiElement element) {
                count += countNodes(element.children());
            }
        }
        return count;
    }

    private static Map<String, String> captureObserved(UiElement host, Set<String> observed) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String name : observed) {
            // null marks an absent attribute, so a missing attribute and an empty one compare as
            // different.
            values.put(name, host.hasAttribute(name) ? host.attribute(name) : null);
        }
        return Collections.unmodifiableMap(values);
    }

    private static Set<UiElement> identitySet(List<UiElement> elements) {
        // Identity membership, matching the instances map.
        Set<UiElement> result = Collections.newSetFromMap(new IdentityHashMap<>());
        result.addAll(elements);
        return result;
    }

    private static List<String> append(List<String> values, String value) {
        ArrayList<String> result = new ArrayList<>(values);
        result.add(value);
        // Immutable, so one chain can be shared by every element of a hydration.
        return List.copyOf(result);
    }

    private static String normalizeName(String value) {
        // null becomes "", which then fails any name pattern.
        return Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
    }

    private static String requireEventType(String type) {
        String safe = Objects.requireNonNullElse(type, "").trim().toLowerCase(Locale.ROOT);
        // After trimming and lowercasing, " Item:Select " becomes "item:select"; the result must
        // start with a letter and be at most 64 characters.
        if (!safe.matches("[a-z][a-z0-9:_-]{0,63}")) {
            throw new IllegalArgumentException("Invalid component event type: " + safe);
        }
        return safe;
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Component runtime is closed");
        }
    }

    /** Public CSS scoping entry point. */
    public static String scopeCss(String css, String componentName) {
        // Same name rule as define; a null stylesheet yields "".
        String safeCss = Objects.requireNonNullElse(css, "");
        String safeName = normalizeName(componentName);
        if (!COMPONENT_NAME.matcher(safeName).matches()) {
            throw new IllegalArgumentException("Invalid component name: " + safeName);
        }
        return scopeCssBlock(safeCss, safeName);
    }

    private static String scopeCssBlock(String css, String componentName) {
        StringBuilder output = new StringBuilder(css.length() + 64);
        // Walks one level of rules: find the next '{' outside strings and comments, find its
        // matching '}', then rewrite or copy the rule.
        for (int cursor = 0; cursor < css.length();) {
            int opening = findNext(css, cursor, '{');
            // When no rule remains, or a brace is unbalanced, the rest is copied verbatim.
            if (opening < 0) {
                output.append(css, cursor, css.length());
                break;
            }
            int closing = matchingBrace(css, opening);
            if (closing < 0) {
                output.append(css, cursor, css.length());
                break;
            }
            String header = css.substring(cursor, opening);
            int statementEnd = 0;
            // Statements ended by ';' before the block, such as "@import 'a.css';" in "@import
            // 'a.css'; .x{...}", are copied verbatim, leaving " .x" as the selector text.
            for (int semicolon = findNext(header, 0, ';'); semicolon >= 0; semicolon = findNext(header, semicolon + 1, ';')) {
                statementEnd = semicolon + 1;
            }
            output.append(header, 0, statementEnd);
            header = header.substring(statementEnd);
            String body = css.substring(opening + 1, closing);
            // Comments are removed only to classify the header; the original header text is still
            // written out.
            String trimmed = stripComments(header).trim().toLowerCase(Locale.ROOT);
            if (trimmed.startsWith("@media") || trimmed.startsWith("@supports")
                    || trimmed.startsWith("@container") || trimmed.startsWith("@layer")) {
                // Grouping at-rules recurse so the rules inside them are scoped too.
                output.append(header).append('{').append(scopeCssBlock(body, componentName)).append('}');
            } else if (trimmed.startsWith("@")) {
                // Other at-rules such as @keyframes are copied unscoped.
                output.append(header).append('{').append(body).append('}');
            } else {
                // The declarations in body are copied unchanged; only the selectors change.
                output.append(rewriteSelectorHeader(header, componentName)).append('{').append(body).append('}');
            }
            cursor = closing + 1;
        }
        return output.toString();
    }

    /**
     * The header's outer whitespace is kept while the list itself is rejoined with ", ": "\n .a,.b
     * " keeps its "\n " and trailing space around the two rewritten selectors.
     */
    private static String rewriteSelectorHeader(String header, String componentName) {
        int leading = 0;
        while (leading < header.length() && Character.isWhitespace(header.charAt(leading))) {
            leading++;
        }
        int trailing = header.length();
        while (trailing > leading && Character.isWhitespace(header.charAt(trailing - 1))) {
            trailing--;
        }
        String selectors = header.substring(leading, trailing);
        List<String> parts = splitSelectors(selectors);
        String rewritten = String.join(", ", parts.stream()
                .map(selector -> scopeSelector(selector, componentName))
                .toList());
        return header.substring(0, leading) + rewritten + header.substring(trailing);
    }

    private static String scopeSelector(String selector, String componentName) {
        // For component "ui-card", ":host(.active) .title" first becomes
        // [data-astra-component-host="ui-card"].active .title; the last compound ".title" lacks
        // the host selector and has no pseudo, so the scope selector is appended after it.
        String host = "[" + HOST_ATTRIBUTE + "=\"" + componentName + "\"]";
        String scope = "[" + SCOPE_ATTRIBUTE + "=\"" + componentName + "\"]";
        Matcher matcher = HOST_FUNCTION.matcher(selector);
        // quoteReplacement keeps '$' and '\' in the argument literal; functional forms are
        // rewritten before the bare :host on the next line.
        String rewritten = matcher.replaceAll(result -> Matcher.quoteReplacement(host + result.group(1)));
        rewritten = rewritten.replace(":host", host).trim();
        int compoundStart = rightmostCompoundStart(rewritten);
        String compound = rewritten.substring(compoundStart);
        // A selector whose last compound is the host, such as a plain ":host", gets no scope
        // selector.
        if (compound.contains(host)) {
            return rewritten;
        }
        int pseudo = firstTopLevelPseudo(compound);
        // The scope goes before the first top-level pseudo of the last compound, so "a:hover" gets
        // it between "a" and ":hover" and "p::before" keeps its pseudo-element last.
        int insertion = pseudo < 0 ? rewritten.length() : compoundStart + pseudo;
        return rewritten.substring(0, insertion) + scope + rewritten.substring(insertion);
    }

    /**
     * Splits on commas outside quotes, parentheses and brackets: ":is(.a, .b), .c" gives [":is(.a,
     * .b)", ".c"]. A trailing comma yields an empty last entry.
     */
    private static List<String> splitSelectors(String selectors) {
        List<String> result = new ArrayList<>();
        int start = 0;
        int round = 0;
        int square = 0;
        char quote = 0;
        for (int index = 0; index < selectors.length(); index++) {
            char value = selectors.charAt(index);
            if (quote != 0) {
                if (value == quote && (index == 0 || selectors.charAt(index - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }
            if (value == '\'' || value == '"') {
                quote = value;
            } else if (value == '(') {
                round++;
            } else if (value == ')') {
                round = Math.max(0, round - 1);
            } else if (value == '[') {
                square++;
            } else if (value == ']') {
                square = Math.max(0, square - 1);
            } else if (value == ',' && round == 0 && square == 0) {
                result.add(selectors.substring(start, index).trim());
                start = index + 1;
            }
        }
        result.add(selectors.substring(start).trim());
        return result;
    }

    /**
     * Scans from the end, skipping bracketed text, and returns the index after the last top-level
     * whitespace or combinator: in ".list > li.item" that is the start of "li.item". Returns 0
     * when the selector is one compound.
     */
    private static int rightmostCompoundStart(String selector) {
        int round = 0;
        int square = 0;
        for (int index = selector.length() - 1; index >= 0; index--) {
            char value = selector.charAt(index);
            if (value == ')') {
                round++;
            } else if (value == '(') {
                round--;
            } else if (value == ']') {
                square++;
            } else if (value == '[') {
                square--;
            } else if (round == 0 && square == 0) {
                if (Character.isWhitespace(value) || value == '>' || value == '+' || value == '~') {
                    return index + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Colons inside parentheses or brackets are skipped: "li:not(:first-child)" gives 2, and
     * [href="a:b"] is not matched.
     */
    private static int firstTopLevelPseudo(String compound) {
        int round = 0;
        int square = 0;
        for (int index = 0; index < compound.length(); index++) {
            char value = compound.charAt(index);
            if (value == '(') {
                round++;
            } else if (value == ')') {
                round--;
            } else if (value == '[') {
                square++;
            } else if (value == ']') {
                square--;
            } else if (value == ':' && round == 0 && square == 0) {
                return index;
            }
        }
        return -1;
    }

    private static String stripComments(String value) {
        return value.replaceAll("(?s)/\\*.*?\\*/", "");
    }

    /**
     * Returns the first index of needle at or after start that is outside comments and quoted
     * strings, or -1; a quote preceded by a backslash does not end the string.
     */
    private static int findNext(String source, int start, char needle) {
        char quote = 0;
        boolean comment = false;
        for (int index = start; index < source.length(); index++) {
            char value = source.charAt(index);
            char next = index + 1 < source.length() ? source.charAt(index + 1) : 0;
            if (comment) {
                if (value == '*' && next == '/') {
                    comment = false;
                    index++;
                }
                continue;
            }
            if (quote != 0) {
                if (value == quote && (index == 0 || source.charAt(index - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }
            if (value == '/' && next == '*') {
                comment = true;
                index++;
            } else if (value == '\'' || value == '"') {
                quote = value;
            } else if (value == needle) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Counting starts on the opening brace itself, giving depth 1, and returns where the depth
     * drops back to 0, ignoring braces in strings and comments, or -1 if it never does.
     */
    private static int matchingBrace(String source, int opening) {
        int depth = 0;
        char quote = 0;
        boolean comment = false;
        for (int index = opening; index < source.length(); index++) {
            char value = source.charAt(index);
            char next = index + 1 < source.length() ? source.charAt(index + 1) : 0;
            if (comment) {
                if (value == '*' && next == '/') {
                    comment = false;
                    index++;
                }
                continue;
            }
            if (quote != 0) {
                if (value == quote && source.charAt(index - 1) != '\\') {
                    quote = 0;
                }
                continue;
            }
            if (value == '/' && next == '*') {
                comment = true;
                index++;
            } else if (value == '\'' || value == '"') {
                quote = value;
            } else if (value == '{') {
                depth++;
            } else if (value == '}') {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /** Immutable component definition. */
    public record Definition(String template, String styles,
                             Set<String> observedAttributes,
                             ControllerFactory controllerFactory) {
        /**
         * A null template or stylesheet becomes "", and a missing factory yields a controller that
         * does nothing. Observed names are normalized, blanks are dropped and duplicates are
         * merged in iteration order: {" Size ", "size", ""} becomes {"size"}.
         */
        public Definition {
            template = Objects.requireNonNullElse(template, "");
            styles = Objects.requireNonNullElse(styles, "");
            LinkedHashSet<String> attributes = new LinkedHashSet<>();
            Set<String> requestedAttributes = observedAttributes == null ? Set.of() : observedAttributes;
            for (String attribute : requestedAttributes) {
                String safe = normalizeName(attribute);
                if (!safe.isBlank()) attributes.add(safe);
            }
            observedAttributes = Collections.unmodifiableSet(attributes);
            controllerFactory = Objects.requireNonNullElse(controllerFactory, context -> Controller.NONE);
        }

        /**
         * Static-only component: no observed attributes and a no-op controller.
         */
        public static Definition template(String template, String styles) {
            return new Definition(template, styles, Set.of(), context -> Controller.NONE);
        }
    }

    @FunctionalInterface
    public interface ControllerFactory {
        /**
         * Called once per connect with that connection's new context.
         */
        Controller create(ComponentContext context);
    }

    /**
     * All callbacks default to no-ops. Per connection the runtime calls connected, then
     * attributeChanged for each observed difference, then disconnected and close; if connected
     * throws, close follows without disconnected.
     */
    public interface Controller extends AutoCloseable {
        Controller NONE = new Controller() {
        };

        default void connected(ComponentContext context) {
        }

        default void disconnected(ComponentContext context) {
        }

        default void attributeChanged(ComponentContext context, String name, String previous, String next) {
        }

        @Override
        default void close() {
        }
    }

    /** Lifecycle-scoped context; resources registered with onCleanup are closed in reverse order when it closes. */
    public static final class ComponentContext implements AutoCloseable {
        private final UiElement host;
        private final String componentName;
        private final EventSink events;
        /**
         * Resources registered through onCleanup, closed newest first.
         */
        private final ArrayList<AutoCloseable> cleanup = new ArrayList<>();
        private boolean closed;

        private ComponentContext(UiElement host, String componentName, EventSink events) {
            this.host = host;
            this.componentName = componentName;
            this.events = events;
        }

        public UiElement host() {
            return host;
        }

        public String componentName() {
            return componentName;
        }

        /**
         * Read live from the host on each call, leaving out the host and scope markers.
         */
        public Map<String, String> props() {
            LinkedHashMap<String, String> result = new LinkedHashMap<>();
            host.attributes().forEach((name, value) -> {
                if (!HOST_ATTRIBUTE.equals(name) && !SCOPE_ATTRIBUTE.equals(name)) {
                    result.put(name, value);
                }
            });
            return Collections.unmodifiableMap(result);
        }

        public boolean emit(String type, Object detail) {
            // Fails once the connection has been closed.
            requireActive();
            return events.emit(host, requireEventType(type), detail);
        }

        /**
         * Returns the resource for inline use; refused after close.
         */
        public <T extends AutoCloseable> T onCleanup(T resource) {
            requireActive();
            cleanup.add(Objects.requireNonNull(resource, "resource"));
            return resource;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Set before closing resources, so a resource that calls close again returns at once;
            // every resource is attempted and checked exceptions are wrapped.
            closed = true;
            RuntimeException first = null;
            for (int index = cleanup.size() - 1; index >= 0; index--) {
                try {
                    cleanup.get(index).close();
                } catch (Exception failure) {
                    RuntimeException wrapped = new ComponentLifecycleException("Component resource cleanup failed", failure);
                    if (first == null) {
                        first = wrapped;
                    } else {
                        first.addSuppressed(wrapped);
                    }
                }
            }
            cleanup.clear();
            if (first != null) {
                throw first;
            }
        }

        private void requireActive() {
            if (closed) {
                throw new IllegalStateException("Component context is disconnected");
            }
        }
    }

    @FunctionalInterface
    public interface EventSink {
        /**
         * Accepts every event and reports it as delivered.
         */
        EventSink NONE = (host, type, detail) -> true;

        boolean emit(UiElement host, String type, Object detail);
    }

    /**
     * Applies component DOM mutations to a host element; the publication returned
     * by {@link #replaceChildren} is released when the host is rolled back.
     */
    @FunctionalInterface
    public interface DomAdapter {
        /**
         * Replaces children directly and publishes nothing to release.
         */
        DomAdapter DIRECT = (host, children) -> {
            host.replaceChildren(children.toArray(UiNode[]::new));
            return Publication.NONE;
        };

        Publication replaceChildren(UiElement host, List<UiNode> children);

        default void setAttribute(UiElement element, String name, String value) {
            element.setAttribute(name, value);
        }

        default void restoreAttribute(UiElement element, String name, boolean present, String value) {
            if (present) {
                element.setAttribute(name, value);
            } else {
                element.removeAttribute(name);
            }
        }

        /**
         * Children are restored before the publication is released; a null publication counts as
         * NONE.
         */
        default void rollback(UiElement host, List<UiNode> children, Publication publication) {
            host.replaceChildren(children.toArray(UiNode[]::new));
            Objects.requireNonNullElse(publication, Publication.NONE).releaseDetached();
        }

        @FunctionalInterface
        interface Publication {
            Publication NONE = () -> {
            };

            void releaseDetached();
        }
    }

    public record Limits(int maxDefinitions, int maxInstances, int maxDepth,
                         int maxTemplateLength, int maxTemplateNodes, int maxStyleLength) {
        public Limits {
            // Every limit must be at least 1.
            if (maxDefinitions < 1 || maxInstances < 1 || maxDepth < 1 || maxTemplateLength < 1
                    || maxTemplateNodes < 1 || maxStyleLength < 1) {
                throw new IllegalArgumentException("All component limits must be positive");
            }
        }

        public static Limits defaults() {
            // 128 definitions, 1024 instances, depth 24, 262144-character templates and
            // stylesheets, and 2048 template nodes.
            return new Limits(128, 1024, 24, 256 * 1024, 2048, 256 * 1024);
        }
    }

    public record ScopedStyle(String componentName, String css) {
        public ScopedStyle {
            componentName = Objects.requireNonNull(componentName, "componentName");
            css = Objects.requireNonNullElse(css, "");
        }
    }

    public record Synchronization(int connected, int disconnected, int attributeChanges, int retainedInstances) {
        public Synchronization {
            if (connected < 0 || disconnected < 0 || attributeChanges < 0 || retainedInstances < 0) {
                throw new IllegalArgumentException("Invalid component synchronization counts");
            }
        }
    }

    public record ComponentSnapshot(String name, String scopeId, boolean connected, int depth,
                                    Map<String, String> props, Map<String, String> slotAssignments) {
        public ComponentSnapshot {
            name = Objects.requireNonNull(name, "name");
            scopeId = Objects.requireNonNull(scopeId, "scopeId");
            if (depth < 0) {
                throw new IllegalArgumentException("Negative component depth");
            }
            // Copied, so later changes to the caller's maps do not show through.
            props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
            slotAssignments = Collections.unmodifiableMap(new LinkedHashMap<>(slotAssignments));
        }
    }

    public static class ComponentLimitException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public ComponentLimitException(String message) {
            super(message);
        }
    }

    /**
     * Extends the limit exception, so a handler for limit failures also catches cycles.
     */
    public static final class ComponentCycleException extends ComponentLimitException {
        private static final long serialVersionUID = 1L;

        public ComponentCycleException(String message) {
            super(message);
        }
    }

    public static final class ComponentLifecycleException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public ComponentLifecycleException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Compiled definition; its prototype nodes serve only as the source for copies.
     */
    private record DefinitionState(String name, Definition definition,
                                   List<UiNode> prototype, ScopedStyle style) {
    }

    /**
     * Per-host state from hydration to dehydration: the final fields record what dehydration must
     * restore, and the mutable ones belong to the current connection.
     */
    private static final class Instance {
        private final UiElement host;
        private final DefinitionState definition;
        /**
         * The host's children as they were before expansion, restored on dehydration.
         */
        private final List<UiNode> lightChildren;
        /**
         * Chain of the host itself, not including this component; its size is the snapshot depth.
         */
        private final List<String> ownerChain;
        private final boolean hadHostMarker;
        private final String previousHostMarker;
        private final DomAdapter.Publication publication;
        private Controller controller = Controller.NONE;
        private ComponentContext context;
        private Map<String, String> observedAttributes = Map.of();
        private boolean connected;

        private Instance(UiElement host, DefinitionState definition, List<UiNode> lightChildren,
                         List<String> ownerChain, boolean hadHostMarker, String previousHostMarker,
                         DomAdapter.Publication publication) {
            this.host = host;
            this.definition = definition;
            this.lightChildren = lightChildren;
            this.ownerChain = ownerChain;
            this.hadHostMarker = hadHostMarker;
            this.previousHostMarker = previousHostMarker;
            // null counts as NONE so dehydration can always release it.
            this.publication = Objects.requireNonNullElse(publication, DomAdapter.Publication.NONE);
        }

        private ComponentSnapshot snapshot() {
            LinkedHashMap<String, String> props = new LinkedHashMap<>();
            host.attributes().forEach((name, value) -> {
                if (!HOST_ATTRIBUTE.equals(name) && !SCOPE_ATTRIBUTE.equals(name)) {
                    props.put(name, value);
                }
            });
            // Counts light children per slot name, with "" for unslotted and non-element nodes:
            // two plain children and one slot="title" give {"": "2", "title": "1"} in order of
            // first appearance.
            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            for (UiNode child : lightChildren) {
                String name = child instanceof UiElement element ? element.attribute("slot").trim() : "";
                counts.merge(name, 1, Integer::sum);
            }
            LinkedHashMap<String, String> slots = new LinkedHashMap<>();
            counts.forEach((name, count) -> slots.put(name, Integer.toString(count)));
            // name and scopeId both carry the definition name.
            return new ComponentSnapshot(definition.name, definition.name, connected, ownerChain.size(),
                    Collections.unmodifiableMap(props), Collections.unmodifiableMap(slots));
        }
    }
}
