/*
 * Describes pending player-shop actions and the confirmation text shown for each. Factories build
 * a PendingMutation from either creation inputs or snapshot entries, the compact constructor
 * normalises every field, and promptFor maps the mutation's kind to a heading, a question and a
 * summary line.
 */
package fr.renrenix.rp.client.screen;

final class PlayerShopPresentation {
    private PlayerShopPresentation() {}

    /**
     * The seven shop actions that can need confirmation; promptFor handles each one.
     */
    enum MutationKind {
        BUY,
        CREATE_OFFER,
        CANCEL_OFFER,
        CREATE_REQUEST,
        FULFILL_REQUEST,
        CANCEL_REQUEST,
        CLAIM_REQUEST
    }

    /** Immutable mutation awaiting confirmation. */
    record PendingMutation(
            MutationKind kind, int offerId, String requestId,
            String subject, String details, String coinType, int price, int quantity) {
        /**
         * Only kind is mandatory. Null strings become empty, a blank subject becomes "Action de
         * boutique", and a negative price or quantity is clamped to 0 (for example, -5 becomes 0).
         */
        PendingMutation {
            if (kind == null) {
                throw new IllegalArgumentException("Le type de mutation est requis.");
            }
            requestId = requestId == null ? "" : requestId;
            subject = subject == null || subject.isBlank()
                    ? "Action de boutique" : subject.trim();
            details = details == null ? "" : details.trim();
            coinType = coinType == null ? "" : coinType;
            price = Math.max(0, price);
            quantity = Math.max(0, quantity);
        }

        /**
         * Only the two creation kinds are accepted, and offerId 0 and an empty requestId mark that
         * no existing entry is referenced.
         */
        static PendingMutation forCreation(
                MutationKind kind, String subject, String details,
                String coinType, int price, int quantity) {
            if (kind != MutationKind.CREATE_OFFER && kind != MutationKind.CREATE_REQUEST) {
                throw new IllegalArgumentException("Cette fabrique est réservée aux créations.");
            }
            return new PendingMutation(kind, 0, "", subject, details, coinType, price, quantity);
        }

        /**
         * Details are pre-formatted from the entry; for example, amount 3, item "Fer" and price
         * "12" give "3x Fer · 12". Coin type, price and quantity stay empty or 0 because the price
         * is already in the text.
         */
        static PendingMutation forOffer(MutationKind kind, PlayerShopSnapshot.ShopEntry offer) {
            if (kind != MutationKind.BUY && kind != MutationKind.CANCEL_OFFER) {
                throw new IllegalArgumentException("Cette fabrique est réservée aux offres.");
            }
            return new PendingMutation(kind, offer.id(), "", offer.title(),
                    offer.amount() + "x " + offer.itemName() + " · " + offer.price(),
                    "", 0, 0);
        }

        /**
         * An owned request with status "fulfilled" becomes CLAIM_REQUEST, any other owned request
         * becomes CANCEL_REQUEST, and any request not owned becomes FULFILL_REQUEST whatever its
         * status.
         */
        static PendingMutation forRequest(PlayerShopSnapshot.RequestEntry request) {
            MutationKind kind = request.owned()
                    ? "fulfilled".equals(request.status())
                    ? MutationKind.CLAIM_REQUEST : MutationKind.CANCEL_REQUEST
                    : MutationKind.FULFILL_REQUEST;
            return new PendingMutation(kind, 0, request.id(), request.title(),
                    request.amount() + "x " + request.itemName() + " · " + request.price(),
                    "", 0, 0);
        }
    }

    /** Text shown when confirming a market mutation. */
    record ConfirmationPrompt(String heading, String question, String details) {}

    /**
     * A null mutation throws; otherwise the switch covers every MutationKind, and each summary is
     * subject and details joined by " · ".
     */
    static ConfirmationPrompt promptFor(PendingMutation mutation) {
        if (mutation == null) {
            throw new IllegalArgumentException("Une mutation est requise pour la confirmation.");
        }
        return switch (mutation.kind()) {
            case CREATE_OFFER -> new ConfirmationPrompt("CONFIRMATION DE VENTE",
                    "Créer cette offre ?", mutation.subject() + " · " + mutation.details());
            case BUY -> new ConfirmationPrompt("CONFIRMATION D'ACHAT",
                    "Acheter cette offre ?", mutation.subject() + " · " + mutation.details());
            case CANCEL_OFFER -> new ConfirmationPrompt("CONFIRMATION DE RETRAIT",
                    "Retirer cette offre ?", mutation.subject() + " · " + mutation.details());
            case CREATE_REQUEST -> new ConfirmationPrompt("CONFIRMATION DE DEMANDE",
                    "Créer cette demande d'achat ?", mutation.subject() + " · " + mutation.details());
            case FULFILL_REQUEST -> new ConfirmationPrompt("CONFIRMATION DE LIVRAISON",
                    "Fournir cette demande ?", mutation.subject() + " · " + mutation.details());
            case CANCEL_REQUEST -> new ConfirmationPrompt("CONFIRMATION D'ANNULATION",
                    "Annuler cette demande ?", mutation.subject() + " · " + mutation.details());
            case CLAIM_REQUEST -> new ConfirmationPrompt("CONFIRMATION DE RÉCUPÉRATION",
                    "Récupérer cette demande ?", mutation.subject() + " · " + mutation.details());
        };
    }
}
