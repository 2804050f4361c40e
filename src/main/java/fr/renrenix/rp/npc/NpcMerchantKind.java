/*
 * Ties each of the three merchant roles to fixed French display strings: default name, short
 * label, shop title and speciality line. forRole turns a role string back into its kind.
 */
package fr.renrenix.rp.npc;

import java.util.Locale;

public enum NpcMerchantKind {
    ALCHEMIST("alchimiste", "L'Alchimiste", "Alchimiste", "ÉCHOPPE D'ALCHIMIE", "Potions · herbes · ingrédients"),
    FARMER("fermier", "Le Fermier", "Fermier", "ÉTAL DU FERMIER", "Récoltes · semences · provisions"),
    ARCHER("archer", "Arkan, Maître Archer", "Maître Archer", "COMPTOIR DES TRAITS", "Arcs · arbalètes · munitions");
    private final String role, defaultName, label, title, speciality;
    NpcMerchantKind(String role, String defaultName, String label, String title, String speciality) {
        this.role=role; this.defaultName=defaultName; this.label=label; this.title=title; this.speciality=speciality;
    }

    public String role() {
        return this.role; }

    public String defaultName() {
        return this.defaultName; }

    public String label() {
        return this.label; }

    public String title() {
        return this.title; }

    public String speciality() {
        return this.speciality; }

    public static NpcMerchantKind forRole(String role) {
        // Trimming and lowercasing with Locale.ROOT make " Archer " resolve to ARCHER. A null role
        // becomes the empty string and falls through to the default, so null and unknown roles
        // both return null instead of throwing.
        String normalized=role==null?"":role.trim().toLowerCase(Locale.ROOT);
        return switch(normalized) {
            case "alchimiste" -> ALCHEMIST;
            case "fermier" -> FARMER;
            case "archer" -> ARCHER;
            default -> null;
        };
    }
}
