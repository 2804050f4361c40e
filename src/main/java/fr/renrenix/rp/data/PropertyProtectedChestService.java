/*
 * Decides whether a player may open one of a property's registered chests, and opens it. inspect
 * filters the chest-kind blocks and checks role and key, with staff exempt from the key. It then
 * walks the chests nearest first and picks the first one that is in the player's world, within
 * reach, holds a container and passes both the per-position check and the check of the property
 * covering it. openNearest reruns inspect and opens the menu built from the chosen block's state,
 * sending the inspect message or a blocked message on failure.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.items.PropertyKeyItem;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;

public final class PropertyProtectedChestService {
	/**
	 * Compared with squared distances, so this is a 6-block reach, which matches the player
	 * message.
	 */
	private static final double REACH_SQUARED = 36.0;

	private PropertyProtectedChestService() {
	}

	/**
	 * hasRegistered says whether the property has any chest entries at all. position is set only
	 * when a chest was chosen, and canOpen tests only that.
	 */
	public record Access(boolean hasRegistered, class_2338 position, String message) {
		public boolean canOpen() {
			return position != null;
		}
	}

	public static Access inspect(class_3222 player, PropertyManager.Property property) {
		if (player == null || property == null)
			return new Access(false, null, "Propriété indisponible.");
		List<PropertyManager.ProtectedBlock> registered = property.protectedBlocks.stream()
				.filter(candidate -> "coffre".equals(candidate.kind)).toList();
		if (registered.isEmpty())
			return new Access(false, null, "Aucun coffre physique n’est assigné à ce lieu.");
		if (!PropertyManager.canAccessPhysicalChests(player, property))
			return new Access(true, null, "Votre rôle ne permet pas d’ouvrir les coffres de ce lieu.");
		if (!RenrenixPermissions.isStaff(player) && !PropertyKeyItem.hasKey(player, property))
			return new Access(true, null, "Gardez la clé valide de cette propriété dans votre sac.");
		class_3218 world = player.method_51469();
		String worldId = world.method_27983().method_29177().toString();
		// Set once any chest passes the world and reach test, so the final message can tell
		// "blocked" apart from "come closer".
		boolean nearby = false;
		// Closest registered chests are tried first.
		for (PropertyManager.ProtectedBlock block : registered.stream()
				.sorted(Comparator.comparingDouble(entry -> player.method_5649(entry.x + 0.5, entry.y + 0.5, entry.z + 0.5)))
				.toList()) {
			class_2338 pos = new class_2338(block.x, block.y, block.z);
			// block.world is compared as text with the player's dimension id, so chests stored in
			// another dimension are skipped.
			if (!worldId.equals(block.world) || player.method_5707(class_243.method_24953(pos)) > REACH_SQUARED)
				continue;
			nearby = true;
			if (!world.method_22340(pos) || !(world.method_8321(pos) instanceof class_1263)
					|| !PropertyManager.canAccessPhysicalChestAt(player, property, pos)
					|| !effectiveProtectionAllows(player, world, pos))
				continue;
			class_2680 state = world.method_8320(pos);
			// A null menu factory from the block state means nothing can be opened, so that chest
			// is passed over like a blocked one.
			if (!otherHalfAllowed(player, world, pos, state) || state.method_26196(world, pos) == null)
				continue;
			return new Access(true, pos.method_10062(), "Un coffre physique est à portée. La clé et les permissions seront vérifiées à l’ouverture.");
		}
		return new Access(true, null, nearby
				? "Le coffre proche est absent, bloqué ou soumis à une permission particulière."
				: "Rapprochez-vous d’un coffre assigné, à moins de six blocs, en restant près du registre.");
	}

	/**
	 * Blocks that are not class_2281, or whose field_10770 value is class_2745.field_12569, pass
	 * as they are. Otherwise the neighbour in the direction given by class_2281.method_9758 must
	 * also be a container within reach and allowed by its own covering protection.
	 */
	private static boolean otherHalfAllowed(class_3222 player, class_3218 world, class_2338 pos, class_2680 state) {
		if (!(state.method_26204() instanceof class_2281)
				|| state.method_11654(class_2281.field_10770) == class_2745.field_12569)
			return true;
		class_2338 other = pos.method_10093(class_2281.method_9758(state));
		return world.method_22340(other)
				&& world.method_8321(other) instanceof class_1263
				&& player.method_5707(class_243.method_24953(other)) <= REACH_SQUARED
				&& effectiveProtectionAllows(player, world, other);
	}

	/**
	 * The property actually protecting this position may differ from the one being inspected. With
	 * no such property access is allowed; otherwise the player needs position access there plus
	 * staff rights or that property's key.
	 */
	private static boolean effectiveProtectionAllows(class_3222 player, class_3218 world, class_2338 pos) {
		PropertyManager.Property protection = PropertyManager.propertyProtectingContainer(world, pos);
		return protection == null || PropertyManager.canAccessPhysicalChestAt(player, protection, pos)
				&& (RenrenixPermissions.isStaff(player) || PropertyKeyItem.hasKey(player, protection));
	}

	public static boolean openNearest(class_3222 player, int propertyId) {
		if (!NpcServiceAccess.requireIdentity(player))
			return false;
		// Inspection runs again here, so the target is re-checked at the moment of opening.
		Access access = inspect(player, PropertyManager.get(player.method_5682(), propertyId));
		if (!access.canOpen()) {
			player.method_7353(RpText.error(access.message()), false);
			return false;
		}
		class_3218 world = player.method_51469();
		class_3908 factory = world.method_8320(access.position()).method_26196(world, access.position());
		// A null factory or an empty result from the open call falls through to the blocked
		// message.
		if (factory != null && player.method_17355(factory).isPresent())
			return true;
		player.method_7353(RpText.error("Ce coffre est bloqué ou verrouillé. Libérez son ouverture ou utilisez sa clé."), false);
		return false;
	}
}
