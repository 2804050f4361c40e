package fr.renrenix.rp.network;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RenrenixDiagnosticManager;
import fr.renrenix.rp.data.RenrenixHealthManager;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeResolver;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeSnapshot;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfile;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.magic.SpellDefinition;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.staff.StaffCapabilitySnapshot;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Channel ids are matched by name on the client, so renaming any of these breaks that screen. Each
 * open method checks canSend first, so a client without the channel gets a chat error and no
 * packet.
 */
public final class RenrenixPackets {
    public static final class_2960 PAUSE_PROFILE_DATA = new class_2960("renrenix_rp", "pause_profile_data");

    public static final class_2960 OPEN_SKILL_TREE = new class_2960("renrenix_rp", "open_skill_tree");

    public static final class_2960 OPEN_STAFF_HUB = new class_2960("renrenix_rp", "open_staff_hub");
    public static final class_2960 OPEN_PLAYER_GUIDE = new class_2960("renrenix_rp", "open_player_guide");

    public static final class_2960 OPEN_MAGIC_TABLE = new class_2960("renrenix_rp", "open_magic_table");
    /**
     * At most one magic table context per player, replaced on each successful open and removed
     * whenever a check fails. Only the no-argument openMagicTable reads it back.
     */
    private static final Map<UUID, MagicTableContext> MAGIC_TABLE_CONTEXTS = new HashMap<>();

    private static void writeJournalData(class_2540 buf, net.minecraft.class_3222 player, RpProfile p) {
        buf.method_10814(MoneyManager.describeValueAsCoins(p.getMoney()));
        buf.method_10814(MoneyManager.describeValueAsCoins(p.getBank()));
        // Only "accepted" and "submitted" quests count. They sort newest first by timestamp,
        // compared as text, and ties go to the higher quest id. A quest with no timestamp maps to
        // "" and so sorts last.
        List<QuestManager.PlayerQuest> activeQuests = QuestManager.listPlayer(player).stream()
                .filter(quest -> "accepted".equals(quest.status) || "submitted".equals(quest.status))
                .sorted(Comparator.comparing(RenrenixPackets::journalQuestTimestamp).reversed()
                        .thenComparing(Comparator.comparingInt((QuestManager.PlayerQuest quest) -> quest.questId).reversed()))
                .toList();
        String latestQuest = activeQuests.stream()
                .findFirst()
                .map(quest -> {
                    QuestManager.QuestDefinition definition = QuestManager.get(player.method_5682(), quest.questId);
                    // A quest whose definition no longer resolves still shows, labelled by its id,
                    // so the count and title stay consistent.
                    String title = definition == null ? "Quête archivée (ID " + quest.questId + ")" : definition.title;
                    return title + " — " + QuestManager.statusDisplay(quest.status);
                })
                .orElse("Aucune quête active");
        buf.writeInt(activeQuests.size());
        buf.method_10814(latestQuest);
        buf.method_10814(JournalHistoryFormatter.recent(p.getQuestHistory(), 1, "Aucun événement récent"));

        var magic = MagicManager.get(player);
        buf.writeInt(MagicManager.mana(player));
        buf.writeInt(magic.learnedSpells.size());
        buf.writeInt(magic.totalCasts);
        buf.writeInt(magic.totalMastery());

        List<String> properties = PropertyManager.listForCode(player.method_5682(), p.getPlayerCode()).stream()
                .limit(8)
                .map(property -> property.name + " (" + PropertyManager.managementLabel(player.method_5682(), property.id) + ")")
                .toList();
        buf.method_10814(joinInline(properties, "Aucune propriété"));
        List<String> miniGuilds = new ArrayList<>();
        for (FactionManager.Faction faction : FactionManager.memberships(player.method_5682(), p.getPlayerCode()).stream().limit(8).toList()) {
            FactionManager.Member member = faction.member(p.getPlayerCode());
            miniGuilds.add(faction.name + (member == null ? "" : " — " + member.rank));
        }
        buf.method_10814(joinInline(miniGuilds, "Aucune mini-guilde"));
        buf.method_10814(joinInline(p.getPermits(), "Aucun permis"));
        buf.method_10814(joinInline(p.getMasteredJobs(), "Aucune maîtrise"));
        JusticeManager.CriminalRecord criminalRecord = JusticeManager.getRecord(player.method_5682(), player.method_5667());
        boolean wanted = criminalRecord != null && criminalRecord.wanted;
        // Jail is time-based: a stored jailedUntil in the past reads as free without changing the
        // record.
        boolean jailed = criminalRecord != null && criminalRecord.jailedUntil > System.currentTimeMillis();
        buf.writeBoolean(wanted);
        // When wanted is true, criminalRecord is known to be non-null, so reading the reason here
        // is guarded.
        buf.method_10814(wanted && !criminalRecord.wantedReason.isBlank() ? criminalRecord.wantedReason : "Aucun avis actif");
        buf.writeInt(criminalRecord == null ? 0 : criminalRecord.pendingFines);
        buf.writeBoolean(jailed);
        buf.method_10814(jailed
                ? safeJournalText(criminalRecord.jailPrison, "Prison") + " — " + safeJournalText(criminalRecord.jailCell, "Cellule")
                : "Libre");
    }

    /**
     * Prefers submittedAt over acceptedAt and never returns null, so the journal comparator always
     * gets a string.
     */
    private static String journalQuestTimestamp(QuestManager.PlayerQuest quest) {
        if (quest.submittedAt != null && !quest.submittedAt.isBlank()) {
            return quest.submittedAt;
        }
        return quest.acceptedAt == null ? "" : quest.acceptedAt;
    }

    /**
     * Null and empty lists both give the fallback text, so the client never receives an empty
     * field.
     */
    private static String joinInline(List<String> values, String emptyValue) {
        return values == null || values.isEmpty() ? emptyValue : String.join(", ", values);
    }

    private static String safeJournalText(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static void sendPauseProfile(net.minecraft.class_3222 player) {
        RpProfile p = RpDataManager.get(player);
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(p.isFirstJoinCompleted());
        buf.method_10814(p.getFirstName());
        buf.method_10814(p.getLastName());
        buf.method_10814(p.getVisibleOccupation());
        buf.method_10814(p.getGuildRank());
        buf.method_10814(p.getFormattedCode());
        ServerPlayNetworking.send(player, PAUSE_PROFILE_DATA, buf);
    }

    public static void openSkillTree(net.minecraft.class_3222 player) {
        RpProfile p = RpDataManager.get(player);
        // Nothing is sent before character creation. The profile check comes before canSend, so
        // that player gets the creation message.
        if (!p.isFirstJoinCompleted()) {
            player.method_7353(RpText.error("Créez votre personnage avant d'ouvrir vos compétences."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_SKILL_TREE)) {
            player.method_7353(RpText.error("L'interface de compétences est indisponible sur cette connexion."), false);
            return;
        }
        // ensureProfile runs before currentJob and getJobSkillProgress so both read an initialised
        // profile.
        JobSkillManager.ensureProfile(player, p);
        String job = JobSkillManager.currentJob(p);
        RpProfile.JobSkillProgress progress = p.getJobSkillProgress(job);
        List<JobSkillManager.SkillDefinition> skills = new ArrayList<>(JobSkillManager.skillsForJob(player, job));

        class_2540 buf = new class_2540(Unpooled.buffer());
        // Strings written with an explicit cap (64, 96, 24) must fit that cap. The client reads
        // the same fields in this exact order.
        buf.method_10788(job, 64);
        buf.method_10788(JobType.staffName(job), 96);
        buf.writeInt(progress.getMasteryLevel());
        buf.writeInt(progress.getExperience());
        buf.writeInt(JobSkillManager.experienceForNextLevel(player.method_5682(), progress.getMasteryLevel()));
        buf.writeInt(progress.getAvailablePoints());
        buf.method_10788(JobSkillManager.resourceName(job), 64);
        buf.writeInt(JobSkillManager.resourceValue(player, job, progress));
        buf.writeInt(JobSkillManager.resourceMaximum(player, job, progress));
        SkillTreePacketCodec.writeCount(buf, skills.size(), 128);
        for (JobSkillManager.SkillDefinition skill : skills) {
            SkillTreePacketCodec.writeSkill(buf, skill, progress.hasSkill(skill.id()),
                    JobSkillManager.isEquipped(progress, skill), progress.activeSlot(skill.id()));
        }
        JobAptitudeSnapshot aptitudes = JobAptitudeResolver.resolve(job, progress.getMasteryLevel(), RenrenixConfig.get(player.method_5682()).jobMastery);
        // Section version byte for the aptitude block that follows. The spirit guide fields after
        // it are present only when the preceding boolean is true.
        buf.writeByte(2);
        buf.writeInt(aptitudes.strength());
        buf.writeInt(aptitudes.resilience());
        buf.writeInt(aptitudes.agility());
        buf.writeInt(aptitudes.craft());
        buf.writeInt(aptitudes.resourceEfficiency());
        buf.writeInt(aptitudes.support());
        ShamanSpiritManager.GuideSnapshot spiritGuide = ShamanSpiritManager.guideSnapshot(player);
        buf.writeBoolean(spiritGuide.available());
        if (spiritGuide.available()) {
            buf.method_10788(spiritGuide.selectedFocus(), 64);
            buf.writeInt(spiritGuide.activeCount());
            buf.writeInt(spiritGuide.activeLimit());
            buf.writeInt(spiritGuide.summonCost());
            buf.writeInt(spiritGuide.secondSpiritMastery());
            buf.writeInt(spiritGuide.thirdSpiritMastery());
            buf.writeInt(spiritGuide.switchCooldownSeconds());
            buf.writeInt(spiritGuide.deathCooldownSeconds());
            buf.writeLong(spiritGuide.switchRemainingSeconds());
            buf.writeLong(spiritGuide.deathRemainingSeconds());
            buf.method_10788(spiritGuide.form(), 24);
            buf.writeInt(spiritGuide.developedFormMastery());
            buf.writeInt(spiritGuide.greatFormMastery());
            buf.writeBoolean(spiritGuide.focusRequired());
        }
        // Tagged extension sections: a fixed int tag, then a one-byte version, then that section's
        // fields. Inserting fields before a tag shifts everything the client reads after it.
        buf.writeInt(0x41505439); // APT9
        buf.writeByte(1);
        buf.writeInt(aptitudes.vitality());
        buf.writeInt(aptitudes.reserve());
        buf.writeInt(aptitudes.breath());
        buf.writeInt(0x41505450); // APTP
        buf.writeByte(1);
        // No count is written here. The number of ints is whatever aptitudeNextMasteries returns,
        // so both sides must agree on its length.
        for (int nextMastery : JobSkillManager.aptitudeNextMasteries(player)) {
            buf.writeInt(nextMastery);
        }
        SkillTreeGraphCodec.write(buf, job, progress);
        ServerPlayNetworking.send(player, OPEN_SKILL_TREE, buf);
    }

    public static void openStaffHub(net.minecraft.class_3222 player) {
        // Capabilities are re-synced before the check, so the decision uses current permissions
        // rather than the client's last copy.
        StaffCapabilitySnapshot capabilities = StaffCapabilityServerState.syncFresh(player);
        if (!capabilities.allows(StaffCapability.STAFF_HUB)) {
            player.method_7353(RpText.error("Accès réservé aux administrateurs et modérateurs actifs."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_STAFF_HUB)) {
            player.method_7353(RpText.error("Le panneau staff est indisponible sur cette connexion."), false);
            return;
        }

        RenrenixHealthManager.Snapshot health = RenrenixHealthManager.snapshot(player.method_5682());
        RenrenixDiagnosticManager.Report diagnostic = RenrenixDiagnosticManager.run(player.method_5682());
        // The log lines run only in a development environment and do not affect the packet.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()) {
            RenrenixRpMod.LOGGER.info("[F4 runtime] server permission accepted player={} capability=STAFF_HUB; snapshot staff prepared tps={} players={} errors={} warnings={}",
                    player.method_5477().getString(), health.tps(), health.onlinePlayers(), diagnostic.errors(), diagnostic.warnings());
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeLong(health.usedMemory());
        buf.writeLong(health.committedMemory());
        buf.writeLong(health.maxMemory());
        buf.writeDouble(health.averageTickMs());
        buf.writeDouble(health.tps());
        buf.writeInt(health.jsonCacheEntries());
        buf.writeInt(health.onlinePlayers());
        buf.writeInt(health.storedProfiles());
        buf.writeInt(health.npcs());
        buf.writeInt(health.properties());
        buf.writeInt(health.mobZones());
        buf.writeInt(health.allowedMobZones());
        buf.writeInt(health.activeCrossings());
        buf.writeInt(health.activeTravelers());
        buf.writeInt(health.catalog().quests());
        buf.writeInt(health.catalog().spells());
        buf.writeInt(health.catalog().dialogues());
        buf.writeInt(health.catalog().rewards());
        buf.writeInt(health.catalog().issues());
        buf.writeInt(diagnostic.errors());
        buf.writeInt(diagnostic.warnings());
        // At most 12 issues are sent, with the shown count first. The totals above still report
        // every error and warning.
        int shown = Math.min(12, diagnostic.issues().size());
        buf.writeInt(shown);
        for (int i = 0; i < shown; i++) {
            RenrenixDiagnosticManager.Issue issue = diagnostic.issues().get(i);
            buf.method_10814(issue.severity().name());
            buf.method_10814(issue.code());
            buf.method_10814(issue.message());
        }
        buf.writeBoolean(RenrenixPermissions.isAdministrator(player));
        ServerPlayNetworking.send(player, OPEN_STAFF_HUB, buf);
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()) {
            RenrenixRpMod.LOGGER.info("[F4 runtime] server response sent packet=renrenix_rp:open_staff_hub player={}",
                    player.method_5477().getString());
        }
    }

    public static void openPlayerGuide(net.minecraft.class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, OPEN_PLAYER_GUIDE)) {
            player.method_7353(RpText.error("Le guide Renrenix est indisponible sur cette connexion."), false);
            return;
        }
        RpProfile p = RpDataManager.get(player);
        JobSkillManager.ensureProfile(player, p);
        RpProfile.JobSkillProgress skill = p.getJobSkillProgress(JobSkillManager.currentJob(p));
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(p.getDisplayName(player.method_5477().getString()));
        buf.method_10814(p.getFormattedCode());
        buf.method_10814(p.getVisibleOccupation());
        buf.method_10814(p.getGuildRank());
        buf.writeBoolean(p.isFirstJoinCompleted());
        buf.writeBoolean(p.hasGuildCard());
        buf.writeBoolean(p.completedQuestCount() > 0);
        // The guide flags are progress milestones in fixed order: character created, guild card,
        // any completed quest, a job other than "civil", mastery above 1, at least one property.
        buf.writeBoolean(!"civil".equals(JobSkillManager.currentJob(p)));
        buf.writeBoolean(skill.getMasteryLevel() > 1);
        buf.writeBoolean(!PropertyManager.listForCode(player.method_5682(), p.getPlayerCode()).isEmpty());
        ServerPlayNetworking.send(player, OPEN_PLAYER_GUIDE, buf);
    }

    private static void handleSkillTreeAction(net.minecraft.class_3222 player, String action, String skillId, int slot) {
        RpProfile p = RpDataManager.get(player);
        if (!p.isFirstJoinCompleted()) return;
        // The action is trimmed and lower-cased with Locale.ROOT so the match does not depend on
        // the server locale. The skill id keeps its case.
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        String cleanSkillId = skillId == null ? "" : skillId.trim();
        // A blank skill id reopens the tree with an error instead of calling the skill manager.
        if (cleanSkillId.isBlank()) {
            player.method_7353(RpText.error("Sélectionnez une compétence."), false);
            openSkillTree(player);
            return;
        }
        switch (cleanAction) {
            case "unlock" -> JobSkillManager.unlock(player, p, cleanSkillId);
            case "equip" -> JobSkillManager.equip(player, p, cleanSkillId, slot);
            case "unequip" -> JobSkillManager.unequip(player, p, cleanSkillId);
            default -> player.method_7353(RpText.error("Action de compétence inconnue."), false);
        }
        // The tree is reopened after every action, including unknown ones, so the client always
        // shows server state.
        openSkillTree(player);
    }

    public static void openMagicTable(net.minecraft.class_3222 player, class_2338 pos) {
        if (fr.renrenix.rp.magic.PaladinSacredMagic.authorized(player)) {
            MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Le Paladin utilise uniquement sa magie sacrée, avec une épée."), true);
            return;
        }
        // Any failed check drops the stored context, so a later no-argument reopen cannot reuse a
        // stale table position.
        if (player == null || pos == null || !(player.method_37908() instanceof net.minecraft.class_3218 world)
                || !isValidMagicTableBlock(world, pos) || !isNearMagicTable(player, world, pos)) {
            if (player != null) MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            return;
        }
        String dimension = world.method_27983().method_29177().toString();
        // The context records dimension and position and expires after 60 seconds. The no-argument
        // overload can then refresh the screen without a new block interaction.
        MAGIC_TABLE_CONTEXTS.put(player.method_5667(), MagicTableContext.open(dimension, pos));
        sendMagicTableSnapshot(player);
    }

    public static void openMagicTable(net.minecraft.class_3222 player) {
        MagicTableContext context = player == null ? null : MAGIC_TABLE_CONTEXTS.get(player.method_5667());
        // The stored context is revalidated on every reuse. On failure it is removed and nothing
        // is sent.
        if (!isValidMagicTableContext(player, context)) {
            if (player != null) MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            return;
        }
        sendMagicTableSnapshot(player);
    }

    private static void sendMagicTableSnapshot(net.minecraft.class_3222 player) {

        class_2540 buf = new class_2540(Unpooled.buffer());
        MagicProfile magicProfile = MagicManager.get(player);
        class_1799 wand = MagicManager.heldWand(player);
        boolean etherAccess = MagicManager.hasEtherAccess(player);
        boolean hasWand = !wand.method_7960();
        buf.writeBoolean(hasWand);
        buf.writeInt(MagicManager.mana(player));
        // Without a wand, cost and cooldown adjustments use ARCANE as the mana element.
        MagicElement wandManaElement = MagicElement.ARCANE;
        if (hasWand) {
            MagicWandItem.normalize(wand, player);
            MagicTier tier = MagicWandItem.getTier(wand);
            MagicElement element = wandManaElement = MagicWandItem.getElement(wand);
            buf.method_10814(tier.displayName());
            // Without ether access, the player sees an ether wand's element as unreadable, and its
            // ether spells as empty slots.
            buf.method_10814(element.school() == MagicElement.ETHER && !etherAccess ? "Indéchiffrable" : element.displayName());
            buf.writeInt(MagicWandItem.getMana(wand));
            buf.writeInt(MagicManager.maximumFocus(player));
            buf.writeInt(MagicWandItem.getProgress(wand));
            buf.writeInt(tier.progressRequired());
            buf.writeInt(tier.spellSlots());
            buf.writeInt(MagicWandItem.getSelectedSlot(wand));
            // Always six slot pairs regardless of the tier's spellSlots, so the client layout is
            // fixed.
            for (int slot = 0; slot < 6; slot++) {
                fr.renrenix.rp.magic.MagicSpell spell = fr.renrenix.rp.magic.MagicSpells.get(MagicWandItem.getSpell(wand, slot));
                if (spell != null && spell.element() == fr.renrenix.rp.magic.MagicElement.ETHER && !etherAccess) {
                    spell = null;
                }
                buf.method_10814(spell == null ? "" : spell.id());
                buf.method_10814(spell == null ? "Vide" : spell.displayName());
            }
        } else {
            buf.method_10814("Aucun");
            buf.method_10814("Aucun");
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            for (int i = 0; i < 6; i++) {
                buf.method_10814("");
                buf.method_10814("Vide");
            }
        }
        // Despite the name, this holds every visible spell that has a catalog configuration, not
        // only learned ones. The learned flag travels in the detail payload. Order: tier rank,
        // then element ordinal, then display name.
        List<MagicSpell> learnedSpells = MagicSpells.visibleSpells(etherAccess).stream()
                .map(spell -> ContentCatalogManager.configuredSpell(player.method_5682(), spell))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((MagicSpell spell) -> spell.tier().progressionRank())
                        .thenComparing(spell -> spell.element().ordinal())
                        .thenComparing(MagicSpell::displayName))
                .toList();
        buf.writeInt(learnedSpells.size());
        for (MagicSpell spell : learnedSpells) {
            buf.method_10814(spell.id());
            buf.method_10814(spell.displayName());
            buf.method_10814(spell.element().displayName());
            buf.method_10814(spell.tier().displayName());
            buf.method_10814(spell.type().displayName());
            buf.writeInt(MagicManager.adjustedManaCost(player, spell, wandManaElement));
            buf.writeInt(MagicManager.adjustedCooldownSeconds(player, spell, wandManaElement));
            buf.writeInt(spell.definition().castTimeTicks());
        }
        // A fixed int precedes the detail block. The count is written a second time and must equal
        // the list size above, followed by one payload per spell in the same order.
        buf.writeInt(1_296_520_753);
        buf.method_10804(learnedSpells.size());
        for (MagicSpell spell : learnedSpells) {
            SpellDefinition definition = spell.definition();
            new MagicSpellDetailsPayload(
                    magicProfile.hasLearned(spell.id()),
                    definition.rpDescription(),
                    definition.gameplayDescription(),
                    definition.effectsDescription(),
                    spell.range(),
                    definition.damage()).write(buf);
        }
        ServerPlayNetworking.send(player, OPEN_MAGIC_TABLE, buf);
    }

    /**
     * expiresAtNanos is absolute in System.nanoTime terms. For example, opening at t gives t +
     * 60,000,000,000.
     */
    private record MagicTableContext(String dimension, class_2338 blockPos, long expiresAtNanos) {
        private static final long TTL_NANOS = 60L * 1_000_000_000L;

        private static MagicTableContext open(String dimension, class_2338 blockPos) {
            return new MagicTableContext(dimension, blockPos.method_10062(), System.nanoTime() + TTL_NANOS);
        }
        private MagicTableContext renew() { return open(dimension, blockPos); }
        /**
         * Compares by subtraction rather than "<" so the result stays correct if nanoTime wraps.
         * The context counts as expired from the exact deadline onward.
         */
        private boolean expired() { return System.nanoTime() - expiresAtNanos >= 0; }
    }
}
