/*
 * Registers the staff-only /dontopen command tree and turns each branch into calls on
 * DontOpenManager, which holds the lock state, then replies in French and writes a staff log when
 * something changed. Single-block branches resolve a position, either given as an argument or
 * taken from what the player targets, and share dontOpenSet. Selection branches read the stored
 * dungeon selection, reject boxes above the volume cap, and delegate to addSelection or
 * removeSelection. The two listing branches page through either grouped rules or raw protected
 * points. The mutating handlers return 0 when nothing was changed or the input was refused.
 */
package fr.renrenix.rp.commands.world;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.DontOpenManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

public final class DontOpenCommands {
    /**
     * Cap on the inclusive box volume checked in dontOpenSelection; a 100×25×100 selection is
     * exactly 250,000 and passes, while 101×25×100 is rejected.
     */
    private static final long MAX_DONT_OPEN_SELECTION_VOLUME = 250_000L;

    private DontOpenCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The root "position" argument adds a lock while the same argument under "remove" removes
        // one; "id" and both "page" arguments have a minimum of 1, so the handlers never receive
        // zero or negative values.
        dispatcher.register(class_2170.method_9247("dontopen").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("here").executes(context -> dontOpenHere(context.getSource(), true)))
                .then(class_2170.method_9247("selection").executes(context -> dontOpenSelection(context.getSource(), true)))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9247("here").executes(context -> dontOpenHere(context.getSource(), false)))
                        .then(class_2170.method_9247("selection").executes(context -> dontOpenSelection(context.getSource(), false)))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(context -> dontOpenRemoveById(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                        .then(class_2170.method_9244("position", class_2262.method_9698()).executes(context -> dontOpenSet(context.getSource(), class_2262.method_48299(context, "position"), false))))
                .then(class_2170.method_9247("list")
                        .executes(context -> dontOpenList(context.getSource(), 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                .executes(context -> dontOpenList(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))
                        .then(class_2170.method_9247("blocs")
                                .executes(context -> dontOpenBlockList(context.getSource(), 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(context -> dontOpenBlockList(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))))
                .then(class_2170.method_9244("position", class_2262.method_9698()).executes(context -> dontOpenSet(context.getSource(), class_2262.method_48299(context, "position"), true))));
    }

    private static int dontOpenHere(class_2168 source, boolean add) {
        class_3222 player = CommandSupport.commandPlayer(source);
        // Returns 0 before any manager call when CommandSupport.commandPlayer gives no player.
        if (player == null) return 0;
        return dontOpenSet(source, targetedBlock(player), add);
    }

    private static int dontOpenSet(class_2168 source, class_2338 pos, boolean add) {
        class_3218 world = source.method_9225();
        // The manager reports whether the state actually changed, which decides between the info
        // reply with no staff log and the success path.
        boolean changed = add ? DontOpenManager.add(source.method_9211(), world, pos) : DontOpenManager.remove(source.method_9211(), world, pos);
        if (!changed) {
            CommandSupport.reply(source, add ? RpText.info("Ce bloc était déjà verrouillé : " + DontOpenManager.format(world, pos) + ".") : RpText.info("Ce bloc n'était pas verrouillé : " + DontOpenManager.format(world, pos) + "."));
            return 0;
        }
        CommandSupport.reply(source, add ? RpText.success("Bloc verrouillé : " + DontOpenManager.format(world, pos) + ".") : RpText.success("Bloc déverrouillé : " + DontOpenManager.format(world, pos) + "."));
        CommandSupport.staffLog(source, "dontopen " + (add ? "add " : "remove ") + DontOpenManager.format(world, pos));
        return 1;
    }

    private static int dontOpenSelection(class_2168 source, boolean add) {
        DungeonSelectionManager.Selection selection = CommandSupport.requireDungeonSelection(source);
        if (selection == null) return 0;
        class_2338 first = class_2338.method_49638(selection.first());
        class_2338 second = class_2338.method_49638(selection.second());
        // The cast applies to the first factor, so the remaining multiplications are done in long
        // and cannot overflow int; corners (0,0,0) and (9,4,9) give 10·5·10 = 500.
        long volume = (long) (Math.abs(first.method_10263() - second.method_10263()) + 1)
                * (Math.abs(first.method_10264() - second.method_10264()) + 1)
                * (Math.abs(first.method_10260() - second.method_10260()) + 1);
        if (volume > MAX_DONT_OPEN_SELECTION_VOLUME) {
            CommandSupport.reply(source, RpText.error("Sélection trop grande pour /dontopen : " + volume
                    + " blocs. Maximum autorisé : " + MAX_DONT_OPEN_SELECTION_VOLUME + "."));
            return 0;
        }
        DontOpenManager.SelectionUpdate update = add
                ? DontOpenManager.addSelection(source.method_9211(), source.method_9225(), first, second)
                : DontOpenManager.removeSelection(source.method_9211(), source.method_9225(), first, second);
        // Candidates are only checked when adding; a removal with nothing to remove falls through
        // to the next check instead.
        if (add && update.candidates() == 0) {
            CommandSupport.reply(source, RpText.info("Aucune porte ni aucun conteneur n'a été trouvé dans la sélection."));
            return 0;
        }
        // Only when all three counters are zero is the request treated as a no-op; a non-zero
        // ruleId alone is enough to report success.
        if (update.changed() == 0 && update.adopted() == 0 && update.ruleId() == 0) {
            CommandSupport.reply(source, RpText.info(add
                    ? "Toutes les portes et tous les conteneurs de cette sélection étaient déjà verrouillés."
                    : "Aucun verrouillage /dontopen n'était enregistré dans cette sélection."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(add
                ? "Règle #" + update.ruleId() + " enregistrée : " + update.changed()
                        + " nouveau(x) verrouillage(s), " + update.adopted() + " ancien(s) verrouillage(s) regroupé(s)."
                : update.changed() + " verrouillage(s) retiré(s) de la sélection."));
        CommandSupport.staffLog(source, "dontopen " + (add ? "selection add " : "selection remove ")
                + selection.text() + " changed=" + update.changed() + " adopted=" + update.adopted()
                + " rule=" + update.ruleId());
        // Success returns at least 1, even when the update only adopted older locks or recorded a
        // rule without new locks.
        return Math.max(1, update.changed());
    }

    private static int dontOpenList(class_2168 source, int requestedPage) {
        DontOpenManager.RuleSummary summary = DontOpenManager.ruleSummary(source.method_9211());
        CommandSupport.reply(source, RpText.header("Règles /dontopen"));
        if (summary.protectedBlocks() == 0) {
            CommandSupport.reply(source, RpText.info("Aucune règle ni aucun bloc verrouillé."));
            return 1;
        }
        CommandSupport.reply(source, RpText.info(summary.persistedRules() + " règle(s) administrable(s), "
                + summary.legacyBlocks() + " ancien(s) bloc(s) non groupé(s), "
                + summary.protectedBlocks() + " bloc(s) protégé(s) au total."));
        int pageSize = 8;
        // Ceiling division with eight rules per page; 17 rules give (17 + 7) / 8 = 3 pages, and
        // Math.max keeps one page when the rule list is empty.
        int pages = Math.max(1, (summary.rules().size() + pageSize - 1) / pageSize);
        // A requested page past the end is clamped to the last page; page 3 of 17 rules then
        // covers indices 16 to 16, so subList never goes out of range.
        int page = Math.min(requestedPage, pages);
        int start = (page - 1) * pageSize;
        int end = Math.min(summary.rules().size(), start + pageSize);
        CommandSupport.reply(source, RpText.info("Page " + page + "/" + pages + "."));
        for (DontOpenManager.ProtectionRuleView rule : summary.rules().subList(start, end)) {
            // Legacy entries have no rule id, so they are shown as a warning instead of with
            // "#id", and dontOpenRemoveById cannot reach them.
            if (rule.legacy()) {
                CommandSupport.reply(source, RpText.warning("HÉRITAGE " + rule.format()
                        + " — limites de sélection historiques inconnues ; re-sélectionnez la zone pour la regrouper."));
            } else {
                CommandSupport.reply(source, RpText.info("#" + rule.id() + " " + rule.type() + " | " + rule.format()));
            }
        }
        CommandSupport.reply(source, RpText.info("Pages : /dontopen list <page> | détail brut : /dontopen list blocs <page>"));
        CommandSupport.reply(source, RpText.info("Suppression d'une règle : /dontopen remove <id>"));
        // The result is the number of persisted rules, raised to 1 so a listing made only of
        // legacy blocks still counts as success.
        return Math.max(1, summary.persistedRules());
    }

    private static int dontOpenBlockList(class_2168 source, int requestedPage) {
        List<DontOpenManager.ProtectedPoint> points = DontOpenManager.list(source.method_9211());
        CommandSupport.reply(source, RpText.header("Blocs /dontopen — diagnostic"));
        if (points.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucun bloc verrouillé."));
            return 1;
        }
        int pageSize = 12;
        // Same ceiling paging as dontOpenList but with twelve points per page; 25 points give 3
        // pages, the last holding a single entry.
        int pages = Math.max(1, (points.size() + pageSize - 1) / pageSize);
        int page = Math.min(requestedPage, pages);
        int start = (page - 1) * pageSize;
        int end = Math.min(points.size(), start + pageSize);
        CommandSupport.reply(source, RpText.info("Page " + page + "/" + pages + " — "
                + points.size() + " bloc(s) au total."));
        for (int index = start; index < end; index++) {
            // Numbering is 1-based and continues across pages, so page 2 starts at entry 13.
            CommandSupport.reply(source, RpText.info((index + 1) + ". " + points.get(index).format()));
        }
        // Unlike the rule listing, the result is the total point count, not a page count.
        return points.size();
    }

    private static int dontOpenRemoveById(class_2168 source, int id) {
        // removeRule yields null when no persisted rule carries this id, which is the only failure
        // this handler reports.
        DontOpenManager.ProtectionRuleView removed = DontOpenManager.removeRule(source.method_9211(), id);
        if (removed == null) {
            CommandSupport.reply(source, RpText.error("Aucune règle /dontopen ne porte l'ID #" + id
                    + ". Les blocs HÉRITAGE se retirent avec /dontopen remove here|selection."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Règle #" + id + " supprimée : " + removed.format() + "."));
        CommandSupport.staffLog(source, "dontopen remove #" + id + " " + removed.format());
        return 1;
    }

    private static class_2338 targetedBlock(class_3222 player) {
        // The hit is computed from the player with a reach of 6.0.
        class_239 hit = player.method_5745(6.0D, 1.0F, false);
        // Only a class_3965 hit whose type equals field_1332 selects the hit block; anything else
        // falls back to the player's own position from method_24515, so "here" always resolves to
        // some position.
        if (hit instanceof class_3965 blockHit && hit.method_17783() == class_239.class_240.field_1332) {
            return blockHit.method_17777();
        }
        return player.method_24515();
    }
}
