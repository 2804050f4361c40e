/*
 * Handles /rarete manuscrit|item <niveau>, which writes a rarity onto the stack in the caller's
 * main hand. The manuscrit branch accepts only AlchemyRecipeManuscriptItem stacks, and the item
 * branch refuses them. The rarity is applied to a copy that then replaces the held stack. Each
 * failure replies with an error and returns 0.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.items.AlchemyRecipeManuscriptItem;
import fr.renrenix.rp.items.RpItemRarity;
import fr.renrenix.rp.utils.RpText;

import java.util.Arrays;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

public final class RarityCommands {
	private RarityCommands() {}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		// Gated by permission level 2, not by RenrenixPermissions.isStaff like the other
		// commands.
		dispatcher.register(class_2170.<class_2168>method_9247("rarete")
				.requires(source -> source.method_9259(2))
				.then(target("manuscrit", true))
				.then(target("item", false)));
	}

	/**
	 * The suggestions list every RpItemRarity id, but the argument is a free word, so unknown text
	 * is only rejected later by RpItemRarity.find.
	 */
	private static LiteralArgumentBuilder<class_2168> target(String name, boolean manuscript) {
		return class_2170.<class_2168>method_9247(name)
				.then(class_2170.method_9244("niveau", StringArgumentType.word())
						.suggests((context, builder) -> class_2172.method_9264(
								Arrays.stream(RpItemRarity.values()).map(RpItemRarity::id), builder))
						.executes(context -> setMainHand(context.getSource(), manuscript,
								StringArgumentType.getString(context, "niveau"))));
	}

	private static int setMainHand(
			class_2168 source,
			boolean manuscript,
			String requestedRarity
	) throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		class_1799 stack = player.method_6047();
		if (stack.method_7960()) {
			source.method_9213(RpText.error("Tenez l'objet à modifier dans la main principale."));
			return 0;
		}

		// Checked before the rarity name, so a wrong item type is reported even when the rarity
		// word is also invalid.
		boolean isManuscript = stack.method_7909() instanceof AlchemyRecipeManuscriptItem;
		if (manuscript && !isManuscript) {
			source.method_9213(RpText.error("L'objet tenu n'est pas un manuscrit alchimique."));
			return 0;
		}
		if (!manuscript && isManuscript) {
			source.method_9213(RpText.error("Utilisez /rarete manuscrit pour cet objet."));
			return 0;
		}

		RpItemRarity rarity = RpItemRarity.find(requestedRarity).orElse(null);
		if (rarity == null) {
			source.method_9213(RpText.error("Rareté invalide : commune, inhabituelle, rare, épique ou légendaire."));
			return 0;
		}
		// The work is done on a copy: if set returns false, the held stack stays unchanged.
		class_1799 updated = stack.method_7972();
		if (!RpItemRarity.set(updated, rarity)) {
			source.method_9213(RpText.error("La rareté n'a pas pu être appliquée."));
			return 0;
		}
		// After the main-hand slot is replaced, the inventory is marked changed and both screen
		// handlers are refreshed so the client sees the new stack right away.
		player.method_6122(class_1268.field_5808, updated);
		player.method_31548().method_5431();
		player.field_7498.method_7623();
		player.field_7512.method_7623();
		source.method_9226(() -> RpText.success("Rareté " + rarity.displayName()
				+ " appliquée à " + updated.method_7964().getString() + "."), false);
		return 1;
	}
}
