/*
 * Registers two identical staff-only command trees, "portail" and "portal", for placing, tuning,
 * listing and deleting decorative portals stored by DecorativePortalManager. Each handler makes
 * one call to the manager. A null or false result is treated as failure: the handler sends an
 * error and returns 0. Otherwise it echoes the values the manager stored and returns 1, or the
 * portal count for list. Brigadier rejects out-of-range numeric arguments before any handler runs,
 * so the handlers do not check bounds again, and format keeps every float short in chat.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import fr.renrenix.rp.data.DecorativePortalManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2262;
import net.minecraft.class_2338;

/** Gestion administrative des portails visuels purement décoratifs. */
public final class DecorativePortalCommands {
	private DecorativePortalCommands() {
	}

	/**
	 * Both aliases come from the same factory, so their trees cannot drift apart; each call builds
	 * a separate tree.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(root("portail"));
		dispatcher.register(root("portal"));
	}

	/**
	 * The staff check sits on the root node, so it guards every branch. set, remove and list put
	 * the keyword first, while the per-portal settings take the id first, as in "<root> <id> rayon
	 * <blocs>". Parser bounds are 1 to 48 for the radius, -180 to 180 for each rotation axis and
	 * 32 to 2048 for visibility. The id under set is a plain word without suggestions, since it
	 * may name a portal that does not exist yet.
	 */
	private static LiteralArgumentBuilder<class_2168> root(String literal) {
		return class_2170.method_9247(literal).requires(RenrenixPermissions::isStaff)
				.then(class_2170.method_9247("set").then(class_2170.method_9244("id", StringArgumentType.word())
						.then(class_2170.method_9244("position", class_2262.method_9698())
								.executes(context -> set(context.getSource(), StringArgumentType.getString(context, "id"),
										class_2262.method_48299(context, "position"))))))
				.then(class_2170.method_9247("remove").then(idArgument()
						.executes(context -> remove(context.getSource(), StringArgumentType.getString(context, "id")))))
				.then(class_2170.method_9247("list").executes(context -> list(context.getSource())))
				.then(idArgument()
						.then(class_2170.method_9247("rayon")
								.then(class_2170.method_9244("blocs", FloatArgumentType.floatArg(1.0F, 48.0F)).executes(context -> radius(
										context.getSource(), StringArgumentType.getString(context, "id"),
										FloatArgumentType.getFloat(context, "blocs")))))
						.then(class_2170.method_9247("rotation")
								.then(class_2170.method_9244("x", FloatArgumentType.floatArg(-180.0F, 180.0F))
										.then(class_2170.method_9244("y", FloatArgumentType.floatArg(-180.0F, 180.0F))
												.then(class_2170.method_9244("z", FloatArgumentType.floatArg(-180.0F, 180.0F))
														.executes(context -> rotation(context.getSource(),
																StringArgumentType.getString(context, "id"),
																FloatArgumentType.getFloat(context, "x"),
																FloatArgumentType.getFloat(context, "y"),
																FloatArgumentType.getFloat(context, "z")))))))
						.then(class_2170.method_9247("distance")
								.then(class_2170.method_9244("blocs", IntegerArgumentType.integer(32, 2048))
										.executes(context -> distance(context.getSource(),
												StringArgumentType.getString(context, "id"),
												IntegerArgumentType.getInteger(context, "blocs"))))));
	}

	/**
	 * The lambda reads the portal list each time completion is requested, so newly placed portals
	 * are suggested without registering the command again.
	 */
	private static RequiredArgumentBuilder<class_2168, String> idArgument() {
		return class_2170.method_9244("id", StringArgumentType.word()).suggests((context, builder) -> class_2172.method_9265(
				DecorativePortalManager.list(context.getSource().method_9211()).stream().map(portal -> portal.id).toList(),
				builder));
	}

	/**
	 * Unlike the other handlers, this one passes method_9225 of the source to the manager rather
	 * than method_9211. A null result means the id failed the manager's format check, which the
	 * error text describes as a-z, 0-9, _ or -. The success line reports the radius and visibility
	 * held by the returned portal, not values chosen here.
	 */
	private static int set(class_2168 source, String id, class_2338 position) {
		DecorativePortalManager.DecorativePortal portal = DecorativePortalManager.set(source.method_9225(), id, position);
		if (portal == null) {
			source.method_9213(RpText.error("ID invalide : utilisez a-z, 0-9, _ ou -."));
			return 0;
		}
		source.method_9226(() -> RpText.success("Portail décoratif '" + portal.id + "' placé en "
				+ position.method_10263() + " " + position.method_10264() + " " + position.method_10260() + ". Rayon "
				+ format(portal.radius) + ", visibilité " + portal.visibilityDistance + " blocs."), false);
		return 1;
	}

	/**
	 * A null result means no portal has this id. The reply shows portal.radius as stored by the
	 * manager rather than the raw argument.
	 */
	private static int radius(class_2168 source, String id, float radius) {
		DecorativePortalManager.DecorativePortal portal = DecorativePortalManager.setRadius(source.method_9211(), id,
				radius);
		if (portal == null) {
			return missing(source, id);
		}
		source.method_9226(() -> RpText.success("Rayon du portail '" + portal.id + "' : " + format(portal.radius)
				+ " blocs."), false);
		return 1;
	}

	/**
	 * The arguments x, y and z are echoed back as the portal's pitch, yaw and roll, in that order.
	 */
	private static int rotation(class_2168 source, String id, float x, float y, float z) {
		DecorativePortalManager.DecorativePortal portal = DecorativePortalManager.setRotation(source.method_9211(), id,
				x, y, z);
		if (portal == null) {
			return missing(source, id);
		}
		source.method_9226(() -> RpText.success("Rotation du portail '" + portal.id + "' : X "
				+ format(portal.pitch) + "°, Y " + format(portal.yaw) + "°, Z " + format(portal.roll) + "°."), false);
		return 1;
	}

	/**
	 * Follows the same pattern as radius, with the integer visibility echoed back unformatted.
	 */
	private static int distance(class_2168 source, String id, int distance) {
		DecorativePortalManager.DecorativePortal portal = DecorativePortalManager
				.setVisibilityDistance(source.method_9211(), id, distance);
		if (portal == null) {
			return missing(source, id);
		}
		source.method_9226(() -> RpText.success("Visibilité du portail '" + portal.id + "' : "
				+ portal.visibilityDistance + " blocs."), false);
		return 1;
	}

	/**
	 * The manager reports removal with a boolean, so the success message uses the typed id because
	 * no portal object is returned.
	 */
	private static int remove(class_2168 source, String id) {
		if (!DecorativePortalManager.remove(source.method_9211(), id)) {
			return missing(source, id);
		}
		source.method_9226(() -> RpText.success("Portail décoratif '" + id + "' supprimé."), false);
		return 1;
	}

	/**
	 * The header is sent even when the list is empty, and the method then returns 0. Coordinates
	 * are cast to float so that format shows 12.0 as "12" and 12.25 as "12.3" or similar.
	 */
	private static int list(class_2168 source) {
		List<DecorativePortalManager.DecorativePortal> portals = DecorativePortalManager.list(source.method_9211());
		source.method_9226(() -> RpText.header("Portails décoratifs — " + portals.size()), false);
		for (DecorativePortalManager.DecorativePortal portal : portals) {
			source.method_9226(() -> RpText.info(portal.id + " — " + portal.world + " — "
					+ format((float) portal.x) + " " + format((float) portal.y) + " "
					+ format((float) portal.z) + " — rayon " + format(portal.radius) + " — rotation "
					+ format(portal.pitch) + "/" + format(portal.yaw) + "/" + format(portal.roll)
					+ " — visibilité " + portal.visibilityDistance), false);
		}
		return portals.size();
	}

	/**
	 * Returns 0 so that callers can pass its result straight back as the command result.
	 */
	private static int missing(class_2168 source, String id) {
		source.method_9213(RpText.error("Portail décoratif introuvable : " + id + "."));
		return 0;
	}

	/**
	 * A whole value prints as an integer, so 12.0 gives "12". Any other value gets one decimal, so
	 * 3.14 gives "3.1". Locale.ROOT keeps the dot as the decimal separator on every server locale.
	 */
	private static String format(float value) {
		return value == Math.round(value) ? Integer.toString(Math.round(value))
				: String.format(Locale.ROOT, "%.1f", value);
	}
}
