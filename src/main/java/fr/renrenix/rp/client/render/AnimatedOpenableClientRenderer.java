/*
 * Animates hinged and trapdoor-style openables on the client when the server changes their open
 * state. While the animation runs, the block is left out of the static chunk mesh and drawn as a
 * moving mesh instead. Server updates pass through beforeServerBlockUpdate, which records the
 * requested state in SERVER_STATES, and then afterServerBlockUpdate, which asks the synchronizer
 * what was applied and starts a Transition keyed by the packed position. During chunk compilation,
 * beginCompilation, shouldSuppress for each block, finishCompilation, the upload or Sodium hooks
 * and finishBuild together move each transition's OpenableRenderHandoff between static and dynamic
 * drawing. The end-of-tick handler retries rebuilds and drops unloaded or finished transitions,
 * and the world-render handler draws those still flagged dynamic; all this state belongs to one
 * tracked world and is wiped when another world appears.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.compat.ExternalDoorAnimationCompatibility;
import fr.renrenix.rp.utils.OpenableBlockSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2750;
import net.minecraft.class_2756;
import net.minecraft.class_2760;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4696;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_846;

public final class AnimatedOpenableClientRenderer {

    /**
     * Length of one full animation, 220 ms. Every transition currently gets this same duration,
     * whatever distance it has to travel.
     */
    private static final long FULL_MOTION_NANOS = 220_000_000L;
    /**
     * Gap between chunk rebuild requests for one transition. With MAX_REBUILD_ATTEMPTS of 5, a
     * transition asks at most five times, spanning about 0.8 s, until one of the reset points sets
     * the counter back to zero.
     */
    private static final long REBUILD_RETRY_NANOS = 200_000_000L;

    private static final int MAX_REBUILD_ATTEMPTS = 5;
    /**
     * Kept squared so render can compare it directly with the value of method_10268: 96 * 96 =
     * 9216.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 96.0 * 96.0;
    /**
     * Cap on concurrent animations. A new position is refused once 256 are running, but an
     * existing entry can still be replaced.
     */
    private static final int MAX_TRANSITIONS = 256;
    /**
     * Live animations keyed by the packed position from method_10063. The map is concurrent
     * because shouldSuppress reads it from whatever thread runs a chunk build, while the client
     * thread writes it.
     */
    private static final Map<Long, Transition> TRANSITIONS = new ConcurrentHashMap<>();
    /**
     * Pairs each requested server state with the state actually applied, so afterServerBlockUpdate
     * can recover the old and new state of one update.
     */
    private static final OpenableStateSynchronizer<class_2680> SERVER_STATES = new OpenableStateSynchronizer<>();
    /**
     * Per-thread capture for the chunk build in progress. It is non-null only between
     * beginCompilation and finishCompilation on that thread.
     */
    private static final ThreadLocal<BuildCapture> BUILD_CAPTURE = new ThreadLocal<>();
    /**
     * Counts positions that in-flight builds have suppressed. On reset it is replaced rather than
     * emptied, so an older BuildCapture keeps releasing into the tracker it retained in.
     */
    private static volatile OpenableBuildTracker buildTracker = new OpenableBuildTracker();
    /**
     * Shared buffer source for the dynamic meshes, flushed at most once per frame in render.
     */
    private static final class_4597.class_4598 RENDER_CONSUMERS =
            class_4597.method_22991(new class_287(256 * 1024));
    private static volatile class_638 trackedWorld;
    private static volatile boolean renderingEnabled;
    /**
     * Incremented at the end of each client tick and stamped into each Transition, so door halves
     * whose updates arrive in the same tick can be paired.
     */
    private static long clientTickSequence;

    private AnimatedOpenableClientRenderer() {
    }

    /**
     * Decides once whether this renderer runs. When another mod owns door animations, no event
     * handlers are registered and all state stays empty.
     */
    public static void register() {
        renderingEnabled = shouldEnableRenrenixRenderer(ExternalDoorAnimationCompatibility.ownsDoorAnimations());
        if (!renderingEnabled) {
            clear();
            RenrenixRpMod.LOGGER.info("Animation des portes Renrenix desactivee : un mod dedie en assure deja le rendu.");
            return;
        }

        WorldRenderEvents.LAST.register(AnimatedOpenableClientRenderer::render);
        ClientTickEvents.END_CLIENT_TICK.register(AnimatedOpenableClientRenderer::tick);
        // Loading and unloading both drop the chunk's data, so a reloaded chunk never inherits
        // stale states or transitions.
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) ->
                forgetChunk(world, chunk.method_12004().field_9181, chunk.method_12004().field_9180));
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) ->
                forgetChunk(world, chunk.method_12004().field_9181, chunk.method_12004().field_9180));
    }

    /**
     * Resets every per-world structure. A fresh tracker is installed instead of clearing the old
     * one.
     */
    public static void clear() {
        TRANSITIONS.clear();
        SERVER_STATES.clear();
        trackedWorld = null;
        buildTracker = new OpenableBuildTracker();
    }

    /**
     * Client-side state change hook. It first re-validates every transition whose mesh watches the
     * changed position, then records supported local changes so a later server echo can be matched
     * against them.
     */
    public static void onBlockStateChanged(
            class_638 world,
            class_2338 pos,
            class_2680 oldState,
            class_2680 newState
    ) {
        if (!renderingEnabled) {
            return;
        }
        trackWorld(world);
        // Runs before the ownership check, so even an externally owned neighbour can invalidate a
        // mesh that depends on it.
        for (Transition transition : TRANSITIONS.values()) {
            if (transition.mesh.watches(transition.pos, pos)) {
                refreshTransition(world, transition, false);
            }
        }
        if (OpenableExternalOwnership.owns(newState)) {
            return;
        }
        // A change of open state on the same block is noted with its time. Swapping to another
        // block discards the entry, so no later update is paired with it.
        if (isSupportedTransition(oldState, newState)) {
            SERVER_STATES.localChange(pos.method_10063(), oldState, System.nanoTime());
        } else if (oldState.method_26204() != newState.method_26204()) {
            SERVER_STATES.forget(pos.method_10063());
        }
    }

    /**
     * Called before the server's state is written; it records the current and requested state.
     * Positions that are neither hinged nor trapdoors are forgotten, so they never start an
     * animation.
     */
    public static void beforeServerBlockUpdate(class_638 world, class_2338 pos, class_2680 requestedState) {
        if (!renderingEnabled || !loaded(world, pos) || OpenableExternalOwnership.owns(requestedState)) {
            return;
        }
        trackWorld(world);
        if (!OpenableStates.hinged(requestedState) && !OpenableBlockSupport.isTrapdoor(requestedState)) {
            SERVER_STATES.forget(pos.method_10063());
            return;
        }
        SERVER_STATES.receive(pos.method_10063(), world.method_8320(pos), requestedState, System.nanoTime());
    }

    /**
     * Called after the write. An animation starts only when the synchronizer reports a change that
     * isSupportedTransition accepts, and it uses the time the update was received.
     */
    public static void afterServerBlockUpdate(class_638 world, class_2338 pos) {
        if (!renderingEnabled || trackedWorld != world || !loaded(world, pos)) {
            return;
        }
        OpenableStateSynchronizer.Change<class_2680> change =
                SERVER_STATES.applied(pos.method_10063(), world.method_8320(pos));
        if (change != null && isSupportedTransition(change.from(), change.to())) {
            startServerAnimation(world, pos, change.from(), change.to(), change.receivedAtNanos());
        }
    }

    /**
     * Switching worlds invalidates every stored position, so all maps and the tracker are
     * discarded before the new world is remembered.
     */
    private static void trackWorld(class_638 world) {
        if (trackedWorld != world) {
            TRANSITIONS.clear();
            SERVER_STATES.clear();
            buildTracker = new OpenableBuildTracker();
            trackedWorld = world;
        }
    }

    /**
     * A block position maps to its chunk column by shifting x and z right by 4; for example x = 37
     * gives 2 and x = -1 gives -1.
     */
    private static boolean loaded(class_638 world, class_2338 pos) {
        return world != null && world.method_2935()
                .method_12123(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /**
     * Drops recorded states and transitions whose x and z fall in the given chunk column. Events
     * for an untracked world are ignored.
     */
    private static void forgetChunk(class_638 world, int chunkX, int chunkZ) {
        if (trackedWorld != world) {
            return;
        }
        SERVER_STATES.forgetIf(serializedPos -> {
            class_2338 pos = class_2338.method_10092(serializedPos);
            return pos.method_10263() >> 4 == chunkX && pos.method_10260() >> 4 == chunkZ;
        });
        TRANSITIONS.entrySet().removeIf(entry -> {
            class_2338 pos = entry.getValue().pos;
            return pos.method_10263() >> 4 == chunkX && pos.method_10260() >> 4 == chunkZ;
        });
    }

    /**
     * Builds a Transition for one applied server update. Its arrival time is first aligned with a
     * matching portcullis piece or the opposite door half, so grouped parts animate together. A
     * mesh is captured at full openness; if it, or the paired door half, cannot be modelled, both
     * halves are invalidated instead.
     */
    private static void startServerAnimation(
            class_638 world,
            class_2338 pos,
            class_2680 oldState,
            class_2680 requestedState,
            long receivedAtNanos
    ) {
        if (OpenableStates.isDawnPortcullis(requestedState)) {
            receivedAtNanos = portcullisArrival(pos, requestedState, receivedAtNanos);
        }
        Transition pairedHalf = arrivingDoorPartner(pos, requestedState, receivedAtNanos);
        if (pairedHalf != null) {
            receivedAtNanos = pairedHalf.receivedAtNanos;
        }
        long key = pos.method_10063();
        Transition previous = TRANSITIONS.get(key);
        OpenableAnimationMath.Transform transform = transformFor(requestedState, 1.0f);
        OpenableMesh mesh = OpenableMesh.capture(world, pos, requestedState, transform);
        // Cancelling both halves keeps a door from showing one animated half beside one static
        // half.
        if (mesh == null || !hasSafeAnimationModels(world, pos, oldState, requestedState)) {
            cancelUnsafeDoorPair(world, pos, requestedState);
            return;
        }
        // Replacing an existing entry is allowed even at the cap, so this path never grows the map
        // past 256.
        if (previous == null && TRANSITIONS.size() >= MAX_TRANSITIONS) {
            return;
        }
        float oldOpenness = OpenableStates.openness(oldState);
        // Continue from the running animation's current position when it is still valid.
        float startOpenness = previous == null || previous.invalidated
                || !OpenableStates.sameStructure(previous.targetState, requestedState)
                || !previous.mesh.contextMatches(world, pos)
                ? oldOpenness
                : previous.openness(receivedAtNanos);
        // A paired half copies its partner's start openness as well as its start time, so both
        // halves trace identical curves.
        if (pairedHalf != null) {
            startOpenness = pairedHalf.startOpenness;
        }
        float targetOpenness = OpenableStates.openness(requestedState);
        long duration = FULL_MOTION_NANOS;
        class_2680 closedState = OpenableStates.withOpen(requestedState, false);
        // transformFor returns null for non-cardinal facings and for states with neither a hinge
        // nor a half property; no animation is stored for those.
        if (transform == null) {
            return;
        }
        TRANSITIONS.put(key, new Transition(
                pos.method_10062(),
                closedState,
                requestedState,
                transform,
                mesh,
                startOpenness,
                targetOpenness,
                receivedAtNanos,
                duration,
                previous != null && previous.handoff.drawDynamic()
        ));
        // The rebuild lets the next chunk build drop the block from the static mesh through
        // shouldSuppress.
        scheduleRebuild(world, pos);
    }

    // Finds the other half of a door whose update arrived together with this one, so both halves move in sync.
    private static Transition arrivingDoorPartner(class_2338 pos, class_2680 state, long received) {
        if (!OpenableStates.hinged(state) || !state.method_28498(class_2741.field_12533)) {
            return null;
        }
        class_2756 half = state.method_11654(class_2741.field_12533);
        class_2338 otherPos = half == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
        Transition other = TRANSITIONS.get(otherPos.method_10063());
        // Pairing requires the other half to be valid and the opposite half, heading to the same
        // openness and received no later than this one. It must also fall in the same client tick
        // or within 50 ms: updates 30 ms apart in different ticks still pair, while 60 ms apart
        // does not.
        if (other != null
                && !other.invalidated
                && other.targetState.method_28498(class_2741.field_12533)
                && other.targetState.method_11654(class_2741.field_12533) != half
                && other.targetOpenness == OpenableStates.openness(state)
                && received >= other.receivedAtNanos
                && (other.receivedClientTick == clientTickSequence
                        || received - other.receivedAtNanos < 50_000_000L)
                && OpenableStates.sameStructure(other.targetState.method_11657(class_2741.field_12533, half), state)) {
            return other;
        }
        return null;
    }

    /**
     * Looks for another running piece of the same block in the same x/z column, heading to the
     * same openness and received within 50 ms either way. The first match's arrival time is
     * adopted so stacked pieces start in step; otherwise the position keeps its own time.
     */
    private static long portcullisArrival(class_2338 pos, class_2680 state, long received) {
        for (Transition other : TRANSITIONS.values()) {
            if (other.pos.method_10263() == pos.method_10263()
                    && other.pos.method_10260() == pos.method_10260()
                    && other.targetState.method_27852(state.method_26204())
                    && other.targetOpenness == OpenableStates.openness(state)
                    && Math.abs(received - other.receivedAtNanos) < 50_000_000L) {
                return other.receivedAtNanos;
            }
        }
        return received;
    }

    /**
     * True only inside a chunk build on this thread while transitions exist, which lets callers
     * skip per-block suppression checks.
     */
    static boolean hasOpenableCompilation() {
        return renderingEnabled && BUILD_CAPTURE.get() != null && !TRANSITIONS.isEmpty();
    }

    /**
     * Asked for each block during a chunk build. It returns true only for the exact target state
     * instance of a valid transition, compared by reference, and only when the handoff wants the
     * block left out of this build.
     */
    public static boolean shouldSuppress(class_2338 pos, class_2680 state) {
        BuildCapture capture = BUILD_CAPTURE.get();
        if (!renderingEnabled || capture == null || capture.world != trackedWorld) {
            return false;
        }
        Transition transition = TRANSITIONS.get(pos.method_10063());
        boolean suppress = transition != null
                && !transition.invalidated
                && transition.targetState == state
                && transition.handoff.suppressInNextBuild(System.nanoTime());
        if (!suppress) {
            return false;
        }
        // putIfAbsent makes repeated calls for one position retain only once, matching the single
        // release per position in finishBuild.
        if (capture.suppressed.putIfAbsent(pos.method_10063(), state.method_26204()) == null) {
            capture.tracker.retain(pos.method_10063());
        }
        return true;
    }

    /**
     * Snapshots the tracked world and a copy of the origin, so later hooks can reject a capture
     * made for another world or for an origin that has since changed.
     */
    public static void beginCompilation(class_2338 origin) {
        BUILD_CAPTURE.set(new BuildCapture(trackedWorld, origin.method_10062()));
    }

    /**
     * Detaches the capture from the thread, so a later build on the same thread starts empty.
     */
    public static BuildCapture finishCompilation() {
        BuildCapture capture = BUILD_CAPTURE.get();
        BUILD_CAPTURE.remove();
        return capture;
    }

    /**
     * Upload hook for transitions inside the uploaded section, matched on x, y and z shifted by 4.
     * For each one it tells the handoff whether this build suppressed the block, whether the
     * uploaded and visible data are the same object, and the two method_3641 flags for the block's
     * layer.
     */
    public static void onChunkUploaded(
            BuildCapture capture,
            class_2338 currentOrigin,
            class_846.class_849 uploadedData,
            class_846.class_849 visibleData
    ) {
        if (capture == null || capture.world == null
                || capture.world != trackedWorld
                || !capture.origin.equals(currentOrigin)) {
            return;
        }
        long now = System.nanoTime();
        for (Transition transition : TRANSITIONS.values()) {
            if (transition.pos.method_10263() >> 4 == currentOrigin.method_10263() >> 4
                    && transition.pos.method_10264() >> 4 == currentOrigin.method_10264() >> 4
                    && transition.pos.method_10260() >> 4 == currentOrigin.method_10260() >> 4) {
                // An invalidated transition takes its layer from the restoration state, since that
                // is the state the rebuilt chunk now contains.
                class_1921 layer = class_4696.method_23679(
                        transition.invalidated ? transition.restorationState : transition.targetState
                );
                // An invalidated transition whose block was not suppressed, with uploaded data now
                // visible, reports a plain upload instead of the detailed buffer flags.
                if (transition.invalidated
                        && uploadedData == visibleData
                        && !capture.suppressed.containsKey(transition.pos.method_10063())) {
                    transition.handoff.uploaded(false, now);
                } else {
                    transition.handoff.buffersUploaded(
                            capture.suppressed.containsKey(transition.pos.method_10063()),
                            uploadedData == visibleData,
                            !visibleData.method_3641(layer),
                            !uploadedData.method_3641(layer),
                            now);
                }
                // If the dynamic mesh is still drawn after the motion ended, the retry budget is
                // reset so that tick requests another rebuild at once.
                if (transition.handoff.drawDynamic() && transition.handoff.motionEnded(now)) {
                    transition.rebuildAttempts = 0;
                    transition.nextRebuildAtNanos = now;
                }
            }
        }
    }

    /**
     * compareAndSet ensures the release happens once per capture, even if finishBuild is called
     * twice.
     */
    public static void finishBuild(BuildCapture capture) {
        if (capture == null || !capture.released.compareAndSet(false, true)) {
            return;
        }
        for (long position : capture.suppressed.keySet()) {
            capture.tracker.release(position);
        }
    }

    /**
     * Counterpart of onChunkUploaded for the Sodium path, which passes only whether the block was
     * suppressed.
     */
    static void onSodiumChunkInstalled(BuildCapture capture) {
        if (capture == null || capture.world == null || capture.world != trackedWorld) {
            return;
        }
        long now = System.nanoTime();
        for (Transition transition : TRANSITIONS.values()) {
            if (transition.pos.method_10263() >> 4 == capture.origin.method_10263() >> 4
                    && transition.pos.method_10264() >> 4 == capture.origin.method_10264() >> 4
                    && transition.pos.method_10260() >> 4 == capture.origin.method_10260() >> 4) {
                transition.handoff.uploaded(
                        capture.suppressed.containsKey(transition.pos.method_10063()),
                        now);
                if (transition.handoff.drawDynamic() && transition.handoff.motionEnded(now)) {
                    transition.rebuildAttempts = 0;
                    transition.nextRebuildAtNanos = now;
                }
            }
        }
    }

    /**
     * Per-build record. The world and origin identify the build, suppressed remembers which blocks
     * were left out, and the tracker is fixed at construction so retain and release always hit the
     * same tracker.
     */
    public static final class BuildCapture {
        private final class_638 world;
        private final class_2338 origin;
        private final Map<Long, class_2248> suppressed = new HashMap<>();
        private final OpenableBuildTracker tracker = buildTracker;
        private final AtomicBoolean released = new AtomicBoolean();

        private BuildCapture(class_638 world, class_2338 origin) {
            this.world = world;
            this.origin = origin;
        }
    }

    /**
     * Accepts a change only if all of these hold: the block stays the same; both states are
     * supported with different openness; both use render type field_11458; the cabinet compat
     * allows chunk models for both; and the new state has an orientation. Non-portcullis facings
     * must also pass method_10179, and the block must be hinged or a trapdoor.
     */
    static boolean isSupportedTransition(class_2680 oldState, class_2680 newState) {
        if (oldState.method_26204() != newState.method_26204()
                || !OpenableStates.supports(oldState)
                || !OpenableStates.supports(newState)
                || Float.compare(OpenableStates.openness(oldState), OpenableStates.openness(newState)) == 0) {
            return false;
        }
        if (oldState.method_26217() != class_2464.field_11458
                || newState.method_26217() != class_2464.field_11458
                || !RefurbishedCabinetRenderCompat.allowsChunkModel(oldState)
                || !RefurbishedCabinetRenderCompat.allowsChunkModel(newState)
                || !OpenableStates.hasOrientation(newState)) {
            return false;
        }
        if (!OpenableStates.isDawnPortcullis(newState)
                && !newState.method_11654(class_2741.field_12481).method_10166().method_10179()) {
            return false;
        }
        return OpenableStates.hinged(newState)
                || OpenableBlockSupport.isTrapdoor(newState);
    }

    /**
     * Returns true only when no external mod claims door animations.
     */
    static boolean shouldEnableRenrenixRenderer(boolean externalOwner) {
        return !externalOwner;
    }

    /**
     * Per-tick upkeep. The tick counter advances even when rendering is disabled, and any world
     * mismatch clears everything.
     */
    private static void tick(class_310 client) {
        clientTickSequence++;
        if (!renderingEnabled) {
            clear();
            return;
        }
        class_638 world = client.field_1687;
        if (world == null || world != trackedWorld) {
            clear();
            return;
        }
        long now = System.nanoTime();
        SERVER_STATES.expire(now);
        // ConcurrentHashMap iteration tolerates the removals below. remove(key, value) leaves an
        // entry alone if a newer transition has replaced it meanwhile.
        for (Map.Entry<Long, Transition> entry : TRANSITIONS.entrySet()) {
            Transition transition = entry.getValue();
            if (!world.method_2935().method_12123(
                    transition.pos.method_10263() >> 4,
                    transition.pos.method_10260() >> 4
            )) {
                TRANSITIONS.remove(entry.getKey(), transition);
                continue;
            }
            // Pose checking is on here, so any live state other than the target invalidates the
            // transition.
            refreshTransition(world, transition, true);
            // The first tick after the motion ends resets the retry budget, so the static block is
            // rebuilt promptly.
            boolean restoring = transition.handoff.motionEnded(now);
            if (restoring && !transition.restoringStatic) {
                transition.restoringStatic = true;
                transition.rebuildAttempts = 0;
                transition.nextRebuildAtNanos = now;
            }
            // Allows up to five rebuild requests 200 ms apart, for example at t, t+200, t+400,
            // t+600 and t+800 ms.
            if (transition.rebuildAttempts < MAX_REBUILD_ATTEMPTS && now >= transition.nextRebuildAtNanos) {
                transition.rebuildAttempts++;
                transition.nextRebuildAtNanos = safeAdd(now, REBUILD_RETRY_NANOS);
                scheduleRebuild(world, transition.pos);
            }
            // A transition is removed only when the handoff is done and no in-flight build still
            // holds its position.
            if (transition.handoff.finished(now)
                    && !buildTracker.pending(entry.getKey())) {
                TRANSITIONS.remove(entry.getKey(), transition);
            }
        }
    }

    /**
     * Draws every dynamic transition within 96 blocks of the camera, using camera-relative
     * coordinates. The matrix push sits in try/finally, so a continue or an exception still pops
     * it.
     */
    private static void render(WorldRenderContext context) {
        if (!renderingEnabled || context.world() == null || context.world() != trackedWorld
                || context.camera() == null || TRANSITIONS.isEmpty()) {
            return;
        }
        class_310.method_1551();
        class_4587 matrices = context.matrixStack();
        class_243 camera = context.camera().method_19326();
        long now = System.nanoTime();
        boolean rendered = false;
        for (Transition transition : TRANSITIONS.values()) {
            if (!loaded(context.world(), transition.pos)) {
                continue;
            }
            refreshTransition(context.world(), transition, true);
            if (!transition.handoff.drawDynamic()
                    || transition.pos.method_10268(
                            camera.field_1352,
                            camera.field_1351,
                            camera.field_1350
                    ) > MAX_RENDER_DISTANCE_SQUARED) {
                continue;
            }
            OpenableAnimationMath.Transform transform = transition.transform;
            // Openness is clamped to [0, 1], and the angle scales the transform's full angle; if
            // that angle were 90 degrees, openness 0.5 would give 45.
            float openness = Math.max(0.0f, Math.min(1.0f, transition.openness(now)));

            float angle = transform.angleDegrees() * openness;
            matrices.method_22903();
            try {
                matrices.method_22904(
                        transition.pos.method_10263() - camera.field_1352,
                        transition.pos.method_10264() - camera.field_1351,
                        transition.pos.method_10260() - camera.field_1350
                );
                // An invalidated transition draws the settled faces of the live state until the
                // chunk rebuild shows the block again.
                if (transition.invalidated) {
                    OpenableMesh.renderFaces(
                            transition.restorationFaces,
                            context.world(),
                            transition.pos,
                            transition.restorationState,
                            matrices,
                            RENDER_CONSUMERS
                    );
                    rendered |= !transition.restorationFaces.isEmpty();
                    continue;
                }
                // Meshes with precomputed poses draw themselves at the given openness and skip the
                // pivot rotation.
                if (transition.mesh.hasPoses()) {
                    transition.mesh.renderPoses(openness, context.world(), transition.pos, matrices, RENDER_CONSUMERS);
                    rendered = true;
                    continue;
                }
                // The unmoving part is drawn first. Then come the correction offset scaled by
                // openness and a rotation about the pivot (translate, rotate, translate back),
                // before the moving part is drawn.
                transition.mesh.render(false, context.world(), transition.pos, transition.closedState, matrices, RENDER_CONSUMERS);
                matrices.method_22904(
                        transition.mesh.correction.field_1352 * openness,
                        transition.mesh.correction.field_1351 * openness,
                        transition.mesh.correction.field_1350 * openness
                );
                matrices.method_22904(transform.pivotX(), transform.pivotY(), transform.pivotZ());

                switch (transform.axis()) {
                    case Y -> matrices.method_22907(class_7833.field_40716.rotationDegrees(angle));
                    case X -> matrices.method_22907(class_7833.field_40714.rotationDegrees(angle));
                    case Z -> matrices.method_22907(class_7833.field_40718.rotationDegrees(angle));
                    default -> {
                    }
                }
                matrices.method_22904(-transform.pivotX(), -transform.pivotY(), -transform.pivotZ());
                transition.mesh.render(true, context.world(), transition.pos, transition.closedState, matrices, RENDER_CONSUMERS);
                rendered = true;
            } finally {
                matrices.method_22909();
            }
        }
        // Flushes the shared buffers only when something was queued this frame.
        if (rendered) {
            RENDER_CONSUMERS.method_22993();
        }
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping. A deadline past overflow is then never
     * reached, rather than turning negative and firing at once.
     */
    private static long safeAdd(long value, long increment) {
        try {
            return Math.addExact(value, increment);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Rejects externally owned states. For two-part hinged blocks, both halves, found from the
     * lower position, must be the same supported block with a half property and must produce a
     * mesh.
     */
    private static boolean hasSafeAnimationModels(
            class_638 world,
            class_2338 pos,
            class_2680 oldState,
            class_2680 newState
    ) {
        if (OpenableExternalOwnership.owns(newState)) {
            return false;
        }
        if (!OpenableStates.hinged(newState) || !newState.method_28498(class_2741.field_12533)) {
            return true;
        }

        class_2338 lowerPos = newState.method_11654(class_2741.field_12533) == class_2756.field_12607
                ? pos : pos.method_10074();
        for (class_2338 halfPos : new class_2338[] {lowerPos, lowerPos.method_10084()}) {
            class_2680 halfState = world.method_8320(halfPos);
            if (halfState.method_26204() != newState.method_26204()
                    || !OpenableStates.supports(halfState)
                    || !halfState.method_28498(class_2741.field_12533)
                    || OpenableMesh.capture(world, halfPos, halfState, transformFor(halfState, 1.0f)) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Invalidates the transition at pos and at the other half, which is chosen the same way as in
     * arrivingDoorPartner.
     */
    private static void cancelUnsafeDoorPair(class_638 world, class_2338 pos, class_2680 requestedState) {
        removeAndRebuild(world, pos);
        if (OpenableStates.hinged(requestedState)
                && requestedState.method_28498(class_2741.field_12533)) {
            class_2338 other = requestedState.method_11654(class_2741.field_12533) == class_2756.field_12607
                    ? pos.method_10084()
                    : pos.method_10074();
            removeAndRebuild(world, other);
        }
    }

    private static void removeAndRebuild(class_638 world, class_2338 pos) {
        Transition transition = TRANSITIONS.get(pos.method_10063());
        if (transition != null) {
            invalidateTransition(world, transition, world.method_8320(pos));
        }
    }

    /**
     * An invalidated transition is refreshed only if the live state changed again. Otherwise it is
     * invalidated by a structural change, a changed mesh context or, when checkPose is set, any
     * different live state.
     */
    private static void refreshTransition(
            class_638 world,
            Transition transition,
            boolean checkPose
    ) {
        class_2680 live = world.method_8320(transition.pos);
        if (transition.invalidated) {
            if (transition.restorationState != live) {
                invalidateTransition(world, transition, live);
            }
            return;
        }
        if (!OpenableStates.sameStructure(transition.targetState, live)
                || !transition.mesh.contextMatches(world, transition.pos)
                || (checkPose && live != transition.targetState)) {
            invalidateTransition(world, transition, live);
        }
    }

    /**
     * Stops the motion and records the live state and its settled faces for render to draw in
     * place. It then restarts the rebuild retries from now.
     */
    private static void invalidateTransition(
            class_638 world,
            Transition transition,
            class_2680 live
    ) {
        transition.invalidated = true;
        transition.handoff.cancelMotion();
        transition.restorationState = live;
        transition.restorationFaces = OpenableMesh.settled(
                world,
                transition.pos,
                live
        );
        transition.rebuildAttempts = 0;
        transition.nextRebuildAtNanos = System.nanoTime();
        scheduleRebuild(world, transition.pos);
    }

    /**
     * Marks the section containing pos dirty, with each coordinate shifted right by 4.
     */
    private static void scheduleRebuild(class_638 world, class_2338 pos) {
        world.method_18113(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
    }

    /**
     * Specialized states get a zero pivot and zero angle along their motion axis. Other states map
     * the four facings to cardinals. They get a door transform when a hinge property exists, with
     * hinge field_12586 as RIGHT; otherwise they get a trapdoor transform flagged by half
     * field_12619.
     */
    private static OpenableAnimationMath.Transform transformFor(class_2680 state, float openness) {
        if (OpenableStates.specialized(state)) {
            return new OpenableAnimationMath.Transform(
                    0.0, 0.0, 0.0, OpenableStates.motionAxis(state), 0.0f
            );
        }
        class_2350 facing = state.method_11654(class_2741.field_12481);
        OpenableAnimationMath.Cardinal orientation = switch (facing) {
            case field_11043 -> OpenableAnimationMath.Cardinal.NORTH;
            case field_11035 -> OpenableAnimationMath.Cardinal.SOUTH;
            case field_11039 -> OpenableAnimationMath.Cardinal.WEST;
            case field_11034 -> OpenableAnimationMath.Cardinal.EAST;
            default -> null;
        };
        if (orientation == null) {
            return null;
        }
        if (state.method_28498(class_2741.field_12520)) {
            OpenableAnimationMath.Hinge hinge =
                    state.method_11654(class_2741.field_12520) == class_2750.field_12586
                    ? OpenableAnimationMath.Hinge.RIGHT
                    : OpenableAnimationMath.Hinge.LEFT;
            return OpenableAnimationMath.door(orientation, hinge, openness);
        }
        if (state.method_28498(class_2741.field_12518)) {
            return OpenableAnimationMath.trapdoor(
                    orientation,
                    state.method_11654(class_2741.field_12518) == class_2760.field_12619,
                    openness
            );
        }
        return null;
    }

    /**
     * One running animation. Final fields describe the motion, mutable fields change as the chunk
     * hooks and tick report progress, and the restoration fields are set only on invalidation.
     */
    private static final class Transition {
        private final class_2338 pos;
        private final class_2680 closedState;
        private final class_2680 targetState;
        private final OpenableAnimationMath.Transform transform;
        private final float startOpenness;
        private final float targetOpenness;
        private final long receivedAtNanos;
        private final long receivedClientTick;
        private final OpenableRenderHandoff handoff;
        private volatile int rebuildAttempts;
        private volatile long nextRebuildAtNanos;
        private boolean restoringStatic;
        private final OpenableMesh mesh;
        private volatile boolean invalidated;
        private class_2680 restorationState;
        private List<OpenableMesh.Face> restorationFaces = List.of();

        private Transition(
                class_2338 pos,
                class_2680 closedState,
                class_2680 targetState,
                OpenableAnimationMath.Transform transform,
                OpenableMesh mesh,
                float startOpenness,
                float targetOpenness,
                long startNanos,
                long duration,
                boolean alreadySuppressed
        ) {
            this.pos = pos;
            this.closedState = closedState;
            this.targetState = targetState;
            this.transform = transform;
            this.mesh = mesh;
            this.startOpenness = startOpenness;
            this.targetOpenness = targetOpenness;
            this.receivedAtNanos = startNanos;
            // Records the tick of creation, which arrivingDoorPartner uses for same-tick pairing.
            this.receivedClientTick = clientTickSequence;
            this.handoff = new OpenableRenderHandoff(startNanos, duration, alreadySuppressed);
            // The first retry is due 200 ms after the start, because startServerAnimation already
            // requested one rebuild.
            this.nextRebuildAtNanos = safeAdd(startNanos, REBUILD_RETRY_NANOS);
        }

        private boolean matches(class_2248 block) {
            return this.targetState.method_26204() == block;
        }

        /**
         * Eases the linear progress and interpolates; for example start 0.2, target 1 and eased
         * 0.5 give 0.6.
         */
        private float openness(long now) {
            float linear = handoff.progress(now);
            float eased = OpenableAnimationMath.smooth(linear);
            return this.startOpenness
                    + (this.targetOpenness - this.startOpenness) * eased;
        }
    }
}
