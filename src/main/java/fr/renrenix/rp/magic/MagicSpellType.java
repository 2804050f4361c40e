/*
 * Lists the spell categories, each with the French label that MagicSpell.summary prints.
 */
package fr.renrenix.rp.magic;

public enum MagicSpellType {
    PROJECTILE("Projectile"), ATTAQUE("Attaque"), DEFENSE("Défense"), UTILITAIRE("Utilitaire"),
    ALTERATION("Altération"), INVOCATION("Invocation"), RENFORT("Renfort"), RUNE("Rune");
    private final String displayName;
    MagicSpellType(String displayName) { this.displayName = displayName; }
    public String displayName() { return displayName; }
}
