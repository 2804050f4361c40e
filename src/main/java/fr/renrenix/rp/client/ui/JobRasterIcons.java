/*
 * Maps a job identifier to an engraved PNG texture path and installs that path as the single
 * decorative image child of a UI element. Identifiers are trimmed and lower-cased with the root
 * locale, then passed through JobType.normalize before the path is built. The public variant swaps
 * any job JobType marks sensitive for the civil motif, while the authorized variant always uses
 * the job's own motif. Installing leaves the element alone when it already holds exactly that
 * image.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.jobs.JobType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Engraved glyphs used for job presentation.
 */
public final class JobRasterIcons {

    private static final String BASE = "renrenix_rp:textures/gui/jobs/engraved/";

    private JobRasterIcons() {}

    public static List<String> jobIds() {
        return JobType.IDS;
    }

    public static String sourceAuthorized(String jobId) {
        return source(normalize(jobId));
    }

    /** Public motif; sensitive professions use the civil mark. */
    public static String sourcePublic(String jobId) {
        String normalized = normalize(jobId);
        return source(JobType.isSensitive(normalized) ? "civil" : normalized);
    }

    public static void installAuthorized(UiElement target, String jobId) {
        install(target, sourceAuthorized(jobId));
    }

    public static void installPublic(UiElement target, String jobId) {
        install(target, sourcePublic(jobId));
    }

    private static String normalize(String jobId) {
        // Null passes through untouched, so JobType.normalize decides what a missing id becomes;
        // for example "  Miner " reaches it as "miner".
        String clean = jobId == null ? null : jobId.trim().toLowerCase(Locale.ROOT);
        return JobType.normalize(clean);
    }

    private static String source(String normalizedId) {
        return BASE + normalizedId + ".png";
    }

    private static void install(UiElement target, String source) {
        if (target == null) return;
        List<UiElement> children = target.childElements();
        // Returning early when the only child is already an img with the same src keeps repeated
        // calls from rebuilding the child element.
        if (children.size() == 1
                && children.get(0).tagName().equals("img")
                && children.get(0).attribute("src").equals(source)) {
            return;
        }
        target.replaceChildren(new UiElement("img", Map.of(
                "src", source,
                "class", "job-raster-image",
                "alt", "",
                "aria-hidden", "true"), 0));
    }
}
