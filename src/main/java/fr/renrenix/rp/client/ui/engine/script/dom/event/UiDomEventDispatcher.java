/*
 * Keeps Java listeners per element and event type and runs them for an event in capture, target
 * and bubble order. Each registration reserves one LISTENER unit from the ScriptBudget, and every
 * path that drops a registration releases it: removal, once, failure quarantine, subtree removal
 * and close. Budget usage therefore follows listenerCount(). Dispatch builds the path from the
 * target to the root and runs capture listeners from the root down, both kinds at the target, then
 * bubble listeners back up. Each listener runs in its own callback turn unless a turn is already
 * active. Every public method except listenerCount and close throws after close has run.
 */
package fr.renrenix.rp.client.ui.engine.script.dom.event;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptAbort;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Bounded DOM event dispatcher with a session-owned listener budget.
 *
 * <p>Listeners are plain Java callbacks owned by the runtime, so no script object graph is
 * retained through this registry.
 */
public final class UiDomEventDispatcher implements AutoCloseable {
    /**
     * Types start with a lowercase letter and are 1 to 64 characters long; for example "click" and
     * "my:event-1" pass, while "Click" or "" make requireType throw.
     */
    private static final Pattern EVENT_TYPE =
            Pattern.compile("[a-z][a-z0-9:_-]{0,63}");

    private final UiElement root;
    private final ScriptBudget budget;
    private final Consumer<ListenerFailure> failureSink;
    /**
     * Tests whether an element belongs to this runtime; by default it is the same root-ancestry
     * test that requireAttached applies.
     */
    private final Predicate<UiElement> ownership;

    /**
     * Identity map keyed by element, then by event type in insertion order, then registrations in
     * the order they were added, which is the order listeners run in.
     */
    private final IdentityHashMap<UiElement, Map<String, List<Registration>>>
            listeners = new IdentityHashMap<>();
    private boolean closed;

    public UiDomEventDispatcher(UiElement root, ScriptBudget budget) {
        // The default sink discards listener failures.
        this(root, budget, ignored -> { });
    }

    public UiDomEventDispatcher(UiElement root,
                                ScriptBudget budget,
                                Consumer<ListenerFailure> failureSink) {
        this(root, budget, failureSink, element -> belongsToRoot(root, element));
    }

    public UiDomEventDispatcher(UiElement root,
                                ScriptBudget budget,
                                Consumer<ListenerFailure> failureSink,
                                Predicate<UiElement> ownership) {
        this.root = Objects.requireNonNull(root, "root");
        this.budget = Objects.requireNonNull(budget, "budget");
        this.failureSink = Objects.requireNonNull(failureSink, "failureSink");
        this.ownership = Objects.requireNonNull(ownership, "ownership");
    }

    /**
     * Registers a listener. Registering the same listener with the same capture flag is idempotent;
     * this mirrors browser behaviour and prevents accidental listener amplification.
     */
    public boolean addEventListener(UiElement target,
                                    String type,
                                    DomEventListener listener,
                                    boolean capture) {
        return addEventListener(target, type, listener, capture, false);
    }

    public boolean addEventListener(UiElement target,
                                    String type,
                                    DomEventListener listener,
                                    boolean capture,
                                    boolean once) {
        requireOpen();
        // Adding needs only ownership, not attachment to the root, so listeners may be put on
        // detached elements; dispatch requires attachment later.
        requireKnown(target);
        final String eventType = requireType(type);
        final DomEventListener safeListener = Objects.requireNonNull(listener, "listener");
        final Map<String, List<Registration>> byType = listeners.computeIfAbsent(
                target, ignored -> new LinkedHashMap<>());
        final List<Registration> registrations = byType.computeIfAbsent(
                eventType, ignored -> new ArrayList<>());

        // Duplicates are matched by listener identity and capture flag only; once is ignored, so
        // adding the same listener again with once=true returns false and keeps the first
        // registration.
        for (Registration registration : registrations) {
            if (registration.listener() == safeListener && registration.capture() == capture) {
                return false;
            }
        }
        // Reserved before the add, so if reserve throws, no registration exists without its unit.
        budget.reserve(ScriptBudget.Resource.LISTENER, 1L);
        registrations.add(new Registration(safeListener, capture, once));
        return true;
    }

    public boolean removeEventListener(UiElement target,
                                       String type,
                                       DomEventListener listener,
                                       boolean capture) {
        requireOpen();
        // Unlike adding, removal does not check ownership, so listeners on elements that no longer
        // pass the ownership test can still be removed.
        Objects.requireNonNull(target, "target");
        final String eventType = requireType(type);
        final DomEventListener safeListener = Objects.requireNonNull(listener, "listener");
        final Map<String, List<Registration>> byType = listeners.get(target);
        if (byType == null) return false;
        final List<Registration> registrations = byType.get(eventType);
        if (registrations == null) return false;

        for (int index = 0; index < registrations.size(); index++) {
            final Registration registration = registrations.get(index);
            if (registration.listener() == safeListener && registration.capture() == capture) {
                registrations.remove(index);
                budget.release(ScriptBudget.Resource.LISTENER, 1L);
                // Drops the emptied list and type map so the registry keeps no empty entries.
                cleanup(target, eventType, byType, registrations);
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches an event through capture and bubbling. Listener failures are isolated and reported
     * out-of-band. A script abort raised during a borrowed turn terminates the whole dispatch.
     *
     * @return {@code true} when the default action is allowed
     */
    public boolean dispatch(UiElement target, DomEvent.Data rawData) {
        requireOpen();
        final UiElement safeTarget = requireAttached(target);
        // Index 0 is the target and the last entry is the root; for root > panel > button the path
        // is [button, panel, root].
        final List<UiElement> path = pathToRoot(safeTarget);
        final DomEvent event = new DomEvent(validateData(rawData), safeTarget);

        try {
            // Capture runs from the root down to index 1, the target's parent; the target itself
            // is index 0 and is handled below. A stop here returns at once, skipping the target
            // and bubble phases.
            for (int index = path.size() - 1; index >= 1; index--) {
                invokeNode(path.get(index), event, true, DomEvent.Phase.CAPTURING);
                if (event.propagationStopped()) return !event.defaultPrevented();
            }

            // At the target, capture listeners run before non-capture ones in two passes;
            // stopImmediatePropagation in the first pass skips the second, while plain
            // stopPropagation still lets it run.
            invokeNode(safeTarget, event, true, DomEvent.Phase.AT_TARGET);
            if (!event.immediatePropagationStopped()) {
                invokeNode(safeTarget, event, false, DomEvent.Phase.AT_TARGET);
            }

            // Non-bubbling events end at the target; bubbling visits each parent up to the root.
            if (event.bubbles() && !event.propagationStopped()) {
                for (int index = 1; index < path.size(); index++) {
                    invokeNode(path.get(index), event, false, DomEvent.Phase.BUBBLING);
                    if (event.propagationStopped()) break;
                }
            }
            return !event.defaultPrevented();
        } finally {
            // Runs even when a ScriptAbort escapes, so the event never keeps a current target
            // afterwards.
            event.finish();
        }
    }

    public boolean isAttached(UiElement target) {
        requireOpen();
        return target != null && ownership.test(target) && belongsToRoot(root, target);
    }

    /** Drops every listener registered on the subtree root and its descendants. */
    public int removeSubtree(UiElement subtree) {
        requireOpen();
        Objects.requireNonNull(subtree, "subtree");
        int removed = removeTarget(subtree);
        // Counts are summed over the subtree and released once below.
        for (UiElement descendant : subtree.descendants()) {
            removed += removeTarget(descendant);
        }
        if (removed > 0) budget.release(ScriptBudget.Resource.LISTENER, removed);
        return removed;
    }

    public int listenerCount() {
        int count = 0;
        for (Map<String, List<Registration>> byType : listeners.values()) {
            for (List<Registration> registrations : byType.values()) count += registrations.size();
        }
        return count;
    }

    @Override
    public void close() {
        // A second close returns early so the budget is not released twice.
        if (closed) return;
        final int count = listenerCount();
        listeners.clear();
        if (count > 0) budget.release(ScriptBudget.Resource.LISTENER, count);
        closed = true;
    }

    private void invokeNode(UiElement currentTarget,
                            DomEvent event,
                            boolean capture,
                            DomEvent.Phase runningPhase) {
        final Map<String, List<Registration>> byType = listeners.get(currentTarget);
        if (byType == null) return;
        final List<Registration> registrations = byType.get(event.type());
        // Returns before enter when the node has no listeners for this type, so currentTarget and
        // phase change only on nodes that run listeners.
        if (registrations == null || registrations.isEmpty()) return;

        event.enter(currentTarget, runningPhase);
        // Loops over a snapshot so listeners may add or remove registrations meanwhile; the
        // contains check skips any removed since the snapshot, and ones added now first run on a
        // later dispatch.
        final List<Registration> snapshot = List.copyOf(registrations);
        for (Registration registration : snapshot) {
            if (!registrations.contains(registration) || registration.capture() != capture) {
                continue;
            }
            // Removed and released before the listener runs, so a once listener cannot fire twice
            // even if it dispatches again.
            if (registration.once()) {
                registrations.remove(registration);
                budget.release(ScriptBudget.Resource.LISTENER, 1L);
            }
            final boolean keepDispatching = invokeListener(
                    currentTarget, event, registration, registrations);
            if (!keepDispatching || event.immediatePropagationStopped()) break;
        }
        // Drops containers emptied by once removals, quarantine or listener calls during this
        // node.
        cleanup(currentTarget, event.type(), byType, registrations);
    }

    private boolean invokeListener(UiElement currentTarget,
                                   DomEvent event,
                                   Registration registration,
                                   List<Registration> registrations) {
        // An active turn means the dispatch comes from running script, so listeners share that
        // turn and a ScriptAbort is rethrown after quarantine, ending the whole dispatch.
        // Otherwise each listener gets its own CALLBACK turn and an abort only quarantines that
        // listener.
        final boolean borrowedTurn = budget.snapshot().activeTurn() != null;
        if (borrowedTurn) {
            try {
                registration.listener().handle(event);
                // The checkpoint sits inside the try, so anything it raises is handled below as a
                // failure of this listener.
                budget.checkpoint();
                return true;
            } catch (ScriptAbort abort) {
                quarantine(registration, registrations);
                failureSink.accept(new ListenerFailure(currentTarget, event.type(), abort));
                throw abort;
            } catch (RuntimeException failure) {
                quarantine(registration, registrations);
                failureSink.accept(new ListenerFailure(currentTarget, event.type(), failure));
                return true;
            }
        }

        try (ScriptBudget.TurnScope ignored = budget.openTurn(ScriptBudget.TurnKind.CALLBACK)) {
            registration.listener().handle(event);
            budget.checkpoint();
            return true;
        } catch (ScriptAbort abort) {
            quarantine(registration, registrations);
            failureSink.accept(new ListenerFailure(currentTarget, event.type(), abort));
            return true;
        } catch (RuntimeException failure) {
            quarantine(registration, registrations);
            failureSink.accept(new ListenerFailure(currentTarget, event.type(), failure));
            return true;
        }
    }

    private void quarantine(Registration registration, List<Registration> registrations) {
        // remove returns false for a once registration that was already removed, so its unit is
        // not released a second time.
        if (registrations.remove(registration)) {
            budget.release(ScriptBudget.Resource.LISTENER, 1L);
        }
    }

    private int removeTarget(UiElement target) {
        // Only counts what was dropped; the caller releases the budget for the total.
        final Map<String, List<Registration>> removed = listeners.remove(target);
        if (removed == null) return 0;
        int count = 0;
        for (List<Registration> registrations : removed.values()) count += registrations.size();
        return count;
    }

    private void cleanup(UiElement target,
                         String type,
                         Map<String, List<Registration>> byType,
                         List<Registration> registrations) {
        // The identity checks confirm the maps still hold these exact objects, since a listener
        // may have removed them and a later add may have created fresh ones during dispatch.
        if (registrations.isEmpty() && byType.get(type) == registrations) byType.remove(type);
        if (byType.isEmpty() && listeners.get(target) == byType) listeners.remove(target);
    }

    private UiElement requireAttached(UiElement target) {
        final UiElement safeTarget = requireKnown(target);
        // Ownership alone is not enough to dispatch; the target must also hang under this
        // dispatcher's root.
        if (!belongsToRoot(root, safeTarget)) {
            throw new IllegalArgumentException("Event target does not belong to this document");
        }
        return safeTarget;
    }

    private UiElement requireKnown(UiElement target) {
        final UiElement safeTarget = Objects.requireNonNull(target, "target");
        if (!ownership.test(safeTarget)) {
            throw new IllegalArgumentException("Event target does not belong to this runtime");
        }
        return safeTarget;
    }

    private static boolean belongsToRoot(UiElement root, UiElement target) {
        if (root == null || target == null) return false;
        UiElement cursor = target;
        while (cursor.parent() != null) cursor = cursor.parent();
        return cursor == root;
    }

    private List<UiElement> pathToRoot(UiElement target) {
        final List<UiElement> path = new ArrayList<>();
        UiElement cursor = target;
        while (cursor != null) {
            path.add(cursor);
            cursor = cursor.parent();
        }
        return path;
    }

    private static DomEvent.Data validateData(DomEvent.Data data) {
        final DomEvent.Data safeData = Objects.requireNonNull(data, "data");
        // Event data is held to the same type rule as registration, so dispatched types can match
        // registered ones.
        requireType(safeData.type());
        return safeData;
    }

    private static String requireType(String type) {
        final String safeType = Objects.requireNonNull(type, "type");
        if (!EVENT_TYPE.matcher(safeType).matches()) {
            throw new IllegalArgumentException("Invalid DOM event type: " + safeType);
        }
        return safeType;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("The DOM event dispatcher is closed");
    }

    /**
     * Record equality over all three fields is what contains and remove in the dispatch loop rely
     * on.
     */
    private record Registration(DomEventListener listener, boolean capture, boolean once) {
        private Registration {
            Objects.requireNonNull(listener, "listener");
        }
    }

    /** Isolated listener failure reported to the host. */
    public record ListenerFailure(UiElement currentTarget, String type, Throwable cause) {
        public ListenerFailure {
            Objects.requireNonNull(currentTarget, "currentTarget");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(cause, "cause");
        }
    }
}
