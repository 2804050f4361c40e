package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.List;
import java.util.Objects;

/** Callable object. Subclasses supply the call body; construct defaults to ordinary `new`. */
public abstract class JsFunction extends JsObject {
    private final String name;
    private final int arity;

    protected JsFunction(JsHeap heap, String name, int arity) {
        super(heap);
        this.name = Objects.requireNonNullElse(name, "");
        this.arity = Math.max(0, arity);
    }

    @Override
    public JsType type() {
        return JsType.FUNCTION;
    }

    public String functionName() {
        return name;
    }

    public int arity() {
        return arity;
    }

    public abstract JsValue call(JsValue thisValue, List<JsValue> arguments);

    /**
     * Calls the function with a fresh object as this. An object result replaces that object, as
     * with `new` on an ordinary function.
     */
    public JsValue construct(List<JsValue> arguments) {
        requireAlive();
        JsObject instance = heap.object();
        JsValue result = call(instance, Objects.requireNonNullElse(arguments, List.of()));
        return result instanceof JsObject ? result : instance;
    }
}
