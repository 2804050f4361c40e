/*
 * Builds cosmetic line geometry for arrow effects (flight trails, impact bursts, elemental
 * detonations and beams) and sends each segment as a Stroke to a consumer the caller supplies.
 * Each public entry point first checks its vectors and numbers and returns without emitting
 * anything when one is missing or non-finite or a progress value lies outside [0,1). It then
 * builds a local frame (forward, side, up) from the motion vector and lays out each type's shape
 * with the radial and ring helpers. elemental hands non-elemental types to tactical, and it routes
 * INFERNO and DARKNESS to their own routines, which read the velocity's method_1033 as a size or
 * phase value. Nothing is stored between calls, so the output depends only on the arguments.
 */
package fr.renrenix.rp.client.archer;

import fr.renrenix.rp.client.magic.visual.MagicParticleField;
import fr.renrenix.rp.jobs.archer.ArcherArrowType;

import java.util.function.Consumer;

import net.minecraft.class_243;

/** Pure cosmetic geometry for arrow effects; every shape is emitted as strokes to the given consumer. */
public final class ArcherArrowVisualGeometry {
	public static final int MAX_QUADS_PER_EFFECT = 100;

	/**
	 * One segment from a to b, with its width, a packed int color (type.color() or a decimal
	 * literal), an alpha and the sprite that draws it.
	 */
	public record Stroke(class_243 a, class_243 b, double width, int rgb, float alpha, MagicParticleField.Sprite sprite) {}

	/**
	 * Not instantiable, because every member is static.
	 */
	private ArcherArrowVisualGeometry() {}

	/**
	 * Draws a tail behind the tip: twelve chained segments offset along forward by length*t, each
	 * bent along side by a sway that depends on the type. Segments 3, 6 and 9 get extra accents,
	 * and two SPARK strokes mark the head. age drives the sway phase. Trail length grows with
	 * speed and is capped at 2.5: speed 2 gives 0.7 + 2*0.48 = 1.66, and any speed of 3.75 or more
	 * gives 2.5.
	 */
	public static void flight(ArcherArrowType type, class_243 tip, class_243 velocity, double age, Consumer<Stroke> out) {
		// Returns before building the frame when velocity's method_1027 is below 0.001, so no
		// direction is ever taken from a near-zero velocity. A missing or non-finite tip, velocity
		// or age also ends the call here.
		if (!finite(tip) || !finite(velocity) || !Double.isFinite(age) || velocity.method_1027() < 0.001) return;
		// The sway, the wisps and the accents below are all expressed in these three directions.
		class_243 forward = velocity.method_1029(), side = side(forward), up = forward.method_1036(side).method_1029();
		double length = Math.min(2.5, 0.7 + velocity.method_1033() * 0.48);
		class_243 last = tip;
		for (int i = 1; i <= 12; i++) {
			// t runs from 1/12 to 1 down the trail. phase mixes position with age: at i=6 and age
			// 0 it is 4.0, and each unit of age subtracts 0.35 from it.
			double t = i / 12.0, phase = t * 8.0 - age * 0.35;
			// Most amplitudes scale with t, so the trail is straight at the tip and widest at its
			// end. HOOK instead forms one arch that peaks mid-trail through sin(pi*t). SHOCK,
			// RUPTURE, DISRUPT, EARTH and LIGHTNING zig-zag by the parity or remainder of i, and
			// LIGHT uses t alone. None of these seven move with age. Types the switch doesn't name
			// get zero sway.
			double sway = switch (type) {
				case FIRE -> Math.sin(phase) * 0.085 * t;
				case QUENCH -> Math.sin(phase * 0.8) * 0.075 * t;
				case SNARE -> Math.sin(phase * 1.4) * 0.09 * t;
				case ABSORB -> Math.sin(phase * 0.65) * 0.055 * t;
				case SHOCK -> (i % 2 == 0 ? 1 : -1) * 0.05 * t;
				case RUPTURE -> (i % 3 - 1) * 0.065 * t;
				case DISRUPT -> Math.sin(i * Math.PI / 2.0) * 0.075 * t;
				case HOOK -> Math.sin(t * Math.PI) * 0.13;
				case EARTH -> (i % 4 < 2 ? -1 : 1) * 0.065 * t;
				case WATER -> Math.sin(phase * 1.1) * 0.12 * t;
				case LIGHTNING -> (i % 2 == 0 ? 1 : -1) * 0.11 * t;
				case INFERNO -> Math.sin(phase * 1.7) * 0.1 * t;
				case DARKNESS -> Math.sin(phase * 0.9) * 0.14 * t;
				case LIGHT -> Math.sin(t * Math.PI * 3.0) * 0.055 * t;
				default -> 0.0;
			};
			// Places the point along forward by length*t and along side by the sway.
			class_243 point = tip.method_1020(forward.method_1021(length * t)).method_1019(side.method_1021(sway));
			// Width and alpha taper toward the far end. A non-HEAVY type at i=6 gets 0.045*0.5 +
			// 0.012 = 0.0345 and alpha 0.40, while at i=12 the width is 0.012 and alpha is 0.
			out.accept(new Stroke(last, point, (type == ArcherArrowType.HEAVY ? 0.075 : 0.045) * (1.0 - t) + 0.012,
					type.color(), (float) (0.80 * (1.0 - t)), MagicParticleField.Sprite.FILAMENT));
			// Only the first five segments get this thin overlay in a fixed color, so it stays
			// near the tip.
			if (i < 6) out.accept(new Stroke(last, point, 0.012, 16773843,
					(float) (0.80 * (1.0 - t)), MagicParticleField.Sprite.FILAMENT));
			// These five types add a WISP at each point. Its offset is a circle of radius 0.10*t
			// in the up/side plane whose angle follows phase, so the wisps turn as age advances.
			if (type == ArcherArrowType.QUENCH || type == ArcherArrowType.SNARE || type == ArcherArrowType.ABSORB
					|| type == ArcherArrowType.WATER || type == ArcherArrowType.DARKNESS) {
				class_243 offset = up.method_1021(Math.sin(phase) * 0.10 * t)
						.method_1019(side.method_1021(Math.cos(phase) * 0.10 * t));
				out.accept(new Stroke(point, point.method_1019(offset), 0.040, type.color(),
						(float) (0.50 * (1.0 - t)), MagicParticleField.Sprite.WISP));
			}
			// Accents appear only at segments 3, 6 and 9, and only for BARBED, SILVER, FIRE and
			// MARK.
			if (i == 3 || i == 6 || i == 9) {
				// Each barb is two strokes: out to a spur 0.08*(1-t) along side and 0.10 along
				// forward, then back to a spot 0.05 from the point.
				if (type == ArcherArrowType.BARBED) {
					class_243 spur = point.method_1019(side.method_1021(0.08 * (1.0 - t)))
							.method_1020(forward.method_1021(0.10));
					stroke(out, point, spur, 0.025, type.color(), (float) (0.65 * (1.0 - t)));
					stroke(out, spur, point.method_1020(forward.method_1021(0.05)), 0.018, type.color(),
							(float) (0.60 * (1.0 - t)));
				} else if (type == ArcherArrowType.SILVER) {
					// A crossbar 0.13 wide drawn across the trail with the STAR sprite in a fixed
					// color.
					stroke(out, point.method_1020(side.method_1021(0.065)), point.method_1019(side.method_1021(0.065)),
							0.040, 15857407, (float) (0.65 * (1.0 - t)),
							MagicParticleField.Sprite.STAR);
				} else if (type == ArcherArrowType.FIRE) {
					// A FLAME flare offset by 0.12*(1-t) along up and 0.13 along forward; it
					// shrinks toward the tail.
					out.accept(new Stroke(point, point.method_1019(up.method_1021(0.12 * (1.0 - t)))
							.method_1020(forward.method_1021(0.13)),
							0.070, type.color(), (float) (0.60 * (1.0 - t)), MagicParticleField.Sprite.FLAME));
				} else if (type == ArcherArrowType.MARK) {
					// A chevron runs from 0.065 ahead through a point 0.055 out along side to
					// 0.065 behind.
					class_243 ahead = point.method_1019(forward.method_1021(0.065)),
							behind = point.method_1020(forward.method_1021(0.065)),
							outer = point.method_1019(side.method_1021(0.055));
					stroke(out, ahead, outer, 0.025, type.color(), (float) (0.70 * (1.0 - t)));
					stroke(out, outer, behind, 0.025, type.color(), (float) (0.70 * (1.0 - t)));
				}
			}
			// Chains the segments so that each stroke starts where the previous one ended; the
			// first one starts at the tip.
			last = point;
		}
		// Runs for every type after the trail. The two SPARK strokes converge on the tip from 0.22
		// along forward and 0.11 to either side.
		for (int sign : new int[]{-1, 1}) out.accept(new Stroke(tip.method_1020(forward.method_1021(0.22))
				.method_1019(side.method_1021(0.11 * sign)), tip, 0.045, type.color(), 0.82F,
				MagicParticleField.Sprite.SPARK));
	}

	/**
	 * Draws the hit burst for progress in [0,1). radius eases out cubically from 0.12 toward 0.77,
	 * and alpha fades as (1-progress)^1.3. At progress 0.5, bloom = 1 - 0.125 = 0.875, radius =
	 * 0.12 + 0.875*0.65 ≈ 0.689 and alpha ≈ 0.406.
	 */
	public static void impact(ArcherArrowType type, class_243 center, class_243 velocity, double progress, Consumer<Stroke> out) {
		if (!finite(center) || !finite(velocity) || !Double.isFinite(progress) || progress < 0 || progress >= 1) return;
		// When velocity is near zero, a fixed (0,0,1) direction is used, so an arrow that came to
		// rest still gets a frame.
		class_243 forward = velocity.method_1027() > 0.001 ? velocity.method_1029() : new class_243(0, 0, 1);
		class_243 side = side(forward), up = forward.method_1036(side).method_1029();
		double bloom = 1.0 - Math.pow(1.0 - progress, 3.0), radius = 0.12 + bloom * 0.65;
		float alpha = (float) Math.pow(1.0 - progress, 1.3);
		int rgb = type.color();
		// Each case builds its own pattern. The default branch draws nothing, so such types show
		// only the early flash below.
		switch (type) {
		// Five petals of nine segments each. Every petal curls 0.75 rad as it reaches out to
		// radius, and it is bowed along forward by -0.25*sin(pi*t). Width tapers from 0.15 at the
		// center to about 0.034 at the rim, and the first three segments use a separate color.
		case FIRE -> { for (int petal = 0; petal < 5; petal++) for (int i = 0; i < 9; i++) {
			double t = i / 9.0, n = (i + 1) / 9.0, angle = petal * Math.PI * 2 / 5 + t * 0.75;
			class_243 p = radial(center, side, up, angle, radius * t).method_1019(forward.method_1021(-0.25 * Math.sin(t * Math.PI)));
			class_243 q = radial(center, side, up, petal * Math.PI * 2 / 5 + n * 0.75,
					radius * n).method_1019(forward.method_1021(-0.25 * Math.sin(n * Math.PI)));
			out.accept(new Stroke(p, q, 0.13 * (1.0 - t) + 0.020, i < 3 ? 16773291 : rgb,
					alpha, MagicParticleField.Sprite.FLAME));
		} }
		// Three 4.2 rad arcs stepped 0.07 apart along forward. Each starts at progress+arc, so
		// they rotate as progress grows, and each has 22% less radius and 17% less alpha than the
		// one before. ring splits a span of 4.2 rad into ceil(16.8) = 17 segments.
		case QUENCH -> { for (int arc = 0; arc < 3; arc++) ring(out, center.method_1019(forward.method_1021(arc * 0.07)),
				side, up, radius * (1.0 - arc * 0.22), progress + arc, progress + arc + 4.2, rgb, alpha * (1.0F - arc * 0.17F));
			// Six WISP plumes sit on the rim at 60 degree steps. Their length, 0.12*(1-progress),
			// shrinks to zero.
			for (int i = 0; i < 6; i++) { class_243 p = radial(center, side, up, i * Math.PI / 3, radius);
				out.accept(new Stroke(p, p.method_1019(up.method_1021(0.12 * (1.0 - progress))), 0.095,
						12123135, alpha, MagicParticleField.Sprite.WISP)); } }
		// Two helices half a turn apart, with 22 segments each. Their centers run from -0.55 to
		// +0.55 along up, and they wind 6 rad in the side/forward plane. Their radius grows from
		// 0.22 to 0.40 with bloom.
		case SNARE -> { for (int strand = 0; strand < 2; strand++) for (int i = 0; i < 22; i++) {
			double t = i / 22.0, n = (i + 1) / 22.0, turn = strand * Math.PI + progress * 2.0;
			class_243 p = radial(center.method_1019(up.method_1021((t - 0.5) * 1.1)),
					side, forward, turn + t * 6.0, 0.22 + bloom * 0.18);
			class_243 q = radial(center.method_1019(up.method_1021((n - 0.5) * 1.1)),
					side, forward, turn + n * 6.0, 0.22 + bloom * 0.18);
			stroke(out, p, q, 0.048, rgb, alpha); } }
		// Three spiral arms, each 4 rad long, whose radius falls to 0 as t reaches 1. The outer
		// radius shrinks from 0.8 at progress 0 to 0.5 at progress 0.5, and the arms turn -3 rad
		// over the whole progress range.
		case ABSORB -> { for (int arm = 0; arm < 3; arm++) for (int i = 0; i < 22; i++) {
			double t = i / 22.0, n = (i + 1) / 22.0;
			stroke(out, radial(center, side, up, arm * Math.PI * 2 / 3 - progress * 3.0 + t * 4.0, (1.0 - t) * (0.8 - progress * 0.6)),
				radial(center, side, up, arm * Math.PI * 2 / 3 - progress * 3.0 + n * 4.0, (1.0 - n) * (0.8 - progress * 0.6)), 0.045, rgb, alpha);
		} }
		// A full ring at 1.12*radius becomes ceil(2*pi*4) = 26 segments. Six bolts each bend from
		// 0.18*radius through 0.55*radius, 0.20 rad ahead of their angle, and then out to radius.
		case SHOCK -> { ring(out, center, side, up, radius * 1.12, 0, Math.PI * 2, rgb, alpha * 0.80F);
			for (int i = 0; i < 6; i++) { double angle = i * Math.PI / 3; class_243 bend = radial(center, side, up, angle + 0.20, radius * 0.55);
				stroke(out, radial(center, side, up, angle, radius * 0.18), bend, 0.040, 15137279, alpha);
				stroke(out, bend, radial(center, side, up, angle, radius), 0.035, rgb, alpha); } }
		// Five arcs of 0.72 rad, which ring splits into 3 segments each. Their centers drift
		// outward by bloom*0.22, and each arc gets one slash from 0.6*radius to radius.
		case RUPTURE -> { for (int i = 0; i < 5; i++) { double angle = i * Math.PI * 2 / 5; class_243 offset = radial(center, side, up, angle, bloom * 0.22);
			ring(out, offset, side, up, radius * 0.60, angle, angle + 0.72, rgb, alpha);
			stroke(out, radial(offset, side, up, angle + 0.5, radius * 0.6), radial(offset, side, up, angle + 0.8, radius), 0.050, 15981564, alpha); } }
		// Three crossed pairs of lines whose bands are shifted by -0.19, 0 and +0.19 along up.
		// Each pair spans ±radius along side and ±0.4*radius along up.
		case DISRUPT -> { for (int band = 0; band < 3; band++) { double shift = (band - 1) * 0.19;
			stroke(out, center.method_1019(side.method_1021(-radius)).method_1019(up.method_1021(shift - radius * 0.4)), center.method_1019(side.method_1021(radius)).method_1019(up.method_1021(shift + radius * 0.4)), 0.045, rgb, alpha);
			stroke(out, center.method_1019(side.method_1021(-radius)).method_1019(up.method_1021(shift + radius * 0.4)), center.method_1019(side.method_1021(radius)).method_1019(up.method_1021(shift - radius * 0.4)), 0.035, 16106486, alpha); } }
		// Three hooks at 120 degrees, each a 1.4*pi arc of radius 0.13 around a point that moves
		// out from 0.25 to 0.47 as progress grows. Each hook also gets a line to a spot offset
		// from center along forward by 0.80*bloom.
		case HOOK -> { for (int i = 0; i < 3; i++) { double angle = i * Math.PI * 2 / 3;
			class_243 p = radial(center, side, up, angle, 0.25 + progress * 0.22); ring(out, p, side, up, 0.13, angle, angle + Math.PI * 1.4, rgb, alpha);
			stroke(out, p, center.method_1020(forward.method_1021(0.80 * bloom)), 0.040, rgb, alpha); } }
		// teeth is 3 for EARTH and rises by one for each enum position after EARTH, so the shape
		// depends on the order in which ArcherArrowType declares its constants.
		case EARTH, WATER, LIGHTNING, INFERNO, DARKNESS, LIGHT -> { int teeth = 3 + type.ordinal() - ArcherArrowType.EARTH.ordinal();
			// Each tooth is a spike that runs from 0.35*radius at -0.22 rad, out to 0.82*radius,
			// and back to 0.35*radius at +0.22 rad.
			for (int i = 0; i < teeth; i++) { double angle = i * Math.PI * 2 / teeth; class_243 p = radial(center, side, up, angle, radius * 0.82);
				stroke(out, radial(center, side, up, angle - 0.22, radius * 0.35), p, 0.055, rgb, alpha);
				stroke(out, p, radial(center, side, up, angle + 0.22, radius * 0.35), 0.035, rgb, alpha); } }
		// Six spokes run from 0.28*radius to radius, and each one has a barb back to 0.66*radius
		// at +0.22 rad.
		case BARBED -> { for (int i = 0; i < 6; i++) { double angle = i * Math.PI / 3; class_243 p = radial(center, side, up, angle, radius);
			stroke(out, radial(center, side, up, angle, radius * 0.28), p, 0.070, rgb, alpha);
			stroke(out, p, radial(center, side, up, angle + 0.22, radius * 0.66), 0.045, 15382163, alpha); } }
		// Draws a lens outline from the upper and lower halves of an ellipse: sign flips the up
		// term, and each half has 16 segments with semi-axes radius along side and 0.45*radius
		// along up. A small ring of 0.20*radius sits in the middle.
		case MARK -> { for (int sign : new int[]{-1, 1}) for (int i = 0; i < 16; i++) {
				double a = i / 16.0 * Math.PI, b = (i + 1) / 16.0 * Math.PI;
				class_243 p = center.method_1019(side.method_1021(Math.cos(a) * radius)).method_1019(up.method_1021(Math.sin(a) * radius * 0.45 * sign));
				class_243 q = center.method_1019(side.method_1021(Math.cos(b) * radius)).method_1019(up.method_1021(Math.sin(b) * radius * 0.45 * sign));
				stroke(out, p, q, 0.038, rgb, alpha);
			} ring(out, center, side, up, radius * 0.20, 0, Math.PI * 2, rgb, alpha); }
		// Eight rays start at 0.08 and alternate between radius and 0.55*radius in length.
		case SILVER -> { for (int i = 0; i < 8; i++) { double angle = i * Math.PI / 4; stroke(out, radial(center, side, up, angle, 0.08),
			radial(center, side, up, angle, radius * (i % 2 == 0 ? 1.0 : 0.55)), 0.065, 15660031, alpha); } }
		// Four spikes at right angles, plus a ring at half the radius drawn at half alpha. The
		// local tip belongs to this case alone.
		case HEAVY -> { for (int i = 0; i < 4; i++) { double angle = i * Math.PI / 2; class_243 tip = radial(center, side, up, angle, radius);
			stroke(out, radial(center, side, up, angle - 0.23, radius * 0.40), tip, 0.085, rgb, alpha);
			stroke(out, tip, radial(center, side, up, angle + 0.23, radius * 0.40), 0.055, 16307100, alpha); }
			ring(out, center, side, up, radius * 0.50, 0, Math.PI * 2, rgb, alpha * 0.50F); }
		default -> { }
		}
		// A short STAR flash 0.24 long, shown only while progress is below 0.23. It is drawn for
		// every type, including those that fall to the default branch.
		if (progress < 0.23) stroke(out, center.method_1020(up.method_1021(0.12)), center.method_1019(up.method_1021(0.12)),
				0.15, 16774360, alpha, MagicParticleField.Sprite.STAR);
	}

	/**
	 * Draws the larger detonation for elemental types. Unlike flight and impact, it also returns
	 * on a null type, and non-elemental types go to tactical with the same arguments. Here up is
	 * fixed at (0,1,0) instead of being built from forward, so these shapes keep a world-vertical
	 * axis; eclipse rebuilds its own up. alpha fades more slowly than in impact: at progress 0.5
	 * it is 0.5^0.7 ≈ 0.616.
	 */
	public static void elemental(ArcherArrowType type, class_243 center, class_243 velocity, double progress, Consumer<Stroke> out) {
		if (type == null || !finite(center) || !finite(velocity) || !Double.isFinite(progress) || progress < 0 || progress >= 1) return;
		if (!type.elemental()) { tactical(type, center, velocity, progress, out); return; }
		class_243 forward = velocity.method_1027() > 0.001 ? velocity.method_1029() : new class_243(0, 0, 1);
		class_243 side = side(forward), up = new class_243(0, 1, 0);
		double burst = 1.0 - Math.pow(1.0 - progress, 3.0); float alpha = (float) Math.pow(1.0 - progress, 0.70);
		int rgb = type.color();
		switch (type) {
		// Five spikes are spaced by cos and sin of the angle times 0.8 in the first and third
		// components of method_1031 and by -0.8 in the second.
		case EARTH -> { for (int i = 0; i < 5; i++) { double angle = i * Math.PI * 2 / 5; class_243 base = center.method_1031(Math.cos(angle) * 0.8, -0.8, Math.sin(angle) * 0.8);
			// The height factor sin(min(1, 2*progress) * 0.7*pi) peaks at progress ≈ 0.357. From
			// progress 0.5 onward it holds at sin(0.7*pi) ≈ 0.809. Odd-numbered spikes are 0.40
			// taller.
			class_243 peak = base.method_1031(Math.cos(angle) * 0.2, (1.25 + i % 2 * 0.40) * Math.sin(Math.min(1, progress * 2) * Math.PI * 0.7), Math.sin(angle) * 0.2);
			// (-sin, 0, cos) is perpendicular to the spike's (cos, 0, sin) spacing, which gives
			// each spike a base half-width of 0.22.
			class_243 flank = new class_243(-Math.sin(angle) * 0.22, 0, Math.cos(angle) * 0.22);
			stroke(out, base.method_1020(flank), peak, 0.18, rgb, alpha, MagicParticleField.Sprite.STONE);
			stroke(out, peak, base.method_1019(flank), 0.10, 14923887, alpha);
			stroke(out, base.method_1019(flank), base.method_1020(flank), 0.10, rgb, alpha);
			stroke(out, base, base.method_1031(Math.cos(angle) * 0.55, -0.02, Math.sin(angle) * 0.55), 0.06, 5716524, alpha); } }
		// Three bands of 18 segments each sweep a from -1.2 to +1.2 rad. r grows from 0.60 to 1.80
		// with burst, plus 0.12 per band, and cos(a) curls each band toward forward. Band 0 is
		// wider and uses its own color.
		case WATER -> { for (int band = 0; band < 3; band++) for (int i = 0; i < 18; i++) {
			double a = -1.2 + i * 2.4 / 18, b = -1.2 + (i + 1) * 2.4 / 18, r = 0.60 + burst * 1.20 + band * 0.12;
			class_243 p = center.method_1019(side.method_1021(Math.sin(a) * r)).method_1019(up.method_1021(Math.cos(a) * (0.35 + band * 0.25))).method_1019(forward.method_1021(Math.cos(a) * r * 0.45));
			class_243 q = center.method_1019(side.method_1021(Math.sin(b) * r)).method_1019(up.method_1021(Math.cos(b) * (0.35 + band * 0.25))).method_1019(forward.method_1021(Math.cos(b) * r * 0.45));
			stroke(out, p, q, band == 0 ? 0.18 : 0.095, band == 0 ? 11856630 : rgb, alpha, MagicParticleField.Sprite.FILAMENT); } }
		// Eight rays of three zig-zag segments, which alternate between 0 and 0.18 rad. Each
		// segment is drawn twice, as a wide stroke in the type color and a thin 0.024 core. At
		// full burst the third segment runs from radius 1.14 to 1.46.
		case LIGHTNING -> { for (int ray = 0; ray < 8; ray++) for (int i = 0; i < 3; i++) {
			double a = ray * Math.PI / 4, r = (i + 1) * 0.38 * burst; class_243 p = radial(center, side, up, a + i % 2 * 0.18, r), q = radial(center, side, up, a + (i + 1) % 2 * 0.18, r + 0.32);
			stroke(out, p, q, 0.09, rgb, alpha); stroke(out, p, q, 0.024, 15265791, alpha); } }
		// The velocity's method_1033 is passed on as the fireball's requested radius, so callers
		// control the size through the velocity they supply.
		case INFERNO -> solarDetonation(center, forward, side, velocity.method_1033(), progress, out);
		// Here the same method_1033 value carries the eclipse phase instead of a size.
		case DARKNESS -> eclipse(center, forward, side, velocity.method_1033(), progress, out);
		// Four squares (four edges at quarter turns) stacked 0.25 apart along forward. Each square
		// has 0.12*burst more radius than the one before.
		case LIGHT -> { for (int i = 0; i < 4; i++) { class_243 c = center.method_1019(forward.method_1021(i * 0.25)); double r = 0.3 + burst * (0.5 + i * 0.12);
			for (int edge = 0; edge < 4; edge++) stroke(out, radial(c, side, up, edge * Math.PI / 2, r), radial(c, side, up, (edge + 1) * Math.PI / 2, r), 0.07, rgb, alpha); } }
		default -> { }
		}
	}

	/**
	 * The requested radius is clamped to [1.8, 4.0] and scaled by a cubic ease from 0.22 to 1.0.
	 * With a request of 5 at progress 0.5, radius is 4.0 * (0.22 + 0.78*0.875) ≈ 3.61. The shapes
	 * are a ground ring 0.55 below center in the x/z plane, a core ring, eight arching flame
	 * petals and eight spark rays.
	 */
	private static void solarDetonation(class_243 center, class_243 forward, class_243 side, double authorisedRadius,
			double progress, Consumer<Stroke> out) {
		double radius = Math.max(1.8, Math.min(4.0, authorisedRadius))
				* (0.22 + 0.78 * (1.0 - Math.pow(1.0 - progress, 3.0)));
		float alpha = (float) Math.pow(1.0 - progress, 0.80);
		class_243 x = new class_243(1, 0, 0), z = new class_243(0, 0, 1), up = new class_243(0, 1, 0);
		class_243 foot = center.method_1031(0, -0.55, 0);
		ring(out, foot, x, z, radius, 0, Math.PI * 2, 16756546, alpha * 0.72F);
		ring(out, center, side, up, Math.max(0.22, radius * 0.27), 0, Math.PI * 2, 16773563, alpha);
		for (int petal = 0; petal < 8; petal++) for (int i = 0; i < 7; i++) {
			double a = petal * Math.PI / 4, t = i / 7.0, n = (i + 1) / 7.0;
			// Each petal rises to 0.65 + 0.28*radius at its midpoint, as sin(pi*t) lifts it off
			// the ground ring.
			class_243 p = radial(foot, x, z, a + t * 0.38, radius * t).method_1031(0, Math.sin(t * Math.PI) * (0.65 + radius * 0.28), 0);
			class_243 q = radial(foot, x, z, a + n * 0.38, radius * n).method_1031(0, Math.sin(n * Math.PI) * (0.65 + radius * 0.28), 0);
			stroke(out, p, q, 0.29 * (1 - t) + 0.045, i < 2 ? 16773286 : 15556908,
					alpha, MagicParticleField.Sprite.FLAME);
		}
		for (int ray = 0; ray < 8; ray++) {
			double a = ray * Math.PI / 4; class_243 p = radial(center, side, up, a, radius * 0.27);
			class_243 q = radial(center, side, up, a + 0.08, radius * 0.48);
			stroke(out, p, q, 0.065, 16768115, alpha, MagicParticleField.Sprite.SPARK);
		}
	}

	/**
	 * The phase is rounded and clamped to 1..3, so 2.6 becomes 3 and 0 becomes 1. Only phase 3
	 * counts as a collapse.
	 */
	private static void eclipse(class_243 center, class_243 forward, class_243 side, double encodedPhase,
			double progress, Consumer<Stroke> out) {
		int phase = (int) Math.max(1, Math.min(3, Math.round(encodedPhase)));
		boolean collapse = phase == 3;
		class_243 up = forward.method_1036(side).method_1029();
		// outer shrinks to 0.48 of its size in the normal phases but to 0.06 in a collapse. At
		// progress 0.5 it is 3.0*0.74 = 2.22 normally and 2.4*0.53 = 1.272 in a collapse.
		double outer = (collapse ? 2.4 : 3.0) * (1.0 - progress * (collapse ? 0.94 : 0.52));
		// In a collapse the core shrinks from 0.65 to 0.078. Otherwise it swells to 0.82 at
		// progress 0.5 and returns to 0.65.
		double core = collapse ? 0.65 * (1.0 - progress * 0.88) : 0.65 + Math.sin(progress * Math.PI) * 0.17;
		float alpha = (float) Math.pow(1.0 - progress, 0.65);
		// Three spiral arms of 14 segments, each winding 3.6 rad inward from core + 0.72*outer to
		// core. They spin 5 rad over progress in a collapse and 2 rad otherwise, and each phase
		// step adds a -0.40 rad offset.
		for (int arm = 0; arm < 3; arm++) for (int i = 0; i < 14; i++) {
			double t = i / 14.0, n = (i + 1) / 14.0,
					a = arm * Math.PI * 2 / 3 - progress * (collapse ? 5 : 2) - phase * 0.40;
			class_243 p = radial(center, side, up, a + t * 3.6, core + (1 - t) * outer * 0.72)
					.method_1019(forward.method_1021(Math.sin(t * Math.PI) * 0.35));
			class_243 q = radial(center, side, up, a + n * 3.6, core + (1 - n) * outer * 0.72)
					.method_1019(forward.method_1021(Math.sin(n * Math.PI) * 0.35));
			stroke(out, p, q, 0.13, 2298671, alpha);
			stroke(out, p, q, 0.033, collapse ? 13275627
					: 8999860, alpha);
		}
		ring(out, center, side, up, core, 0, Math.PI * 2, 13209567, alpha);
		// A MOTE stroke spans 1.36*core along up. Its width, 1.5*core, never falls below 0.08.
		stroke(out, center.method_1020(up.method_1021(core * 0.68)),
				center.method_1019(up.method_1021(core * 0.68)), Math.max(0.08, core * 1.5),
				1444901, alpha * 0.80F, MagicParticleField.Sprite.MOTE);
		// Only in a collapse, two half-circle blades of 12 segments each spin at 0.8*outer.
		if (collapse) for (int blade = 0; blade < 2; blade++) for (int i = 0; i < 12; i++) {
			double a = blade * Math.PI + i * Math.PI / 12 + progress * 2.0;
			double b = blade * Math.PI + (i + 1) * Math.PI / 12 + progress * 2.0;
			stroke(out, radial(center, side, up, a, outer * 0.80), radial(center, side, up, b, outer * 0.80),
					0.065, 14598378, alpha * 0.75F);
		}
	}

	/**
	 * Draws a beam from start along vector. The call returns without drawing when vector's
	 * method_1027 is below 0.001 or above 256.0, and on bad progress. Non-elemental types get a
	 * thin double helix. Elemental types get a solid 24-segment core, and LIGHT and LIGHTNING add
	 * extra details.
	 */
	public static void beam(ArcherArrowType type, class_243 start, class_243 vector, double progress, Consumer<Stroke> out) {
		if (type == null || !finite(start) || !finite(vector) || !Double.isFinite(progress) || progress < 0 || progress >= 1
				|| vector.method_1027() < 0.001 || vector.method_1027() > 256.0) return;
		if (!type.elemental()) {
			class_243 forward = vector.method_1029(), side = side(forward), up = forward.method_1036(side).method_1029();
			float alpha = (float) Math.pow(1.0 - progress, 0.70);
			for (int strand = 0; strand < 2; strand++) for (int i = 0; i < 20; i++) {
				double t = i / 20.0, n = (i + 1) / 20.0, spin = strand * Math.PI,
						radius = (type == ArcherArrowType.SNARE || type == ArcherArrowType.HOOK) ? 0.055 : 0.13 * (1.0 - progress);
				// Each strand twists 24 rad along the beam, and the two strands are offset by half
				// a turn.
				class_243 a = radial(start.method_1019(vector.method_1021(t)), side, up, spin + t * 24.0, radius);
				class_243 b = radial(start.method_1019(vector.method_1021(n)), side, up, spin + n * 24.0, radius);
				stroke(out, a, b, 0.032, type.color(), alpha);
			}
			// Ends here so that non-elemental types skip the elemental core drawn below.
			return;
		}
		class_243 forward = vector.method_1029(), side = side(forward), up = forward.method_1036(side).method_1029();
		float alpha = (float) Math.pow(1.0 - progress, 0.55);
		class_243 previous = start;
		for (int i = 1; i <= 24; i++) {
			// envelope is sin(pi*t), which is 1 at mid-beam and 0 at the far end (up to rounding),
			// so LIGHTNING's jitter fades out there.
			double t = i / 24.0, envelope = Math.sin(t * Math.PI);
			// At i=12 (t=0.5) the bend is +0.17, and its sign flips on each segment.
			double bend = type == ArcherArrowType.LIGHTNING ? (i % 2 == 0 ? 1 : -1) * 0.17 * envelope : 0;
			class_243 point = start.method_1019(vector.method_1021(t)).method_1019(side.method_1021(bend))
					.method_1019(up.method_1021(type == ArcherArrowType.LIGHTNING ? Math.sin(i * 2.1) * 0.11 * envelope : 0));
			// Each segment gets a wide stroke in the type color (0.14 for LIGHTNING, 0.19
			// otherwise) and a 0.035 overlay in a fixed color.
			stroke(out, previous, point, type == ArcherArrowType.LIGHTNING ? 0.14
					: 0.19, type.color(), alpha);
			stroke(out, previous, point, 0.035, 16773573, alpha);
			previous = point;
		}
		if (type == ArcherArrowType.LIGHT) {
				// Two counter-placed strands wind 5*pi along the beam. Their radius is
				// 0.22*sin(pi*t), so they pinch to the core at both ends.
				for (int strand = 0; strand < 2; strand++) for (int i = 0; i < 18; i++) {
					double t = i / 18.0, n = (i + 1) / 18.0;
					double a = t * Math.PI * 5 - progress * 3 + strand * Math.PI, b = n * Math.PI * 5 - progress * 3 + strand * Math.PI;
					stroke(out, radial(start.method_1019(vector.method_1021(t)), side, up, a, 0.22 * Math.sin(t * Math.PI)),
							radial(start.method_1019(vector.method_1021(n)), side, up, b, 0.22 * Math.sin(n * Math.PI)), 0.045,
							14135131, alpha);
				}
				// Three 12-segment rings sit at 22%, 50% and 77% of the beam. Their radius pulses
				// from 0.34 up to 0.42 at progress 0.5.
				for (double at : new double[]{0.22, 0.50, 0.77}) for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6, b = (i + 1) * Math.PI / 6,
							r = 0.34 + 0.08 * Math.sin(progress * Math.PI);
					class_243 c = start.method_1019(vector.method_1021(at));
					stroke(out, radial(c, side, up, a, r), radial(c, side, up, b, r), 0.039,
							16771771, alpha * 0.72F);
				}
				// Four blades form a point. Each runs from 84% of the beam out to a shoulder 0.29
				// off axis at 90%, and then to the beam's end.
				for (int blade = 0; blade < 4; blade++) {
					double a = blade * Math.PI / 2;
					class_243 shoulder = radial(start.method_1019(vector.method_1021(0.90)), side, up, a, 0.29);
					stroke(out, start.method_1019(vector.method_1021(0.84)), shoulder, 0.055,
							14135131, alpha);
					stroke(out, shoulder, start.method_1019(vector), 0.065, 16775132, alpha);
				}
			} else if (type == ArcherArrowType.LIGHTNING) {
				// Five branches start at t = 0.15, 0.29, 0.43, 0.57 and 0.71 and alternate sides.
				// Each branch has three segments that step 0.025 along the beam and 0.14 sideways.
				for (int branch = 0; branch < 5; branch++) {
					double t = 0.15 + branch * 0.14, sign = branch % 2 == 0 ? 1.0 : -1.0;
					class_243 p = start.method_1019(vector.method_1021(t));
					for (int j = 0; j < 3; j++) {
						class_243 q = start.method_1019(vector.method_1021(t + (j + 1) * 0.025))
								.method_1019(side.method_1021(sign * (j + 1) * 0.14))
								.method_1019(up.method_1021(j % 2 == 0 ? 0.09 : -0.06));
						stroke(out, p, q, 0.047, 10468351, alpha * 0.80F);
						p = q;
					}
				}
			}
	}

	/**
	 * Reached only from elemental after its checks, so it doesn't validate anything itself. radius
	 * grows from 0.25 to 1.45 with burst, and alpha fades as (1-progress)^0.9.
	 */
	private static void tactical(ArcherArrowType type, class_243 center, class_243 velocity, double progress, Consumer<Stroke> out) {
		class_243 forward = velocity.method_1027() > 0.001 ? velocity.method_1029() : new class_243(0, 0, 1);
		class_243 side = side(forward), up = forward.method_1036(side).method_1029();
		double burst = 1.0 - Math.pow(1.0 - progress, 3.0), radius = 0.25 + burst * 1.20;
		float alpha = (float) Math.pow(1.0 - progress, 0.90);
		int rgb = type.color();
		switch (type) {
		// Five jets (ray -2..2) fan out by 0.25*ray*t along side and reach 3.3*burst along
		// forward. They ripple along up by 0.12*sin(5t + ray).
		case FIRE -> { for (int ray = -2; ray <= 2; ray++) for (int i = 0; i < 10; i++) {
			double t = i / 10.0, n = (i + 1) / 10.0;
			class_243 p = center.method_1019(forward.method_1021(t * 3.3 * burst)).method_1019(side.method_1021(ray * 0.25 * t))
					.method_1019(up.method_1021(Math.sin(t * 5 + ray) * 0.12));
			class_243 q = center.method_1019(forward.method_1021(n * 3.3 * burst)).method_1019(side.method_1021(ray * 0.25 * n))
					.method_1019(up.method_1021(Math.sin(n * 5 + ray) * 0.12));
			stroke(out, p, q, 0.16 * (1 - t) + 0.025, i < 3 ? 16773814 : rgb, alpha,
					MagicParticleField.Sprite.FLAME); } }
		case QUENCH -> { for (int plane = 0; plane < 3; plane++) {
			// The three plane pairs are side/up, forward/side and up/forward, so the arcs lie in
			// three mutually perpendicular orientations.
			class_243 axis = plane == 0 ? side : plane == 1 ? forward : up;
			class_243 other = plane == 0 ? up : plane == 1 ? side : forward;
			ring(out, center, axis, other, 0.20 + burst * 1.65, progress * 2.0, progress * 2.0 + Math.PI * 1.7, rgb, alpha); } }
		// Three strands 120 degrees apart, each 16 segments winding 5 rad. Their centers shift by
		// t*1.5 - 0.8 in the second component of method_1031, and their radius shrinks from 0.50
		// to 0.25 over progress.
		case SNARE -> { for (int strand = 0; strand < 3; strand++) for (int i = 0; i < 16; i++) {
			double t = i / 16.0, n = (i + 1) / 16.0, angle = strand * Math.PI * 2 / 3;
			class_243 p = radial(center.method_1031(0, t * 1.5 - 0.8, 0), side, forward, angle + t * 5.0, 0.50 * (1 - progress * 0.5));
			class_243 q = radial(center.method_1031(0, n * 1.5 - 0.8, 0), side, forward, angle + n * 5.0, 0.50 * (1 - progress * 0.5));
			stroke(out, p, q, 0.045, rgb, alpha); } }
		case ABSORB -> { for (int shard = 0; shard < 8; shard++) { double angle = shard * Math.PI / 4;
			class_243 p = radial(center, side, up, angle, radius * 1.25), tail = radial(center, side, up, angle - 0.12, radius * 0.72);
			stroke(out, tail, p, 0.080, rgb, alpha); stroke(out, p, radial(center, side, up, angle + 0.12, radius * 0.72), 0.035, 15792383, alpha); } }
		// The counter named ring doesn't clash with the ring method, because Java keeps variable
		// and method names apart. Each of the three rings is placed further along forward and is
		// 20% smaller and fainter than the one before.
		case SHOCK -> { for (int ring = 0; ring < 3; ring++) { class_243 point = center.method_1019(forward.method_1021(burst * (ring + 1) * 0.75));
			ring(out, point, side, up, 0.25 + burst * (1.0 - ring * 0.20), 0, Math.PI * 2, ring == 0 ? 15660287 : rgb, alpha * (1.0F - ring * 0.20F)); } }
		case RUPTURE -> { for (int plate = 0; plate < 6; plate++) { double angle = plate * Math.PI / 3;
			// Each of the six plates is a triangle: its tip sits at radius and its base corners at
			// 0.65*radius, ±0.18 rad.
			class_243 p = radial(center, side, up, angle, radius), a = radial(center, side, up, angle - 0.18, radius * 0.65), b = radial(center, side, up, angle + 0.18, radius * 0.65);
			stroke(out, a, p, 0.09, rgb, alpha); stroke(out, p, b, 0.09, 14926842, alpha); stroke(out, b, a, 0.04, rgb, alpha); } }
		case DISRUPT -> { for (int blade = 0; blade < 3; blade++) for (int i = 0; i < 16; i++) {
			// Three 2.5 rad arcs are stepped 0.45 apart along forward, and the middle blade uses a
			// fixed color.
			double a = -1.25 + i * 2.5 / 16, b = -1.25 + (i + 1) * 2.5 / 16;
			class_243 c = center.method_1019(forward.method_1021(blade * 0.45 + burst * 0.60));
			stroke(out, radial(c, side, up, a, radius), radial(c, side, up, b, radius), 0.065, blade == 1 ? 16769276 : rgb, alpha); } }
		case HOOK -> { for (int tooth = 0; tooth < 3; tooth++) { double a = tooth * Math.PI * 2 / 3;
			class_243 p = radial(center, side, up, a, 0.65 * (1 - progress * 0.5)); ring(out, p, side, up, 0.20, a, a + Math.PI * 1.5, rgb, alpha);
			stroke(out, p, center.method_1020(forward.method_1021(burst * 1.8)), 0.045, rgb, alpha); } }
		// The three spokes turn 0.40 rad over progress, and each one ends in a barb.
		case BARBED -> { for (int tooth = 0; tooth < 3; tooth++) { double angle = tooth * Math.PI * 2 / 3 + progress * 0.40;
			class_243 a = radial(center, side, up, angle, 0.20), b = radial(center, side, up, angle, radius * 0.8);
			stroke(out, a, b, 0.090, rgb, alpha); stroke(out, b, radial(center, side, up, angle + 0.25, radius * 0.55), 0.045, 15315104, alpha); } }
		// Four chevrons sit at right angles, each with two 0.25 arms at ±0.8 rad. They move
		// outward from 0.55 to 0.90.
		case MARK -> { for (int i = 0; i < 4; i++) { double angle = i * Math.PI / 2;
			class_243 p = radial(center, side, up, angle, 0.55 + progress * 0.35);
			stroke(out, p, p.method_1019(side.method_1021(Math.cos(angle + 0.8) * 0.25)).method_1019(up.method_1021(Math.sin(angle + 0.8) * 0.25)), 0.045, rgb, alpha);
			stroke(out, p, p.method_1019(side.method_1021(Math.cos(angle - 0.8) * 0.25)).method_1019(up.method_1021(Math.sin(angle - 0.8) * 0.25)), 0.045, rgb, alpha); }
			ring(out, center, side, up, 0.18, 0, Math.PI * 2, rgb, alpha); }
		case SILVER -> { for (int sign : new int[]{-1, 1}) for (int i = 0; i < 18; i++) { double t = i / 18.0, n = (i + 1) / 18.0;
			// Two diagonals, with sign flipping the up term, form an X that spans ±radius along
			// side.
			class_243 p = center.method_1019(side.method_1021((t - 0.5) * radius * 2)).method_1019(up.method_1021((t - 0.5) * radius * 2 * sign));
			class_243 q = center.method_1019(side.method_1021((n - 0.5) * radius * 2)).method_1019(up.method_1021((n - 0.5) * radius * 2 * sign));
			stroke(out, p, q, 0.055, 15726335, alpha); } }
			// Eight ground cracks lie in the x/z plane around a foot 0.85 below center. Each bends
			// at 0.65*radius, 0.15 rad ahead of its angle, and ends at 1.30*radius.
			case HEAVY -> { class_243 foot = center.method_1031(0, -0.85, 0), x = new class_243(1, 0, 0), z = new class_243(0, 0, 1);
				for (int crack = 0; crack < 8; crack++) { double angle = crack * Math.PI / 4; class_243 bend = radial(foot, x, z, angle + 0.15, radius * 0.65), end = radial(foot, x, z, angle, radius * 1.30);
					stroke(out, foot, bend, 0.085, 14200955, alpha, MagicParticleField.Sprite.STONE); stroke(out, bend, end, 0.045, rgb, alpha); } }
		default -> { }
		}
	}

	/**
	 * Uses (0,1,0) as the reference axis unless the direction's field_1351 exceeds 0.90 in
	 * magnitude; in that case it uses (1,0,0), so a steep direction isn't paired with a nearly
	 * parallel reference.
	 */
	private static class_243 side(class_243 direction) {
		return direction.method_1036(Math.abs(direction.field_1351) > 0.90 ? new class_243(1, 0, 0)
				: new class_243(0, 1, 0)).method_1029();
	}

	/**
	 * Returns false on null and on any NaN or infinite component.
	 */
	private static boolean finite(class_243 vec) {
		return vec != null && Double.isFinite(vec.field_1352) && Double.isFinite(vec.field_1351) && Double.isFinite(vec.field_1350);
	}

	/**
	 * Weights side by cos(angle)*r and up by sin(angle)*r, so angle 0 lies along side and pi/2
	 * along up.
	 */
	private static class_243 radial(class_243 origin, class_243 side, class_243 up, double angle, double r) {
		return origin.method_1019(side.method_1021(Math.cos(angle) * r)).method_1019(up.method_1021(Math.sin(angle) * r));
	}

	private static void ring(Consumer<Stroke> out, class_243 p, class_243 side, class_243 up, double radius,
			double start, double end, int rgb, float alpha) {
		// Uses about four segments per radian, with at least three. A full circle gets ceil(8*pi)
		// = 26 segments, a 0.72 rad arc gets 3, and a span of zero or less also gets 3.
		int segments = Math.max(3, (int) Math.ceil((end - start) * 4.0));
		for (int i = 0; i < segments; i++) stroke(out, radial(p, side, up, start + (end - start) * i / segments, radius),
				radial(p, side, up, start + (end - start) * (i + 1) / segments, radius), 0.035, rgb, alpha);
	}

	/**
	 * Shorthand for strokes drawn with the FILAMENT sprite.
	 */
	private static void stroke(Consumer<Stroke> out, class_243 a, class_243 b, double width, int rgb, float alpha) {
		stroke(out, a, b, width, rgb, alpha, MagicParticleField.Sprite.FILAMENT);
	}

	private static void stroke(Consumer<Stroke> out, class_243 a, class_243 b, double width, int rgb, float alpha,
			MagicParticleField.Sprite sprite) { out.accept(new Stroke(a, b, width, rgb, alpha, sprite)); }
}
