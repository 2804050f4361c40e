// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.service;

import java.util.Objects;

/** Names a service and the type it is served as; keys compare by value. */
public record ServiceKey<T>(String id, Class<T> type) {
    public ServiceKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
    }
}
