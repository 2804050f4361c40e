/*
 * Describes a justice registry request. Action codes 0 and 1 are simple requests with no data,
 * while codes 2 to 5 (wanted, bounty, fine, jail) are decisions that carry target code, amount,
 * coin, minutes, cell and reason. write sends the action byte and, for decisions only, the fields
 * in a fixed order. read expects the caller to have read that byte already and mirrors the same
 * order. validationError returns "" when the decision is acceptable, otherwise a player-facing
 * message.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.utils.RpValidation;

import net.minecraft.class_2540;

/** Requête du registre public de justice : action simple ou décision motivée. */
public record JusticeDeskAction(int action, int targetCode, int amount, String coin, int minutes, int cellId, String reason) {
    public static final int WANTED = 2;
    public static final int BOUNTY = 3;
    public static final int FINE = 4;
    public static final int JAIL = 5;

    public static JusticeDeskAction simple(int action) {
        // Placeholder values for the fields that simple actions never send or check.
        return new JusticeDeskAction(action, 0, 0, "argent", 0, 0, "");
    }

    public boolean decision() {
        return action >= WANTED && action <= JAIL;
    }

    public String validationError() {
        if (!decision()) return "Décision inconnue.";
        if (targetCode < 1 || targetCode > 9999) return "Code de personnage invalide.";
        if (!RpValidation.isCleanText(reason, 160)) return "Un motif de 160 caractères maximum est requis.";
        if (action == JAIL) {
            // A jail decision needs 1 to 10 080 minutes, which is 7 × 24 × 60, and a positive cell
            // id. Its amount and coin are not checked.
            return minutes >= 1 && minutes <= 10_080 && cellId >= 1
                    ? ""
                    : "Choisissez une cellule existante et une durée de 1 à 10 080 minutes.";
        }
        // A fine needs at least 1, while wanted and bounty allow 0. All three cap the amount at
        // 999 999 and need a valid coin type.
        if (!MoneyManager.isValidCoinType(coin)
                || amount < (action == FINE ? 1 : 0)
                || amount > 999_999) {
            return "Montant invalide : jusqu’à 999 999 pièces d’or ou d’argent.";
        }
        return "";
    }

    public static JusticeDeskAction read(class_2540 buffer, int action) {
        // Rejects codes outside 0 to 5 before touching the buffer, so no payload is read for an
        // unknown action.
        if (action < 0 || action > JAIL) throw new IllegalArgumentException("Justice action");
        if (action < WANTED) return simple(action);
        // Java evaluates arguments left to right, so the reads follow write's order: target,
        // amount, coin (limit 8), minutes, cell, reason (limit 160).
        return new JusticeDeskAction(action, buffer.method_10816(), buffer.method_10816(),
                buffer.method_10800(8), buffer.method_10816(), buffer.method_10816(), buffer.method_10800(160));
    }

    public void write(class_2540 buffer) {
        buffer.writeByte(action);
        if (!decision()) return;
        buffer.method_10804(targetCode);
        buffer.method_10804(amount);
        buffer.method_10788(coin, 8);
        buffer.method_10804(minutes);
        buffer.method_10804(cellId);
        buffer.method_10788(reason, 160);
    }
}
