package fr.renrenix.rp.client.ui;

/**
 * Single no-argument hook; implementers must keep the renrenix$ method name unchanged.
 */
public interface ChippedAnvilClientAccess {
    void renrenix$useChippedAnvilPresentation();
}
