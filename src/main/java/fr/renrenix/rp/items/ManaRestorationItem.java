/*
 * A drinkable item that refills a per-player mana reservoir once the player has held the use
 * action long enough. Use only starts when the player passes the readiness check, and the same
 * check runs again when use ends, because mana or cooldown may change while drinking. A successful
 * drink adds the amount, capped at the maximum, stores a cooldown expiry under the item's key,
 * consumes the flask, saves the player and plays feedback. The Reservoir interface decides where
 * the mana lives; SACRED binds it to paladin mana.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.paladin.PaladinCombatManager;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.utils.RpText;

import java.util.function.ToIntFunction;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

public class ManaRestorationItem extends class_1792 {
	/**
	 * Available only while the paladin job is active, and the cap is a fixed 200 for every player.
	 */
	public static final Reservoir SACRED = new Reservoir() {
		public boolean available(class_3222 player) {
			return JobCombatSupport.active(player, "paladin");
		}
		public int current(class_3222 player) {
			return PaladinSacredMagic.mana(player);
		}
		public int maximum(class_3222 player) {
			return 200;
		}
		public void set(class_3222 player, int value) {
			PaladinSacredMagic.setMana(player, value);
		}
	};
	private final Reservoir reservoir;
	private final String cooldownKey;
	/**
	 * These are evaluated per player at drink time. Cooldown is in seconds, scaled by 1000 for the
	 * stored timestamp and by 20 for the item cooldown; duration is in ticks.
	 */
	private final ToIntFunction<class_3222> amount;
	private final ToIntFunction<class_3222> cooldown;
	private final ToIntFunction<class_3222> duration;
	public ManaRestorationItem(class_1792.class_1793 settings, Reservoir reservoir, String cooldownKey, ToIntFunction<class_3222> amount, ToIntFunction<class_3222> cooldown, ToIntFunction<class_3222> duration) {
		super(settings);
		this.reservoir = reservoir;
		this.cooldownKey = cooldownKey;
		this.amount = amount;
		this.cooldown = cooldown;
		this.duration = duration;
	}
	public static ManaRestorationItem sacred(class_1792.class_1793 settings) {
		return new ManaRestorationItem(settings, SACRED, "consumable-mana-sacree", player -> PaladinCombatManager.settings(player).manaRestored, player -> PaladinCombatManager.settings(player).potionCooldownSeconds, player -> PaladinCombatManager.settings(player).potionUseTicks);
	}
	/**
	 * A large total lets elapsed use be computed as 72000 minus the remaining ticks; for example,
	 * 71960 remaining means 40 ticks elapsed.
	 */
	public int method_7881(class_1799 stack) {
		return 72000;
	}
	public class_1839 method_7853(class_1799 stack) {
		return class_1839.field_8946;
	}
	public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		class_1799 stack = user.method_5998(hand);
		// When the check fails, the stack is returned without starting use and the reason is
		// shown; users that are not class_3222 skip the check.
		if (user instanceof class_3222 player && !ready(player, true)) return class_1271.method_22431(stack);
		user.method_6019(hand);
		return class_1271.method_22428(stack);
	}
	private boolean ready(class_3222 player, boolean message) {
		// Checks run in order (availability, full mana, cooldown), and the first failure picks the
		// message. A missing cooldown key defaults to 0, so it never blocks.
		String reason = !reservoir.available(player) ? "Cette fiole exige la voie du Paladin." : reservoir.current(player) >= reservoir.maximum(player) ? "Votre mana sacré est déjà plein." : (long) JobCombatSupport.progress(player).getCooldowns().getOrDefault(cooldownKey, 0L) > System.currentTimeMillis() ? "Attendez avant de boire une nouvelle fiole de mana." : null;
		if (reason != null && message) player.method_7353(RpText.info(reason), true);
		return reason == null;
	}
	public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {
		if (!(user instanceof class_3222 player)) return;
		if (!reservoir.available(player)) { player.method_6075(); return; }
		// Released before the full drinking time: nothing happens
		if (method_7881(stack) - remainingUseTicks < duration.applyAsInt(player)) return;
		if (ready(player, true)) {
			int before = reservoir.current(player);
			// With 190 current mana, an amount of 30 and a maximum of 200, the result is 200.
			reservoir.set(player, Math.min(reservoir.maximum(player), before + amount.applyAsInt(player)));
			// Absolute wall-clock expiry that ready compares against; it is persisted by the save
			// below.
			JobCombatSupport.progress(player).getCooldowns().put(cooldownKey, System.currentTimeMillis() + cooldown.applyAsInt(player) * 1000L);
			// Consume the flask and hand back an empty bottle, dropping it if the inventory is full
			if (!player.method_7337()) { stack.method_7934(1); if (!player.method_31548().method_7394(new class_1799(class_1802.field_8469))) player.method_7328(new class_1799(class_1802.field_8469), false); }
			RpDataManager.save(player);
			// Separate tick-based item cooldown, seconds times 20.
			player.method_7357().method_7906(this, cooldown.applyAsInt(player) * 20);
			JobCombatSupport.sound(player.method_51469(), player.method_19538(), class_3417.field_20613, 0.8F, 0.85F);
			JobCombatSupport.sound(player.method_51469(), player.method_19538(), class_3417.field_43154, 0.6F, 1.5F);
			JobCombatSupport.particles(player.method_51469(), class_2398.field_11207, player.method_19538().method_1031(0.0, 1.0, 0.0), 14, 0.4);
			// The gain is measured after capping, so the earlier example reports +10.
			player.method_7353(RpText.success("Mana sacré : +" + (reservoir.current(player) - before) + "."), true);
		}
		// Reached after a full-length drink whether or not the second check passed.
		player.method_6075(); player.field_7512.method_7623();
	}
	public interface Reservoir {
		boolean available(class_3222 player);
		int current(class_3222 player);
		int maximum(class_3222 player);
		void set(class_3222 player, int value);
	}
}
