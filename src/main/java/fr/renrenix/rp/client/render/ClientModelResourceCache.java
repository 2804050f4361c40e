/*
 * Holds models loaded on demand by identifier, and drops them all when client resources reload.
 * get runs the loader only for an identifier not yet stored; a null result throws and nothing is
 * stored. Lookups and the reload clear share one lock.
 */
package fr.renrenix.rp.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

/** Small reusable model cache cleared on resource reload. */
final class ClientModelResourceCache<V>
    implements SimpleSynchronousResourceReloadListener {
  private final class_2960 reloadId;
  private final Map<class_2960, V> models = new HashMap<>();

  ClientModelResourceCache(class_2960 reloadId) {
    this.reloadId = Objects.requireNonNull(reloadId);
  }

  synchronized V get(class_2960 modelId, Function<class_2960, V> loader) {
    return models.computeIfAbsent(
        modelId, key -> Objects.requireNonNull(loader.apply(key)));
  }

  @Override
  public class_2960 getFabricId() {
    return reloadId;
  }

  @Override
  public synchronized void method_14491(class_3300 manager) {
    models.clear();
  }
}
