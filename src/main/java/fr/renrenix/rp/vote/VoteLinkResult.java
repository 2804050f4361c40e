/*
 * Outcome of preparing a vote link. The factories replace a null URL with an empty one, and a null
 * or blank message with a generic unavailability text.
 */
package fr.renrenix.rp.vote;

public record VoteLinkResult(boolean success, String url, String message) {
    public static VoteLinkResult success(String url) {
        return new VoteLinkResult(true, url == null ? "" : url, "");
    }

    public static VoteLinkResult failure(String message) {
        return new VoteLinkResult(
                false,
                "",
                message == null || message.isBlank()
                        ? "Le site de vote est temporairement indisponible."
                        : message);
    }
}
