/*
 * Holds one fixed French warning message as a public constant.
 */
package fr.renrenix.rp.data;

public final class BoundaryWallText {
    public static final String WARNING = "Vous vous arrêtez : ces contrées ne semblent pas sûres. Vous rebroussez chemin.";

    private BoundaryWallText() {
    }
}
