// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.service;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Services by key: one provider per key, looked up by whoever needs it. */
public final class ServiceRegistry {
    private final Map<ServiceKey<?>, Object> services = new ConcurrentHashMap<>();

    /** Registers the provider; a key that already has one is refused. */
    public <T> ServiceRegistration<T> register(ServiceKey<T> key, T service) {
        Objects.requireNonNull(key, "key");
        T checked = key.type().cast(Objects.requireNonNull(service, "service"));
        if (services.putIfAbsent(key, checked) != null) {
            throw new IllegalStateException("Service already registered: " + key.id());
        }
        return new ServiceRegistration<>(this, key, checked);
    }

    public <T> Optional<T> find(ServiceKey<T> key) {
        return Optional.ofNullable(services.get(key)).map(key.type()::cast);
    }

    void unregister(ServiceKey<?> key, Object service) {
        services.remove(key, service);
    }
}
