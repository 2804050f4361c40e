/*
 * Carries what an action handler receives: an owner object, an optional source element, a required
 * binding context and a read-only, insertion-ordered copy of named parameters. The parameters are
 * copied once at construction, with null names folded to the empty string, so later changes to the
 * caller's map never show through. Dispatchers use withSource to point the same context at a
 * concrete element while keeping its owner, bindings and parameters.
 */
package fr.renrenix.rp.client.ui.engine.action;

import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed context supplied when an action is dispatched.
 */
public final class UiActionContext {
    private final Object owner;
    private final UiElement source;
    private final BindingContext bindings;
    private final Map<String, Object> parameters;

    public UiActionContext(Object owner, UiElement source, BindingContext bindings) {
        this(owner, source, bindings, Map.of());
    }

    public UiActionContext(
            Object owner,
            UiElement source,
            BindingContext bindings,
            Map<String, ?> parameters
    ) {
        this.owner = owner;
        this.source = source;
        this.bindings = Objects.requireNonNull(bindings, "bindings");

        // A null key is stored as the empty string; if the source map holds both a null key and
        // "", whichever entry is visited later wins.
        Map<String, Object> safeParameters = new LinkedHashMap<>();
        if (parameters != null) {
            parameters.forEach((name, value) -> safeParameters.put(
                    Objects.requireNonNullElse(name, ""),
                    value
            ));
        }
        this.parameters = Collections.unmodifiableMap(safeParameters);
    }

    public Object owner() {
        return owner;
    }

    /**
     * Class.cast throws ClassCastException when the owner has another type, while a null owner
     * passes through as null.
     */
    public <T> T requireOwner(Class<T> type) {
        return Objects.requireNonNull(type, "type").cast(owner);
    }

    public UiElement source() {
        return source;
    }

    public Optional<UiElement> sourceElement() {
        return Optional.ofNullable(source);
    }

    public BindingContext bindings() {
        return bindings;
    }

    public Map<String, Object> parameters() {
        return parameters;
    }

    /**
     * The name is normalized the same way as at construction, so a stored null value and an absent
     * name both give empty.
     */
    public Optional<Object> parameter(String name) {
        return Optional.ofNullable(parameters.get(Objects.requireNonNullElse(name, "")));
    }

    /**
     * A value of the wrong type gives empty instead of throwing, unlike requireOwner.
     */
    public <T> Optional<T> parameter(String name, Class<T> type) {
        Objects.requireNonNull(type, "type");
        return parameter(name)
                .filter(type::isInstance)
                .map(type::cast);
    }

    /**
     * The identity check avoids a new object when the source is unchanged; otherwise the
     * constructor copies the parameters again.
     */
    public UiActionContext withSource(UiElement newSource) {
        if (source == newSource) {
            return this;
        }

        return new UiActionContext(owner, newSource, bindings, parameters);
    }
}
