/*
 * Registers a staff-only /renrenix root that mounts the same subtree under three paths:
 * worldspawn, worldspawnpoint and world spawn point. Set, disable and info delegate to
 * PreCharacterSpawnManager. Set and disable report failure when the manager returns false, and on
 * success both reply and write a "monde" entry through StaffAuditLogger. Info only reads the
 * manager's summary.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.PreCharacterSpawnManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2277;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PreCharacterSpawnCommands {
	private PreCharacterSpawnCommands() {}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("renrenix")
				.requires(RenrenixPermissions::isStaff)
				.then(worldSpawnBranch("worldspawn", false))
				.then(worldSpawnBranch("worldspawnpoint", true))
				.then(class_2170.method_9247("world").then(class_2170.method_9247("spawn").then(worldSpawnBranch("point", true))))
		);
	}

	/**
	 * The flag decides what the bare literal does. "worldspawn" alone shows info, while
	 * "worldspawnpoint" and "world spawn point" immediately store the caller's position. The info,
	 * set and disable children behave the same on every path.
	 */
	private static LiteralArgumentBuilder<class_2168> worldSpawnBranch(String literal, boolean setWhenExecuted) {
		var branch = class_2170.<class_2168>method_9247(literal);
		if (setWhenExecuted) {
			branch.executes(context -> setFromPlayer(context.getSource()));
		} else {
			branch.executes(context -> info(context.getSource()));
		}
		return branch
				.then(class_2170.method_9247("info").executes(context -> info(context.getSource())))
				.then(class_2170.<class_2168>method_9247("set")
						.executes(context -> setFromPlayer(context.getSource()))
						.then(class_2170.method_9244("position", class_2277.method_9737())
								.executes(context -> set(context.getSource(), class_2277.method_9736(context, "position")))))
				.then(class_2170.method_9247("disable").executes(context -> disable(context.getSource())));
	}

	/**
	 * method_9207 throws CommandSyntaxException for a non-player source, so the console has to use
	 * "set" with an explicit position.
	 */
	private static int setFromPlayer(class_2168 source) throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		return set(source, player.method_19538());
	}

	/**
	 * The world comes from the source, not from the position argument. Yaw and pitch fall back to
	 * 0 when the source is not a player, for example the console giving coordinates.
	 */
	private static int set(class_2168 source, class_243 position) {
		class_3218 world = source.method_9225();
		class_3222 player = source.method_44023();
		float yaw = player == null ? 0F : player.method_36454();
		float pitch = player == null ? 0F : player.method_36455();
		if (!PreCharacterSpawnManager.configure(source.method_9211(), world, position, yaw, pitch)) {
			source.method_9213(RpText.error("Impossible d'enregistrer le world-spawn de pré-création."));
			return 0;
		}
		// The summary is read after configure, so the reply and the audit line show the stored
		// values.
		source.method_9226(() -> RpText.success("World-spawn de pré-création enregistré : "
				+ PreCharacterSpawnManager.summary(source.method_9211())), false);
		StaffAuditLogger.log(source.method_9211(), "monde", source.method_9214(),
				"pre-character worldspawn set " + PreCharacterSpawnManager.summary(source.method_9211()));
		return 1;
	}

	private static int disable(class_2168 source) {
		if (!PreCharacterSpawnManager.disable(source.method_9211())) {
			source.method_9213(RpText.error("Impossible de désactiver le world-spawn de pré-création."));
			return 0;
		}
		source.method_9226(() -> RpText.success("World-spawn de pré-création désactivé."), false);
		StaffAuditLogger.log(source.method_9211(), "monde", source.method_9214(), "pre-character worldspawn disable");
		return 1;
	}

	private static int info(class_2168 source) {
		source.method_9226(() -> RpText.info("World-spawn de pré-création : "
				+ PreCharacterSpawnManager.summary(source.method_9211())), false);
		return 1;
	}
}
