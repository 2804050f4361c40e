/*
 * Maps trimmed action names to synchronous handlers in one insertion-ordered map, filled either
 * one handler at a time or by reflecting over a controller's annotated methods. Dispatch looks a
 * name up, runs its handler on the calling thread and reports whether anything ran. The element
 * overload reads the name from the source's action attribute and skips disabled elements. Each
 * registration returns a subscription that removes only names still bound to the exact handler it
 * added, so an old unsubscribe cannot remove a later re-registration under the same name.
 */
package fr.renrenix.rp.client.ui.engine.action;

import fr.renrenix.rp.client.ui.engine.UiSubscription;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Registry of named UI actions referenced by declarative markup.
 */
public final class UiActionRegistry {
    /**
     * Keys are always trimmed and non-blank; actionNames returns a Set.copyOf snapshot, which does
     * not keep this insertion order.
     */
    private final Map<String, UiActionHandler> actions = new LinkedHashMap<>();

    public UiSubscription register(String actionName, UiActionHandler handler) {
        String name = requireActionName(actionName);
        UiActionHandler safeHandler = Objects.requireNonNull(handler, "handler");
        // putIfAbsent checks and inserts in one step, so a duplicate name leaves the existing
        // handler in place and throws.
        if (actions.putIfAbsent(name, safeHandler) != null) {
            throw new IllegalArgumentException(
                    "A UI action is already registered as " + name
            );
        }
        return registrationFor(Map.of(name, safeHandler));
    }

    /**
     * Scans declared {@link UIAction} methods, including inherited methods, and registers them all or
     * none. The scan consults only Java annotations: XML cannot reference reflective targets.
     */
    public UiSubscription registerAnnotated(Object controller) {
        Object safeController = Objects.requireNonNull(controller, "controller");
        // discover already throws on a blank name, a bad signature or an inaccessible method,
        // before anything is inserted.
        List<ReflectedAction> discovered = discover(safeController);
        Set<String> candidateNames = new LinkedHashSet<>();
        // All conflict checks run before the first insertion, so a clash on any method leaves the
        // registry unchanged.
        for (ReflectedAction action : discovered) {
            if (!candidateNames.add(action.name())) {
                throw new IllegalArgumentException(
                        "Duplicate @UIAction name on controller: " + action.name()
                );
            }
            if (actions.containsKey(action.name())) {
                throw new IllegalArgumentException(
                        "A UI action is already registered as " + action.name()
                );
            }
        }

        Map<String, UiActionHandler> registered = new LinkedHashMap<>();
        for (ReflectedAction action : discovered) {
            // All names/signatures are already validated above.
            UiActionHandler handler = action.handler();
            actions.put(action.name(), handler);
            registered.put(action.name(), handler);
        }
        return registrationFor(registered);
    }

    public boolean dispatch(String actionName, UiActionContext context) {
        // Names are trimmed as at registration, so " confirm " reaches "confirm"; an unknown name
        // returns false even when the context is null, because the context is checked only after a
        // match.
        String name = Objects.requireNonNullElse(actionName, "").trim();
        UiActionHandler handler = actions.get(name);
        if (handler == null) {
            return false;
        }

        handler.execute(Objects.requireNonNull(context, "context"));
        return true;
    }

    public boolean dispatch(UiElement source, UiActionContext context) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(context, "context");
        // Disabled elements report false exactly as if they named no action.
        if (source.disabled()) {
            return false;
        }

        String actionName = source.attribute("action").trim();
        // An empty attribute short-circuits to false without a lookup; otherwise the context is
        // rebound to this element before dispatch.
        return !actionName.isEmpty()
                && dispatch(actionName, context.withSource(source));
    }

    public boolean contains(String actionName) {
        return actions.containsKey(Objects.requireNonNullElse(actionName, "").trim());
    }

    public Set<String> actionNames() {
        return Set.copyOf(actions.keySet());
    }

    public void clear() {
        actions.clear();
    }

    /**
     * A controller with no annotated methods yields a no-op subscription.
     */
    private UiSubscription registrationFor(Map<String, UiActionHandler> registered) {
        if (registered.isEmpty()) {
            return UiSubscription.noop();
        }
        return UiSubscription.once(() -> registered.forEach((name, handler) -> {
            // Identity comparison: after clear and a re-registration with a different handler,
            // this callback leaves the newer handler alone.
            if (actions.get(name) == handler) {
                actions.remove(name);
            }
        }));
    }

    private static List<ReflectedAction> discover(Object controller) {
        List<Method> methods = new ArrayList<>();
        // Only the superclass chain is walked, stopping before Object, so annotated default
        // methods in interfaces are not found.
        for (Class<?> type = controller.getClass();
             type != null && type != Object.class;
             type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Skipping synthetic and bridge methods keeps a single entry for each method
                // written in source.
                if (method.isSynthetic()
                        || method.isBridge()
                        || !method.isAnnotationPresent(UIAction.class)) {
                    continue;
                }
                methods.add(method);
            }
        }
        // getDeclaredMethods has no defined order, so sorting by name then declaring class makes
        // discovery, and which error is raised first, repeatable.
        methods.sort(Comparator.comparing(Method::getName)
                .thenComparing(method -> method.getDeclaringClass().getName()));

        List<ReflectedAction> actions = new ArrayList<>();
        for (Method method : methods) {
            UIAction annotation = method.getAnnotation(UIAction.class);
            String actionName = requireActionName(annotation.value());
            validateSignature(method);
            // Static methods are checked and invoked with a null receiver; Method.invoke on an
            // instance method dispatches virtually, so an unannotated override in a subclass is
            // what actually runs.
            Object receiver = Modifier.isStatic(method.getModifiers()) ? null : controller;
            // canAccess covers public methods; private or package methods need trySetAccessible,
            // which can fail under module access rules.
            if (!method.canAccess(receiver) && !method.trySetAccessible()) {
                throw new IllegalArgumentException("Cannot access @UIAction method " + method);
            }
            actions.add(new ReflectedAction(
                    actionName,
                    context -> invoke(method, receiver, context)
            ));
        }
        return List.copyOf(actions);
    }

    private static void validateSignature(Method method) {
        if (method.getReturnType() != void.class) {
            throw new IllegalArgumentException(
                    "@UIAction methods must return void: " + method
            );
        }
        // The parameter type must be exactly UiActionContext; a supertype such as Object is
        // rejected.
        if (method.getParameterCount() > 1
                || (method.getParameterCount() == 1
                && method.getParameterTypes()[0] != UiActionContext.class)) {
            throw new IllegalArgumentException(
                    "@UIAction methods accept no argument or one UiActionContext: " + method
            );
        }
    }

    private static void invoke(Method method, Object receiver, UiActionContext context) {
        try {
            if (method.getParameterCount() == 0) {
                method.invoke(receiver);
            } else {
                method.invoke(receiver, context);
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot invoke UI action " + method, exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("UI action failed: " + method, cause);
        }
    }

    private static String requireActionName(String actionName) {
        String name = Objects.requireNonNullElse(actionName, "").trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("A UI action name cannot be blank");
        }
        return name;
    }

    private record ReflectedAction(String name, UiActionHandler handler) {
    }
}
