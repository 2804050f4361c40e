/*
 * Builds an "inspect" command that takes one player argument and prints a staff-only diagnostic
 * report about that player to the command source, then writes an audit log entry. inspect calls
 * the section helpers in a fixed order. They read the player's RP profile, job and weapon rules,
 * plus optional API services for player states, capabilities, permissions and Guard diagnostics. A
 * missing service or a RuntimeException from one of those reads becomes a warning or placeholder
 * line, so the report carries on with the next section. Long lists are cut off by the MAX_
 * constants, and every line is sent through feedback.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.api.RenrenixAPI;
import fr.renrenix.api.capability.ActiveCapability;
import fr.renrenix.api.capability.CapabilityDestination;
import fr.renrenix.api.diagnostic.GuardCheckAdjustment;
import fr.renrenix.api.diagnostic.GuardDecisionDiagnostic;
import fr.renrenix.api.diagnostic.GuardDiagnosticService;
import fr.renrenix.api.diagnostic.GuardInspection;
import fr.renrenix.api.permission.PermissionService;
import fr.renrenix.api.player.RenrenixPlayerStates;
import fr.renrenix.api.player.PlayerStateKey;
import fr.renrenix.api.player.PlayerStateService;
import fr.renrenix.api.service.RenrenixServices;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.data.WeaponRestrictionManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeResolver;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeSnapshot;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class RenrenixInspectCommands {

    /**
     * Caps on how many entries one section prints. Capabilities, metadata and Guard adjustments
     * also print how many were left out. Skills and cooldowns are cut off with no such count.
     */
    private static final int MAX_CAPABILITIES = 32;
    private static final int MAX_METADATA = 8;
    private static final int MAX_GUARD_ADJUSTMENTS = 24;
    private static final int MAX_SKILLS = 24;
    private static final int MAX_COOLDOWNS = 24;

    /**
     * Fixed display order for the state rows in showStates. Each row queries its paired key
     * through PlayerStateService.hasState.
     */
    private static final List<StateLabel> STATES = List.of(
            new StateLabel("Bateau", RenrenixPlayerStates.BOAT_TRAVEL),
            new StateLabel("Downed", RenrenixPlayerStates.DOWNED),
            new StateLabel("Observation staff", RenrenixPlayerStates.STAFF_OBSERVATION),
            new StateLabel("Vanish", RenrenixPlayerStates.VANISHED)
    );

    /**
     * Permission nodes that showPermissions checks twice each, once as the effective permission
     * and once as the explicit one. "guard.view" is also the default requirement for running this
     * command.
     */
    private static final List<String> GUARD_PERMISSIONS = List.of(
            "guard.view",
            "guard.alerts",
            "guard.manage",
            "guard.reload"
    );

    /**
     * Only static members are used, so instances are never created.
     */
    private RenrenixInspectCommands() {
    }

    /**
     * Default registration, which requires "guard.view" on the command source through
     * RenrenixPermissions.
     */
    public static LiteralArgumentBuilder<class_2168> command() {
        return command(source -> RenrenixPermissions.has(source, "guard.view"));
    }

    /**
     * Package-visible overload that takes the access predicate as a parameter. The command tree is
     * the literal "inspect" followed by one required player argument named "joueur", and the
     * player resolved from it is passed to inspect.
     */
    static LiteralArgumentBuilder<class_2168> command(Predicate<class_2168> requirement) {
        return class_2170.method_9247("inspect")
                .requires(requirement)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> inspect(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        )));
    }

    /**
     * The header shows the sanitized player name, then the API version and protocol. The sections
     * follow in a fixed order, each printing its own header.
     */
    private static int inspect(class_2168 source, class_3222 target) {
        feedback(source, RpText.header(
                "Inspection Renrenix — "
                        + InspectionSanitizer.text(target.method_5477().getString())
        ));
        feedback(source, RpText.field("Renrenix API", RenrenixAPI.version()
                + " (protocole " + RenrenixAPI.PROTOCOL_VERSION + ")"));

        showRoleProfile(source, target);
        showMasteries(source, target);
        showWeapons(source, target);
        showStates(source, target);
        showCapabilities(source, target);
        showPermissions(source, target);
        showGuard(source, target);

        // Written only after every section has been sent, so an exception escaping a section also
        // skips this audit entry.
        StaffAuditLogger.log(
                source.method_9211(),
                "admin",
                source.method_9214(),
                "renrenix inspect " + target.method_5477().getString()
        );
        // Returns the command result 1 even when individual sections printed warnings.
        return 1;
    }


    /**
     * The combat job comes from JobSkillManager.currentJob and can differ from profile.getJob(),
     * which is why both rows are printed. Aptitudes are resolved from the combat job's mastery
     * level using the jobMastery settings of the target's server config.
     */
    private static void showRoleProfile(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        String combatJob = JobSkillManager.currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(combatJob);

        JobAptitudeSnapshot aptitudes = JobAptitudeResolver.resolve(
                combatJob,
                progress.getMasteryLevel(),
                RenrenixConfig.get(target.method_5682()).jobMastery
        );

        feedback(source, RpText.header("Dossier métier"));
        feedback(source, RpText.field("Métier visible", JobType.staffName(profile.getJob())));
        feedback(source, RpText.field("Métier de combat", JobType.staffName(combatJob)));
        feedback(source, RpText.field("Rang Aventurier", profile.getGuildRank()));
        feedback(source, RpText.field(
                "Réputation",
                profile.getReputation() + " · " + profile.getReputationTitle()
        ));
        feedback(source, RpText.field(
                "Points de compétence",
                progress.getAvailablePoints()
                        + " disponibles · "
                        + progress.getSpentPoints()
                        + " dépensés"
        ));
        // The label is the resource name of the combat job, and the value is shown as current /
        // maximum, both computed from the target and that job's progress.
        feedback(source, RpText.field(
                JobSkillManager.resourceName(combatJob),
                JobSkillManager.resourceValue(target, combatJob, progress)
                        + " / "
                        + JobSkillManager.resourceMaximum(target, combatJob, progress)
        ));
        feedback(source, RpText.field(
                "Aptitudes",
                "Force " + aptitudes.strength()
                        + " · Résilience " + aptitudes.resilience()
                        + " · Agilité " + aptitudes.agility()
                        + " · Artisanat " + aptitudes.craft()
                        + " · Ressource " + aptitudes.resourceEfficiency()
                        + " · Soutien " + aptitudes.support()
        ));

        // Extra row shown only when the combat job id is exactly "chaman".
        if ("chaman".equals(combatJob)) {
            feedback(source, RpText.field(
                    "Esprits actifs",
                    Integer.toString(ShamanSpiritManager.activeCount(target))
            ));
        }
    }

    /**
     * Lists every combat job with its mastery and XP, marking the current one ACTIF. It then
     * details the current job's skills, loadout and running cooldowns.
     */
    private static void showMasteries(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        String currentJob = JobSkillManager.currentJob(profile);

        feedback(source, RpText.header("Maîtrises et compétences"));
        for (JobType definition : JobType.values()) {
            if (!JobType.isCombatJob(definition.id())) {
                continue;
            }

            // Reads the map directly instead of calling getJobSkillProgress. A job with no stored
            // progress is therefore shown as mastery 1 and XP 0 rather than being looked up
            // through the profile accessor.
            RpProfile.JobSkillProgress classProgress = profile.getJobSkills().get(definition.id());
            int mastery = classProgress == null
                    ? 1
                    : classProgress.getMasteryLevel();
            int experience = classProgress == null ? 0 : classProgress.getExperience();
            boolean active = definition.id().equals(currentJob);

            feedback(source, RpText.field(
                    JobType.staffName(definition.id()),
                    "maîtrise "
                            + mastery
                            + " · XP "
                            + experience
                            + (active ? " · ACTIF" : "")
            ));
        }

        // For the current job the profile accessor is used and the result is dereferenced straight
        // away, so this code relies on it returning a progress object.
        RpProfile.JobSkillProgress active = profile.getJobSkillProgress(currentJob);
        // Keeps at most MAX_SKILLS names, in the order getUnlockedSkills iterates, with no count
        // of the rest.
        List<String> learned = active.getUnlockedSkills().stream()
                .limit(MAX_SKILLS)
                .map(RenrenixInspectCommands::skillName)
                .toList();
        feedback(source, RpText.field(
                "Compétences apprises",
                learned.isEmpty() ? "aucune" : String.join(", ", learned)
        ));

        // Slots are displayed 1-based, so index 0 prints as "Touche 1". A blank entry prints
        // "vide".
        for (int slot = 0; slot < active.getEquippedActiveSkills().size(); slot++) {
            String skill = active.getEquippedActiveSkills().get(slot);
            feedback(source, RpText.field(
                    "Touche " + (slot + 1),
                    skill.isBlank() ? "vide" : skillName(skill)
            ));
        }
        feedback(source, RpText.field(
                "Esquive",
                active.getEquippedDodge().isBlank()
                        ? "aucune"
                        : skillName(active.getEquippedDodge())
        ));
        feedback(source, RpText.field(
                "Ultime",
                active.getEquippedUltimate().isBlank()
                        ? "aucun"
                        : skillName(active.getEquippedUltimate())
        ));
        // Passive skills are not capped, unlike learned skills.
        feedback(source, RpText.field(
                "Passifs",
                active.getEquippedPassiveSkills().isEmpty()
                        ? "aucun"
                        : String.join(
                        ", ",
                        active.getEquippedPassiveSkills().stream()
                                .map(RenrenixInspectCommands::skillName)
                                .toList()
                )
        ));

        // Cooldown values are compared to the current wall-clock time in milliseconds. Only
        // entries still in the future are kept, and they are sorted by skill id before the
        // MAX_COOLDOWNS cut.
        long now = System.currentTimeMillis();
        List<java.util.Map.Entry<String, Long>> cooldowns = active.getCooldowns().entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue() > now)
                .sorted(java.util.Map.Entry.comparingByKey())
                .limit(MAX_COOLDOWNS)
                .toList();
        if (cooldowns.isEmpty()) {
            feedback(source, RpText.field("Cooldowns", "aucun actif"));
        } else {
            for (java.util.Map.Entry<String, Long> cooldown : cooldowns) {
                // Rounds the remaining time up to whole seconds. For example, 2001 ms gives (2001
                // + 999) / 1000 = 3 s and 1 ms gives 1 s. The max call keeps the value at no less
                // than 1.
                long seconds = Math.max(1L, (cooldown.getValue() - now + 999L) / 1000L);
                feedback(source, RpText.field(
                        "Cooldown " + skillName(cooldown.getKey()),
                        seconds + " s"
                ));
            }
        }
    }

    /**
     * Covers each configurable weapon category except the ALL grouping. Magic wands are checked in
     * the USE_ITEM context and every other category in ATTACK_ENTITY.
     */
    private static void showWeapons(class_2168 source, class_3222 target) {
        feedback(source, RpText.header("Armes autorisées"));

        String combatJob = JobSkillManager.currentJob(RpDataManager.get(target));
        for (RoleEquipmentRules.WeaponCategory category : RoleEquipmentRules.WeaponCategory.values()) {
            if (!WeaponRestrictionManager.isConfigurable(category)
                    || category == RoleEquipmentRules.WeaponCategory.ALL) {
                continue;
            }
            RoleEquipmentRules.UseContext context =
                    category == RoleEquipmentRules.WeaponCategory.MAGIC_WAND
                            ? RoleEquipmentRules.UseContext.USE_ITEM
                            : RoleEquipmentRules.UseContext.ATTACK_ENTITY;
            // The forbidden flag is the verdict from RoleEquipmentRules for the target. The
            // decision below is the restriction rule resolved for this player, combat job and
            // category, and it is appended only when it is not INHERIT.
            boolean forbidden = RoleEquipmentRules.isForbidden(target, category, context);
            WeaponRestrictionManager.Decision override =
                    WeaponRestrictionManager.effectiveDecision(
                            target.method_5682(),
                            target.method_5667(),
                            combatJob,
                            category
                    );

            feedback(source, RpText.field(
                    category.displayName(),
                    (forbidden ? "interdite" : "autorisée")
                            + (override == WeaponRestrictionManager.Decision.INHERIT
                            ? ""
                            : " · règle " + override.id())
            ));
        }
    }

    /**
     * Turns a skill id into a display label: dashes and underscores become spaces, the result is
     * trimmed and the first character is upper-cased. For example, "fire_ball-strike" becomes
     * "Fire ball strike". A null or blank id, or one made only of separators such as "__", returns
     * "-".
     */
    private static String skillName(String master) {
        if (master == null || master.isBlank()) {
            return "-";
        }

        String cleaned = master.replace('-', ' ').replace('_', ' ').trim();
        if (cleaned.isEmpty()) {
            return "-";
        }

        return Character.toUpperCase(cleaned.charAt(0)) + cleaned.substring(1);
    }

    /**
     * The player-state service is optional. When it is absent a single warning replaces the whole
     * section. Each state is queried separately, so a RuntimeException marks only that row as
     * "indisponible".
     */
    private static void showStates(class_2168 source, class_3222 target) {
        feedback(source, RpText.header("États RP connus de l'API"));
        PlayerStateService states = RenrenixAPI.services()
                .find(RenrenixServices.PLAYER_STATES)
                .orElse(null);
        if (states == null) {
            feedback(source, RpText.warning("Provider RP indisponible."));
            return;
        }

        for (StateLabel state : STATES) {
            String value;
            try {
                value = states.hasState(target.method_5667(), state.key())
                        ? "actif"
                        : "inactif";
            } catch (RuntimeException ignored) {
                value = "indisponible";
            }
            feedback(source, RpText.field(state.label(), value));
        }
    }

    /**
     * Capabilities are sorted by capability id so the output order is stable. If reading the list
     * throws, the section stops after one warning.
     */
    private static void showCapabilities(class_2168 source, class_3222 target) {
        feedback(source, RpText.header("Capabilities actives"));

        List<ActiveCapability> capabilities;
        try {
            capabilities = RenrenixAPI.capabilities().active(target.method_5667()).stream()
                    .sorted(Comparator.comparing(capability -> capability.capability().id()))
                    .toList();
        } catch (RuntimeException ignored) {
            feedback(source, RpText.warning("Lecture des capabilities indisponible."));
            return;
        }

        if (capabilities.isEmpty()) {
            feedback(source, RpText.info("Aucune capability temporaire active."));
            return;
        }

        // Shows the first MAX_CAPABILITIES capabilities. Each one prints its id, remaining time,
        // value, source and single-use flag, then its destination and metadata when present.
        for (ActiveCapability capability : capabilities.stream()
                .limit(MAX_CAPABILITIES)
                .toList()) {
            feedback(source, RpText.staff("- "
                    + InspectionSanitizer.identifier(capability.capability().id())));
            feedback(source, RpText.field("  Durée restante", duration(capability.remaining())));
            feedback(source, RpText.field("  Valeur", number(capability.value())));
            feedback(source, RpText.field("  Source",
                    InspectionSanitizer.identifier(capability.source().id())));
            feedback(source, RpText.field("  Single-use",
                    capability.singleUse() ? "oui" : "non"));

            CapabilityDestination destination = capability.destination();
            // A null destination means the capability has no destination rows at all.
            if (destination != null) {
                // Locale.ROOT keeps a dot as the decimal separator. The coordinates are printed
                // with two decimals after the sanitized world identifier.
                feedback(source, RpText.field(
                        "  Destination",
                        String.format(
                                Locale.ROOT,
                                "%s %.2f %.2f %.2f",
                                InspectionSanitizer.identifier(destination.world()),
                                destination.x(),
                                destination.y(),
                                destination.z()
                        )
                ));
                feedback(source, RpText.field("  Tolérance", number(destination.tolerance())));
            }

            // Metadata entries are sorted by key and cut at MAX_METADATA. Each value is sanitized
            // through a call that receives both the key and the value.
            capability.metadata().entrySet().stream()
                    .sorted(java.util.Map.Entry.comparingByKey())
                    .limit(MAX_METADATA)
                    .forEach(entry -> feedback(source, RpText.field(
                            "  Metadata " + InspectionSanitizer.metadataKey(entry.getKey()),
                            InspectionSanitizer.metadataValue(entry.getKey(), entry.getValue())
                    )));
            // For example, 11 metadata entries print the first 8 and then report 3 not shown.
            if (capability.metadata().size() > MAX_METADATA) {
                feedback(source, RpText.info("  Metadata supplémentaires non affichées : "
                        + (capability.metadata().size() - MAX_METADATA)));
            }
        }

        // Same overflow report as for metadata: the total minus MAX_CAPABILITIES.
        if (capabilities.size() > MAX_CAPABILITIES) {
            feedback(source, RpText.warning("Capabilities supplémentaires non affichées : "
                    + (capabilities.size() - MAX_CAPABILITIES)));
        }
    }

    /**
     * The four local staff flags are printed first, so they still appear when the API permission
     * service is absent. Only the per-node rows depend on that service.
     */
    private static void showPermissions(class_2168 source, class_3222 target) {
        feedback(source, RpText.header("Permissions et contextes utiles"));
        feedback(source, RpText.field(
                "Compte staff",
                RenrenixPermissions.isStaffAccount(target) ? "oui" : "non"
        ));
        feedback(source, RpText.field(
                "Staff actif",
                RenrenixPermissions.isStaff(target) ? "oui" : "non"
        ));
        feedback(source, RpText.field(
                "Administrateur",
                RenrenixPermissions.isAdministrator(target) ? "oui" : "non"
        ));
        feedback(source, RpText.field(
                "Mode RP staff",
                StaffManager.isRpMode(target) ? "oui" : "non"
        ));

        PermissionService permissions = RenrenixAPI.services()
                .find(RenrenixServices.PERMISSIONS)
                .orElse(null);
        if (permissions == null) {
            feedback(source, RpText.warning("Provider de permissions API indisponible."));
            return;
        }

        for (String permission : GUARD_PERMISSIONS) {
            // Both forms are queried for each node. A provider failure reads as "non" through the
            // permission helper instead of ending the section.
            boolean effective = permission(permissions, target, permission, false);
            boolean explicit = permission(permissions, target, permission, true);
            feedback(source, RpText.field(
                    permission,
                    "effectif=" + yesNo(effective) + ", explicite=" + yesNo(explicit)
            ));
        }
    }

    /**
     * Guard diagnostics come from an optional service. An absent service prints
     * guardUnavailableMessage, while an exception from inspect prints a different warning, which
     * separates a Guard that is not there from one that failed to answer.
     */
    private static void showGuard(class_2168 source, class_3222 target) {
        feedback(source, RpText.header("Renrenix Guard"));
        GuardDiagnosticService diagnostics = RenrenixAPI.services()
                .find(RenrenixServices.GUARD_DIAGNOSTICS)
                .orElse(null);
        if (diagnostics == null) {
            feedback(source, RpText.warning(guardUnavailableMessage()));
            return;
        }

        GuardInspection inspection;
        try {
            inspection = diagnostics.inspect(target.method_5667());
        } catch (RuntimeException ignored) {
            feedback(source, RpText.warning("Guard chargé, diagnostic momentanément indisponible."));
            return;
        }
        feedback(source, RpText.field(
                "Profil",
                InspectionSanitizer.detail(inspection.monitoringMode())
        ));
        feedback(source, RpText.field(
                "Mode observation",
                inspection.observationMode() ? "oui" : "non"
        ));

        // Adjustments print under their own subheading, capped at MAX_GUARD_ADJUSTMENTS with a
        // count of the ones not shown.
        if (inspection.adjustments().isEmpty()) {
            feedback(source, RpText.info("Aucun check Guard actuellement adapté par une capability."));
        } else {
            feedback(source, RpText.staff("Checks adaptés"));
            inspection.adjustments().stream()
                    .limit(MAX_GUARD_ADJUSTMENTS)
                    .forEach(adjustment -> showAdjustment(source, adjustment));
            if (inspection.adjustments().size() > MAX_GUARD_ADJUSTMENTS) {
                feedback(source, RpText.info("Ajustements supplémentaires non affichés : "
                        + (inspection.adjustments().size() - MAX_GUARD_ADJUSTMENTS)));
            }
        }

        // The last decision is optional. When empty, an info line stands in for the decision
        // block.
        if (inspection.lastDecision().isEmpty()) {
            feedback(source, RpText.info("Aucune décision Guard utile mémorisée pour cette session."));
        } else {
            showDecision(source, inspection.lastDecision().get());
        }
    }

    /**
     * Prints one adjustment: a line labelled with the check, showing the capability and the normal
     * and effective limits, followed by its source and detail. All of these text values go through
     * InspectionSanitizer.
     */
    private static void showAdjustment(
            class_2168 source,
            GuardCheckAdjustment adjustment
    ) {
        feedback(source, RpText.field(
                InspectionSanitizer.identifier(adjustment.check()),
                InspectionSanitizer.identifier(adjustment.capability())
                        + " · normal="
                        + number(adjustment.normalLimit())
                        + " · effectif="
                        + number(adjustment.effectiveLimit())
        ));
        feedback(source, RpText.field(
                "  Source",
                InspectionSanitizer.identifier(adjustment.source())
        ));
        feedback(source, RpText.field(
                "  Détail",
                InspectionSanitizer.detail(adjustment.detail())
        ));
    }

    /**
     * The capability and source rows are printed only when their strings are non-blank. The check,
     * decision, values, detail and timestamp rows are always printed.
     */
    private static void showDecision(
            class_2168 source,
            GuardDecisionDiagnostic diagnostic
    ) {
        feedback(source, RpText.staff("Dernière décision utile"));
        feedback(source, RpText.field(
                "Check",
                InspectionSanitizer.identifier(diagnostic.check())
        ));
        feedback(source, RpText.field(
                "Décision",
                InspectionSanitizer.detail(diagnostic.decision())
        ));
        feedback(source, RpText.field(
                "Valeurs",
                "observée="
                        + number(diagnostic.observed())
                        + " · normale="
                        + number(diagnostic.normalLimit())
                        + " · autorisée="
                        + number(diagnostic.effectiveLimit())
        ));
        if (!diagnostic.capability().isBlank()) {
            feedback(source, RpText.field(
                    "Capability",
                    InspectionSanitizer.identifier(diagnostic.capability())
            ));
        }
        if (!diagnostic.source().isBlank()) {
            feedback(source, RpText.field(
                    "Source",
                    InspectionSanitizer.identifier(diagnostic.source())
            ));
        }
        feedback(source, RpText.field(
                "Détail",
                InspectionSanitizer.detail(diagnostic.detail())
        ));
        feedback(source, RpText.field("Horodatage", diagnostic.timestamp().toString()));
    }

    /**
     * Package-visible so the same text can be reused wherever the Guard service is missing.
     */
    static String guardUnavailableMessage() {
        return "Guard indisponible (mod absent ou service non initialisé).";
    }

    /**
     * Negative durations are clamped to zero. Anything under a second is printed in milliseconds,
     * otherwise in seconds with one decimal. For example, -20 gives "0 ms", 250 gives "250 ms" and
     * 1500 gives "1.5 s".
     */
    static String duration(Duration duration) {
        long millis = Math.max(0L, duration.toMillis());
        if (millis < 1000L) {
            return millis + " ms";
        }
        return String.format(Locale.ROOT, "%.1f s", millis / 1000.0D);
    }

    /**
     * Chooses between hasExplicit and has based on the flag. Any RuntimeException from the
     * provider is turned into false.
     */
    private static boolean permission(
            PermissionService permissions,
            class_3222 target,
            String permission,
            boolean explicit
    ) {
        try {
            return explicit
                    ? permissions.hasExplicit(target.method_5667(), permission)
                    : permissions.has(target.method_5667(), permission);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String yesNo(boolean value) {
        return value ? "oui" : "non";
    }

    /**
     * Three decimals with Locale.ROOT, so 0.5 prints as "0.500" whatever the server locale is.
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Single output path for every line of the report.
     */
    private static void feedback(class_2168 source, class_2561 message) {
        source.method_9226(() -> message, false);
    }

    /**
     * Pairs a display label with the API state key that showStates queries for it.
     */
    private record StateLabel(String label, PlayerStateKey key) {
    }
}
