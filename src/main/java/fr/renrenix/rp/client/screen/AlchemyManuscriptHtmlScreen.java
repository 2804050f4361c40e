/*
 * Shows an alchemy manuscript: its label, rarity, description and up to sixteen ingredient slots,
 * in two sections that alternate on narrow screens. The learn action opens a confirmation, then
 * sends the recipe id through the learn request. refreshScreen keys the learn button and its label
 * off the inherited request state. applyResult later swaps in a rebuilt view carrying the server's
 * outcome, and conditionText derives the status line from the view, preferring a non-blank status.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.AlchemyManuscriptView;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeRarity;
import fr.renrenix.rp.network.AlchemyPackets;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;

/** Écran HTML pour l’étude d’un manuscrit alchimique.
 * La lecture n’utilise pas le réseau ; l’étude transmet l’identifiant de la
 * recette au serveur. */
public final class AlchemyManuscriptHtmlScreen extends RenrenixWorkflowScreen
        implements AlchemyManuscriptResultReceiver {
    /**
     * Fixed number of ingredient bindings; ingredients past the sixteenth get no slot, and slots
     * past the list end are bound empty and hidden.
     */
    private static final int INGREDIENT_SLOTS = 16;

    /**
     * Not final because applyResult replaces it with a rebuilt view after a server result.
     */
    private AlchemyManuscriptView view;
    private final AlchemyManuscriptLearnRequest learnRequest;
    private final BooleanSupplier availability;
    private String section = "reading";

    public AlchemyManuscriptHtmlScreen(AlchemyManuscriptView view,
            AlchemyManuscriptLearnRequest learnRequest) {
        this(view, learnRequest, null);
    }

    public AlchemyManuscriptHtmlScreen(AlchemyManuscriptView view,
            AlchemyManuscriptLearnRequest learnRequest,
            BooleanSupplier availability) {
        super("Manuscrit alchimique", "ui/screens/alchemy_manuscript/alchemy_manuscript.html");
        this.view = Objects.requireNonNull(view, "view");
        this.learnRequest = Objects.requireNonNull(learnRequest, "learnRequest");
        // Without a supplier, sending counts as possible only while field_22787 and its
        // method_1562 are non-null and the learn packet can be sent; the check runs on each call
        // to channelAvailable.
        this.availability = availability == null
                ? () -> field_22787 != null
                    && field_22787.method_1562() != null
                    && ClientPlayNetworking.canSend(AlchemyPackets.ALCHEMY_MANUSCRIPT_LEARN)
                : availability;
        // The initial inherited status follows the same rules as the condition line.
        this.status = conditionText();
    }

    @Override
    protected boolean channelAvailable() {
        return availability.getAsBoolean();
    }

    @Override
    protected void bindScreen(BindingContext b) {
        b.define("manuscript.label", view.label());
        b.define("manuscript.rarity", view.rarity());
        b.define("manuscript.description", view.description());
        b.define("manuscript.condition", conditionText());
        b.define("manuscript.learnLabel", "Apprendre la recette");
        for (int i = 0; i < INGREDIENT_SLOTS; i++) {
            AlchemyManuscriptView.Ingredient ingredient = ingredient(i);
            // Missing slots bind class_1799.field_8037 and empty strings so every binding name
            // exists; a count of 3 shows "×3".
            b.define("ingredient." + i + ".icon",
                    ingredient == null ? class_1799.field_8037 : ingredient.icon());
            b.define("ingredient." + i + ".label", ingredient == null ? "" : ingredient.label());
            b.define("ingredient." + i + ".count", ingredient == null ? "" : "×" + ingredient.count());
        }
    }

    @Override
    protected void refreshScreen() {
        Optional<AlchemyRecipeRarity> rarity =
                AlchemyRecipeRarity.find(view.rarity());
        // At most one is-<id> class ends up set, the one matching the rarity string; an unknown
        // rarity clears them all.
        for (AlchemyRecipeRarity known :
                AlchemyRecipeRarity.values())
            setClass("manuscript-rarity", "is-" + known.id(), rarity.orElse(null) == known);

        // At 760 or less only the chosen section's panel is shown; wider screens show both.
        boolean compact = authoredWidth() <= 760.0;
        hidden("manuscript-panel-reading", compact && !section.equals("reading"));
        hidden("manuscript-panel-ingredients", compact && !section.equals("ingredients"));
        selected("manuscript-tab-reading", section.equals("reading"));
        selected("manuscript-tab-ingredients", section.equals("ingredients"));
        bindings().set("manuscript.condition", conditionText());
        // A known recipe outranks a pending request, so it reads "Recette connue" even while the
        // request is blocked.
        bindings().set("manuscript.learnLabel", view.alreadyKnown()
                ? "Recette connue"
                : request.blocked() ? "Demande transmise" : "Apprendre la recette");
        // Disabled while a request is pending, when the recipe is known or not learnable, or when
        // the channel is unavailable.
        disabled("manuscript-learn", request.blocked() || view.alreadyKnown()
                || !view.canLearn() || !channelAvailable());
        setClass("manuscript-condition", "is-success", view.alreadyKnown());
        setClass("manuscript-condition", "is-error", error);
        for (int i = 0; i < INGREDIENT_SLOTS; i++)
            hidden("ingredient-slot-" + i, ingredient(i) == null);
        hidden("manuscript-empty-ingredients", !view.ingredients().isEmpty());
    }

    @UIAction("manuscript.reading")
    private void reading() {
        // Section changes are ignored while a confirmation is open.
        if (confirming()) return;
        section = "reading";
        refresh();
        focus("manuscript-reading");
    }

    @UIAction("manuscript.ingredients")
    private void ingredients() {
        if (confirming()) return;
        section = "ingredients";
        refresh();
        focus("manuscript-ingredients");
    }

    @UIAction("manuscript.learn")
    private void learn() {
        if (!maySend() || view.alreadyKnown() || !view.canLearn()) return;

        // The id is read now so the confirmed callback sends the recipe shown at click time.
        String recipeId = view.recipeId();
        confirm(
                "Étudier cette recette ?",
                view.label()
                        + "\nLe manuscrit sera consommé uniquement si la formule a bien été apprise.",
                () -> transmit(() -> {
                    // A false return means nothing was sent; the screen calls request.snapshot(),
                    // marks the error and asks for the manuscript to be reopened.
                    if (!learnRequest.send(recipeId)) {
                        request.snapshot();
                        error = true;
                        status = "Demande non transmise. Fermez puis rouvrez le manuscrit pour renouveler son contexte.";
                        refresh();
                    }
                }));
    }

    @Override
    public void applyResult(boolean learned, boolean alreadyKnown, String serverStatus) {
        // Results arriving while no request is blocked are ignored.
        if (!request.blocked()) return;
        // Known stays true once set; learned false with alreadyKnown true gives known true,
        // canLearn false and no error.
        boolean known = learned || alreadyKnown || view.alreadyKnown();
        view = new AlchemyManuscriptView(
                view.recipeId(),
                view.label(),
                view.description(),
                view.rarity(),
                view.ingredients(),
                view.nonce(),
                view.mainHand(),
                known,
                view.canLearn() && !known,
                serverStatus);
        request.snapshot();
        // An error only when the server neither taught the recipe nor reported it as already
        // known.
        error = !learned && !alreadyKnown;
        status = conditionText();
        refresh();
    }

    @Override
    protected void resized(String id) {
        // Walks from the element up its parents; inside a section panel, section follows that
        // panel, so the compact layout shows the panel holding it.
        for (UiElement current = element(id).orElse(null); current != null; current = current.parent()) {
            if (current.id().equals("manuscript-panel-reading")) section = "reading";
            if (current.id().equals("manuscript-panel-ingredients")) section = "ingredients";
        }
    }

    private String conditionText() {
        // A non-blank view status wins, then the known and unlearnable messages, then the default
        // consumption notice.
        if (!view.status().isBlank()) return view.status();
        if (view.alreadyKnown()) return "Cette recette est déjà connue.";
        if (!view.canLearn()) return "Ce manuscrit ne peut pas être appris dans le contexte actuel.";
        return "Le manuscrit est consommé après l’enregistrement réussi de la recette.";
    }

    private AlchemyManuscriptView.Ingredient ingredient(int i) {
        // Out-of-range indices, including negatives, give null, which hides the slot and binds
        // empty values.
        return i >= 0 && i < view.ingredients().size() ? view.ingredients().get(i) : null;
    }
}
