/*
 * Holds the character creation form: the current step and the raw field values. Setters only cap
 * length; the clean methods normalize through RpValidation. Validity gates the steps: appearance
 * needs a valid identity, and the later steps need valid appearance. The step setter silently
 * ignores any step that is not yet reachable.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.utils.RpValidation;

final class CharacterCreationState {
    enum Step {
        INTRODUCTION,
        IDENTITY,
        APPEARANCE,
        SKIN,
        SUMMARY,
        CONFIRMATION
    }

    /**
     * A new draft starts at the introduction with empty text and age 18.
     */
    private Step step = Step.INTRODUCTION;
    private String firstName = "";
    private String lastName = "";
    private int age = 18;
    private String physicalDescription = "";
    private String additionalInformation = "";

    Step step() {
        return step;
    }

    void step(Step step) {
        // A null or unreachable step leaves the step unchanged; for example, step(SUMMARY) with
        // empty names does nothing.
        if (step != null && canAccess(step)) {
            this.step = step;
        }
    }

    String firstName() {
        return firstName;
    }

    void firstName(String value) {
        // Only the length is capped here, at 32 characters; normalization happens later in
        // cleanFirstName.
        firstName = bounded(value, 32);
    }

    String lastName() {
        return lastName;
    }

    void lastName(String value) {
        lastName = bounded(value, 32);
    }

    int age() {
        return age;
    }

    void age(int value) {
        // Clamped to 16..80. For example, 90 becomes 80, and decrementAge at 16 stays at 16.
        age = Math.max(16, Math.min(80, value));
    }

    void decrementAge() {
        age(age - 1);
    }

    void incrementAge() {
        age(age + 1);
    }

    String physicalDescription() {
        return physicalDescription;
    }

    void physicalDescription(String value) {
        physicalDescription = bounded(value, 256);
    }

    String additionalInformation() {
        return additionalInformation;
    }

    void additionalInformation(String value) {
        additionalInformation = bounded(value, 256);
    }

    String cleanFirstName() {
        return RpValidation.normalizeName(firstName);
    }

    String cleanLastName() {
        return RpValidation.normalizeName(lastName);
    }

    String cleanPhysicalDescription() {
        return RpValidation.normalizeText(physicalDescription);
    }

    String cleanAdditionalInformation() {
        return RpValidation.normalizeText(additionalInformation);
    }

    String fullName() {
        // The trim avoids a stray space when one half of the name is empty.
        return (cleanFirstName() + " " + cleanLastName()).trim();
    }

    boolean identityValid() {
        return RpValidation.isValidName(cleanFirstName())
                && RpValidation.isValidName(cleanLastName())
                && RpValidation.isValidAge(age);
    }

    boolean appearanceValid() {
        return identityValid()
                && RpValidation.isValidDescription(cleanPhysicalDescription())
                && RpValidation.isValidAdditionalInformation(cleanAdditionalInformation());
    }

    boolean complete() {
        return appearanceValid();
    }

    boolean canAccess(Step requested) {
        return switch (requested) {
            case INTRODUCTION, IDENTITY -> true;
            case APPEARANCE -> identityValid();
            case SKIN, SUMMARY, CONFIRMATION -> appearanceValid();
        };
    }

    boolean completed(Step candidate) {
        return switch (candidate) {
            // A step counts as completed only while it is still valid and the current step is
            // strictly past it. For example, IDENTITY is completed on SKIN while the names are
            // still valid.
            case IDENTITY -> identityValid() && step.ordinal() > Step.IDENTITY.ordinal();
            case APPEARANCE -> appearanceValid() && step.ordinal() > Step.APPEARANCE.ordinal();
            default -> false;
        };
    }

    private static String bounded(String value, int maxLength) {
        String safe = value == null ? "" : value;
        // Cuts by UTF-16 code units, so the 32 or 256 limits count chars, not code points.
        return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
    }
}
