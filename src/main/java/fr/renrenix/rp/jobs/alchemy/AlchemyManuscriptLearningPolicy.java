package fr.renrenix.rp.jobs.alchemy;

/** Allows the book consumption only after a learning decision whose profile save succeeded. */
public final class AlchemyManuscriptLearningPolicy {
	private AlchemyManuscriptLearningPolicy() {
	}

	public enum PersistenceOutcome {
		NOT_ATTEMPTED,
		SAVE_FAILED,
		SAVED
	}

	/**
	 * The book is consumed only for LEARN with a SAVED profile. NOT_ATTEMPTED and SAVE_FAILED keep
	 * it.
	 */
	public static boolean shouldConsume(AlchemyRecipeKnowledgePolicy.LearningDecision decision,
			PersistenceOutcome persistenceOutcome) {
		return decision == AlchemyRecipeKnowledgePolicy.LearningDecision.LEARN
				&& persistenceOutcome == PersistenceOutcome.SAVED;
	}
}
