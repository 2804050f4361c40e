/*
 * Runs at pre-launch. It installs Better Combat templates when a supported version is present,
 * then, on a client with a FirstPerson mod, repairs firstperson.json and sets
 * client.firstPersonAnimations to YES in bettercombat.json5. Missing files are copied from bundled
 * templates. Existing files are changed only when needed: firstperson.json by a Gson parse and
 * rewrite, and the JSON5 by a regex edit limited to the client object through a brace matcher that
 * skips strings and comments. Writes go to a sibling temporary file that is then moved over the
 * target. Unreadable files are left untouched, and failures are logged and reported as false.
 */
package fr.renrenix.rp.compat.bettercombat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Creates and repairs Renrenix's FirstPerson settings for Better Combat. */
public final class FirstPersonBetterCombatConfigGuard implements PreLaunchEntrypoint {
	private static final Logger LOGGER = LoggerFactory.getLogger("renrenix_rp/bettercombat-render");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String TEMPLATE = "/assets/renrenix_rp/compat/bettercombat/firstperson.json";
	private static final String BETTER_COMBAT_TEMPLATE =
			"/assets/renrenix_rp/compat/bettercombat/bettercombat.json5";
	/**
	 * Matches the client key in double quotes, single quotes or bare, followed by an opening
	 * brace, so the match always ends on that brace.
	 */
	private static final Pattern BETTER_COMBAT_CLIENT_OBJECT =
			Pattern.compile("(?m)(?:\\\"client\\\"|'client'|client)\\s*:\\s*\\{");
	/**
	 * Group 1 is the key and colon, group 2 an optional quote, the value is AUTO, YES or NO in any
	 * case, and group 4 must repeat group 2 so the quotes stay balanced.
	 */
	private static final Pattern BETTER_COMBAT_FIRST_PERSON_ANIMATIONS = Pattern
			.compile("(?m)((?:\\\"firstPersonAnimations\\\"|'firstPersonAnimations'|"
					+ "firstPersonAnimations)\\s*:\\s*)([\\\"']?)(AUTO|YES|NO)(\\2)",
					Pattern.CASE_INSENSITIVE);

	@Override
	public void onPreLaunch() {
		FabricLoader loader = FabricLoader.getInstance();
		boolean supported = loader.getModContainer("bettercombat")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.filter(BetterCombatCompatibility::isSupportedVersion)
				.isPresent();
		if (supported) {
			BetterCombatCompatibility.installTemplates();
		}
		// Templates are installed on either side, but file repair happens only on the client and
		// only when either FirstPerson mod id is loaded.
		if (loader.getEnvironmentType() != EnvType.CLIENT
				|| !(loader.isModLoaded("firstperson") || loader.isModLoaded("firstpersonmod"))) {
			return;
		}
		ensureCompatible(loader.getConfigDir().resolve("firstperson.json"));
		if (supported) {
			ensureBetterCombatCompatible(loader.getConfigDir().resolve("bettercombat.json5"));
		}
	}

	static boolean ensureCompatible(Path config) {
		if (config == null) {
			return false;
		}
		if (!Files.exists(config)) {
			return installTemplate(config, TEMPLATE);
		}

		JsonObject root;
		try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
			// A root that is not an object throws from getAsJsonObject, is caught as a
			// RuntimeException, and leaves the file untouched.
			root = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException | RuntimeException exception) {
			LOGGER.warn("Configuration FirstPerson illisible, aucun ecrasement effectue: {}", config,
					exception);
			return false;
		}

		// A flag counts as safe only when it is present, has the right primitive type and holds
		// the exact value, so a string "false" is rewritten.
		boolean dynamicModeSafe = root.has("dynamicMode")
				&& root.get("dynamicMode").isJsonPrimitive()
				&& root.getAsJsonPrimitive("dynamicMode").isBoolean()
				&& !root.get("dynamicMode").getAsBoolean();
		boolean vanillaHandsSafe = root.has("vanillaHandsMode")
				&& root.get("vanillaHandsMode").isJsonPrimitive()
				&& root.getAsJsonPrimitive("vanillaHandsMode").isString()
				&& "OFF".equals(root.get("vanillaHandsMode").getAsString());
		boolean enabledByDefault = root.has("enabledByDefault")
				&& root.get("enabledByDefault").isJsonPrimitive()
				&& root.getAsJsonPrimitive("enabledByDefault").isBoolean()
				&& root.get("enabledByDefault").getAsBoolean();
		if (dynamicModeSafe && vanillaHandsSafe && enabledByDefault) {
			return true;
		}

		// addProperty replaces these three values and keeps the others, but the whole file is
		// re-emitted with pretty printing.
		root.addProperty("dynamicMode", false);
		root.addProperty("vanillaHandsMode", "OFF");
		root.addProperty("enabledByDefault", true);
		return writeAtomically(config, root);
	}

	/** Explicitly enables Better Combat's independent first-person item animations. */
	static boolean ensureBetterCombatCompatible(Path config) {
		if (config == null) return false;
		if (!Files.exists(config)) return installTemplate(config, BETTER_COMBAT_TEMPLATE);
		final String original;
		try {
			original = Files.readString(config, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			LOGGER.warn("Configuration client Better Combat illisible: {}", config, exception);
			return false;
		}
		String adjusted = enableBetterCombatFirstPersonAnimations(original);
		if (adjusted == null) {
			// Unknown schema: do not corrupt or overwrite the user's handwritten JSON5.
			LOGGER.warn("Champ client.firstPersonAnimations absent ou invalide dans {}; "
					+ "le fichier utilisateur reste intact", config);
			return false;
		}
		// When the text is already identical, nothing is written and the file's timestamp stays
		// the same.
		return adjusted.equals(original) || writeAtomically(config, adjusted);
	}

	/** Edits a known Better Combat/JSON5 shape without rewriting unrelated user settings. */
	static String enableBetterCombatFirstPersonAnimations(String json5) {
		if (json5 == null || json5.isBlank()) return null;
		Matcher client = BETTER_COMBAT_CLIENT_OBJECT.matcher(json5);
		if (!client.find()) return null;
		// The pattern ends on the brace, so end minus one is its index.
		int objectOpen = client.end() - 1;
		int objectClose = matchingObjectClose(json5, objectOpen);
		if (objectClose < 0) return null;
		Matcher option = BETTER_COMBAT_FIRST_PERSON_ANIMATIONS.matcher(json5);
		// The region covers only the inside of the client object, so a firstPersonAnimations key
		// outside it is never matched.
		option.region(objectOpen + 1, objectClose);
		if (!option.find()) return null;
		String quote = option.group(2);
		String replacement = option.group(1) + quote + "YES" + quote;
		// Only the first match is replaced and its quoting is kept. For example,
		// firstPersonAnimations: 'no' becomes firstPersonAnimations: 'YES'.
		return json5.substring(0, option.start()) + replacement + json5.substring(option.end());
	}

	/**
	 * Counts braces outside strings and comments and returns the index where depth returns to
	 * zero, or -1 if the object is never closed. For example, in {a:{}} depth goes 1, 2, 1, 0 and
	 * the result is 5.
	 */
	private static int matchingObjectClose(String text, int objectOpen) {
		int depth = 0;
		boolean singleQuoted = false;
		boolean doubleQuoted = false;
		boolean lineComment = false;
		boolean blockComment = false;
		boolean escaped = false;
		for (int index = objectOpen; index < text.length(); index++) {
			char current = text.charAt(index);
			// At the end of the text, next is the NUL character, so the two-character checks for
			// comment markers simply fail.
			char next = index + 1 < text.length() ? text.charAt(index + 1) : '\0';
			if (lineComment) {
				if (current == '\n' || current == '\r') lineComment = false;
			} else if (blockComment) {
				if (current == '*' && next == '/') {
					blockComment = false;
					// Skips the slash of the closing marker.
					index++;
				}
			} else if (singleQuoted || doubleQuoted) {
				if (escaped) {
					escaped = false;
				} else if (current == '\\') {
					escaped = true;
				} else if ((singleQuoted && current == '\'') || (doubleQuoted && current == '"')) {
					singleQuoted = false;
					doubleQuoted = false;
				}
			} else if (current == '/' && next == '/') {
				lineComment = true;
				index++;
			} else if (current == '/' && next == '*') {
				blockComment = true;
				index++;
			} else if (current == '\'') {
				singleQuoted = true;
			} else if (current == '"') {
				doubleQuoted = true;
			} else if (current == '{') {
				depth++;
			} else if (current == '}' && --depth == 0) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Files.copy does not replace an existing target, so a file that appeared after the exists
	 * check raises an IOException that is logged here.
	 */
	private static boolean installTemplate(Path config, String template) {
		try (InputStream input = FirstPersonBetterCombatConfigGuard.class.getResourceAsStream(template)) {
			if (input == null) {
				LOGGER.warn("Modele de rendu Renrenix absent: {}", template);
				return false;
			}
			Files.createDirectories(config.getParent());
			Files.copy(input, config);
			return true;
		} catch (IOException exception) {
			LOGGER.warn("Impossible d'installer la configuration de rendu: {}", config, exception);
			return false;
		}
	}

	private static boolean writeAtomically(Path config, JsonObject root) {
		return writeAtomically(config, GSON.toJson(root));
	}

	private static boolean writeAtomically(Path config, String contents) {
		// The temporary file sits in the same directory, which keeps the move on one file system
		// so it can be atomic.
		Path temporary = config.resolveSibling(config.getFileName() + ".renrenix.tmp");
		try {
			Files.createDirectories(config.getParent());
			try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
				writer.write(contents);
			}
			try {
				Files.move(temporary, config, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				// When an atomic move is unsupported, this falls back to a plain replacing move.
				Files.move(temporary, config, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException exception) {
			LOGGER.warn("Impossible de securiser la configuration de rendu: {}", config, exception);
			try {
				// Removes any leftover temporary file. A failed delete is ignored because the
				// write error has already been logged.
				Files.deleteIfExists(temporary);
			} catch (IOException ignored) {
			}
			return false;
		}
	}
}
