/*
 * Applies one justice decision from the public registry to an online target. The steps run in
 * order: service enabled and identity present, the request's own validation, target lookup, then
 * one JusticeManager call chosen by the action code. Returns before that call leave nothing
 * changed. A jail refusal is returned after the call. Only a successful decision is written to the
 * staff audit log and reported to the target, and the returned Result carries the success flag and
 * the message text.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** Applique uniquement les décisions émises depuis le registre public. */
public final class JusticeDeskOperations {
    private JusticeDeskOperations() {
    }

    public record Result(boolean success, String message) {
    }

    public static Result perform(class_3222 actor, JusticeDeskAction decision) {
        if (!RenrenixConfig.get(actor.method_5682()).justiceEnabled
                || !NpcServiceAccess.requireIdentity(actor)) {
            return new Result(false, "Le greffe est indisponible ou votre plaquette manque.");
        }
        String invalid = decision.validationError();
        if (!invalid.isBlank()) return new Result(false, invalid);

        // The target must be online and have completed first join, so decisions cannot reach
        // offline players.
        class_3222 target = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), decision.targetCode());
        if (target == null || !RpDataManager.get(target).isFirstJoinCompleted()) {
            return new Result(false, "Ce personnage n’est plus présent dans le royaume.");
        }

        String issuer = RpDataManager.get(actor).getDisplayName(actor.method_5477().getString());
        String actorLabel = issuer + " (" + RpDataManager.get(actor).getFormattedCode() + ")";
        String targetName = RpDataManager.get(target).getDisplayName(target.method_5477().getString());
        // The coin description is built for every action, including jail, where it is not used in
        // the message.
        String amount = MoneyManager.describeCoins(decision.amount(), decision.coin());
        String result;
        switch (decision.action()) {
            case JusticeDeskAction.WANTED -> {
                // Only wanted refuses a decision against oneself. Bounty, fine and jail apply to
                // the actor too.
                if (actor == target) return new Result(false, "Vous ne pouvez pas créer un avis de recherche sur vous-même.");
                JusticeManager.CriminalRecord record = JusticeManager.wanted(
                        target, actorLabel, decision.reason(), decision.amount(), decision.coin());
                // The broadcast uses the name and bounty values from the returned record, not the
                // raw request values.
                ChatChannelServerNetworking.broadcast(actor.method_5682(), ChatChannel.RP,
                        RpText.wantedNotice(record.playerName, record.bounty, record.bountyCoinType));
                result = "Avis de recherche enregistré pour " + targetName + ". Prime : " + amount + ".";
            }
            case JusticeDeskAction.BOUNTY -> {
                JusticeManager.bounty(target, decision.amount(), actorLabel + " · " + decision.reason(), decision.coin());
                result = "Prime fixée pour " + targetName + " : " + amount + ".";
            }
            case JusticeDeskAction.FINE -> {
                // Checked before the fine is recorded, so no fine is added when no receipt could
                // be issued.
                if (!RenrenixConfig.get(actor.method_5682()).documentsEnabled) {
                    return new Result(false, "L’émission des reçus est désactivée. Aucune amende n’a été ajoutée.");
                }
                // Converts a coin count into a base value, for example 5 coins give 500 if
                // valueFor returns 100. multiplyExact throws ArithmeticException on overflow
                // instead of wrapping.
                int value = Math.multiplyExact(decision.amount(), MoneyManager.valueFor(decision.coin()));
                JusticeManager.CriminalRecord old = JusticeManager.getRecord(actor.method_5682(), target.method_5667());
                // Compares against MAX_VALUE minus value so the check itself cannot overflow.
                // pending + value would exceed MAX_VALUE exactly when pending > MAX_VALUE - value.
                // A target with no record skips the check.
                if (old != null && (old.pendingFines > Integer.MAX_VALUE - value || old.totalFines > Integer.MAX_VALUE - value)) {
                    return new Result(false, "Le total d’amendes ne peut pas être augmenté davantage.");
                }
                JusticeManager.CriminalRecord record = JusticeManager.fine(target, value, actorLabel + " · " + decision.reason());
                class_1799 receipt = RpDocumentItem.create("certificat", "Reçu d’amende · " + decision.targetCode(),
                        "Code : " + decision.targetCode() + "|Nom RP : " + targetName + "|Montant dû : " + amount
                                + "|Motif : " + decision.reason() + "|Émetteur : " + actorLabel, issuer);
                // The receipt stores the target's code, the base value, the coin type and the raw
                // coin count.
                RpDocumentItem.markFineReceipt(receipt, record.playerCode, value, decision.coin(), decision.amount());
                RpDocumentItem.seal(receipt, "Greffe d’Renrenix", actor);
                deliver(target, receipt);
                result = "Amende émise à " + targetName + " : " + amount + ". Le reçu lui a été remis.";
            }
            case JusticeDeskAction.JAIL -> {
                // The cell id is looked up in the current jail list, so an id from an older
                // registry view that no longer exists is refused.
                JusticeManager.JailZone cell = JusticeManager.listJails(actor.method_5682()).stream()
                        .filter(j -> j.id == decision.cellId()).findFirst().orElse(null);
                if (cell == null) return new Result(false, "Cette cellule n’existe plus. Actualisez le registre.");
                JusticeManager.JailResult jailed = JusticeManager.jail(
                        target, cell.prisonName, cell.cellName, decision.minutes(), actorLabel + " · " + decision.reason());
                // A refusal from jail is passed back with its own message, and nothing is audited
                // or sent to the target.
                if (!jailed.success) return new Result(false, jailed.message);
                result = targetName + " est emprisonné dans " + cell.prisonName + ", cellule "
                        + cell.cellName + ", pendant " + decision.minutes() + " minute(s).";
            }
            default -> {
                return new Result(false, "Décision inconnue.");
            }
        }
        // Audits every raw field of the request, even those the chosen action ignores, such as
        // minutes for a fine.
        StaffAuditLogger.log(actor.method_5682(), "justice", actorLabel,
                "greffe public action=" + decision.action() + " cible=" + decision.targetCode()
                        + " montant=" + decision.amount() + " " + decision.coin()
                        + " minutes=" + decision.minutes() + " cellule=" + decision.cellId()
                        + " motif=" + decision.reason());
        // The target receives the same result text, plus the issuer label and the reason.
        target.method_7353(RpText.info(result + " Émis au greffe par " + actorLabel + ". Motif : " + decision.reason()), false);
        return new Result(true, result);
    }

    private static void deliver(class_3222 target, class_1799 stack) {
        // The finalized copy is what gets delivered. If the inventory call returns false, the
        // stack is handed to target.method_7328 instead.
        stack = RpDocumentItem.finalizedCopy(stack);
        if (!target.method_31548().method_7394(stack)) target.method_7328(stack, false);
    }
}
