package fr.renrenix.rp.client.screen;

/** Decides whether a result closes the modal or leaves recovery options available. */
final class CharacterCreationResultPolicy {
    static final String ALREADY_CREATED_ERROR =
            "screen.renrenix_rp.character_creation.error.already_created";

    private CharacterCreationResultPolicy() {
    }

    static boolean closesScreen(boolean success, String message) {
        // Success closes the modal, and so does the already-created error. Every other failure
        // leaves the modal open.
        return success || ALREADY_CREATED_ERROR.equals(message);
    }
}
