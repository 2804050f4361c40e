package fr.renrenix.rp.client.ui.engine.script.router;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * In-screen router: named routes, a history list with a cursor, and one handler call per
 * successful move.
 */
public final class UiRouter implements AutoCloseable {
    /** Called after the router has moved to its route. */
    @FunctionalInterface
    public interface RouteHandler {
        void handle(RouteContext context);
    }

    public enum Navigation { PUSH, REPLACE, BACK, FORWARD }

    public record RouteContext(String route, Optional<String> previous, Navigation navigation) {
        public RouteContext {
            route = Objects.requireNonNull(route, "route");
            previous = Objects.requireNonNullElse(previous, Optional.empty());
            navigation = Objects.requireNonNull(navigation, "navigation");
        }
    }

    public record Snapshot(List<String> routes, List<String> history, int historyIndex) {
        public Snapshot {
            routes = List.copyOf(routes);
            history = List.copyOf(history);
        }
    }

    private final Map<String, RouteHandler> routes = new LinkedHashMap<>();
    private final List<String> history = new ArrayList<>();
    /** Index of the current entry, or -1 before the first navigation. */
    private int index = -1;
    private boolean closed;

    /**
     * Adds or replaces routes. Every name is checked first, so a bad name changes nothing.
     */
    public void define(Map<String, RouteHandler> definitions) {
        requireOpen();
        Map<String, RouteHandler> safe = new LinkedHashMap<>(Objects.requireNonNull(definitions, "definitions"));
        for (Map.Entry<String, RouteHandler> entry : safe.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) {
                throw new IllegalArgumentException("Route names must not be blank");
            }
            Objects.requireNonNull(entry.getValue(), "handler");
        }
        routes.putAll(safe);
    }

    /** Pushes a defined route, dropping any forward entries. Unknown or current routes give false. */
    public boolean navigate(String route) {
        requireOpen();
        if (!routes.containsKey(route) || current().filter(route::equals).isPresent()) return false;
        Optional<String> previous = current();
        history.subList(index + 1, history.size()).clear();
        history.add(route);
        index = history.size() - 1;
        enter(route, previous, Navigation.PUSH);
        return true;
    }

    /** Swaps the current entry for a defined route; with no entry yet it acts as the first push. */
    public boolean replace(String route) {
        requireOpen();
        if (!routes.containsKey(route)) return false;
        Optional<String> previous = current();
        if (index < 0) {
            history.add(route);
            index = 0;
        } else {
            history.set(index, route);
        }
        enter(route, previous, Navigation.REPLACE);
        return true;
    }

    public boolean canGoBack() {
        return !closed && index > 0;
    }

    public boolean back() {
        requireOpen();
        if (index <= 0) return false;
        Optional<String> previous = current();
        index--;
        enter(history.get(index), previous, Navigation.BACK);
        return true;
    }

    public boolean forward() {
        requireOpen();
        if (index + 1 >= history.size()) return false;
        Optional<String> previous = current();
        index++;
        enter(history.get(index), previous, Navigation.FORWARD);
        return true;
    }

    public Optional<String> current() {
        return index < 0 ? Optional.empty() : Optional.of(history.get(index));
    }

    public Snapshot snapshot() {
        return new Snapshot(List.copyOf(routes.keySet()), history, index);
    }

    @Override
    public void close() {
        closed = true;
        routes.clear();
        history.clear();
        index = -1;
    }

    private void enter(String route, Optional<String> previous, Navigation navigation) {
        routes.get(route).handle(new RouteContext(route, previous, navigation));
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("The router is closed");
    }
}
