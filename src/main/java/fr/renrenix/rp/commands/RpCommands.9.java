package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.events.NameTagManager;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.SpellBookItem;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.network.FirstPersonModeLockNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import java.util.List;
import java.util.Random;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Commands for RP profiles and the magic system, for staff and for players. Handlers return 1 on
 * success and 0 on refusal, as Brigadier command results.
 */
public final class RpCommands {
    /**
     * This Random is shared through CommandSupport rather than created per class.
     */
    private static final Random RANDOM = CommandSupport.sharedRandom();

    private static int giveRandomSpellBook(class_2168 source, class_3222 target, String elementId, String tierId) {
        List<MagicSpell> spells = spellsFor(elementId, tierId).stream()
                .filter(spell -> spell.element() != MagicElement.ETHER || MagicManager.get(target).etherUnlocked)
                .toList();
        if (spells.isEmpty()) {
            reply(source, RpText.error("Aucun sort trouvé pour cette école magique."));
            return 0;
        }
        // nextInt needs a positive bound, and the empty check above guarantees one.
        MagicSpell spell = spells.get(RANDOM.nextInt(spells.size()));
        giveOrDrop(target, SpellBookItem.create(spell.id()));
        reply(source, RpText.success("Grimoire aléatoire donné : " + spell.displayName()
                + " à " + target.method_5477().getString() + "."));
        return 1;
    }

    private static int showSpellCatalogue(class_2168 source, String elementId, String tierId) {
        List<MagicSpell> spells = spellsFor(elementId, tierId);
        // There is no Ether filter here, so the catalogue lists every spell of the school. An
        // empty school is reported as info and returns 1.
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        reply(source, RpText.header("Catalogue " + element.displayName() + " - " + tier.displayName()));
        if (spells.isEmpty()) {
            reply(source, RpText.info("Aucun sort dans cette école."));
            return 1;
        }
        for (MagicSpell spell : spells) {
            reply(source, RpText.readable("- " + spell.id() + " : " + spell.displayName(), spell.element().color()));
        }
        return 1;
    }

    private static List<MagicSpell> spellsFor(String elementId, String tierId) {
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        // Element and tier must match exactly, so lower tiers are not included, unlike in
        // spellsUpTo.
        return MagicSpells.all().stream()
                .filter(spell -> spell.element() == element && spell.tier() == tier)
                .toList();
    }

    private static List<MagicSpell> spellsUpTo(MagicTier tier) {
        return MagicSpells.all().stream()
                .filter(spell -> tier.canCast(spell.tier()))
                .toList();
    }

    private static List<MagicSpell> spellsForUpTo(MagicElement element, MagicTier tier) {
        return MagicSpells.all().stream()
                .filter(spell -> spell.element() == element && tier.canCast(spell.tier()))
                .toList();
    }

    private static int learnSpell(class_2168 source, class_3222 target, String spellId) {
        MagicSpell spell = MagicSpells.get(spellId);
        // Ether spells need a separate unlock on the target. This check runs before the null
        // check, so it also guards against null itself; an unknown id falls through to "Sort
        // inconnu." below.
        if (spell != null && spell.element() == MagicElement.ETHER
                && !MagicManager.get(target).etherUnlocked) {
            reply(source, RpText.error(
                    "Apprentissage refusé : l’autorisation d’Éther doit être accordée séparément."));
            return 0;
        }
        if (spell == null) {
            reply(source, RpText.error("Sort inconnu."));
            return 0;
        }

        boolean learned = MagicManager.learn(target, spell.id());
        // learn returns false both when the spell was already known and when it could not be
        // recorded. hasLearned tells the two apart, so an already known spell still counts as
        // success and returns 1.
        if (!learned && !MagicManager.get(target).hasLearned(spell.id())) {
            reply(source, RpText.error("L’apprentissage n’a pas pu être enregistré."));
            return 0;
        }

        reply(source, RpText.success((learned ? "Sort appris : " : "Sort déjà appris : ")
                + spell.displayName() + " pour "
                + target.method_5477().getString() + "."));
        if (learned) {
            target.method_7353(RpText.info("Sort appris : " + spell.displayName() + "."), false);
        }
        return 1;
    }

    private static int learnAllSpells(class_2168 source, class_3222 target, String tierId) {
        MagicTier tier = MagicTier.byId(tierId).canonical();
        List<MagicSpell> spells = MagicSpells.all().stream()
                .filter(spell -> spell.tier() == tier)
                .toList();
        return learnSpells(source, target, spells, "rang " + tier.displayName());
    }

    private static int learnElementSpells(
            class_2168 source,
            class_3222 target,
            String elementId,
            String tierId
    ) {
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        // The resolved element and tier are passed back as strings and resolved again inside
        // spellsFor.
        return learnSpells(source, target, spellsFor(element.name(), tier.id()),
                element.displayName() + " " + tier.displayName());
    }

    private static int learnUpToSpells(class_2168 source, class_3222 target, String tierId) {
        MagicTier tier = MagicTier.byId(tierId).canonical();
        return learnSpells(source, target, spellsUpTo(tier), "jusqu'au rang " + tier.displayName());
    }

    private static int learnElementUpToSpells(
            class_2168 source,
            class_3222 target,
            String elementId,
            String tierId
    ) {
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        return learnSpells(source, target, spellsForUpTo(element, tier),
                element.displayName() + " jusqu'au rang " + tier.displayName());
    }

    private static int learnSpells(
            class_2168 source,
            class_3222 target,
            List<MagicSpell> spells,
            String label
    ) {
        // Ether spells are dropped unless the target has Ether unlocked, so the list can become
        // empty here even when the caller's selection was not.
        spells = spells.stream()
                .filter(spell -> spell.element() != MagicElement.ETHER
                        || MagicManager.get(target).etherUnlocked)
                .toList();
        if (spells.isEmpty()) {
            reply(source, RpText.error("Aucun sort trouvé pour " + label + "."));
            return 0;
        }

        // Only newly learned spells are counted. With 5 spells of which 2 were already known, the
        // reply reads 3/5. The command still returns 1 and messages the target when nothing new
        // was learned.
        int learned = 0;
        for (MagicSpell spell : spells) {
            if (MagicManager.learn(target, spell.id())) learned++;
        }
        reply(source, RpText.success("Sorts appris pour " + target.method_5477().getString()
                + " : " + learned + "/" + spells.size() + " (" + label + ")."));
        target.method_7353(RpText.info("Votre grimoire intérieur progresse : "
                + learned + " nouveau(x) sort(s) appris (" + label + ")."), false);
        return 1;
    }

    private static int removeSpell(class_2168 source, class_3222 target, String spellId) {
        MagicSpell spell = MagicSpells.get(spellId);
        if (spell == null) {
            reply(source, RpText.error("Sort inconnu."));
            return 0;
        }
        // Forgetting a spell the player does not know is not an error: it replies with info and
        // returns 1.
        boolean removed = MagicManager.forget(target, spell.id());
        if (removed) {
            reply(source, RpText.success("Sort retiré : " + spell.displayName() + " pour "
                    + target.method_5477().getString() + "."));
            target.method_7353(RpText.info("Sort retiré : " + spell.displayName() + "."), false);
        } else {
            reply(source, RpText.info("Ce joueur ne maîtrise pas ce sort : "
                    + spell.displayName() + "."));
        }
        return 1;
    }

    private static int clearSpells(class_2168 source, class_3222 target) {
        // The target is notified even when no spell was removed.
        int removed = MagicManager.clearSpells(target);
        reply(source, RpText.success("Sorts retirés pour " + target.method_5477().getString()
                + " : " + removed + "."));
        target.method_7353(RpText.info("Vos sorts appris ont été retirés par le staff."), false);
        return 1;
    }

    private static int resetMagicCooldowns(class_2168 source, class_3222 target) {
        int removed = MagicManager.clearCooldowns(target);
        reply(source, RpText.success(
                "Récupération magique remise à zéro pour " + target.method_5477().getString()
                        + " : " + removed + " sort(s)."));
        target.method_7353(
                RpText.info("Votre récupération magique a été remise à zéro."),
                false);
        return 1;
    }

    private static int setMagicCharge(class_2168 source, class_3222 target, int amount) {
        // The reply shows the value setMana returns, not the requested amount.
        int charge = MagicManager.setMana(target, amount);
        int maximum = MagicManager.maximumFocus(target);
        reply(source, RpText.success(
                "Charge arcanique de " + target.method_5477().getString()
                        + " définie à " + charge + "/" + maximum + "."));
        target.method_7353(
                RpText.info("Votre charge arcanique est maintenant à " + charge + "/" + maximum + "."),
                false);
        return 1;
    }

    private static int rechargePlayerHeldWand(class_2168 source, class_3222 target, int amount) {
        // false means no wand could be refilled. In that case the target gets no message.
        if (!MagicManager.refillHeldWand(target, amount)) {
            reply(source, RpText.error(target.method_5477().getString()
                    + " ne tient aucun Bâton d'Renrenix."));
            return 0;
        }
        reply(source, RpText.success("Bâton de " + target.method_5477().getString()
                + " rechargé de " + amount + " points de charge."));
        target.method_7353(
                RpText.info("Votre Bâton d'Renrenix a été rechargé de "
                        + amount + " points de charge."),
                false);
        return 1;
    }

    private static int giveManaCrystals(class_2168 source, class_3222 target, int quantity) {
        class_1799 stack = new class_1799(ModItems.CRISTAL_MANA, quantity);
        giveOrDrop(target, stack);
        reply(source, RpText.success("Cristaux de mana donnés à "
                + target.method_5477().getString() + " : " + quantity + "."));
        target.method_7353(RpText.info("Vous avez reçu " + quantity + " cristal(aux) de mana."), false);
        return 1;
    }

    private static int giveMagicMasteryTomes(class_2168 source, class_3222 target, int quantity) {
        class_1799 stack = new class_1799(ModItems.TOME_MAITRISE_MAGIQUE, quantity);
        giveOrDrop(target, stack);
        reply(source, RpText.success("Tome(s) de Maîtrise Magique donné(s) à "
                + target.method_5477().getString() + " : " + quantity + "."));
        target.method_7353(RpText.info("Vous avez reçu " + quantity + " tome(s) de maîtrise magique."), false);
        return 1;
    }

    private static int addMagicWandProgress(class_2168 source, class_3222 target, int amount) {
        class_1799 wand = MagicManager.heldWand(target);
        if (wand.method_7960()) {
            reply(source, RpText.error(target.method_5477().getString()
                    + " ne tient aucun Bâton d'Renrenix."));
            return 0;
        }

        // The stack is normalized first so that tier and progress are read from a normalized wand.
        MagicWandItem.normalize(wand);
        MagicTier tier = MagicWandItem.getTier(wand);
        // A tier with no progress requirement is the top rank. This case is reported as info and
        // returns 1, not as a failure.
        if (tier.progressRequired() <= 0) {
            reply(source, RpText.info("Le Bâton de "
                    + target.method_5477().getString() + " est déjà au rang maximal."));
            return 1;
        }

        boolean ready = MagicWandItem.addProgress(wand, amount);
        int progress = MagicWandItem.getProgress(wand);
        // Both the player's inventory handler and the currently open handler send content updates.
        // This lets the client see the changed data on the held stack.
        target.field_7498.method_7623();
        target.field_7512.method_7623();
        reply(source, RpText.success("Maîtrise ajoutée au Bâton de "
                + target.method_5477().getString() + " : "
                + progress + "/" + tier.progressRequired() + "."));
        target.method_7353(
                RpText.info("Votre Bâton d'Renrenix progresse : "
                        + progress + "/" + tier.progressRequired() + "."),
                false);
        // ready comes from addProgress. The next rank is only announced here; the wand's tier
        // itself is not changed.
        if (ready) {
            target.method_7353(
                    RpText.info("Votre Bâton est prêt pour le rang "
                            + tier.next().displayName() + "."),
                    false);
        }
        return 1;
    }

    private static int resetHeldMagicWand(class_2168 source, class_3222 target) {
        // The main hand is checked first. The offhand is used only when the main hand holds no
        // wand.
        class_1799 stack = target.method_6047();
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            stack = target.method_6079();
        }
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            reply(source, RpText.error(target.method_5477().getString()
                    + " ne tient pas de Bâton d'Renrenix."));
            return 0;
        }

        // These keys plus Spell0 to Spell5 are the per-stack state cleared on reset.
        // resetMagicProfile clears the same keys, so keep the two lists and the slot count of 6 in
        // step.
        stack.method_7983("SelectedSpellSlot");
        stack.method_7983("WandProgress");
        for (int slot = 0; slot < 6; slot++) {
            stack.method_7983("Spell" + slot);
        }
        // The wand goes back to Novice with the Arcane element and a full Novice charge. The
        // player's cooldowns are cleared as well.
        MagicWandItem.setTier(stack, MagicTier.NOVICE);
        MagicWandItem.setElement(stack, MagicElement.ARCANE);
        MagicWandItem.setMana(stack, MagicTier.NOVICE.maxMana());
        MagicManager.clearCooldowns(target);
        reply(source, RpText.success("Bâton réinitialisé pour "
                + target.method_5477().getString() + "."));
        target.method_7353(RpText.info("Votre Bâton d'Renrenix a été réinitialisé."), false);
        return 1;
    }

    private static int resetMagicProfile(class_2168 source, class_3222 target) {
        // The profile is reset through the server by the target's UUID. If that fails, the held
        // wand and clients are left untouched.
        if (!MagicManager.resetPlayer(source.method_9211(), target.method_5667())) {
            reply(source, RpText.error("Le profil magique n’a pas pu être réinitialisé."));
            return 0;
        }

        // This is the same wand reset as resetHeldMagicWand, plus normalize and an inventory
        // update to the client.
        class_1799 wand = MagicManager.heldWand(target);
        if (!wand.method_7960()) {
            MagicWandItem.normalize(wand);
            wand.method_7983("SelectedSpellSlot");
            wand.method_7983("WandProgress");
            for (int slot = 0; slot < 6; slot++) {
                wand.method_7983("Spell" + slot);
            }
            MagicWandItem.setTier(wand, MagicTier.NOVICE);
            MagicWandItem.setElement(wand, MagicElement.ARCANE);
            MagicWandItem.setMana(wand, MagicTier.NOVICE.maxMana());
            target.field_7498.method_7623();
            target.field_7512.method_7623();
        }

        // Tab profiles are rebroadcast to all players, then the magic table is opened for the
        // target.
        RenrenixPackets.broadcastTabProfiles(source.method_9211());
        RenrenixPackets.openMagicTable(target);
        reply(source, RpText.success("Profil magique réinitialisé pour "
                + target.method_5477().getString()
                + " : connaissances, maîtrise, récupérations et initiation effacées."));
        target.method_7353(RpText.info("Votre profil magique a été réinitialisé par le staff."), false);
        return 1;
    }

    private static int upgradeHeldWand(class_2168 source, String tierId) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }

        // Only the main hand is checked here, while resetHeldMagicWand falls back to the offhand.
        class_1799 stack = player.method_6047();
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            reply(source, RpText.error("Tenez un Bâton d'Renrenix dans la main principale."));
            return 0;
        }

        // resetProgress follows setTier so that progress toward the old rank does not carry into
        // the new one.
        MagicTier tier = MagicTier.byId(tierId).canonical();
        MagicWandItem.setTier(stack, tier);
        MagicWandItem.resetProgress(stack);
        reply(source, RpText.success("Bâton passé au rang " + tier.displayName() + "."));
        return 1;
    }

    private static int setHeldWandElement(class_2168 source, String elementId) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }

        class_1799 stack = player.method_6047();
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            reply(source, RpText.error("Tenez un Bâton d'Renrenix dans la main principale."));
            return 0;
        }

        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicWandItem.setElement(stack, element);
        reply(source, RpText.success("Élément du bâton : " + element.displayName() + "."));
        return 1;
    }

    private static int rechargeHeldWand(class_2168 source, int amount) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }
        if (!MagicManager.refillHeldWand(player, amount)) {
            reply(source, RpText.error("Tenez un Bâton d'Renrenix dans une main."));
            return 0;
        }
        // refillHeldWand accepts a wand in either hand, unlike upgradeHeldWand and
        // setHeldWandElement.
        reply(source, RpText.success("Bâton rechargé de " + amount + " points de charge."));
        return 1;
    }

    private static int refillMana(class_2168 source, class_3222 target) {
        MagicManager.refillMana(target);
        reply(source, RpText.success("Charge arcanique restaurée pour "
                + target.method_5477().getString() + "."));
        return 1;
    }

    private static void registerPersonnage(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("personnage")
                .executes(context -> {
                    // This opens the sender's own profile, with viewer and target being the same
                    // player.
                    class_3222 player = context.getSource().method_44023();
                    RenrenixPackets.openProfile(player, player);
                    return 1;
                })
                .then(class_2170.method_9247("see")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> {
                                    class_3222 viewer = context.getSource().method_44023();
                                    class_3222 target = class_2186.method_9315(context, "joueur");
                                    RenrenixPackets.openProfile(viewer, target);
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerCode(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("code")
                .executes(context -> {
                    class_3222 player = context.getSource().method_44023();
                    RpProfile profile = RpDataManager.get(player);
                    if (!requireCreated(player, profile)) return 0;
                    player.method_7353(RpText.info("Votre code est " + profile.getFormattedCode()), false);
                    return 1;
                })
        );
    }

    /**
     * Sends state that depends on staff membership to every online player: chat channel access,
     * first-person lock and the command tree. Name tags are synced once for the whole server after
     * the loop.
     */
    private static void syncStaffMembershipChange(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            ChatChannelServerNetworking.syncAccess(player);
            FirstPersonModeLockNetworking.send(player);
            // Resend the command tree so staff-only commands appear or disappear.
            server.method_3734().method_9241(player);
        }
        NameTagManager.sync(server);
    }

    private static void registerRenamePersonnage(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("renamepersonnage")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("prenom", StringArgumentType.word())
                                .then(class_2170.method_9244("nom", StringArgumentType.word())
                                        .executes(context -> {
                                            class_3222 target = class_2186.method_9315(context, "joueur");
                                            RpProfile profile = RpDataManager.get(target);
                                            // The target's profile must already be created. The
                                            // refusal is reported to the staff source.
                                            if (!requireCreated(context.getSource(), profile)) return 0;

                                            // word() arguments cannot hold spaces, so the first
                                            // and last name are one token each.
                                            String prenom = StringArgumentType.getString(context, "prenom");
                                            String nom = StringArgumentType.getString(context, "nom");

                                            if (!RpValidation.isValidName(prenom) || !RpValidation.isValidName(nom)) {
                                                reply(context.getSource(), RpText.error("Nom RP invalide."));
                                                return 0;
                                            }

                                            profile.setFirstName(prenom);
                                            profile.setLastName(nom);
                                            RpDataManager.save(target);
                                            // The target's owned guild cards are brought in line
                                            // with the new name.
                                            GuildCardItem.syncOwnedCards(target, profile);

                                            reply(context.getSource(), RpText.success("Nouveau nom RP : " + prenom + " " + nom));
                                            target.method_7353(RpText.info("Votre nom RP est maintenant : " + prenom + " " + nom), false);
                                            staffLog(context.getSource(), "renamepersonnage " + target.method_5477().getString() + " -> " + prenom + " " + nom);
                                            return 1;
                                        })
                                )
                        )
                )
        );
    }

    private static void registerSetAge(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setage")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("age", IntegerArgumentType.integer(16, 80))
                                .executes(context -> {
                                    class_3222 target = class_2186.method_9315(context, "joueur");
                                    RpProfile profile = RpDataManager.get(target);

                                    if (!requireCreated(context.getSource(), profile)) return 0;

                                    int age = IntegerArgumentType.getInteger(context, "age");
                                    profile.setAge(age);
                                    RpDataManager.save(target);

                                    reply(context.getSource(), RpText.success("Âge modifié pour " + target.method_5477().getString() + " : " + age));
                                    target.method_7353(RpText.info("Votre âge RP est maintenant : " + age), false);
                                    return 1;
                                })
                        )
                )
        );
    }

}
