/*
 * Maps each wizard sound cue to a sample, pitch and volume, then scales it by the UI effects mode
 * and plays it. profile is a pure lookup. OFF yields no sound, FULL returns the base profile, and
 * any other mode keeps the sample and pitch but cuts volume to 58%. play reads the current mode
 * from RenrenixUiEngine and skips quietly when there is no profile or no client instance. It
 * converts the Sample into a game sound only at the last step.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.RenrenixUiEngine;
import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/** Resolves the sound profile of each wizard cue for the current effects mode. */
final class CharacterCreationUiSounds {
	enum Cue {
		CLICK,
		STEP_CHANGE,
		VALIDATION,
		CONFIRMATION
	}

	enum Sample {
		BUTTON_CLICK,
		BOOK_PAGE,
		VALIDATION_CHIME,
		SOLEMN_CONFIRMATION
	}

	/**
	 * A zero volume is accepted, because only a negative volume or a pitch of zero or below is
	 * rejected.
	 */
	record Profile(Sample sample, float pitch, float volume) {
		Profile {
			Objects.requireNonNull(sample, "sample");
			if (pitch <= 0 || volume < 0) {
				throw new IllegalArgumentException("Sound pitch and volume must be positive");
			}
		}
	}

	private CharacterCreationUiSounds() {
	}

	static Optional<Profile> profile(Cue cue, UiEffectsMode effectsMode) {
		Objects.requireNonNull(cue, "cue");
		Objects.requireNonNull(effectsMode, "effectsMode");
		// OFF is checked before the switch, so no Profile is built when sound is disabled.
		if (effectsMode == UiEffectsMode.OFF) {
			return Optional.empty();
		}
		Profile full = switch (cue) {
			case CLICK -> new Profile(Sample.BUTTON_CLICK, 1.0F, 0.28F);
			case STEP_CHANGE -> new Profile(Sample.BOOK_PAGE, 1.08F, 0.32F);
			case VALIDATION -> new Profile(Sample.VALIDATION_CHIME, 1.35F, 0.26F);
			case CONFIRMATION -> new Profile(Sample.SOLEMN_CONFIRMATION, 0.82F, 0.38F);
		};
		if (effectsMode == UiEffectsMode.FULL) {
			return Optional.of(full);
		}
		// For example, CLICK in a reduced mode plays BUTTON_CLICK at pitch 1.0 and volume 0.28 ×
		// 0.58 ≈ 0.162.
		return Optional.of(new Profile(full.sample(), full.pitch(), full.volume() * 0.58F));
	}

	static void play(Cue cue) {
		// The mode is read again on every call, so a settings change applies to the next cue.
		Optional<Profile> selected = profile(cue, RenrenixUiEngine.effectsMode());
		if (selected.isEmpty()) {
			return;
		}
		class_310 client = class_310.method_1551();
		if (client == null) {
			return;
		}
		Profile profile = selected.orElseThrow();
		client.method_1483()
				.method_4873(class_1109.method_4757(sound(profile.sample()), profile.pitch(), profile.volume()));
	}

	private static class_3414 sound(Sample sample) {
		return switch (sample) {
			case BUTTON_CLICK -> class_3417.field_15015.comp_349();
			case BOOK_PAGE -> class_3417.field_17481;
			case VALIDATION_CHIME -> class_3417.field_14725.comp_349();
			case SOLEMN_CONFIRMATION -> class_3417.field_15119;
		};
	}
}
