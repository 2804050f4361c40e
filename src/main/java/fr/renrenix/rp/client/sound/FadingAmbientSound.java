/*
 * Looping sound whose volume moves linearly toward a target over a set number of ticks. A fade can
 * mark the sound done once it reaches silence. ageTicks counts every tick, so playback checks wait
 * out a 100-tick grace period.
 */
package fr.renrenix.rp.client.sound;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

final class FadingAmbientSound extends class_1102 implements class_1117 {
	private static final int STARTUP_GRACE_TICKS = 100;
	private final class_2960 eventId;
	private float fadeStartVolume;
	private float targetVolume;
	private int fadeTicks;
	private int fadeTicksRemaining;
	private boolean stopWhenSilent;
	private boolean done;
	private int ageTicks;

	FadingAmbientSound(class_2960 eventId, class_3419 category) {
		super(eventId, category, class_1113.method_43221());
		this.eventId = eventId;
		// Starts at 0.001, the same level a stopping fade treats as silent.
		field_5442 = 0.001F;
		field_5441 = 1.0F;
		field_5446 = true;
		field_5451 = 0;
		field_18936 = true;
		field_5440 = class_1113.class_1114.field_5478;
	}

	class_2960 eventId() {
		return eventId;
	}

	boolean canCheckPlaybackHealth() {
		// A freshly started sound gets a grace period before its playback state is checked.
		return ageTicks >= STARTUP_GRACE_TICKS;
	}

	void fadeTo(float targetVolume, int ticks, boolean stopWhenSilent) {
		// A new fade starts from the current volume, so retargeting mid-fade continues without a
		// jump.
		fadeStartVolume = field_5442;
		this.targetVolume = Math.max(0.0F, targetVolume);
		fadeTicks = Math.max(1, ticks);
		fadeTicksRemaining = fadeTicks;
		this.stopWhenSilent = stopWhenSilent;
	}

	@Override
	public void method_16896() {
		ageTicks++;
		if (done || fadeTicksRemaining <= 0) {
			return;
		}
		--fadeTicksRemaining;
		// Example: a fade from 0 to 0.8 over 4 ticks gives 0.2, 0.4, 0.6, then exactly 0.8.
		float progress = 1.0F - (float) fadeTicksRemaining / fadeTicks;
		field_5442 = fadeStartVolume + (targetVolume - fadeStartVolume) * progress;
		if (fadeTicksRemaining == 0) {
			// The last step sets the target exactly, so float rounding cannot leave a residue.
			field_5442 = targetVolume;
			if (stopWhenSilent && field_5442 <= 0.001F) {
				field_5446 = false;
				done = true;
			}
		}
	}

	@Override
	public boolean method_4793() {
		return done;
	}

	@Override
	public boolean method_4785() {
		return true;
	}
}
