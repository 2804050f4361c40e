/*
 * Samples the space around the camera with eighteen fixed-length rays and turns the hit distances
 * into a reverb multiplier between 0.01 and 1.0. The tick callback is registered only when the
 * sound_physics_remastered mod is loaded. tick works at most every four ticks, and measures again
 * only after a world change, a move of at least 0.25, or twenty ticks without either. measureRoom
 * fills a shared distance array through rayDistance, scores volume, height and widest span with
 * smoothstep, then caps the result for unroofed, open, small or corridor-like spaces. The value
 * sits in a volatile field read through reverbMultiplier().
 */
package fr.renrenix.rp.client.sound;

import fr.renrenix.rp.RenrenixRpMod;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

/** Estimates the size of the space around the camera to scale Sound Physics Remastered reverb. */
public final class AcousticRoomController {
	private static final String SOUND_PHYSICS_MOD_ID = "sound_physics_remastered";
	/**
	 * Rays stop at 32; a probe that hits nothing reports exactly this value, and the 0.01 margin
	 * used in measureRoom separates such misses from real hits.
	 */
	private static final double MAX_RAY_DISTANCE = 32.0;
	private static final int UPDATE_INTERVAL_TICKS = 4;
	private static final int STATIONARY_REFRESH_INTERVAL_TICKS = 20;
	/**
	 * Kept squared so it can be compared with a squared distance without a square root; 0.25
	 * squared is 0.0625.
	 */
	private static final double RESAMPLE_DISTANCE_SQUARED = 0.25 * 0.25;

	// Six axis-aligned probes first (their indices are used for widths and height),
	// followed by diagonal probes.
	private static final class_243[] SAMPLE_DIRECTIONS = {
			new class_243(1.0, 0.0, 0.0),
			new class_243(-1.0, 0.0, 0.0),
			new class_243(0.0, 0.0, 1.0),
			new class_243(0.0, 0.0, -1.0),
			new class_243(0.0, 1.0, 0.0),
			new class_243(0.0, -1.0, 0.0),
			normalized(1.0, 0.0, 1.0), normalized(1.0, 0.0, -1.0),
			normalized(-1.0, 0.0, 1.0), normalized(-1.0, 0.0, -1.0),
			normalized(1.0, 1.0, 0.0), normalized(-1.0, 1.0, 0.0),
			normalized(0.0, 1.0, 1.0), normalized(0.0, 1.0, -1.0),
			// Horizontal probes tilted slightly downwards.
			normalized(1.0, -0.55, 0.0), normalized(-1.0, -0.55, 0.0),
			normalized(0.0, -0.55, 1.0), normalized(0.0, -0.55, -1.0)
	};
	/**
	 * Scratch buffer overwritten on every measureRoom call instead of allocating; as shared static
	 * state, measureRoom must not run concurrently.
	 */
	private static final double[] SAMPLE_DISTANCES = new double[SAMPLE_DIRECTIONS.length];

	/**
	 * Volatile so a read from another thread sees the latest written value.
	 */
	private static volatile float reverbMultiplier = 1.0F;
	/**
	 * Ticks since the last measurement; reset to 0 whenever a measurement is taken or no world is
	 * loaded.
	 */
	private static int ticks;
	private static class_638 measuredWorld;
	private static class_243 lastSampleOrigin;

	private AcousticRoomController() {
	}

	public static void register() {
		// Without the mod nothing is registered, so reverbMultiplier stays at its initial 1.0.
		if (!FabricLoader.getInstance().isModLoaded(SOUND_PHYSICS_MOD_ID)) {
			return;
		}
		RenrenixRpMod.LOGGER.info("Compatibilité acoustique Sound Physics Remastered activée.");
		ClientTickEvents.END_CLIENT_TICK.register(AcousticRoomController::tick);
	}

	/**
	 * Returns the current reverb multiplier, 1.0 when no world is loaded.
	 */
	public static float reverbMultiplier() {
		return reverbMultiplier;
	}

	private static void tick(class_310 client) {
		// With no player or world, all state is reset so the next world is measured from scratch
		// and snaps rather than smoothing.
		if (client.field_1724 == null || client.field_1687 == null) {
			reverbMultiplier = 1.0F;
			measuredWorld = null;
			lastSampleOrigin = null;
			ticks = 0;
			return;
		}

		// Pre-increment: with an interval of 4, the first three ticks after a reset return early
		// and the fourth may measure.
		if (++ticks < UPDATE_INTERVAL_TICKS) {
			return;
		}

		class_243 origin = client.field_1773.method_19418().method_19326();
		boolean worldChanged = measuredWorld != client.field_1687;
		boolean movedEnough = lastSampleOrigin == null
				|| origin.method_1025(lastSampleOrigin) >= RESAMPLE_DISTANCE_SQUARED;
		// The rays are skipped unless the world changed, the camera moved at least 0.25, or ticks
		// reached 20; otherwise ticks keeps counting toward 20.
		if (!worldChanged && !movedEnough && ticks < STATIONARY_REFRESH_INTERVAL_TICKS) {
			return;
		}

		ticks = 0;
		float measured = measureRoom(client, origin);
		lastSampleOrigin = origin;
		// A new world takes the measurement directly so the old world's reverb does not carry
		// over; otherwise each sample closes 55% of the gap, e.g. 0.2 toward 1.0 gives 0.2 + 0.8 ×
		// 0.55 = 0.64.
		if (worldChanged) {
			measuredWorld = client.field_1687;
			reverbMultiplier = measured;
		} else {
			// Smooth the transition instead of snapping to the new measurement.
			reverbMultiplier += (measured - reverbMultiplier) * 0.55F;
		}
	}

	private static float measureRoom(class_310 client, class_243 origin) {
		double[] distances = SAMPLE_DISTANCES;
		int hitCount = 0;
		for (int i = 0; i < SAMPLE_DIRECTIONS.length; i++) {
			distances[i] = rayDistance(client, origin, SAMPLE_DIRECTIONS[i]);
			// A probe counts as a hit only if it stopped short of the full 32.
			if (distances[i] < MAX_RAY_DISTANCE - 0.01) {
				hitCount++;
			}
		}

		// Opposite axis probes add up to spans: indices 0 and 1 give the X width, 2 and 3 the Z
		// width, 4 and 5 the height.
		double widthX = distances[0] + distances[1];
		double widthZ = distances[2] + distances[3];
		double height = distances[4] + distances[5];
		// Each span is floored at 1 so a zero-length probe cannot zero the volume; e.g. 10 × 12 ×
		// 5 gives 600.
		double volume = Math.max(1.0, widthX) * Math.max(1.0, widthZ) * Math.max(1.0, height);
		double widestSpan = Math.max(widthX, widthZ);
		double enclosure = hitCount / (double) SAMPLE_DIRECTIONS.length;

		// Example: volume 600 gives t = 100/5500 ≈ 0.018 and a score near 0.001, while volumes of
		// 6000 or more score 1.
		double volumeScore = smoothstep(500.0, 6_000.0, volume);
		double heightScore = smoothstep(5.5, 18.0, height);
		double spanScore = smoothstep(10.0, 34.0, widestSpan);
		double sizeScore = volumeScore * 0.55 + heightScore * 0.30 + spanScore * 0.15;
		// The weights sum to 1, so the multiplier runs from 0.012 at sizeScore 0 to 1.0 at
		// sizeScore 1.
		double multiplier = 0.012 + sizeScore * 0.988;

		// Spaces without a ceiling or without enclosing walls stay nearly dry.
		boolean hasCeiling = distances[4] < MAX_RAY_DISTANCE - 0.01;
		int horizontalWalls = 0;
		for (int i = 0; i < 4; i++) {
			if (distances[i] < MAX_RAY_DISTANCE - 0.01) {
				horizontalWalls++;
			}
		}
		if (!hasCeiling) {
			multiplier = Math.min(multiplier, 0.16);
		}
		// With 18 probes, an enclosure under 0.34 means 6 or fewer hits and caps at 0.1; 7 to 9
		// hits scale by 0.58, and 10 or more leave the value unscaled.
		if (horizontalWalls < 2 || enclosure < 0.34) {
			multiplier = Math.min(multiplier, 0.1);
		} else if (enclosure < 0.55) {
			multiplier *= 0.58;
		}

		// Final safety net: small or narrow spaces must not respond like a cave.
		int closeBoundaries = 0;
		// Counts probes, diagonals included, whose boundary lies within 8.5; misses report 32 and
		// never count.
		for (double distance : distances) {
			if (distance <= 8.5) {
				closeBoundaries++;
			}
		}
		double narrowSpan = Math.min(widthX, widthZ);
		// The checks run in order and only the first match applies; e.g. widths 10 and 12 with
		// height 5 give volume 600 and take the small-room cap of 0.012.
		if (volume <= 900.0 && height <= 6.5 && widestSpan <= 18.0) {
			// Small rooms.
			multiplier = Math.min(multiplier, 0.012);
		} else if (height <= 6.5 && narrowSpan <= 10.0 && closeBoundaries >= 8) {
			// Corridors: boundaries close to most probes.
			multiplier = Math.min(multiplier, 0.018);
		} else if (volume <= 1_800.0 && height <= 8.0) {
			multiplier = Math.min(multiplier, 0.06);
		}
		return (float) clamp(multiplier, 0.01, 1.0);
	}

	private static double rayDistance(class_310 client, class_243 origin, class_243 direction) {
		class_243 end = origin.method_1019(direction.method_1021(MAX_RAY_DISTANCE));
		class_3959 context = new class_3959(
				origin,
				end,
				class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348,
				client.field_1724);
		class_3965 hit = client.field_1687.method_17742(context);
		// A miss reports the full length; a hit reports its distance from the origin, capped at
		// the maximum.
		return hit.method_17783() == class_239.class_240.field_1333 ? MAX_RAY_DISTANCE : Math.min(MAX_RAY_DISTANCE, origin.method_1022(hit.method_17784()));
	}

	private static double smoothstep(double min, double max, double value) {
		// Maps value linearly to 0..1 between min and max, then applies 3t² − 2t³; e.g. min 5.5,
		// max 18 and value 11.75 give t = 0.5 and a result of 0.5.
		double t = clamp((value - min) / (max - min), 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static class_243 normalized(double x, double y, double z) {
		return new class_243(x, y, z).method_1029();
	}
}
