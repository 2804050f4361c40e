// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.service;

/** The handle of one registered service; closing it unregisters that service. */
public final class ServiceRegistration<T> implements AutoCloseable {
    private final ServiceRegistry registry;
    private final ServiceKey<T> key;
    private final T service;

    ServiceRegistration(ServiceRegistry registry, ServiceKey<T> key, T service) {
        this.registry = registry;
        this.key = key;
        this.service = service;
    }

    public ServiceKey<T> key() {
        return key;
    }

    public T service() {
        return service;
    }

    /** Removes the service only while it is still the one registered under the key. */
    @Override
    public void close() {
        registry.unregister(key, service);
    }
}
