/*
 * Links one cadence activation to a rewarded flag, so the mastery eligibility check can see
 * whether this activation has already paid out.
 */
package fr.renrenix.rp.jobs.archer;

final class ArcherCadenceUse {
	private final long activation;
	private boolean rewarded;

	ArcherCadenceUse(long activation) {
		this.activation = activation;
	}

	boolean belongsTo(long otherActivation) {
		// An activation of 0 never matches, even when compared with 0.
		return activation != 0L && activation == otherActivation;
	}

	boolean claim(boolean shotAccepted, boolean creatureTarget, boolean target,
			long hitActivation, long currentTick, long endTick) {
		if (!ArcherMasteryPolicy.eligibleCadenceHit(shotAccepted, creatureTarget, target,
				rewarded, activation, hitActivation, currentTick, endTick)) {
			return false;
		}
		// Set only after the policy accepts the hit; the flag is then passed to every later
		// eligibility check.
		rewarded = true;
		return true;
	}
}
