/*
 * Keeps client-side lists of Paladin ultimate casts and beams built from server packets, which the
 * renderer reads through states and beams. Packets are checked on the network thread and applied
 * on the client thread. A tick handler expires entries, and both lists are cleared on disconnect
 * or whenever the client world changes.
 */
package fr.renrenix.rp.client.magic.paladin;

import fr.renrenix.rp.magic.visual.paladin.PaladinUltimatePayload;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_638;

/** Tracks received Paladin ultimate casts and beams and expires them over time. */
public final class PaladinUltimateClient {
	private static final Map<UUID, State> STATES = new LinkedHashMap<>();
	private static final ArrayDeque<Beam> BEAMS = new ArrayDeque<>();
	private static class_638 observedWorld;
	private static boolean registered;

	private PaladinUltimateClient() {
	}

	static Collection<State> states() {
		return STATES.values();
	}

	static Collection<Beam> beams() {
		return BEAMS;
	}

	public static void register() {
		// Registration runs only once, so repeated calls add no duplicate handlers or receivers.
		if (registered) return;
		registered = true;
		PaladinUltimateRenderer.register();
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.field_1687 != observedWorld) {
				clear();
				observedWorld = client.field_1687;
			}
			if (client.field_1687 == null) return;
			long now = client.field_1687.method_8510();
			STATES.values().removeIf(state -> {
				double age = state.age(now, 0.0F);
				// A negative age means the world clock is behind the receipt time. Otherwise a
				// cast is kept until 12 ticks past its duration.
				return age < 0.0D || age > state.payload.durationTicks() + 12;
			});
			// Beams last at most 12 ticks after receipt.
			BEAMS.removeIf(beam -> now < beam.receivedAt || now - beam.receivedAt > 12);
		});
		ClientPlayNetworking.registerGlobalReceiver(PaladinUltimatePayload.CHANNEL, (client, handler, buffer, sender) -> {
			final PaladinUltimatePayload payload;
			try {
				// Reject oversized, malformed or trailing-data packets before queuing work on the client thread.
				if (buffer.readableBytes() > 160) return;
				payload = PaladinUltimatePayload.read(buffer);
				if (buffer.isReadable()) return;
			} catch (RuntimeException malformed) {
				return;
			}
			// The world is captured on the network thread so the queued task can detect a world
			// switch in between.
			class_638 packetWorld = client.field_1687;
			client.execute(() -> {
				// Drop packets received for a previous connection or world.
				if (client.method_1562() != handler || client.field_1687 == null || client.field_1687 != packetWorld) return;
				if (observedWorld != client.field_1687) {
					clear();
					observedWorld = client.field_1687;
				}
				long now = client.field_1687.method_8510();
				// Event 2 ends a cast, removing its state and every beam with the same cast id.
				// Event 1 adds a beam and drops the oldest once there are more than 48.
				if (payload.event() == 2) {
					STATES.remove(payload.castId());
					BEAMS.removeIf(beam -> beam.payload.castId().equals(payload.castId()));
				} else if (payload.event() == 1) {
					BEAMS.addLast(new Beam(payload, now));
					while (BEAMS.size() > 48) BEAMS.removeFirst();
				} else {
					// Other events start or refresh a cast. The map keeps insertion order, so past
					// 16 entries the earliest inserted cast is evicted, and re-putting an existing
					// id keeps its original position.
					STATES.put(payload.castId(), new State(payload, now));
					while (STATES.size() > 16) STATES.remove(STATES.keySet().iterator().next());
				}
			});
		});
	}

	private static void clear() {
		STATES.clear();
		BEAMS.clear();
		observedWorld = null;
	}

	record State(PaladinUltimatePayload payload, long receivedAt) {
		/**
		 * For example, packet elapsed 5, received at tick 100, now 110 and delta 0.5 give an age
		 * of 15.5.
		 */
		double age(long now, float delta) {
			// Elapsed ticks reported by the packet plus the local ticks since it was received.
			return payload.elapsedTicks() + now - receivedAt + delta;
		}
	}

	record Beam(PaladinUltimatePayload payload, long receivedAt) {
	}
}
