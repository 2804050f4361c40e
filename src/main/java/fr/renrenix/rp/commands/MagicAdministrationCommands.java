/*
 * Registers the staff /magie subcommands ether and debug, and first registers the grimoire
 * subcommands under the same root literal. ether saves a player's Ether unlock flag. Only after
 * that save succeeds does it log the change, rebroadcast tab profiles, reopen the target's magic
 * table and reply. debug builds a list of French diagnostic lines from the held wand's stored
 * mana, the selected spell's definition and MagicManager's runtime cooldown state. The
 * package-level helpers definitionDetails, readCharge and time turn those values into text.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.SpellDefinition;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class MagicAdministrationCommands {
    private MagicAdministrationCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The grimoire tree also registers "magie". Brigadier's dispatcher merges literals that
        // share a name, so both sets of subcommands live under one /magie.
        MagicGrimoireCommands.register(dispatcher);
        dispatcher.register(class_2170.method_9247("magie")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("ether")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9247("autoriser").executes(c -> ether(c, true)))
                                .then(class_2170.method_9247("retirer").executes(c -> ether(c, false)))))
                .then(class_2170.method_9247("debug")
                        .requires(RenrenixPermissions::isStaff)
                        .executes(c -> debug(c, false))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(c -> debug(c, true)))));
    }

    /**
     * Staff status is checked again inside the handler, in addition to the requires clauses. If
     * setEtherUnlocked returns false, the method returns before logging, broadcasting or opening
     * the table, so nothing reports a change that was not saved.
     */
    private static int ether(CommandContext<class_2168> context, boolean allowed) throws CommandSyntaxException {
        class_2168 source = context.getSource(); if (!RenrenixPermissions.isStaff(source)) return 0;
        class_3222 target = class_2186.method_9315(context, "joueur");
        if (!MagicManager.setEtherUnlocked(target, allowed)) {
            CommandSupport.reply(source, RpText.error("L’autorisation d’Éther n’a pas pu être enregistrée. Aucun changement confirmé."));
            return 0;
        }
        StaffAuditLogger.log(source.method_9211(), "admin", CommandSupport.actor(source), "magie ether " + target.method_7334().getName() + " uuid=" + target.method_5845() + " " + (allowed ? "autoriser" : "retirer"));
        RenrenixPackets.broadcastTabProfiles(source.method_9211());
        RenrenixPackets.openMagicTable(target);
        CommandSupport.reply(source, RpText.success("Accès à l’Éther " + (allowed ? "autorisé" : "retiré") + " pour " + target.method_7334().getName() + "."));
        // Granting Ether does not grant spells, so the reply points to the separate givesort
        // command.
        if (allowed) CommandSupport.reply(source, RpText.info("Les sorts restent à attribuer séparément : /magie givesort " + target.method_7334().getName() + " <sort>."));
        return 1;
    }

    private static int debug(CommandContext<class_2168> context, boolean targeted) throws CommandSyntaxException {
        class_2168 source = context.getSource(); if (!RenrenixPermissions.isStaff(source)) return 0;
        // Without the joueur argument, the target is the command source itself.
        class_3222 target = targeted ? class_2186.method_9315(context, "joueur") : source.method_9207();
        // The main hand is checked first, then the off hand. If neither holds a MagicWandItem, the
        // empty stack constant is used, so later calls never deal with a null wand.
        var wand = target.method_6047().method_7909() instanceof MagicWandItem ? target.method_6047() : target.method_6079().method_7909() instanceof MagicWandItem ? target.method_6079() : class_1799.field_8037;
        // With no wand the selected id is the empty string, and the output shows "aucun".
        String selectedId = wand.method_7960() ? "" : MagicWandItem.peekSelectedSpell(wand);
        String canonical = MagicSpells.canonicalId(selectedId); SpellDefinition spell = MagicSpells.definition(canonical);
        MagicManager.RuntimeDebug runtime = MagicManager.runtimeDebug(target, canonical);
        Charge charge = readCharge(wand.method_7969());

        ArrayList<String> lines = new ArrayList<>();
        lines.add("Diagnostic magie · " + target.method_7334().getName() + " · " + target.method_5845());
        lines.add("Contexte : " + target.method_37908().method_27983().method_29177() + " · " + (target.method_5805() ? "vivant" : "mort") + " · mode " + target.field_13974.method_14257().method_8381() + " · Éther " + (MagicManager.get(target).etherUnlocked ? "autorisé" : "verrouillé"));
        lines.add(wand.method_7960()
                ? "Bâton : aucun en main."
                : "Bâton : " + (wand == target.method_6047() ? "main principale" : "seconde main") + " · mana enregistré " + (charge.known() ? charge.mana() + "/" + charge.capacity() : "non initialisé"));
        // The arrow and canonical id appear only when canonicalId changed the stored id, which
        // reveals aliased or outdated selections.
        lines.add("Sort sélectionné : " + (selectedId.isBlank() ? "aucun" : selectedId) + (canonical.equals(selectedId) ? "" : " → " + canonical));
        lines.addAll(definitionDetails(spell));
        lines.add("Récupération restante : sort " + time(runtime.spellCooldownTicks()) + " · partagée " + time(runtime.sharedCooldownTicks()));
        lines.add("Incantation : " + (runtime.pendingSpellId().isBlank() ? "aucune" : runtime.pendingSpellId() + " · reste " + time(runtime.remainingCastTicks())));
        for (String line : lines) {
            CommandSupport.reply(source, RpText.info(line));
        }
        return 1;
    }

    /**
     * A null definition gives one line. Otherwise the result has three lines. The French locale
     * prints decimals with a comma, so a radius of 2.5 appears as "2,5".
     */
    static List<String> definitionDetails(SpellDefinition spell) {
        if (spell == null) return List.of("Définition : aucun sort reconnu.");
        return List.of(
                "Définition : " + spell.name() + " · " + spell.school().displayName() + " · " + spell.rank().displayName() + " · " + spell.behavior(),
                String.format(Locale.FRANCE, "Valeurs de base : portée %d blocs · rayon %.1f · dégâts %.1f PV · coût %d mana.", spell.range(), spell.radius(), spell.damage(), spell.manaCost()),
                "Durées de base : incantation " + time(spell.castTimeTicks()) + " · récupération " + time(spell.cooldownTicks()) + " · effet " + time(spell.durationTicks()));
    }

    /**
     * Mana counts as known only when both integer tags exist with type id 3 and the capacity is
     * above zero. A capacity of 0 or a null tag gives Charge(false, 0, 0), which debug shows as
     * "non initialisé".
     */
    static Charge readCharge(class_2487 tag) {
        boolean known = tag != null && tag.method_10573("WandMana", 3) && tag.method_10573("WandEffectiveManaCapacity", 3) && tag.method_10550("WandEffectiveManaCapacity") > 0;
        return known
                ? new Charge(true, tag.method_10550("WandMana"), tag.method_10550("WandEffectiveManaCapacity"))
                : new Charge(false, 0, 0);
    }

    /**
     * Ticks are converted at 20 per second after negative values are clamped to zero. For example,
     * 30 gives "1,50 s (30 ticks)" and -5 gives "0,00 s (0 ticks)".
     */
    static String time(long ticks) {
        long value = Math.max(0L, ticks);
        return String.format(Locale.FRANCE, "%.2f s (%d ticks)", value / 20.0D, value);
    }

    /**
     * known tells whether mana and capacity were read from the tag or are zero placeholders.
     */
    record Charge(boolean known, int mana, int capacity) {}
}
