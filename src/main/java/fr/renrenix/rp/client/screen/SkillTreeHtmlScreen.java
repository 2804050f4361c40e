/*
 * Shows a job's skill tree in an HTML document and sends unlock, equip and unequip requests for
 * its skills. The data comes from a SkillTreeSnapshot.State passed to the constructor and replaced
 * by applySkillTreeSnapshot. Each @UIAction handler changes a few local fields: filter, page,
 * selection, the detail view and the dialog flags. It then calls refresh or syncInteraction.
 * refresh pushes strings into bindings and toggles element classes, hidden and disabled states.
 * syncInteraction picks the one overlay to show from modalName and enables only the controls that
 * belong to it. Mutations go through a confirmation or slot dialog before sendAction writes a
 * packet. While mutation.locked() reports true, handlers return early and controls are disabled.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.RenrenixKeybinds;
import fr.renrenix.rp.client.ui.JobRasterIcons;
import fr.renrenix.rp.client.ui.SkillIconPainter;
import fr.renrenix.rp.client.ui.SkillRasterIcons;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.jobs.JobSkillEquipmentPolicy;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.SkillTreeGraphCodec;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Snapshot updates reach the open screen through the SkillTreeSnapshotReceiver callback
 * applySkillTreeSnapshot. All view state lives in the instance fields below and is reapplied to
 * the document whenever it is rebuilt.
 */
public final class SkillTreeHtmlScreen extends WebRuntimeHtmlScreen implements SkillTreeSnapshotReceiver {
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/skill_tree/skill_tree.html");
    /**
     * Number of card slots in the document. Binding keys skill.card.0 to skill.card.13 and element
     * ids skill-card-0 to skill-card-13 must exist. For example, 30 filtered skills fill 3 pages
     * of 14, 14 and 2 cards.
     */
    private static final int SKILLS_PER_PAGE = 14;
    /**
     * Active slots are numbered 1 to 4, not 0 to 3. The value 0 passed to sendAction means the
     * equip request names no slot.
     */
    private static final int ACTIVE_SLOT_COUNT = 4;
    /**
     * Aptitude indices run from 0 to 8. aptitudeValue and aptitudeKey map each index to one
     * aptitude field and one translation key.
     */
    private static final int APTITUDE_COUNT = 9;

    /**
     * Never null, because the constructor and applySkillTreeSnapshot both pass through
     * requireState. A snapshot replaces the whole object rather than patching it.
     */
    private SkillTreeSnapshot.State state;
    /**
     * One of "all", "techniques", "passives" or "specials". matchesFilter treats any other value
     * like "all".
     */
    private String filter = "all";
    /**
     * Zero-based page index. refresh clamps it into range before use.
     */
    private int page;
    /**
     * An empty string means no skill is selected. ensureSelection refills it whenever the filtered
     * list is not empty.
     */
    private String selectedSkillId = "";
    private final SkillTreeMutationState mutation = new SkillTreeMutationState();
    /**
     * Created in onDocumentReady for the current document. It is null before the first document
     * and after method_25432, so every use is null-checked.
     */
    private RenrenixScreenSupport screenAssistant;
    /**
     * Only changes the layout when the authored width is 700 or less. There the catalogue and the
     * detail panel replace each other.
     */
    private boolean detailView;
    private boolean overviewDialogOpen;
    /**
     * Name of the modal last applied by syncInteraction. Comparing it with modalName() detects
     * when a dialog opens, closes or changes.
     */
    private String activeModal = "";
    /**
     * Keeps the six texts of the current confirmation dialog. onDocumentReady can then rebind them
     * after the document is rebuilt.
     */
    private final Map<String, String> confirmationCopy = new HashMap<>();

    /**
     * A non-blank value ("unlock" or "unequip") means the confirmation dialog is open. modalName
     * gives it the highest priority.
     */
    private String pendingAction = "";
    /**
     * Shared by the confirmation dialog and the slot dialog. Both clear it when they close or
     * send.
     */
    private String pendingSkillId = "";
    /**
     * Kept outside the bindings so it survives a document rebuild. syncInteraction also hides the
     * footer points whenever it is non-blank.
     */
    private String noticeMessage = "";
    /**
     * The slot dialog is open while this is true. It is the only dialog not tied to pendingAction
     * that still uses pendingSkillId.
     */
    private boolean slotDialogOpen;
    private boolean aptitudeDialogOpen;
    private boolean shamanDialogOpen;
    /**
     * Only meaningful in the strict compact layout. syncInteraction forces it back to false when
     * that layout no longer applies.
     */
    private boolean navigationDialogOpen;
    private boolean rolesDialogOpen;

    /**
     * The title key and document path are fixed. requireState throws IllegalArgumentException on a
     * null snapshot before any selection is computed.
     */
    public SkillTreeHtmlScreen(SkillTreeSnapshot.State state) {
        super(class_2561.method_43471("screen.renrenix_rp.skills.v31.title"), DOCUMENT);
        this.state = requireState(state);
        // Picks the first equipped skill, else the first unlocked one, else the first skill. An
        // empty skill list leaves the selection empty.
        selectInitialSkill();
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Defines every binding key with a starting value before the document exists. Later code
        // only calls set on these keys, so a key missing here would never be defined.
        defineSnapshotBindings(bindings);
        bindings.define("skill.profileTitle", profileTitle());
        bindings.define("skill.treeTitle", treeTitle());
        // Placeholder "1 of 1" until refresh computes the real page count.
        bindings.define("skill.page", tr("page", 1, 1));
        bindings.define("skill.notice", "");
        bindings.define("skill.detail.id", "");
        bindings.define("skill.detail.name", tr("detail.select"));
        bindings.define("skill.detail.kind", "");
        // Role labels and explanations are static per role, so they are defined once and never
        // updated.
        for (SkillRolePresentation.Role role : SkillRolePresentation.Role.values()) {
            bindings.define("skill.role." + role.key() + ".label", role.label());
            bindings.define("skill.role." + role.key() + ".explanation", role.explanation());
        }
        bindings.define("skill.detail.branch", "");
        bindings.define("skill.detail.status", "");
        bindings.define("skill.detail.description", "");
        bindings.define("skill.detail.currentEffect", "");
        bindings.define("skill.detail.nextEffect", "");
        bindings.define("skill.upgrade", "");
        bindings.define("skill.detail.mastery", "");
        bindings.define("skill.detail.points", "");
        bindings.define("skill.detail.cooldown", "");
        bindings.define("skill.detail.resource", "");
        bindings.define("skill.detail.prerequisites", "");
        bindings.define("skill.detail.lockReason", "");
        bindings.define("skill.detail.binding", "");
        bindings.define("skill.action", tr("action.unlock"));
        bindings.define("skill.confirm.title", tr("modal.confirm.title"));
        bindings.define("skill.confirm.message", tr("modal.confirm.message"));
        bindings.define("skill.confirm.cost", "");
        bindings.define("skill.confirm.balance", "");
        bindings.define("skill.confirm.requirements", "");
        bindings.define("skill.confirm.action", tr("action.confirm"));
        bindings.define("skill.slot.skill", "");

        // Defines 14 × 6 card keys, all empty. refresh fills the present cards and clearCard
        // empties the rest.
        for (int slot = 0; slot < SKILLS_PER_PAGE; slot++) {
            for (String field : new String[] { "id", "name", "branch", "kind", "status", "cost" }) {
                bindings.define(cardPath(slot, field), "");
            }
        }
        // Slot keys use the 1-based slot number. The shortcut badge starts as the unassigned badge
        // until refreshActiveSlots checks the key and the equipped skill.
        for (int slot = 1; slot <= ACTIVE_SLOT_COUNT; slot++) {
            bindings.define(slotPath(slot, "key"), RenrenixKeybinds.activeSkillKeyName(slot));
            bindings.define(slotPath(slot, "badge"), unassignedShortcutBadge());
            bindings.define(slotPath(slot, "name"), tr("slot.free"));
            bindings.define(slotPath(slot, "state"), tr("slot.available"));
            bindings.define(slotPath(slot, "replacement"), tr("slot.replacement.none"));
        }
        // Aptitude and shaman keys are defined from the current state. updateSnapshotBindings
        // later overwrites most of them with set.
        defineAptitudeBindings(bindings);
        defineShamanBindings(bindings);
    }

    @Override
    protected class_437 createFallbackScreen() {
        // Shown instead of this screen when the HTML runtime cannot serve it. The text is a fixed
        // literal, not a translation key.
        return new PilotRecoveryScreen(class_2561.method_43470("Compétences indisponibles"));
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected ScriptLimits scriptLimits() {
        return frameAlignedCallbackLimits();
    }

    /**
     * Runs each time a document becomes ready, possibly more than once for one screen. It rebuilds
     * all per-document helpers and replays the view state held in fields.
     */
    @Override
    protected void onDocumentReady(UiDocument document) {
        // Closes the assistant of the previous document first so that two instances never handle
        // keys or modals at the same time.
        if (screenAssistant != null) {
            screenAssistant.close();
        }
        screenAssistant = new RenrenixScreenSupport(
                this,
                document,
                this::revealFocusControl,
                this::blurDomElement,
                () -> activeDomElement().orElse(null)
        );
        // Forces the next syncInteraction to see any open dialog as a change, so the new assistant
        // opens it on the new document.
        activeModal = "";
        refreshJobEmblem();
        // Icons are installed per document because their elements belong to it. A missing element
        // is passed along as null.
        for (int index = 0; index < APTITUDE_COUNT; index++) {
            SkillRasterIcons.installAptitude(
                    document.elementById("skill-aptitude-icon-" + index).orElse(null),
                    index
            );
        }
        // Replays the notice and the confirmation texts kept in fields. refresh runs in between so
        // the cards and the overlays match the current state.
        showNotice(noticeMessage);
        refresh(false);
        // Restores the skill name in the slot dialog when a slot choice was pending; otherwise the
        // name is empty.
        bindings().set(
                "skill.slot.skill",
                skillById(pendingSkillId).map(SkillTreeSnapshot.SkillEntry::name).orElse("")
        );
        confirmationCopy.forEach((key, value) -> bindings().set("skill.confirm." + key, value));
        // With a dialog open, focus goes to that dialog's cancel or close control from
        // preferredModalControl; otherwise it goes to the close button.
        revealFocusControl(dialogOpen() ? preferredModalControl() : "skill-close");
    }

    /**
     * The four filter actions differ only in the filter string handed to applyFilter.
     */
    @UIAction("skill.filter.all")
    private void showAll() {
        applyFilter("all");
    }

    @UIAction("skill.filter.techniques")
    private void showTechniques() {
        applyFilter("techniques");
    }

    @UIAction("skill.filter.passives")
    private void showPassives() {
        applyFilter("passives");
    }

    @UIAction("skill.filter.specials")
    private void showSpecials() {
        applyFilter("specials");
    }

    @UIAction("skill.select")
    private void selectSkill(UiActionContext context) {
        // sourceInt returns -1 for a missing, non-numeric or out-of-range data-slot. The upper
        // limit is 14.
        int slot = sourceInt(context, "data-slot", SKILLS_PER_PAGE);
        List<SkillTreeSnapshot.SkillEntry> visible = pageSkills();
        // The last page can be partial. With 20 skills, page 1 shows 6 cards, so a click reporting
        // slot 9 is ignored.
        if (slot < 0 || slot >= visible.size() || mutation.locked() || dialogOpen()) {
            return;
        }
        selectedSkillId = visible.get(slot).id();
        detailView = true;
        refresh(false);
        // At width 700 or less the detail panel replaces the catalogue, so focus moves to it
        // rather than to the now hidden card.
        revealFocusControl(authoredWidth() <= 700.0 ? "skill-details" : "skill-card-" + slot);
    }

    /**
     * Clearing the selection lets ensureSelection pick the first card of the new page.
     * refresh(true) then focuses card 0.
     */
    @UIAction("skill.previous")
    private void previousPage() {
        if (page <= 0 || mutation.locked() || dialogOpen()) {
            return;
        }
        page--;
        selectedSkillId = "";
        refresh(true);
    }

    @UIAction("skill.next")
    private void nextPage() {
        // With 14 skills pageCount is 1, so page + 1 >= 1 blocks any move past page 0.
        if (page + 1 >= pageCount() || mutation.locked() || dialogOpen()) {
            return;
        }
        page++;
        selectedSkillId = "";
        refresh(true);
    }

    /**
     * Chooses one of four paths for the selected skill. Equipped skills get an unequip
     * confirmation. Locked skills get an unlock confirmation. Unlocked ACTIVE, BUFF or UTILITY
     * skills open the slot dialog. Any other unlocked skill is equipped at once with slot 0.
     */
    @UIAction("skill.primary")
    private void primaryAction() {
        SkillTreeSnapshot.SkillEntry skill = selectedSkill().orElse(null);
        if (skill == null || mutation.locked() || dialogOpen() || !actionEnabled(skill)) {
            return;
        }
        if (skill.equipped()) {
            requestConfirmation(
                    tr("modal.unequip.title", skill.name()),
                    tr("modal.unequip.message"),
                    tr("modal.unequip.no_refund"),
                    tr("modal.unequip.points_unchanged", state.points()),
                    tr("modal.unequip.check"),
                    tr("action.remove"),
                    "unequip",
                    skill.id()
            );
        } else if (!skill.unlocked()) {
            // When the skill has a graph entry, cost and texts come from the next rank rather than
            // from the skill's flat cost.
            SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation
                    .entry(state, skill)
                    .orElse(null);
            // The displayed balance is clamped at zero. With 3 points and a next cost of 5 the
            // dialog shows a balance of 0, not -2.
            int cost = rank == null ? skill.cost() : rank.nextCost();
            requestConfirmation(
                    tr("modal.unlock.title", skill.name()),
                    rank == null ? tr("modal.unlock.message") : SkillTreeMasteryPresentation.next(rank),
                    tr("modal.unlock.cost", cost),
                    tr("modal.unlock.balance", Math.max(0, state.points() - cost)),
                    rank == null
                            ? tr("modal.unlock.requirements")
                            : SkillTreeMasteryPresentation.requirements(rank),
                    tr("action.unlock"),
                    "unlock",
                    skill.id()
            );
        } else if (isSlottedActive(skill)) {
            // Opens the slot dialog by setting the flag only. pendingAction stays blank, so
            // modalName reports "slot" rather than "confirm".
            pendingSkillId = skill.id();
            bindings().set("skill.slot.skill", skill.name());
            slotDialogOpen = true;
            syncInteraction();
        } else {
            // Skills outside the slotted kinds are equipped without asking, with slot 0.
            sendAction("equip", skill.id(), 0);
        }
    }


    /**
     * Upgrades reuse the "unlock" packet action; only the dialog texts differ. A skill without a
     * graph entry, without a visible upgrade or without canUpgrade is refused.
     */
    @UIAction("skill.upgrade")
    private void upgradeSkill() {
        SkillTreeSnapshot.SkillEntry skill = selectedSkill().orElse(null);
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank == null
                || !SkillTreeMasteryPresentation.showUpgrade(rank)
                || !rank.canUpgrade()
                || mutation.locked()
                || dialogOpen()) {
            return;
        }
        // For a skill at rank 2 of 5, the message reads "Passer au rang 3 / 5 · " followed by the
        // next effect.
        requestConfirmation(
                "Améliorer " + skill.name(),
                "Passer au rang " + (rank.rank() + 1) + " / " + rank.maximumRank() + " · " + rank.nextEffect(),
                tr("modal.unlock.cost", rank.nextCost()),
                tr("modal.unlock.balance", Math.max(0, state.points() - rank.nextCost())),
                SkillTreeMasteryPresentation.requirements(rank),
                "Améliorer",
                "unlock",
                skill.id()
        );
    }

    @UIAction("skill.confirm.cancel")
    private void cancelConfirmation() {
        // Refused while locked, so a dialog cannot be dismissed while its request is still
        // pending.
        if (pendingAction.isBlank() || mutation.locked()) {
            return;
        }
        // Computed before pendingSkillId is cleared, because skillById needs it. The result
        // decides whether focus returns to the upgrade button or to the primary button.
        boolean improving = "unlock".equals(pendingAction) && SkillTreeMasteryPresentation
                .entry(state, skillById(pendingSkillId).orElse(null))
                .map(SkillTreeMasteryPresentation::showUpgrade)
                .orElse(false);
        pendingAction = "";
        pendingSkillId = "";
        refresh(false);
        revealFocusControl(improving ? "skill-upgrade-action" : "skill-primary-action");
    }

    @UIAction("skill.confirm.apply")
    private void applyConfirmation() {
        // Both fields must be set; a blank skill id would be refused by sendAction anyway.
        if (pendingAction.isBlank() || pendingSkillId.isBlank() || mutation.locked()) {
            return;
        }
        // The pending values are copied and cleared before syncInteraction, so the overlay is
        // already closed when the packet goes out. If sendAction returns early the dialog stays
        // closed.
        String action = pendingAction;
        String skillId = pendingSkillId;
        pendingAction = "";
        pendingSkillId = "";
        syncInteraction();
        sendAction(action, skillId, 0);
    }

    @UIAction("skill.slot.select")
    private void chooseSlot(UiActionContext context) {
        // The limit of 5 lets sourceInt accept 0 to 4. The check below then rejects 0, leaving the
        // active slots 1 to 4.
        int slot = sourceInt(context, "data-active-slot", ACTIVE_SLOT_COUNT + 1);
        if (!slotDialogOpen || slot < 1 || slot > ACTIVE_SLOT_COUNT
                || pendingSkillId.isBlank() || mutation.locked()) {
            return;
        }
        // Clears the dialog state before sending, as applyConfirmation does, so the slot overlay
        // closes even if the send is refused.
        String skillId = pendingSkillId;
        pendingSkillId = "";
        slotDialogOpen = false;
        syncInteraction();
        sendAction("equip", skillId, slot);
    }

    @UIAction("skill.slot.cancel")
    private void cancelSlot() {
        // Only acts while the slot dialog is open. The refusal during a lock keeps the dialog
        // visible until the request resolves.
        if (!slotDialogOpen || mutation.locked()) {
            return;
        }
        pendingSkillId = "";
        slotDialogOpen = false;
        refresh(false);
        revealFocusControl("skill-primary-action");
    }

    @UIAction("skill.aptitudes.open")
    private void openAptitudes() {
        // A dialog may open when none is open or when only the navigation dialog is open. The
        // navigation dialog is closed so that the new one takes its place.
        if (dialogOpen() && !navigationDialogOpen) {
            return;
        }
        navigationDialogOpen = false;
        aptitudeDialogOpen = true;
        syncInteraction();
    }

    @UIAction("skill.aptitudes.close")
    private void closeAptitudes() {
        // Focus goes back to the opening button, or to the navigation button in the strict compact
        // layout, where the opening buttons sit inside the navigation dialog.
        if (!aptitudeDialogOpen) {
            return;
        }
        aptitudeDialogOpen = false;
        refresh(false);
        revealFocusControl(navigationReturnControl("skill-open-aptitudes"));
    }

    @UIAction("skill.shaman.open")
    private void openShamanGuide() {
        // Also refused when the snapshot reports the shaman guide as unavailable. refresh hides
        // its button in the same case.
        if ((dialogOpen() && !navigationDialogOpen) || !state.shamanGuide().available()) {
            return;
        }
        navigationDialogOpen = false;
        shamanDialogOpen = true;
        syncInteraction();
    }

    @UIAction("skill.shaman.close")
    private void closeShamanGuide() {
        if (!shamanDialogOpen) {
            return;
        }
        shamanDialogOpen = false;
        refresh(false);
        revealFocusControl(navigationReturnControl("skill-open-shaman"));
    }

    @UIAction("skill.overview.open")
    private void openOverview() {
        if (dialogOpen() && !navigationDialogOpen) {
            return;
        }
        navigationDialogOpen = false;
        overviewDialogOpen = true;
        syncInteraction();
    }

    @UIAction("skill.overview.close")
    private void closeOverview() {
        if (!overviewDialogOpen) {
            return;
        }
        overviewDialogOpen = false;
        refresh(false);
        revealFocusControl(navigationReturnControl("skill-open-overview"));
    }

    @UIAction("skill.roles.open")
    private void openRoles() {
        if (dialogOpen() && !navigationDialogOpen) {
            return;
        }
        navigationDialogOpen = false;
        rolesDialogOpen = true;
        syncInteraction();
    }

    @UIAction("skill.roles.close")
    private void closeRoles() {
        if (!rolesDialogOpen) {
            return;
        }
        rolesDialogOpen = false;
        refresh(false);
        revealFocusControl(navigationReturnControl("skill-open-roles"));
    }

    @UIAction("skill.navigation.open")
    private void openNavigation() {
        // The navigation dialog exists only in the strict compact layout; in any other layout the
        // action does nothing.
        if (dialogOpen() || !strictCompact()) {
            return;
        }
        navigationDialogOpen = true;
        syncInteraction();
    }

    @UIAction("skill.navigation.close")
    private void closeNavigation() {
        if (!navigationDialogOpen) {
            return;
        }
        navigationDialogOpen = false;
        refresh(false);
        revealFocusControl("skill-open-navigation");
    }

    private boolean strictCompact() {
        // The choice depends only on the authored height. syncInteraction and the focus remapping
        // all go through this call.
        return SkillTreeCompactLayout.required(authoredHeight());
    }

    /**
     * En mise en page compacte, le focus revient au bouton de navigation
     * plutôt qu'au contrôle d'origine.
     */
    private String navigationReturnControl(String original) {
        return strictCompact() ? "skill-open-navigation" : original;
    }

    /**
     * Leaves the detail view without clearing the selection, so opening the detail again shows the
     * same skill.
     */
    @UIAction("skill.detail.back")
    private void backToCatalogue() {
        if (dialogOpen()) {
            return;
        }
        detailView = false;
        refresh(false);
        revealFocusControl(navigationReturnControl("skill-filter-all"));
    }

    @UIAction("skill.detail.open")
    private void openDetail() {
        if (dialogOpen()) {
            return;
        }
        detailView = true;
        refresh(false);
        revealFocusControl("skill-details");
    }

    @UIAction("skill.close")
    private void closeTree() {
        // Closing the screen is refused while any dialog is open. Escape goes through method_25419
        // instead, which closes the dialog first.
        if (dialogOpen()) {
            return;
        }
        closeWithoutSound();
    }

    @Override
    public void applySkillTreeSnapshot(SkillTreeSnapshot.State updatedState) {
        // Drops any pending confirmation or slot choice, since the new snapshot may have changed
        // that skill. The aptitude, shaman, overview, roles and navigation dialogs stay open.
        state = requireState(updatedState);
        // Tells the mutation state that the server answered. The screen relies on this call to
        // leave the pending state.
        mutation.acceptSnapshot();
        pendingAction = "";
        pendingSkillId = "";
        slotDialogOpen = false;
        updateSnapshotBindings();
        refreshJobEmblem();
        showNotice(tr("notice.updated"));
        refresh(false);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Checked on each call with the current nanoTime. When markUncertain reports true, a
        // warning notice is shown and refresh reapplies the pending state.
        if (mutation.markUncertain(System.nanoTime())) {
            showNotice("Réponse non reçue · action verrouillée");
            refresh(false);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is handled before the screen assistant, so it always goes through method_25419
        // and closes one layer at a time.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Other keys go to the assistant first. The superclass only sees keys that the assistant
        // did not consume.
        if (screenAssistant != null && screenAssistant.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Closes exactly one layer per call: confirmation, slot, aptitudes, shaman, overview,
        // roles, then navigation, the same order as modalName. After that comes the compact detail
        // view, and only then the screen itself.
        if (!pendingAction.isBlank()) {
            cancelConfirmation();
        } else if (slotDialogOpen) {
            cancelSlot();
        } else if (aptitudeDialogOpen) {
            closeAptitudes();
        } else if (shamanDialogOpen) {
            closeShamanGuide();
        } else if (overviewDialogOpen) {
            closeOverview();
        } else if (rolesDialogOpen) {
            closeRoles();
        } else if (navigationDialogOpen) {
            closeNavigation();
        } else if (authoredWidth() <= 700.0 && detailView) {
            backToCatalogue();
        } else {
            closeWithoutSound();
        }
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // The focused id is read before the superclass call, while it still reflects the layout
        // before the resize.
        String id = activeDomElement().map(UiElement::id).orElse("skill-close");
        super.method_25410(client, width, height);
        syncInteraction();
        // When a compact detail view hides the catalogue, a focused card is replaced by the
        // details panel.
        if (!dialogOpen() && authoredWidth() <= 700.0 && detailView
                && id.startsWith("skill-card-")) {
            id = "skill-details";
        }
        // In the strict compact layout the filter and "open" buttons sit behind the navigation
        // dialog, so focus moves to its button.
        if (!dialogOpen() && strictCompact()
                && (id.startsWith("skill-filter-") || id.startsWith("skill-open-"))) {
            id = "skill-open-navigation";
        }
        // When the layout is no longer compact, the navigation controls are hidden, so focus falls
        // back to the close button.
        if (!strictCompact() && id.contains("navigation")) {
            id = "skill-close";
        }
        revealFocusControl(id);
    }

    @Override
    public void method_25432() {
        // The assistant is released before the superclass teardown and nulled, so later callbacks
        // skip it.
        if (screenAssistant != null) {
            screenAssistant.close();
            screenAssistant = null;
        }
        super.method_25432();
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        // When the assistant exists it draws the tooltips instead of the superclass, not in
        // addition to it.
        if (screenAssistant != null) {
            screenAssistant.renderTooltips(context, mouseX, mouseY);
        } else {
            super.renderTooltips(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Defines the summary keys taken from the snapshot. updateSnapshotBindings sets the same keys,
     * so a key added here must be added there too.
     */
    private void defineSnapshotBindings(BindingContext bindings) {
        bindings.define("skill.job", state.jobName());
        bindings.define("skill.jobId", state.jobId());
        bindings.define("skill.mastery", masteryLabel());
        bindings.define("skill.masteryValue", masteryValue());
        bindings.define("skill.masteryProgress", masteryProgress());
        bindings.define("skill.experience", experienceLabel());
        bindings.define("skill.experienceProgress", experienceProgress());
        bindings.define("skill.points", pointsLabel());
        bindings.define("skill.pointsValue", Integer.toString(state.points()));
        bindings.define("skill.resourceName", resourceHeading());
        bindings.define("skill.resource", resourceLabel());
        bindings.define("skill.resourceProgress", resourceProgress());
        bindings.define("skill.acquired", acquiredLabel());
        bindings.define("skill.acquiredValue", acquiredValue());
        bindings.define("skill.equipped", equippedLabel());
        bindings.define("skill.equippedValue", equippedValue());
    }

    private void defineAptitudeBindings(BindingContext bindings) {
        // Aptitude names depend only on the index and are defined once. The value, effect, current
        // and progression keys change with each snapshot.
        bindings.define("skill.aptitudes.context", aptitudeContext());
        bindings.define("skill.aptitudes.help", tr("aptitudes.help"));
        bindings.define("skill.aptitudes.pointsHelp", tr("aptitudes.points_help"));
        for (int index = 0; index < APTITUDE_COUNT; index++) {
            bindings.define(aptitudePath(index, "name"), aptitudeName(index));
            bindings.define(
                    aptitudePath(index, "value"),
                    tr("aptitude.value", aptitudeValue(index))
            );
            bindings.define(aptitudePath(index, "effect"), aptitudeEffect(index));
            bindings.define(aptitudePath(index, "current"), aptitudeCurrent(index));
            bindings.define(aptitudePath(index, "progression"), aptitudeProgression(index));
        }
    }

    private void defineShamanBindings(BindingContext bindings) {
        SkillTreeSnapshot.ShamanGuideState guide = state.shamanGuide();
        bindings.define("skill.shaman.focus", guide.selectedFocus());
        // Shown as "count / limit", for example "1 / 3".
        bindings.define("skill.shaman.active", guide.activeCount() + " / " + guide.activeLimit());
        bindings.define(
                "skill.shaman.cost",
                tr("shaman.cost", guide.summonCost(), state.resourceName())
        );
        bindings.define(
                "skill.shaman.second",
                tr("shaman.mastery", guide.secondSpiritMastery())
        );
        bindings.define(
                "skill.shaman.third",
                tr("shaman.mastery", guide.thirdSpiritMastery())
        );
        // Each cooldown shows the remaining seconds while positive, otherwise the full cooldown as
        // a ready text.
        bindings.define(
                "skill.shaman.switchCooldown",
                cooldownLabel(
                        guide.switchRemainingSeconds(),
                        guide.switchCooldownSeconds()
                )
        );
        bindings.define(
                "skill.shaman.deathCooldown",
                cooldownLabel(
                        guide.deathRemainingSeconds(),
                        guide.deathCooldownSeconds()
                )
        );
        bindings.define("skill.shaman.form", formLabel(guide.form()));
        bindings.define("skill.shaman.developed", tr("shaman.form_help"));
        bindings.define("skill.shaman.great", tr("shaman.forms"));
        bindings.define(
                "skill.shaman.focusRule",
                guide.focusRequired()
                        ? tr("shaman.focus.required")
                        : tr("shaman.focus.optional")
        );
    }

    /**
     * Mirrors the define calls of configureBindings with set for every value derived from state.
     * Aptitude names and role texts are left out because they do not depend on the snapshot.
     */
    private void updateSnapshotBindings() {
        bindings().set("skill.job", state.jobName());
        bindings().set("skill.jobId", state.jobId());
        bindings().set("skill.profileTitle", profileTitle());
        bindings().set("skill.treeTitle", treeTitle());
        bindings().set("skill.mastery", masteryLabel());
        bindings().set("skill.masteryValue", masteryValue());
        bindings().set("skill.masteryProgress", masteryProgress());
        bindings().set("skill.experience", experienceLabel());
        bindings().set("skill.experienceProgress", experienceProgress());
        bindings().set("skill.points", pointsLabel());
        bindings().set("skill.pointsValue", Integer.toString(state.points()));
        bindings().set("skill.resourceName", resourceHeading());
        bindings().set("skill.resource", resourceLabel());
        bindings().set("skill.resourceProgress", resourceProgress());
        bindings().set("skill.acquired", acquiredLabel());
        bindings().set("skill.acquiredValue", acquiredValue());
        bindings().set("skill.equipped", equippedLabel());
        bindings().set("skill.equippedValue", equippedValue());
        bindings().set("skill.aptitudes.context", aptitudeContext());
        for (int index = 0; index < APTITUDE_COUNT; index++) {
            bindings().set(
                    aptitudePath(index, "value"),
                    tr("aptitude.value", aptitudeValue(index))
            );
            bindings().set(aptitudePath(index, "effect"), aptitudeEffect(index));
            bindings().set(aptitudePath(index, "current"), aptitudeCurrent(index));
            bindings().set(aptitudePath(index, "progression"), aptitudeProgression(index));
        }
        SkillTreeSnapshot.ShamanGuideState guide = state.shamanGuide();
        bindings().set("skill.shaman.focus", guide.selectedFocus());
        bindings().set("skill.shaman.active", guide.activeCount() + " / " + guide.activeLimit());
        bindings().set(
                "skill.shaman.cost",
                tr("shaman.cost", guide.summonCost(), state.resourceName())
        );
        bindings().set(
                "skill.shaman.second",
                tr("shaman.mastery", guide.secondSpiritMastery())
        );
        bindings().set(
                "skill.shaman.third",
                tr("shaman.mastery", guide.thirdSpiritMastery())
        );
        bindings().set(
                "skill.shaman.switchCooldown",
                cooldownLabel(
                        guide.switchRemainingSeconds(),
                        guide.switchCooldownSeconds()
                )
        );
        bindings().set(
                "skill.shaman.deathCooldown",
                cooldownLabel(
                        guide.deathRemainingSeconds(),
                        guide.deathCooldownSeconds()
                )
        );
        bindings().set("skill.shaman.form", formLabel(guide.form()));
        bindings().set("skill.shaman.developed", tr("shaman.form_help"));
        bindings().set("skill.shaman.great", tr("shaman.forms"));
        bindings().set(
                "skill.shaman.focusRule",
                guide.focusRequired()
                        ? tr("shaman.focus.required")
                        : tr("shaman.focus.optional")
        );
    }

    private void applyFilter(String nextFilter) {
        // Filters remain usable from the navigation dialog, which is where they sit in the strict
        // compact layout. Any other open dialog blocks them.
        if (mutation.locked() || (dialogOpen() && !navigationDialogOpen)) {
            return;
        }
        // Changing the filter closes the navigation dialog, leaves the detail view and restarts at
        // page 0 with no selection. ensureSelection then selects the first skill of the new list.
        navigationDialogOpen = false;
        detailView = false;
        filter = nextFilter;
        page = 0;
        selectedSkillId = "";
        refresh(false);
        // Keeps focus on the chosen filter, or on the navigation button when the filters are
        // hidden behind it.
        revealFocusControl(navigationReturnControl("skill-filter-" + nextFilter));
    }

    /**
     * Rebuilds every view from state in a fixed order. The page is clamped first. ensureSelection
     * may then move the page to the selected skill. The cards, detail, slots and overlays are
     * built from that final page.
     */
    private void refresh(boolean focusPager) {
        setClass("skill-tree-panel", "is-pending", mutation.locked());
        // Keeps the page in range after the list shrinks. On page 3, a filter that leaves 5 skills
        // gives a pageCount of 1, so the page becomes 0.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        ensureSelection();

        List<SkillTreeSnapshot.SkillEntry> visible = pageSkills();
        for (int slot = 0; slot < SKILLS_PER_PAGE; slot++) {
            // Slots past the end of the page are hidden, emptied and disabled so they cannot be
            // activated.
            boolean present = slot < visible.size();
            setHidden("skill-card-" + slot, !present);
            if (!present) {
                clearCard(slot);
                setDisabled("skill-card-" + slot, true);
                continue;
            }

            SkillTreeSnapshot.SkillEntry skill = visible.get(slot);
            bindings().set(cardPath(slot, "id"), "");
            bindings().set(cardPath(slot, "name"), skill.name());
            String kind = kindLabel(skill.kind());
            String branch = distinctBranch(skill, kind);
            bindings().set(cardPath(slot, "branch"), branch);
            bindings().set(
                    cardPath(slot, "kind"),
                    SkillRolePresentation.resolve(skill.id(), skill.kind()).label()
            );
            setRoleClasses("skill-card-" + slot, skill);
            // Below an authored height of 340 the status uses the short card form, such as the
            // equipped text followed by the slot number.
            bindings().set(
                    cardPath(slot, "status"),
                    statusLabel(skill, authoredHeight() <= 340.0)
            );
            // Sets the default cost text first. A graph entry below then replaces it with
            // next-rank data or "Rang maximal".
            bindings().set(
                    cardPath(slot, "cost"),
                    skill.unlocked()
                            ? equippedBinding(skill)
                            : tr(
                            "card.requirement",
                            skill.cost(),
                            skill.requiredMastery()
                    )
            );
            SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation
                    .entry(state, skill)
                    .orElse(null);
            if (rank != null) {
                bindings().set(
                        cardPath(slot, "cost"),
                        rank.rank() == rank.maximumRank()
                                ? "Rang maximal"
                                : tr(
                                "card.requirement",
                                rank.nextCost(),
                                rank.nextMastery()
                        )
                );
            }
            setSkillIcon("skill-card-icon-" + slot, skill);
            setHidden("skill-card-branch-" + slot, branch.isBlank());
            markSelected("skill-card-" + slot, skill.id().equals(selectedSkillId));
            setStateClasses("skill-card-" + slot, skill);
            // Cards are disabled only while a mutation is pending, not while a dialog is open;
            // syncInteraction handles the dialog case.
            setDisabled("skill-card-" + slot, mutation.locked());
        }

        bindings().set("skill.page", tr("page", page + 1, pageCount()));
        // The empty message depends on the whole filtered list, not on the current page.
        setHidden("skill-list-empty", !filteredSkills().isEmpty());
        setDisabled("skill-previous", page == 0 || mutation.locked());
        setDisabled("skill-next", page + 1 >= pageCount() || mutation.locked());
        markFilterButtons();
        refreshDetail();
        refreshActiveSlots();
        setHidden("skill-open-shaman", !state.shamanGuide().available());
        syncInteraction();
        // Only the page buttons ask for this focus. An empty list sends focus to the "all" filter,
        // or to the navigation button in the strict compact layout.
        if (focusPager) {
            revealFocusControl(visible.isEmpty()
                    ? navigationReturnControl("skill-filter-all")
                    : "skill-card-0");
        }
        invalidateStyles();
    }

    /**
     * Fills the detail panel for the selected skill. Without one it hides the content, labels the
     * action "Indisponible" and disables the primary button.
     */
    private void refreshDetail() {
        SkillTreeSnapshot.SkillEntry skill = selectedSkill().orElse(null);
        boolean present = skill != null;
        setHidden("skill-detail-empty", present);
        setHidden("skill-detail-content", !present);
        if (!present) {
            setHidden("skill-detail-branch", true);
            setHidden("skill-upgrade-action", true);
            setHidden("skill-current-effect", true);
            setHidden("skill-next-effect", true);
            bindings().set("skill.action", "Indisponible");
            setDisabled("skill-primary-action", true);
            return;
        }

        bindings().set("skill.detail.id", "");
        bindings().set("skill.detail.name", skill.name());
        String kind = kindLabel(skill.kind());
        String branch = distinctBranch(skill, kind);
        bindings().set(
                "skill.detail.kind",
                SkillRolePresentation.label(skill.id(), skill.kind(), kind)
        );
        setRoleClasses("skill-detail-content", skill);
        bindings().set("skill.detail.branch", branch);
        setHidden("skill-detail-branch", branch.isBlank());
        bindings().set("skill.detail.status", statusLabel(skill));
        // A graph entry switches the description, the current and next effects and the upgrade
        // button to rank data. Without one, those rows stay hidden.
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        bindings().set(
                "skill.detail.description",
                rank == null
                        ? skill.description()
                        : SkillTreeMasteryPresentation.description(rank, skill)
        );
        setHidden("skill-current-effect", rank == null);
        setHidden("skill-next-effect", rank == null);
        setHidden(
                "skill-upgrade-action",
                rank == null || !SkillTreeMasteryPresentation.showUpgrade(rank)
        );
        bindings().set("skill.detail.currentEffect", rank == null ? "" : SkillTreeMasteryPresentation.current(rank));
        bindings().set("skill.detail.nextEffect", rank == null ? "" : SkillTreeMasteryPresentation.next(rank));
        bindings().set("skill.upgrade", rank == null ? "" : SkillTreeMasteryPresentation.upgradeLabel(rank));
        // The upgrade button can be visible yet disabled while the entry reports canUpgrade false.
        setDisabled("skill-upgrade-action", mutation.locked() || rank == null || !rank.canUpgrade());
        bindings().set("skill.detail.mastery", masteryRequirement(skill));
        bindings().set("skill.detail.points", pointsRequirement(skill));
        bindings().set(
                "skill.detail.cooldown",
                skill.cooldownSeconds() > 0
                        ? tr("detail.cooldown", skill.cooldownSeconds())
                        : tr("detail.cooldown.none")
        );
        bindings().set(
                "skill.detail.resource",
                skill.resourceCost() > 0
                        ? tr("detail.resource", skill.resourceCost(), state.resourceName())
                        : tr("detail.resource.none")
        );
        bindings().set("skill.detail.prerequisites", prerequisiteSummary(skill));
        bindings().set("skill.detail.lockReason", lockedReason(skill));
        bindings().set("skill.detail.binding", usageAndBinding(skill));
        // While pending, the primary button shows the pending label instead of the action, and the
        // line below disables it.
        bindings().set("skill.action", mutation.locked() ? tr("action.pending") : buttonLabel(skill));
        setSkillIcon("skill-detail-icon", skill);
        setStateClasses("skill-detail-status", skill);
        setDisabled("skill-primary-action", mutation.locked() || !actionEnabled(skill));
    }

    private void refreshActiveSlots() {
        // Slots run from 1 to 4. Each uses the first equipped skill whose activeSlot matches; any
        // later match for the same slot is not shown.
        for (int slot = 1; slot <= ACTIVE_SLOT_COUNT; slot++) {
            final int currentSlot = slot;
            SkillTreeSnapshot.SkillEntry equipped = state.skills().stream()
                    .filter(skill -> skill.equipped() && skill.activeSlot() == currentSlot)
                    .findFirst()
                    .orElse(null);
            String keyName = RenrenixKeybinds.activeSkillKeyName(slot);
            // The badge shows only when the slot holds a skill and its key name is neither blank
            // nor the unbound text.
            boolean hasShortcut = hasUsableShortcut(keyName, equipped != null);
            bindings().set(slotPath(slot, "key"), keyName);
            bindings().set(
                    slotPath(slot, "badge"),
                    hasShortcut
                            ? shortcutBadge(keyName, true)
                            : ""
            );
            bindings().set(
                    slotPath(slot, "name"),
                    equipped == null ? tr("slot.free") : equipped.name()
            );
            String slotState;
            if (equipped == null) {
                slotState = tr("slot.available");
            } else {
                String equippedKind = kindLabel(equipped.kind());
                String equippedBranch = distinctBranch(equipped, equippedKind);
                // The branch is omitted when it repeats the kind label, so the state shows the
                // kind alone.
                slotState = equippedBranch.isBlank()
                        ? equippedKind
                        : tr("slot.occupied", equippedBranch, equippedKind);
            }
            bindings().set(
                    slotPath(slot, "state"),
                    slotState
            );
            bindings().set(
                    slotPath(slot, "replacement"),
                    equipped == null
                            ? tr("slot.replacement.none")
                            : tr("slot.replacement.skill", equipped.name())
            );
            setClass("skill-active-slot-" + slot, "is-filled", equipped != null);
            setClass("skill-active-slot-" + slot, "has-shortcut", hasShortcut);
            setClass("skill-slot-" + slot, "has-shortcut", hasShortcut);
        }
    }

    private void refreshJobEmblem() {
        // The emblem element may be missing from the document, in which case nothing is installed.
        UiElement emblem = element("skill-job-emblem").orElse(null);
        if (emblem == null) {
            return;
        }
        JobRasterIcons.installAuthorized(emblem, state.jobId());
        invalidateStyles();
    }

    private void setRoleClasses(
            String elementId,
            SkillTreeSnapshot.SkillEntry skill
    ) {
        // Exactly one role class is on at a time: the resolved role gets its class and every other
        // role's class is removed.
        SkillRolePresentation.Role selected = SkillRolePresentation.resolve(
                skill.id(),
                skill.kind()
        );
        for (SkillRolePresentation.Role role : SkillRolePresentation.Role.values()) {
            setClass(elementId, role.cssClass(), selected == role);
        }
    }

    private void setSkillIcon(String elementId, SkillTreeSnapshot.SkillEntry skill) {
        UiElement icon = element(elementId).orElse(null);
        if (icon == null) {
            return;
        }
        // A null skill, as used by clearCard, takes cell 26. Otherwise the cell comes from the job
        // id, skill id and kind.
        int cell = skill == null
                ? 26
                : SkillIconPainter.resolvedIconIndex(
                state.jobId(),
                skill.id(),
                skill.kind()
        );
        String source = SkillRasterIcons.skillSource(cell);
        // available is true only when field_22787 is set and the lookup of source through it
        // returns a present Optional. The flag is passed to SkillRasterIcons.install with the
        // cell.
        boolean available = field_22787 != null
                && field_22787.method_1478()
                .method_14486(new class_2960(source))
                .isPresent();
        SkillRasterIcons.install(icon, cell, available);
    }

    private void requestConfirmation(
            String title,
            String message,
            String cost,
            String balance,
            String requirements,
            String label,
            String action,
            String skillId
    ) {
        // Setting pendingAction is what opens the confirmation dialog, because modalName reports
        // "confirm" while it is non-blank.
        pendingAction = action;
        pendingSkillId = skillId;
        confirmationCopy.clear();
        // Map.of throws on a null value, so all six texts must be non-null. The copy is replayed
        // by onDocumentReady after a rebuild.
        confirmationCopy.putAll(Map.of(
                "title", title,
                "message", message,
                "cost", cost,
                "balance", balance,
                "requirements", requirements,
                "action", label
        ));
        bindings().set("skill.confirm.title", title);
        bindings().set("skill.confirm.message", message);
        bindings().set("skill.confirm.cost", cost);
        bindings().set("skill.confirm.balance", balance);
        bindings().set("skill.confirm.requirements", requirements);
        bindings().set("skill.confirm.action", label);
        syncInteraction();
    }

    private void sendAction(String action, String skillId, int slot) {
        // Accepts only the three known actions, a non-blank skill id and a slot from 0 to 4.
        // Anything else is dropped without a notice.
        if (mutation.locked() || skillId == null || skillId.isBlank()
                || !("unlock".equals(action) || "equip".equals(action) || "unequip".equals(action))
                || slot < 0 || slot > ACTIVE_SLOT_COUNT) {
            return;
        }
        // When the channel cannot be used, only a notice is shown; the mutation state is not
        // touched.
        if (!ClientPlayNetworking.canSend(RenrenixPackets.SKILL_TREE_ACTION)) {
            showNotice(tr("notice.unavailable"));
            refresh(false);
            return;
        }

        // The payload is the action string, then the skill id string, then the slot as an int. The
        // receiver must read them in this order.
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10814(action);
        buffer.method_10814(skillId);
        buffer.writeInt(slot);
        // The buffer is built before begin, but nothing is sent when begin returns false.
        if (!mutation.begin(System.nanoTime())) {
            return;
        }
        try {
            ClientPlayNetworking.send(RenrenixPackets.SKILL_TREE_ACTION, buffer);
            showNotice(tr("notice.sent"));
        } catch (RuntimeException failure) {
            mutation.transmissionInterrupted();
            showNotice("Transmission interrompue · verrouillée");
        }
        refresh(false);
    }

    /**
     * Keeps a valid selection. When the selected skill is in the filtered list, the page jumps to
     * it, so index 20 gives page 1. Otherwise the first skill of the current page is selected, or
     * the first filtered skill when the page is empty.
     */
    private void ensureSelection() {
        List<SkillTreeSnapshot.SkillEntry> filtered = filteredSkills();
        if (filtered.isEmpty()) {
            selectedSkillId = "";
            return;
        }
        int existing = -1;
        for (int index = 0; index < filtered.size(); index++) {
            if (filtered.get(index).id().equals(selectedSkillId)) {
                existing = index;
                break;
            }
        }
        if (existing >= 0) {
            page = existing / SKILLS_PER_PAGE;
            return;
        }
        List<SkillTreeSnapshot.SkillEntry> visible = pageSkills();
        selectedSkillId = (visible.isEmpty() ? filtered.get(0) : visible.get(0)).id();
    }

    private void selectInitialSkill() {
        selectedSkillId = state.skills().stream()
                .filter(SkillTreeSnapshot.SkillEntry::equipped)
                .findFirst()
                .or(() -> state.skills().stream()
                        .filter(SkillTreeSnapshot.SkillEntry::unlocked)
                        .findFirst())
                .or(() -> state.skills().stream().findFirst())
                .map(SkillTreeSnapshot.SkillEntry::id)
                .orElse("");
    }

    /**
     * Rebuilt on each call. With an available graph, skills sort by graph column and then row. A
     * skill missing from the graph gets column Integer.MAX_VALUE and goes last.
     */
    private List<SkillTreeSnapshot.SkillEntry> filteredSkills() {
        if (state.graph().available()) {
            return state.skills().stream()
                    .filter(this::matchesFilter)
                    .sorted(Comparator
                            .comparingInt((SkillTreeSnapshot.SkillEntry skill) -> state.graph()
                                    .find(skill.id())
                                    .map(entry -> entry.column())
                                    .orElse(Integer.MAX_VALUE))
                            .thenComparingInt(skill -> state.graph()
                                    .find(skill.id())
                                    .map(entry -> entry.row())
                                    .orElse(0)))
                    .toList();
        }
        // Without a graph, skills sort by group (techniques 0, passives 1, specials 2), then
        // required mastery, then branch and name, ignoring case.
        return state.skills().stream()
                .filter(this::matchesFilter)
                .sorted(Comparator
                        .comparingInt(SkillTreeHtmlScreen::skillGroup)
                        .thenComparingInt(SkillTreeSnapshot.SkillEntry::requiredMastery)
                        .thenComparing(SkillTreeSnapshot.SkillEntry::branch, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(SkillTreeSnapshot.SkillEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private List<SkillTreeSnapshot.SkillEntry> pageSkills() {
        List<SkillTreeSnapshot.SkillEntry> filtered = filteredSkills();
        // Returns a subList view of the filtered list. With 20 skills, page 1 gives indices 14 to
        // 20, and a page past the end gives an empty list.
        int start = Math.min(filtered.size(), page * SKILLS_PER_PAGE);
        int end = Math.min(filtered.size(), start + SKILLS_PER_PAGE);
        return filtered.subList(start, end);
    }

    private int pageCount() {
        int size = filteredSkills().size();
        // Never below 1, even for an empty list. For example, 28 skills give 2 pages and 29 give
        // 3.
        return Math.max(1, (size + SKILLS_PER_PAGE - 1) / SKILLS_PER_PAGE);
    }

    private boolean matchesFilter(SkillTreeSnapshot.SkillEntry skill) {
        return switch (filter) {
            // Techniques are everything that is neither passive nor special, so kinds other than
            // the six named ones also land here.
            case "techniques" -> !isPassive(skill) && !isSpecial(skill);
            case "passives" -> isPassive(skill);
            case "specials" -> isSpecial(skill);
            default -> true;
        };
    }

    /**
     * A graph entry defers to canLearn. Otherwise the skill must still be locked, with enough
     * mastery and points, and every prerequisite unlocked.
     */
    private boolean canUnlock(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation
                .entry(state, skill)
                .orElse(null);
        if (rank != null) {
            return SkillTreeMasteryPresentation.canLearn(rank);
        }
        return !skill.unlocked()
                && state.mastery() >= skill.requiredMastery()
                && state.points() >= skill.cost()
                && prerequisitesMet(skill);
    }

    private boolean prerequisitesMet(SkillTreeSnapshot.SkillEntry skill) {
        // An empty prerequisite list passes. An id that matches no skill in the snapshot counts as
        // unmet.
        for (String prerequisiteId : skill.prerequisites()) {
            SkillTreeSnapshot.SkillEntry prerequisite = skillById(prerequisiteId).orElse(null);
            if (prerequisite == null || !prerequisite.unlocked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A graph entry supplies its own requirement text. Otherwise each prerequisite is labelled
     * met, missing or unknown and joined with commas.
     */
    private String prerequisiteSummary(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null) {
            return SkillTreeMasteryPresentation.requirements(rank);
        }
        if (skill.prerequisites().isEmpty()) {
            return tr("detail.prerequisites.none");
        }

        List<String> labels = new ArrayList<>();
        for (String id : skill.prerequisites()) {
            SkillTreeSnapshot.SkillEntry prerequisite = skillById(id).orElse(null);
            labels.add(
                    prerequisite == null
                            ? tr("detail.prerequisite.unknown")
                            : tr(
                            prerequisite.unlocked()
                                    ? "detail.prerequisite.met"
                                    : "detail.prerequisite.missing",
                            prerequisite.name()
                    )
            );
        }
        return tr("detail.prerequisites", String.join(", ", labels));
    }

    /**
     * At maximum rank there is no reason, otherwise the entry's refusal text is shown. Without a
     * graph entry, the mastery, points and prerequisite reasons are joined with " · ", and an
     * empty list gives an empty string.
     */
    private String lockedReason(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null) {
            return rank.rank() == rank.maximumRank() ? "" : rank.refusal();
        }
        if (skill == null || skill.unlocked()) {
            return "";
        }
        List<String> reasons = new ArrayList<>();
        if (state.mastery() < skill.requiredMastery()) {
            reasons.add(tr(
                    "detail.lock.mastery",
                    state.mastery(),
                    skill.requiredMastery()
            ));
        }
        if (state.points() < skill.cost()) {
            reasons.add(tr("detail.lock.points", state.points(), skill.cost()));
        }
        List<String> missing = new ArrayList<>();
        for (String id : skill.prerequisites()) {
            SkillTreeSnapshot.SkillEntry prerequisite = skillById(id).orElse(null);
            if (prerequisite == null) {
                missing.add(tr("detail.prerequisite.unknown"));
            } else if (!prerequisite.unlocked()) {
                missing.add(prerequisite.name());
            }
        }
        if (!missing.isEmpty()) {
            reasons.add(tr("detail.lock.prerequisites", String.join(", ", missing)));
        }
        return reasons.isEmpty() ? "" : tr("detail.lock.reason", String.join(" · ", reasons));
    }

    /**
     * At maximum rank this shows the rank text. Below it, it shows the mastery needed for the next
     * rank. Without a graph entry, the met or missing key is chosen by comparing current and
     * required mastery.
     */
    private String masteryRequirement(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null) {
            return rank.rank() == rank.maximumRank()
                    ? SkillTreeMasteryPresentation.rank(rank)
                    : "Niveau métier requis pour le prochain rang : " + rank.nextMastery() + ".";
        }
        return tr(
                state.mastery() >= skill.requiredMastery()
                        ? "detail.mastery.met"
                        : "detail.mastery.missing",
                skill.requiredMastery()
        );
    }

    private String pointsRequirement(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null) {
            return SkillTreeMasteryPresentation.cost(rank, state.points());
        }
        if (skill.unlocked()) {
            return tr("detail.points.acquired", skill.cost());
        }
        return tr(
                state.points() >= skill.cost()
                        ? "detail.points.sufficient"
                        : "detail.points.insufficient",
                skill.cost(),
                state.points()
        );
    }

    /**
     * A rank-0 graph skill can act only when it can be learned. A higher rank needs the skill
     * unlocked and not automatic. Without an entry, any unlocked or unlockable skill can act.
     */
    private boolean actionEnabled(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null) {
            return rank.rank() == 0
                    ? SkillTreeMasteryPresentation.canLearn(rank)
                    : skill.unlocked() && !SkillTreeMasteryPresentation.automatic(skill);
        }
        return skill.unlocked() || canUnlock(skill);
    }

    private Optional<SkillTreeSnapshot.SkillEntry> selectedSkill() {
        return skillById(selectedSkillId);
    }

    /**
     * Linear search over the snapshot that returns the first skill with a matching id. A null id
     * gives an empty result.
     */
    private Optional<SkillTreeSnapshot.SkillEntry> skillById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return state.skills().stream()
                .filter(skill -> skill.id().equals(id))
                .findFirst();
    }

    private String statusLabel(SkillTreeSnapshot.SkillEntry skill) {
        return statusLabel(skill, false);
    }

    /**
     * For a graph skill the rank text is prefixed: "2/5" on compact cards, otherwise the full rank
     * text. The status part is equipped, then acquired when the rank is above 0, then available
     * when canUpgrade is true, else locked.
     */
    private String statusLabel(SkillTreeSnapshot.SkillEntry skill, boolean compactCard) {
        // The slot number appears only when activeSlot is above 0. Compact cards append it after
        // the equipped text rather than using the slot template.
        String equipped = skill.activeSlot() > 0
                ? compactCard
                ? tr("status.equipped") + " " + skill.activeSlot()
                : tr("status.equipped.slot", skill.activeSlot())
                : tr("status.equipped");
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation
                .entry(state, skill)
                .orElse(null);
        if (rank != null) {
            String status = skill.equipped()
                    ? equipped
                    : rank.rank() > 0
                    ? tr("status.acquired")
                    : rank.canUpgrade()
                    ? tr("status.available")
                    : tr("status.locked");
            String rankText = compactCard
                    ? rank.rank() + "/" + rank.maximumRank()
                    : SkillTreeMasteryPresentation.rank(rank);
            return rankText + " · " + status;
        }
        if (skill.equipped()) {
            return equipped;
        }
        if (skill.unlocked()) {
            return tr("status.acquired");
        }
        return canUnlock(skill) ? tr("status.available") : tr("status.locked");
    }

    /**
     * Évite la redondance quand la branche porte le même libellé que le type.
     */
    static String distinctBranch(SkillTreeSnapshot.SkillEntry skill, String localizedKind) {
        // Compares trimmed, case-insensitive values. A branch "Passif" next to the kind label
        // "passif" becomes empty so the card does not repeat itself.
        String branch = skill == null ? "" : safe(skill.branch());
        String kind = safe(localizedKind);
        return !branch.isBlank() && branch.equalsIgnoreCase(kind) ? "" : branch;
    }

    /**
     * The label priority is automatic effect at rank above 0, then remove, then choose slot or
     * equip, then unlock with cost, and otherwise locked.
     */
    private String buttonLabel(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null && rank.rank() > 0 && SkillTreeMasteryPresentation.automatic(skill)) {
            return "Effet automatique";
        }
        if (skill.equipped()) {
            return tr("action.remove");
        }
        if (skill.unlocked()) {
            return isSlottedActive(skill) ? tr("action.choose_slot") : tr("action.equip");
        }
        return canUnlock(skill)
                ? tr("action.unlock.cost", rank == null ? skill.cost() : rank.nextCost())
                : tr("action.locked");
    }

    /**
     * Graph skills use a fixed order: automatic, then equipped binding, then the dodge, ultimate
     * or active-slot hint. Other skills join the equipment context and the binding with " · ",
     * using whichever is present and falling back to a hint by kind.
     */
    private String usageAndBinding(SkillTreeSnapshot.SkillEntry skill) {
        SkillTreeGraphCodec.Entry rank = SkillTreeMasteryPresentation.entry(state, skill).orElse(null);
        if (rank != null) {
            return SkillTreeMasteryPresentation.automatic(skill)
                    ? "Effet automatique une fois la maîtrise apprise."
                    : skill.equipped()
                    ? equippedBinding(skill)
                    : "DODGE".equals(skill.kind())
                    ? tr("usage.dodge", RenrenixKeybinds.dodgeKeyName())
                    : "ULTIMATE".equals(skill.kind())
                    ? tr("usage.ultimate", RenrenixKeybinds.ultimateKeyName())
                    : tr("usage.active_slots");
        }

        String binding = equippedBinding(skill);
        String equipment = equipmentContext(skill);
        if (!equipment.isBlank() && !binding.isBlank()) {
            return equipment + " · " + binding;
        }
        if (!equipment.isBlank()) {
            return equipment;
        }
        if (!binding.isBlank()) {
            return binding;
        }
        return switch (skill.kind()) {
            case "DODGE" -> tr("usage.dodge", RenrenixKeybinds.dodgeKeyName());
            case "ULTIMATE" -> tr("usage.ultimate", RenrenixKeybinds.ultimateKeyName());
            case "ACTIVE", "BUFF", "UTILITY" -> tr("usage.active_slots");
            case "PASSIVE", "MODIFIER" -> tr("usage.automatic");
            default -> tr("usage.description");
        };
    }

    private String equipmentContext(SkillTreeSnapshot.SkillEntry skill) {
        // Mage skills with a known id use their spell summary instead of the equipment policy.
        if ("mage".equals(state.jobId())) {
            String spell = mageSpellSummary(skill.id());
            if (!spell.isBlank()) {
                return spell;
            }
        }
        JobSkillEquipmentPolicy.Requirement requirement =
                JobSkillEquipmentPolicy.requirement(state.jobId(), skill.id());
        if (requirement == JobSkillEquipmentPolicy.Requirement.SWORD_AND_SHIELD) {
            return tr("equipment.sword_and_shield");
        }
        return "";
    }

    /**
     * Only the eight listed ids have a summary. Any other id or a null id gives an empty string.
     */
    private static String mageSpellSummary(String skillId) {
        return switch (skillId == null ? "" : skillId) {
            case "projectile-arcanique" -> tr("mage.projectile_arcanique");
            case "barriere-arcanique" -> tr("mage.barriere_arcanique");
            case "lenteur-etherique" -> tr("mage.lenteur_etherique");
            case "rupture-incantation" -> tr("mage.rupture_incantation");
            case "meteore" -> tr("mage.meteore");
            case "tempete-hivernale" -> tr("mage.tempete_hivernale");
            case "orage-arcanique" -> tr("mage.orage_arcanique");
            case "rupture-espace" -> tr("mage.rupture_espace");
            default -> "";
        };
    }

    /**
     * An unequipped skill gives an empty string, which usageAndBinding treats as having no
     * binding.
     */
    private String equippedBinding(SkillTreeSnapshot.SkillEntry skill) {
        if (!skill.equipped()) {
            return "";
        }
        if (skill.activeSlot() > 0) {
            return tr(
                    "binding.slot",
                    skill.activeSlot(),
                    RenrenixKeybinds.activeSkillKeyName(skill.activeSlot())
            );
        }
        return switch (skill.kind()) {
            case "DODGE" -> tr("binding.dodge", RenrenixKeybinds.dodgeKeyName());
            case "ULTIMATE" -> tr("binding.ultimate", RenrenixKeybinds.ultimateKeyName());
            case "PASSIVE", "MODIFIER" -> tr("binding.automatic");
            default -> tr("status.equipped");
        };
    }

    private void markFilterButtons() {
        for (String candidate : new String[] { "all", "techniques", "passives", "specials" }) {
            boolean selected = candidate.equals(filter);
            // The aria-selected attribute is set along with the class, so the selected state is
            // exposed in both.
            setClass("skill-filter-" + candidate, "is-selected", selected);
            element("skill-filter-" + candidate)
                    .ifPresent(control -> control.setAttribute("aria-selected", Boolean.toString(selected)));
        }
    }

    private void setStateClasses(String id, SkillTreeSnapshot.SkillEntry skill) {
        // The acquired class excludes equipped skills, and the locked class is on only when the
        // skill is neither unlocked nor unlockable.
        setClass(id, "state-equipped", skill.equipped());
        setClass(id, "state-acquired", skill.unlocked() && !skill.equipped());
        setClass(id, "state-available", canUnlock(skill));
        setClass(id, "state-locked", !skill.unlocked() && !canUnlock(skill));
    }

    /**
     * Empties the same six fields that configureBindings defined for the card, and resets its
     * icon, branch and selection.
     */
    private void clearCard(int slot) {
        for (String field : new String[] { "id", "name", "branch", "kind", "status", "cost" }) {
            bindings().set(cardPath(slot, field), "");
        }
        setSkillIcon("skill-card-icon-" + slot, null);
        setHidden("skill-card-branch-" + slot, true);
        markSelected("skill-card-" + slot, false);
    }

    private void markSelected(String id, boolean selected) {
        setClass(id, "is-selected", selected);
        element(id).ifPresent(control -> control.setAttribute("aria-selected", Boolean.toString(selected)));
    }

    private void setDisabled(String id, boolean disabled) {
        UiElement control = element(id).orElse(null);
        // Nothing happens for a missing element or an unchanged state, so styles are invalidated
        // only on a real change.
        if (control == null || control.disabled() == disabled) {
            return;
        }
        PilotUiState.setDisabled(control, disabled);
        invalidateStyles();
    }

    private void showNotice(String message) {
        // Null becomes an empty string and the text is trimmed. A blank notice hides the notice
        // element.
        noticeMessage = safe(message);
        bindings().set("skill.notice", noticeMessage);
        setHidden("skill-notice", noticeMessage.isBlank());
    }

    /**
     * Includes the navigation dialog, so handlers that should also run from navigation test
     * navigationDialogOpen on their own.
     */
    private boolean dialogOpen() {
        return !pendingAction.isBlank()
                || slotDialogOpen
                || aptitudeDialogOpen
                || shamanDialogOpen
                || overviewDialogOpen
                || navigationDialogOpen
                || rolesDialogOpen;
    }

    private int aptitudeValue(int index) {
        SkillTreeSnapshot.AptitudeState aptitudes = state.aptitudes();
        // Indices 8 and above fall to the default branch, which gives breath.
        return switch (index) {
            case 0 -> aptitudes.strength();
            case 1 -> aptitudes.resilience();
            case 2 -> aptitudes.agility();
            case 3 -> aptitudes.craft();
            case 4 -> aptitudes.resourceEfficiency();
            case 5 -> aptitudes.support();
            case 6 -> aptitudes.vitality();
            case 7 -> aptitudes.reserve();
            default -> aptitudes.breath();
        };
    }

    private String aptitudeCurrent(int index) {
        return tr(
                "aptitude.current." + aptitudeKey(index),
                SkillTreePresentation.aptitudeBonus(index, aptitudeValue(index))
        );
    }

    private String aptitudeContext() {
        return tr("aptitudes.context", state.jobName(), state.mastery())
                + " · " + experienceLabel();
    }

    private String aptitudeProgression(int index) {
        int next = state.aptitudes().nextMastery(index);
        return tr(
                SkillTreePresentation.aptitudeProgressionKey(
                        aptitudeValue(index),
                        state.mastery(),
                        next
                ),
                next
        );
    }

    private static String aptitudeName(int index) {
        return tr("aptitude.name." + aptitudeKey(index));
    }

    private String aptitudeEffect(int index) {
        // The effect text shows the bonus for one point, or for three points for craft at index 3.
        String bonus = SkillTreePresentation.aptitudeBonus(index, index == 3 ? 3 : 1);
        // Reserve at index 7 uses the endurance wording when the resource name is blank or equals
        // "Endurance", ignoring case; otherwise the resource name is inserted.
        if (index == 7) {
            String resource = safe(state.resourceName()).trim();
            return tr(
                    resource.isBlank() || resource.equalsIgnoreCase("Endurance")
                            ? "aptitude.effect.reserve.endurance"
                            : "aptitude.effect.reserve",
                    bonus,
                    resource
            );
        }
        return tr("aptitude.effect." + aptitudeKey(index), bonus);
    }

    private static String aptitudeKey(int index) {
        return switch (index) {
            case 0 -> "strength";
            case 1 -> "resilience";
            case 2 -> "agility";
            case 3 -> "craft";
            case 4 -> "efficiency";
            case 5 -> "support";
            case 6 -> "vitality";
            case 7 -> "reserve";
            default -> "breath";
        };
    }

    private String masteryLabel() {
        // Mastery is shown against a fixed cap of 20, here and in masteryValue, experienceLabel
        // and the progress bars.
        return tr("summary.mastery", state.mastery(), 20);
    }

    private String masteryValue() {
        return state.mastery() + "/20";
    }

    private String experienceLabel() {
        // At mastery 20 or more the experience figures are replaced by the maximum text.
        return state.mastery() >= 20
                ? tr("summary.experience.maximum")
                : tr("summary.experience", state.experience(), state.experienceMaximum());
    }

    private String resourceHeading() {
        // Falls back to the generic resource label when the name is null or blank. The result is
        // upper-cased with Locale.ROOT, so it does not depend on the default locale.
        String resource = state.resourceName() == null || state.resourceName().isBlank()
                ? tr("summary.resource")
                : state.resourceName().trim();
        return tr("summary.resource.heading", resource.toUpperCase(Locale.ROOT));
    }

    private String pointsLabel() {
        return tr(
                state.points() == 1 ? "summary.points.one" : "summary.points.other",
                state.points()
        );
    }

    private String resourceLabel() {
        return state.resource() + "/" + state.resourceMaximum();
    }

    private String profileTitle() {
        return tr("profile.title", state.jobName());
    }

    private String treeTitle() {
        return tr("tree.title");
    }

    private static String shortcutBadge(String keyName, boolean filled) {
        // Only an empty slot or an unusable key shows the unassigned badge; a usable key name is
        // shown upper-cased.
        if (!hasUsableShortcut(keyName, filled)) {
            return unassignedShortcutBadge();
        }
        return safe(keyName).toUpperCase(Locale.ROOT);
    }

    private static boolean hasUsableShortcut(String keyName, boolean filled) {
        String key = safe(keyName);
        // The unbound text is resolved on each call and compared ignoring case with the key name.
        String unbound = class_2561.method_43471("screen.renrenix_rp.skills.key_unbound").getString();
        return filled && !key.isBlank() && !key.equalsIgnoreCase(unbound);
    }

    private static String unassignedShortcutBadge() {
        return tr("slot.unassigned_badge");
    }

    private String acquiredLabel() {
        return tr("summary.acquired", acquiredCount(), state.skills().size());
    }

    private String equippedLabel() {
        // As with points, exactly 1 equipped skill uses the singular key and any other count uses
        // the plural.
        long count = equippedCount();
        return tr(count == 1 ? "summary.equipped.one" : "summary.equipped.other", count);
    }

    private String acquiredValue() {
        return acquiredCount() + " / " + state.skills().size();
    }

    private String equippedValue() {
        return Long.toString(equippedCount());
    }

    private long acquiredCount() {
        return state.skills().stream().filter(SkillTreeSnapshot.SkillEntry::unlocked).count();
    }

    private long equippedCount() {
        return state.skills().stream().filter(SkillTreeSnapshot.SkillEntry::equipped).count();
    }

    private int masteryProgress() {
        return percentage(state.mastery(), 20);
    }

    private int experienceProgress() {
        return state.mastery() >= 20
                ? 100
                : percentage(state.experience(), state.experienceMaximum());
    }

    private int resourceProgress() {
        return percentage(state.resource(), state.resourceMaximum());
    }

    /**
     * Rounds to the nearest integer and clamps to 0 to 100: 7 of 12 gives 58 and 15 of 12 gives
     * 100. A maximum of 0 or less gives 0, and the double arithmetic keeps value * 100 from
     * overflowing an int.
     */
    private static int percentage(int value, int maximum) {
        if (maximum <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, (int) Math.round((value * 100.0) / maximum)));
    }

    private static int skillGroup(SkillTreeSnapshot.SkillEntry skill) {
        // Actives and every kind not listed sort first, then passives and modifiers, then dodge
        // and ultimate.
        if (isPassive(skill)) {
            return 1;
        }
        if (isSpecial(skill)) {
            return 2;
        }
        return 0;
    }

    private static boolean isPassive(SkillTreeSnapshot.SkillEntry skill) {
        return "PASSIVE".equals(skill.kind()) || "MODIFIER".equals(skill.kind());
    }

    private static boolean isSpecial(SkillTreeSnapshot.SkillEntry skill) {
        return "DODGE".equals(skill.kind()) || "ULTIMATE".equals(skill.kind());
    }

    /**
     * Only these three kinds go through the slot dialog; primaryAction equips any other kind
     * directly.
     */
    private static boolean isSlottedActive(SkillTreeSnapshot.SkillEntry skill) {
        return "ACTIVE".equals(skill.kind())
                || "BUFF".equals(skill.kind())
                || "UTILITY".equals(skill.kind());
    }

    private static String kindLabel(String kind) {
        // A null or unrecognised kind is shown with the active label.
        return switch (kind == null ? "" : kind) {
            case "DODGE" -> tr("kind.dodge");
            case "ULTIMATE" -> tr("kind.ultimate");
            case "PASSIVE" -> tr("kind.passive");
            case "BUFF" -> tr("kind.buff");
            case "UTILITY" -> tr("kind.utility");
            case "MODIFIER" -> tr("kind.modifier");
            default -> tr("kind.active");
        };
    }

    private static String cooldownLabel(long remaining, int maximum) {
        return remaining > 0L
                ? tr("shaman.cooldown.remaining", remaining)
                : tr("shaman.cooldown.ready", maximum);
    }

    private static String formLabel(String form) {
        return tr("shaman.form.minor");
    }

    /**
     * Every key is looked up under the "screen.renrenix_rp.skills.v31." prefix.
     */
    private static String tr(String suffix, Object... arguments) {
        // The text is resolved when tr is called, so each binding holds the string as it was
        // resolved at that moment.
        return class_2561.method_43469(
                "screen.renrenix_rp.skills.v31." + suffix,
                arguments
        ).getString();
    }

    private static int sourceInt(
            UiActionContext context,
            String attribute,
            int exclusiveLimit
    ) {
        // A missing source element or attribute gives a string that fails to parse and yields -1,
        // the same value used for out-of-range numbers.
        String raw = context.sourceElement()
                .map(element -> element.attribute(attribute))
                .orElse("");
        try {
            int value = Integer.parseInt(raw);
            return value >= 0 && value < exclusiveLimit ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String cardPath(int slot, String field) {
        // cardPath(3, "name") gives "skill.card.3.name", matching the keys defined in
        // configureBindings.
        return "skill.card." + slot + "." + field;
    }

    private static String slotPath(int slot, String field) {
        return "skill.slot." + slot + "." + field;
    }

    private static String aptitudePath(int index, String field) {
        return "skill.aptitude." + index + "." + field;
    }

    private static SkillTreeSnapshot.State requireState(SkillTreeSnapshot.State state) {
        if (state == null) {
            throw new IllegalArgumentException("Le snapshot de compétences est requis.");
        }
        return state;
    }

    private void setHidden(String id, boolean hidden) {
        // Styles are invalidated even when the element is missing or its state is unchanged,
        // unlike setDisabled.
        element(id).ifPresent(value -> PilotUiState.setHidden(value, hidden));
        invalidateStyles();
    }


    /**
     * Gives one name even when several flags are set. The confirmation wins, then slot, aptitude,
     * shaman, overview, roles and navigation.
     */
    private String modalName() {
        if (!pendingAction.isBlank()) {
            return "confirm";
        }
        if (slotDialogOpen) {
            return "slot";
        }
        if (aptitudeDialogOpen) {
            return "aptitude";
        }
        if (shamanDialogOpen) {
            return "shaman";
        }
        if (overviewDialogOpen) {
            return "overview";
        }
        if (rolesDialogOpen) {
            return "roles";
        }
        if (navigationDialogOpen) {
            return "navigation";
        }
        return "";
    }

    /**
     * Each modal's preferred control is its cancel or close button. This is also the control
     * handed to the assistant when the modal opens.
     */
    private String preferredModalControl() {
        return switch (modalName()) {
            case "confirm" -> "skill-confirm-cancel";
            case "slot" -> "skill-slot-cancel";
            case "aptitude" -> "skill-aptitude-close";
            case "shaman" -> "skill-shaman-close";
            case "overview" -> "skill-overview-close";
            case "roles" -> "skill-roles-close";
            case "navigation" -> "skill-navigation-close";
            default -> "skill-close";
        };
    }

    private void syncInteraction() {
        // Leaving the strict compact layout force-closes the navigation dialog, whose button is
        // hidden outside that layout.
        if (!strictCompact()) {
            navigationDialogOpen = false;
        }
        document().ifPresent(doc -> SkillTreeCompactLayout.apply(doc, strictCompact()));
        setHidden("skill-open-navigation", !strictCompact());
        String modal = modalName();
        boolean changed = !modal.equals(activeModal);
        // Shows only the overlay matching the current modal. With no modal every overlay is
        // hidden.
        for (String name : List.of("confirm", "slot", "aptitude", "shaman", "overview", "roles", "navigation")) {
            setHidden("skill-" + name + "-overlay", !name.equals(modal));
        }
        // Controls with an action attribute inside the current dialog are enabled first. Those
        // outside are disabled further down.
        if (!modal.isBlank()) {
            document().ifPresent(doc -> doc.elements().stream()
                    .filter(e -> e.hasAttribute("action") && isInside(e, "skill-" + modal + "-dialog"))
                    .forEach(e -> PilotUiState.setDisabled(e, false)));
        }
        // The previous modal is closed in the assistant before the new one opens. orElseThrow
        // requires both the dialog element and its preferred control to exist.
        if (changed) {
            if (!modal.isBlank() && screenAssistant != null) {
                if (!activeModal.isBlank()) {
                    screenAssistant.closeModal();
                }
                screenAssistant.openModal(
                        element("skill-" + modal + "-dialog").orElseThrow(),
                        element(preferredModalControl()).orElseThrow()
                );
            }
        }
        // Below an authored width of 700, either the catalogue or the detail panel is shown. The
        // show and back buttons switch between them.
        boolean compact = authoredWidth() <= 700.0;
        setHidden("skill-catalogue", compact && detailView);
        setHidden("skill-details", compact && !detailView);
        setHidden("skill-show-detail", !compact || detailView);
        setHidden("skill-detail-back", !compact || !detailView);
        setHidden("skill-primary-action", compact && !detailView);
        setClass("skill-tree-shell", "is-detail", detailView);
        element("skill-main").ifPresent(main -> main.setAttribute("aria-hidden", Boolean.toString(!modal.isBlank())));
        // With a dialog open, every action control outside it is disabled. With none open, the
        // header controls are re-enabled and the filters follow the mutation lock.
        if (!modal.isBlank()) {
            document().ifPresent(doc -> doc.elements().stream()
                    .filter(e -> e.hasAttribute("action") && !isInside(e, "skill-" + modal + "-dialog"))
                    .forEach(e -> PilotUiState.setDisabled(e, true)));
        } else {
            for (String id : List.of(
                    "skill-close", "skill-open-overview", "skill-open-roles", "skill-open-aptitudes",
                    "skill-open-shaman", "skill-detail-back", "skill-show-detail", "skill-open-navigation")) {
                setDisabled(id, false);
            }
            for (String id : List.of(
                    "skill-filter-all", "skill-filter-techniques",
                    "skill-filter-passives", "skill-filter-specials")) {
                setDisabled(id, mutation.locked());
            }
        }
        // Runs after the outside controls were disabled. This turns the filters, which sit outside
        // the navigation dialog element, back on.
        if ("navigation".equals(modal)) {
            /* Les filtres restent utilisables dans la navigation, sauf pendant
               une mutation en cours. */
            for (String id : List.of(
                    "skill-filter-all", "skill-filter-techniques",
                    "skill-filter-passives", "skill-filter-specials")) {
                setDisabled(id, mutation.locked());
            }
        }
        // Each dialog button stays enabled only when it is inside the current dialog. With no
        // modal the ancestor id is "skill--dialog", which matches nothing, so all of them are
        // disabled.
        for (String id : List.of("skill-confirm-cancel", "skill-confirm-apply", "skill-slot-cancel",
                "skill-slot-1", "skill-slot-2", "skill-slot-3", "skill-slot-4",
                "skill-aptitude-close", "skill-shaman-close",
                "skill-overview-close", "skill-roles-close", "skill-navigation-close")) {
            UiElement target = element(id).orElse(null);
            if (target != null) {
                PilotUiState.setDisabled(target, !isInside(target, "skill-" + modal + "-dialog"));
            }
        }
        // Going from a dialog to none closes the assistant's modal. This is done after the
        // controls are re-enabled so it can return focus to them.
        if (changed && modal.isBlank() && screenAssistant != null) {
            screenAssistant.closeModal();
        }
        activeModal = modal;
        // The notice gets the warning style while the mutation state reports uncertain, as set up
        // by the tick handler.
        setClass("skill-notice", "astra-notice--warning", mutation.uncertain());
        setHidden("skill-footer-points", !noticeMessage.isBlank());
        /* En vue détail compacte, l'état du footer est masqué tant
           qu'aucune notice n'est affichée. */
        setHidden("skill-footer-state", strictCompact()
                && detailView
                && noticeMessage.isBlank());
        invalidateStyles();
    }

    private static boolean isInside(UiElement element, String ancestorId) {
        // The walk starts at the element itself, so an element whose own id is ancestorId also
        // counts as inside.
        for (UiElement node = element; node != null; node = node.parent()) {
            if (node.id().equals(ancestorId)) {
                return true;
            }
        }
        return false;
    }

    private static String safe(String value) {
        // Unlike a plain null check this also trims, so "  x " becomes "x" and null becomes "".
        return value == null ? "" : value.trim();
    }

    private void closeWithoutSound() {
        // Calls method_1507(null) on field_22787 only when it is set; otherwise closing does
        // nothing.
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }
}
