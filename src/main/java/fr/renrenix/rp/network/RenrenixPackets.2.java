package fr.renrenix.rp.network;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.FirstConnectionSpawnManager;
import fr.renrenix.rp.data.HelpopTicketManager;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.PropertyProtectedChestService;
import fr.renrenix.rp.data.RegistryManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.npc.voice.BatelierNpcVoices;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.Locale;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;

/**
 * Network channel identifiers and the server-side receivers that read client packets and hand
 * the requested actions to the matching managers on the server thread.
 */
public final class RenrenixPackets {
    /**
     * Channel identifiers share the "renrenix_rp" namespace. A client sends on these exact paths,
     * so renaming one breaks that packet.
     */
    public static final class_2960 SUBMIT_CHARACTER = new class_2960("renrenix_rp", "submit_character");
    public static final class_2960 INTRO_STAGE = new class_2960("renrenix_rp", "intro_stage");
    public static final class_2960 INTRO_FINISH = new class_2960("renrenix_rp", "intro_finish");
    public static final class_2960 AUDIT_LOG_ACTION = new class_2960("renrenix_rp", "audit_log_action");
    public static final class_2960 AUDIT_LOG_CLEAR = new class_2960("renrenix_rp", "audit_log_clear");
    public static final class_2960 REQUEST_PAUSE_PROFILE = new class_2960("renrenix_rp", "request_pause_profile");
    public static final class_2960 REQUEST_SKILL_TREE = new class_2960("renrenix_rp", "request_skill_tree");
    public static final class_2960 SKILL_TREE_ACTION = new class_2960("renrenix_rp", "skill_tree_action");
    public static final class_2960 NPC_MENU_ACTION = new class_2960("renrenix_rp", "npc_menu_action");
    public static final class_2960 GUILD_MANAGEMENT_ACTION = new class_2960("renrenix_rp", "guild_management_action");
    public static final class_2960 GUILD_PERSONNEL_ACTION = new class_2960("renrenix_rp", "guild_personnel_action");
    public static final class_2960 GUILD_RESCUE_ACTION = new class_2960("renrenix_rp", "guild_rescue_action");
    public static final class_2960 JOB_ADMIN_ACTION = new class_2960("renrenix_rp", "job_admin_action");
    public static final class_2960 QUEST_BOARD_ACTION = new class_2960("renrenix_rp", "quest_board_action");
    public static final class_2960 BANK_ACTION = new class_2960("renrenix_rp", "bank_action");
    public static final class_2960 MERCHANT_ACTION = new class_2960("renrenix_rp", "merchant_action");
    public static final class_2960 PLAYER_SHOP_ACTION = new class_2960("renrenix_rp", "player_shop_action");
    public static final class_2960 INN_ACTION = new class_2960("renrenix_rp", "inn_action");
    public static final class_2960 DOCUMENT_SCRIBE_ACTION = new class_2960("renrenix_rp", "document_scribe_action");
    public static final class_2960 PROPERTY_SALE_ACTION = new class_2960("renrenix_rp", "property_sale_action");
    public static final class_2960 PROPERTY_MENU_ACTION = new class_2960("renrenix_rp", "property_menu_action");
    public static final class_2960 HELPOP_TICKET_ACTION = new class_2960("renrenix_rp", "helpop_ticket_action");
    public static final class_2960 DEATH_LEAVE = new class_2960("renrenix_rp", "death_leave");
    public static final class_2960 DEATH_SELF_REVIVE = new class_2960("renrenix_rp", "death_self_revive");
    public static final class_2960 MAGIC_TABLE_ACTION = new class_2960("renrenix_rp", "magic_table_action");
    /**
     * Each receiver decodes its payload here, then hands only the decoded values to
     * server.execute. Game state is touched only on the server thread. Read order must match the
     * order the client writes fields.
     */
    public static void registerServerReceivers() {
        BatelierNpcVoices.register();
        ServerPlayNetworking.registerGlobalReceiver(HELPOP_TICKET_ACTION, (server, player, handler, buf, responseSender) -> {
            int ticketId = buf.method_10816();
            String action = buf.method_10800(16);
            server.execute(() -> HelpopTicketManager.handleAction(player, ticketId, action));
        });

        ServerPlayNetworking.registerGlobalReceiver(INTRO_STAGE, (server, player, handler, buf, responseSender) -> {
            int stage = buf.readInt();
            server.execute(() -> moveIntroductionStage(player, stage));
        });
        ServerPlayNetworking.registerGlobalReceiver(INTRO_FINISH, (server, player, handler, buf, responseSender) -> server.execute(() -> completeIntroduction(player)));

        ServerPlayNetworking.registerGlobalReceiver(AUDIT_LOG_ACTION, (server, player, handler, buf, responseSender) -> {
            int page = buf.readInt();
            String category = buf.method_10800(24);
            String search = buf.method_10800(80);
            server.execute(() -> {
                // The permission check runs inside the server task, so a client request alone
                // never opens the logs. Non-administrators get a chat error and nothing else.
                if (!RenrenixPermissions.isAdministrator(player.method_5671())) player.method_7353(RpText.error("Accès réservé aux administrateurs."), false);
                else openAuditLogs(player, page, category, search);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(AUDIT_LOG_CLEAR, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            // Same administrator gate as the log view. Clearing is refused with a chat message for
            // anyone else.
            if (!RenrenixPermissions.isAdministrator(player.method_5671())) player.method_7353(RpText.error("Accès réservé aux administrateurs."), false);
            else clearAuditLogsAndRefresh(player);
        }));

        ServerPlayNetworking.registerGlobalReceiver(REQUEST_PAUSE_PROFILE, (server, player, handler, buf, responseSender) -> server.execute(() -> sendPauseProfile(player)));
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_SKILL_TREE, (server, player, handler, buf, responseSender) -> server.execute(() -> openSkillTree(player)));
        ServerPlayNetworking.registerGlobalReceiver(SKILL_TREE_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            String skillId = buf.method_10800(64);
            // The slot is an optional trailing int. It is read only when at least 4 bytes remain,
            // otherwise 0 is passed, so shorter payloads without it still decode.
            int requestedSlot = buf.isReadable(4) ? buf.readInt() : 0;
            server.execute(() -> handleSkillTreeAction(player, action, skillId, requestedSlot));
        });

        ServerPlayNetworking.registerGlobalReceiver(DEATH_LEAVE, (server, player, handler, buf, responseSender) -> server.execute(() -> DeathManager.quitRenrenix(player)));
        ServerPlayNetworking.registerGlobalReceiver(DEATH_SELF_REVIVE, (server, player, handler, buf, responseSender) -> server.execute(() -> DeathManager.selfRevive(player)));

        ServerPlayNetworking.registerGlobalReceiver(SUBMIT_CHARACTER, (server, player, handler, buf, responseSender) -> {
            String firstName = buf.method_10800(32);
            String lastName = buf.method_10800(32);
            int age = buf.readInt();
            String description = buf.method_10800(256);
            // Optional trailing field. With no bytes left, an empty string is validated in its
            // place.
            String additionalInformation = buf.isReadable() ? buf.method_10800(256) : "";
            // The request id is read only if a full 8-byte long remains, otherwise 0. It is echoed
            // back in every result so the client can match the answer to its submission.
            long requestId = buf.isReadable(Long.BYTES) ? buf.readLong() : 0L;
            server.execute(() -> {
                String cleanFirstName = RpValidation.normalizeName(firstName);
                String cleanLastName = RpValidation.normalizeName(lastName);
                String cleanDescription = RpValidation.normalizeText(description);
                String cleanAdditionalInformation = RpValidation.normalizeText(additionalInformation);
                // Checks run in a fixed order: server verification, names, age, description,
                // optional text. Only the first failure is reported.
                if (!OfficialServerAuth.isVerified(player)) {
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_auth"));
                } else if (!RpValidation.isValidName(cleanFirstName) || !RpValidation.isValidName(cleanLastName)) {
                    player.method_7353(RpText.error("Prénom ou nom invalide."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_name_invalid"));
                } else if (!RpValidation.isValidAge(age)) {
                    player.method_7353(RpText.error("Âge invalide. Il doit être compris entre 16 et 80."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_age_invalid"));
                } else if (!RpValidation.isValidDescription(cleanDescription)) {
                    player.method_7353(RpText.error("Description physique invalide ou trop longue."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_description_invalid"));
                } else if (!RpValidation.isValidAdditionalInformation(cleanAdditionalInformation)) {
                    player.method_7353(RpText.error("Informations facultatives invalides ou trop longues."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_additional_invalid"));
                } else {
                    RpDataManager.CharacterState characterState = RpDataManager.characterState(player);
                    RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
                    // A profile that isn't loaded cannot be checked or modified, so creation is
                    // refused before any code is reserved.
                    if (characterState == RpDataManager.CharacterState.NOT_LOADED || profile == null) {
                        RenrenixRpMod.LOGGER.error("Création refusée pour {} : profil RP non chargé.", player.method_7334().getName());
                        sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.profile_not_loaded"));
                    } else if (characterState == RpDataManager.CharacterState.EXISTS) {
                        // Un personnage déjà enregistré avec les mêmes valeurs est traité comme un succès.
                        if (matchesExistingCharacter(profile, cleanFirstName, cleanLastName, age, cleanDescription, cleanAdditionalInformation)) {
                            ensureFirstGuildObjective(player, profile);
                            sendCharacterCreationResult(player, requestId, true, characterCreationKey("success.already_saved"));
                            // The "&&" chain short-circuits. The teleport is tried only when a
                            // completion is pending, and the release only after the teleport
                            // succeeds. The first-connection flow continues only when all three
                            // pass.
                            if (CharacterCreationGameModeManager.hasPendingCompletion(player)
                                    && FirstConnectionSpawnManager.teleportAfterCreation(player)
                                    && CharacterCreationGameModeManager.releaseAcknowledgedExisting(player)) {
                                continueFirstConnection(player);
                                sendDiscordRpcStatus(player);
                            }
                        } else {
                            // Different values from the stored character are refused, so a second
                            // submission never overwrites an existing identity.
                            player.method_7353(RpText.error("Vous avez déjà créé votre personnage."), false);
                            sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.already_created"));
                        }
                    } else {
                        // Code is assigned only in the try. The catch returns, so code is
                        // definitely set below.
                        final int code;
                        try {
                            // The code is reserved before the profile is touched. If reservation
                            // fails, the profile is left unchanged.
                            code = RegistryManager.generateUniqueCode(server);
                        } catch (IllegalStateException exception) {
                            RenrenixRpMod.LOGGER.error(
                                    "Impossible de réserver un code pendant la création de personnage pour {}.",
                                    player.method_7334().getName(),
                                    exception
                            );
                            player.method_7353(RpText.error("Impossible de réserver votre identité. Veuillez réessayer."), false);
                            sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.registry"));
                            // Leaves only this server task. No profile field has been changed yet.
                            return;
                        }
                        // Snapshot of every field overwritten below, so a failed save can put the
                        // profile back as it was.
                        String previousFirstName = profile.getFirstName();
                        String previousLastName = profile.getLastName();
                        int previousAge = profile.getAge();
                        String previousDescription = profile.getShortDescription();
                        String previousAdditionalInformation = profile.getAdditionalInformation();
                        RpProfile.JobAssignmentState previousJobAssignment = profile.jobAssignmentState();
                        String previousGuildRank = profile.getGuildRank();
                        int previousCode = profile.getPlayerCode();
                        boolean previousFirstJoin = profile.isFirstJoinCompleted();
                        boolean previousIntroduction = profile.isFirstIntroductionCompleted();
                        // Boolean pour distinguer un marqueur absent d'un marqueur à false lors de la restauration.
                        Boolean previousFirstGuildObjective = profile.firstGuildObjectiveCompletionMarker();

                        // A new character starts with job "civil", guild rank "G", no guild card,
                        // the introduction not done and the first guild objective not done.
                        profile.setFirstName(cleanFirstName);
                        profile.setLastName(cleanLastName);
                        profile.setAge(age);
                        profile.setShortDescription(cleanDescription);
                        profile.setAdditionalInformation(cleanAdditionalInformation);
                        profile.setJob("civil");
                        profile.setGuildRank("G");
                        profile.setGuildCardCreated(false);
                        profile.setPlayerCode(code);
                        profile.setFirstJoinCompleted(true);
                        profile.setFirstIntroductionCompleted(false);
                        profile.setFirstGuildObjectiveCompleted(false);
                        // Side effects (loadout, messages, objective, teleport) run only after the
                        // save succeeds. Otherwise the player would get a loadout for a character
                        // that was never stored.
                        if (RpDataManager.save(player)) {
                            JobLoadoutManager.apply(player, "civil");
                            player.method_7353(RpText.success("Personnage créé : " + cleanFirstName + " " + cleanLastName), false);
                            player.method_7353(RpText.info("Votre code est " + profile.getFormattedCode()), false);
                            ensureFirstGuildObjective(player, profile);
                            sendCharacterCreationResult(player, requestId, true, characterCreationKey("success.saved"));
                            // Unlike the existing-character branch, there is no pending-completion
                            // check here. The teleport is attempted straight after a fresh save.
                            if (FirstConnectionSpawnManager.teleportAfterCreation(player)
                                    && CharacterCreationGameModeManager.releaseAcknowledgedExisting(player)) {
                                continueFirstConnection(player);
                                sendDiscordRpcStatus(player);
                            }
                        } else {
                            // The reserved code is given back before restoring fields. If the
                            // release fails, the code stays taken and only this error log records
                            // it.
                            if (!RegistryManager.releaseCode(server, code)) {
                                RenrenixRpMod.LOGGER.error(
                                        "ÉCHEC CRITIQUE : le code {} du personnage refusé pour {} reste réservé.",
                                        code,
                                        player.method_7334().getName()
                                );
                            }
                            // Restores the snapshot so the in-memory profile matches what was last
                            // saved.
                            profile.setFirstName(previousFirstName);
                            profile.setLastName(previousLastName);
                            profile.setAge(previousAge);
                            profile.setShortDescription(previousDescription);
                            profile.setAdditionalInformation(previousAdditionalInformation);
                            profile.restoreJobAssignmentState(previousJobAssignment);
                            profile.setGuildRank(previousGuildRank);
                            profile.setPlayerCode(previousCode);
                            profile.setFirstIntroductionCompleted(previousIntroduction);
                            profile.setFirstJoinCompleted(previousFirstJoin);
                            profile.restoreFirstGuildObjectiveCompletionMarker(previousFirstGuildObjective);
                            player.method_7353(RpText.error("Impossible d'enregistrer le personnage. Veuillez réessayer."), false);
                            sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.save"));
                        }
                    }
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(NPC_MENU_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            int choice = buf.readInt();
            server.execute(() -> handleNpcMenuAction(player, npcId, choice));
        });

        ServerPlayNetworking.registerGlobalReceiver(GUILD_MANAGEMENT_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String action = buf.method_10800(32);
            int guildId = buf.readInt();
            int code = buf.readInt();
            int number = buf.readInt();
            String valueText = buf.method_10800(64);
            server.execute(() -> handleGuildManagementAction(player, npcId, action, guildId, code, number, valueText));
        });

        ServerPlayNetworking.registerGlobalReceiver(GUILD_PERSONNEL_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            int code = buf.readInt();
            String action = buf.method_10800(16);
            String requestedJob = buf.method_10800(32);
            server.execute(() -> handleGuildPersonnelAction(player, npcId, code, action, requestedJob));
        });

        ServerPlayNetworking.registerGlobalReceiver(GUILD_RESCUE_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String requestedJob = buf.method_10800(32);
            server.execute(() -> {
                // "__cancel" is a reserved value in the job field that ends the session instead of
                // submitting a choice.
                if ("__cancel".equals(requestedJob)) {
                    GuildRescueNpcManager.cancelSession(player, npcId);
                } else {
                    GuildRescueNpcManager.submitChoice(player, npcId, requestedJob);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(QUEST_BOARD_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int questId = buf.readInt();
            server.execute(() -> handleQuestBoardAction(player, action, questId));
        });

        ServerPlayNetworking.registerGlobalReceiver(BANK_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int amount = buf.readInt();
            server.execute(() -> handleBankAction(player, action, amount));
        });

        ServerPlayNetworking.registerGlobalReceiver(MERCHANT_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int offerId = buf.readInt();
            server.execute(() -> handleMerchantAction(player, action, offerId));
        });

        ServerPlayNetworking.registerGlobalReceiver(PLAYER_SHOP_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int offerId = 0;
            String requestId = "";
            String coinType = "";
            int price = 0;
            int quantity = 0;
            String title = "";
            String serviceProfession = "";
            String purpose = "";
            // The payload layout depends on the action. "buy"/"cancel" carry an int, the
            // "request_" follow-ups carry a string id, and the create actions carry coin type,
            // price, quantity and title. Only "request_create" adds profession and purpose.
            // Unknown actions read nothing and are passed on with the defaults above.
            switch (action) {
                case "buy", "cancel" -> offerId = buf.readInt();
                case "request_fulfill", "request_cancel", "request_claim" -> requestId = buf.method_10800(36);
                case "create", "request_create" -> {
                    coinType = buf.method_10800(16);
                    price = buf.readInt();
                    quantity = buf.readInt();
                    title = buf.method_10800(80);
                    if ("request_create".equals(action)) {
                        serviceProfession = buf.method_10800(32);
                        purpose = buf.method_10800(32);
                    }
                }
                default -> {
                }
            }
            // Copies into final locals because the lambda can only capture effectively final
            // variables, and these were reassigned in the switch.
            final String finalCoinType = coinType;
            final String finalTitle = title;
            final int finalOfferId = offerId;
            final int finalPrice = price;
            final int finalQuantity = quantity;
            final String finalRequestId = requestId;
            final String finalServiceProfession = serviceProfession;
            final String finalPurpose = purpose;
            server.execute(() -> handlePlayerShopAction(player, action, finalOfferId, finalRequestId, finalCoinType, finalPrice, finalQuantity, finalTitle, finalServiceProfession, finalPurpose));
        });

        ServerPlayNetworking.registerGlobalReceiver(INN_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int roomId = buf.readInt();
            server.execute(() -> handleInnAction(player, action, roomId));
        });

        ServerPlayNetworking.registerGlobalReceiver(DOCUMENT_SCRIBE_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String action = buf.method_10800(16);
            String type = buf.method_10800(32);
            String title = buf.method_10800(64);
            String content = buf.method_10800(512);
            server.execute(() -> handleDocumentScribeAction(player, npcId, action, type, title, content));
        });

        ServerPlayNetworking.registerGlobalReceiver(PROPERTY_SALE_ACTION, (server, player, handler, buf, responseSender) -> {
            int propertyId = buf.readInt();
            int buyerCode = buf.readInt();
            server.execute(() -> {
                // A null result means the sale did not complete, so nothing is logged.
                PropertyManager.Property property = PropertyManager.completeSale(player, propertyId, buyerCode);
                if (property != null) {
                    StaffAuditLogger.log(
                            server,
                            "achat",
                            auditActor(player),
                            "vente propriété #" + property.id + " • " + property.name
                                    + " • nouveau propriétaire code " + String.format(Locale.ROOT, "%04d", buyerCode)
                                    + " • " + property.salePriceText()
                    );
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(PROPERTY_MENU_ACTION, (server, player, handler, buf, responseSender) -> {
            int propertyId = buf.readInt();
            String action = buf.method_10800(32);
            int value = buf.readInt();
            String valueText = buf.method_10800(128);
            // Sans page transmise, la page attendue par l'action est utilisée.
            int requestedPage = buf.readableBytes() >= Integer.BYTES ? buf.readInt() : propertyMenuActionPage(action);
            server.execute(() -> {
                // Rejects unknown actions and any page that differs from the one tied to the
                // action before any property lookup or identity check.
                if (!isAllowedPropertyMenuAction(action) || propertyMenuActionPage(action) != requestedPage) {
                    player.method_7353(RpText.error("Action de propriété inconnue ou page invalide."), false);
                    return;
                }
                PropertyManager.Property property = PropertyManager.get(server, propertyId);
                // Identity is required before the proximity check. A failure returns without a
                // further message from this code.
                if (!NpcServiceAccess.requireIdentity(player)) {
                    return;
                }
                // The property from the lookup goes straight into the proximity check, which runs
                // before any action-specific work.
                if (!isNearActivePropertyNpc(player, property)) {
                    player.method_7353(RpText.error("Vous devez rester près du registre actif lié à cette propriété."), false);
                    return;
                }
                boolean success;
                String category;
                if ("open_chest".equals(action)) {
                    success = PropertyProtectedChestService.openNearest(player, propertyId);
                    category = "propriete";
                } else if ("deposit".equals(action) || "withdraw".equals(action)) {
                    success = PropertyManager.managePropertyBank(player, propertyId, action, value, requestedPage);
                    category = "economie";
                } else if ("guild_add".equals(action) || "guild_remove".equals(action)) {
                    success = PropertyManager.manageLinkedFactionMember(player, propertyId, value, "guild_add".equals(action), requestedPage);
                    category = "guilde";
                } else if ("diplomacy_request".equals(action)
                        || "diplomacy_accept".equals(action)
                        || "diplomacy_rival".equals(action)
                        || "diplomacy_neutral".equals(action)) {
                    success = PropertyManager.manageLinkedFactionDiplomacy(player, propertyId, valueText, action, requestedPage);
                    category = "guilde";
                } else if ("add".equals(action) || "remove".equals(action)) {
                    success = PropertyManager.manageHabitant(player, propertyId, value, "add".equals(action), requestedPage);
                    category = "economie";
                } else {
                    // Actions without a branch end here, with no menu refresh and no audit entry.
                    return;
                }
                // On failure the menu is reopened on the same page with a fresh lookup, so it
                // shows the current state.
                if (!success) {
                    openPropertyMenu(player, PropertyManager.get(server, propertyId), requestedPage);
                }
                if (success) {
                    // The property is looked up again after the change, so the audit line uses the
                    // name as it stands after the action. A null lookup just drops the name.
                    PropertyManager.Property refreshedProperty = PropertyManager.get(server, propertyId);
                    StaffAuditLogger.log(
                            server,
                            category,
                            auditActor(player),
                            "gestion propriété #" + propertyId
                                    + (refreshedProperty == null ? "" : " • " + refreshedProperty.name)
                                    + " • action " + action
                                    + " • valeur " + value
                                    + ((valueText == null || valueText.isBlank()) ? "" : " • " + valueText)
                    );
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(MAGIC_TABLE_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(24);
            int slot = buf.readInt();
            String spellId = buf.method_10800(64);
            server.execute(() -> handleMagicTableAction(player, action, slot, spellId));
        });

        // The job admin payload is always five fields in this order. There is no permission check
        // in this receiver before the handoff.
        ServerPlayNetworking.registerGlobalReceiver(JOB_ADMIN_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(24);
            String job = buf.method_10800(32);
            String key = buf.method_10800(64);
            String value = buf.method_10800(128);
            int quantity = buf.readInt();

            server.execute(() -> handleJobAdminAction(
                    player,
                    action,
                    job,
                    key,
                    value,
                    quantity
            ));
        });
    }

}
