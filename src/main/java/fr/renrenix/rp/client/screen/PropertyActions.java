/*
 * Maps each property menu action's wire name to a page index and a confirmation prompt, and
 * decides from a PropertyMenuSnapshot whether a page may be opened or changed. A caller would look
 * up an action with find, then check canOpen and canMutate for that action's page.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.data.PropertyMenuPagePolicy;

final class PropertyActions {
    enum Action {
        ADD("add", 0, "Ajouter cet habitant ?"),
        REMOVE("remove", 0, "Retirer cet habitant ?"),
        DEPOSIT("deposit", 1, "Déposer cette somme ?"),
        WITHDRAW("withdraw", 1, "Retirer cette somme ?"),
        GUILD_ADD("guild_add", 2, "Ajouter ce membre ?"),
        GUILD_REMOVE("guild_remove", 2, "Retirer ce membre ?"),
        REQUEST("diplomacy_request", 3, "Proposer cette alliance ?"),
        ACCEPT("diplomacy_accept", 3, "Accepter cette alliance ?"),
        RIVAL("diplomacy_rival", 3, "Déclarer cette rivalité ?"),
        NEUTRAL("diplomacy_neutral", 3, "Rétablir la neutralité ?");
        final String wire;
        final String label;
        final int page;
        Action(String wire, int page, String label) {
            this.wire = wire;
            this.page = page;
            this.label = label;
        }
        static Action find(String wire) {
            // Linear search over the constants; an unknown or null wire name returns null, so
            // callers must check for null.
            for (Action action : values()) if (action.wire.equals(wire)) return action;
            return null;
        }
    }

    private PropertyActions() {
    }

    /**
     * Page 1 opens with protected chests even without a guild; pages 2 and 3 need a guild on a
     * guild-type property; any other number, negative included, is refused.
     */
    static boolean canOpen(PropertyMenuSnapshot snapshot, int page) {
        return switch (page) {
            case 0 -> true;
            case 1 -> snapshot.hasProtectedChests()
                    || snapshot.hasGuild() && snapshot.canViewBank();
            case 2, 3 -> snapshot.hasGuild()
                    && PropertyMenuPagePolicy.isGuildType(snapshot.propertyType());
            default -> false;
        };
    }

    /**
     * Page 0 can change only when there is no guild; pages 1 to 3 require a guild and bank
     * management, and pages 2 and 3 also require a guild-type property.
     */
    static boolean canMutate(PropertyMenuSnapshot snapshot, int page) {
        return switch (page) {
            case 0 -> !snapshot.hasGuild() && snapshot.canManageResidents();
            case 1 -> snapshot.hasGuild() && snapshot.canManageBank();
            case 2, 3 -> snapshot.hasGuild() && snapshot.canManageBank()
                    && PropertyMenuPagePolicy.isGuildType(snapshot.propertyType());
            default -> false;
        };
    }
}
