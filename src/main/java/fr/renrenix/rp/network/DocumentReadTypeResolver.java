package fr.renrenix.rp.network;

import fr.renrenix.rp.documents.DocumentTypeKeys;

/**
 * Délègue la résolution des types de document lus sur le réseau.
 */
final class DocumentReadTypeResolver {
    private DocumentReadTypeResolver() {
    }

    /**
     * Both methods forward unchanged to DocumentTypeKeys, where the actual rules live.
     */
    static String resolve(String technicalType, String legacyType) {
        return DocumentTypeKeys.resolve(technicalType, legacyType);
    }

    static boolean isSupported(String type) {
        return DocumentTypeKeys.isSupported(type);
    }
}
