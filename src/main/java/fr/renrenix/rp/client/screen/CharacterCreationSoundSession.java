/*
 * Plays at most one UI sound per action. beginAction opens an action, the first cue inside it
 * plays and claims it, and later cues are dropped. finishAction plays a click if nothing was
 * claimed, and cancelAction closes the action silently. Cues outside an open action are ignored.
 */
package fr.renrenix.rp.client.screen;

import java.util.Objects;
import java.util.function.Consumer;

/** Emits at most one UI sound per action, falling back to a click when none was cued. */
final class CharacterCreationSoundSession {
    private final Consumer<CharacterCreationUiSounds.Cue> output;
    private boolean actionOpen;
    private boolean claimed;

    CharacterCreationSoundSession() {
        // By default, cues go straight to CharacterCreationUiSounds.play.
        this(CharacterCreationUiSounds::play);
    }

    CharacterCreationSoundSession(Consumer<CharacterCreationUiSounds.Cue> output) {
        this.output = Objects.requireNonNull(output, "output");
    }

    void beginAction() {
        actionOpen = true;
        claimed = false;
    }

    void cue(CharacterCreationUiSounds.Cue cue) {
        if (!actionOpen || claimed) {
            return;
        }
        claimed = true;
        output.accept(Objects.requireNonNull(cue, "cue"));
    }

    void finishAction() {
        if (!actionOpen) {
            return;
        }
        // The click fallback plays only when finishing an open action that had no cue.
        if (!claimed) {
            output.accept(CharacterCreationUiSounds.Cue.CLICK);
        }
        actionOpen = false;
        claimed = false;
    }

    void cancelAction() {
        actionOpen = false;
        claimed = false;
    }
}
