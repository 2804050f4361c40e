/*
 * Registers /wiki, which sends an administrator player a serialized AdminWikiSnapshot of the
 * source's command dispatcher on the OPEN_ADMIN_WIKI channel. The public snapshot method and open
 * both repeat the administrator check, so each throws ADMIN_ONLY without rights, whatever calls
 * it. open sends a message to the client if it cannot receive the channel. The packet buffer is
 * released on every path that does not end in a successful send.
 */
package fr.renrenix.rp.wiki;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Administrator-only /wiki command and its server-to-client catalogue synchronization. */
public final class WikiCommands {
	/** Channel used to send the catalogue to the client. */
	public static final class_2960 OPEN_ADMIN_WIKI = new class_2960("renrenix_rp", "open_admin_wiki");

	private static final Logger LOGGER = LoggerFactory.getLogger("Renrenix/AdminWiki");
	private static final SimpleCommandExceptionType ADMIN_ONLY = new SimpleCommandExceptionType(class_2561.method_43470("Ce répertoire est réservé aux administrateurs."));

	private WikiCommands() {
	}

	/** Registers the /wiki entry point, absent for non-administrators. */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		// requires hides and blocks the node for any source that fails isAdministrator.
		dispatcher.register(class_2170.method_9247("wiki")
				.requires(RenrenixPermissions::isAdministrator)
				.executes(context -> open(context.getSource())));
	}

	/** Builds the current snapshot after checking that the source is an administrator player. */
	public static AdminWikiSnapshot snapshot(class_2168 source) throws CommandSyntaxException {
		if (!RenrenixPermissions.isAdministrator(source)) {
			throw ADMIN_ONLY.create();
		}
		source.method_9207();
		return WikiCommandTree.snapshot(source.method_9211().method_3734().method_9235(), source);
	}

	private static int open(class_2168 source) throws CommandSyntaxException {
		if (!RenrenixPermissions.isAdministrator(source)) {
			throw ADMIN_ONLY.create();
		}
		class_3222 player = source.method_9207();
		// Checked before building the snapshot, so a client that has not registered the channel
		// costs no tree walk.
		if (!ServerPlayNetworking.canSend(player, OPEN_ADMIN_WIKI)) {
			source.method_9213(RpText.error("Mettez Renrenix à jour pour ouvrir le répertoire des commandes."));
			return 0;
		}

		class_2540 response = PacketByteBufs.create();
		boolean handedToNetwork = false;
		try {
			// write or send may throw before the flag is set, in which case the finally block
			// releases the buffer.
			snapshot(source).write(response);
			ServerPlayNetworking.send(player, OPEN_ADMIN_WIKI, response);
			handedToNetwork = true;
			return 1;
		} catch (IllegalArgumentException | IllegalStateException exception) {
			LOGGER.error("Impossible de préparer le catalogue administratif", exception);
			source.method_9213(RpText.error("Le répertoire n'a pas pu être préparé. Consultez le journal Renrenix."));
			return 0;
		} finally {
			// Release the buffer unless it was handed to the network.
			if (!handedToNetwork) {
				response.release();
			}
		}
	}
}
