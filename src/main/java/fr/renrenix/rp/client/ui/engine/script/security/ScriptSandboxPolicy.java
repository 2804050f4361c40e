/*
 * Decides which global names a plugin script may see. A name is either unconditional or gated on
 * one Capability, and a gated name is visible only when that capability is also granted. The
 * Builder collects names and grants in insertion-ordered collections. The private constructor
 * copies them into unmodifiable collections, so later builder calls do not change a built policy.
 * `minimal` and `uiDefaults` both start from the same list of language globals, and
 * `builder(source)` copies an existing policy so it can be extended.
 */
package fr.renrenix.rp.client.ui.engine.script.security;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Deny-by-default description of the globals and services visible to plugin
 * scripts.
 */
public final class ScriptSandboxPolicy {
	/**
	 * Accepts 1 to 64 ASCII identifier characters whose first character is not a digit. For
	 * example, "$x" passes while "2d" and "my-name" fail.
	 */
	private static final Pattern GLOBAL_NAME = Pattern.compile(
			"[A-Za-z_$][A-Za-z0-9_$]{0,63}");
	/**
	 * Used whenever the builder's seed is never set.
	 */
	private static final long DEFAULT_RANDOM_SEED = 4707198747791802702L;

	private final Set<String> unconditionalGlobals;
	private final Map<String, Capability> gatedGlobals;
	private final Set<Capability> capabilities;
	private final long deterministicRandomSeed;

	private ScriptSandboxPolicy(Builder builder) {
		// Copying into new collections snapshots the builder, so one Builder can produce several
		// independent policies.
		this.unconditionalGlobals = Collections.unmodifiableSet(
				new LinkedHashSet<>(builder.unconditionalGlobals));
		this.gatedGlobals = Collections.unmodifiableMap(
				new LinkedHashMap<>(builder.gatedGlobals));
		// With no grants, this takes the explicit empty branch; otherwise the granted capabilities
		// are copied.
		this.capabilities = Collections.unmodifiableSet(
				builder.capabilities.isEmpty() ?
						EnumSet.noneOf(Capability.class) :
						EnumSet.copyOf(builder.capabilities));
		this.deterministicRandomSeed = builder.deterministicRandomSeed;
	}

	/** Pure JavaScript values and language constructors only. */
	public static ScriptSandboxPolicy minimal() {
		// No capability is granted, so only the unconditional language globals are visible.
		return minimalBuilder().build();
	}

	/** Minimal globals plus DOM, events, timers, animation frames, console and modules. */
	public static ScriptSandboxPolicy uiDefaults() {
		// Grants six capabilities and leaves the three BRIDGE_* ones ungranted. Dropping a grant
		// such as DOM would hide "document" and "window" while leaving them registered.
		return minimalBuilder()
				.allowCapability(Capability.DOM)
				.allowCapability(Capability.EVENTS)
				.allowCapability(Capability.TIMERS)
				.allowCapability(Capability.ANIMATION_FRAME)
				.allowCapability(Capability.CONSOLE)
				.allowCapability(Capability.MODULES)
				.allowGlobal("document", Capability.DOM)
				.allowGlobal("window", Capability.DOM)
				.allowGlobal("Event", Capability.EVENTS)
				.allowGlobal("CustomEvent", Capability.EVENTS)
				.allowGlobal("setTimeout", Capability.TIMERS)
				.allowGlobal("clearTimeout", Capability.TIMERS)
				.allowGlobal("setInterval", Capability.TIMERS)
				.allowGlobal("clearInterval", Capability.TIMERS)
				.allowGlobal("requestAnimationFrame",
						Capability.ANIMATION_FRAME)
				.allowGlobal("cancelAnimationFrame",
						Capability.ANIMATION_FRAME)
				.allowGlobal("console", Capability.CONSOLE)
				.allowGlobal("require", Capability.MODULES)
				.build();
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Copies the globals, gates, grants and seed of `source`.
	 */
	public static Builder builder(ScriptSandboxPolicy source) {
		return new Builder(Objects.requireNonNull(source, "source"));
	}

	public boolean allowsGlobal(String name) {
		// A null name becomes an empty string, which is never registered because every registered
		// name passes the pattern. For example, "console" is true under `uiDefaults` because
		// CONSOLE is granted, and false under `minimal` because no gated names exist there.
		String safeName = Objects.requireNonNullElse(name, "");
		if (unconditionalGlobals.contains(safeName)) return true;
		Capability required = gatedGlobals.get(safeName);
		return required != null && capabilities.contains(required);
	}

	/**
	 * Unlike `allowsGlobal`, a null argument throws.
	 */
	public boolean allows(Capability capability) {
		return capabilities.contains(Objects.requireNonNull(
				capability, "capability"));
	}

	/**
	 * Builds a fresh set on each call. It lists unconditional names first, then granted gated
	 * names, each in registration order.
	 */
	public Set<String> visibleGlobals() {
		LinkedHashSet<String> result =
				new LinkedHashSet<>(unconditionalGlobals);
		gatedGlobals.forEach((name, capability) -> {
			if (capabilities.contains(capability)) result.add(name);
		});
		return Collections.unmodifiableSet(result);
	}

	public Set<Capability> capabilities() {
		return capabilities;
	}

	public long deterministicRandomSeed() {
		return deterministicRandomSeed;
	}

	/**
	 * EnumSet iteration follows declaration order, so that order is the order of `capabilities()`.
	 */
	public enum Capability {
		DOM,
		EVENTS,
		TIMERS,
		ANIMATION_FRAME,
		CONSOLE,
		MODULES,
		BRIDGE_READ,
		BRIDGE_WRITE,
		BRIDGE_ACTIONS
	}

	public static final class Builder {
		private final Set<String> unconditionalGlobals = new LinkedHashSet<>();
		private final Map<String, Capability> gatedGlobals =
				new LinkedHashMap<>();
		private final EnumSet<Capability> capabilities =
				EnumSet.noneOf(Capability.class);
		private long deterministicRandomSeed = DEFAULT_RANDOM_SEED;

		private Builder() {}

		private Builder(ScriptSandboxPolicy source) {
			unconditionalGlobals.addAll(source.unconditionalGlobals);
			gatedGlobals.putAll(source.gatedGlobals);
			capabilities.addAll(source.capabilities);
			deterministicRandomSeed = source.deterministicRandomSeed;
		}

		/**
		 * An unconditional name overrides any earlier gate on the same name.
		 */
		public Builder allowGlobal(String name) {
			String safeName = requireGlobalName(name);
			unconditionalGlobals.add(safeName);
			gatedGlobals.remove(safeName);
			return this;
		}

		public Builder allowGlobal(String name, Capability requiredCapability) {
			String safeName = requireGlobalName(name);
			Capability safeCapability = Objects.requireNonNull(
					requiredCapability, "requiredCapability");
			// A name that is already unconditional stays unconditional. Otherwise the last call
			// wins: `allowGlobal("x", DOM)` followed by `allowGlobal("x", TIMERS)` leaves "x"
			// gated on TIMERS.
			if (!unconditionalGlobals.contains(safeName))
				gatedGlobals.put(safeName, safeCapability);
			return this;
		}

		public Builder allowCapability(Capability capability) {
			capabilities.add(Objects.requireNonNull(capability, "capability"));
			return this;
		}

		public Builder deterministicRandomSeed(long seed) {
			this.deterministicRandomSeed = seed;
			return this;
		}

		public ScriptSandboxPolicy build() {
			return new ScriptSandboxPolicy(this);
		}
	}

	/**
	 * Sixteen unconditional language names, with no capability granted.
	 */
	private static Builder minimalBuilder() {
		return builder()
				.allowGlobal("undefined")
				.allowGlobal("NaN")
				.allowGlobal("Infinity")
				.allowGlobal("globalThis")
				.allowGlobal("Math")
				.allowGlobal("JSON")
				.allowGlobal("Object")
				.allowGlobal("Array")
				.allowGlobal("String")
				.allowGlobal("Number")
				.allowGlobal("Boolean")
				.allowGlobal("Error")
				.allowGlobal("TypeError")
				.allowGlobal("RangeError")
				.allowGlobal("ReferenceError")
				.allowGlobal("SyntaxError");
	}

	/**
	 * A null name throws NullPointerException, and a name that fails the pattern throws
	 * IllegalArgumentException quoting it.
	 */
	private static String requireGlobalName(String name) {
		String safeName = Objects.requireNonNull(name, "name");
		if (!GLOBAL_NAME.matcher(safeName).matches())
			throw new IllegalArgumentException(
					"Invalid JavaScript global name: " + safeName);
		return safeName;
	}
}
