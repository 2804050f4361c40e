package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildAdmissionService;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobAssignmentService;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.GuildCardFormatter;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import net.minecraft.class_1263;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3917;

public final class RpCommands {
    /**
     * These are aliases for the shared providers, so every command suggests the same ranks, jobs
     * and codes.
     */
    private static final SuggestionProvider<class_2168> RANK_SUGGESTIONS = CommandSuggestions.RANK_SUGGESTIONS;
    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;
    private static final SuggestionProvider<class_2168> CODE_SUGGESTIONS = CommandSuggestions.CODE_SUGGESTIONS;

    private static void registerSetDescription(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setdescription")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("description", StringArgumentType.greedyString())
                                .executes(context -> {
                                    class_3222 target = class_2186.method_9315(context, "joueur");
                                    RpProfile profile = RpDataManager.get(target);
                                    // An uncreated profile stops the command before any field is
                                    // touched; requireCreated writes its own reply.
                                    if (!requireCreated(context.getSource(), profile)) {
                                        return 0;
                                    }

                                    // The text is trimmed before validation, so the length and
                                    // content checks apply to what is stored.
                                    String description = StringArgumentType.getString(context, "description").trim();
                                    // Validation runs before any change, so invalid input leaves
                                    // the profile untouched and nothing is saved.
                                    if (!RpValidation.isValidDescription(description)) {
                                        reply(context.getSource(), RpText.error("Description physique invalide ou trop longue."));
                                        return 0;
                                    }

                                    profile.setShortDescription(description);
                                    // The profile is saved right after the change so the new
                                    // description survives a restart.
                                    RpDataManager.save(target);
                                    reply(context.getSource(), RpText.success("Description physique modifiée pour " + target.method_5477().getString()));
                                    target.method_7353(RpText.info("Votre description physique a été modifiée."), false);
                                    staffLog(context.getSource(), "setdescription " + target.method_5477().getString());
                                    // As with every handler here, 1 means success and 0 means
                                    // refused.
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerTitles(CommandDispatcher<class_2168> dispatcher) {
        // French and English spellings register identical commands with the same permission.
        registerSetTitle(dispatcher, "settitre");
        registerSetTitle(dispatcher, "settitle");
        registerClearTitle(dispatcher, "cleartitre");
        registerClearTitle(dispatcher, "cleartitle");
        // This is another entry to clearTitle, but it is restricted to administrators instead of
        // the guild-progression permission.
        dispatcher.register(class_2170.method_9247("deltitre")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .executes(context -> clearTitle(context.getSource(), IntegerArgumentType.getInteger(context, "code")))
                )
        );
    }

    private static void registerUtilityAliases(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("nv")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> giveNightVision(context.getSource())));

        dispatcher.register(class_2170.method_9247("clearnv")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> clearNightVision(context.getSource())));

        // There is no permission requirement, so any player may run it. A non-player source fails
        // in method_9207 and the command reports that exception.
        dispatcher.register(class_2170.method_9247("ec")
                .executes(context -> openEnderChest(context.getSource())));
    }

    private static int giveNightVision(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The duration is in ticks: 20 * 60 * 60 * 8 = 576000, which is eight hours at 20 ticks
        // per second. The three flags keep the effect's particles and ambient flag off and its
        // icon shown.
        player.method_6092(new class_1293(class_1294.field_5925, 20 * 60 * 60 * 8, 0, false, false, true));
        reply(source, RpText.success("Vision nocturne activée."));
        return 1;
    }

    private static int clearNightVision(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        player.method_6016(class_1294.field_5925);
        reply(source, RpText.success("Vision nocturne retirée."));
        return 1;
    }

    private static int openEnderChest(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        class_1263 enderChest = player.method_7274();
        player.method_17355(new class_3908() {
            @Override
            public class_2561 method_5476() {
                return class_2561.method_43471("container.enderchest");
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 playerEntity) {
                // Three rows of nine, 27 slots, backed by the caller's own ender chest inventory.
                return new class_1707(class_3917.field_17326, syncId, inventory, enderChest, 3);
            }
        });
        reply(source, RpText.success("Enderchest ouvert."));
        return 1;
    }

    private static void registerInventoryInspection(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("invsee")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> openPlayerInventory(context.getSource(), class_2186.method_9315(context, "joueur")))
                )
        );
    }

    private static int openPlayerInventory(class_2168 source, class_3222 target) {
        class_3222 viewer;
        // The lookup exception is caught so a console source gets a readable message instead of a
        // raw command error.
        try {
            viewer = source.method_9207();
        } catch (CommandSyntaxException exception) {
            reply(source, RpText.error("Cette commande doit être utilisée en jeu."));
            return 0;
        }

        class_1263 targetInventory = new AdminInventoryView(target);
        viewer.method_17355(new class_3908() {
            @Override
            public class_2561 method_5476() {
                return RpText.readable("Inventaire de " + target.method_5477().getString());
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 viewerInventory, class_1657 player) {
                // Four rows of nine give 36 slots, which must match
                // AdminInventoryView.MAIN_INVENTORY_SIZE; the view reads and writes the target's
                // inventory directly rather than a snapshot.
                return new class_1707(class_3917.field_18666, syncId, viewerInventory, targetInventory, 4);
            }
        });
        reply(source, RpText.success("Inventaire ouvert : " + target.method_5477().getString() + "."));
        staffLog(source, "invsee " + target.method_5477().getString());
        return 1;
    }

    private static void registerArmorProtection(CommandDispatcher<class_2168> dispatcher) {
        // The bare command, "aide" and "help" all lead to the same help text.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("armure")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> ItemArmorCommands.showArmureHelp(context.getSource()))
                .then(class_2170.method_9247("aide")
                        .executes(context -> ItemArmorCommands.showArmureHelp(context.getSource())))
                .then(class_2170.method_9247("help")
                        .executes(context -> ItemArmorCommands.showArmureHelp(context.getSource())));

        // Branches must be attached before register, since Brigadier builds the node tree at
        // registration and later changes to the builder are not seen.
        ItemArmorCommands.attachArmureBranches(root);
        dispatcher.register(root);
    }

    /**
     * Live view over the target player's main inventory slots; every change is synced back to the target.
     */
    private static final class AdminInventoryView implements class_1263 {
        /**
         * Nine slots per row over four rows; the menu opened in openPlayerInventory asks for 4
         * rows, so that row count and this size must stay in step.
         */
        private static final int MAIN_INVENTORY_SIZE = 36;
        private final class_3222 target;

        private AdminInventoryView(class_3222 target) {
            this.target = target;
        }

        @Override
        public int method_5439() {
            return MAIN_INVENTORY_SIZE;
        }

        @Override
        public boolean method_5442() {
            for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
                if (!this.target.method_31548().method_5438(slot).method_7960()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public class_1799 method_5438(int slot) {
            return this.target.method_31548().method_5438(slot);
        }

        @Override
        public class_1799 method_5434(int slot, int amount) {
            class_1799 removed = this.target.method_31548().method_5434(slot, amount);
            sync();
            return removed;
        }

        @Override
        public class_1799 method_5441(int slot) {
            class_1799 removed = this.target.method_31548().method_5441(slot);
            sync();
            return removed;
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            this.target.method_31548().method_5447(slot, stack);
            sync();
        }

        @Override
        public void method_5431() {
            sync();
        }

        @Override
        public boolean method_5443(class_1657 player) {
            // The viewer argument is ignored. The view stays usable only while the target entity
            // has not been removed, so the menu is dropped once the target leaves.
            return !this.target.method_31481();
        }

        /**
         * Only the 36 main slots are emptied; any slot past MAIN_INVENTORY_SIZE is left as it is.
         */
        @Override
        public void method_5448() {
            for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
                this.target.method_31548().method_5447(slot, class_1799.field_8037);
            }
            sync();
        }

        /**
         * Every mutation ends here, so the target's inventory is marked changed and both of its
         * handlers resend their slots. Skipping it leaves the target's own view stale until
         * something else refreshes it.
         */
        private void sync() {
            this.target.method_31548().method_5431();
            this.target.field_7498.method_7623();
            this.target.field_7512.method_7623();
        }
    }

    private static void registerSetTitle(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canManageGuildProgression)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("titre", StringArgumentType.greedyString())
                                .executes(context -> setTitle(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "code"),
                                        StringArgumentType.getString(context, "titre")
                                ))
                        )
                )
        );
    }

    private static void registerClearTitle(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canManageGuildProgression)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .executes(context -> clearTitle(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code")
                        ))
                )
        );
    }

    private static void registerCreateId(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("createid")
                .requires(RenrenixPermissions::canWelcomeAdventurer)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .executes(context -> {
                                    int code = IntegerArgumentType.getInteger(context, "code");
                                    // The job is lowercased before the starting-job check;
                                    // JobType.normalize is applied only after that check passes.
                                    String requestedJob = StringArgumentType.getString(context, "job").toLowerCase();
                                    // The job is checked before the player lookup, so a bad job is
                                    // rejected even when the code matches nobody.
                                    if (!JobType.isAssignableByGuildRescue(requestedJob)) {
                                        reply(context.getSource(), RpText.error("L'intégration Aventurier accepte uniquement les neuf métiers de départ."));
                                        return 0;
                                    }

                                    String job = JobType.normalize(requestedJob);
                                    // The lookup finds only online players; a valid code for an
                                    // offline player still gets "no online player".
                                    class_3222 target = RpDataManager.findOnlinePlayerByCode(context.getSource().method_9211(), code);
                                    if (target == null) {
                                        reply(context.getSource(), RpText.error("Aucun joueur en ligne avec ce code."));
                                        return 0;
                                    }

                                    RpProfile profile = RpDataManager.get(target);
                                    if (!requireCreated(context.getSource(), profile)) {
                                        return 0;
                                    }
                                    // This refuses a second admission; replacing a lost card is
                                    // handled by registerRegiveId instead.
                                    if (profile.hasGuildCard()) {
                                        reply(context.getSource(), RpText.error("Ce joueur est déjà intégré comme Aventurier."));
                                        return 0;
                                    }

                                    GuildAdmissionService.Result admission = GuildAdmissionService.admit(target, job);
                                    if (!admission.success()) {
                                        // A failed save gets its own message; every other failed
                                        // status shares the generic refusal.
                                        String error = admission.status() == GuildAdmissionService.Status.SAVE_FAILED
                                                ? "Impossible de sauvegarder l'integration de cet Aventurier."
                                                : "Ce personnage ne peut pas etre integre comme Aventurier.";
                                        reply(context.getSource(), RpText.error(error));
                                        return 0;
                                    }

                                    // The name is read only after admission succeeds, so the
                                    // message and log use the profile's display name, with the
                                    // account name as fallback.
                                    String name = profile.getDisplayName(target.method_5477().getString());
                                    reply(context.getSource(), RpText.success("Aventurier intégré : " + name + " avec le métier " + JobType.staffName(job) + "."));
                                    target.method_7353(RpText.success("Votre intégration comme Aventurier est terminée."), false);
                                    staffLog(context.getSource(), "createid " + name + " job=" + job);
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerRegiveId(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canManageGuildProgression)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .executes(context -> {
                            int code = IntegerArgumentType.getInteger(context, "code");
                            class_3222 target = RpDataManager.findOnlinePlayerByCode(context.getSource().method_9211(), code);
                            if (target == null) {
                                reply(context.getSource(), RpText.error("Aucun joueur en ligne avec ce code."));
                                return 0;
                            }

                            RpProfile profile = RpDataManager.get(target);
                            if (!requireCreated(context.getSource(), profile)) {
                                return 0;
                            }
                            if (!profile.hasGuildCard()) {
                                reply(context.getSource(), RpText.error("Ce joueur n'a pas encore de plaquette de guilde."));
                                return 0;
                            }
                            // This check comes first so that, when the inventory is full, no card
                            // is removed and none is dropped.
                            if (!GuildCardItem.canReceiveReplacement(target, profile)) {
                                reply(context.getSource(), RpText.error("Inventaire plein : aucune plaquette n'a été retirée ni déposée au sol."));
                                return 0;
                            }
                            // A false result means the new card is left pending until a slot frees
                            // up, as the reply tells the staff member.
                            if (!GuildCardItem.replaceOwnedCard(target, profile)) {
                                reply(context.getSource(), RpText.error("La nouvelle plaquette est en attente : libérez une place et recommencez."));
                                return 0;
                            }

                            String name = profile.getDisplayName(target.method_5477().getString());
                            reply(context.getSource(), RpText.success("Plaquette de guilde refaite pour " + name + "."));
                            target.method_7353(RpText.success("Votre plaquette de guilde a été refaite."), false);
                            staffLog(context.getSource(), "regiveid " + name);
                            return 1;
                        })
                )
        );
    }

    private static void registerGuildPlaque(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .executes(context -> {
                    // The player is taken without a permission check, so any player may show their
                    // own card.
                    class_3222 player = context.getSource().method_44023();
                    RpProfile profile = RpDataManager.get(player);
                    if (!requireCreated(player, profile)) {
                        return 0;
                    }

                    if (!profile.hasGuildCard()) {
                        player.method_7353(RpText.error("Vous n'êtes pas en possession d'une plaquette de guilde."), false);
                        return 0;
                    }

                    RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                    // The card is sent on the RP channel to players within config.idGuildRadius of
                    // the sender, not to the sender alone.
                    ChatChannelServerNetworking.sendRadius(player, config.idGuildRadius, ChatChannel.RP, GuildCardFormatter.fromProfile(profile));
                    return 1;
                })
                .then(class_2170.method_9247("see")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .executes(context -> showGuildPlaque(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "code")
                                ))
                        )
                )
        );
    }

    private static int showGuildPlaque(class_2168 source, int code) {
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
            return 0;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }

        if (!profile.hasGuildCard()) {
            reply(source, RpText.error("Ce joueur n'a pas encore de plaquette de guilde."));
            return 0;
        }

        // This uses the overload that adds the housing line, which the radius broadcast in
        // registerGuildPlaque leaves out.
        reply(source, GuildCardFormatter.fromProfile(profile, housingText(target)));
        return 1;
    }

    private static void registerRankUp(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("rankup")
                .requires(RenrenixPermissions::canChangeGuildRank)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(RANK_SUGGESTIONS)
                                .executes(context -> setRank(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "rang"), true))
                        )
                )
        );
    }

    private static void registerRankDown(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("rankdown")
                .requires(RenrenixPermissions::canChangeGuildRank)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(RANK_SUGGESTIONS)
                                .executes(context -> setRank(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "rang"), false))
                        )
                )
        );
    }

    private static void registerSetJob(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setjob")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .executes(context -> setJob(context.getSource(), StringArgumentType.getString(context, "joueur_ou_code"), StringArgumentType.getString(context, "job")))
                        )
                )
        );
    }

    /**
     * Checks run in a fixed order: resolve the target, require a created profile, check that the
     * job is allowed, then normalize and assign. Returning 0 at any step leaves the profile
     * unchanged by this method.
     */
    private static int setJob(class_2168 source, String playerOrCode, String requestedJob) {
        // A null result means no online player matched the name or code.
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        if (!isAllowedJob(source, requestedJob)) {
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        JobAssignmentService.Result assignment = JobAssignmentService.assign(target, job);
        if (!assignment.success()) {
            reply(source, RpText.error(assignment.message()));
            return 0;
        }
        announceJobLoadout(target, assignment.nextCombatJob(), assignment.transition());
        // The objective is optional. When it is present, it is sent by packet and also written in
        // chat.
        if (assignment.objective() != null) {
            RenrenixPackets.sendObjective(target, assignment.objective());
            target.method_7353(RpText.info("Objectif de métier : " + assignment.objective().title + "."), false);
        }

        // "(téléporté)" is appended only when the assignment moved the player.
        reply(source, RpText.success("Métier défini : " + JobType.staffName(job) + (assignment.teleported() ? " (téléporté)" : "")));
        target.method_7353(RpText.info("Votre occupation est maintenant : " + JobType.assignmentNameForPlayer(job)), false);
        staffLog(source, "setjob " + target.method_5477().getString() + " -> " + job);
        return 1;
    }
}
