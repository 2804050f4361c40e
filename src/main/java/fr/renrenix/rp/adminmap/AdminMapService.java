/*
 * Builds one 256x256 map tile per indexed region by sampling 8x8 surface points from each
 * candidate chunk's saved NBT on a small fixed pool of worker threads, and hands out immutable
 * tiles through futures. A dimension must first be opened or refreshed through index, which scans
 * its region directory on a worker and publishes an IndexState under indexLock. requestTile reads
 * that index and passes to scheduleTile, which shares one build per RequestKey through inFlight
 * and the access-ordered tileCache before running buildTile. buildTile reads chunks in
 * time-bounded batches, paints colours and packed materials, checks that the key is still current,
 * then caches the tile. invalidate, refresh, clear and close change revisions or drop state, and
 * fail matching pending futures through discardTiles.
 */
package fr.renrenix.rp.adminmap;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3620;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7871;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Builds top-down administrative map tiles, one per region file, on bounded background worker threads.
 *
 * Region indices are scanned per dimension and kept for a limited time. Tiles are cached by server, dimension,
 * region and a revision mixed from the index revision, the region fingerprint and a per-region runtime counter
 * that {@link #invalidate} advances. Callers only ever receive detached copies of tile data.
 */
public final class AdminMapService implements AutoCloseable {
    /**
     * 32 chunks per region side times 8 samples per chunk side gives the 256 pixels per tile side
     * that paint fills.
     */
    public static final int TILE_SIZE = 256;
    public static final int TILE_PIXEL_COUNT = TILE_SIZE * TILE_SIZE;
    public static final int DEFAULT_WORKERS = 2;
    /**
     * Capacity of the executor's bounded queue; a submission beyond it is rejected and comes back
     * as a failed future.
     */
    public static final int DEFAULT_MAX_QUEUED_TASKS = 16;
    /**
     * Upper bound on tileCache entries, enforced by trimCache after each insert.
     */
    public static final int DEFAULT_MAX_CACHED_TILES = 128;
    /**
     * Chunk reads are issued and awaited in batches of this size in buildTile.
     */
    public static final int MAX_CONCURRENT_CHUNK_READS = 64;
    /**
     * Caps the build budget unless the per-read timeout alone is larger; buildTile shows the
     * formula.
     */
    public static final Duration MAX_TILE_BUILD_TIME = Duration.ofSeconds(15L);
    public static final Duration DEFAULT_CHUNK_READ_TIMEOUT = Duration.ofSeconds(10L);
    public static final Duration DEFAULT_INDEX_TTL = Duration.ofSeconds(30L);

    /**
     * Shared instance; because it can serve more than one server object over time, LogicalTileKey
     * carries the server identity.
     */
    public static final AdminMapService INSTANCE = new AdminMapService();

    /**
     * Guards indices, openingIndices and runtimeRevisions; the shown code never holds it together
     * with cacheLock, so the two locks cannot deadlock each other.
     */
    private final Object indexLock = new Object();
    /**
     * Guards tileCache, a plain LinkedHashMap whose get also reorders entries and so counts as a
     * write.
     */
    private final Object cacheLock = new Object();
    private final ThreadPoolExecutor workers;
    private final int maxCachedTiles;
    private final long chunkReadTimeoutMillis;
    private final long indexTtlMillis;
    private final LongSupplier clock;
    /**
     * Published scan result per dimension, together with the server it was scanned for and when it
     * was stored.
     */
    private final Map<class_5321<class_1937>, IndexState> indices = new LinkedHashMap<>();
    /**
     * Scan in progress per dimension; a worker publishes its result only if its own OpeningIndex
     * is still the one mapped here.
     */
    private final Map<class_5321<class_1937>, OpeningIndex> openingIndices = new LinkedHashMap<>();
    /**
     * Per-region counters advanced by invalidate and mixed into tile revisions; a missing entry
     * counts as 0.
     */
    private final Map<LogicalTileKey, Long> runtimeRevisions = new LinkedHashMap<>();
    /**
     * One shared future per request key while a build is pending, so concurrent requests for the
     * same tile get the same result.
     */
    private final ConcurrentMap<RequestKey, CompletableFuture<Tile>> inFlight = new ConcurrentHashMap<>();
    /**
     * Access order (third constructor argument) makes iteration start at the least recently read
     * or written tile, which trimCache evicts first.
     */
    private final LinkedHashMap<RequestKey, Tile> tileCache = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Volatile so workers and callers see close without taking a lock.
     */
    private volatile boolean closed;

    public AdminMapService() {
        this(DEFAULT_WORKERS, DEFAULT_MAX_QUEUED_TASKS, DEFAULT_MAX_CACHED_TILES, DEFAULT_CHUNK_READ_TIMEOUT, DEFAULT_INDEX_TTL);
    }

    public AdminMapService(int workerCount, int maxQueuedTasks, int maxCachedTiles, Duration chunkReadTimeout) {
        this(
                workerCount,
                maxQueuedTasks,
                maxCachedTiles,
                chunkReadTimeout,
                DEFAULT_INDEX_TTL);
    }

    public AdminMapService(
            int workerCount,
            int maxQueuedTasks,
            int maxCachedTiles,
            Duration chunkReadTimeout,
            Duration indexTtl) {
        this(workerCount, maxQueuedTasks, maxCachedTiles, chunkReadTimeout, indexTtl, System::currentTimeMillis);
    }

    AdminMapService(
            int workerCount,
            int maxQueuedTasks,
            int maxCachedTiles,
            Duration chunkReadTimeout,
            Duration indexTtl,
            LongSupplier clock) {
        // All three bounds feed the executor and cache directly, so zero or negative values are
        // rejected before anything is built.
        if (workerCount < 1 || maxQueuedTasks < 1 || maxCachedTiles < 1) {
            throw new IllegalArgumentException("Administrative-map bounds must be positive");
        }
        Objects.requireNonNull(chunkReadTimeout, "chunkReadTimeout");
        if (chunkReadTimeout.isZero() || chunkReadTimeout.isNegative()) {
            throw new IllegalArgumentException("chunkReadTimeout must be positive");
        }
        Objects.requireNonNull(indexTtl, "indexTtl");
        if (indexTtl.isZero() || indexTtl.isNegative()) {
            throw new IllegalArgumentException("indexTtl must be positive");
        }
        // A positive duration under one millisecond still converts to 0 ms, which isIndexFresh
        // treats as never fresh, so it is rejected as well.
        if (indexTtl.toMillis() < 1L) {
            throw new IllegalArgumentException("indexTtl must be positive");
        }

        this.maxCachedTiles = maxCachedTiles;
        this.chunkReadTimeoutMillis = chunkReadTimeout.toMillis();
        this.indexTtlMillis = indexTtl.toMillis();
        this.clock = Objects.requireNonNull(clock, "clock");
        // Fixed-size pool: once workerCount tasks run and maxQueuedTasks wait, AbortPolicy makes
        // execute throw RejectedExecutionException, which index and scheduleTile turn into failed
        // futures.
        this.workers = new ThreadPoolExecutor(
                workerCount,
                workerCount,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(maxQueuedTasks),
                new MapThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Returns the dimension's region index, reusing a fresh one for the same server or scanning the region directory
     * off the calling thread.
     */
    public CompletableFuture<AdminMapRegionIndex> open(class_3218 world) {
        return index(world, false);
    }

    /**
     * Always rescans the dimension's region directory; once the scan is accepted, the dimension's runtime revisions
     * and cached or pending tiles are discarded.
     */
    public CompletableFuture<AdminMapRegionIndex> refresh(class_3218 world) {
        return index(world, true);
    }

    /**
     * Returns whatever index is stored for the dimension, whatever its age and whichever server it
     * was scanned for.
     */
    public Optional<AdminMapRegionIndex> currentIndex(class_5321<class_1937> dimension) {
        IndexState state;
        synchronized (indexLock) {
            state = indices.get(Objects.requireNonNull(dimension, "dimension"));
        }
        return state == null ? Optional.empty() : Optional.of(state.index);
    }

    /**
     * Requires an index already opened for this world's server. Pixels of chunks that could not be sampled stay zero;
     * a failure to build the tile completes the future exceptionally.
     */
    public CompletableFuture<Tile> requestTile(class_3218 world, int regionX, int regionZ) {
        Objects.requireNonNull(world, "world");
        class_5321<class_1937> dimension = world.method_27983();
        AdminMapRegionIndex index;
        long runtimeRevision;
        synchronized (indexLock) {
            IndexState state = indices.get(dimension);
            // The server check compares identity, so an index left from another server instance
            // counts as not open.
            if (state == null || state.server != world.method_8503()) {
                // No scan is started here; open/refresh own the index.
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Administrative map index is not open for " + dimension.method_29177()));
            }
            index = state.index;
            // The runtime revision is read under the same lock as the index, so the request key
            // matches what isCurrent later recomputes.
            runtimeRevision = runtimeRevisions.getOrDefault(new LogicalTileKey(state.server, dimension.method_29177(), regionX, regionZ), 0L);
        }
        // The lookup and the chunk source are captured here and used later on a worker thread
        // inside buildTile.
        class_7871<class_2248> blockLookup = class_7923.field_41175.method_46771();
        ChunkNbtSource source = chunkPos -> world.method_14178().field_17254.method_23696(chunkPos);
        return scheduleTile(
                world.method_8503(),
                index,
                regionX,
                regionZ,
                runtimeRevision,
                world.method_31607(),
                world.method_31605(),
                source,
                paletteEntry -> AdminMapChunkSampler.sampleMaterial(blockLookup, paletteEntry),
                true);
    }

    /** Advances the containing region's runtime revision, then discards its cached and pending tiles. */
    public void invalidate(class_3218 world, int chunkX, int chunkZ) {
        Objects.requireNonNull(world, "world");
        // floorDiv keeps negative chunks in the correct region: chunk -1 maps to region -1 and
        // chunk 33 to region 1, where plain division would give 0 for chunk -1.
        int regionX = Math.floorDiv(chunkX, 32);
        int regionZ = Math.floorDiv(chunkZ, 32);
        LogicalTileKey logical = new LogicalTileKey(world.method_8503(), world.method_27983().method_29177(), regionX, regionZ);
        synchronized (indexLock) {
            // Advancing the counter changes the mixed revision, so later requests miss the old
            // cache key and a build already running fails its isCurrent check.
            runtimeRevisions.merge(logical, 1L, Long::sum);
        }
        // Matches every revision of this region, so older cached tiles and pending futures are
        // dropped as well; pending callers see StaleTileException.
        discardTiles(key -> key.logical.equals(logical), new StaleTileException("Administrative map tile was invalidated"));
    }

    /**
     * Forgets the dimension's index, pending scan and runtime counters, then fails the pending
     * scan and the in-flight tiles with CancellationException; matching uses only the dimension
     * id, so entries for every server identity with that id go.
     */
    public void clear(class_5321<class_1937> dimension) {
        class_5321<class_1937> key = Objects.requireNonNull(dimension, "dimension");
        class_2960 dimensionId = key.method_29177();
        OpeningIndex opening;
        synchronized (indexLock) {
            indices.remove(key);
            opening = openingIndices.remove(key);
            runtimeRevisions.keySet().removeIf(logical -> logical.dimensionId.equals(dimensionId));
        }
        if (opening != null) {
            // Completing after the lock is released keeps dependent stages, which may run
            // synchronously on completion, from running while indexLock is held.
            opening.future.completeExceptionally(new CancellationException("Administrative map index was cleared"));
        }
        discardTiles(requestKey -> requestKey.logical.dimensionId.equals(dimensionId),
                new CancellationException("Administrative map dimension was cleared"));
    }

    /**
     * Drops state for every dimension; the openings are copied out first so their futures can be
     * failed after the lock is released.
     */
    public void clear() {
        List<OpeningIndex> openings;
        synchronized (indexLock) {
            indices.clear();
            openings = new ArrayList<>(openingIndices.values());
            openingIndices.clear();
            runtimeRevisions.clear();
        }
        CancellationException cancellation = new CancellationException("Administrative map was cleared");
        openings.forEach(opening -> opening.future.completeExceptionally(cancellation));
        discardTiles(key -> true, cancellation);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        clear();
        workers.shutdownNow();
    }

    /**
     * Test entry point: there is no index lookup, the runtime revision is 0 and managedIndex is
     * false, so the finished tile is cached without the isCurrent check.
     */
    CompletableFuture<Tile> requestTileForTesting(
            Object serverIdentity,
            AdminMapRegionIndex index,
            int regionX,
            int regionZ,
            int bottomY,
            int worldHeight,
            ChunkNbtSource source,
            AdminMapChunkSampler.PaletteColorResolver resolver) {
        return scheduleTile(
                serverIdentity,
                index,
                regionX,
                regionZ,
                0L,
                bottomY,
                worldHeight,
                source,
                paletteEntry -> new AdminMapChunkSampler.SurfaceMaterial(resolver.resolve(paletteEntry), -1),
                false);
    }

    /**
     * Order: reuse a fresh published index, else join a pending scan of the same server, else
     * register a new OpeningIndex and scan on a worker. The region path is computed between the
     * two synchronized blocks, so the second block rechecks for a scan that another thread
     * registered in the meantime.
     */
    private CompletableFuture<AdminMapRegionIndex> index(class_3218 world, boolean forceRefresh) {
        Objects.requireNonNull(world, "world");
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("Administrative map service is closed"));
        }
        class_5321<class_1937> dimension = world.method_27983();
        MinecraftServer server = Objects.requireNonNull(world.method_8503(), "world server");
        long now = clock.getAsLong();
        OpeningIndex displacedOpening = null;
        synchronized (indexLock) {
            IndexState current = indices.get(dimension);
            // Freshness example: with a 30000 ms TTL and indexedAt 1000, a call at 30999 reuses
            // the index and one at 31000 rescans.
            if (!forceRefresh && current != null && current.server == server && isIndexFresh(current.indexedAtMillis, now, indexTtlMillis)) {
                return CompletableFuture.completedFuture(current.index);
            }

            OpeningIndex opening = openingIndices.get(dimension);
            // A forced refresh never joins a pending scan; it displaces it.
            if (opening != null && opening.server == server && !forceRefresh) {
                return opening.future;
            }
            // A scan started for another server instance is cancelled so it cannot publish into this one.
            if (opening != null) {
                openingIndices.remove(dimension);
                displacedOpening = opening;
            }
        }
        // A displaced scan of a different server is failed now; one of the same server is chained
        // to the new scan below.
        if (displacedOpening != null && displacedOpening.server != server) {
            displacedOpening.future.completeExceptionally(new CancellationException("Administrative map server instance changed"));
        }
        class_2960 dimensionId = dimension.method_29177();
        Path regionDirectory = class_2874
                .method_12488(dimension, server.method_27050(class_5218.field_24188))
                .resolve("region");
        CompletableFuture<AdminMapRegionIndex> future = new CompletableFuture<>();
        OpeningIndex opening = new OpeningIndex(server, future);
        // A pending scan for the same server replaced by a forced refresh completes with this scan.
        if (displacedOpening != null && displacedOpening.server == server) {
            // follow(source, target) completes target from source, so callers already waiting on
            // the displaced future get this scan's outcome; the displaced worker will not complete
            // it because its opening is no longer registered.
            follow(future, displacedOpening.future);
        }
        OpeningIndex racedOpening = null;
        synchronized (indexLock) {
            OpeningIndex raced = openingIndices.get(dimension);
            if (raced != null && raced.server == server && !forceRefresh) {
                return raced.future;
            }
            if (raced != null) {
                racedOpening = raced;
            }
            // Registering without conditions makes this scan the only one whose result can be
            // published for the dimension.
            openingIndices.put(dimension, opening);
        }
        // Same handling as for the displaced opening: another server's scan is cancelled, the same
        // server's scan follows this one.
        if (racedOpening != null && racedOpening.server != server) {
            racedOpening.future.completeExceptionally(new CancellationException("Administrative map server instance changed"));
        } else if (racedOpening != null) {
            follow(future, racedOpening.future);
        }
        try {
            workers.execute(() -> {
                try {
                    // The scan runs without a lock; only publishing its result takes indexLock.
                    AdminMapRegionIndex scanned = AdminMapRegionIndex.scan(dimensionId, regionDirectory);
                    boolean invalidateTiles = false;
                    boolean accepted;
                    synchronized (indexLock) {
                        // Identity comparison: a scan that was displaced, cleared or closed
                        // publishes nothing and leaves its future to whoever replaced or cancelled
                        // it.
                        accepted = openingIndices.get(dimension) == opening && !closed;
                        if (accepted) {
                            IndexState previous = indices.get(dimension);
                            openingIndices.remove(dimension);
                            indices.put(dimension, new IndexState(server, scanned, clock.getAsLong()));
                            // Tiles are dropped on a forced refresh, a first index, a server
                            // change or a changed index revision; a routine reopen with the same
                            // revision keeps cached tiles valid.
                            invalidateTiles = forceRefresh
                                    || previous == null
                                    || previous.server != server
                                    || previous.index.revision() != scanned.revision();
                            if (forceRefresh) {
                                // An explicit refresh also resets the dimension's runtime revision counters.
                                runtimeRevisions.keySet().removeIf(logical -> logical.dimensionId.equals(dimensionId));
                            }
                        }
                    }
                    if (accepted) {
                        if (invalidateTiles) {
                            // Runs after indexLock is released; pending tile callers get
                            // StaleTileException.
                            discardTiles(key -> key.logical.dimensionId.equals(dimensionId),
                                    new StaleTileException("Administrative map index was refreshed"));
                        }
                        // Completing here also completes any displaced futures chained to this one
                        // through follow.
                        future.complete(scanned);
                    }
                } catch (IOException | RuntimeException exception) {
                    // A failed scan unregisters itself only while it is still current, so it never
                    // removes a newer scan's entry.
                    synchronized (indexLock) {
                        if (openingIndices.get(dimension) == opening) {
                            openingIndices.remove(dimension);
                        }
                    }
                    future.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            // Queue full or executor shut down: the opening is withdrawn so the next call can try
            // again.
            synchronized (indexLock) {
                if (openingIndices.get(dimension) == opening) {
                    openingIndices.remove(dimension);
                }
            }
            future.completeExceptionally(exception);
        }
        return future;
    }

    static boolean isIndexFresh(long indexedAtMillis, long nowMillis, long ttlMillis) {
        // Fresh only while 0 <= age < ttl; a clock that moved backwards (now before indexedAt)
        // makes the index stale instead of fresh for a long time.
        return ttlMillis > 0L && nowMillis >= indexedAtMillis && nowMillis - indexedAtMillis < ttlMillis;
    }

    private static void follow(CompletableFuture<AdminMapRegionIndex> source, CompletableFuture<AdminMapRegionIndex> target) {
        // When source completes, target gets the same value or failure; if target is already done,
        // that call has no effect.
        source.whenComplete((value, failure) -> {
            if (failure != null) {
                target.completeExceptionally(failure);
            } else {
                target.complete(value);
            }
        });
    }

    /**
     * Returns a cached tile at once, joins a pending build for the same key, or submits a new
     * build; the RequestKey pairs the logical region with its mixed revision, so a new revision
     * never reuses an older tile.
     */
    private CompletableFuture<Tile> scheduleTile(
            Object serverIdentity,
            AdminMapRegionIndex index,
            int regionX,
            int regionZ,
            long runtimeRevision,
            int bottomY,
            int worldHeight,
            ChunkNbtSource source,
            AdminMapChunkSampler.PaletteMaterialResolver resolver,
            boolean managedIndex) {
        Objects.requireNonNull(serverIdentity, "serverIdentity");
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(resolver, "resolver");
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("Administrative map service is closed"));
        }
        // Only regions listed in the index can be built; others fail with UnknownRegionException
        // without using a worker.
        AdminMapRegionIndex.Region region = index.region(regionX, regionZ).orElse(null);
        if (region == null) {
            return CompletableFuture.failedFuture(new UnknownRegionException(index.dimensionId(), regionX, regionZ));
        }

        LogicalTileKey logical = new LogicalTileKey(serverIdentity, index.dimensionId(), regionX, regionZ);
        long revision = mixRevision(index.revision(), region.fingerprint(), runtimeRevision);
        RequestKey key = new RequestKey(logical, revision);
        synchronized (cacheLock) {
            Tile cached = tileCache.get(key);
            if (cached != null) {
                return CompletableFuture.completedFuture(cached);
            }
        }

        // The candidate exists before it is published so that putIfAbsent decides atomically which
        // caller owns the build; later callers get the owner's future.
        CompletableFuture<Tile> candidate = new CompletableFuture<>();
        CompletableFuture<Tile> existing = inFlight.putIfAbsent(key, candidate);
        if (existing != null) {
            return existing;
        }

        // Second cache check: a build for this key may have cached its tile and left inFlight
        // between the first check and putIfAbsent; without it the tile would be built again.
        synchronized (cacheLock) {
            Tile raced = tileCache.get(key);
            if (raced != null) {
                inFlight.remove(key, candidate);
                candidate.complete(raced);
                return candidate;
            }
        }

        try {
            workers.execute(() -> buildTile(
                    key,
                    index,
                    region,
                    bottomY,
                    worldHeight,
                    source,
                    resolver,
                    managedIndex,
                    candidate));
        } catch (RejectedExecutionException exception) {
            // The candidate is withdrawn before it is failed so that a retry can register a new
            // one.
            inFlight.remove(key, candidate);
            candidate.completeExceptionally(exception);
        }
        return candidate;
    }

    /**
     * Runs on a worker. Chunk reads go out in batches of MAX_CONCURRENT_CHUNK_READS under one
     * overall deadline, each batch is awaited with a bounded wait, finished reads are painted into
     * the 256x256 arrays, and every chunk not painted is counted in failedChunks. The result
     * future is always completed or already done on exit.
     */
    private void buildTile(
            RequestKey key,
            AdminMapRegionIndex index,
            AdminMapRegionIndex.Region region,
            int bottomY,
            int worldHeight,
            ChunkNbtSource source,
            AdminMapChunkSampler.PaletteMaterialResolver resolver,
            boolean managedIndex,
            CompletableFuture<Tile> result) {
        byte[] colors = new byte[TILE_PIXEL_COUNT];
        int[] materials = new int[TILE_PIXEL_COUNT];
        // One bit per chunk slot in the region, 32 x 32 = 1024.
        BitSet fullChunks = new BitSet(1024);
        int failedChunks = 0;
        try {
            BitSet candidates = region.copyCandidateChunks();
            // The BitSet stream yields slots in ascending order, so batches move through the
            // region row by row along z.
            int[] slots = candidates.stream().toArray();
            // Budget = max(timeout, min(15000, 4 * timeout)) ms: a 10000 ms timeout gives 15000,
            // 2000 gives 8000, and 20000 gives 20000.
            long buildBudgetMillis = Math.max(
                    chunkReadTimeoutMillis,
                    Math.min(MAX_TILE_BUILD_TIME.toMillis(), saturatedMultiply(chunkReadTimeoutMillis, 4L)));
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(buildBudgetMillis);
            for (int offset = 0; offset < slots.length; offset += MAX_CONCURRENT_CHUNK_READS) {
                // result can already be done because discardTiles failed it after an invalidate,
                // refresh or clear; stopping here avoids reading more chunks for a discarded tile.
                if (Thread.currentThread().isInterrupted() || result.isDone()) {
                    throw new CancellationException("Administrative map tile was cancelled");
                }
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0L) {
                    // Out of time before this batch starts: every slot not yet tried counts as
                    // failed.
                    failedChunks += slots.length - offset;
                    break;
                }
                int end = Math.min(slots.length, offset + MAX_CONCURRENT_CHUNK_READS);
                List<PendingChunk> pending = new ArrayList<>(end - offset);
                for (int indexInBatch = offset; indexInBatch < end; indexInBatch++) {
                    int slot = slots[indexInBatch];
                    // Slot layout is x + 32 * z: slot 70 gives local x 6 and z 2, and in region -1
                    // local 5 becomes chunk -32 + 5 = -27.
                    int localChunkX = slot % 32;
                    int localChunkZ = slot / 32;
                    // Exact arithmetic throws ArithmeticException when a chunk coordinate would
                    // overflow int; that lands in the outer RuntimeException handler and fails the
                    // whole tile.
                    int chunkX = checkedChunkCoordinate(region.regionX(), localChunkX);
                    int chunkZ = checkedChunkCoordinate(region.regionZ(), localChunkZ);
                    try {
                        // A source that throws or returns null fails only that chunk; the rest of
                        // the batch still loads.
                        CompletableFuture<Optional<class_2487>> read = Objects.requireNonNull(
                                source.load(new class_1923(chunkX, chunkZ)), "chunk NBT future");
                        pending.add(new PendingChunk(slot, chunkX, chunkZ, read));
                    } catch (RuntimeException exception) {
                        failedChunks++;
                    }
                }

                // Wrapping each read in handle makes the combined future complete normally once
                // every read has settled, whether it succeeded or not.
                CompletableFuture<?>[] guarded = pending.stream()
                        // Read failures are swallowed here; each read is inspected on its own below.
                        .map(pendingChunk -> pendingChunk.read.handle((ignored, failure) -> null))
                        .toArray(CompletableFuture<?>[]::new);
                // Waits at most one read timeout and never past the deadline, with a floor of 1
                // ms; a 10000 ms timeout with 4200 ms left gives 4200 ms.
                long waitMillis = Math.max(
                        1L,
                        Math.min(chunkReadTimeoutMillis, TimeUnit.NANOSECONDS.toMillis(Math.max(1L, deadlineNanos - System.nanoTime()))));
                boolean timedOut = false;
                try {
                    CompletableFuture.allOf(guarded).get(waitMillis, TimeUnit.MILLISECONDS);
                } catch (TimeoutException exception) {
                    timedOut = true;
                } catch (InterruptedException exception) {
                    // The batch's reads are cancelled and the interrupt flag restored, so the
                    // worker thread still sees it after the tile future fails.
                    pending.forEach(pendingChunk -> pendingChunk.read.cancel(false));
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Administrative map read was interrupted");
                } catch (ExecutionException ignored) {
                    // Each failed read is counted below through its own future.
                }
                for (PendingChunk chunk : pending) {
                    // Reads still running after the wait are cancelled and counted as failed;
                    // cancel(false) on a CompletableFuture does not interrupt whatever produces
                    // the value.
                    if (!chunk.read.isDone()) {
                        chunk.read.cancel(false);
                        failedChunks++;
                        continue;
                    }
                    try {
                        // The read is done here, so getNow returns its value or throws for a
                        // failed or cancelled read, which the catch below counts as one failed
                        // chunk.
                        Optional<class_2487> nbt = chunk.read.getNow(Optional.empty());
                        Optional<AdminMapChunkSampler.ChunkSample> sample = nbt.flatMap(value -> AdminMapChunkSampler.sampleWithMaterials(
                                value, chunk.chunkX, chunk.chunkZ, bottomY, worldHeight, resolver));
                        // Absent NBT or a sample the sampler declines counts as failed and leaves
                        // the chunk's 8x8 pixels at 0.
                        if (sample.isEmpty()) {
                            failedChunks++;
                            continue;
                        }
                        int localChunkX = chunk.slot % 32;
                        int localChunkZ = chunk.slot / 32;
                        paint(colors, materials, localChunkX, localChunkZ, sample.get());
                        // fullChunks records only chunks that were actually painted.
                        fullChunks.set(chunk.slot);
                    } catch (RuntimeException exception) {
                        failedChunks++;
                    }
                }
                // Only a timed-out wait past the deadline ends the loop early; a timeout that
                // leaves time goes on to the next batch, where the check at the top applies again.
                if (timedOut && System.nanoTime() >= deadlineNanos && end < slots.length) {
                    // The build deadline has passed: the remaining unread chunks count as failed.
                    failedChunks += slots.length - end;
                    break;
                }
            }

            // The tile stores the index revision, not the mixed revision of its key.
            Tile tile = new Tile(index.dimensionId(), region.regionX(), region.regionZ(), index.revision(), colors, materials, fullChunks, failedChunks);
            // Managed builds are dropped if an invalidate or refresh changed the region's revision
            // while they ran, so the outdated tile is neither cached nor returned.
            if (managedIndex && !isCurrent(key)) {
                throw new StaleTileException("Administrative map tile revision changed");
            }
            synchronized (cacheLock) {
                // A result already failed by discardTiles, or a closed service, keeps the tile out
                // of the cache; complete below then has no effect on a future that is already
                // done.
                if (!closed && !result.isDone()) {
                    tileCache.put(key, tile);
                    trimCache();
                }
            }
            result.complete(tile);
        } catch (CancellationException | StaleTileException exception) {
            result.completeExceptionally(exception);
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        } finally {
            // Removes only this build's mapping, so a newer future registered under the same key
            // stays in place.
            inFlight.remove(key, result);
        }
    }

    /**
     * Finds the published index by server identity and dimension id, searching every dimension's
     * entry, and recomputes the mixed revision; a missing index or region, or any change to index
     * revision, fingerprint or runtime counter, returns false.
     */
    private boolean isCurrent(RequestKey key) {
        synchronized (indexLock) {
            IndexState state = indices.values().stream()
                    .filter(candidate -> candidate.server == key.logical.serverIdentity && candidate.index.dimensionId().equals(key.logical.dimensionId))
                    .findFirst()
                    .orElse(null);
            if (state == null) {
                return false;
            }
            Optional<AdminMapRegionIndex.Region> region = state.index.region(key.logical.regionX, key.logical.regionZ);
            long runtime = runtimeRevisions.getOrDefault(key.logical, 0L);
            return region.isPresent() && mixRevision(state.index.revision(), region.get().fingerprint(), runtime) == key.revision;
        }
    }

    /**
     * Each sample is 8x8, placed in the pixel block starting at (localChunkX * 8, localChunkZ *
     * 8); local chunk (3,2) with sample (1,4) lands at pixel (25,20), index 25 + 20 * 256 = 5145.
     */
    private static void paint(
            byte[] tileColors,
            int[] tileMaterials,
            int localChunkX,
            int localChunkZ,
            AdminMapChunkSampler.ChunkSample sample) {
        for (int sampleZ = 0; sampleZ < 8; sampleZ++) {
            int pixelZ = localChunkZ * 8 + sampleZ;
            for (int sampleX = 0; sampleX < 8; sampleX++) {
                int colorId = sample.mapColorId(sampleX, sampleZ);
                int pixelX = localChunkX * 8 + sampleX;
                int currentHeight = sample.visibleTopY(sampleX, sampleZ);
                // Neighbours are clamped inside the chunk, so samples on its north or west edge
                // compare with themselves on that side.
                int northHeight = sample.visibleTopY(sampleX, Math.max(0, sampleZ - 1));
                int westHeight = sample.visibleTopY(Math.max(0, sampleX - 1), sampleZ);
                class_3620.class_6594 brightness = reliefBrightness(currentHeight, northHeight, westHeight);
                int pixelIndex = pixelX + pixelZ * TILE_SIZE;
                // A sample whose colour id equals class_3620.field_16008.field_16021 leaves both
                // colour and material at 0, the same as an unpainted pixel.
                tileColors[pixelIndex] = colorId == class_3620.field_16008.field_16021
                        ? (byte) 0
                        : class_3620.method_38479(colorId).method_38481(brightness);
                tileMaterials[pixelIndex] = colorId == class_3620.field_16008.field_16021
                        ? 0
                        : encodeMaterial(sample.rawBlockStateId(sampleX, sampleZ), brightness, currentHeight);
            }
        }
    }

    /**
     * Compact layout without height: (id + 1) * 4 + brightness, so id 10 gives 44 plus the
     * brightness value; exact arithmetic throws ArithmeticException instead of wrapping for very
     * large ids.
     */
    static int encodeMaterial(int rawBlockStateId, class_3620.class_6594 brightness) {
        // The state id is shifted by one so that 0 stays reserved for an empty pixel.
        if (rawBlockStateId < 0 || brightness == null) {
            return 0;
        }
        return Math.addExact(Math.multiplyExact(rawBlockStateId + 1, 4), brightness.field_34763);
    }

    static int encodeMaterial(int rawBlockStateId, class_3620.class_6594 brightness, int surfaceY) {
        // Rejecting ids of 524287 or more keeps id + 1 within the 19 bits between bit 2 and bit
        // 21, clear of the height field.
        int rawStateMask = 524287;
        if (rawBlockStateId < 0 || rawBlockStateId >= rawStateMask || brightness == null) {
            return 0;
        }
        // Layout: biased surface height from bit 21, state id + 1 from bit 2, brightness in the low two bits.
        int encodedHeight = class_3532.method_15340(surfaceY, -511, 511) + 512;
        return (encodedHeight << 21)
                | ((rawBlockStateId + 1) << 2)
                | brightness.field_34763;
    }

    /**
     * slope = 2 * current - north - west, clamped to plus or minus 32: heights 70, 68, 69 give 3
     * and field_34761; 66, 68, 69 give -5 and field_34759; anything from -2 to 2 gives
     * field_34760.
     */
    static class_3620.class_6594 reliefBrightness(int currentHeight, int northHeight, int westHeight) {
        int slope = Math.max(-32, Math.min(32, currentHeight * 2 - northHeight - westHeight));
        if (slope >= 3) {
            return class_3620.class_6594.field_34761;
        }
        if (slope <= -3) {
            return class_3620.class_6594.field_34759;
        }
        return class_3620.class_6594.field_34760;
    }

    private static int checkedChunkCoordinate(int regionCoordinate, int localChunkCoordinate) {
        // Throws ArithmeticException instead of wrapping for region coordinates near the int
        // limits.
        return Math.addExact(
                Math.multiplyExact(regionCoordinate, 32),
                localChunkCoordinate);
    }

    private static long saturatedMultiply(long value, long multiplier) {
        // Non-positive inputs give 0, and products above Long.MAX_VALUE give Long.MAX_VALUE, so
        // the budget formula cannot wrap to a negative value.
        if (value <= 0L || multiplier <= 0L) {
            return 0L;
        }
        return value > Long.MAX_VALUE / multiplier ? Long.MAX_VALUE : value * multiplier;
    }

    private static long mixRevision(long indexRevision, long regionFingerprint, long runtimeRevision) {
        // XORs the three inputs at rotations 0, 21 and 42 so small values of each land in
        // different bits; a runtime counter of 1 flips bit 42 only.
        long value = indexRevision ^ Long.rotateLeft(regionFingerprint, 21);
        return value ^ Long.rotateLeft(runtimeRevision, 42);
    }

    private void trimCache() {
        // Evicts from the front of the access-ordered map until within maxCachedTiles; with a
        // limit of 128, inserting the 129th tile removes the least recently used one.
        Iterator<RequestKey> iterator = tileCache.keySet().iterator();
        while (tileCache.size() > maxCachedTiles && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Cache entries go first under cacheLock; each matching in-flight future is then failed only
     * when this call removed that exact mapping, so concurrent discards fail it once and a newer
     * future under the same key is left alone.
     */
    private void discardTiles(Predicate<RequestKey> predicate, RuntimeException reason) {
        synchronized (cacheLock) {
            tileCache.keySet().removeIf(predicate);
        }
        inFlight.forEach((key, future) -> {
            if (predicate.test(key) && inFlight.remove(key, future)) {
                future.completeExceptionally(reason);
            }
        });
    }

    /**
     * Supplies saved NBT for a chunk position asynchronously; buildTile counts an empty Optional,
     * a failure or a null future as one failed chunk.
     */
    @FunctionalInterface
    interface ChunkNbtSource {
        CompletableFuture<Optional<class_2487>> load(class_1923 chunkPos);
    }

    /** Immutable map tile for one region: palette colour bytes and encoded materials, 256x256 each. */
    public static final class Tile {
        private final class_2960 dimensionId;
        private final int regionX;
        private final int regionZ;
        private final long revision;
        private final byte[] colors;
        private final int[] materials;
        private final BitSet fullChunks;
        private final int failedChunkCount;

        /**
         * All three containers are copied, so the arrays buildTile keeps cannot change the tile
         * afterwards; arrays that are not 256x256 are rejected.
         */
        private Tile(
                class_2960 dimensionId,
                int regionX,
                int regionZ,
                long revision,
                byte[] colors,
                int[] materials,
                BitSet fullChunks,
                int failedChunkCount) {
            if (colors.length != TILE_PIXEL_COUNT || materials.length != TILE_PIXEL_COUNT) {
                throw new IllegalArgumentException("Administrative map tile must be 256x256");
            }
            this.dimensionId = dimensionId;
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.revision = revision;
            this.colors = colors.clone();
            this.materials = materials.clone();
            this.fullChunks = (BitSet) fullChunks.clone();
            this.failedChunkCount = failedChunkCount;
        }

        public class_2960 dimensionId() {
            return dimensionId;
        }

        public int regionX() {
            return regionX;
        }

        public int regionZ() {
            return regionZ;
        }

        public long revision() {
            return revision;
        }

        /**
         * Each call returns a fresh copy, so callers may modify it freely; unpainted pixels are 0.
         */
        public byte[] copyColors() {
            return colors.clone();
        }

        /** 0 means unfilled; otherwise the surface height, block state id and brightness packed together. */
        public int[] copyMaterials() {
            return materials.clone();
        }

        public BitSet copyFullChunks() {
            return (BitSet) fullChunks.clone();
        }

        /**
         * Counts painted chunks; fullChunkCount plus failedChunkCount equals the number of
         * candidate chunks unless the build failed outright.
         */
        public int fullChunkCount() {
            return fullChunks.cardinality();
        }

        /** Candidate chunks left out because of the time budget, a timeout, or a failed or unusable read. */
        public int failedChunkCount() {
            return failedChunkCount;
        }
    }

    /**
     * Raised for coordinates absent from the region index, before any worker is used.
     */
    public static final class UnknownRegionException extends IllegalArgumentException {
        UnknownRegionException(class_2960 dimensionId, int regionX, int regionZ) {
            super("Unknown existing region "
                    + dimensionId + " r." + regionX + "." + regionZ);
        }
    }

    /**
     * Signals a tile whose region revision changed before or during its build.
     */
    public static final class StaleTileException extends IllegalStateException {
        StaleTileException(String message) {
            super(message);
        }
    }

    private record IndexState(MinecraftServer server, AdminMapRegionIndex index, long indexedAtMillis) {}

    /**
     * The future is the one handed to every caller that joins this scan.
     */
    private record OpeningIndex(MinecraftServer server, CompletableFuture<AdminMapRegionIndex> future) {}

    /** Server and dimension are part of logical identity, not merely invalidation scope, because the store is a singleton. */
    private record LogicalTileKey(Object serverIdentity, class_2960 dimensionId, int regionX, int regionZ) {}

    /**
     * Pairs a logical region with its mixed revision; different revisions of one region are
     * distinct cache and in-flight entries.
     */
    private record RequestKey(LogicalTileKey logical, long revision) {}

    /**
     * Keeps the local slot next to the absolute chunk coordinates: painting uses the slot,
     * sampling uses the coordinates.
     */
    private record PendingChunk(
            int slot,
            int chunkX,
            int chunkZ,
            CompletableFuture<Optional<class_2487>> read) {}

    /**
     * Creates daemon threads, so pending work does not keep the JVM running, named with a counter
     * starting at 1 and run one step below normal priority.
     */
    private static final class MapThreadFactory implements ThreadFactory {
        private final AtomicInteger sequence = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Renrenix-AdminMap-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
