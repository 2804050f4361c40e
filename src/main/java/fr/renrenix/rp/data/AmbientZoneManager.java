/*
 * Stores box-shaped ambient sound zones in a JSON file under the server's save directory, and on
 * each tick works out which sound layers every online player should hear and sends that state to
 * them. Each method that changes data reloads the file, edits what it loaded, saves it back and
 * calls invalidate. invalidate empties the per-player caches, so the next tick resends to
 * everyone. resolve picks one zone that contains the player, merges its "toujours" layers with the
 * current day or night layers, and may add a high-altitude wind layer. sync sends the result only
 * when its signature has changed or the heartbeat interval has passed.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class AmbientZoneManager {
	public static final List<String> ENVIRONMENTS = List.of("exterieur", "interieur");
	public static final List<String> CHANNELS = List.of("musique", "exterieur", "interieur", "vent", "eau", "nature", "effet");
	public static final List<String> PERIODS = List.of("toujours", "jour", "nuit");
	public static final int DEFAULT_FADE_TICKS = 60;
	public static final String HIGH_ALTITUDE_WIND_SOUND = "renrenix_rp:ambient.outside.wind";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The signature last sent to each player; sync compares it with the new one to skip sends when
	 * nothing changed.
	 */
	private static final Map<UUID, String> LAST_STATES = new LinkedHashMap<>();
	/**
	 * Wall-clock milliseconds of each player's last send. Together with HEARTBEAT_MILLIS, an
	 * unchanged state is still resent once 10 seconds have passed.
	 */
	private static final Map<UUID, Long> LAST_SENT_AT = new LinkedHashMap<>();
	private static final long HEARTBEAT_MILLIS = 10_000L;
	/**
	 * Lazily filled list of sound ids; null means not loaded yet, and reload sets it back to null.
	 */
	private static volatile List<String> bundledSounds;
	private AmbientZoneManager() {}

	/**
	 * Corners are sorted per axis and each maximum gets +1, so the box covers whole blocks at both
	 * ends: corners (5,70,-3) and (2,64,0) give x 2..6, y 64..71, z -3..1. The id is one above the
	 * highest existing id.
	 */
	public static Zone create(class_3218 world, String environment, int priority, String name, class_243 first, class_243 second) {
		var data = load(world.method_8503());
		var zone = new Zone();
		zone.id = data.nextId(); zone.name = clean(name, 48, "Zone d'ambiance");
		zone.environment = normalizeEnvironment(environment); zone.priority = clamp(priority, -100, 100);
		zone.world = world.method_27983().method_29177().toString();
		zone.x1 = Math.min(first.field_1352, second.field_1352); zone.y1 = Math.min(first.field_1351, second.field_1351);
		zone.z1 = Math.min(first.field_1350, second.field_1350); zone.x2 = Math.max(first.field_1352, second.field_1352) + 1D;
		zone.y2 = Math.max(first.field_1351, second.field_1351) + 1D; zone.z2 = Math.max(first.field_1350, second.field_1350) + 1D;
		zone.fadeTicks = DEFAULT_FADE_TICKS; zone.createdAt = Instant.now().toString();
		data.zones.add(zone); save(world.method_8503(), data); invalidate();
		return zone;
	}

	/**
	 * Seconds become ticks at 20 per second and are clamped to 10..300, so 2.5 s gives 50 and 0 s
	 * gives 10. An unknown id returns null without saving.
	 */
	public static Zone setFade(MinecraftServer server, int id, float seconds) {
		var data = load(server); var zone = find(data, id); if (zone == null) return null;
		zone.fadeTicks = clamp(Math.round(seconds * 20F), 10, 300); save(server, data); invalidate(); return zone;
	}

	/**
	 * A zone keeps at most one layer per channel/period pair, so an existing match is replaced.
	 * Invalid input returns null with nothing saved. Layers stay sorted by channel, then period.
	 */
	public static Layer setLayer(MinecraftServer server, int id, String channel, String period, String sound, float volume) {
		var data = load(server); var zone = find(data, id);
		if (zone == null || !isValidChannel(channel) || !isValidPeriod(period) || !isValidSound(sound)) return null;
		var cleanChannel = normalizeChannel(channel); var cleanPeriod = normalizePeriod(period);
		zone.layers.removeIf(layer -> cleanChannel.equals(layer.channel) && cleanPeriod.equals(layer.period));
		var layer = new Layer(); layer.channel = cleanChannel; layer.period = cleanPeriod; layer.sound = normalizeSound(sound);
		layer.volume = clamp(volume, 0.01F, 1F); zone.layers.add(layer);
		zone.layers.sort(Comparator.comparing((Layer x) -> x.channel).thenComparing(x -> x.period));
		save(server, data); invalidate(); return layer;
	}

	/**
	 * Channel and period are normalized but not validated, so an unknown channel matches "musique"
	 * and an unknown period matches "toujours". The file is saved only when something was removed.
	 */
	public static boolean removeLayer(MinecraftServer server, int id, String channel, String period) {
		var data = load(server); var zone = find(data, id); if (zone == null) return false;
		var cleanChannel = normalizeChannel(channel); var cleanPeriod = normalizePeriod(period);
		var removed = zone.layers.removeIf(layer -> cleanChannel.equals(layer.channel) && cleanPeriod.equals(layer.period));
		if (removed) { save(server, data); invalidate(); } return removed;
	}

	public static boolean delete(MinecraftServer server, int id) {
		// Ids come from the current maximum in nextId, so a deleted id is reused only if it was
		// the highest.
		var data = load(server); var removed = data.zones.removeIf(zone -> zone.id == id);
		if (removed) { save(server, data); invalidate(); } return removed;
	}

	public static Zone get(MinecraftServer server, int id) { return find(load(server), id); }
	public static List<Zone> list(MinecraftServer server) { return load(server).zones.stream().sorted(Comparator.comparingInt(zone -> zone.id)).toList(); }
	public static HighAltitudeWind getHighAltitudeWind(MinecraftServer server) { return load(server).highAltitudeWind; }

	/**
	 * Calling this also turns the wind on when it was disabled. Minimum Y is clamped to -64..512
	 * and volume to 0.01..1.
	 */
	public static HighAltitudeWind setHighAltitudeWind(MinecraftServer server, int minimumY, float volume) {
		var data = load(server);
		data.highAltitudeWind.enabled = true;
		data.highAltitudeWind.minimumY = clamp(minimumY, -64, 512);
		data.highAltitudeWind.volume = clamp(volume, 0.01F, 1F);
		save(server, data); invalidate(); return data.highAltitudeWind;
	}

	public static boolean disableHighAltitudeWind(MinecraftServer server) {
		// Returns whether the wind was enabled before; the file is saved even when it was already
		// off.
		var data = load(server); var changed = data.highAltitudeWind.enabled;
		data.highAltitudeWind.enabled = false; save(server, data); invalidate(); return changed;
	}

	/**
	 * Double-checked locking: the volatile field is read once, then checked again under the class
	 * lock, so concurrent first callers parse the resource only once. If the resource is missing
	 * or unreadable, the list holds only the wind sound.
	 */
	public static List<String> bundledSounds() {
		var cache = bundledSounds; if (cache != null) return cache;
		synchronized (AmbientZoneManager.class) {
			if (bundledSounds != null) return bundledSounds;
			var result = new ArrayList<String>();
			try (var stream = AmbientZoneManager.class.getResourceAsStream("/assets/renrenix_rp/sounds.json")) {
				if (stream != null) {
					var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
					// Each top-level key of the bundled sounds.json becomes an "renrenix_rp:" id.
					for (var key : root.keySet()) result.add("renrenix_rp:" + key);
				}
			} catch (Exception ignored) {}
			// The wind sound is added when missing, so it is always part of the returned list.
			if (!result.contains(HIGH_ALTITUDE_WIND_SOUND)) result.add(HIGH_ALTITUDE_WIND_SOUND);
			result.sort(String::compareTo); bundledSounds = List.copyOf(result); return bundledSounds;
		}
	}

	/**
	 * Only zones in the player's world whose box contains the player's position count.
	 */
	public static ResolvedState resolve(class_3222 player) {
		var world = player.method_37908(); var worldId = world.method_27983().method_29177().toString();
		var data = load(player.method_5682()); var period = currentPeriod(player.method_51469());
		// Zones are ranked by higher priority, then "interieur" over "exterieur", then smaller box
		// (volume is negated), then higher id.
		Comparator<Zone> zonePreference = Comparator.comparingInt((Zone zone) -> zone.priority)
			.thenComparingInt(zone -> "interieur".equals(zone.environment) ? 1 : 0)
			.thenComparingDouble(zone -> -zone.volume()).thenComparingInt(zone -> zone.id);
		var zones = data.zones.stream().filter(zone -> zone.world.equals(worldId) && zone.contains(player.method_19538())).toList();
		// Zones with a layer for "toujours" or the current period win. If none has one, the best
		// containing zone is still chosen, so its name and fade carry over.
		var selected = zones.stream().filter(zone -> hasActiveLayer(zone, period)).max(zonePreference)
			.orElseGet(() -> zones.stream().max(zonePreference).orElse(null));
		var active = new LinkedHashMap<String, Layer>();
		if (selected != null) {
			// "toujours" layers go in first and period layers overwrite them per channel, so at
			// night a "nuit" layer on "vent" replaces a "toujours" one.
			for (var layer : selected.layers) if ("toujours".equals(layer.period)) active.put(layer.channel, layer);
			for (var layer : selected.layers) if (period.equals(layer.period)) active.put(layer.channel, layer);
		}
		var highWind = data.highAltitudeWind; var inside = selected != null && "interieur".equals(selected.environment);
		// Wind is added only when it is enabled, the player is not in an "interieur" zone, the
		// player's height is at or above minimumY, and no zone layer already uses "vent". With
		// minimumY 120, a player at 130 outside any zone gets the bundled wind at the configured
		// volume.
		if (highWind.enabled && !inside && player.method_23318() >= highWind.minimumY && !active.containsKey("vent")) {
			var wind = new Layer(); wind.channel = "vent"; wind.period = "toujours"; wind.sound = HIGH_ALTITUDE_WIND_SOUND; wind.volume = highWind.volume; active.put("vent", wind);
		}
		// Sorting by channel keeps the list and its signature independent of insertion order.
		var layers = active.values().stream().sorted(Comparator.comparing(layer -> layer.channel)).map(layer -> new ActiveLayer(layer.channel, layer.sound, layer.volume)).toList();
		// With no zone, id 0 and priority Integer.MIN_VALUE mark the absence. The name and
		// environment show whether a wind layer alone is playing.
		if (selected == null) {
			var highWindOnly = !layers.isEmpty(); return new ResolvedState(0, Integer.MIN_VALUE, highWindOnly ? "Vent d'altitude" : "Aucune", highWindOnly ? "exterieur" : "aucune", period, DEFAULT_FADE_TICKS, layers);
		}
		return new ResolvedState(selected.id, selected.priority, selected.name, selected.environment, period, selected.fadeTicks, layers);
	}

	/**
	 * Null zones, layer lists and layers are tolerated here and simply count as having no active
	 * layer.
	 */
	private static boolean hasActiveLayer(Zone zone, String period) { return zone != null && zone.layers != null && zone.layers.stream().anyMatch(layer -> layer != null && ("toujours".equals(layer.period) || period.equals(layer.period))); }

	public static void tick(MinecraftServer server) {
		var players = server.method_3760().method_14571(); var online = new HashSet<UUID>();
		// Cache entries for players who are no longer online are dropped before everyone is synced
		// without force.
		for (var player : players) online.add(player.method_5667()); LAST_STATES.keySet().removeIf(uuid -> !online.contains(uuid)); LAST_SENT_AT.keySet().removeIf(uuid -> !online.contains(uuid));
		for (var player : players) sync(player, false);
	}
	public static void sync(class_3222 player) { sync(player, true); }
	/**
	 * force skips the comparison. Both caches are updated only when sendAmbientState returns true,
	 * so a failed send is retried on the next tick.
	 */
	private static void sync(class_3222 player, boolean force) {
		var state = resolve(player); var signature = state.signature(); var now = System.currentTimeMillis();
		var lastSent = LAST_SENT_AT.getOrDefault(player.method_5667(), 0L);
		// For example, an unchanged signature sent 4 s ago is skipped, while one sent 10 s ago is
		// sent again.
		if (!force && signature.equals(LAST_STATES.get(player.method_5667())) && now - lastSent < HEARTBEAT_MILLIS) return;
		if (RenrenixPackets.sendAmbientState(player, state)) { LAST_STATES.put(player.method_5667(), signature); LAST_SENT_AT.put(player.method_5667(), now); }
	}
	public static void forget(class_3222 player) { LAST_STATES.remove(player.method_5667()); LAST_SENT_AT.remove(player.method_5667()); }
	public static void clearRuntime() { LAST_STATES.clear(); LAST_SENT_AT.clear(); }
	public static void invalidate() { LAST_STATES.clear(); LAST_SENT_AT.clear(); }
	/**
	 * Clearing LAST_STATES is enough to force a resend, because the skip needs a matching
	 * signature. The sound cache is reset, and the file is read again while the result is
	 * discarded.
	 */
	public static void reload(MinecraftServer server) { LAST_STATES.clear(); bundledSounds = null; load(server); }
	public static boolean isValidEnvironment(String value) { return ENVIRONMENTS.contains(normalize(value)); }
	public static boolean isValidChannel(String value) { return CHANNELS.contains(normalize(value)); }
	public static boolean isValidPeriod(String value) { return PERIODS.contains(normalize(value)); }
	/**
	 * Names without a namespace get "renrenix_rp:" before parsing; a null parse result counts as
	 * invalid.
	 */
	public static boolean isValidSound(String value) { return class_2960.method_12829(normalizeSound(value)) != null; }
	/**
	 * Time of day is taken modulo 24000, and ticks 13000..22999 count as night. For example, 37000
	 * becomes 13000, which is "nuit". floorMod keeps negative times in range.
	 */
	public static String currentPeriod(class_3218 world) { var t = Math.floorMod(world.method_8532(), 24000L); return (t >= 13000L && t < 23000L) ? "nuit" : "jour"; }
	private static Zone find(ZoneData data, int id) { for (var zone : data.zones) if (zone.id == id) return zone; return null; }
	/**
	 * Every call reads the file through SafeJsonStorage, with ZoneData::new as fallback and
	 * ZoneData::normalize applied to the result.
	 */
	private static ZoneData load(MinecraftServer server) { return SafeJsonStorage.load(getFile(server), GSON, ZoneData.class, ZoneData::new, ZoneData::normalize, "ambient-zones.json"); }
	private static void save(MinecraftServer server, ZoneData data) { SafeJsonStorage.save(getFile(server), GSON, data, "ambient-zones.json"); }
	private static Path getFile(MinecraftServer server) { return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("ambient-zones.json"); }
	/**
	 * Unknown values fall back to a default rather than failing, here and in the next two methods.
	 */
	private static String normalizeEnvironment(String value) { var clean = normalize(value); return ENVIRONMENTS.contains(clean) ? clean : "exterieur"; }
	private static String normalizeChannel(String value) { var clean = normalize(value); return CHANNELS.contains(clean) ? clean : "musique"; }
	private static String normalizePeriod(String value) { var clean = normalize(value); return PERIODS.contains(clean) ? clean : "toujours"; }
	/**
	 * A sound without a namespace gets "renrenix_rp:". For example, " Ambient.Cave " becomes
	 * "renrenix_rp:ambient.cave".
	 */
	private static String normalizeSound(String value) { var clean = normalize(value); return clean.contains(":") ? clean : "renrenix_rp:" + clean; }
	private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
	/**
	 * Null or blank input uses the fallback, and the result is cut to max characters.
	 */
	private static String clean(String value, int max, String fallback) { var clean = value == null ? "" : value.trim(); if (clean.isBlank()) clean = fallback; return clean.length() <= max ? clean : clean.substring(0, max); }
	private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
	private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

	private static class ZoneData {
		private List<Zone> zones = new ArrayList<>();
		private HighAltitudeWind highAltitudeWind = new HighAltitudeWind();
		/**
		 * One above the highest id, or 1 when there are no zones.
		 */
		private int nextId() { return zones.stream().mapToInt(zone -> zone.id).max().orElse(0) + 1; }
		/**
		 * Repairs data read from the file: missing parts are recreated, null zones are dropped,
		 * and every zone and its layers are clamped.
		 */
		private void normalize() { if (zones == null) zones = new ArrayList<>(); if (highAltitudeWind == null) highAltitudeWind = new HighAltitudeWind(); highAltitudeWind.normalize(); zones.removeIf(zone -> zone == null); zones.forEach(Zone::normalize); }
	}

	public static class HighAltitudeWind {
		public boolean enabled = true;
		public int minimumY = 120;
		public float volume = 0.35F;
		private void normalize() { minimumY = clamp(minimumY, -64, 512); volume = clamp(volume, 0.01F, 1F); }
		public String format() { return (enabled ? "activé" : "désactivé") + " — à partir de Y=" + minimumY + " — " + HIGH_ALTITUDE_WIND_SOUND + " — volume " + String.format(Locale.ROOT, "%.2f", volume); }
	}

	public static class Zone {
		public int id; public String name = "Zone d'ambiance"; public String world = "minecraft:overworld"; public String environment = "exterieur"; public int priority; public int fadeTicks = DEFAULT_FADE_TICKS; public double x1,y1=64,z1,x2,y2=64,z2; public List<Layer> layers = new ArrayList<>(); public String createdAt = "";
		/**
		 * An invalid world id falls back to the overworld, and fade is clamped to 10..300 ticks.
		 */
		private void normalize() { name = clean(name, 48, "Zone d'ambiance"); if (world == null || class_2960.method_12829(world) == null) world = "minecraft:overworld"; environment = normalizeEnvironment(environment); priority = clamp(priority, -100, 100); fadeTicks = clamp(fadeTicks, 10, 300); if (layers == null) layers = new ArrayList<>(); layers.removeIf(layer -> layer == null); layers.forEach(Layer::normalize); if (createdAt == null) createdAt = ""; }
		/**
		 * Bounds are inclusive on both ends, so a point exactly on a maximum face is inside.
		 */
		public boolean contains(class_243 pos) { return pos.field_1352 >= x1 && pos.field_1352 <= x2 && pos.field_1351 >= y1 && pos.field_1351 <= y2 && pos.field_1350 >= z1 && pos.field_1350 <= z2; }
		/**
		 * At least 1, so a flat or inverted box still compares in resolve.
		 */
		public double volume() { return Math.max(1D, (x2 - x1) * (y2 - y1) * (z2 - z1)); }
		public String format() { return "#" + id + " — " + name + " — " + environment + " — priorité " + priority + " — fondu " + String.format(Locale.ROOT, "%.1f", fadeTicks / 20F) + " s — " + layers.size() + " son(s) — " + world + " " + pos(x1,y1,z1) + " -> " + pos(x2,y2,z2); }
	}

	public static class Layer {
		public String channel = "musique"; public String period = "toujours"; public String sound = "minecraft:ambient.cave"; public float volume = 0.5F;
		/**
		 * A sound that fails isValidSound is replaced by "minecraft:ambient.cave".
		 */
		private void normalize() { channel = normalizeChannel(channel); period = normalizePeriod(period); sound = isValidSound(sound) ? normalizeSound(sound) : "minecraft:ambient.cave"; volume = clamp(volume, 0.01F, 1F); }
		public String format() { return channel + "/" + period + " — " + sound + " — volume " + String.format(Locale.ROOT, "%.2f", volume); }
	}

	private static String pos(double x,double y,double z) { return String.format(Locale.ROOT, "%.0f %.0f %.0f", x,y,z); }
	public record ActiveLayer(String channel, String sound, float volume) {}
	public record ResolvedState(int zoneId, int priority, String zoneName, String environment, String period, int fadeTicks, List<ActiveLayer> layers) {
		/**
		 * Volume is written as its float bits, so any change alters the signature. Zone name and
		 * environment are left out, so a state that differs only in those counts as unchanged.
		 */
		private String signature() { var builder = new StringBuilder().append(zoneId).append('|').append(priority).append('|').append(period).append('|').append(fadeTicks); for (var layer : layers) builder.append('|').append(layer.channel).append(':').append(layer.sound).append(':').append(Float.floatToIntBits(layer.volume)); return builder.toString(); }
	}
}
