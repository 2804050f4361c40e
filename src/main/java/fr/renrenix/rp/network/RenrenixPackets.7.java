package fr.renrenix.rp.network;

import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.BoatTicketManager;
import fr.renrenix.rp.data.CalendarEventManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildAdmissionService;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.alchemy.AlchemyRescueNpcManager;
import fr.renrenix.rp.npc.NpcMerchantKind;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.npc.voice.BatelierNpcVoices;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import io.netty.buffer.Unpooled;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class RenrenixPackets {
    public static final class_2960 OPEN_CALENDAR_MENU = new class_2960("renrenix_rp", "open_calendar_menu");

    /**
     * Applies a Guild desk action to another online player, who is found by RP code and must have
     * finished character creation. The actions are checked in a fixed order. A tree reset comes
     * first, then a card remake for players who already hold a card. Only after those is the job
     * validated. Then come admission, a plain job change or a reconversion.
     */
    private static void handleDirectGuildPlayerAction(class_3222 actor, NpcManager.Npc npc, String action, int code, String job) {
        // Codes run from 1 to 9999 so that the "%04d" format used in every message always gives
        // four digits, for example 42 -> "0042".
        if (code < 1 || code > 9999) {
            actor.method_7353(RpText.error("Saisissez un code RP valide entre 0001 et 9999."), false);
            return;
        }
        class_3222 online = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (online == null) {
            actor.method_7353(RpText.error("Aucun personnage connecté ne possède ce code."), false);
            return;
        }
        RpProfile onlineProfile = RpDataManager.get(online);
        if (!onlineProfile.isFirstJoinCompleted()) {
            actor.method_7353(RpText.error("Ce joueur doit terminer la création de son personnage."), false);
            return;
        }
        // This is read before any change, so the same-job check, the loadout transition and the
        // audit line all see the old job.
        String previousJob = JobSkillManager.currentJob(onlineProfile);
        // A tree reset returns before the job argument is checked, so it works whatever job was
        // sent.
        if ("player_tree_reset".equals(action)) {
            if (!JobSkillManager.resetTree(online, onlineProfile)) {
                actor.method_7353(RpText.error("Réinitialisation annulée : le dossier n'a pas pu être sauvegardé."), false);
                return;
            }
            actor.method_7353(RpText.success("Arbre réinitialisé pour le code " + String.format("%04d", code) + "."), false);
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(), "Arbre de compétences réinitialisé pour le code " + String.format("%04d", code));
            return;
        }
        // A player who already holds a guild card only gets it remade.
        if ("create_card".equals(action) && onlineProfile.hasGuildCard()) {
            if (!GuildCardItem.canReceiveReplacement(online, onlineProfile)) {
                actor.method_7353(RpText.error("La plaquette ne peut pas être refaite : l'inventaire du joueur est plein."), false);
                return;
            }
            if (!GuildCardItem.replaceOwnedCard(online, onlineProfile)) {
                actor.method_7353(RpText.error("La plaquette est en attente : libérez une place puis relancez l'action."), false);
                return;
            }
            GuildCardItem.syncOwnedCards(online, onlineProfile);
            online.method_7353(RpText.success("Votre plaquette de Guilde a été refaite."), false);
            actor.method_7353(RpText.success("Plaquette refaite pour le code " + String.format("%04d", code) + "."), false);
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(), "Plaquette refaite pour le code " + String.format("%04d", code));
            return;
        }
        // Job validation happens only after the reset and card-remake branches, so those two never
        // depend on the job argument.
        if (!JobType.isValid(job) || !JobType.isAssignableByGuildNpc(job)) {
            actor.method_7353(RpText.error("Ce métier ne peut pas être attribué par la Guilde."), false);
            return;
        }
        String assignedJob = JobType.normalize(job);
        if ("create_card".equals(action)) {
            GuildAdmissionService.Result admission = GuildAdmissionService.admit(online, assignedJob);
            if (!admission.success()) {
                actor.method_7353(RpText.error(admission.status() == GuildAdmissionService.Status.SAVE_FAILED
                        ? "L'integration de cet Aventurier n'a pas pu etre sauvegardee."
                        : "Ce personnage ne peut pas etre integre comme Aventurier."), false);
                return;
            }
            online.method_7353(RpText.success("Votre integration comme Aventurier est terminee."), false);
            actor.method_7353(RpText.success("Aventurier integre pour le code " + String.format("%04d", code) + "."), false);
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                    "Aventurier integre pour le code " + String.format("%04d", code) + " avec le métier " + assignedJob);
            return;
        }
        // Reconversion to the job already held is allowed. A plain change to the same job stops
        // here and saves nothing.
        if (previousJob.equals(assignedJob) && !"player_reconvert".equals(action)) {
            actor.method_7353(RpText.info("Ce personnage exerce déjà ce métier."), false);
            return;
        }
        if ("player_reconvert".equals(action)) {
            if (!JobSkillManager.reconvert(online, onlineProfile, assignedJob)) {
                actor.method_7353(RpText.error("La reconversion n'a pas pu être appliquée."), false);
                return;
            }
            JobLoadoutManager.transition(online, previousJob, assignedJob);
        } else {
            String previousVisibleJob = onlineProfile.getJob();
            String previousCombatJob = onlineProfile.getCombatJob();
            RpProfile.JobSkillProgress newState = onlineProfile.getJobSkillProgress(assignedJob);
            // newState is the live progress object, which ensureProfile may change. This snapshot
            // lets a failed save restore it in place along with both job fields.
            RpProfile.JobSkillProgress previousNewState = newState.copy();

            onlineProfile.setCombatJob(assignedJob);
            // The visible job is replaced only while it is a combat job. Any other visible job
            // stays as it was.
            if (JobType.isCombatJob(onlineProfile.getJob())) {
                onlineProfile.setJob(assignedJob);
            }
            JobSkillManager.ensureProfile(online, onlineProfile);
            if (!RpDataManager.save(online)) {
                // Roll the profile back when it could not be saved.
                onlineProfile.setCombatJob(previousCombatJob);
                onlineProfile.setJob(previousVisibleJob);
                newState.restoreFrom(previousNewState);
                actor.method_7353(RpText.error("Changement annulé : le dossier n'a pas pu être sauvegardé."), false);
                return;
            }
            // The loadout moves only after the save succeeded, so a rolled-back profile never gets
            // the new job's loadout.
            JobLoadoutManager.transition(online, previousJob, assignedJob);
        }
        // Runs after every successful job path so the owned cards show the new job.
        GuildCardItem.syncOwnedCards(online, onlineProfile);
        online.method_7353(RpText.success("Votre métier est désormais " + JobType.assignmentNameForPlayer(assignedJob) + "."), false);
        actor.method_7353(RpText.success("Métier appliqué au code " + String.format("%04d", code) + "."), false);
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(), ("player_reconvert".equals(action) ? "Reconversion" : "Métier modifié") + " pour le code " + String.format("%04d", code) + " : " + previousJob + " -> " + assignedJob);
    }

    private static boolean validGuildAction(class_3222 player, int guildId) {
        // Non-positive ids are rejected before any lookup.
        return guildId > 0 && FactionManager.get(player.method_5682(), guildId) != null;
    }

    private static boolean validDiplomacyAction(class_3222 player, int guildId, int targetGuildId) {
        // Diplomacy needs two different guilds that both exist.
        return guildId > 0 && targetGuildId > 0 && guildId != targetGuildId
                && FactionManager.get(player.method_5682(), guildId) != null
                && FactionManager.get(player.method_5682(), targetGuildId) != null;
    }

    private static boolean validFactionRank(String rank) {
        // Null or blank ranks are rejected. Otherwise the rank must match an entry of RANKS,
        // ignoring case.
        return rank != null && !rank.isBlank() && FactionManager.RANKS.stream().anyMatch(value -> value.equalsIgnoreCase(rank));
    }

    /**
     * The guards run in order: identity, NPC exists, player is near it, action is 0 or 1. The
     * alchemy rescue handler then gets the first claim on the choice. Illegal NPCs are sent off
     * before the role switch, so they never reach the official services.
     */
    private static void handleNpcMenuAction(class_3222 player, int npcId, int action) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), npcId);
        if (npc == null) { player.method_7353(RpText.error("PNJ introuvable."), false); return; }
        if (!isNearNpc(player, npc)) { player.method_7353(RpText.error("Vous devez rester près du PNJ."), false); return; }
        if (action < 0 || action > 1) return;
        // A switch on a null String throws NullPointerException, so a missing role becomes "" and
        // falls to the default reply.
        String role = npc.role != null ? npc.role : "";
        if (AlchemyRescueNpcManager.handleMenuChoice(player, npc, action)) return;

        if (!npc.legal) {
            handleIllegalNpcChoice(player, npc, action);
            return;
        }

        switch (role) {
            case "quetes", "guilde" -> {
                if (action == 0) {
                    openQuestBoard(player, npc);
                } else {
                    ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> Les promotions exigent des contrats terminés, des preuves et une réputation solide."));
                }
            }
            case "justice" -> JusticeDeskPackets.open(player, npc);
            case "scribe" -> {
                // Choice 1 only adds a hint. The scribe still opens for both choices.
                if (action == 1) ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> Tenez un Document RP en main pour le signer ou l'orner d'un sceau."));
                openDocumentScribe(player, npc);
            }
            case "calendrier" -> openCalendarMenu(player, npc);
            case "propriete" -> {
                if (!PropertyManager.handlePropertyNpc(player, npc, action)) {
                    ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> Aucune propriété n'est liée à ce registre."));
                }
            }
            case "auberge" -> tryUseInn(player, npc);
            case "batelier" -> handleBoatNpcChoice(player, npc, action);
            case "banque", "coffrebanque" -> openBankMenu(player, npc);
            case "boutique" -> openPlayerShopBoard(player, npc);
            case "vendeur", "acheteur", "alchimiste", "fermier", "archer" -> openMerchantMenu(player, npc);
            default -> ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> " + defaultNpcReply(role, action)));
        }
    }

    private static void handleBoatNpcChoice(class_3222 player, NpcManager.Npc npc, int action) {
        // Only port "B", in any case, sails B to A. Every other value, null included, sails A to
        // B.
        BoatManager.Direction direction = "B".equalsIgnoreCase(npc.boatPort) ? BoatManager.Direction.B_TO_A : BoatManager.Direction.A_TO_B;
        // Choice 0 buys a ticket. Any other choice only reports the next departure.
        if (action == 0) {
            BoatTicketManager.PurchaseResult result = BoatTicketManager.purchase(player, npc);
            if (!result.success()) {
                player.method_7353(RpText.error(result.message()), false);
                player.method_17356((class_3414) class_3417.field_14624.comp_349(), class_3419.field_15248, 0.6F, 0.8F);
            } else {
                player.method_7353(RpText.success(result.message()), false);
                BatelierNpcVoices.purchased(player, npc);
            }
            return;
        }

        BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
        if (departure == null) {
            player.method_7353(RpText.info("Aucun départ n'est programmé pour cette traversée."), false);
        } else {
            player.method_7353(RpText.info(BoatManager.departureStatus(player.method_5682(), departure) + "."), false);
        }
    }

    /**
     * On an illegal NPC, only choice 0 on a shop or merchant role opens a trade screen. Everything
     * else gets one of two fixed lines.
     */
    private static void handleIllegalNpcChoice(class_3222 player, NpcManager.Npc npc, int action) {
        String role = npc.role != null ? npc.role : "";
        if (action == 0) {
            if ("boutique".equals(role)) { openPlayerShopBoard(player, npc); return; }
            if ("vendeur".equals(role) || "acheteur".equals(role) || NpcMerchantKind.forRole(role) != null) {
                openMerchantMenu(player, npc); return;
            }
        }
        String reply = action == 0
                ? "Les marchandises circulent bas et vite. Votre réputation peut en souffrir."
                : "La discrétion est une monnaie. N'en manquez pas.";
        ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> " + reply));
    }

    private static void sendCalendarInfo(class_3222 player, NpcManager.Npc npc) {
        ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Le registre du temps s'ouvre."));
        ChatChannelServerNetworking.send(player, ChatChannel.RP, CalendarEventManager.currentCalendarText(player.method_51469()));
        List<CalendarEventManager.CalendarEvent> upcoming = CalendarEventManager.nextEvents(player.method_5682(), player.method_51469().method_8532(), 3);
        if (upcoming.isEmpty()) {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Aucun événement RP annoncé pour le moment."));
        } else {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Prochains événements :"));
            for (CalendarEventManager.CalendarEvent event : upcoming) ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.field(CalendarEventManager.dateText(event), event.title));
        }
    }

    public static void openCalendarMenu(class_3222 player, NpcManager.Npc npc) {
        // With no NPC the identity check is skipped. With an NPC the menu opens only if the player
        // passes it.
        if (npc == null || NpcServiceAccess.requireIdentity(player)) {
            // Clients that cannot receive this channel get the calendar in chat instead, listing 3
            // upcoming events rather than 5.
            if (!ServerPlayNetworking.canSend(player, OPEN_CALENDAR_MENU)) {
                sendCalendarInfo(player, npc);
                return;
            }
            CalendarEventManager.CalendarSnapshot snapshot = CalendarEventManager.snapshot(player.method_51469());
            List<CalendarEventManager.CalendarEvent> upcoming = CalendarEventManager.nextEvents(player.method_5682(), player.method_51469().method_8532(), 5);
            // The field order is the wire format: six strings (date, year, season, weather, moon,
            // hour), an int count, then for each event an int id, date text, title, message and an
            // enabled flag. The reader must use the same order.
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10814(snapshot.date());
            buf.method_10814(snapshot.year());
            buf.method_10814(snapshot.season());
            buf.method_10814(snapshot.weather());
            buf.method_10814(snapshot.moon());
            buf.method_10814(snapshot.hour());
            buf.writeInt(upcoming.size());
            for (CalendarEventManager.CalendarEvent event : upcoming) {
                buf.writeInt(event.id);
                buf.method_10814(CalendarEventManager.dateText(event));
                // Null text is replaced because writeString cannot encode null.
                buf.method_10814(event.title == null ? "Événement" : event.title);
                buf.method_10814(event.message == null ? "" : event.message);
                buf.writeBoolean(event.enabled);
            }
            ServerPlayNetworking.send(player, OPEN_CALENDAR_MENU, buf);
        }
    }

    private static String npcContextLine(class_3222 player, NpcManager.Npc npc) {
        if ("batelier".equals(npc.role)) {
            BoatManager.Direction direction = "B".equalsIgnoreCase(npc.boatPort) ? BoatManager.Direction.B_TO_A : BoatManager.Direction.A_TO_B;
            BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
            String departureText;
            if (departure == null) departureText = "Aucune traversée programmée";
            else departureText = BoatManager.departureStatus(player.method_5682(), departure);
            // The price shown is never below 1, so a stored price of 0 or less displays as 1.
            return departureText + " - " + MoneyManager.describeCoins(Math.max(1, npc.boatPrice), npc.boatCoinType);
        }
        RpProfile profile = RpDataManager.get(player);
        // "----" stands in for the code until character creation is finished, and reputation shows
        // as "non créée".
        String code = profile.isFirstJoinCompleted() ? profile.getFormattedCode() : "----";
        String reputation = profile.isFirstJoinCompleted()
                ? profile.getReputation() + " (" + profile.getReputationTitle() + ")"
                : "non créée";
        String signal = JusticeManager.signalFor(player.method_5682(), player);
        String legality = npc.legal ? "Service officiel" : "Réseau discret";
        return legality + " - Code " + code + " - Réputation " + reputation + " - " + signal;
    }


    private static String npcImportantTitle(NpcManager.Npc npc) {
        String role = npc != null && npc.role != null ? npc.role : "";
        String fallback = switch (role) {
            case "vendeur", "acheteur", "boutique", "commerce" -> "ÉTAL D'RENRENIX";
            case "alchimiste", "fermier", "archer" -> NpcMerchantKind.forRole(role).title();
            case "magie" -> "ÉCHOPPE DE MAGIE";
            case "batelier" -> "GUICHET DU PORT";
            case "auberge" -> "AUBERGE D'RENRENIX";
            case "banque", "coffrebanque" -> "BANQUE DE GUILDE";
            case "calendrier" -> "CALENDRIER D'RENRENIX";
            case "scribe" -> "BUREAU DU SCRIBE";
            default -> "RENCONTRE";
        };
        // With no NPC the role-based title is used as is. Otherwise the NPC's own important name
        // wins, with that title as the fallback.
        return npc == null ? fallback : npc.importantNameOr(fallback);
    }

    private static String npcBoatPrice(NpcManager.Npc npc) {
        return npc != null && "batelier".equals(npc.role)
                ? MoneyManager.describeCoins(Math.max(1, npc.boatPrice), npc.boatCoinType)
                : "";
    }

    private static long npcBoatDepartureSeconds(class_3222 player, NpcManager.Npc npc) {
        // -1 marks NPCs that are not boatmen.
        if (npc == null || !"batelier".equals(npc.role)) return -1L;
        BoatManager.Direction direction = "B".equalsIgnoreCase(npc.boatPort)
                ? BoatManager.Direction.B_TO_A
                : BoatManager.Direction.A_TO_B;
        BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
        return BoatManager.remainingSeconds(player.method_5682(), departure);
    }

    private static String defaultNpcReply(String role, int action) {
        // Choice 0 always gets the same line. Role only changes the reply for other choices.
        if (action == 0) return "Je vous écoute. Tout se règle plus proprement face à face.";
        return switch (role == null ? "" : role) {
            case "decor" -> "Je n'ai pas de service à proposer pour le moment.";
            default -> "Revenez lorsque vous aurez une demande précise.";
        };
    }

}
