/*
 * Builds a multi-line text report of the chest-kind protected blocks recorded for a property, for
 * showing to players. Each listed chest is looked up in its recorded world to report whether a
 * container still stands there. Only the first 64 chests are detailed, and a closing line counts
 * the rest.
 */
package fr.renrenix.rp.data;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class PropertyChestSummary {
	private PropertyChestSummary() {
	}

	public static String describe(MinecraftServer server, PropertyManager.Property property) {
		if (server == null || property == null)
			return "Coffres protégés : état indisponible.";
		List<PropertyManager.ProtectedBlock> chests = property.protectedBlocks.stream()
				.filter(block -> "coffre".equals(block.kind)).toList();
		if (chests.isEmpty())
			return "Aucun coffre protégé enregistré pour ce lieu.";
		StringBuilder result = new StringBuilder("Coffres protégés : ").append(chests.size());
		// At most 64 chests get a line each. For example, 70 chests produce 64 lines and a footer
		// reporting 6 others.
		int limit = Math.min(64, chests.size());
		for (int index = 0; index < limit; index++) {
			PropertyManager.ProtectedBlock chest = chests.get(index);
			class_2960 dimension = class_2960.method_12829(chest.world);
			// If the stored world id cannot be parsed, world stays null and the chest is reported
			// as "zone non chargée" instead of failing.
			class_3218 world = dimension == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, dimension));
			class_2338 pos = new class_2338(chest.x, chest.y, chest.z);
			String state = world != null && world.method_22340(pos) ? (world.method_8321(pos) instanceof class_1263 ? "présent" : "bloc absent ou remplacé") : "zone non chargée";
			result.append("\n• ").append(chest.x).append(" / ").append(chest.y).append(" / ").append(chest.z).append(" — ").append(state);
			// Chests with a non-empty per-chest code list also show how many entries that list
			// holds.
			if (chest.allowedCodes != null && !chest.allowedCodes.isEmpty())
				result.append(" · accès particulier : ").append(chest.allowedCodes.size()).append(" personne(s)");
		}
		if (chests.size() > limit)
			result.append("\n… et ").append(chests.size() - limit).append(" autre(s) coffre(s).");
		return result.toString();
	}
}
