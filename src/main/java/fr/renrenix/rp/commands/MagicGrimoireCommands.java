/*
 * Registers /magie grimoire and /magie give, two staff-only aliases that build the same tree from
 * a player argument and a spell word. On execution, the spell word is resolved through
 * MagicGrimoireContent. A reference book for that spell is created, then given to the target or
 * dropped. The action is written to the staff audit log, and both the staff member and the target
 * receive a message. suggestions() is public and lists the spell ids offered for completion.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.items.SpellReferenceBook;
import fr.renrenix.rp.magic.MagicGrimoireContent;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

public final class MagicGrimoireCommands {
    private MagicGrimoireCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Each alias registers a separate "magie" root with the same subtree. The dispatcher
        // merges those roots, so both aliases behave the same.
        for (String alias : java.util.List.of("grimoire", "give")) {
            dispatcher.register(class_2170.method_9247("magie")
                    .requires(RenrenixPermissions::isStaff)
                    .then(class_2170.method_9247(alias)
                            .requires(RenrenixPermissions::isStaff)
                                    .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                    .then(class_2170.method_9244("sort", StringArgumentType.word())
                                            .suggests((context, builder) -> class_2172.method_9265(
                                                    RenrenixPermissions.isStaff(context.getSource()) ? suggestions() : List.of(), builder))
                                            .executes(MagicGrimoireCommands::give)))));
        }
    }

    /**
     * All MagicSpells ids are taken first, then the two extra ids are appended. The caller gets an
     * unmodifiable copy.
     */
    public static List<String> suggestions() {
        ArrayList<String> ids = new ArrayList<>(MagicSpells.all().stream().map(spell -> spell.id()).toList());
        ids.add("faille_temporelle");
        ids.add("faille_realite");
        return List.copyOf(ids);
    }

    private static int give(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource(); if (!RenrenixPermissions.isStaff(source)) return 0;
        class_3222 target = class_2186.method_9315(context, "joueur");
        MagicSpell spell = MagicGrimoireContent.resolve(StringArgumentType.getString(context, "sort"));
        // An unresolved name stops the command before any book is created, so the target receives
        // nothing and no audit entry is written.
        if (spell == null) { CommandSupport.reply(source, RpText.error("Sort inconnu.")); return 0; }
        class_1799 book = SpellReferenceBook.create(spell.id());
        CommandSupport.giveOrDrop(target, book);
        // These two calls on the target run only after giveOrDrop, so they act on the inventory
        // after the book has been handed over.
        target.method_31548().method_5431();
        target.field_7512.method_7623();
        StaffAuditLogger.log(source.method_9211(), "admin", CommandSupport.actor(source), "magie grimoire " + target.method_7334().getName() + " uuid=" + target.method_5845() + " sort=" + spell.id());
        CommandSupport.reply(source, RpText.success("Livre de consultation remis : " + spell.displayName() + " à " + target.method_7334().getName() + "."));
        target.method_7353(RpText.info("Grimoire reçu : " + spell.displayName() + ". Clic droit pour le consulter."), false);
        return 1;
    }
}
