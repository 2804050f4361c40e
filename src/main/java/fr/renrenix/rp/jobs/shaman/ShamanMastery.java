/*
 * Gates the shaman's mastery skills and runs the timed communion channel. Each skill rank is
 * clamped to 0–3, and it is 0 for a null or non-shaman owner; the cost, return, health and
 * cooldown helpers pass that rank to ShamanMasteryPolicy. activate either recalls the spirits at
 * once or starts a channel, which is stored in CHANNELS under the owner's UUID. tick is called for
 * each owner: it breaks, completes or animates that channel, and then checks the automatic
 * vigilance recall. forget drops one owner's channel and clear drops all of them.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class ShamanMastery {
	/**
	 * Snapshot taken when communion starts: the tick at which it completes, and the position,
	 * health and world id that tick compares against to detect an interruption.
	 */
	private record Channel(long until, class_243 origin, float health, String world) {}

	/**
	 * Private, so entries are added only by activate and removed only by tick, forget and clear.
	 */
	private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

	private ShamanMastery() {
	}

	public static int rank(class_3222 owner, String skill) {
		return owner != null && ShamanSpiritManager.isShaman(owner)
				? Math.max(0, Math.min(3, JobSkillManager.skillRank(owner, skill))) : 0;
	}

	public static int summonCost(class_3222 owner, int base) {
		return ShamanMasteryPolicy.summonCost(base, rank(owner, "chaman_economie"));
	}

	public static int returnTicks(class_3222 owner, int base) {
		return ShamanMasteryPolicy.returnTicks(base, rank(owner, "chaman_retour"));
	}

	public static float spiritHealth(class_3222 owner, float base) {
		return ShamanMasteryPolicy.spiritHealth(base, rank(owner, "chaman_endurance"));
	}

	public static long deathCooldown(class_3222 owner, long duration) {
		return ShamanMasteryPolicy.deathCooldown(duration, rank(owner, "chaman_reparation"));
	}

	/**
	 * Adds flat bonuses to the chaman_recuperation rank, based on how many spirits are active.
	 * With rank 2, one spirit and any chaman_solitaire rank, the result is 2 + 3 = 5. With rank 2,
	 * three spirits and any chaman_choeur rank, it is 2 + 2 = 4. With no active spirit the result
	 * is 0.
	 */
	public static int regenerationBonus(class_3222 owner) {
		int count = ShamanSpiritManager.activeCount(owner);
		if (count == 0) return 0;
		return rank(owner, "chaman_recuperation")
				+ (count == 1 && rank(owner, "chaman_solitaire") > 0 ? 3 : 0)
				+ (count >= 2 && rank(owner, "chaman_choeur") > 0 ? 2 : 0);
	}

	public static boolean channeling(class_3222 owner) {
		return owner != null && CHANNELS.containsKey(owner.method_5667());
	}

	public static boolean handles(String id) {
		return "chaman_communion".equals(id) || "chaman_rappel".equals(id);
	}

	public static boolean activate(class_3222 owner, String id) {
		// Both skills share these refusals: no available spirits, the requested skill not learned,
		// an ongoing channel, or a converging or recovering state.
		if (!ShamanSpiritManager.available(owner) || rank(owner, id) == 0 || channeling(owner)
				|| ShamanSpiritManager.converging(owner) || ShamanSpiritManager.recovering(owner)) return false;
		if ("chaman_rappel".equals(id)) {
			// The recallable check runs before payment, so nothing is charged when no spirit can
			// come back.
			if (!ShamanSpiritManager.hasRecallable(owner)
					|| !ShamanSpiritManager.payMastery(owner, id, 8, 25000L)) return false;
			if (!ShamanSpiritManager.recallAllAnimated(owner)) return false;
			// Protection grows with rank: rank 1 gives 60 and rank 3 gives 100.
			ShamanSpiritCombat.protect(owner, 40 + 20 * rank(owner, id), 0);
			feedback(owner, "Rappel protecteur : les esprits rentrent, leur lien vous protège.");
			return true;
		}
		// Any id other than the two handled skills ends here with false, as does communion with no
		// active spirit.
		if (!"chaman_communion".equals(id) || ShamanSpiritManager.activeCount(owner) == 0) return false;
		RpProfile.JobSkillProgress progress = RpDataManager.get(owner).getJobSkillProgress("chaman");
		// A pool already at its maximum refuses before anything is paid. Communion costs 0
		// resource but still starts the 35000 cooldown.
		if (progress.getResource() >= JobSkillManager.resourceMaximum(owner, "chaman", progress)
				|| !ShamanSpiritManager.payMastery(owner, id, 0, 35000L)) return false;
		// Completion is the current tick plus channelTicks: chaman_canalisation rank 0 gives 60
		// ticks and rank 3 gives 42. Position, health and world are captured at this moment.
		CHANNELS.put(owner.method_5667(), new Channel(nowTick(owner)
				+ ShamanMasteryPolicy.channelTicks(rank(owner, "chaman_canalisation")), owner.method_19538(),
				owner.method_6032(), owner.method_37908().method_27983().method_29177().toString()));
		ShamanSpiritManager.participate(owner);
		feedback(owner, "Communion profonde : restez immobile ; vos esprits cessent d’attaquer pour renouer le lien.");
		return true;
	}

	public static void tick(class_3222 owner) {
		Channel channel = CHANNELS.get(owner.method_5667());
		if (channel != null) {
			// Moving more than 0.4 blocks, losing health, changing world or losing all spirits breaks the channel.
			if (!ShamanSpiritManager.available(owner) || !communionEquipped(owner)
					|| ShamanSpiritManager.converging(owner) || ShamanSpiritManager.recovering(owner)
					|| !channel.world.equals(owner.method_37908().method_27983().method_29177().toString())
					|| channel.origin.method_1025(owner.method_19538()) > 0.16
					|| owner.method_6032() < channel.health || owner.field_6235 > 0
					|| ShamanSpiritManager.activeCount(owner) == 0) {
				CHANNELS.remove(owner.method_5667());
				owner.method_7353(RpText.info("Communion interrompue."), true);
			} else if (nowTick(owner) >= channel.until) {
				// The entry is removed before the payout, so a failed save still ends the channel
				// instead of retrying it on every tick.
				CHANNELS.remove(owner.method_5667());
				RpProfile.JobSkillProgress progress = RpDataManager.get(owner).getJobSkillProgress("chaman");
				int before = progress.getResource();
				int gain = ShamanMasteryPolicy.communionGain(rank(owner, "chaman_communion"),
						ShamanSpiritManager.activeCount(owner));
				// The gain is capped at the resource maximum. For example, 90 of 100 plus a gain
				// of 26 stores 100, and the message reports +10.
				progress.setResource(Math.min(JobSkillManager.resourceMaximum(owner, "chaman", progress), before + gain));
				// When the save fails, the in-memory resource goes back to its value before
				// communion.
				if (!RpDataManager.save(owner)) {
					progress.setResource(before);
					owner.method_7353(RpText.error("Le lien n’a pas pu être restauré."), true);
				} else feedback(owner, "Communion achevée : +" + (progress.getResource() - before) + " de lien.");
			} else if (owner.method_5682().method_3780() % 20 == 0) {
				owner.method_51469().method_14199(class_2398.field_11215, owner.method_23317(), owner.method_23318() + 1.0,
						owner.method_23321(), 4, 0.25, 0.35, 0.25, 0.01);
			}
		}
		// Vigilance runs on every tick whether or not a channel existed. It needs health judged
		// critical by ShamanSpiritTactics and an attacker returned by recentAttacker, and it
		// refuses while a channel is still active.
		int vigilance = rank(owner, "chaman_veille");
		if (vigilance == 0 || !ShamanSpiritManager.available(owner) || !ShamanSpiritManager.hasRecallable(owner)
				|| ShamanSpiritManager.dormant(owner) || ShamanSpiritManager.converging(owner)
				|| ShamanSpiritManager.recovering(owner) || channeling(owner) || owner.method_6059(class_1294.field_5907)
				|| !ShamanSpiritTactics.critical(owner.method_6032(), owner.method_6063())
				|| ShamanSpiritManager.recentAttacker(owner, 4) == null) return;
		// The cooldown drops from 45000 to 35000 when any chaman_choeur rank is held and at least
		// two spirits are active.
		long cooldown = rank(owner, "chaman_choeur") > 0 && ShamanSpiritManager.activeCount(owner) >= 2
				? 35000L : 45000L;
		// Because of short-circuit evaluation, the defensive recall is tried only after the
		// payment succeeds.
		if (ShamanSpiritManager.payMastery(owner, "chaman_veille", 8, cooldown)
				&& ShamanSpiritManager.recallForDefense(owner)) {
			ShamanSpiritCombat.protect(owner, 20 + 20 * vigilance, 0);
			feedback(owner, "Veille spirituelle : un esprit se replie pour vous protéger.");
		}
	}

	public static void forget(class_3222 owner) {
		CHANNELS.remove(owner.method_5667());
	}

	public static void clear() {
		CHANNELS.clear();
	}

	/**
	 * A channel stays valid only while communion is both learned and still among the equipped
	 * active skills.
	 */
	private static boolean communionEquipped(class_3222 owner) {
		return rank(owner, "chaman_communion") > 0
				&& RpDataManager.get(owner).getJobSkillProgress("chaman").getEquippedActiveSkills()
				.contains("chaman_communion");
	}

	/**
	 * Reads the int tick counter as unsigned, so a counter past Integer.MAX_VALUE still gives a
	 * growing long for the comparison with until.
	 */
	private static long nowTick(class_3222 owner) {
		return Integer.toUnsignedLong(owner.method_5682().method_3780());
	}

	/**
	 * Shared success cue for vigilance, recall and communion outcomes: the owner calls, a particle
	 * burst and an RpText.magic message.
	 */
	private static void feedback(class_3222 owner, String message) {
		owner.method_23667(class_1268.field_5808, true);
		owner.method_17356(class_3417.field_26980, class_3419.field_15248, 0.45F, 1.05F);
		owner.method_51469().method_14199(class_2398.field_11215, owner.method_23317(), owner.method_23318() + 1.0,
				owner.method_23321(), 8, 0.28, 0.4, 0.28, 0.015);
		owner.method_7353(RpText.magic(message), true);
	}
}
