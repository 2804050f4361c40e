/*
 * Turns world pulse events into one shared looping rumble sound whose volume follows the loudest
 * pulse still inside its time window. observe drops repeated event ids seen within 240000 of
 * class_156.method_658 time, keeping at most 256 ids, and ignores pulses while method_1493 is
 * true. A new pulse joins the live Rumble or starts a new one. On each tick, Rumble drops expired
 * pulses, weights the rest by distance attenuation, intensity and envelope, and sets its volume to
 * 0.7 times the maximum. A disconnect, a world change or a missing player clears all state.
 */
package fr.renrenix.rp.client.sound;

import fr.renrenix.rp.client.magic.visual.EtherShakePulse;
import fr.renrenix.rp.network.EtherWorldPulsePayload;
import fr.renrenix.rp.sound.EtherRumbleSounds;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_638;

/** Plays a single rumble sound whose volume follows the strongest active world pulse. */
public final class EtherWorldRumble {
	/**
	 * Event id to first-seen time, in insertion order so the oldest entry is evicted first.
	 */
	private static final LinkedHashMap<UUID, Long> SEEN = new LinkedHashMap<>();
	private static Rumble active;
	private static class_638 observedWorld;

	private EtherWorldRumble() {
	}

	public static void register() {
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Also clears when the player is null; observedWorld then records the current,
			// possibly null, world.
			if (client.field_1687 != observedWorld || client.field_1724 == null) {
				clear(client);
				observedWorld = client.field_1687;
			}
			// A finished rumble is released so the next observe creates a new one.
			if (active != null && (active.method_4793() || client.method_1493())) {
				active.finish();
				client.method_1483().method_4870(active);
				active = null;
			}
		});
	}

	public static void observe(EtherWorldPulsePayload event) {
		observe(event, 15_000L);
	}

	public static void observe(EtherWorldPulsePayload event, long duration) {
		class_310 client = class_310.method_1551();
		// Durations outside 1..120000 are rejected, the same range that envelope accepts.
		if (event == null || duration < 1L
				|| duration > 120_000L
				|| client.field_1687 == null || client.field_1724 == null) {
			return;
		}
		if (observedWorld != client.field_1687) {
			clear(client);
			observedWorld = client.field_1687;
		}
		long now = class_156.method_658();
		// Entries dated in the future or at least 240000 old are pruned, so a clock that moved
		// backwards cannot keep an id blocked.
		SEEN.entrySet().removeIf(entry -> now < entry.getValue()
				|| now - entry.getValue() >= 240_000L);
		// The id is recorded before the method_1493 check, so a pulse ignored there is not
		// replayed later.
		if (SEEN.putIfAbsent(event.eventId(), now) != null) {
			return;
		}
		while (SEEN.size() > 256) {
			SEEN.remove(SEEN.keySet().iterator().next());
		}
		if (client.method_1493()) {
			return;
		}
		// A running rumble absorbs the pulse, so overlapping pulses share a single sound.
		if (active != null && !active.method_4793()) {
			active.add(event, now, duration);
		} else {
			active = new Rumble(event, client, now, duration);
			client.method_1483().method_4873(active);
		}
	}

	private static void clear(class_310 client) {
		if (active != null) {
			active.finish();
			client.method_1483().method_4870(active);
		}
		active = null;
		observedWorld = null;
		SEEN.clear();
	}

	static double envelope(long elapsed) {
		return envelope(elapsed, 15_000L);
	}

	/**
	 * Ramps up over 550, then fades over the last min(2200, 20% of duration); e.g. duration 15000
	 * and elapsed 14000 give 1 × 1000/2200 ≈ 0.45.
	 */
	static double envelope(long elapsed, long duration) {
		if (duration < 1L || duration > 120_000L
				|| elapsed <= 0L || elapsed >= duration) {
			return 0.0;
		}
		return Math.min(1.0, elapsed / 550.0)
				* Math.min(1.0, (duration - elapsed)
						/ Math.min(2_200.0, duration * 0.20));
	}

	private record Timed(EtherWorldPulsePayload event, long started, long duration) {
	}

	private static final class Rumble extends class_1102 implements class_1117 {
		private EtherWorldPulsePayload event;
		private final class_310 client;
		private final class_638 world;
		private final long started;
		/**
		 * Pulses by event id with their own start and duration; the first arrival of an id wins.
		 */
		private final LinkedHashMap<UUID, Timed> casts = new LinkedHashMap<>();
		private boolean done;

		Rumble(EtherWorldPulsePayload event, class_310 client, long now, long duration) {
			super(EtherRumbleSounds.ID, class_3419.field_15248, class_1113.method_43221());
			this.event = event;
			this.client = client;
			world = client.field_1687;
			started = now;
			field_18936 = true;
			field_5440 = class_1113.class_1114.field_5478;
			field_5446 = true;
			field_5451 = 0;
			field_5441 = 1.0F;
			// The volume starts at 0 and is set from the pulses on each tick.
			field_5442 = 0.0F;
			add(event, now, duration);
		}

		void add(EtherWorldPulsePayload next, long now, long duration) {
			casts.putIfAbsent(next.eventId(), new Timed(next, now, duration));
			while (casts.size() > 256) {
				casts.remove(casts.keySet().iterator().next());
			}
		}

		@Override
		public void method_16896() {
			long now = class_156.method_658();
			// Once finished, or after a world change or with no player, the rumble stays silent.
			if (done || client.field_1687 != world || client.field_1724 == null) {
				finish();
				return;
			}
			casts.values().removeIf(cast -> now < cast.started
					|| now - cast.started >= cast.duration);
			if (casts.isEmpty()) {
				finish();
				return;
			}
			// The loudest pulse wins rather than a sum, and event follows it; e.g. gains 0.5 and
			// 0.8 at full envelope give 0.7 × 0.8 = 0.56.
			double strongest = 0.0;
			for (Timed cast : casts.values()) {
				double value = gain(cast.event, client)
						* envelope(now - cast.started, cast.duration);
				if (value > strongest) {
					strongest = value;
					event = cast.event;
				}
			}
			field_5442 = (float) (0.7 * strongest);
		}

		private static double gain(EtherWorldPulsePayload event, class_310 client) {
			// Distance is measured only in the pulse's own dimension; elsewhere it is 0 and
			// attenuation receives same = false.
			boolean same = client.field_1687 != null
					&& client.field_1687.method_27983().method_29177().equals(event.dimension());
			double distance = same && client.field_1724 != null
					? client.field_1724.method_19538().method_1022(event.source())
					: 0.0;
			return EtherShakePulse.worldAttenuation(distance, same) * event.intensity();
		}

		void finish() {
			done = true;
			field_5442 = 0.0F;
			casts.clear();
		}

		@Override
		public boolean method_4785() {
			return true;
		}

		@Override
		public boolean method_4793() {
			long now = class_156.method_658();
			// Reports finished once no pulse is inside its window, even before method_16896 prunes
			// them.
			return done || casts.values().stream().noneMatch(cast ->
					now >= cast.started && now - cast.started < cast.duration);
		}
	}
}
