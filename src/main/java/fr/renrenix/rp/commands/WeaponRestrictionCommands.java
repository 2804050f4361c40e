/*
 * Registers the staff command tree under "/armes", with "/arm" as an alias, for viewing and
 * editing weapon-category restrictions per job and per player. Brigadier builders turn each
 * subcommand into a call to a handler in this class. The handlers validate input, delegate storage
 * and the allow/deny/inherit logic to WeaponRestrictionManager, and turn its ChangeResult into a
 * chat reply and a staff log line. Reading a subcommand needs the staff check on the root node,
 * while every mutating subcommand also needs the administrator check. Read-only views combine
 * stored overrides with RoleEquipmentRules' native rules to show which categories are blocked
 * right now.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.WeaponRestrictionManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2300;

public final class WeaponRestrictionCommands {

    /**
     * Shares the job-name completion provider with the other command classes, so job suggestions
     * stay the same across commands.
     */
    private static final SuggestionProvider<net.minecraft.class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;
    /**
     * Built once at class load: the id and every alias of each configurable category, minus the
     * wildcard "*", with duplicates dropped and sorted. Both completion providers read this list
     * and never rebuild it.
     */
    private static final List<String> WEAPON_CATEGORY_NAMES = Stream.of(RoleEquipmentRules.WeaponCategory.values())
            .filter(WeaponRestrictionManager::isConfigurable)
            .flatMap(category -> Stream.concat(Stream.of(category.id()), category.aliases().stream()))
            .filter(name -> !"*".equals(name))
            .distinct()
            .sorted()
            .toList();
    /**
     * Completion for single-word category arguments; it offers the same fixed name list whatever
     * has been typed before the argument.
     */
    private static final SuggestionProvider<net.minecraft.class_2168> WEAPON_CATEGORY_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(WEAPON_CATEGORY_NAMES, builder);
    /**
     * Completion for the greedy list argument of "definir"/"set", where several categories are
     * typed in one string.
     */
    private static final SuggestionProvider<net.minecraft.class_2168> WEAPON_CATEGORY_LIST_SUGGESTIONS = (context, builder) -> {
        String remaining = builder.getRemaining();
        // Finds the last space, comma or semicolon so only the token being typed is completed. For
        // the remaining text "x,y" the separator is at index 1, the builder is offset by 2 and
        // only "y" is replaced. With no separator the index is -1 and the offset is 0, so the
        // whole text is replaced.
        int separator = Math.max(remaining.lastIndexOf(' '), Math.max(remaining.lastIndexOf(','), remaining.lastIndexOf(';')));
        SuggestionsBuilder current = builder.createOffset(builder.getStart() + separator + 1);
        // Adds "aucune" to the candidates because parseWeaponCategories accepts it as the keyword
        // that clears all overrides.
        return class_2172.method_9265(Stream.concat(WEAPON_CATEGORY_NAMES.stream(), Stream.of("aucune")).distinct().toList(), current);
    };

    private WeaponRestrictionCommands() {
    }

    /**
     * Builds and registers both top-level literals. Reading subcommands need only
     * RenrenixPermissions.isStaff, checked on the root node. Each mutating leaf adds its own
     * isAdministrator check. The bare command, "aide" and "help" all show the help text.
     */
    public static void register(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        LiteralArgumentBuilder<net.minecraft.class_2168> root = class_2170.<net.minecraft.class_2168>method_9247("armes")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> showWeaponRestrictionHelp(context.getSource()))
                .then(class_2170.<net.minecraft.class_2168>method_9247("aide")
                        .executes(context -> showWeaponRestrictionHelp(context.getSource())))
                .then(class_2170.<net.minecraft.class_2168>method_9247("help")
                        .executes(context -> showWeaponRestrictionHelp(context.getSource())))
                .then(class_2170.<net.minecraft.class_2168>method_9247("categories")
                        .executes(context -> listWeaponCategories(context.getSource())))
                .then(class_2170.<net.minecraft.class_2168>method_9247("liste")
                        .executes(context -> listAllWeaponOverrides(context.getSource())))
                .then(class_2170.<net.minecraft.class_2168>method_9247("list")
                        .executes(context -> listAllWeaponOverrides(context.getSource())));

        // The item-damage branches are attached to the same builder before it is registered, so
        // they become children of the canonical node and are reachable through "/arm" as well.
        ItemDamageCommands.attachArmesBranches(root);
        root.then(createWeaponJobScope());
        root.then(createWeaponPlayerScope());

        // The node returned by this first registration is needed as the redirect target of the
        // alias below.
        LiteralCommandNode<net.minecraft.class_2168> canonical = dispatcher.register(root);
        // The alias repeats the staff check and its own executes. The redirect only forwards the
        // arguments that follow, so a bare "/arm" runs this node's executes and gets the help
        // text.
        dispatcher.register(class_2170.<net.minecraft.class_2168>method_9247("arm")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> showWeaponRestrictionHelp(context.getSource()))
                .redirect(canonical));
    }

    /**
     * Builds "metier <metier> ...". A word argument with job completion is followed by several
     * literal synonyms per action. Each synonym group is attached in a loop, so French and English
     * words lead to the same handler and decision.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2168> createWeaponJobScope() {
        // Running the command with just the job name and no action falls back to the listing.
        RequiredArgumentBuilder<net.minecraft.class_2168, String> target = class_2170
                .method_9244("metier", StringArgumentType.word())
                .suggests(JOB_SUGGESTIONS)
                .executes(context -> listJobWeaponRestrictions(context.getSource(), StringArgumentType.getString(context, "metier")));

        for (String name : List.of("liste", "list")) {
            target.then(class_2170.<net.minecraft.class_2168>method_9247(name)
                    .executes(context -> listJobWeaponRestrictions(context.getSource(), StringArgumentType.getString(context, "metier"))));
        }
        // Four synonyms share DENY. "ajouter" and "interdire" both mean adding a ban for the
        // category.
        for (String name : List.of("ajouter", "add", "interdire", "deny")) {
            target.then(createJobWeaponDecisionAction(name, WeaponRestrictionManager.Decision.DENY));
        }
        // ALLOW is stored as an explicit permission, which effectiveRestrictedCategories puts
        // ahead of the native rules.
        for (String name : List.of("autoriser", "allow")) {
            target.then(createJobWeaponDecisionAction(name, WeaponRestrictionManager.Decision.ALLOW));
        }
        // "retirer"/"remove" write INHERIT, which removes the override so lookups fall through to
        // the next level.
        for (String name : List.of("retirer", "remove")) {
            target.then(createJobWeaponDecisionAction(name, WeaponRestrictionManager.Decision.INHERIT));
        }
        for (String name : List.of("definir", "set")) {
            target.then(createJobWeaponSetAction(name));
        }
        // Reset is wired directly instead of through a helper because it takes no category
        // argument. It is still admin-only, like the other mutations.
        for (String name : List.of("reinitialiser", "reset")) {
            target.then(class_2170.<net.minecraft.class_2168>method_9247(name)
                    .requires(RenrenixPermissions::isAdministrator)
                    .executes(context -> resetJobWeaponRestrictions(context.getSource(), StringArgumentType.getString(context, "metier"))));
        }

        // The job argument sits under a "metier" literal so job names cannot clash with the fixed
        // literals directly under the root.
        return class_2170.<net.minecraft.class_2168>method_9247("metier").then(target);
    }

    /**
     * Builds one admin-only "<action> <categorie>" branch bound to a fixed decision. The job is
     * read again from the enclosing "metier" argument at run time.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2168> createJobWeaponDecisionAction(String name, WeaponRestrictionManager.Decision decision) {
        return class_2170.<net.minecraft.class_2168>method_9247(name)
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("categorie", StringArgumentType.word())
                        .suggests(WEAPON_CATEGORY_SUGGESTIONS)
                        .executes(context -> changeJobWeaponRestriction(
                                context.getSource(),
                                StringArgumentType.getString(context, "metier"),
                                StringArgumentType.getString(context, "categorie"),
                                decision)));
    }

    /**
     * Builds the admin-only "<action> <categories...>" branch. A greedy string takes the rest of
     * the input, so lists separated by spaces, commas or semicolons all reach
     * parseWeaponCategories as one value.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2168> createJobWeaponSetAction(String name) {
        return class_2170.<net.minecraft.class_2168>method_9247(name)
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("categories", StringArgumentType.greedyString())
                        .suggests(WEAPON_CATEGORY_LIST_SUGGESTIONS)
                        .executes(context -> setJobWeaponRestrictions(
                                context.getSource(),
                                StringArgumentType.getString(context, "metier"),
                                StringArgumentType.getString(context, "categories"))));
    }

    /**
     * Mirrors the job scope for one online player. It uses the same action synonyms, decisions and
     * permission checks, but the target comes from an entity-selector argument read with
     * class_2186.method_9315.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2168> createWeaponPlayerScope() {
        RequiredArgumentBuilder<net.minecraft.class_2168, class_2300> target = class_2170
                .method_9244("joueur", class_2186.method_9305())
                .executes(context -> listPlayerWeaponRestrictions(context.getSource(), class_2186.method_9315(context, "joueur")));

        for (String name : List.of("liste", "list")) {
            target.then(class_2170.<net.minecraft.class_2168>method_9247(name)
                    .executes(context -> listPlayerWeaponRestrictions(context.getSource(), class_2186.method_9315(context, "joueur"))));
        }
        for (String name : List.of("ajouter", "add", "interdire", "deny")) {
            target.then(createPlayerWeaponDecisionAction(name, WeaponRestrictionManager.Decision.DENY));
        }
        for (String name : List.of("autoriser", "allow")) {
            target.then(createPlayerWeaponDecisionAction(name, WeaponRestrictionManager.Decision.ALLOW));
        }
        for (String name : List.of("retirer", "remove")) {
            target.then(createPlayerWeaponDecisionAction(name, WeaponRestrictionManager.Decision.INHERIT));
        }
        for (String name : List.of("definir", "set")) {
            target.then(createPlayerWeaponSetAction(name));
        }
        // Player reset is admin-only like the other player mutations. Listing a player's
        // restrictions needs staff only.
        for (String name : List.of("reinitialiser", "reset")) {
            target.then(class_2170.<net.minecraft.class_2168>method_9247(name)
                    .requires(RenrenixPermissions::isAdministrator)
                    .executes(context -> resetPlayerWeaponRestrictions(context.getSource(), class_2186.method_9315(context, "joueur"))));
        }

        return class_2170.<net.minecraft.class_2168>method_9247("joueur").then(target);
    }

    /**
     * Player counterpart of createJobWeaponDecisionAction. The selected player is resolved when
     * the command runs, not when the tree is built.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2168> createPlayerWeaponDecisionAction(String name, WeaponRestrictionManager.Decision decision) {
        return class_2170.<net.minecraft.class_2168>method_9247(name)
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("categorie", StringArgumentType.word())
                        .suggests(WEAPON_CATEGORY_SUGGESTIONS)
                        .executes(context -> changePlayerWeaponRestriction(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur"),
                                StringArgumentType.getString(context, "categorie"),
                                decision)));
    }

    /**
     * Player counterpart of createJobWeaponSetAction, with the same greedy list argument and
     * completion.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2168> createPlayerWeaponSetAction(String name) {
        return class_2170.<net.minecraft.class_2168>method_9247(name)
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("categories", StringArgumentType.greedyString())
                        .suggests(WEAPON_CATEGORY_LIST_SUGGESTIONS)
                        .executes(context -> setPlayerWeaponRestrictions(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur"),
                                StringArgumentType.getString(context, "categories"))));
    }
    /**
     * Prints the usage text. The lines about damage, critical hits, range, durability, info and
     * reset describe the item-damage branches and are shown only to administrators. It always
     * returns 1.
     */
    private static int showWeaponRestrictionHelp(net.minecraft.class_2168 source) {
        CommandSupport.reply(source, RpText.header("Administration des armes"));
        CommandSupport.reply(source, RpText.readable("/armes categories — affiche les catégories et leurs alias.", net.minecraft.class_124.field_1080));
        CommandSupport.reply(source, RpText.readable("/armes liste — affiche toutes les surcharges personnalisées.", net.minecraft.class_124.field_1080));
        CommandSupport.reply(source, RpText.readable("/armes metier <métier> liste|ajouter|autoriser|retirer|definir|reinitialiser", net.minecraft.class_124.field_1080));
        CommandSupport.reply(source, RpText.readable("/armes joueur <joueur> liste|ajouter|autoriser|retirer|definir|reinitialiser", net.minecraft.class_124.field_1080));
        if (RenrenixPermissions.isAdministrator(source)) {
            CommandSupport.reply(source, RpText.readable("/armes set degats <valeur|minimum-maximum> [joueur]", net.minecraft.class_124.field_1065));
            CommandSupport.reply(source, RpText.readable("/armes set critique <degats> <taux[%]> [joueur] — signe % optionnel, virgule acceptée.", net.minecraft.class_124.field_1065));
            CommandSupport.reply(source, RpText.readable("/armes set distance|range <valeur> [joueur] — fixe la portée de mêlée ; /armes set vitesse|endurance <valeur>", net.minecraft.class_124.field_1065));
            CommandSupport.reply(source, RpText.readable("/armes durabilite <maximum> [joueur] — fixe la durabilité de l'objet tenu.", net.minecraft.class_124.field_1065));
            CommandSupport.reply(source, RpText.readable("/armes info [joueur] — affiche le profil complet de l'objet tenu.", net.minecraft.class_124.field_1065));
            CommandSupport.reply(source, RpText.readable("/armes reset degats|critique|tout [joueur] — supprime les réglages choisis.", net.minecraft.class_124.field_1065));
            CommandSupport.reply(source, RpText.readable("/armes reset distance|range|poids|vitesse|endurance|durabilite [joueur] — restaure seulement cette propriété.", net.minecraft.class_124.field_1065));
        }
        // These two legend lines are shown to every staff member, because they explain the action
        // words of the "metier" and "joueur" scopes listed above.
        CommandSupport.reply(source, RpText.readable("ajouter = interdire, autoriser = lever même une interdiction native, retirer = hériter.", net.minecraft.class_124.field_1065));
        CommandSupport.reply(source, RpText.readable("definir remplace toutes les surcharges par la liste d'interdictions fournie.", net.minecraft.class_124.field_1065));
        return 1;
    }

    /**
     * Lists only configurable categories. Each line shows at most eight aliases, sorted, with the
     * category's own id removed from its alias list. A category whose only alias is its id gets no
     * alias suffix.
     */
    private static int listWeaponCategories(net.minecraft.class_2168 source) {
        CommandSupport.reply(source, RpText.header("Catégories d'armes"));
        for (RoleEquipmentRules.WeaponCategory category : RoleEquipmentRules.WeaponCategory.values()) {
            if (!WeaponRestrictionManager.isConfigurable(category)) {
                continue;
            }
            List<String> aliases = category.aliases().stream()
                    .filter(alias -> !alias.equals(category.id()))
                    .sorted()
                    .limit(8)
                    .toList();
            String suffix = aliases.isEmpty() ? "" : " — alias : " + String.join(", ", aliases);
            CommandSupport.reply(source, RpText.field(category.id(), category.displayName() + suffix));
        }
        CommandSupport.reply(source, RpText.readable("La hache de combat du Mage reste utilisable sur les blocs ; seule son utilisation en combat est bloquée.", net.minecraft.class_124.field_1080));
        // The command result is the number of category ids the manager reports, not the number of
        // lines printed.
        return WeaponRestrictionManager.categoryIds().size();
    }

    /**
     * Shows every stored override. Job entries are sorted by job id, player entries by the display
     * string from weaponPlayerName. When both lists are empty a single "no override" line is
     * printed, and the command still succeeds with 1.
     */
    private static int listAllWeaponOverrides(net.minecraft.class_2168 source) {
        List<WeaponRestrictionManager.JobView> jobs = WeaponRestrictionManager.listJobs(source.method_9211());
        List<WeaponRestrictionManager.PlayerView> players = WeaponRestrictionManager.listPlayers(source.method_9211());
        CommandSupport.reply(source, RpText.header("Surcharges personnalisées des armes"));
        if (jobs.isEmpty() && players.isEmpty()) {
            CommandSupport.reply(source, RpText.readable("Aucune surcharge : toutes les règles héritent des métiers.", net.minecraft.class_124.field_1080));
            return 1;
        }
        if (!jobs.isEmpty()) {
            CommandSupport.reply(source, RpText.readable("MÉTIERS", net.minecraft.class_124.field_1065));
            jobs.stream().sorted(Comparator.comparing(WeaponRestrictionManager.JobView::jobId)).forEach(view ->
                    CommandSupport.reply(source, RpText.field(JobType.staffName(view.jobId()), formatWeaponDecisions(view.decisions()))));
        }
        if (!players.isEmpty()) {
            CommandSupport.reply(source, RpText.readable("JOUEURS", net.minecraft.class_124.field_1065));
            players.stream().sorted(Comparator.comparing(view -> weaponPlayerName(view.lastKnownName(), view.uuid()))).forEach(view ->
                    CommandSupport.reply(source, RpText.field(weaponPlayerName(view.lastKnownName(), view.uuid()), formatWeaponDecisions(view.decisions()))));
        }
        return Math.max(1, jobs.size() + players.size());
    }

    /**
     * Shows one job's native rules, its stored overrides and the resulting ban list. An invalid
     * job name gets an error and 0. The input is normalized only after validation, so every lookup
     * uses the canonical job id.
     */
    private static int listJobWeaponRestrictions(net.minecraft.class_2168 source, String rawJob) {
        if (!JobType.isValid(rawJob)) {
            CommandSupport.reply(source, RpText.error("Métier invalide."));
            return 0;
        }
        String job = JobType.normalize(rawJob);
        Map<RoleEquipmentRules.WeaponCategory, WeaponRestrictionManager.Decision> overrides =
                WeaponRestrictionManager.listJob(source.method_9211(), job);
        CommandSupport.reply(source, RpText.header("Armes — " + JobType.staffName(job)));
        // Guild roles have no native list of their own; their native rules come from each member's
        // combat job, so a fixed list would be misleading here.
        CommandSupport.reply(source, RpText.field("Règles natives",
                JobType.isGuildRole(job)
                        ? "Héritées du métier de combat de chaque joueur"
                        : formatWeaponCategories(naturallyRestrictedCategories(job))));
        CommandSupport.reply(source, RpText.field("Surcharges", overrides.isEmpty()
                ? "Aucune (héritage)" : formatWeaponDecisions(overrides)));
        // The effective list is skipped for guild roles for the same reason. With a null UUID and
        // the job passed as both jobs, effectiveRestrictedCategories checks only this job's
        // override and then its native rule.
        if (!JobType.isGuildRole(job)) {
            CommandSupport.reply(source, RpText.field("Interdit actuellement", formatWeaponCategories(
                    effectiveRestrictedCategories(source, null, job, job))));
        }
        return 1;
    }

    /**
     * Shows a player's two jobs, their personal overrides and the categories they are banned from
     * right now. The profile supplies the visible job and the combat job, which can differ.
     */
    private static int listPlayerWeaponRestrictions(net.minecraft.class_2168 source, net.minecraft.class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        String visibleJob = profile.getJob();
        String combatJob = profile.getCombatJob();
        Map<RoleEquipmentRules.WeaponCategory, WeaponRestrictionManager.Decision> overrides =
                WeaponRestrictionManager.listPlayer(source.method_9211(), target.method_5667());
        CommandSupport.reply(source, RpText.header("Armes — " + profile.getDisplayName(target.method_5477().getString())));
        // The active function is printed only when it differs from the combat job, so players in a
        // plain job see one line instead of a duplicate.
        if (!visibleJob.equals(combatJob)) {
            CommandSupport.reply(source, RpText.field("Fonction active", JobType.staffName(visibleJob)));
        }
        CommandSupport.reply(source, RpText.field("Métier d'armes", JobType.staffName(combatJob)));
        CommandSupport.reply(source, RpText.field("Surcharges personnelles", overrides.isEmpty()
                ? "Aucune (héritage du métier)" : formatWeaponDecisions(overrides)));
        CommandSupport.reply(source, RpText.field("Interdit actuellement", formatWeaponCategories(
                effectiveRestrictedCategories(source, target.method_5667(), visibleJob, combatJob))));
        return 1;
    }

    /**
     * Applies one decision for one category to a job. Job and category are checked first; on
     * failure an error is sent and 0 is returned before anything is written.
     */
    private static int changeJobWeaponRestriction(net.minecraft.class_2168 source, String rawJob,
                                                  String rawCategory,
                                                  WeaponRestrictionManager.Decision decision) {
        if (!JobType.isValid(rawJob)) {
            CommandSupport.reply(source, RpText.error("Métier invalide."));
            return 0;
        }
        RoleEquipmentRules.WeaponCategory category = requireWeaponCategory(source, rawCategory);
        // requireWeaponCategory has already sent the error message here, so this check only stops
        // the command.
        if (!WeaponRestrictionManager.isConfigurable(category)) {
            return 0;
        }
        String job = JobType.normalize(rawJob);
        WeaponRestrictionManager.ChangeResult result =
                WeaponRestrictionManager.setJobDecision(source.method_9211(), job, category, decision);
        // The audit text uses the normalized job and the category's canonical id, whatever alias
        // was typed.
        return finishWeaponChange(source, result, "armes metier " + job + " " + decision.id() + " " + category.id());
    }

    /**
     * Replaces all of a job's overrides with the given list of bans. parseWeaponCategories returns
     * null after reporting an error, and an empty list when the admin asked to clear everything.
     */
    private static int setJobWeaponRestrictions(net.minecraft.class_2168 source, String rawJob, String rawCategories) {
        if (!JobType.isValid(rawJob)) {
            CommandSupport.reply(source, RpText.error("Métier invalide."));
            return 0;
        }
        List<RoleEquipmentRules.WeaponCategory> categories = parseWeaponCategories(source, rawCategories);
        if (categories == null) {
            return 0;
        }
        String job = JobType.normalize(rawJob);
        WeaponRestrictionManager.ChangeResult result = WeaponRestrictionManager.setJobDenied(source.method_9211(), job, categories);
        // For an empty list weaponCategoryIds gives "inherit", so the log shows that clearing was
        // requested.
        return finishWeaponChange(source, result, "armes metier " + job + " set " + weaponCategoryIds(categories));
    }

    /**
     * Deletes every override of the job. The manager's result decides whether anything changed.
     */
    private static int resetJobWeaponRestrictions(net.minecraft.class_2168 source, String rawJob) {
        if (!JobType.isValid(rawJob)) {
            CommandSupport.reply(source, RpText.error("Métier invalide."));
            return 0;
        }
        String job = JobType.normalize(rawJob);
        WeaponRestrictionManager.ChangeResult result = WeaponRestrictionManager.resetJob(source.method_9211(), job);
        return finishWeaponChange(source, result, "armes metier " + job + " reset");
    }

    /**
     * Player counterpart of changeJobWeaponRestriction. The player's UUID is the storage key, and
     * the name from method_7334 is passed along so later listings can show a readable name.
     */
    private static int changePlayerWeaponRestriction(net.minecraft.class_2168 source, net.minecraft.class_3222 target,
                                                     String rawCategory, WeaponRestrictionManager.Decision decision) {
        RoleEquipmentRules.WeaponCategory category = requireWeaponCategory(source, rawCategory);
        if (!WeaponRestrictionManager.isConfigurable(category)) {
            return 0;
        }
        WeaponRestrictionManager.ChangeResult result = WeaponRestrictionManager.setPlayerDecision(
                source.method_9211(), target.method_5667(), target.method_7334().getName(), category, decision);
        // The reply and log come first. The player is then notified, which happens only when the
        // change succeeded and modified stored data.
        int status = finishWeaponChange(source, result,
                "armes joueur " + target.method_7334().getName() + " " + decision.id() + " " + category.id());
        notifyWeaponRestrictionChange(target, result);
        return status;
    }

    /**
     * Replaces all of a player's overrides with the parsed list. A null from the parser stops the
     * command before the manager is called, so nothing is written and the player is not notified.
     */
    private static int setPlayerWeaponRestrictions(net.minecraft.class_2168 source, net.minecraft.class_3222 target,
                                                   String rawCategories) {
        List<RoleEquipmentRules.WeaponCategory> categories = parseWeaponCategories(source, rawCategories);
        if (categories == null) {
            return 0;
        }
        WeaponRestrictionManager.ChangeResult result = WeaponRestrictionManager.setPlayerDenied(
                source.method_9211(), target.method_5667(), target.method_7334().getName(), categories);
        int status = finishWeaponChange(source, result,
                "armes joueur " + target.method_7334().getName() + " set " + weaponCategoryIds(categories));
        notifyWeaponRestrictionChange(target, result);
        return status;
    }

    /**
     * Clears a player's overrides. Like the other player mutations, it notifies the player only
     * when something was actually removed.
     */
    private static int resetPlayerWeaponRestrictions(net.minecraft.class_2168 source, net.minecraft.class_3222 target) {
        WeaponRestrictionManager.ChangeResult result = WeaponRestrictionManager.resetPlayer(source.method_9211(), target.method_5667());
        int status = finishWeaponChange(source, result, "armes joueur " + target.method_7334().getName() + " reset");
        notifyWeaponRestrictionChange(target, result);
        return status;
    }

    /**
     * Turns a ChangeResult into a reply, a log line and a status. A failure sends the manager's
     * message as an error and returns 0 without logging. A success that changed nothing is still
     * logged and returns 1. For example, message "M" with changed=false replies "M Aucun
     * changement n'était nécessaire." and logs "... changed=false".
     */
    private static int finishWeaponChange(net.minecraft.class_2168 source, WeaponRestrictionManager.ChangeResult result,
                                          String auditMessage) {
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, result.changed()
                ? RpText.success(result.message())
                : RpText.info(result.message() + " Aucun changement n'était nécessaire."));
        CommandSupport.staffLog(source, auditMessage + " changed=" + result.changed());
        return 1;
    }

    /**
     * Tells the target player only when the change succeeded and modified something, so no-op or
     * failed edits send no message.
     */
    private static void notifyWeaponRestrictionChange(net.minecraft.class_3222 target, WeaponRestrictionManager.ChangeResult result) {
        if (result.success() && result.changed()) {
            target.method_7353(RpText.info("Vos autorisations d'armes ont été mises à jour par le staff."), false);
        }
    }

    /**
     * Parses one category token and reports an error for anything that is not configurable. The
     * parsed value is returned even then, so callers must run isConfigurable again before using
     * it.
     */
    private static RoleEquipmentRules.WeaponCategory requireWeaponCategory(net.minecraft.class_2168 source, String rawCategory) {
        RoleEquipmentRules.WeaponCategory category = WeaponRestrictionManager.parseCategory(rawCategory);
        if (!WeaponRestrictionManager.isConfigurable(category)) {
            CommandSupport.reply(source, RpText.error("Catégorie invalide. Utilisez /armes categories."));
        }
        return category;
    }

    /**
     * Parses the greedy list into distinct configurable categories, kept in the order first typed.
     * It returns an empty list for the clear keywords and null after sending an error.
     */
    private static List<RoleEquipmentRules.WeaponCategory> parseWeaponCategories(net.minecraft.class_2168 source, String rawCategories) {
        String value = rawCategories == null ? "" : rawCategories.trim();
        // These four keywords, in any case, mean "clear every override". The empty list they
        // produce makes the manager drop all bans, which leaves every category to inheritance.
        if (value.equalsIgnoreCase("aucune") || value.equalsIgnoreCase("none")
                || value.equalsIgnoreCase("heritage") || value.equalsIgnoreCase("inherit")) {
            return List.of();
        }
        LinkedHashSet<RoleEquipmentRules.WeaponCategory> categories = new LinkedHashSet<>();
        // Splits on runs of spaces, commas and semicolons. Because the value is trimmed, only a
        // leading separator such as ",x" yields an empty first token ["", "x"], which the blank
        // check skips.
        for (String token : value.split("[\\s,;]+")) {
            if (token.isBlank()) {
                continue;
            }
            RoleEquipmentRules.WeaponCategory category = WeaponRestrictionManager.parseCategory(token);
            // One bad token rejects the whole list, so a partly valid "set" never overwrites
            // stored overrides.
            if (!WeaponRestrictionManager.isConfigurable(category)) {
                CommandSupport.reply(source, RpText.error("Catégorie invalide : " + token + ". Utilisez /armes categories."));
                return null;
            }
            // The LinkedHashSet drops repeats: "x, y;x" becomes [x, y] when both are valid.
            categories.add(category);
        }
        // A value made only of separators, such as ",;", is not blank but gives no tokens, so it
        // is rejected here instead of silently clearing overrides. An empty value returns an empty
        // list, the same as "aucune".
        if (categories.isEmpty() && !value.isBlank()) {
            CommandSupport.reply(source, RpText.error("Aucune catégorie valide fournie."));
            return null;
        }
        return List.copyOf(categories);
    }

    /**
     * Lists the categories the job's built-in rules ban. ALL and OTHER are left out because they
     * are not real weapon kinds to show.
     */
    private static List<RoleEquipmentRules.WeaponCategory> naturallyRestrictedCategories(String job) {
        return Stream.of(RoleEquipmentRules.WeaponCategory.values())
                .filter(category -> category != RoleEquipmentRules.WeaponCategory.ALL)
                .filter(category -> category != RoleEquipmentRules.WeaponCategory.OTHER)
                .filter(category -> RoleEquipmentRules.isNaturallyRestricted(job, category))
                .toList();
    }

    /**
     * Works out, for each category except ALL and OTHER, whether it is banned right now. The first
     * non-INHERIT decision wins, checked in this order: the player's override, the visible job's
     * override, the combat job's override, then the combat job's native rule. A null UUID skips
     * the player level.
     */
    private static List<RoleEquipmentRules.WeaponCategory> effectiveRestrictedCategories(
            net.minecraft.class_2168 source, UUID playerUuid, String visibleJob, String combatJob) {
        return Stream.of(RoleEquipmentRules.WeaponCategory.values())
                .filter(category -> category != RoleEquipmentRules.WeaponCategory.ALL)
                .filter(category -> category != RoleEquipmentRules.WeaponCategory.OTHER)
                .filter(category -> {
                    WeaponRestrictionManager.Decision decision = playerUuid == null
                            ? WeaponRestrictionManager.Decision.INHERIT
                            : WeaponRestrictionManager.decisionPlayer(source.method_9211(), playerUuid, category);
                    if (decision == WeaponRestrictionManager.Decision.INHERIT) {
                        decision = WeaponRestrictionManager.decisionJob(source.method_9211(), visibleJob, category);
                    }
                    // Sans décision, on retombe sur les surcharges du métier de combat, puis sur ses règles natives.
                    if (decision == WeaponRestrictionManager.Decision.INHERIT
                            && !JobType.normalize(visibleJob).equals(JobType.normalize(combatJob))) {
                        decision = WeaponRestrictionManager.decisionJob(source.method_9211(), combatJob, category);
                    }
                    if (decision == WeaponRestrictionManager.Decision.DENY) {
                        return true;
                    }
                    if (decision == WeaponRestrictionManager.Decision.ALLOW) {
                        return false;
                    }
                    // Native rules are always taken from the combat job, even when the visible job
                    // differs.
                    return RoleEquipmentRules.isNaturallyRestricted(combatJob, category);
                })
                .toList();
    }

    /**
     * Formats "name = state" pairs in the map's own iteration order. A null or empty map gives the
     * inheritance label, so callers may pass a map without checking it first.
     */
    private static String formatWeaponDecisions(Map<RoleEquipmentRules.WeaponCategory, WeaponRestrictionManager.Decision> decisions) {
        if (decisions == null || decisions.isEmpty()) {
            return "Aucune (héritage)";
        }
        return String.join(", ", decisions.entrySet().stream()
                .map(entry -> entry.getKey().displayName() + " = "
                        + switch (entry.getValue()) {
                            case DENY -> "interdit";
                            case ALLOW -> "autorisé";
                            case INHERIT -> "hérité";
                        })
                .toList());
    }

    /**
     * Joins display names in the collection's order. An empty result reads "Aucune", which in the
     * listings means nothing is banned.
     */
    private static String formatWeaponCategories(Collection<RoleEquipmentRules.WeaponCategory> categories) {
        if (categories == null || categories.isEmpty()) {
            return "Aucune";
        }
        return String.join(", ", categories.stream()
                .map(RoleEquipmentRules.WeaponCategory::displayName)
                .toList());
    }

    /**
     * Builds the comma-joined canonical ids used in audit lines. An empty list gives "inherit",
     * matching what an empty "set" does.
     */
    private static String weaponCategoryIds(Collection<RoleEquipmentRules.WeaponCategory> categories) {
        if (categories == null || categories.isEmpty()) {
            return "inherit";
        }
        return String.join(",", categories.stream()
                .map(RoleEquipmentRules.WeaponCategory::id)
                .toList());
    }

    /**
     * A missing or blank stored name falls back to the bare UUID. Otherwise the name is shown with
     * the UUID in brackets, so two players with the same name can still be told apart.
     */
    private static String weaponPlayerName(String lastKnownName, UUID uuid) {
        String cleanName = lastKnownName == null ? "" : lastKnownName.trim();
        return cleanName.isEmpty() ? uuid.toString() : cleanName + " (" + uuid + ")";
    }
}
