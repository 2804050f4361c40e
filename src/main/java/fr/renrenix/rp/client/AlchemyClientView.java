/*
 * Holds an immutable snapshot of an alchemy station for the client UI. The compact constructor
 * strips and truncates each string, clamps each duration to zero or more, and maps stage names,
 * including French aliases, onto seven canonical constants. Lists are rebuilt as unmodifiable
 * copies that drop null entries. The nested Formula, Reagent and Stock records apply the same
 * rules, and each stack accessor returns a fresh copy, so callers can change a returned stack
 * without changing the view. activeFormula and activeFormulaIndex find the formula whose id equals
 * activeFormulaId.
 */
package fr.renrenix.rp.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2338;

/** Defensive snapshot for the alchemy workbench UI. */
public record AlchemyClientView(
		class_2338 stationPos,
		String stage,
		String activeFormulaId,
		String operatorName,
		boolean canOperate,
		long stageRemainingMillis,
		long stageDurationMillis,
		long actionCooldownRemainingMillis,
		String status,
		List<Formula> formulas,
		List<Stock> ingredientInventory) {
	public static final String IDLE = "idle";
	public static final String GRINDING = "grinding";
	public static final String HEATING = "heating";
	public static final String DISTILLING = "distilling";
	public static final String BOTTLING = "bottling";
	public static final String READY = "ready";
	public static final String BLOCKED = "blocked";

	public AlchemyClientView {
		// A null position is replaced by a fixed constant, so stationPos is never null.
		stationPos = stationPos == null ? class_2338.field_10980 : stationPos.method_10062();
		// Stage goes through normalizeStage, so null or unknown text becomes IDLE.
		stage = normalizeStage(stage);
		// This uses the same clean limit of 48 as Formula.id, so activeFormula compares ids that
		// were processed the same way.
		activeFormulaId = clean(activeFormulaId, 48);
		operatorName = clean(operatorName, 80);
		// Negative durations and cooldowns clamp to 0.
		stageRemainingMillis = positive(stageRemainingMillis);
		stageDurationMillis = positive(stageDurationMillis);
		actionCooldownRemainingMillis = positive(actionCooldownRemainingMillis);
		status = clean(status, 240);
		// Formulas with a blank id are dropped here.
		formulas = immutableFormulas(formulas);
		ingredientInventory = immutableStocks(ingredientInventory);
	}

	/**
	 * Returns the first formula whose id matches, or null when none does. An empty activeFormulaId
	 * never matches, because formulas with a blank id are filtered out.
	 */
	public Formula activeFormula() {
		for (Formula formula : formulas) {
			if (formula.id().equals(activeFormulaId)) {
				return formula;
			}
		}
		return null;
	}

	/**
	 * Runs the same search as activeFormula but returns the position in the list, or -1 when no
	 * formula matches.
	 */
	public int activeFormulaIndex() {
		for (int index = 0; index < formulas.size(); index++) {
			if (formulas.get(index).id().equals(activeFormulaId)) {
				return index;
			}
		}
		return -1;
	}

	public static String normalizeStage(String rawStage) {
		// The input is stripped, cut to 24 characters and lowercased with Locale.ROOT, so the
		// result does not depend on the default locale; for example " Chauffe " becomes "chauffe",
		// which maps to HEATING.
		String normalized = clean(rawStage, 24).toLowerCase(Locale.ROOT);
		return switch (normalized) {
			case GRINDING, "broyage" -> GRINDING;
			case HEATING, "chauffe" -> HEATING;
			case DISTILLING, "distillation" -> DISTILLING;
			case BOTTLING, "embouteillage" -> BOTTLING;
			// Both the accented and the unaccented spelling are accepted.
			case READY, "termine", "terminé" -> READY;
			case BLOCKED, "orphaned", "bloque", "bloqué", "illisible" -> BLOCKED;
			// Null, empty and unrecognised stages all fall back to IDLE.
			default -> IDLE;
		};
	}

	public record Formula(
			String id,
			String label,
			String description,
			class_1799 output,
			List<Reagent> reagents,
			long grindingMillis,
			long heatingMillis,
			long distillingMillis,
			long bottlingMillis,
			String unavailableReason) {
		/**
		 * Convenience constructor that supplies an empty unavailableReason.
		 */
		public Formula(
				String id,
				String label,
				String description,
				class_1799 output,
				List<Reagent> reagents,
				long grindingMillis,
				long heatingMillis,
				long distillingMillis,
				long bottlingMillis) {
			this(id, label, description, output, reagents, grindingMillis, heatingMillis, distillingMillis, bottlingMillis, "");
		}

		public Formula {
			id = clean(id, 48);
			label = clean(label, 96);
			description = clean(description, 200);
			// Stores a copy of the stack; a null or empty stack becomes the shared empty constant.
			output = copyStack(output);
			reagents = immutableReagents(reagents);
			grindingMillis = positive(grindingMillis);
			heatingMillis = positive(heatingMillis);
			distillingMillis = positive(distillingMillis);
			bottlingMillis = positive(bottlingMillis);
			unavailableReason = clean(unavailableReason, 160);
		}

		/**
		 * Rebuilds the formula through the canonical constructor, so the reason is stripped and
		 * cut to 160 characters. Re-cleaning the other fields leaves them unchanged.
		 */
		public Formula withRestriction(String reason) {
			return new Formula(id, label, description, output, reagents, grindingMillis, heatingMillis, distillingMillis, bottlingMillis, reason);
		}

		@Override
		public class_1799 output() {
			return copyStack(output);
		}

		/**
		 * The stage is normalised first, so an alias such as "broyage" returns grindingMillis;
		 * idle, ready and blocked all return 0.
		 */
		public long durationForStage(String stage) {
			return switch (normalizeStage(stage)) {
				case GRINDING -> grindingMillis;
				case HEATING -> heatingMillis;
				case DISTILLING -> distillingMillis;
				case BOTTLING -> bottlingMillis;
				default -> 0L;
			};
		}
	}

	public record Reagent(
			String itemId,
			String label,
			class_1799 icon,
			int required,
			int available) {
		public Reagent {
			itemId = clean(itemId, 128);
			label = clean(label, 80);
			icon = copyStack(icon);
			// Negative counts clamp to 0.
			required = Math.max(0, required);
			available = Math.max(0, available);
		}

		@Override
		public class_1799 icon() {
			return copyStack(icon);
		}

		/**
		 * Also true when both counts are 0.
		 */
		public boolean availableInRequiredQuantity() {
			return available >= required;
		}
	}

	public record Stock(class_1799 stack, int amount) {
		public Stock {
			stack = copyStack(stack);
			amount = Math.max(0, amount);
		}

		@Override
		public class_1799 stack() {
			return copyStack(stack);
		}
	}

	private static List<Formula> immutableFormulas(List<Formula> source) {
		// Null or empty input yields the shared empty immutable list.
		if (source == null || source.isEmpty()) {
			return List.of();
		}
		ArrayList<Formula> result = new ArrayList<>(source.size());
		for (Formula formula : source) {
			if (formula != null && !formula.id().isBlank()) {
				result.add(formula);
			}
		}
		// Nulls are removed first because List.copyOf rejects null elements.
		return List.copyOf(result);
	}

	private static List<Reagent> immutableReagents(List<Reagent> source) {
		if (source == null || source.isEmpty()) {
			return List.of();
		}
		ArrayList<Reagent> result = new ArrayList<>(source.size());
		for (Reagent reagent : source) {
			if (reagent != null) {
				result.add(reagent);
			}
		}
		return List.copyOf(result);
	}

	private static List<Stock> immutableStocks(List<Stock> source) {
		if (source == null || source.isEmpty()) {
			return List.of();
		}
		ArrayList<Stock> result = new ArrayList<>(source.size());
		for (Stock stock : source) {
			// stack() returns a copy, so testing it for emptiness does not touch the stored stack.
			// Stocks with an amount of 0 are dropped as well.
			if (stock != null && !stock.stack().method_7960() && stock.amount() > 0) {
				result.add(stock);
			}
		}
		return List.copyOf(result);
	}

	private static class_1799 copyStack(class_1799 stack) {
		// Null and empty stacks both become the shared empty constant; any other stack is copied.
		return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_7972();
	}

	private static long positive(long value) {
		return Math.max(0L, value);
	}

	private static String clean(String value, int maximumLength) {
		// Null becomes "", so no string field is ever null.
		String clean = value == null ? "" : value.strip();
		// Cuts to the first maximumLength characters; for example, a 300-character status keeps
		// its first 240.
		return clean.length() <= maximumLength ? clean : clean.substring(0, maximumLength);
	}
}
