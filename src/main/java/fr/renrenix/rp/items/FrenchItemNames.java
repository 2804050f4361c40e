/*
 * Produces the French display name of an item stack. Custom-named stacks keep their own text.
 * Otherwise render looks the name's translation key up in a per-namespace catalogue, which load
 * and read fill once and CATALOGUES caches, and it formats arguments and siblings the same way.
 * render returns null on any gap, so format falls back to the recorded name, then to the name's
 * getString.
 */
package fr.renrenix.rp.items;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

/** Resolves French item names from bundled and mod translation files. */
public final class FrenchItemNames {
	/**
	 * Keyed by the namespace segment of item and block keys. computeIfAbsent on this concurrent
	 * map loads each namespace at most once, and each value is an unmodifiable copy.
	 */
	private static final Map<String, Map<String, String>> CATALOGUES = new ConcurrentHashMap<>();

	private FrenchItemNames() {}

	public static String name(class_1799 stack) {
		return name(stack, stack == null || stack.method_7960() ? "Objet"
			: stack.method_7964().getString());
	}

	public static String name(class_1799 stack, String recordedName) {
		if (stack == null || stack.method_7960()) return recordedName == null
			? "Objet" : recordedName;
		return format(stack.method_7964(), stack.method_7938(), recordedName);
	}

	static String format(class_2561 name, boolean customName, String recordedName) {
		if (name == null) return recordedName == null ? "Objet" : recordedName;
		if (customName) return name.getString();
		String translated = render(name);
		return translated == null ? recordedName == null ? name.getString()
			: recordedName : translated;
	}

	private static String render(class_2561 text) {
		if (!(text.method_10851() instanceof class_2588 content)) return null;
		String key = content.method_11022();
		// The limit of 3 keeps further dots in the last part: "item.minecraft.iron_sword" yields
		// namespace "minecraft", and "block.mod.a.b" keeps "a.b" whole.
		String[] parts = key.split("\\.", 3);
		if (parts.length != 3 || (!parts[0].equals("item") && !parts[0].equals("block")))
			return null;

		String pattern = CATALOGUES.computeIfAbsent(parts[1], FrenchItemNames::load).get(key);
		if (pattern == null) return null;
		// The clone keeps the text's own argument array from being overwritten with plain strings.
		Object[] args = content.method_11023().clone();
		for (int index = 0; index < args.length; index++) {
			if (args[index] instanceof class_2561 argument) {
				String translated = render(argument);
				args[index] = translated == null ? argument.getString() : translated;
			}
		}
		try {
			// A pattern that does not fit its arguments throws IllegalFormatException, and the
			// null returned then sends the caller to its fallback.
			StringBuilder result = new StringBuilder(String.format(Locale.ROOT, pattern, args));
			for (class_2561 sibling : text.method_10855()) {
				String translated = render(sibling);
				result.append(translated == null ? sibling.getString() : translated);
			}
			return result.toString();
		} catch (IllegalFormatException invalidTranslation) {
			return null;
		}
	}

	/**
	 * put overwrites, so later sources win: the bundled minecraft list first (minecraft namespace
	 * only), then every fr_fr.json on the class path, then the compatibility pack. An IOException
	 * while listing or opening the mod files skips the rest of them but not the pack.
	 */
	private static Map<String, String> load(String namespace) {
		Map<String, String> names = new HashMap<>();
		ClassLoader loader = FrenchItemNames.class.getClassLoader();
		if (namespace.equals("minecraft")) {
			read(loader.getResourceAsStream(
				"assets/renrenix_rp/ui/data/minecraft_item_names_fr.json"), names);
		}
		try {
			Enumeration<URL> resources = loader.getResources("assets/" + namespace + "/lang/fr_fr.json");
			while (resources.hasMoreElements()) {
				read(resources.nextElement().openStream(), names);
			}
		} catch (IOException ignored) {
		}
		read(loader.getResourceAsStream(
			"resourcepacks/compatibility/assets/" + namespace + "/lang/fr_fr.json"), names);
		return Map.copyOf(names);
	}

	/**
	 * A missing resource arrives as null and is skipped. Only string values under item. or block.
	 * keys are kept, and a file that fails to parse adds nothing, since parsing finishes before
	 * any put.
	 */
	private static void read(InputStream input, Map<String, String> names) {
		if (input == null) return;
		try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
			JsonElement json = JsonParser.parseReader(reader);
			if (!json.isJsonObject()) return;
			json.getAsJsonObject().entrySet().forEach(entry -> {
				if ((entry.getKey().startsWith("item.") || entry.getKey().startsWith("block."))
					&& entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
					names.put(entry.getKey(), entry.getValue().getAsString());
				}
			});
		} catch (IOException | RuntimeException ignored) {
			// Unreadable catalogues are skipped.
		}
	}
}
