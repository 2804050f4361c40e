/*
 * Registers the /skinrp command tree with Brigadier and routes each branch to one of four actions
 * (toggle, status, modify or reset). Each action applies to a named player, to the caller, or to
 * the player the caller is looking at. Feature flags from SkinRpFeature decide at registration
 * whether the tree exists at all and whether the creator-related branches are added. The actions
 * persist through SkinRpManager, push changed state out with SkinRpPackets, write audit entries
 * via StaffAuditLogger and answer in French, returning 1 on success and 0 on failure as the
 * Brigadier result.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.SkinRpManager;
import fr.renrenix.rp.network.SkinRpPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.skin.SkinRpState;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_1675;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

public final class SkinRpCommands {
    /**
     * Maximum reach along the look direction for the target subcommands; findTarget also squares
     * the range it ends up with to get the entity distance limit.
     */
    private static final double TARGET_RANGE = 8.0;

    private SkinRpCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // When both features are off, registration is skipped entirely, so /skinrp does not exist
        // at all rather than failing at run time; the flags are read only here, at registration.
        if (!SkinRpFeature.isRuntimeApplicationEnabled() && !SkinRpFeature.isCreatorGuiEnabled()) {
            return;
        }
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("skinrp");
        root.then(toggleBranch("on", true));
        root.then(toggleBranch("off", false));
        root.then(statusBranch());
        // The administrator check on the target subtree covers all of its children, so the child
        // literals need no check of their own; on, off and status are added here, and the creator
        // actions are added below.
        LiteralArgumentBuilder<class_2168> target = class_2170.<class_2168>method_9247("target")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9247("on").executes(context ->
                        toggleTarget(context.getSource(), true)))
                .then(class_2170.method_9247("off").executes(context ->
                        toggleTarget(context.getSource(), false)))
                .then(class_2170.method_9247("status").executes(context ->
                        statusTarget(context.getSource())));
        // 'modifier' and 'edit' are aliases built from the same helper, and both target variants
        // call modifyTarget; reset belongs to this group because reset also reopens the creator.
        if (SkinRpFeature.isCreatorGuiEnabled()) {
            root.then(modifyBranch("modifier"));
            root.then(modifyBranch("edit"));
            root.then(resetBranch());
            target.then(class_2170.method_9247("modifier").executes(context ->
                    modifyTarget(context.getSource())));
            target.then(class_2170.method_9247("edit").executes(context ->
                    modifyTarget(context.getSource())));
            target.then(class_2170.method_9247("reset").executes(context ->
                    resetTarget(context.getSource())));
        }
        // This must come after the creator children are added: Brigadier builds a child node at
        // the moment it is passed to then, so anything added to target afterwards would not reach
        // the registered tree.
        root.then(target);
        dispatcher.register(root);
    }

    /**
     * Builds on or off with an optional 'joueur' argument; without it the action applies to the
     * caller, whose lookup as a player is the step that can throw CommandSyntaxException.
     */
    private static LiteralArgumentBuilder<class_2168> toggleBranch(String name, boolean enabled) {
        return class_2170.<class_2168>method_9247(name)
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> toggle(context.getSource(),
                        context.getSource().method_9207(), enabled))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> toggle(context.getSource(),
                                class_2186.method_9315(context, "joueur"), enabled)));
    }

    /**
     * Same shape as toggleBranch, for administrators only: with no argument it reports on the
     * caller, and with 'joueur' it reports on the named player.
     */
    private static LiteralArgumentBuilder<class_2168> statusBranch() {
        return class_2170.<class_2168>method_9247("status")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> status(context.getSource(),
                        context.getSource().method_9207()))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> status(context.getSource(),
                                class_2186.method_9315(context, "joueur"))));
    }

    /**
     * Unlike the other branches, the bare literal is open to any player source, so players can
     * edit their own appearance. The 'joueur' child adds an administrator check, so opening the
     * creator for someone else stays with staff.
     */
    private static LiteralArgumentBuilder<class_2168> modifyBranch(String name) {
        return class_2170.<class_2168>method_9247(name)
                .requires(source -> source.method_9228() instanceof class_3222
                        || RenrenixPermissions.isAdministrator(source))
                .executes(context -> modify(context.getSource(),
                        context.getSource().method_9207()))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .requires(RenrenixPermissions::isAdministrator)
                        .executes(context -> modify(context.getSource(),
                                class_2186.method_9315(context, "joueur"))));
    }

    /**
     * Reset requires an administrator both for the caller's own profile and for a named player.
     */
    private static LiteralArgumentBuilder<class_2168> resetBranch() {
        return class_2170.<class_2168>method_9247("reset")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> reset(context.getSource(),
                        context.getSource().method_9207()))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> reset(context.getSource(),
                                class_2186.method_9315(context, "joueur"))));
    }

    /**
     * The four target methods share one pattern: find the player in the caller's view with
     * findTarget, send an error and return 0 when there is none, and otherwise delegate to the
     * same action the named-player branches use.
     */
    private static int toggleTarget(class_2168 source, boolean enabled) throws CommandSyntaxException {
        class_3222 target = findTarget(source.method_9207());
        if (target == null) {
            source.method_9213(RpText.error("Aucun joueur valide n'est actuellement cible."));
            return 0;
        }
        return toggle(source, target, enabled);
    }

    private static int statusTarget(class_2168 source) throws CommandSyntaxException {
        class_3222 target = findTarget(source.method_9207());
        if (target == null) {
            source.method_9213(RpText.error("Aucun joueur valide n'est actuellement cible."));
            return 0;
        }
        return status(source, target);
    }

    private static int modifyTarget(class_2168 source) throws CommandSyntaxException {
        class_3222 target = findTarget(source.method_9207());
        if (target == null) {
            source.method_9213(RpText.error("Aucun joueur valide n'est actuellement cible."));
            return 0;
        }
        return modify(source, target);
    }

    private static int resetTarget(class_2168 source) throws CommandSyntaxException {
        class_3222 target = findTarget(source.method_9207());
        if (target == null) {
            source.method_9213(RpText.error("Aucun joueur valide n'est actuellement cible."));
            return 0;
        }
        return reset(source, target);
    }

    /**
     * Reads the UpdateResult from SkinRpManager. FAILED or INVALID abort with 0. SAVED also
     * broadcasts the player's state and writes an audit entry. Any other result skips both of
     * those and still reports success.
     */
    private static int toggle(class_2168 source, class_3222 target, boolean enabled) {
        SkinRpManager.UpdateResult result = SkinRpManager.setEnabled(source.method_9211(), target.method_5667(), enabled);
        if (result == SkinRpManager.UpdateResult.FAILED
                || result == SkinRpManager.UpdateResult.INVALID) {
            source.method_9213(RpText.error("Impossible de sauvegarder le statut Skin RP."));
            return 0;
        }
        if (result == SkinRpManager.UpdateResult.SAVED) {
            SkinRpPackets.broadcastOne(source.method_9211(), target.method_5667());
            StaffAuditLogger.log(source.method_9211(), "personnage", source.method_9214(),
                    "skinrp " + (enabled ? "on" : "off") + " target=" + target.method_7334().getName()
                            + " uuid=" + target.method_5845());
        }
        // This identity check chooses the wording: acting on oneself gives a personal message,
        // while staff feedback about someone else is sent with the flag set to true and the target
        // also gets a notice.
        boolean self = source.method_9228() == target;
        String action = enabled ? "reactive" : "desactive";
        if (self) {
            source.method_9226(() -> RpText.success("Ton skin Renrenix a ete " + action + "."), false);
        } else {
            source.method_9226(() -> RpText.success("Skin Renrenix " + action + " pour "
                    + target.method_7334().getName() + "."), true);
            target.method_7353(RpText.info("Ton skin Renrenix a ete " + action + " par le staff."), false);
        }
        return 1;
    }

    /**
     * Read-only: builds one line from the stored state (enabled flag, whether an appearance is
     * saved, and the revision value), for example "actif, apparence enregistree, revision 3", and
     * always returns 1.
     */
    private static int status(class_2168 source, class_3222 target) {
        SkinRpState state = SkinRpManager.get(source.method_9211(), target.method_5667());
        String status = state.enabled() ? "actif" : "desactive";
        String appearance = state.hasAppearance()
                ? "apparence enregistree"
                : "aucune apparence enregistree";
        source.method_9226(() -> RpText.info("Skin RP de " + target.method_7334().getName()
                + " : " + status + ", " + appearance + ", revision "
                + state.revision() + "."), false);
        return 1;
    }

    /**
     * Opening the creator is the only effect and nothing is persisted here; the audit entry is
     * written only after openCreator succeeds, so a failure returns 0 without logging.
     */
    private static int modify(class_2168 source, class_3222 target) {
        if (!SkinRpPackets.openCreator(target)) {
            source.method_9213(RpText.error("Le createur Skin RP est indisponible pour ce joueur."));
            return 0;
        }
        StaffAuditLogger.log(source.method_9211(), "personnage", source.method_9214(),
                "skinrp modifier target=" + target.method_7334().getName()
                        + " uuid=" + target.method_5845());
        source.method_9226(() -> RpText.success("Createur Skin RP ouvert pour "
                + target.method_7334().getName() + "."), false);
        if (source.method_9228() != target) {
            target.method_7353(RpText.info("Le staff a ouvert la modification de ton apparence Skin RP."), false);
        }
        return 1;
    }

    /**
     * canOpenCreator is checked before anything changes, so a player who cannot receive the
     * creator keeps their profile; only after a successful reset is the change audited and
     * broadcast, and then the creator is opened.
     */
    private static int reset(class_2168 source, class_3222 target) {
        if (!SkinRpPackets.canOpenCreator(target)) {
            source.method_9213(RpText.error("Le createur Skin RP est indisponible pour ce joueur."));
            return 0;
        }
        SkinRpManager.UpdateResult result = SkinRpManager.resetAppearance(source.method_9211(), target.method_5667());
        if (result == SkinRpManager.UpdateResult.FAILED
                || result == SkinRpManager.UpdateResult.INVALID) {
            source.method_9213(RpText.error("Le profil Skin RP n'a pas ete reinitialise."));
            return 0;
        }
        StaffAuditLogger.log(source.method_9211(), "personnage", source.method_9214(),
                "skinrp reset target=" + target.method_7334().getName()
                        + " uuid=" + target.method_5845());
        SkinRpPackets.broadcastOne(source.method_9211(), target.method_5667());
        // If opening fails at this point, the profile stays reset, the audit and broadcast have
        // already happened, and the command still returns 0 with a message that the creator will
        // be forced at the next login.
        if (!SkinRpPackets.openCreator(target)) {
            source.method_9213(RpText.error("Profil reinitialise; le createur sera force a la prochaine connexion."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Profil Skin RP reinitialise pour "
                + target.method_7334().getName() + "."), true);
        if (source.method_9228() != target) {
            target.method_7353(RpText.info("Ton apparence Skin RP a ete reinitialisee par le staff."), false);
        }
        return 1;
    }

    // Player the viewer is looking at, within range and not hidden behind a block.
    static class_3222 findTarget(class_3222 viewer) {
        // The first trace runs from start for TARGET_RANGE along the look direction, only to find
        // out how far the line of sight reaches before something blocks it.
        class_243 start = viewer.method_5836(1.0F);
        class_243 direction = viewer.method_5828(1.0F).method_1029();
        class_243 requestedEnd = start.method_1019(direction.method_1021(TARGET_RANGE));
        class_239 obstruction = viewer.method_37908().method_17742(new class_3959(
                start, requestedEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                viewer));
        // When the trace reports the checked hit type, the range shrinks to the hit distance minus
        // 0.05, floored at 0, so the entity search stops just short of the obstruction; for
        // example, an obstruction 3.0 away gives 2.95. Otherwise the full 8.0 is kept.
        double visibleRange = obstruction.method_17783() == class_239.class_240.field_1332
                ? Math.max(0.0, start.method_1022(obstruction.method_17784()) - 0.05)
                : TARGET_RANGE;
        // A range of 0.2 or less, meaning an obstruction within 0.25, leaves no room to see
        // anyone, so there is no target.
        if (visibleRange <= 0.2) {
            return null;
        }
        class_243 end = start.method_1019(direction.method_1021(visibleRange));
        // The search box is the viewer's own box stretched along the look vector by visibleRange
        // and grown by 1.0 on each side, so candidates near the edges of the ray are included.
        class_238 search = viewer.method_5829()
                .method_18804(direction.method_1021(visibleRange))
                .method_1014(1.0);
        // The entity trace takes the squared range as its limit (8.0 becomes 64.0) and excludes
        // the viewer itself and any entity failing one of the other three checks in the predicate.
        class_3966 hit = class_1675.method_18075(
                viewer,
                start,
                end,
                search,
                entity -> entity != viewer
                        && entity.method_5805()
                        && !entity.method_7325()
                        && entity.method_5863(),
                visibleRange * visibleRange);
        // Only a hit whose entity is a class_3222 counts; any other entity yields null, the same
        // as no hit.
        return hit != null && hit.method_17782() instanceof class_3222 player ? player : null;
    }
}
