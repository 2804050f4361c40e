/*
 * Collects per-thread rendering counters for one frame. beginFrame installs a fresh Accumulator in
 * a ThreadLocal, and the recording methods increment it from the same thread. endFrame then
 * removes it and returns an immutable Snapshot. While no accumulator is installed, every recording
 * method returns without effect. Each accumulator takes the next value of a process-wide sequence
 * as its frame id. Begin and end must be paired on one thread, and a second beginFrame replaces
 * the counters of a frame that was never ended.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_5944;

/**
 * Compteurs optionnels du renderer, tenus par thread. Lorsqu'aucun beginFrame n'a ouvert de
 * frame, chaque point d'instrumentation est un early-return sur un ThreadLocal null.
 */
public final class UiRenderMetrics {
	/**
	 * Sentinel for visitedNodes and culledNodes while no node visit has been recorded;
	 * traversalCountsAvailable compares against it.
	 */
	public static final int UNKNOWN_COUNT = -1;

	private static final ThreadLocal<Accumulator> ACTIVE = new ThreadLocal<>();
	/**
	 * Shared by all threads, so incrementAndGet keeps frame ids distinct even when several threads
	 * record frames at once.
	 */
	private static final AtomicLong FRAME_SEQUENCE = new AtomicLong();

	private UiRenderMetrics() {
	}

	static void beginFrame() {
		beginFrame(true);
	}

	/**
	 * With false, any existing accumulator is removed, so the following calls record nothing and
	 * endFrame returns EMPTY.
	 */
	static void beginFrame(boolean traversalRecorded) {
		if (traversalRecorded) {
			ACTIVE.set(new Accumulator());
		} else {
			ACTIVE.remove();
		}
	}

	static Snapshot endFrame() {
		Accumulator counters = ACTIVE.get();
		// Removing before building the snapshot means later calls on this thread record nothing
		// until the next beginFrame.
		ACTIVE.remove();
		return counters == null ? EMPTY : counters.snapshot();
	}

	/** Compte un nœud peint sans mesurer la traversée. */
	static void node() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.paintedNodes++;
		}
	}

	/** Enregistre un nœud visité, peint ou élagué. */
	static void nodeVisit(boolean painted) {
		Accumulator counters = ACTIVE.get();
		if (counters == null) {
			return;
		}
		// The first visit of the frame replaces UNKNOWN_COUNT with real counts and also resets
		// paintedNodes, dropping counts made earlier by node(). Example: node() twice and then
		// nodeVisit(true) gives painted 1, visited 1, culled 0.
		if (counters.visitedNodes == UNKNOWN_COUNT) {
			counters.visitedNodes = 0;
			counters.culledNodes = 0;
			counters.paintedNodes = 0;
		}
		counters.visitedNodes++;
		if (painted) {
			counters.paintedNodes++;
		} else {
			counters.culledNodes++;
		}
	}

	/** Une run compte pour une op bufferisée par défaut. */
	static void textRun(int glyphs) {
		textRun(glyphs, 1);
	}

	static void textRun(int glyphs, int bufferedOps) {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.textRuns++;
			// Negative glyph or op counts are clamped to zero so they cannot lower the totals; one
			// run is one logical op but may be several buffered ops.
			counters.glyphs += Math.max(0, glyphs);
			counters.logicalOps++;
			counters.bufferedOps += Math.max(0, bufferedOps);
		}
	}

	static void logicalShape() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.logicalShapes++;
			counters.logicalOps++;
		}
	}

	static void quadInstances(int count) {
		Accumulator counters = ACTIVE.get();
		// Non-positive counts are ignored; each quad instance also adds one buffered op.
		if (counters != null && count > 0) {
			counters.quadInstances += count;
			counters.bufferedOps += count;
		}
	}

	/**
	 * Records one fallback shape through the other counters. For example, fallbackShape(4) sets
	 * the fallback flag, adds 1 to logicalShapes and logicalOps, and adds 4 to quadInstances and
	 * bufferedOps.
	 */
	static void fallbackShape(int quadCount) {
		// A zero or negative quad count records nothing, not even the fallback flag.
		if (quadCount <= 0) {
			return;
		}
		shapeFallbackActive();
		logicalShape();
		quadInstances(quadCount);
	}

	public static void textureSubmission() {
		textureSubmission(null);
	}

	public static void textureSubmission(Object textureKey) {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.textureOps++;
			counters.logicalOps++;
			counters.bufferedOps++;
			// A switch is counted only when a non-null key differs from the last non-null key, and
			// null keys leave lastTextureKey unchanged. Keys A, A, null, B give 4 texture ops and
			// 2 switches, because the first A differs from the initial null.
			if (textureKey != null && !Objects.equals(counters.lastTextureKey, textureKey)) {
				counters.textureSwitches++;
				counters.lastTextureKey = textureKey;
			}
		}
	}

	/** Alias de textureSubmission. */
	static void textureOp() {
		textureSubmission();
	}

	static void textureOp(Object textureKey) {
		textureSubmission(textureKey);
	}

	public static void clipChange() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.clipChanges++;
		}
	}

	public static void shapeFallbackActive() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.fallbackShapes = true;
		}
	}

	static void shapeBatchActive() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.batchedShapes = true;
		}
	}

	static void shapeBatchFlush() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.batchedShapes = true;
			counters.shapeBatchFlushes++;
		}
	}

	/**
	 * Here the caller decides whether the program changed; no key is stored, so lastShaderKey and
	 * lastShaderId stay as they were.
	 */
	public static void shaderBind(boolean changedProgram) {
		Accumulator counters = ACTIVE.get();
		if (counters == null) {
			return;
		}
		counters.shaderBinds++;
		if (changedProgram) {
			counters.shaderSwitches++;
		}
	}

	public static void shaderBind(Object shaderKey) {
		Accumulator counters = ACTIVE.get();
		if (counters == null) {
			return;
		}
		counters.shaderBinds++;
		// Same rule as texture keys: the first non-null key counts as a switch. lastShaderId is
		// refreshed on every non-null bind, including repeats.
		if (shaderKey != null && !Objects.equals(counters.lastShaderKey, shaderKey)) {
			counters.shaderSwitches++;
			counters.lastShaderKey = shaderKey;
		}
		if (shaderKey != null) {
			counters.lastShaderId = debugIdentity(shaderKey);
		}
	}

	static void backdropPass() {
		Accumulator counters = ACTIVE.get();
		if (counters != null) {
			counters.backdropPasses++;
		}
	}

	/** Accumule le temps CPU passé à soumettre du texte ; les durées nulles ou négatives sont ignorées. */
	static void textNanos(long nanos) {
		Accumulator counters = ACTIVE.get();
		if (counters != null && nanos > 0L) {
			counters.textNanos += nanos;
		}
	}

	/** Accumule le temps CPU de préparation du blur d'arrière-plan. */
	static void blurNanos(long nanos) {
		Accumulator counters = ACTIVE.get();
		if (counters != null && nanos > 0L) {
			counters.blurNanos += nanos;
		}
	}

	/** Accumule le temps CPU de préparation des shapes. */
	public static void shapeCpuNanos(long nanos) {
		Accumulator counters = ACTIVE.get();
		if (counters != null && nanos > 0L) {
			counters.shapeCpuNanos += nanos;
		}
	}

	/** Accumule le temps CPU de préparation des ombres. */
	public static void shadowCpuNanos(long nanos) {
		Accumulator counters = ACTIVE.get();
		if (counters != null && nanos > 0L) {
			counters.shadowCpuNanos += nanos;
		}
	}

	/** Accumule le temps CPU de génération des rampes de gradients. */
	public static void gradientCpuNanos(long nanos) {
		Accumulator counters = ACTIVE.get();
		if (counters != null && nanos > 0L) {
			counters.gradientCpuNanos += nanos;
		}
	}

	/**
	 * Derived in Accumulator.shapeMode from two flags; FALLBACK is also what a frame with no
	 * recorded shapes reports.
	 */
	public enum ShapeMode { FALLBACK, BATCHED, MIXED }

	/**
	 * Vue figée du frame. {@code visitedNodes} et {@code culledNodes} valent
	 * {@code UNKNOWN_COUNT} tant qu'aucune traversée n'a été enregistrée.
	 */
	public record Snapshot(int visitedNodes, int paintedNodes, int culledNodes, int textRuns,
			int glyphs, int backdropPasses, int textureOps, int textureSwitches, int clipChanges,
			int logicalShapes, int quadInstances, int shapeBatchFlushes, int shaderBinds,
			int shaderSwitches, int logicalOps, int bufferedOps, ShapeMode shapeMode,
			long frameId, String lastBatchId, String lastShaderId,
			long textNanos, long blurNanos,
			long shapeCpuNanos, long shadowCpuNanos, long gradientCpuNanos) {

		/**
		 * Both counts leave UNKNOWN_COUNT together on the first nodeVisit of the frame, so this
		 * holds once that has happened.
		 */
		public boolean traversalCountsAvailable() {
			return visitedNodes != UNKNOWN_COUNT && culledNodes != UNKNOWN_COUNT;
		}

		/**
		 * Example: 2_500_000 ns gives 2.5 ms; the same division is used by the other millisecond
		 * accessors.
		 */
		public double textMillis() {
			return textNanos / 1_000_000.0D;
		}

		public double blurMillis() {
			return blurNanos / 1_000_000.0D;
		}

		public double shapeCpuMillis() {
			return shapeCpuNanos / 1_000_000.0D;
		}

		public double shadowCpuMillis() {
			return shadowCpuNanos / 1_000_000.0D;
		}

		public double gradientCpuMillis() {
			return gradientCpuNanos / 1_000_000.0D;
		}

		public int textureSubmissions() {
			return textureOps;
		}

		public int shapeInstances() {
			return quadInstances;
		}

		public int nodes() {
			return paintedNodes;
		}
	}

	/**
	 * Returned by endFrame when no accumulator was active; frame id 0 cannot match a real frame
	 * because the sequence starts at 1.
	 */
	public static final Snapshot EMPTY = new Snapshot(UNKNOWN_COUNT, 0, UNKNOWN_COUNT, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, ShapeMode.FALLBACK, 0L, "aucun", "aucun", 0L, 0L, 0L, 0L, 0L);

	private static final class Accumulator {
		private int visitedNodes = UNKNOWN_COUNT;
		private int paintedNodes;
		private int culledNodes = UNKNOWN_COUNT;
		private int textRuns;
		private int glyphs;
		private int backdropPasses;
		private int textureOps;
		private int textureSwitches;
		private Object lastTextureKey;
		private int clipChanges;
		private int logicalShapes;
		private int quadInstances;
		private int shapeBatchFlushes;
		private int shaderBinds;
		private int shaderSwitches;
		private Object lastShaderKey;
		/**
		 * Assigned at construction, so the id is taken when beginFrame creates the accumulator,
		 * not when the frame ends.
		 */
		private final long frameId = FRAME_SEQUENCE.incrementAndGet();
		private String lastShaderId = "aucun";
		private int logicalOps;
		private int bufferedOps;
		private boolean fallbackShapes;
		private boolean batchedShapes;
		private long textNanos;
		private long blurNanos;
		private long shapeCpuNanos;
		private long shadowCpuNanos;
		private long gradientCpuNanos;

		private Snapshot snapshot() {
			// lastBatchId is "aucun" without flushes, otherwise it joins the frame id and flush
			// count; frame 7 with 3 flushes gives "ui-shape@7:3".
			return new Snapshot(visitedNodes, paintedNodes, culledNodes, textRuns, glyphs, backdropPasses,
					textureOps, textureSwitches, clipChanges, logicalShapes, quadInstances, shapeBatchFlushes,
					shaderBinds, shaderSwitches, logicalOps, bufferedOps, shapeMode(), frameId,
					shapeBatchFlushes == 0 ? "aucun" : "ui-shape@" + frameId + ":" + shapeBatchFlushes, lastShaderId,
					textNanos, blurNanos, shapeCpuNanos, shadowCpuNanos, gradientCpuNanos);
		}

		private ShapeMode shapeMode() {
			// The flags are only ever set to true during a frame, so one batched and one fallback
			// shape anywhere in it makes the frame MIXED.
			if (batchedShapes && fallbackShapes) {
				return ShapeMode.MIXED;
			}
			return batchedShapes ? ShapeMode.BATCHED : ShapeMode.FALLBACK;
		}
	}

	/**
	 * A class_5944 value uses its method_35787 result, and text keys use their string. Any other
	 * value becomes its simple class name plus its identity hash in hex, which tells instances
	 * apart without calling toString.
	 */
	private static String debugIdentity(Object value) {
		if (value instanceof class_5944 shader) {
			return shader.method_35787();
		}
		if (value instanceof CharSequence sequence) {
			return sequence.toString();
		}
		return value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
	}
}
