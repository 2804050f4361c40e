package fr.renrenix.rp.combat.weapon;

import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_2824;

/** Lit le type d'action d'une interaction joueur via le dispatch du paquet. */
public final class PlayerInteractEntityActionClassifier {

	private PlayerInteractEntityActionClassifier() {}

	public enum Action {
		ATTACK,
		INTERACT,
		INTERACT_AT,
		UNKNOWN
	}

	/** Classe l'action d'un paquet d'interaction en passant par son dispatch vers un visiteur. */
	public static Action classify(class_2824 packet) {
		// Null packets give UNKNOWN; otherwise the packet's method_34209 calls back into the
		// visitor.
		return packet == null ? Action.UNKNOWN : classifyDispatch(packet::method_34209);
	}

	/** Traduit le résultat du dispatch en action ; {@code UNKNOWN} si aucun rappel n'a été reçu. */
	static Action classifyDispatch(Consumer<class_2824.class_5908> dispatch) {
		if (dispatch == null) {
			return Action.UNKNOWN;
		}
		ActionVisitor visitor = new ActionVisitor();
		// If dispatch calls more than one method, the last one wins; if it calls none, the result
		// stays UNKNOWN.
		dispatch.accept(visitor);
		return visitor.action;
	}

	private static final class ActionVisitor implements class_2824.class_5908 {
		/**
		 * Stays UNKNOWN unless a dispatch method runs.
		 */
		private Action action = Action.UNKNOWN;

		@Override
		public void method_34219(class_1268 hand) {
			action = Action.INTERACT;
		}

		@Override
		public void method_34220(class_1268 hand, class_243 pos) {
			action = Action.INTERACT_AT;
		}

		@Override
		public void method_34218() {
			action = Action.ATTACK;
		}
	}
}
