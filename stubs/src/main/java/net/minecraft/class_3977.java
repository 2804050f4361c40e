// Stand-in for the game (Yarn: world.storage.VersionedChunkStorage), written from the mod's callers.
package net.minecraft;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Saved chunk NBT: nothing is ever saved, so every read is empty. */
public class class_3977 implements AutoCloseable {
    public CompletableFuture<Optional<class_2487>> method_23696(class_1923 chunkPos) { return CompletableFuture.completedFuture(Optional.empty()); } // getNbt

    @Override public void close() {}
}
