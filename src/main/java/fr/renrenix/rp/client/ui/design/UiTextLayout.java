package fr.renrenix.rp.client.ui.design;

/**
 * Coordonnées de départ communes au texte centré, sans dépendre d'une police
 * ni d'un contexte graphique Minecraft.
 */
public final class UiTextLayout {
    private UiTextLayout() {
    }

    /**
     * A negative width counts as 0. Text wider than the bounds starts left of bounds.x.
     */
    public static int centeredX(UiRect bounds, int measuredTextWidth) {
        return bounds.x() + (bounds.width() - Math.max(0, measuredTextWidth)) / 2;
    }

    public static int centeredBaselineY(UiRect bounds, int fontHeight) {
        return bounds.y() + (bounds.height() - Math.max(0, fontHeight)) / 2;
    }

    public static int rightAlignedX(UiRect bounds, int measuredTextWidth) {
        return bounds.right() - Math.max(0, measuredTextWidth);
    }
}
