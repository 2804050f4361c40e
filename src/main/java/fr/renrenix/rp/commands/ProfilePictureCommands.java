/*
 * Offers /pp only to player sources and opens the profile-picture flow through
 * ProfilePicturePackets with an empty string argument.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.network.ProfilePicturePackets;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

public final class ProfilePictureCommands {
	private ProfilePictureCommands() {
	}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(
				class_2170.<class_2168>method_9247("pp")
						.requires(source -> source.method_9228() instanceof class_3222)
						.executes(context -> {
							// The requires check guarantees a player source, so method_9207 does
							// not throw here.
							ProfilePicturePackets.open(context.getSource().method_9207(), "");
							return 1;
						})
		);
	}
}
