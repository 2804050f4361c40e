/*
 * A Brigadier argument type that reads one whitespace-delimited token and accepts a percentage
 * from 0 to 100. The token may end in % and may use either a comma or a dot as the decimal
 * separator, and the result is a fraction from 0 to 1. register adds the type to the Fabric
 * argument registry under renrenix_rp:critical_chance. Commands build the argument with
 * criticalChance() and read the value back with getChance.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.OptionalDouble;

import net.fabricmc.fabric.api.command.v2.ArgumentTypeRegistry;
import net.minecraft.class_2319;
import net.minecraft.class_2960;

/** Analyse un taux critique en pourcentage (0 à 100, % et virgule acceptés) et le renvoie en fraction 0..1. */
public final class CriticalChanceArgumentType implements ArgumentType<Double> {
	/**
	 * Accepts digits with an optional fractional part, or a fraction with a leading dot. There is
	 * no sign or exponent, so "-5", "+5" and "1e2" never match, while "5." and ".5" do.
	 */
	private static final java.util.regex.Pattern DECIMAL_PERCENTAGE =
			java.util.regex.Pattern.compile("(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
	private static final DynamicCommandExceptionType INVALID_PERCENTAGE =
			new DynamicCommandExceptionType(value -> new LiteralMessage(
					"Taux critique invalide '" + value + "'. Utilisez un pourcentage de 0 à 100, "
							+ "par exemple 10, 10% ou 12,5%."));
	private static final java.util.Collection<String> EXAMPLES = java.util.List.of("5", "10%", "12,5%", "25%");

	private CriticalChanceArgumentType() {
	}

	public static CriticalChanceArgumentType criticalChance() {
		return new CriticalChanceArgumentType();
	}

	public static void register() {
		ArgumentTypeRegistry.registerArgumentType(
				new class_2960("renrenix_rp", "critical_chance"),
				CriticalChanceArgumentType.class,
				class_2319.method_41999(CriticalChanceArgumentType::criticalChance));
	}

	/**
	 * Returns the fraction stored by parse, not the typed percentage, so 10% comes back as 0.1.
	 */
	public static double getChance(CommandContext<?> context, String name) {
		return context.getArgument(name, Double.class);
	}

	@Override
	public Double parse(StringReader reader) throws CommandSyntaxException {
		// The whole token up to whitespace is consumed at once. An input such as "10%abc"
		// therefore fails as a unit instead of leaving "abc" for the next argument.
		int start = reader.getCursor();
		while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
			reader.skip();
		}
		String raw = reader.getString().substring(start, reader.getCursor());
		OptionalDouble parsed = parsePercentage(raw);
		if (parsed.isPresent()) {
			return parsed.getAsDouble();
		}
		// On failure the cursor goes back to the start of the token, so the error points at the
		// beginning of the bad value.
		reader.setCursor(start);
		throw INVALID_PERCENTAGE.createWithContext(reader, raw);
	}

	/**
	 * Example traces: "12,5%" becomes "12,5", then "12.5", then 12.5, which returns 0.125. "100"
	 * returns 1.0. "100.5" is out of range and returns empty. Only one trailing % is removed, so
	 * "10%%" fails the pattern.
	 */
	static OptionalDouble parsePercentage(String raw) {
		if (raw == null) {
			return OptionalDouble.empty();
		}
		String normalized = raw.trim();
		if (normalized.endsWith("%")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		normalized = normalized.replace(',', '.');
		if (!DECIMAL_PERCENTAGE.matcher(normalized).matches()) {
			return OptionalDouble.empty();
		}
		try {
			double percentage = Double.parseDouble(normalized);
			// Both bounds are inclusive, so 0 and 100 are accepted, while values above 100 and
			// non-finite results are rejected.
			if (!Double.isFinite(percentage) || percentage < 0.0 || percentage > 100.0) {
				return OptionalDouble.empty();
			}
			return OptionalDouble.of(percentage / 100.0);
		} catch (NumberFormatException ignored) {
			return OptionalDouble.empty();
		}
	}

	@Override
	public java.util.Collection<String> getExamples() {
		return EXAMPLES;
	}
}
