/*
 * Wires the in-character chat commands and the staff narration command /do into Brigadier. Each
 * handler resolves the calling player, checks for a created profile where needed, reads a radius
 * or cooldown from RenrenixConfig, and sends formatted text on the RP channel through
 * ChatChannelServerNetworking; /rp and /hrp hand their text to ChatChannelService instead.
 * Cooldowns follow a check-then-mark order under a per-command key. /do validates its raw text
 * strictly through strictNarrationMessage rather than through CommandSupport.cleanChat.
 */
package fr.renrenix.rp.commands.chat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.CooldownManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpUtils;
import fr.renrenix.rp.utils.RpValidation;

import java.util.Random;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

/**
 * Registers the roleplay chat commands. Most of them require a created profile and use radii and
 * cooldowns from RenrenixConfig.
 */
public final class RoleplayChatCommands {
    /**
     * The shared generator from CommandSupport; only /roll draws from it.
     */
    private static final Random RANDOM = CommandSupport.sharedRandom();
    /**
     * A fixed radius for local narration, independent of the config radii. It is package-visible.
     */
    static final double LOCAL_DO_RADIUS = 20.0D;

    private RoleplayChatCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerRp(dispatcher);
        registerAction(dispatcher);
        registerDo(dispatcher);
        registerMurmure(dispatcher);
        registerCrie(dispatcher);
        registerRoll(dispatcher);
        registerHrp(dispatcher);
    }

    private static void registerAction(CommandDispatcher<class_2168> dispatcher) {
        // The greedy string argument takes everything after the command name, spaces included, as
        // one message.
        dispatcher.register(class_2170.method_9247("action")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            class_3222 player = context.getSource().method_44023();
                            RpProfile profile = RpDataManager.get(player);
                            if (!CommandSupport.requireCreated(player, profile)) return 0;
                            String message = CommandSupport.cleanChat(context, "message");
                            String name = RpUtils.getRpName(player, profile);
                            RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                            // Actions use config.actionRadius, the same radius as /rp speech and
                            // /roll results.
                            ChatChannelServerNetworking.sendRadius(player, config.actionRadius, ChatChannel.RP, RpText.action(name, message));
                            return 1;
                        })));
    }


    private static void registerRp(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("rp")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            class_3222 player = context.getSource().method_44023();
                            RpProfile profile = RpDataManager.get(player);
                            if (!CommandSupport.requireCreated(player, profile)) return 0;
                            // The profile is checked here and again inside sendRp, which also
                            // cleans the already cleaned text a second time. The command result is
                            // whatever sendRp returns.
                            return ChatChannelService.sendRp(player, CommandSupport.cleanChat(context, "message"));
                        })));
    }

    private static void registerDo(CommandDispatcher<class_2168> dispatcher) {
        // The staff permission on the root gates every branch, and the all branch adds an
        // administrator check on top. The bare message form calls sendDo exactly like the local
        // branch.
        dispatcher.register(class_2170.method_9247("do")
                .requires(source -> RenrenixPermissions.isStaff(source))
                .then(class_2170.method_9247("local")
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(context -> sendDo(context.getSource(), StringArgumentType.getString(context, "message"), false))))
                .then(class_2170.method_9247("all")
                        .requires(source -> RenrenixPermissions.isAdministrator(source))
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(context -> sendDo(context.getSource(), StringArgumentType.getString(context, "message"), true))))
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> sendDo(context.getSource(), StringArgumentType.getString(context, "message"), false))));
    }

    private static int sendDo(class_2168 source, String rawMessage, boolean global) {
        class_3222 player;
        try {
            player = source.method_44023();
        } catch (Exception ignored) {
            source.method_9213(RpText.error("Commande réservée à un joueur."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(player);
        if (!CommandSupport.requireCreated(player, profile)) return 0;
        // Unlike the other commands, the raw argument is validated strictly here, and a rejection
        // is reported to the player with the allowed length.
        String message = strictNarrationMessage(rawMessage);
        if (message == null) {
            player.method_7353(RpText.error("La narration doit contenir entre 1 et 256 caractères valides."), false);
            return 0;
        }
        if (global) {
            ChatChannelServerNetworking.broadcast(source.method_9211(), ChatChannel.RP, RpText.doRp(message));
            CommandSupport.staffLog(source, "do all: " + message);
            // The global result is the value of method_14574 on the player list, floored at 1 so
            // that a successful broadcast never reads as a failure.
            return Math.max(1, source.method_9211().method_3760().method_14574());
        }
        ChatChannelServerNetworking.sendRadius(player, LOCAL_DO_RADIUS, ChatChannel.RP, RpText.doRp(message));
        // The log text writes the radius as a literal, so it has to be kept in step with
        // LOCAL_DO_RADIUS.
        CommandSupport.staffLog(source, "do local rayon=20.0: " + message);
        return 1;
    }

    /**
     * Rejects instead of truncating: null, more than 256 characters, text failing isCleanText, or
     * text that is blank after normalizeText all give null. Otherwise the raw text comes back
     * trimmed, so "  la pluie tombe  " becomes "la pluie tombe", and a 300-character message gives
     * null rather than being cut to 256.
     */
    static String strictNarrationMessage(String rawMessage) {
        if (rawMessage == null || rawMessage.length() > 256 || !RpValidation.isCleanText(rawMessage, 256)
                || RpValidation.normalizeText(rawMessage).isBlank()) {
            return null;
        }
        return rawMessage.trim();
    }

    private static void registerMurmure(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("murmure")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            class_3222 player = context.getSource().method_44023();
                            RpProfile profile = RpDataManager.get(player);
                            if (!CommandSupport.requireCreated(player, profile)) return 0;
                            String actor = RpUtils.getRpName(player, profile);
                            RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                            // Whispers have no cooldown and use config.murmureRadius. Unlike /crie
                            // and /roll, nothing is marked in CooldownManager.
                            ChatChannelServerNetworking.sendRadius(player, config.murmureRadius, ChatChannel.RP, RpText.murmure(actor, CommandSupport.cleanChat(context, "message")));
                            return 1;
                        })));
    }

    private static void registerCrie(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("crie")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            class_3222 player = context.getSource().method_44023();
                            RpProfile profile = RpDataManager.get(player);
                            if (!CommandSupport.requireCreated(player, profile)) return 0;
                            RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                            // Only a positive remaining time blocks the shout. The wait is marked
                            // after the shout is sent, so a blocked attempt does not extend it.
                            int remaining = CooldownManager.remainingSeconds(player, "crie", config.crieCooldownSeconds);
                            if (remaining > 0) {
                                player.method_7353(RpText.error("Patientez " + remaining + "s avant de crier à nouveau."), false);
                                return 0;
                            }
                            String actor = RpUtils.getRpName(player, profile);
                            ChatChannelServerNetworking.sendRadius(player, config.crieRadius, ChatChannel.RP, RpText.crie(actor, CommandSupport.cleanChat(context, "message")));
                            CooldownManager.mark(player, "crie", config.crieCooldownSeconds);
                            return 1;
                        })));
    }

    private static void registerRoll(CommandDispatcher<class_2168> dispatcher) {
        // The command takes no argument, so it runs on the bare literal.
        dispatcher.register(class_2170.method_9247("roll").executes(context -> {
            class_3222 player = context.getSource().method_44023();
            RpProfile profile = RpDataManager.get(player);
            if (!CommandSupport.requireCreated(player, profile)) return 0;
            RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
            int remaining = CooldownManager.remainingSeconds(player, "roll", config.rollCooldownSeconds);
            if (remaining > 0) {
                player.method_7353(RpText.error("Patientez " + remaining + "s avant de relancer un roll."), false);
                return 0;
            }
            String actor = RpUtils.getRpName(player, profile);
            // nextInt(100) yields 0 to 99, so the roll falls between 1 and 100; a draw of 56 gives
            // 57.
            int result = RANDOM.nextInt(100) + 1;
            ChatChannelServerNetworking.sendRadius(player, config.actionRadius, ChatChannel.RP, RpText.roll(actor, result));
            CooldownManager.mark(player, "roll", config.rollCooldownSeconds);
            // The roll itself is the command result, so a value from 1 to 100 is returned instead
            // of the usual 1, and it is always positive.
            return result;
        }));
    }

    private static void registerHrp(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("hrp")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> ChatChannelService.sendHrp(context.getSource().method_44023(), CommandSupport.cleanChat(context, "message")))));
    }
}
