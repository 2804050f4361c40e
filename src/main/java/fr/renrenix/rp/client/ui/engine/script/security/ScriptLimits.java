/*
 * Groups four sets of numeric bounds for script source, execution, runtime state and value sizes
 * into one immutable value. Each nested record checks in its compact constructor that every bound
 * is above zero, through the shared `positive` helper. The outer record rejects any null group.
 * `defaults` builds one preset from positional arguments.
 */
package fr.renrenix.rp.client.ui.engine.script.security;

import java.util.Objects;

/** Hard bounds enforced by parsing, execution, DOM, and bounded collections. */
public record ScriptLimits(
		SourceLimits source,
		ExecutionLimits execution,
		RuntimeLimits runtime,
		CollectionLimits collections
) {
	/**
	 * A null group throws NullPointerException naming the component, so each accessor returns a
	 * non-null group.
	 */
	public ScriptLimits {
		source = Objects.requireNonNull(source, "source");
		execution = Objects.requireNonNull(execution, "execution");
		runtime = Objects.requireNonNull(runtime, "runtime");
		collections = Objects.requireNonNull(collections, "collections");
	}

	/**
	 * Arguments are positional and follow each record's component order. For example, 1,048,576
	 * total characters covers four sources of 262,144. The heap bound is 8 MiB and the string
	 * bound is 262,144 characters.
	 */
	public static ScriptLimits defaults() {
		return new ScriptLimits(
				new SourceLimits(262_144, 1_048_576, 100_000, 50_000, 128, 64, 16),
				new ExecutionLimits(500_000L, 100_000L, 250_000L, 100_000_000L, 10_000_000L,
						16_000_000L, 64, 4_096, 32),
				new RuntimeLimits(8L * 1024L * 1024L, 64, 256, 512, 10_000, 128),
				new CollectionLimits(10_000, 1_024, 256 * 1024));
	}

	public record SourceLimits(
			int maxCharactersPerSource,
			int maxTotalSourceCharacters,
			int maxTokens,
			int maxAstNodes,
			int maxParserDepth,
			int maxModules,
			int maxModuleDepth
	) {
		public SourceLimits {
			positive(maxCharactersPerSource, "maxCharactersPerSource");
			positive(maxTotalSourceCharacters, "maxTotalSourceCharacters");
			positive(maxTokens, "maxTokens");
			positive(maxAstNodes, "maxAstNodes");
			positive(maxParserDepth, "maxParserDepth");
			positive(maxModules, "maxModules");
			positive(maxModuleDepth, "maxModuleDepth");
			// Equal values pass. A per-source bound of 1,000 with a total of 500 throws, because
			// one maximal source could never fit.
			if (maxTotalSourceCharacters < maxCharactersPerSource)
				throw new IllegalArgumentException(
						"maxTotalSourceCharacters must cover at least one source");
		}
	}

	public record ExecutionLimits(
			long maxStartupOperations,
			long maxCallbackOperations,
			long maxFrameOperations,
			long maxStartupNanos,
			long maxCallbackNanos,
			long maxFrameNanos,
			int maxCallDepth,
			int maxValueStack,
			int maxCallbacksPerFrame
	) {
		/**
		 * The long operation and time bounds and the int depth and count bounds all go through the
		 * same long check.
		 */
		public ExecutionLimits {
			positive(maxStartupOperations, "maxStartupOperations");
			positive(maxCallbackOperations, "maxCallbackOperations");
			positive(maxFrameOperations, "maxFrameOperations");
			positive(maxStartupNanos, "maxStartupNanos");
			positive(maxCallbackNanos, "maxCallbackNanos");
			positive(maxFrameNanos, "maxFrameNanos");
			positive(maxCallDepth, "maxCallDepth");
			positive(maxValueStack, "maxValueStack");
			positive(maxCallbacksPerFrame, "maxCallbacksPerFrame");
		}
	}

	public record RuntimeLimits(
			long maxHeapBytes,
			int maxTimers,
			int maxPendingCallbacks,
			int maxListeners,
			int maxDomNodes,
			int maxDomDepth
	) {
		public RuntimeLimits {
			positive(maxHeapBytes, "maxHeapBytes");
			positive(maxTimers, "maxTimers");
			positive(maxPendingCallbacks, "maxPendingCallbacks");
			positive(maxListeners, "maxListeners");
			positive(maxDomNodes, "maxDomNodes");
			positive(maxDomDepth, "maxDomDepth");
		}
	}

	public record CollectionLimits(
			int maxArrayLength,
			int maxObjectProperties,
			int maxStringCharacters
	) {
		public CollectionLimits {
			positive(maxArrayLength, "maxArrayLength");
			positive(maxObjectProperties, "maxObjectProperties");
			positive(maxStringCharacters, "maxStringCharacters");
		}
	}

	/**
	 * Takes a long so int components widen without loss. Zero and negatives throw
	 * IllegalArgumentException naming the component.
	 */
	private static void positive(long value, String name) {
		if (value <= 0L) throw new IllegalArgumentException(name + " must be positive");
	}
}
