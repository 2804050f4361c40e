package fr.renrenix.rp.client.ui.engine.component;

import fr.renrenix.rp.client.ui.engine.component.minecraft.ItemComponent;
import fr.renrenix.rp.client.ui.engine.component.minecraft.PlayerComponent;
import fr.renrenix.rp.client.ui.engine.component.minecraft.PlayerHeadComponent;
import fr.renrenix.rp.client.ui.engine.component.minecraft.ProgressComponent;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Catalogue des composants rendus par le moteur déclaratif.
 */
public final class UiComponentRegistry {
    /**
     * Keys are tags in the trimmed, lower-case form that normalize produces, and the map keeps
     * registration order.
     */
    private final Map<String, UiComponent> components = new LinkedHashMap<>();

    /**
     * Enregistre un composant pour une balise spécifique.
     *
     * @param tagName la balise du composant
     * @param component le composant à enregistrer
     * @return l'instance de UiComponentRegistry
     */
    public UiComponentRegistry register(String tagName, UiComponent component) {
        // A null tag becomes an empty string here and is then rejected as blank.
        String tag = normalize(tagName);
        if (tag.isBlank()) {
            throw new IllegalArgumentException("A component tag cannot be blank");
        }
        // putIfAbsent leaves the first component in place. Tags that differ only in case or
        // surrounding spaces, such as "MC-Item" and " mc-item", collide here and throw.
        if (components.putIfAbsent(tag, Objects.requireNonNull(component, "component")) != null) {
            throw new IllegalArgumentException("A component is already registered for <" + tag + ">");
        }
        return this;
    }

    /**
     * Vérifie si un composant est enregistré pour un élément donné.
     *
     * @param element l'élément UI à vérifier
     * @return true si un composant est enregistré, false sinon
     */
    public boolean contains(UiElement element) {
        // Lookups use tagName() as it is, without normalizing, so they match only when the
        // element's tag is already trimmed and lower-case.
        return components.containsKey(element.tagName());
    }

    /**
     * Vérifie si le composant pour un élément donné participe au lot de formes.
     *
     * @param element l'élément UI à vérifier
     * @return true si le composant participe au lot de formes, false sinon
     */
    public boolean participatesInShapeBatch(UiElement element) {
        UiComponent component = components.get(element.tagName());
        // Unknown tags never join the shape batch.
        return component != null && component.participatesInShapeBatch();
    }

    /**
     * Rend un composant à l'aide du contexte fourni.
     *
     * @param context le contexte de rendu pour le composant
     * @return true si un composant a été trouvé et rendu, false sinon
     */
    public boolean render(UiComponentContext context) {
        // Returning false for an unknown tag lets the caller handle the element some other way.
        UiComponent component = components.get(context.element().tagName());
        if (component == null) {
            return false;
        }
        component.render(context);
        return true;
    }

    /**
     * Gère un clic de souris sur un élément.
     *
     * @param element l'élément concerné
     * @param mouseX la position X de la souris
     * @param mouseY la position Y de la souris
     * @param button le bouton de souris cliqué
     * @return true si l'événement a été consommé, false sinon
     */
    public boolean mouseClicked(UiElement element, double mouseX, double mouseY, int button) {
        UiComponent component = components.get(element.tagName());
        // An unknown tag leaves the click unconsumed, as it does for the other pointer methods
        // below.
        return component != null && component.mouseClicked(element, mouseX, mouseY, button);
    }

    /**
     * Gère un déplacement de souris pendant un clic.
     *
     * @param element l'élément concerné
     * @param mouseX la position X de la souris
     * @param mouseY la position Y de la souris
     * @param button le bouton de souris enfoncé
     * @param deltaX le déplacement horizontal
     * @param deltaY le déplacement vertical
     * @return true si l'événement a été consommé, false sinon
     */
    public boolean mouseDragged(UiElement element, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        UiComponent component = components.get(element.tagName());
        return component != null && component.mouseDragged(element, mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Gère le relâchement d'un bouton de souris sur un élément.
     *
     * @param element l'élément concerné
     * @param mouseX la position X de la souris
     * @param mouseY la position Y de la souris
     * @param button le bouton de souris relâché
     * @return true si l'événement a été consommé, false sinon
     */
    public boolean mouseReleased(UiElement element, double mouseX, double mouseY, int button) {
        UiComponent component = components.get(element.tagName());
        return component != null && component.mouseReleased(element, mouseX, mouseY, button);
    }

    /**
     * Annule le suivi du pointeur pour un élément donné.
     *
     * @param element l'élément concerné
     */
    public void cancelPointer(UiElement element) {
        UiComponent component = components.get(element.tagName());
        if (component != null) {
            component.cancelPointer(element);
        }
    }

    /**
     * Gère le défilement de la molette sur un élément.
     *
     * @param element l'élément concerné
     * @param verticalAmount la quantité de défilement
     * @return true si l'événement a été consommé, false sinon
     */
    public boolean mouseScrolled(UiElement element, double verticalAmount) {
        UiComponent component = components.get(element.tagName());
        return component != null && component.mouseScrolled(element, verticalAmount);
    }

    /**
     * Rend l'infobulle d'un composant.
     *
     * @param context le contexte contenant les informations nécessaires au rendu
     */
    public void renderTooltip(UiComponentContext context) {
        UiComponent component = components.get(context.element().tagName());
        if (component != null) {
            component.renderTooltip(context);
        }
    }

    /**
     * Each call builds new component instances, so per-element state such as PlayerComponent
     * previews is not shared between registries.
     */
    public static UiComponentRegistry minecraftDefaults() {
        // "mc-item" and "mc-item-slot" use separate instances of the same class. Only the slot
        // variant draws a framed background.
        ItemComponent item = new ItemComponent(false);
        return new UiComponentRegistry()
                .register("renrenix-icon", new RenrenixIconComponent())
                .register("renrenix-nine-slice", new RenrenixNineSliceComponent())
                .register("mc-player", new PlayerComponent())
                .register("mc-player-head", new PlayerHeadComponent())
                .register("mc-item", item)
                .register("mc-item-slot", new ItemComponent(true))
                .register("mc-progress", new ProgressComponent());
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lower-casing the same whatever the user's locale is, for example with
        // the Turkish dotted and dotless i.
        return Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
    }
}
