/*
 * Registers the /quest tree and turns each subcommand into a call to QuestManager or
 * QuestRewardService. A bare /quest lists the board; prendre, abandonner and remettre take an id
 * of at least 1 and reach act with an action string; attente and valider require
 * RenrenixPermissions.isStaff. The player paths first pass allowed, which checks the config flag,
 * character creation and guild card in that order and messages the player on the first failure.
 * Handlers return the number of lines listed, 1 on success, or 0.
 */
package fr.renrenix.rp.commands.quests;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.data.QuestRewardService;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/**
 * /quest: the Quest Board in chat, for clients without the board screen. Players list, take,
 * abandon and hand in Guild quests; staff list the quests handed in and validate them, which
 * delivers the reward. Handlers return 0 on failure.
 */
public final class QuestCommands {
    private QuestCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Each id argument uses integer(1), so Brigadier rejects 0 or negative ids before any
        // handler runs.
        dispatcher.register(class_2170.method_9247("quest")
                .executes(context -> list(context.getSource()))
                .then(class_2170.method_9247("prendre").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                        .executes(context -> act(context.getSource(), "take", IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("abandonner").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                        .executes(context -> act(context.getSource(), "abandon", IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("remettre").then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                        .executes(context -> act(context.getSource(), "submit", IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("attente").requires(RenrenixPermissions::isStaff)
                        .executes(context -> pending(context.getSource())))
                .then(class_2170.method_9247("valider").requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .executes(context -> validate(context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "id")))))));
    }

    /** Active quests with the player's own status; refused like the board itself. */
    private static int list(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // allowed has already messaged the player, so this returns 0 with no further output.
        if (!allowed(player)) return 0;
        List<QuestManager.QuestDefinition> quests = QuestManager.listActive(source.method_9211());
        if (quests.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune quête n'est affichée au Tableau des Quêtes."), false);
            // An empty board counts as a failure and returns 0.
            return 0;
        }
        source.method_9226(() -> RpText.header("Tableau des Quêtes"), false);
        for (QuestManager.QuestDefinition quest : quests) {
            // Any status not matched by statusLabel, including a quest the player never took,
            // shows as available.
            String status = statusLabel(QuestManager.playerStatus(player, quest.id));
            source.method_9226(() -> RpText.info("#" + quest.id + " " + quest.title + " [" + QuestManager.displayType(quest.type)
                    + ", rang " + quest.minRank + "] — " + status + " — " + QuestManager.objectiveTextFor(player, quest)), false);
        }
        source.method_9226(() -> RpText.info("/quest prendre|abandonner|remettre <id>"), false);
        // The result is the number of quests shown; for example, three active quests return 3.
        return quests.size();
    }

    private static int act(class_2168 source, String action, int questId) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        if (!allowed(player)) return 0;
        // Any action other than "take" or "abandon" submits. Only the three registered subcommands
        // reach act, with "take", "abandon" or "submit".
        QuestManager.QuestActionResult result = switch (action) {
            case "take" -> QuestManager.take(player, questId);
            case "abandon" -> QuestManager.abandon(player, questId);
            default -> QuestManager.submit(player, questId);
        };
        // The result's message is sent as an error, and 0 is returned.
        if (!result.success) {
            source.method_9213(RpText.error(result.message));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message), false);
        return 1;
    }

    /**
     * Neither a player nor allowed is required here; only the staff requirement on the node guards
     * it.
     */
    private static int pending(class_2168 source) {
        List<QuestManager.PlayerQuestView> pending = QuestManager.listPending(source.method_9211());
        if (pending.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune quête remise n'attend de validation."), false);
            return 0;
        }
        source.method_9226(() -> RpText.header("Quêtes remises — " + pending.size()), false);
        // Each line shows the quest id, the player UUID, the submission time and the proof text.
        for (QuestManager.PlayerQuestView view : pending) {
            source.method_9226(() -> RpText.info("#" + view.progress.questId + " — joueur " + view.playerUuid
                    + " — remise " + view.progress.submittedAt + " — " + view.progress.proofText), false);
        }
        return pending.size();
    }

    /** Validation and reward delivery in one step; a failed delivery stays pending for later. */
    private static int validate(class_2168 source, class_3222 target, int questId) {
        // The source's name is passed to both validation and delivery as the validator.
        String validator = source.method_9214();
        QuestManager.QuestActionResult result = QuestManager.validate(target, questId, validator);
        // A success with no quest attached is treated as a failure, since delivery needs the
        // quest.
        if (!result.success || result.quest == null) {
            source.method_9213(RpText.error(result.message));
            return 0;
        }
        QuestRewardService.DeliveryResult delivery = QuestRewardService.deliver(target, result.quest, questId, validator);
        // Validation has already succeeded at this point, so a failed delivery still returns 0,
        // and the message says the reward is pending.
        if (!delivery.success()) {
            source.method_9213(RpText.error("Quête validée, récompense en attente : " + delivery.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success("Quête #" + questId + " validée pour "
                + target.method_5477().getString() + " (" + delivery.rewardText() + ")."), true);
        // The target gets their own confirmation, naming the quest title instead of its id.
        target.method_7353(RpText.success("Quête validée : " + result.quest.title + " (" + delivery.rewardText() + ")."), false);
        return 1;
    }

    private static boolean allowed(class_3222 player) {
        // The config flag is checked first, so the profile is not read when quests are disabled.
        if (!RenrenixConfig.get(player.method_5682()).questsEnabled) {
            player.method_7353(RpText.error("Les quêtes de Guilde sont désactivées."), false);
            return false;
        }
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) {
            player.method_7353(RpText.error("Vous devez d'abord créer votre personnage."), false);
            return false;
        }
        if (!profile.hasGuildCard()) {
            player.method_7353(RpText.error("Vous devez posséder une plaquette de guilde."), false);
            return false;
        }
        return true;
    }

    private static String statusLabel(String status) {
        // Only three status strings are mapped; any other value reads as "disponible".
        return switch (status) {
            case "accepted" -> "acceptée";
            case "submitted" -> "remise, en attente";
            case "validated" -> "validée";
            default -> "disponible";
        };
    }
}
