/*
 * Turns the live Brigadier dispatcher into an AdminWikiSnapshot listing the commands whose
 * executor class sits under the fr.renrenix.rp package. ownedRoots finds the top-level nodes whose
 * subtree holds such an executor, also following redirects that do not point at the root. snapshot
 * checks each of those roots against WikiCatalogue and groups them by catalogue family. It then
 * walks each root with walk, which carries per-branch path, literal, parameter and example lists
 * and calls emit at every node. emit records a Usage only for owned executors, and keeps an
 * example only when the dispatcher parses it completely. parameterDescription, range and
 * argumentExample turn argument types into French text and sample values.
 */
package fr.renrenix.rp.wiki;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2277;

/** Snapshots the live Brigadier tree and reports Renrenix ownership. */
public final class WikiCommandTree {
	private WikiCommandTree() {
	}

	/** Returns every installed Renrenix command root currently present in the dispatcher. */
	public static <S> Set<String> ownedRoots(CommandDispatcher<S> dispatcher) {
		// The TreeSet keeps root names alphabetical, and snapshot relies on that order when it
		// picks a family's fallback primary name.
		Set<String> roots = new TreeSet<>();
		for (CommandNode<S> root : dispatcher.getRoot().getChildren()) {
			// Each root gets a fresh identity set, so a node shared by two roots is not skipped
			// for the second one. Nodes are tracked by instance, whatever equals they define.
			if (ownedSubtree(root, Collections.newSetFromMap(new IdentityHashMap<>()))) {
				roots.add(root.getName());
			}
		}
		return roots;
	}

	private static <S> boolean ownedSubtree(CommandNode<S> node, Set<CommandNode<S>> visited) {
		// A node already seen in this search returns false. This ends redirect cycles, and a node
		// reached twice is not searched twice.
		if (!visited.add(node)) {
			return false;
		}
		if (ownedCommand(node)) {
			return true;
		}
		// Redirects to the dispatcher root are not followed. Following them would reach every
		// top-level command, so any root redirecting there would count as owned as soon as one
		// Renrenix command existed.
		if (concreteRedirect(node) && ownedSubtree(node.getRedirect(), visited)) {
			return true;
		}
		for (CommandNode<S> child : node.getChildren()) {
			if (ownedSubtree(child, visited)) {
				return true;
			}
		}
		return false;
	}

	/** Ownership is derived from the executor class. */
	private static boolean ownedCommand(CommandNode<?> node) {
		// Nodes without an executor never count. The trailing dot in the prefix keeps packages
		// like fr.renrenix.rpx from matching.
		return node.getCommand() != null && node.getCommand().getClass().getName().startsWith("fr.renrenix.rp.");
	}

	/** True when the node redirects somewhere other than the dispatcher root. */
	private static boolean concreteRedirect(CommandNode<?> node) {
		return node.getRedirect() != null && !(node.getRedirect() instanceof RootCommandNode<?>);
	}

	/** Builds and validates the catalogue of every installed Renrenix command. */
	public static <S> AdminWikiSnapshot snapshot(CommandDispatcher<S> dispatcher, S source) {
		return snapshot(dispatcher, source, null);
	}

	/** Same as above, limited to the given root names when restrictedTo is not null. */
	public static <S> AdminWikiSnapshot snapshot(CommandDispatcher<S> dispatcher, S source, Set<String> restrictedTo) {
		WikiCatalogue catalogue = WikiCatalogue.get();
		Set<String> runtimeRoots = ownedRoots(dispatcher);
		if (restrictedTo != null) {
			// The restriction is applied before the documentation check. Undocumented roots
			// outside restrictedTo therefore do not fail the snapshot, and requested names that
			// are not installed simply drop out.
			runtimeRoots.retainAll(restrictedTo);
		}
		Set<String> missing = new TreeSet<>(runtimeRoots);
		missing.removeAll(catalogue.rootNames());
		if (!missing.isEmpty()) {
			throw new IllegalStateException("Commandes non documentées : " + String.join(", ", missing));
		}

		Map<String, List<String>> roots = new TreeMap<>();
		for (String runtimeRoot : runtimeRoots) {
			// Groups runtime roots under their catalogue family name. For example, if installed
			// roots "rpa" and "rpb" both map to family "rpb", the map gets "rpb" -> [rpa, rpb], in
			// runtimeRoots' alphabetical order.
			roots.computeIfAbsent(catalogue.root(runtimeRoot).root(), ignored -> new ArrayList<>()).add(runtimeRoot);
		}

		List<AdminWikiSnapshot.Entry> entries = new ArrayList<>();
		for (Map.Entry<String, List<String>> family : roots.entrySet()) {
			WikiCatalogue.Root metadata = catalogue.root(family.getKey());
			List<AdminWikiSnapshot.Usage> usages = new ArrayList<>();
			for (String runtimeRoot : family.getValue()) {
				CommandNode<S> child = dispatcher.getRoot().getChild(runtimeRoot);
				// Each runtime root starts with empty accumulators and its own visited set. All
				// roots of one family add to the same usages list.
				walk(dispatcher, source, child, metadata, List.of(), List.of(), List.of(), List.of(), Collections.newSetFromMap(new IdentityHashMap<>()), usages, 0);
			}
			usages.sort(Comparator.comparing(AdminWikiSnapshot.Usage::syntax));
			// The family name is the primary when it is itself installed. Otherwise the
			// alphabetically first installed alias is used: a family "rpb" with only "rpa"
			// installed yields primary "rpa" and no aliases.
			String primary = family.getValue().contains(metadata.root()) ? metadata.root() : family.getValue().get(0);
			List<String> aliases = family.getValue().stream().filter(alias -> !alias.equals(primary)).toList();
			entries.add(new AdminWikiSnapshot.Entry(primary, metadata.title(), metadata.category(), metadata.summary(), aliases, usages));
		}
		// Entries are ordered by category, then by primary root name. Usages inside an entry were
		// already sorted by syntax.
		entries.sort(Comparator.comparing(AdminWikiSnapshot.Entry::category).thenComparing(AdminWikiSnapshot.Entry::root));
		return new AdminWikiSnapshot(entries);
	}

	/** Recursively walks the authoritative Brigadier tree. */
	private static <S> void walk(CommandDispatcher<S> dispatcher, S source, CommandNode<S> node, WikiCatalogue.Root metadata, List<String> path, List<String> literals, List<AdminWikiSnapshot.Parameter> parameters, List<String> examples, Set<CommandNode<S>> visited, List<AdminWikiSnapshot.Usage> usages, int depth) {
		// Hard limits: a depth of 33 levels or 8192 collected usages aborts the whole snapshot
		// with an IllegalStateException. WikiCommands turns that into an error message.
		if (depth > 32 || usages.size() >= 8192) {
			throw new IllegalStateException("Arbre de commandes trop volumineux");
		}
		// visited holds only the nodes on the current path, because each call removes its node
		// before returning. A node reached through two different branches is documented under each
		// branch, while a loop back to an ancestor stops here.
		if (!visited.add(node)) {
			return;
		}
		// Copies the accumulators so that siblings never see each other's additions.
		List<String> nextPath = new ArrayList<>(path);
		List<String> nextLiterals = new ArrayList<>(literals);
		List<String> nextExamples = new ArrayList<>(examples);
		List<AdminWikiSnapshot.Parameter> nextParameters = new ArrayList<>(parameters);
		// Argument nodes appear as <name> in the syntax, add a Parameter and add a sample value.
		// Literals appear verbatim in the path, the literal list and the example.
		if (node instanceof ArgumentCommandNode<?, ?> argument) {
			nextPath.add("<" + node.getName() + ">");
			nextParameters.add(new AdminWikiSnapshot.Parameter(node.getName(), parameterDescription(argument)));
			nextExamples.add(argumentExample(argument));
		} else {
			nextPath.add(node.getName());
			nextLiterals.add(node.getName());
			nextExamples.add(node.getName());
		}

		// emit runs for every node and filters out non-owned executors itself, so an intermediate
		// literal without a Renrenix executor adds no usage.
		emit(dispatcher, source, node, metadata, nextPath, nextLiterals, nextParameters, nextExamples, usages);
		for (CommandNode<S> child : node.getChildren()) {
			walk(dispatcher, source, child, metadata, nextPath, nextLiterals, nextParameters, nextExamples, visited, usages, depth + 1);
		}
		// A redirect target's executor and children are documented under the redirecting node's
		// path, not the target's own name. Input after the redirecting node continues at the
		// target.
		if (concreteRedirect(node)) {
			CommandNode<S> target = node.getRedirect();
			// Skips a target already on the current path. The target is marked only while it is
			// being expanded, and removed again at the end.
			if (!visited.contains(target)) {
				visited.add(target);
				emit(dispatcher, source, target, metadata, nextPath, nextLiterals, nextParameters, nextExamples, usages);
				for (CommandNode<S> child : target.getChildren()) {
					walk(dispatcher, source, child, metadata, nextPath, nextLiterals, nextParameters, nextExamples, visited, usages, depth + 1);
				}
				visited.remove(target);
			}
		}
		visited.remove(node);
	}

	/** Adds a usage for the node when its executor belongs to Renrenix. */
	private static <S> void emit(CommandDispatcher<S> dispatcher, S source, CommandNode<S> node, WikiCatalogue.Root metadata, List<String> path, List<String> literals, List<AdminWikiSnapshot.Parameter> parameters, List<String> examples, List<AdminWikiSnapshot.Usage> usages) {
		if (!ownedCommand(node)) {
			return;
		}
		// A catalogue example for this exact path takes precedence. Only when it is empty are the
		// generated per-node samples joined with spaces.
		String example = WikiCatalogue.get().example(metadata, path);
		if (example.isEmpty()) {
			example = String.join(" ", examples);
		}
		// A "<" means some argument had no derivable sample. For example, literal "give" followed
		// by an argument "item" of an unhandled type gives "give <item>", so no example is shown.
		if (example.contains("<")) {
			example = "";
		} else {
			// Keep the example only if it parses completely for this source.
			ParseResults<S> parse = dispatcher.parse(example, source);
			// The example survives only if parsing consumes all input without errors for this
			// source. Parsing does not execute the command.
			if (parse.getReader().canRead() || !parse.getExceptions().isEmpty()) {
				example = "";
			}
		}
		// The syntax always gets a leading slash. The example gets one only when it is non-empty,
		// so a dropped example stays an empty string.
		usages.add(new AdminWikiSnapshot.Usage("/" + String.join(" ", path), WikiCatalogue.get().describe(metadata, literals), parameters, example.isEmpty() ? "" : "/" + example));
	}

	/** Converts a concrete Brigadier argument type to text. */
	private static String parameterDescription(ArgumentCommandNode<?, ?> node) {
		ArgumentType<?> type = node.getType();
		String format;
		// Each numeric bound is compared with the type's full-range default, so only bounds
		// actually declared on the argument are described.
		if (type instanceof IntegerArgumentType integer) {
			format = "Entier" + range(integer.getMinimum(), integer.getMaximum(), Integer.MIN_VALUE, Integer.MAX_VALUE) + ".";
		} else if (type instanceof LongArgumentType integer) {
			format = "Entier" + range(integer.getMinimum(), integer.getMaximum(), Long.MIN_VALUE, Long.MAX_VALUE) + ".";
		} else if (type instanceof FloatArgumentType number) {
			// The float and double defaults use -MAX_VALUE as the lower bound, because MIN_VALUE
			// is the smallest positive value in those types.
			format = "Nombre" + range(number.getMinimum(), number.getMaximum(), -Float.MAX_VALUE, Float.MAX_VALUE) + ".";
		} else if (type instanceof DoubleArgumentType number) {
			format = "Nombre" + range(number.getMinimum(), number.getMaximum(), -Double.MAX_VALUE, Double.MAX_VALUE) + ".";
		} else if (type instanceof BoolArgumentType) {
			format = "Valeurs : true ou false.";
		} else if (type instanceof class_2262 || type instanceof class_2277) {
			format = "Trois coordonnées X Y Z ; ~ utilise la position actuelle.";
		} else if (type instanceof class_2186) {
			format = "Nom ou sélecteur conforme au nombre de cibles autorisé.";
		} else if (type instanceof class_2232) {
			format = "Identifiant espace_de_noms:nom.";
		} else if (type instanceof StringArgumentType strings) {
			format = switch (strings.getType()) {
				case SINGLE_WORD -> "Un seul mot, sans espace.";
				case QUOTABLE_PHRASE -> "Placez le texte entre guillemets s'il contient des espaces.";
				case GREEDY_PHRASE -> "Tout le texte restant, espaces compris.";
			};
		} else {
			// Unhandled types fall back to at most three of the type's own examples. If the type
			// offers none, the text reads "Format proposé : .".
			format = "Format proposé : " + String.join(" ; ", type.getExamples().stream().limit(3).toList()) + ".";
		}
		// The catalogue's meaning for the argument name comes first, followed by the format
		// sentence.
		return WikiCatalogue.get().parameterMeaning(node.getName()) + " " + format;
	}

	/** Describes the declared bounds of a numeric argument, or nothing when unbounded. */
	private static String range(Number minimum, Number maximum, Number defaultMinimum, Number defaultMaximum) {
		// Compared as doubles so one method serves all four numeric types.
		// IntegerArgumentType.integer(0, 64) gives " de 0 à 64", and a type with only a minimum of
		// 0 gives " supérieur ou égal à 0".
		boolean hasMinimum = minimum.doubleValue() != defaultMinimum.doubleValue();
		boolean hasMaximum = maximum.doubleValue() != defaultMaximum.doubleValue();
		if (hasMinimum && hasMaximum) {
			return " de " + minimum + " à " + maximum;
		}
		if (hasMinimum) {
			return " supérieur ou égal à " + minimum;
		}
		if (hasMaximum) {
			return " inférieur ou égal à " + maximum;
		}
		return "";
	}

	/** Builds a sample value for an argument, or a placeholder when none can be derived. */
	private static String argumentExample(ArgumentCommandNode<?, ?> node) {
		ArgumentType<?> type = node.getType();
		if (type instanceof IntegerArgumentType integer) {
			// Clamps 1 into the declared bounds. Bounds [5, 10] give max(5, min(1, 10)) = 5,
			// bounds [-10, -3] give -3, and an unbounded integer gives 1.
			return Integer.toString(Math.max(integer.getMinimum(), Math.min(1, integer.getMaximum())));
		}
		if (type instanceof LongArgumentType integer) {
			return Long.toString(Math.max(integer.getMinimum(), Math.min(1L, integer.getMaximum())));
		}
		if (type instanceof FloatArgumentType number) {
			// Float.toString and Double.toString render 1 as "1.0".
			return Float.toString(Math.max(number.getMinimum(), Math.min(1F, number.getMaximum())));
		}
		if (type instanceof DoubleArgumentType number) {
			return Double.toString(Math.max(number.getMinimum(), Math.min(1D, number.getMaximum())));
		}
		if (type instanceof BoolArgumentType) {
			return "true";
		}
		if (type instanceof class_2262 || type instanceof class_2277) {
			return "~ ~ ~";
		}
		if (type instanceof class_2186) {
			return "@s";
		}
		// The placeholder contains "<", so emit discards any generated example that includes it.
		return "<" + node.getName() + ">";
	}
}
