/*
 * Runs the client screen for a forge workstation at one block position, rendered from an HTML
 * document: a recipe catalogue filtered by a search query and paged three at a time, a plan panel,
 * a materials list paged four at a time, and one action button whose meaning follows the
 * server-reported stage. Server state arrives through acceptSnapshot, which drops snapshots for
 * other positions, cancels any open confirmation, restores the selection and re-renders once the
 * document is ready. UI actions change the selection, page, query or section fields and then call
 * refresh(), and refreshScreen pushes the results into the binding paths that bindScreen defined.
 * Each tick recomputes the status and re-renders only when the clock's displayed tenths change.
 * Actions reach the server through a Transport, which by default writes a FORGE_ACTION packet.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.jobs.forge.ForgeRecipe;
import fr.renrenix.rp.network.ForgePackets;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Stage is kept as a plain string; the switches below recognise idle, heating, hammering,
 * quench_ready, quenching, ready and orphaned, and send any other value to their default branch.
 * Catalogue browsing and searching only work while the stage is idle.
 */
public final class ForgeHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Page sizes also set how many slot binding paths bindScreen defines and how many
     * "forge-recipe-" and "forge-resource-" slots the refresh loops touch, so changing them
     * changes both.
     */
    private static final int RECIPES_PER_PAGE = 3;
    private static final int RESOURCES_PER_PAGE = 4;
    private final class_2338 position;
    /**
     * Never null once a snapshot is accepted: a null stage becomes "idle".
     */
    private String stage;
    /**
     * Id of the recipe being worked; an empty string means none, and activeRecipe() then finds no
     * match and returns null.
     */
    private String activeRecipeId;
    private String ownerName;
    private boolean canOperate;
    /**
     * Filled by each snapshot with the remaining stage and cooldown milliseconds; this screen only
     * reads it back through stageRemaining, cooldownRemaining and displayTenths.
     */
    private final WorkshopClock clock = new WorkshopClock();
    private String serverStatus;
    /**
     * Immutable copy of the server list; selectedRecipe indexes this full list, never the
     * search-filtered view.
     */
    private List<ForgeRecipe.Display> recipes;
    private final Transport transport;
    /**
     * Index into recipes, or -1 when the search leaves nothing to select.
     */
    private int selectedRecipe;
    private int recipePage;
    private int resourcePage;
    /**
     * One of catalogue, workbench or materials; panels other than this one are hidden only in the
     * compact layout.
     */
    private String section = "catalogue";
    private String query = "";
    /**
     * Set by prepareScreen; until then acceptSnapshot and the tick skip refresh().
     */
    private boolean documentReady;
    /**
     * Starting sentinel, so the first tick after the document is ready refreshes unless
     * displayTenths reports Long.MIN_VALUE.
     */
    private long renderedTimerTenths = Long.MIN_VALUE;
    /**
     * When not blank it takes priority over the server status in statusText; every snapshot,
     * selection or recipe-page change clears it.
     */
    private String localNotice = "";

    /**
     * Passes a null transport, which makes the main constructor build the default packet-based
     * one.
     */
    public ForgeHtmlScreen(class_2338 position, String stage, String activeRecipeId,
                           String ownerName, boolean canOperate, long stageRemainingMillis,
                           long actionCooldownRemainingMillis, String serverStatus,
                           List<ForgeRecipe.Display> recipes) {
        this(position, stage, activeRecipeId, ownerName, canOperate, stageRemainingMillis,
                actionCooldownRemainingMillis, serverStatus, recipes, null);
    }

    public ForgeHtmlScreen(class_2338 position, String stage, String activeRecipeId,
                           String ownerName, boolean canOperate, long stageRemainingMillis,
                           long actionCooldownRemainingMillis, String serverStatus,
                           List<ForgeRecipe.Display> recipes, Transport transport) {
        super("Forge d’Renrenix", "ui/screens/forge/forge.html");
        this.position = position;
        // The default transport is available only when field_22787 and its method_1562() are
        // non-null and the channel can send FORGE_ACTION. It writes the position, then the action
        // with limit 16, then the recipe id with limit 48, and the receiving side must read them
        // in that same order.
        this.transport = transport == null
                ? new Transport() {
                    @Override
                    public boolean available() {
                        return field_22787 != null
                                && field_22787.method_1562() != null
                                && ClientPlayNetworking.canSend(ForgePackets.FORGE_ACTION);
                    }

                    @Override
                    public void send(class_2338 forgePosition, String action, String recipeId) {
                        class_2540 payload = new class_2540(Unpooled.buffer());
                        payload.method_10807(forgePosition);
                        payload.method_10788(action, 16);
                        payload.method_10788(recipeId, 48);
                        ClientPlayNetworking.send(ForgePackets.FORGE_ACTION, payload);
                    }
                }
                : transport;
        // The position passed here equals this.position, so the position check in acceptSnapshot
        // passes; documentReady is still false, so no refresh happens yet.
        acceptSnapshot(position, stage, activeRecipeId, ownerName, canOperate, stageRemainingMillis,
                actionCooldownRemainingMillis, serverStatus, recipes);
    }

    public class_2338 stationPosition() {
        return position;
    }

    /**
     * Called for every server update. Keeps the running recipe or the previous pick selected,
     * moves the catalogue page to it, and switches to the workbench whenever work is in progress.
     */
    public void acceptSnapshot(class_2338 position, String stage, String activeRecipeId,
                               String ownerName, boolean canOperate, long stageRemainingMillis,
                               long actionCooldownRemainingMillis, String serverStatus,
                               List<ForgeRecipe.Display> recipes) {
        // A snapshot for another forge is ignored; callers can use stationPosition() to route
        // updates.
        if (!this.position.equals(position)) return;
        // The previously selected id is read before recipes is replaced, because the same index
        // may point to a different recipe in the new list.
        String previousSelection = this.recipes != null && selectedRecipe >= 0
                && selectedRecipe < this.recipes.size() ? this.recipes.get(selectedRecipe).id() : "";
        // Any open confirmation describes the old state, so it is dismissed before the state
        // changes.
        if (confirming()) cancelConfirmation();
        this.stage = stage == null ? "idle" : stage;
        this.activeRecipeId = activeRecipeId == null ? "" : activeRecipeId;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.canOperate = canOperate;
        clock.snapshot(stageRemainingMillis, actionCooldownRemainingMillis);
        this.serverStatus = serverStatus == null ? "" : serverStatus;
        // List.copyOf throws NullPointerException if the list holds null elements.
        this.recipes = recipes == null ? List.of() : List.copyOf(recipes);
        // Keep the running recipe selected, otherwise the one the player had picked.
        int activeIndex = indexOfRecipe(this.activeRecipeId);
        if (activeIndex < 0) activeIndex = indexOfRecipe(previousSelection);
        // If neither the active recipe nor the previous pick is found, the first recipe is
        // selected; with an empty list this gives 0, which selectedRecipe() rejects by its bounds
        // check.
        selectedRecipe = Math.max(0, activeIndex);
        List<ForgeRecipe.Display> shown = shownRecipes();
        // Finds where the selection sits in the search-filtered view, or -1 if the query hides it.
        int shownIndex = -1;
        for (int index = 0; index < shown.size(); index++) {
            if (indexOfRecipe(shown.get(index).id()) == selectedRecipe) shownIndex = index;
        }
        // Only while idle does a hidden selection move to the first visible match, or to -1 if
        // none; during work the active recipe stays selected even when the query hides it.
        if ("idle".equals(this.stage) && shownIndex < 0) {
            selectedRecipe = shown.isEmpty() ? -1 : indexOfRecipe(shown.get(0).id());
        }
        // Page that contains the selection: a shown index of 4 gives page 4 / 3 = 1; a hidden
        // selection gives page 0.
        recipePage = Math.max(0, shownIndex) / RECIPES_PER_PAGE;
        request.snapshot();
        localNotice = "";
        status = statusText();
        // Work in progress always brings the workbench panel forward.
        if (!"idle".equals(this.stage)) section = "workbench";
        if (documentReady) refresh();
    }

    @Override
    protected boolean channelAvailable() { return transport.available(); }

    @Override
    protected void bindScreen(BindingContext bindings) {
        bindings.define("forge.search", query);
        bindings.define("forge.stage", stageLabel());
        bindings.define("forge.status", "");
        bindings.define("forge.owner", ownerName);
        bindings.define("forge.recipePage", "1 / 1");
        bindings.define("forge.resourcePage", "1 / 1");
        bindings.define("forge.resources.context", "");
        bindings.define("forge.actionLabel", actionLabel());
        bindings.define("forge.timer", "");
        bindings.define("forge.plan.icon", class_1799.field_8037);
        bindings.define("forge.plan.label", "");
        bindings.define("forge.plan.description", "");
        bindings.define("forge.plan.output", "");
        bindings.define("forge.plan.materials", "");
        bindings.define("forge.plan.workType", "");
        bindings.define("forge.plan.quality", "");
        bindings.define("forge.plan.mastery", "");
        bindings.define("forge.plan.availability", "");
        bindings.define("forge.plan.times", "");
        bindings.define("forge.process.icon", class_1799.field_8037);
        bindings.define("forge.process.label", "");
        bindings.define("forge.process.description", "");
        for (int slot = 0; slot < RECIPES_PER_PAGE; slot++) {
            bindings.define(recipePath(slot, "icon"), class_1799.field_8037);
            bindings.define(recipePath(slot, "label"), "");
            bindings.define(recipePath(slot, "description"), "");
            bindings.define(recipePath(slot, "availability"), "");
            bindings.define(recipePath(slot, "times"), "");
            bindings.define(recipePath(slot, "workType"), "");
            bindings.define(recipePath(slot, "quality"), "");
        }
        for (int slot = 0; slot < RESOURCES_PER_PAGE; slot++) {
            bindings.define(resourcePath(slot, "icon"), class_1799.field_8037);
            bindings.define(resourcePath(slot, "label"), "");
            bindings.define(resourcePath(slot, "counts"), "");
            bindings.define(resourcePath(slot, "missing"), "");
        }
    }

    /**
     * Marks the document usable and writes the kept query back into the search input, so a query
     * from before is shown again.
     */
    @Override protected void prepareScreen() {
        documentReady = true;
        setInputValue("forge-search", query);
    }

    /**
     * Search edits are ignored unless the screen is idle, not waiting on a request and not
     * confirming. An accepted edit resets both pages and selects the first match, or -1 when
     * nothing matches.
     */
    @Override protected void onDomInputChanged(UiElement source, String value) {
        if (!source.id().equals("forge-search") || request.blocked() || confirming()
                || !"idle".equals(stage)) return;
        query = value;
        recipePage = 0;
        List<ForgeRecipe.Display> visible = shownRecipes();
        selectedRecipe = visible.isEmpty() ? -1 : indexOfRecipe(visible.get(0).id());
        resourcePage = 0;
        refresh();
    }

    /**
     * The clicked card's data-slot is mapped onto the filtered view by page, then turned into a
     * full-list index by id. Example: page 1, slot 2 gives filtered index 1 * 3 + 2 = 5.
     */
    @UIAction("forge.recipe.select")
    private void selectRecipe(UiActionContext context) {
        if (!"idle".equals(stage) || request.blocked() || confirming()) return;
        int slot = sourceSlot(context, RECIPES_PER_PAGE);
        int selected = recipePage * RECIPES_PER_PAGE + slot;
        if (slot < 0 || selected < 0 || selected >= shownRecipes().size()) return;
        selectedRecipe = indexOfRecipe(shownRecipes().get(selected).id());
        resourcePage = 0;
        localNotice = "";
        // On compact layouts, jump straight to the workbench panel.
        if (authoredWidth() <= 1080 || authoredHeight() <= 400) section = "workbench";
        refresh();
        // In the compact layout the catalogue panel gets hidden, so focus moves to the workbench
        // instead of the clicked card.
        focus(authoredWidth() <= 1080 || authoredHeight() <= 400
                ? "forge-workbench" : "forge-recipe-" + slot);
    }

    @UIAction("forge.recipe.previous") private void previousRecipePage() {
        changeRecipePage(-1);
    }

    @UIAction("forge.recipe.next") private void nextRecipePage() {
        changeRecipePage(1);
    }

    @UIAction("forge.resource.previous") private void previousResourcePage() {
        changeResourcePage(-1);
    }

    @UIAction("forge.resource.next") private void nextResourcePage() {
        changeResourcePage(1);
    }

    /**
     * Starting a recipe and freeing an orphaned forge both ask for confirmation first, with
     * sendAction as the callback; the other stages send at once.
     */
    @UIAction("forge.perform") private void performForgeAction() {
        if (!canActNow() || !maySend()) return;
        if ("idle".equals(stage)) {
            // While idle, canActNow has already required a non-null selection, so label() is not
            // called on null here.
            confirm("Commencer cet ouvrage ?", selectedRecipe().label() + "\nLes matériaux requis et un support adapté doivent être disponibles.", this::sendAction);
        } else if ("orphaned".equals(stage)) {
            confirm("Libérer la forge ?", "Le travail abîmé sera libéré si vous en avez le droit.", this::sendAction);
        } else {
            sendAction();
        }
    }

    /**
     * Closing is refused while a confirmation dialog is open.
     */
    @UIAction("forge.close") private void closeForge() {
        if (!confirming()) method_25419();
    }

    /**
     * The status text is recomputed on every tick, but the whole document is re-rendered only when
     * the displayed timer value moves.
     */
    @Override public void method_25393() {
        super.method_25393();
        if (!documentReady) return;
        status = statusText();
        // Only re-render when the displayed timer value changes.
        long displayedTenths = clock.displayTenths();
        if (displayedTenths != renderedTimerTenths) {
            renderedTimerTenths = displayedTenths;
            refresh();
        }
    }

    @Override public void method_25419() { super.method_25419(); }

    /**
     * Pages wrap around: with 3 pages, next from page 2 gives floorMod(3, 3) = 0 and previous from
     * page 0 gives 2. The first recipe of the new page becomes selected, and Math.min keeps the
     * index inside the filtered list.
     */
    private void changeRecipePage(int direction) {
        int pages = recipePageCount();
        if (!"idle".equals(stage) || request.blocked() || confirming() || pages <= 1) return;
        recipePage = Math.floorMod(recipePage + direction, pages);
        selectedRecipe = indexOfRecipe(shownRecipes().get(Math.min(
                shownRecipes().size() - 1, recipePage * RECIPES_PER_PAGE)).id());
        resourcePage = 0;
        localNotice = "";
        refresh();
        focusControl(direction < 0 ? "forge-recipe-previous" : "forge-recipe-next");
    }

    /**
     * Unlike recipe paging, resource paging also works during work, but not while confirming. Only
     * the resource slots are redrawn, not the whole screen.
     */
    private void changeResourcePage(int direction) {
        int pages = resourcePageCount(visibleRecipe());
        if (confirming() || pages <= 1) return;
        resourcePage = Math.floorMod(resourcePage + direction, pages);
        refreshResources(visibleRecipe());
        focusControl(direction < 0 ? "forge-resource-previous" : "forge-resource-next");
    }

    /**
     * Page indexes are clamped before anything reads them, because a new query or snapshot can
     * shrink the page counts. The sub-refreshes run last, after the shared visibility and binding
     * updates.
     */
    @Override protected void refreshScreen() {
        boolean compact = authoredWidth() <= 1080 || authoredHeight() <= 400;
        setClass("forge-shell", "is-resource-view", section.equals("materials"));
        hidden("forge-actions", authoredHeight() <= 320 && section.equals("catalogue"));
        for (String id : List.of("catalogue", "workbench", "materials")) {
            hidden("forge-panel-" + id, compact && !section.equals(id));
            selected("forge-tab-" + id, section.equals(id));
        }
        // Example: page 2 with only 4 visible recipes (2 pages) is clamped to page 1.
        recipePage = Math.max(0, Math.min(recipePage, recipePageCount() - 1));
        ForgeRecipe.Display activeRecipe = visibleRecipe();
        resourcePage = Math.max(0, Math.min(resourcePage, resourcePageCount(activeRecipe) - 1));
        bindings().set("forge.stage", stageLabel());
        hidden("forge-stage-badge", stageLabel().isBlank());
        hidden("workflow-status", String.valueOf(bindings().value("workflow.status")).isBlank());
        bindings().set("forge.owner", ownerName);
        bindings().set("forge.recipePage", (recipePage + 1) + " / " + recipePageCount());
        bindings().set("forge.resourcePage", (resourcePage + 1) + " / "
                + resourcePageCount(activeRecipe));
        hidden("forge-recipes", !"idle".equals(stage));
        hidden("forge-process", "idle".equals(stage));
        hidden("forge-owner-line", "idle".equals(stage) || ownerName.isBlank());
        hidden("forge-plan-empty", activeRecipe != null);
        hidden("forge-plan-details", activeRecipe == null);
        hidden("forge-recipe-empty", !shownRecipes().isEmpty());
        disabled("forge-search", request.blocked() || !"idle".equals(stage));
        hidden("forge-recipe-pager", recipePageCount() <= 1);
        hidden("forge-resource-pager", resourcePageCount(activeRecipe) <= 1);
        setClass("forge-shell", "is-pending", request.blocked());
        // Exactly one stage class is switched on when the stage is one of these seven values; any
        // other stage switches all of them off.
        for (String candidate : new String[] { "idle", "heating", "hammering", "quench_ready",
                "quenching", "ready", "orphaned" }) {
            setClass("forge-shell", "stage-" + candidate, candidate.equals(stage));
            setClass("forge-stage-badge", "stage-" + candidate, candidate.equals(stage));
        }
        refreshRecipeCards();
        refreshPlan(activeRecipe);
        refreshResources(activeRecipe);
        refreshSteps();
        refreshTimers();
    }

    /**
     * Card slot s shows filtered index page * 3 + s. Unused slots are hidden and cleared so they
     * keep no text from an earlier page.
     */
    private void refreshRecipeCards() {
        int first = recipePage * RECIPES_PER_PAGE;
        for (int slot = 0; slot < RECIPES_PER_PAGE; slot++) {
            int index = first + slot;
            boolean available = index >= 0 && index < shownRecipes().size();
            hidden("forge-recipe-" + slot, !available);
            if (!available) {
                clearRecipeCard(slot);
                continue;
            }
            ForgeRecipe.Display recipe = shownRecipes().get(index);
            boolean ready = resourcesReady(recipe);
            bindings().set(recipePath(slot, "icon"), copy(recipe.output()));
            bindings().set(recipePath(slot, "label"), safe(recipe.label(), "Ouvrage"));
            bindings().set(recipePath(slot, "description"), safe(recipe.description(), ""));
            bindings().set(recipePath(slot, "availability"), ready
                    ? "RESSOURCES PRÊTES" : "RESSOURCES MANQUANTES");
            bindings().set(recipePath(slot, "times"), timingLabel(recipe));
            bindings().set(recipePath(slot, "workType"), workTypeLabel(recipe.workType()));
            bindings().set(recipePath(slot, "quality"), qualityLabel(recipe.quality()));
            // Compares full-list indexes, because selectedRecipe does not index the filtered view.
            selected("forge-recipe-" + slot, indexOfRecipe(recipe.id()) == selectedRecipe);
            setClass("forge-recipe-" + slot, "resources-ready", ready);
            setClass("forge-recipe-" + slot, "resources-missing", !ready);
            disabled("forge-recipe-" + slot, request.blocked() || !"idle".equals(stage));
        }
    }

    private void clearRecipeCard(int slot) {
        bindings().set(recipePath(slot, "icon"), class_1799.field_8037);
        for (String field : new String[] { "label", "description", "availability", "times", "workType", "quality" }) {
            bindings().set(recipePath(slot, field), "");
        }
        selected("forge-recipe-" + slot, false);
    }

    /**
     * With no recipe, both the plan and the process fields are blanked. Otherwise the process icon
     * gets its own method_7972() result instead of sharing the plan icon object.
     */
    private void refreshPlan(ForgeRecipe.Display recipe) {
        if (recipe == null) {
            bindings().set("forge.plan.icon", class_1799.field_8037);
            bindings().set("forge.process.icon", class_1799.field_8037);
            bindings().set("forge.process.label", "");
            bindings().set("forge.process.description", "");
            for (String field : new String[] { "label", "description", "output", "materials",
                    "workType", "quality", "mastery", "availability", "times" }) {
                bindings().set("forge.plan." + field, "");
            }
            return;
        }
        class_1799 output = copy(recipe.output());
        bindings().set("forge.plan.icon", output);
        bindings().set("forge.process.icon", output.method_7972());
        bindings().set("forge.process.label", safe(recipe.label(), "Ouvrage"));
        bindings().set("forge.process.description", safe(recipe.description(), ""));
        bindings().set("forge.plan.label", safe(recipe.label(), "Ouvrage"));
        bindings().set("forge.plan.description", safe(recipe.description(), ""));
        bindings().set("forge.plan.output", output.method_7947() + " × "
                + FrenchItemNames.name(output));
        bindings().set("forge.plan.materials", safe(recipe.materials(), ""));
        bindings().set("forge.plan.workType", workTypeLabel(recipe.workType()));
        bindings().set("forge.plan.quality", qualityLabel(recipe.quality()));
        bindings().set("forge.plan.mastery", "Maîtrise " + recipe.requiredMastery());
        bindings().set("forge.plan.times", timingLabel(recipe));
        bindings().set("forge.plan.availability", recipe.enabled()
                ? "Ouvrage autorisé par le catalogue" : "Ouvrage indisponible");
        // The free-text materials line is shown only as a fallback: it is hidden when structured
        // resources exist or the text is empty.
        hidden("forge-plan-materials",
                !recipe.resources().isEmpty() || recipe.materials() == null || recipe.materials().isBlank());
        setClass("forge-plan-state", "is-error", !recipe.enabled());
    }

    /**
     * Clamps its own page because changeResourcePage calls it directly, without going through
     * refreshScreen.
     */
    private void refreshResources(ForgeRecipe.Display recipe) {
        List<ForgeRecipe.MaterialDisplay> resources = recipe == null ? List.of()
                : recipe.resources();
        bindings().set("forge.resources.context", recipe == null
                ? "Choisissez un ouvrage."
                : safe(recipe.label(), "Ouvrage"));
        int pages = resourcePageCount(recipe);
        resourcePage = Math.max(0, Math.min(resourcePage, pages - 1));
        bindings().set("forge.resourcePage", (resourcePage + 1) + " / " + pages);
        int first = resourcePage * RESOURCES_PER_PAGE;
        for (int slot = 0; slot < RESOURCES_PER_PAGE; slot++) {
            int index = first + slot;
            boolean available = index >= 0 && index < resources.size();
            hidden("forge-resource-" + slot, !available);
            if (!available) {
                bindings().set(resourcePath(slot, "icon"), class_1799.field_8037);
                bindings().set(resourcePath(slot, "label"), "");
                bindings().set(resourcePath(slot, "counts"), "");
                bindings().set(resourcePath(slot, "missing"), "");
                continue;
            }
            ForgeRecipe.MaterialDisplay resource = resources.get(index);
            bindings().set(resourcePath(slot, "icon"), resourceIcon(resource));
            bindings().set(resourcePath(slot, "label"), localizedMaterialName(resource));
            bindings().set(resourcePath(slot, "counts"), resourceCounts(resource.required(),
                    resource.available()));
            // Shortages are shown only while idle; once work has started, missing counts are
            // blank.
            String missing = resourceShortage(resource.required(), resource.available(),
                    "idle".equals(stage));
            bindings().set(resourcePath(slot, "missing"), missing);
            hidden("forge-resource-missing-" + slot, missing.isBlank());
            setClass("forge-resource-" + slot, "is-enough", resource.enough());
            setClass("forge-resource-" + slot, "is-missing", !missing.isBlank());
        }
        hidden("forge-resource-empty", !resources.isEmpty());
        hidden("forge-resource-pager", pages <= 1);
    }

    /**
     * Three steps, numbered from currentStageIndex: ready (3) marks all three complete, and idle,
     * orphaned or an unknown stage (-1) marks none.
     */
    private void refreshSteps() {
        for (int step = 0; step < 3; step++) {
            setClass("forge-step-" + step, "is-complete", passed(step));
            setClass("forge-step-" + step, "is-active", currentStageIndex() == step);
        }
    }

    /**
     * The timer shows the longer of the stage time and the cooldown, and is hidden once both are
     * over.
     */
    private void refreshTimers() {
        long remaining = Math.max(stageRemaining(), actionCooldownRemaining());
        bindings().set("forge.actionLabel", request.blocked()
                ? "Demande transmise" : actionLabel());
        bindings().set("forge.timer", remaining > 0 ? formatSeconds(remaining) + " s" : "");
        bindings().set("forge.status", statusText());
        hidden("forge-timer", remaining <= 0);
        disabled("forge-action", !canActNow());
        int progress = stageProgress(activeRecipe());
        UiElement progressElement = element("forge-progress-fill").orElse(null);
        if (progressElement != null) {
            // Writes the bar width and its aria value, then invalidates styles so the new inline
            // width takes effect.
            progressElement.setAttribute("style", "width: " + progress + "%");
            progressElement.setAttribute("aria-valuenow", Integer.toString(progress));
            invalidateStyles();
        }
    }

    /**
     * canActNow is checked again because a confirmation callback can run after the state has
     * changed. Idle sends the selected recipe's id; every other stage sends activeRecipeId.
     */
    private void sendAction() {
        if (!canActNow()) return;
        String action = requestedAction();
        if (action.isBlank() || "idle".equals(stage) && recipes.isEmpty()) return;
        // While idle, canActNow has confirmed that selectedRecipe is in range, so this get does
        // not go out of bounds.
        String actionRecipe = "idle".equals(stage) ? recipes.get(selectedRecipe).id() : activeRecipeId;
        transmit(() -> transport.send(position, action, actionRecipe));
    }

    /**
     * Both heating and hammering send "hammer", and both quench stages send "quench"; an unknown
     * stage gives "", which blocks sending.
     */
    private String requestedAction() {
        return switch (stage) {
            case "idle" -> "heat";
            case "heating", "hammering" -> "hammer";
            case "quench_ready", "quenching" -> "quench";
            case "ready" -> "collect";
            case "orphaned" -> "recover";
            default -> "";
        };
    }

    /**
     * While either timer runs, the button shows a countdown, e.g. 1500 ms gives "Attendre · 1.5
     * s"; only afterwards does it show the stage verb.
     */
    private String actionLabel() {
        long remaining = Math.max(stageRemaining(), actionCooldownRemaining());
        if (remaining > 0) return "Attendre · " + formatSeconds(remaining) + " s";
        return switch (stage) {
            case "idle" -> "Chauffer";
            case "heating" -> "Marteler";
            case "hammering" -> "Terminer le martelage";
            case "quench_ready" -> "Tremper";
            case "quenching" -> "Sortir de l’eau";
            case "ready" -> "Récupérer";
            case "orphaned" -> "Libérer la forge";
            default -> "Attendre";
        };
    }

    /**
     * Priority: local notice, then server status, then a disabled or under-supplied selection
     * while idle, then the stage instruction or the owner line. A non-blank notice that
     * presentedStatus blanks still stops the fall-through and shows an empty status.
     */
    private String statusText() {
        if (!localNotice.isBlank()) return presentedStatus(localNotice);
        if (!serverStatus.isBlank()) return presentedStatus(serverStatus);
        ForgeRecipe.Display selected = selectedRecipe();
        if ("idle".equals(stage) && selected != null && !selected.enabled()) {
            return "Cet ouvrage est indisponible dans ce catalogue.";
        }
        if ("idle".equals(stage) && selected != null && !resourcesReady(selected)) {
            return "Il vous manque des ressources pour façonner cet ouvrage.";
        }
        return canOperate ? instruction() : "Cet ouvrage appartient à " + ownerName + ".";
    }

    // This particular server notice is never shown to the player.
    static String presentedStatus(String message) {
        return "Cette forge n'a pas encore reçu le sceau de la corporation.".equals(message)
                ? "" : message;
    }

    private String instruction() {
        return switch (stage) {
            case "idle" -> "";
            case "heating" -> stageRemaining() > 0
                    ? "Le métal chauffe au cœur du four."
                    : "Le métal est à bonne température : portez-le à l’enclume.";
            case "hammering" -> "Frappez avec mesure afin de donner sa forme à l’ouvrage.";
            case "quench_ready" -> "L’acier est prêt : plongez-le dans l’eau.";
            case "quenching" -> "Laissez la trempe fortifier l’ouvrage.";
            case "ready" -> "Votre ouvrage est achevé. Vous pouvez le reprendre.";
            case "orphaned" -> "Un registre abîmé attend l’intendant de la forge.";
            default -> "";
        };
    }

    private String stageLabel() {
        return switch (stage) {
            case "idle" -> "";
            case "heating" -> "CHAUFFE";
            case "hammering" -> "MARTELAGE";
            case "quench_ready" -> "PRÊT À TREMPER";
            case "quenching" -> "TREMPE";
            case "ready" -> "TERMINÉ";
            case "orphaned" -> "REGISTRE BRISÉ";
            default -> "INCONNU";
        };
    }

    /**
     * An action needs all of these: no pending request, an open channel, permission, and timers at
     * zero. While idle it also needs an enabled selection whose resources are all sufficient.
     */
    private boolean canActNow() {
        ForgeRecipe.Display selected = selectedRecipe();
        boolean selectionIsUsable = !"idle".equals(stage)
                || selected != null && selected.enabled() && resourcesReady(selected);
        return !request.blocked() && channelAvailable() && canOperate
                && (!"idle".equals(stage) || !recipes.isEmpty())
                && selectionIsUsable && !requestedAction().isBlank()
                && stageRemaining() <= 0 && actionCooldownRemaining() <= 0;
    }

    // Each timed stage fills roughly a third of the bar; untimed progress snaps to the stage end.
    private int stageProgress(ForgeRecipe.Display activeRecipe) {
        // Example for a timed stage: hammering with hammerMillis 10000 and 2500 ms left gives
        // elapsed 0.75, so 34 + round(24) = 58. When the time has run out or the stage is untimed,
        // heating shows 33, hammering 66, quenching 99, quench_ready 67, ready 100 and the rest 0.
        int base = switch (stage) {
            case "heating" -> 0;
            case "hammering" -> 34;
            case "quench_ready", "quenching" -> 67;
            case "ready" -> 100;
            default -> 0;
        };
        if (activeRecipe != null && isTimedStage() && stageRemaining() > 0) {
            long total = switch (stage) {
                case "heating" -> activeRecipe.heatMillis();
                case "hammering" -> activeRecipe.hammerMillis();
                case "quenching" -> activeRecipe.waterMillis();
                default -> 1;
            };
            // Math.max(1, total) prevents a division by zero for a zero duration, and Math.min
            // clamps the ratio when more time is left than the recipe's total.
            float elapsed = 1.0F - Math.min(1.0F, (float) stageRemaining() / Math.max(1, total));
            // Capped at 99 so that only the ready stage shows a full bar.
            return Math.min(99, base + Math.round(elapsed * 32));
        }
        return switch (stage) {
            case "heating" -> 33;
            case "hammering" -> 66;
            case "quenching" -> 99;
            default -> base;
        };
    }

    private boolean passed(int step) { return currentStageIndex() > step; }
    /**
     * Both quench stages share step 2; ready is 3, one past the last step, so every step counts as
     * passed.
     */
    private int currentStageIndex() {
        return switch (stage) { case "heating" -> 0; case "hammering" -> 1;
            case "quench_ready", "quenching" -> 2; case "ready" -> 3; default -> -1; };
    }
    private boolean isTimedStage() {
        return "heating".equals(stage) || "hammering".equals(stage) || "quenching".equals(stage);
    }
    private long stageRemaining() { return clock.stageRemaining(); }
    private long actionCooldownRemaining() { return clock.cooldownRemaining(); }

    /**
     * While idle the panels describe the player's selection; otherwise they describe the running
     * recipe, which may be null if its id is not in the list.
     */
    private ForgeRecipe.Display visibleRecipe() {
        return "idle".equals(stage) ? selectedRecipe() : activeRecipe();
    }
    private ForgeRecipe.Display activeRecipe() {
        int index = indexOfRecipe(activeRecipeId);
        return index < 0 ? null : recipes.get(index);
    }
    private ForgeRecipe.Display selectedRecipe() {
        return selectedRecipe >= 0 && selectedRecipe < recipes.size()
                ? recipes.get(selectedRecipe) : null;
    }
    /**
     * Linear search for the first id match; an empty or unknown id gives -1.
     */
    private int indexOfRecipe(String id) {
        for (int index = 0; index < recipes.size(); index++) {
            if (recipes.get(index).id().equals(id)) return index;
        }
        return -1;
    }
    /**
     * Ceiling division with at least one page: 7 recipes give (7 + 2) / 3 = 3 pages, and 0 recipes
     * give 1.
     */
    private int recipePageCount() {
        return Math.max(1, (shownRecipes().size() + RECIPES_PER_PAGE - 1) / RECIPES_PER_PAGE);
    }
    /**
     * Recomputed on every call, with no cache. Matches a case-insensitive substring of the label,
     * description, work type and quality joined by spaces; an empty query matches every recipe.
     */
    private List<ForgeRecipe.Display> shownRecipes() {
        String needle = query.toLowerCase(Locale.ROOT).trim();
        return recipes.stream().filter(recipe -> (recipe.label() + " "
                + recipe.description() + " " + recipe.workType() + " "
                + recipe.quality()).toLowerCase(Locale.ROOT).contains(needle)).toList();
    }
    /**
     * Example: 9 resources give (9 + 3) / 4 = 3 pages; a null recipe or no resources gives 1.
     */
    private static int resourcePageCount(ForgeRecipe.Display recipe) {
        int resources = recipe == null ? 0 : recipe.resources().size();
        return Math.max(1, (resources + RESOURCES_PER_PAGE - 1) / RESOURCES_PER_PAGE);
    }

    /**
     * allMatch is true for an empty list, so a recipe with no listed resources counts as ready.
     */
    private static boolean resourcesReady(ForgeRecipe.Display recipe) {
        return recipe != null && recipe.resources().stream()
                .allMatch(ForgeRecipe.MaterialDisplay::enough);
    }

    // A negative availability means the supply is unlimited.
    static String resourceCounts(int required, int available) {
        return "Requis : " + required
                + (available < 0 ? " · Disponible : illimité"
                : " · Dans le sac : " + available);
    }

    /**
     * Example: required 5 with 2 available gives "Manque : 3"; an unlimited supply, enough supply
     * or a false flag gives "".
     */
    static String resourceShortage(int required, int available, boolean requirementsMatter) {
        int missing = available < 0 ? 0 : Math.max(0, required - available);
        return requirementsMatter && missing > 0 ? "Manque : " + missing : "";
    }

    /**
     * Each duration goes through seconds(), so 2500 ms shows as 2 s and 0 ms or 400 ms shows as 1
     * s.
     */
    private static String timingLabel(ForgeRecipe.Display recipe) {
        return "Chauffe " + seconds(recipe.heatMillis()) + " s  •  "
                + "Martelage " + seconds(recipe.hammerMillis()) + " s  •  "
                + "Trempe " + seconds(recipe.waterMillis()) + " s";
    }

    /**
     * The target panel comes from the source's data-view attribute; any value other than the three
     * panel names is ignored.
     */
    @UIAction("forge.view")
    private void changeSection(UiActionContext context) {
        if (confirming()) return;
        String view = context.source().attribute("data-view");
        if (!List.of("catalogue", "workbench", "materials").contains(view)) return;
        section = view;
        refresh();
        focus("forge-" + view);
    }

    // Switches to the panel that contains the given element.
    @Override protected void resized(String focusedId) {
        UiElement focused = element(focusedId).orElse(null);
        UiElement current = focused;
        while (current != null) {
            for (String id : List.of("catalogue", "workbench", "materials")) {
                if (current.id().equals("forge-panel-" + id)) section = id;
            }
            current = current.parent();
        }
    }

    /**
     * An unparsable id, or one the registry maps to class_1802.field_8162, falls back to the label
     * from the server, or a fixed text if that is blank.
     */
    private static String localizedMaterialName(ForgeRecipe.MaterialDisplay material) {
        class_2960 itemId = class_2960.method_12829(material.itemId());
        if (itemId != null) {
            class_1792 item = class_7923.field_41178.method_17966(itemId)
                    .orElse(class_1802.field_8162);
            if (item != class_1802.field_8162) {
                return FrenchItemNames.name(new class_1799(item),
                        safe(material.label(), "Matériau inconnu"));
            }
        }
        return safe(material.label(), "Matériau inconnu");
    }

    /**
     * The same lookup as the name, but any failure gives class_1799.field_8037.
     */
    private static class_1799 resourceIcon(ForgeRecipe.MaterialDisplay material) {
        class_2960 itemId = class_2960.method_12829(material.itemId());
        if (itemId == null) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_17966(itemId)
                .orElse(class_1802.field_8162);
        return item == class_1802.field_8162 ? class_1799.field_8037 : new class_1799(item);
    }

    /**
     * Null is mapped to "" before the switch, because switching on a null String throws
     * NullPointerException. Unknown values are shown trimmed.
     */
    private static String workTypeLabel(String value) {
        return switch (value == null ? "" : value) {
            case "fabrication" -> "Fabrication";
            case "reparation" -> "Réparation";
            case "reforge" -> "Reforge";
            default -> safe(value, "Ouvrage");
        };
    }

    private static String qualityLabel(String value) {
        return switch (value == null ? "" : value) {
            case "standard" -> "Standard";
            case "bonne" -> "Bonne qualité";
            case "excellente" -> "Excellente";
            case "chef_oeuvre" -> "Chef-d’œuvre";
            default -> safe(value, "Qualité consignée");
        };
    }

    /**
     * A missing data-slot becomes "", which fails to parse; this and any out-of-range number give
     * -1, which callers reject.
     */
    private static int sourceSlot(UiActionContext context, int slots) {
        String value = context.sourceElement().map(element -> element.attribute("data-slot")).orElse("");
        try {
            int slot = Integer.parseInt(value);
            return slot >= 0 && slot < slots ? slot : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * A null source, or one whose method_7960() is true, becomes class_1799.field_8037; anything
     * else yields its method_7972() result.
     */
    private static class_1799 copy(class_1799 source) {
        return source == null || source.method_7960() ? class_1799.field_8037 : source.method_7972();
    }
    private static String recipePath(int slot, String field) {
        return "forge.recipe." + slot + "." + field;
    }
    private static String resourcePath(int slot, String field) {
        return "forge.resource." + slot + "." + field;
    }
    /**
     * Integer division rounds down, with a floor of 1 second.
     */
    private static long seconds(long millis) { return Math.max(1, millis / 1000); }
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the client locale is.
     */
    private static String formatSeconds(long millis) {
        return String.format(Locale.ROOT, "%.1f", millis / 1000.0);
    }
    /**
     * Blank or null values take the fallback; other values are returned trimmed.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Seam for sending forge actions; the second constructor accepts a replacement, and null
     * selects the packet-based default.
     */
    public interface Transport {
        boolean available();
        void send(class_2338 position, String action, String recipeId);
    }
}
