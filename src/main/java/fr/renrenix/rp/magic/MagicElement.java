/*
 * Thirteen elements, each carrying a display name and a colour constant. canonical folds the
 * sub-elements into the six schools listed in SCHOOLS, with ETHER mapping to itself; displayName
 * goes through canonical while color keeps the element's own constant. byId resolves a string to a
 * constant, and next steps through SCHOOLS in a cycle.
 */
package fr.renrenix.rp.magic;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;

public enum MagicElement {
    ARCANE("Arcane", class_124.field_1076),
    FEU("Feu", class_124.field_1061),
    GLACE("Glace", class_124.field_1075),
    FOUDRE("Foudre", class_124.field_1054),
    NECROMANCIE("Nécromancie", class_124.field_1064),
    TERRE("Terre", class_124.field_1060),
    SORCELLERIE("Sorcellerie", class_124.field_1078),
    GUERISON("Guérison", class_124.field_1065),
    EAU("Eau", class_124.field_1078),
    LUMIERE("Lumière", class_124.field_1054),
    TENEBRES("Ténèbres", class_124.field_1063),
    AIR("Air", class_124.field_1068),
    ETHER("Éther", class_124.field_1076);

    /**
     * Lowercase constant names of the six schools, in the same order as SCHOOLS; ETHER appears in
     * neither list.
     */
    public static final List<String> IDS = List.of("feu", "eau", "terre", "air", "lumiere", "tenebres");
    public static final List<MagicElement> SCHOOLS = List.of(FEU, EAU, TERRE, AIR, LUMIERE, TENEBRES);

    private final String displayName;
    private final class_124 color;

    MagicElement(String displayName, class_124 color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String displayName() {
        // Sub-elements show their school's name, so GLACE reads as "Eau" while color still returns
        // GLACE's own constant.
        return canonical().displayName;
    }
    public class_124 color() {
        return color;
    }
    public MagicElement canonical() {
        return switch (this) {
            case GLACE -> EAU;
            case FOUDRE -> AIR;
            case NECROMANCIE, SORCELLERIE -> TENEBRES;
            case GUERISON, ARCANE -> LUMIERE;
            default -> this;
        };
    }

    /** The canonical school of this element. */
    public MagicElement school() {
        return canonical();
    }

    public static MagicElement byId(String id) {
        // The match is on the constant name ignoring case, so "glace" finds GLACE but an accented
        // display name such as "Nécromancie" does not; null, blank or unknown ids fall back to
        // ARCANE.
        if (id == null || id.isBlank()) return ARCANE;
        String normalized = id.toLowerCase(Locale.ROOT);
        for (MagicElement element : values()) {
            if (element.name().toLowerCase(Locale.ROOT).equals(normalized)) return element;
        }
        return ARCANE;
    }

    public MagicElement next() {
        // Wraps from TENEBRES back to FEU, and ETHER, absent from SCHOOLS, gets index -1 and so
        // also moves to FEU.
        return SCHOOLS.get((SCHOOLS.indexOf(canonical()) + 1) % SCHOOLS.size());
    }
}
