/*
 * Registers the staff-only /wall command tree and turns each subcommand into calls on
 * DungeonSelectionManager, which holds the per-player two-corner selection, and
 * BoundaryWallManager, which holds walls keyed by integer id. A wall is built from a complete
 * selection. The selection subcommands set or clear the corners, then set checks the dimension and
 * the 512-wall cap and passes both corners to BoundaryWallManager.create. The changing subcommands
 * (set, delete/remove, enable) also require map.build, report storage failures as errors, and
 * write an audit line only after the change succeeds. Handlers return 0 on failure and a positive
 * value on success.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.data.BoundaryWallManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Commandes /wall. */
public final class BoundaryWallCommands {

	/**
	 * Suggests each stored wall id as text for the id arguments. The list is read on every
	 * suggestion request, so walls that were just created or deleted are reflected at once.
	 */
	private static final SuggestionProvider<class_2168> WALL_IDS = (ctx, builder) -> class_2172.method_9264(
			BoundaryWallManager.list(ctx.getSource().method_9211()).stream()
					.map(wall -> Integer.toString(wall.id)), builder);

	private BoundaryWallCommands() {
	}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		// The root requires staff and prints help when no subcommand is given. delete and remove
		// are two literals bound to the same handler. Ids are parsed as integers of at least 1, so
		// the parser rejects 0 or negative ids before any handler runs. set without a name falls
		// back to "Frontière RP", and the greedy string lets a name contain spaces.
		dispatcher.register(class_2170.method_9247("wall")
				.requires(RenrenixPermissions::isStaff)
				.executes(ctx -> help(ctx.getSource()))
				.then(class_2170.method_9247("selection")
						.executes(ctx -> selection(ctx.getSource(), true))
						.then(class_2170.method_9247("outil").executes(ctx -> giveTool(ctx.getSource())))
						.then(class_2170.method_9247("point1").executes(ctx -> setSelectionPoint(ctx.getSource(), true)))
						.then(class_2170.method_9247("point2").executes(ctx -> setSelectionPoint(ctx.getSource(), false)))
						.then(class_2170.method_9247("effacer").executes(ctx -> clearSelection(ctx.getSource()))))
				.then(class_2170.method_9247("list").executes(ctx -> list(ctx.getSource())))
				.then(class_2170.method_9247("info").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
						.suggests(WALL_IDS)
						.executes(ctx -> info(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))))
				.then(class_2170.method_9247("set").requires(BoundaryWallCommands::canBuild)
						.executes(ctx -> create(ctx.getSource(), "Frontière RP"))
						.then(class_2170.method_9244("nom", StringArgumentType.greedyString())
								.executes(ctx -> create(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))))
				.then(class_2170.method_9247("delete").requires(BoundaryWallCommands::canBuild)
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(WALL_IDS)
								.executes(ctx -> delete(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))))
				.then(class_2170.method_9247("remove").requires(BoundaryWallCommands::canBuild)
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(WALL_IDS)
								.executes(ctx -> delete(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))))
				.then(class_2170.method_9247("enable").requires(BoundaryWallCommands::canBuild)
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(WALL_IDS)
								.then(class_2170.method_9244("actif", BoolArgumentType.bool())
										.executes(ctx -> enable(ctx.getSource(),
												IntegerArgumentType.getInteger(ctx, "id"),
												BoolArgumentType.getBool(ctx, "actif")))))));
	}

	private static int help(class_2168 src) {
		reply(src, RpText.header("MURS INVISIBLES RP"));
		reply(src, RpText.info("/wall selection — donne l'outil ou affiche la sélection actuelle."));
		reply(src, RpText.info("/wall set <nom> — crée un mur avec toute l'épaisseur sélectionnée."));
		reply(src, RpText.info("/wall list · /wall info <id> · /wall enable <id> <true|false> · /wall delete <id>"));
		reply(src, RpText.readable("Les joueurs et les comptes staff en mode admin RP sont repoussés. Le staff actif traverse librement.", class_124.field_1080));
		return 1;
	}

	/**
	 * Shows the selection when it is complete. Otherwise it hands out the tool when
	 * giveWhenMissing is true, which is the only value passed here. Both incomplete branches end
	 * with the click hint and return 1.
	 */
	private static int selection(class_2168 src, boolean giveWhenMissing) {
		class_3222 p = player(src);
		if (p == null) {
			return 0;
		}
		DungeonSelectionManager.Selection selection = DungeonSelectionManager.get(p);
		if (selection != null && selection.isComplete()) {
			reply(src, RpText.success("Sélection actuelle : " + selection.text() + " · dimension "
					+ selection.world() + "."));
			return 1;
		}
		if (giveWhenMissing) {
			giveTool(src);
		} else {
			reply(src, RpText.info("Sélection incomplète."));
		}
		reply(src, RpText.readable("Clic gauche = point 1, clic droit = point 2. Sélectionnez la hauteur et l'épaisseur complètes du mur.", class_124.field_1080));
		return 1;
	}

	private static int giveTool(class_2168 src) {
		class_3222 p = player(src);
		if (p == null) {
			return 0;
		}
		// If method_7270 returns false for the tool stack, the same stack is passed to method_7328
		// as a fallback, so the tool is still handed over.
		class_1799 original = DungeonSelectionManager.createTool();
		if (!p.method_7270(original)) {
			p.method_7328(original, false);
		}
		reply(src, RpText.success("Outil de sélection donné. Clic gauche = point 1, clic droit = point 2."));
		return 1;
	}

	private static int setSelectionPoint(class_2168 src, boolean first) {
		class_3222 p = player(src);
		if (p == null) {
			return 0;
		}
		// The corner is the position returned by p.method_24515(). This handler sends no reply of
		// its own.
		class_2338 anchor = p.method_24515();
		if (first) {
			DungeonSelectionManager.setFirst(p, anchor);
		} else {
			DungeonSelectionManager.setSecond(p, anchor);
		}
		return 1;
	}

	private static int clearSelection(class_2168 src) {
		class_3222 p = player(src);
		if (p == null) {
			return 0;
		}
		DungeonSelectionManager.clear(p);
		reply(src, RpText.success("Sélection effacée."));
		return 1;
	}

	private static int create(class_2168 src, String name) {
		class_3222 p = player(src);
		if (p == null) {
			return 0;
		}
		// getComplete returns null when there is no complete selection, and this handler then
		// stops with 0 without adding a message.
		DungeonSelectionManager.Selection s = DungeonSelectionManager.getComplete(p);
		if (s == null) {
			return 0;
		}
		// The selection stores its dimension as a string. Comparing it with the caller's current
		// dimension id stops a wall from being built from corners recorded in another world.
		String currentDimension = p.method_51469().method_27983().method_29177().toString();
		if (!currentDimension.equals(s.world())) {
			reply(src, RpText.error("La sélection appartient à une autre dimension. Redéfinissez ses deux points ici."));
			return 0;
		}
		class_2338 first = class_2338.method_49638(s.first());
		class_2338 second = class_2338.method_49638(s.second());
		// The cap is checked against the full list before creating, so with 511 walls one more is
		// allowed and the next attempt is refused.
		if (BoundaryWallManager.list(src.method_9211()).size() >= 512) {
			reply(src, RpText.error("Limite de 512 murs atteinte."));
			return 0;
		}
		// A null result means nothing was saved. The audit below runs only after a non-null
		// result, so the log records only walls that were created.
		BoundaryWallManager.BoundaryWall wall = BoundaryWallManager.create(p.method_51469(), name, first, second);
		if (wall == null) {
			reply(src, RpText.error("Sauvegarde impossible : aucun mur n'a été créé. Réessayez ou vérifiez le stockage du monde."));
			return 0;
		}
		reply(src, RpText.success("Mur invisible créé : " + wall.format()));
		audit(src, "wall set id=" + wall.id + " name=\"" + wall.name + "\" world=" + wall.world
				+ " min=" + wall.minX + "," + wall.minY + "," + wall.minZ
				+ " max=" + wall.maxX + "," + wall.maxY + "," + wall.maxZ);
		return 1;
	}

	/**
	 * Enabled walls are shown in one colour and disabled walls in another. The return value is the
	 * wall count, so 3 walls return 3, and an empty list returns 1.
	 */
	private static int list(class_2168 src) {
		List<BoundaryWallManager.BoundaryWall> walls = BoundaryWallManager.list(src.method_9211());
		if (walls.isEmpty()) {
			reply(src, RpText.info("Aucun mur invisible n'est enregistré."));
			return 1;
		}
		reply(src, RpText.header("MURS INVISIBLES · " + walls.size()));
		for (BoundaryWallManager.BoundaryWall wall : walls) {
			reply(src, RpText.readable(wall.format(), wall.enabled ? class_124.field_1060 : class_124.field_1080));
		}
		return walls.size();
	}

	private static int info(class_2168 src, int id) {
		BoundaryWallManager.BoundaryWall wall = BoundaryWallManager.get(src.method_9211(), id);
		if (wall == null) {
			return missing(src, id);
		}
		reply(src, RpText.header("MUR INVISIBLE #" + id));
		reply(src, RpText.info(wall.format()));
		// Each extent is the stored max minus the stored min. For example, minX 10 and maxX 14
		// print 4.
		reply(src, RpText.readable("Dimensions : " + (wall.maxX - wall.minX) + " × "
				+ (wall.maxY - wall.minY) + " × " + (wall.maxZ - wall.minZ) + " bloc(s).",
				class_124.field_1080));
		return 1;
	}

	private static int delete(class_2168 src, int id) {
		// The wall is fetched before deletion for two reasons: a missing id gets the "not found"
		// message instead of the save-failure one, and the wall's name is still available for the
		// audit line after removal.
		BoundaryWallManager.BoundaryWall wall = BoundaryWallManager.get(src.method_9211(), id);
		if (wall == null) {
			return missing(src, id);
		}
		if (!BoundaryWallManager.delete(src.method_9211(), id)) {
			reply(src, RpText.error("Sauvegarde impossible : le mur n'a pas été supprimé. Réessayez ou vérifiez le stockage du monde."));
			return 0;
		}
		reply(src, RpText.success("Mur invisible #" + id + " supprimé."));
		audit(src, "wall delete id=" + id + " name=\"" + wall.name + "\"");
		return 1;
	}

	private static int enable(class_2168 src, int id, boolean enabled) {
		// Existence is checked first, as in delete, so a null from setEnabled can be treated
		// purely as a failed save.
		if (BoundaryWallManager.get(src.method_9211(), id) == null) {
			return missing(src, id);
		}
		BoundaryWallManager.BoundaryWall wall = BoundaryWallManager.setEnabled(src.method_9211(), id, enabled);
		if (wall == null) {
			reply(src, RpText.error("Sauvegarde impossible : l'état du mur n'a pas changé. Réessayez ou vérifiez le stockage du monde."));
			return 0;
		}
		reply(src, RpText.success("Mur invisible #" + id + (enabled ? " activé." : " désactivé.")));
		audit(src, "wall enable id=" + id + " enabled=" + enabled);
		return 1;
	}

	private static int missing(class_2168 src, int id) {
		reply(src, RpText.error("Mur invisible #" + id + " introuvable."));
		return 0;
	}

	/**
	 * When method_44023 gives null, this replies with the in-game error and returns null, and each
	 * caller then stops with 0.
	 */
	private static class_3222 player(class_2168 src) {
		class_3222 p = src.method_44023();
		if (p == null) {
			reply(src, RpText.error("Cette sous-commande doit être utilisée en jeu."));
		}
		return p;
	}

	/**
	 * Audit entries go under the "monde" category together with the source's method_9214 value.
	 */
	private static void audit(class_2168 src, String action) {
		StaffAuditLogger.log(src.method_9211(), "monde",
				src.method_9214(), action);
	}

	/**
	 * Gates set, delete, remove and enable on map.build, on top of the staff check on the root.
	 */
	private static boolean canBuild(class_2168 source) {
		return RenrenixPermissions.has(source, "map.build");
	}

	/**
	 * All replies in this class pass through here, wrapped in a supplier that returns the message
	 * already built.
	 */
	private static void reply(class_2168 src, class_2561 msg) {
		src.method_9226(() -> msg, false);
	}
}
