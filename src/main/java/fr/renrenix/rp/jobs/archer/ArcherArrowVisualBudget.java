/*
 * Per-owner rate limiter for arrow visuals and sounds, keyed by UUID and counted per game tick.
 * Each owner gets one Window holding the tick it last counted, its flight and impact counts, and
 * its last sound tick. Up to 512 owners are tracked; once that many windows exist, a new owner is
 * refused everything until remove or clear frees a slot.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ArcherArrowVisualBudget {
	public static final int MAX_OBSERVERS = 512;
	public static final int FLIGHTS_PER_TICK = 32;
	public static final int IMPACTS_PER_TICK = 16;
	public static final int SOUND_INTERVAL_TICKS = 2;

	private static final class Window {
		long tick = Long.MIN_VALUE;
		long lastSound = Long.MIN_VALUE;
		int flights;
		int impacts;
	}

	private final Map<UUID, Window> windows = new HashMap<>();

	public boolean admit(UUID owner, long tick, boolean special) {
		Window window = window(owner);
		if (window == null || tick < 0L) {
			return false;
		}
		// A tick that differs from the stored one, even an earlier tick, resets both counters.
		if (window.tick != tick) {
			window.tick = tick;
			window.flights = 0;
			window.impacts = 0;
		}
		// special calls draw on the impact allowance of 16 per tick; other calls draw on the
		// flight allowance of 32.
		if (special) {
			if (window.impacts >= IMPACTS_PER_TICK) {
				return false;
			}
			window.impacts++;
		} else {
			if (window.flights >= FLIGHTS_PER_TICK) {
				return false;
			}
			window.flights++;
		}
		return true;
	}

	public boolean admitSound(UUID owner, long tick) {
		Window window = window(owner);
		if (window == null || tick < 0L) {
			return false;
		}
		// If the last sound was at tick 10, a sound at tick 11 is refused and one at 12 is
		// admitted. A tick earlier than the last one is admitted and moves the stamp back.
		if (window.lastSound != Long.MIN_VALUE && tick >= window.lastSound
				&& tick - window.lastSound < SOUND_INTERVAL_TICKS) {
			return false;
		}
		window.lastSound = tick;
		return true;
	}

	private Window window(UUID owner) {
		if (owner == null) {
			return null;
		}
		Window existing = windows.get(owner);
		// Once full, a lookup for an unknown owner returns null, which both admit methods treat as
		// a refusal.
		if (existing != null || windows.size() >= MAX_OBSERVERS) {
			return existing;
		}
		Window created = new Window();
		windows.put(owner, created);
		return created;
	}

	public void remove(UUID owner) {
		windows.remove(owner);
	}

	public void clear() {
		windows.clear();
	}
}
