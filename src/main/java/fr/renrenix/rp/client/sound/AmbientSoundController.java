/*
 * Keeps one fading sound per channel matching the layers most recently passed to apply. apply
 * drops layers whose sound id does not parse. It fades out active sounds whose channel is gone or
 * whose sound changed, and starts or retargets the rest. A different zone of higher priority
 * shortens the outgoing fade to at most 8 ticks. Fading sounds go to a list of at most eight,
 * which tick prunes as they finish. Every 40 ticks, tick also restarts desired layers whose sound
 * finished or, after its grace period, fails the method_4877 check.
 */
package fr.renrenix.rp.client.sound;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * Crossfades ambient sound layers, keeping at most one sound per channel.
 */
public final class AmbientSoundController {
	/**
	 * One ambient layer; channel is the map key, so a later layer with the same channel replaces
	 * an earlier one.
	 */
	public record Layer(String channel, String sound, float volume) {
	}

	private static final int MAX_FADING_SOUNDS = 8;
	private static final Map<String, FadingAmbientSound> ACTIVE = new LinkedHashMap<>();
	/**
	 * Layers from the last apply, rechecked by the periodic restart pass in tick.
	 */
	private static final Map<String, Layer> DESIRED = new LinkedHashMap<>();
	private static final List<FadingAmbientSound> FADING_OUT = new ArrayList<>();
	private static int activeZoneId;
	/**
	 * Together with activeZoneId 0, marks that no zone is active, so the first apply after clear
	 * never counts as a takeover.
	 */
	private static int activePriority = Integer.MIN_VALUE;
	private static int activeFadeTicks = 20;
	private static int healthCheckTicks;

	private AmbientSoundController() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(AmbientSoundController::tick);
	}

	public static void apply(class_310 client, int zoneId, int priority,
			int fadeTicks, List<Layer> layers) {
		// Without a player, a world or the method_1562 object, everything is stopped and the
		// layers are ignored.
		if (client == null || client.field_1724 == null || client.field_1687 == null
				|| client.method_1562() == null) {
			if (client != null) {
				clear(client);
			}
			return;
		}

		Map<String, Layer> desired = new LinkedHashMap<>();
		for (Layer layer : layers) {
			if (layer == null || class_2960.method_12829(layer.sound()) == null) {
				continue;
			}
			desired.put(layer.channel(), layer);
		}

		DESIRED.clear();
		DESIRED.putAll(desired);
		// Floored at 1 tick; the periodic restart reuses this length, capped at 20.
		activeFadeTicks = Math.max(1, fadeTicks);
		// Example: zone 3 at priority 5 replaced by zone 7 at priority 9 with fadeTicks 40 fades
		// the old layers over 8 ticks while new ones fade in over 40.
		boolean higherPriorityTakeover = activeZoneId != 0
				&& zoneId != activeZoneId && priority > activePriority;
		int outgoingFadeTicks = higherPriorityTakeover
				? Math.min(8, fadeTicks)
				: fadeTicks;
		// Keys are copied so entries can be removed from ACTIVE during the loop.
		List<String> previousChannels = new ArrayList<>(ACTIVE.keySet());
		for (String channel : previousChannels) {
			FadingAmbientSound current = ACTIVE.get(channel);
			Layer next = desired.get(channel);
			// A channel whose sound id changed is faded out even though a layer for it remains;
			// the next loop then starts the new sound.
			if (next == null || !current.eventId().toString().equals(next.sound())) {
				ACTIVE.remove(channel);
				fadeOut(current, outgoingFadeTicks);
			}
		}

		for (Layer layer : desired.values()) {
			FadingAmbientSound current = ACTIVE.get(layer.channel());
			// Restart when absent, finished, or past its grace period yet failing the method_4877
			// check; otherwise only the volume is retargeted and the same sound keeps playing.
			if (current == null || current.method_4793()
					|| current.canCheckPlaybackHealth()
							&& !client.method_1483().method_4877(current)) {
				if (current != null) {
					client.method_1483().method_4870(current);
					ACTIVE.remove(layer.channel());
				}
				start(client, layer, fadeTicks);
				continue;
			}
			current.fadeTo(layer.volume(), fadeTicks, false);
		}
		activeZoneId = zoneId;
		activePriority = priority;
	}

	public static void clear(class_310 client) {
		for (FadingAmbientSound sound : ACTIVE.values()) {
			client.method_1483().method_4870(sound);
		}
		for (FadingAmbientSound sound : FADING_OUT) {
			client.method_1483().method_4870(sound);
		}
		ACTIVE.clear();
		DESIRED.clear();
		FADING_OUT.clear();
		activeZoneId = 0;
		activePriority = Integer.MIN_VALUE;
		healthCheckTicks = 0;
	}

	private static void tick(class_310 client) {
		// Runs backwards so removing by index skips nothing; finished fade-outs are pruned even
		// when the world is gone.
		for (int index = FADING_OUT.size() - 1; index >= 0; index--) {
			FadingAmbientSound sound = FADING_OUT.get(index);
			if (sound.method_4793()) {
				client.method_1483().method_4870(sound);
				FADING_OUT.remove(index);
			}
		}
		if (client.field_1724 == null || client.field_1687 == null) {
			if (!ACTIVE.isEmpty() || !FADING_OUT.isEmpty()) {
				clear(client);
			}
			return;
		}

		// Periodically restart desired layers whose sound is no longer playing.
		if (++healthCheckTicks >= 40) {
			healthCheckTicks = 0;
			for (Layer layer : List.copyOf(DESIRED.values())) {
				FadingAmbientSound sound = ACTIVE.get(layer.channel());
				if (sound == null || sound.method_4793()
						|| sound.canCheckPlaybackHealth()
								&& !client.method_1483().method_4877(sound)) {
					if (sound != null) {
						client.method_1483().method_4870(sound);
						ACTIVE.remove(layer.channel());
					}
					start(client, layer, Math.min(20, activeFadeTicks));
				}
			}
		}
	}

	private static void start(class_310 client, Layer layer, int fadeTicks) {
		class_2960 soundId = class_2960.method_12829(layer.sound());
		if (soundId == null) {
			return;
		}
		FadingAmbientSound sound = new FadingAmbientSound(soundId, categoryFor(layer.channel()));
		sound.fadeTo(layer.volume(), fadeTicks, false);
		ACTIVE.put(layer.channel(), sound);
		client.method_1483().method_4873(sound);
	}

	private static void fadeOut(FadingAmbientSound sound, int fadeTicks) {
		if (FADING_OUT.contains(sound)) {
			return;
		}
		// At eight fading sounds, the oldest is stopped at once to make room.
		if (FADING_OUT.size() >= MAX_FADING_SOUNDS) {
			FadingAmbientSound oldest = FADING_OUT.remove(0);
			class_310.method_1551().method_1483().method_4870(oldest);
		}
		// With stopWhenSilent set, the sound marks itself done on reaching zero, and the next tick
		// prunes it.
		sound.fadeTo(0.0F, fadeTicks, true);
		FADING_OUT.add(sound);
	}

	private static class_3419 categoryFor(String channel) {
		return class_3419.field_15256;
	}
}
