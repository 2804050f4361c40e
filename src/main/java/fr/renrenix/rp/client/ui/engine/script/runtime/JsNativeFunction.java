package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Function implemented in Java. Roots are values the body closes over; they are traced so they
 * stay alive as long as the function does.
 */
public final class JsNativeFunction extends JsFunction {
    private final List<JsValue> roots;
    private final Body body;

    JsNativeFunction(JsHeap heap, String name, int arity, List<? extends JsValue> roots, Body body) {
        super(heap, name, arity);
        this.roots = List.copyOf(Objects.requireNonNullElse(roots, List.of()));
        this.body = Objects.requireNonNull(body, "body");
    }

    @Override
    public JsValue call(JsValue thisValue, List<JsValue> arguments) {
        requireAlive();
        JsValue result = body.call(
                Objects.requireNonNullElse(thisValue, JsUndefined.INSTANCE),
                Objects.requireNonNullElse(arguments, List.of()));
        return Objects.requireNonNullElse(result, JsUndefined.INSTANCE);
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        super.traceHeap(visitor);
        for (JsValue root : roots) visitor.accept(root);
    }

    /** Java body of a native function. */
    @FunctionalInterface
    public interface Body {
        JsValue call(JsValue thisValue, List<JsValue> arguments);
    }
}
