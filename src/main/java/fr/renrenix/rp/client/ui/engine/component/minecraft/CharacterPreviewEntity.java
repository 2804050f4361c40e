package fr.renrenix.rp.client.ui.engine.component.minecraft;

/**
 * Marqueur de l'entité de prévisualisation créée par le composant joueur.
 */
public interface CharacterPreviewEntity {
}
