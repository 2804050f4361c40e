/*
 * Recharges a magic wand from a mana crystal. Using the crystal on the server locates a wand and
 * passes both stacks to rechargeWand, which MagicWandItem also calls when a crystal sits in the
 * wand user's other hand. rechargeWand restores up to RESTORED_MANA charge, spends one crystal
 * unless the player is in creative mode, syncs the screen handlers and reports the result.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class ManaCrystalItem extends class_1792 {
	/**
	 * Upper bound per crystal. The amount restored is min(120, missing charge), so a wand missing
	 * 45 gets 45 and still costs one crystal.
	 */
	private static final int RESTORED_MANA = 120;

	public ManaCrystalItem(class_1792.class_1793 settings) {
		super(settings);
	}

	@Override
	public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		class_1799 crystal = user.method_5998(hand);
		if (world.field_9236) {
			return class_1271.method_22427(crystal);
		}
		if (!(user instanceof class_3222 player)) {
			return class_1271.method_22430(crystal);
		}
		class_1799 wand = findWand(player, hand);
		if (wand.method_7960()) {
			player.method_7353(RpText.error("Aucun Bâton d'Renrenix trouvé dans vos mains ou votre sac."), false);
			return class_1271.method_22431(crystal);
		}
		// The result is ignored; the click reports success whether or not charge was added.
		rechargeWand(player, crystal, wand);
		return class_1271.method_22427(crystal);
	}

	/**
	 * Consomme le cristal seulement si un Bâton d'Renrenix valide reçoit réellement une recharge.
	 */
	public static boolean rechargeWand(class_3222 player, class_1799 crystal, class_1799 wand) {
		// Both stacks are checked by item, so a crystal or a stack that is not the Renrenix wand
		// never triggers a recharge.
		if (crystal.method_7960() || !crystal.method_31574(ModItems.CRISTAL_MANA)
				|| wand.method_7960() || !wand.method_31574(ModItems.BATON_RENRENIX)) {
			return false;
		}
		// Normalizing with the player first makes the missing amount use the holder's current
		// effective capacity.
		MagicWandItem.normalize(wand, player);
		int missing = MagicWandItem.getCapacity(wand) - MagicWandItem.getMana(wand);
		// True here means the use was handled, not that charge was added. No crystal is spent, and
		// MagicWandItem stops the click without casting.
		if (missing <= 0) {
			player.method_7353(RpText.info("Votre bâton est déjà chargé."), false);
			return true;
		}
		int restored = Math.min(RESTORED_MANA, missing);
		MagicWandItem.recharge(wand, restored);
		if (!player.method_31549().field_7477) {
			crystal.method_7934(1);
		}
		// Both handlers push updates so the client sees the changed wand NBT and the new crystal
		// count.
		player.field_7498.method_7623();
		player.field_7512.method_7623();
		player.method_51469().method_8396(null, player.method_24515(), class_3417.field_43154,
				class_3419.field_15248, 0.8f, 1.25f);
		player.method_7353(RpText.success("Cristal absorbé : +" + restored + " points de charge arcanique."), false);
		return true;
	}

	@Override
	public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
		tooltip.add(class_2561.method_43470("Recharge un Bâton d'Renrenix tenu ou rangé dans l'inventaire.")
				.method_27692(class_124.field_1080));
		tooltip.add(class_2561.method_43470("Charge restaurée : " + RESTORED_MANA + " points.").method_27692(class_124.field_1075));
	}

	/** Cherche d'abord le bâton dans les mains puis dans l'inventaire principal. */
	private static class_1799 findWand(class_3222 player, class_1268 crystalHand) {
		class_1799 opposite = player.method_5998(crystalHand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808);
		if (opposite.method_31574(ModItems.BATON_RENRENIX)) {
			return opposite;
		}
		class_1799 main = player.method_6047();
		if (main.method_31574(ModItems.BATON_RENRENIX)) {
			return main;
		}
		class_1799 offhand = player.method_6079();
		if (offhand.method_31574(ModItems.BATON_RENRENIX)) {
			return offhand;
		}
		for (class_1799 stack : player.method_31548().field_7547) {
			if (stack.method_31574(ModItems.BATON_RENRENIX)) {
				return stack;
			}
		}
		return class_1799.field_8037;
	}
}
