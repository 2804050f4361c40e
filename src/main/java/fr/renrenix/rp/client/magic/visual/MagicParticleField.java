/*
 * Turns one spell-effect frame into a stream of billboard particles. Every value comes from the
 * frame's seed, age and progress, so the same inputs give the same layout on every call. sample is
 * the only entry point: it hands certain shapes to other samplers, and otherwise loops over
 * particle indices, derives three hash values per index, and places each particle by shape. It
 * then reshapes the point through the aether, motif and motion passes before choosing sprite,
 * size, alpha and color. Each particle goes to the caller's Sink as soon as it is built, and
 * nothing is kept between calls.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.magic.visual.MagicSpellPresentations;

public final class MagicParticleField {
	/**
	 * One full turn in radians, used to turn hash values in [0, 1) into angles.
	 */
	private static final double TAU = Math.PI * 2;
	public enum Sprite { MOTE, EMBER, FLAME, WISP, ICE, STONE, STAR, RUNE, FILAMENT, RIPPLE, SPARK, VOID, LEAF, ASH, GLYPH, FRACTURE, VOID_CORE, MOTE_BASE, MOTE_BODY, MOTE_TIP }
	/**
	 * Immutable 3D vector; every operation returns a new Point rather than changing this one.
	 */
	public record Point(double x, double y, double z) {
		public Point add(Point o) { return new Point(x+o.x, y+o.y, z+o.z); }
		public Point scale(double s) { return new Point(x*s, y*s, z*s); }
		public double length() { return Math.sqrt(x*x+y*y+z*z); }
		/**
		 * Vectors shorter than 1e-8 return the +Z unit vector instead of dividing by almost zero,
		 * so a zero direction still gives a usable axis.
		 */
		public Point normalized() { var l = length(); return l > 1e-8 ? scale(1/l) : new Point(0,0,1); }
		/**
		 * Right-handed cross product; sample and the beam case use it to build vectors
		 * perpendicular to an axis.
		 */
		public Point cross(Point o) { return new Point(y*o.z-z*o.y, z*o.x-x*o.z, x*o.y-y*o.x); }
	}
	/**
	 * Input snapshot for one effect. sample returns 0 unless end, direction, age and progress are
	 * finite and progress lies in [0, 1). Here spellId is only compared when routing special
	 * spells.
	 */
	public record Frame(String shape, String profile, double radius, Point end, Point direction, double age,
			double progress, long seed, MagicSpellPresentations.Presentation presentation, String spellId) {
		/**
		 * Leaves spellId empty, so none of the spellId comparisons in sample can match frames
		 * built this way.
		 */
		public Frame(String shape, String profile, double radius, Point end, Point direction, double age,
				double progress, long seed, MagicSpellPresentations.Presentation presentation) {
			this(shape, profile, radius, end, direction, age, progress, seed, presentation, "");
		}
	}
	/**
	 * One emitted billboard. color holds alpha in its top byte above 24 RGB bits. sample sets
	 * sampleIndex to i for the main particle and -i-1 for the aether shadow particle, so the two
	 * never share an index (i = 0 gives 0 and -1).
	 */
	public record Particle(Point position, Sprite sprite, double width, double height, double rotation, int color, boolean luminous, int layer, int sampleIndex, boolean horizontal, Point direction, Point planeNormal) {
		/**
		 * The shorter constructors default planeNormal and direction to null and horizontal to
		 * false; sample uses the nine-argument form.
		 */
		public Particle(Point position, Sprite sprite, double width, double height, double rotation, int color, boolean luminous, int layer, int sampleIndex, boolean horizontal, Point direction) {
			this(position, sprite, width, height, rotation, color, luminous, layer, sampleIndex, horizontal, direction, null);
		}
		public Particle(Point position, Sprite sprite, double width, double height, double rotation, int color, boolean luminous, int layer, int sampleIndex, boolean horizontal) {
			this(position, sprite, width, height, rotation, color, luminous, layer, sampleIndex, horizontal, null);
		}
		public Particle(Point position, Sprite sprite, double width, double height, double rotation, int color, boolean luminous, int layer, int sampleIndex) {
			this(position, sprite, width, height, rotation, color, luminous, layer, sampleIndex, false);
		}
	}
	/**
	 * Receives each particle as soon as it is built; sample's return value counts how many times
	 * it was called.
	 */
	@FunctionalInterface
	public interface Sink { void particle(Particle particle); }
	/**
	 * Reference vector for cross products whenever the axis is not close to vertical.
	 */
	private static final Point UP = new Point(0,1,0);
	/**
	 * Visual used when the frame has no presentation, so every visual accessor read below has a
	 * value.
	 */
	private static final MagicSpellPresentations.Visual FALLBACK = new MagicSpellPresentations.Visual("spark","rings","spin",3,1,1,0.5);

	private MagicParticleField() {}

	/**
	 * Returns how many particles reached the sink. That count never exceeds remaining, and on the
	 * general path it never exceeds the budget from MagicParticleBudget either.
	 */
	public static int sample(Frame frame, int detail, int remaining, Sink sink) {
		// Rejects null inputs, a non-positive remaining, non-finite vectors or times, and progress
		// outside [0, 1) before any work is done.
		if (frame == null || sink == null || remaining <= 0 || !finite(frame.end) || !finite(frame.direction) || !Double.isFinite(frame.age) || !Double.isFinite(frame.progress) || frame.progress < 0 || frame.progress >= 1) return 0;
		if ("phase".equals(frame.shape)) return 0;
		// Routing order matters: rifts are checked first, then lightning beams, then the anomaly
		// and ultimate handlers. The first match wins and returns that sampler's count.
		if ("temporal_rift".equals(frame.shape) || "reality_rift".equals(frame.shape) || ("fissure".equals(frame.shape) && "aether".equals(frame.profile) && "ether_faille".equals(frame.spellId))) return MagicTemporalRiftField.sample(frame, detail, remaining, sink);
		if ("void_lightning".equals(frame.shape) || ("beam".equals(frame.shape) && ("lightning".equals(frame.profile) || "ether_horizon_brise".equals(frame.spellId) || "ether_memoire_du_monde".equals(frame.spellId)))) return MagicLightningField.sample(frame, detail, remaining, sink);
		if (MagicEtherAnomalyField.handles(frame)) return MagicEtherAnomalyField.sample(frame, detail, remaining, sink);
		if (MagicUltimateField.handles(frame)) return MagicUltimateField.sample(frame, detail, remaining, sink);
		int limit = Math.min(Math.max(0, remaining), MagicParticleBudget.effectLimit(frame.shape, detail));
		var visual = frame.presentation == null ? FALLBACK : frame.presentation.visual();
		long seed = frame.seed;
		// bound also maps a NaN radius to 0.15, the lower limit. A negative age is treated as 0.
		double radius = bound(frame.radius, 0.15, 12), time = Math.max(0, frame.age);
		// Fades in over the first 2.5 age units and out over the last 18% of progress. For
		// example, age 1.25 gives smooth(0.5) = 0.5, and progress 0.91 gives 1 - smooth(0.5) =
		// 0.5, so fade = 0.25. At age 0 the fade is 0 and nothing is emitted.
		double fade = smooth(time / 2.5) * (1 - smooth((frame.progress - 0.82) / 0.18));
		if (fade <= 0) return 0;
		boolean mist = frame.profile != null && frame.profile.endsWith("_mist");
		// A "_mist" suffix only adds the mist treatment, and the rest of the name picks the
		// element. A null profile is handled as light.
		String element = frame.profile == null ? "light" : frame.profile.replace("_mist", "");
		// Builds an orthonormal basis around the travel direction. When the axis is near vertical
		// (|y| > 0.9) it crosses with +X instead of UP, so side does not collapse to zero.
		Point axis = frame.direction.normalized(), side = axis.cross(Math.abs(axis.y) > 0.9 ? new Point(1,0,0) : UP).normalized(), cap = side.cross(axis).normalized();
		int emitted = 0;
		// Indices stop at limit even when some were skipped for low alpha, so a frame can emit
		// fewer than limit particles.
		for (int i = 0; i < limit && emitted < limit; i++) {
			// The layer cycles 0 to 7 and selects roles below: layer 0 is the core mote, layer 6
			// is the dimmer haze, and layer 7 can become a rune or glyph.
			int layer = i % 8;
			// Channels 0, 1 and 2 give three independent values per index. The lifetime ranges
			// from 14 to 42 age units, depending on c.
			double a = random(seed,i,0), b = random(seed,i,1), c = random(seed,i,2), lifetime = 14 + 28 * c;
			// Offsetting life by a keeps particles from cycling in step. Layer 0 ramps in over the
			// first 16% of its life and out over the last 22%. Other layers follow sin^1.5, which
			// peaks at 1 when life is 0.5.
			double life = fract(time / lifetime + a), pulse = layer == 0 ? smooth(life / 0.16) * smooth((1 - life) / 0.22) : Math.pow(Math.sin(Math.PI * life), 1.5);
			// Adds a random base angle, the motion mode's rotation over time, and a swirl across
			// each lifetime. With count 3, a particle sweeps 0.35 + 0.24 = 0.59 of a turn over one
			// life.
			double angle = TAU * b + motion(visual.motion(), time, visual.turn()) + life * TAU * (0.35 + visual.count() * 0.08);
			// Lower detail values draw fewer particles, so each one is enlarged: 1.22 at detail 0,
			// 1.10 at detail 1, and 1 above that.
			double size = (0.24 + 0.30 * c) * (detail == 0 ? 1.22 : detail == 1 ? 1.10 : 1);
			// amount becomes alpha later. Its base is 0.48 for layer 6, 1.12 for layer 0 and 0.96
			// otherwise, multiplied by pulse and fade.
			double y = 0.07, amount = (layer == 6 ? 0.48 : layer == 0 ? 1.12 : 0.96) * pulse * fade;
			// A null shape is treated as "burst", which falls through to the default case.
			Point point = switch (frame.shape == null ? "burst" : frame.shape) {
				case "projectile" -> {
					// Local coordinates put z along the axis and x and y across it; dart-like
					// cores stretch the head to 2.2 times its length.
					double stretch = coreStretch(visual.core()) * visual.aspect();
					double x = (a - 0.5) * radius * stretch, span = radius * (0.12 + 0.66 * b) * visual.spread();
					// Layers 5 to 7 form a trail behind the head. It starts 0.20 back and grows
					// with life and with direction length, capped at 2 extra units, while widening
					// and fading in and out over the life.
					if (layer >= 5) { x = -0.20 - life * (1.2 + Math.min(2, frame.direction.length() * 1.5)); span = (0.035 + life * 0.28) * visual.spread(); amount *= Math.sin(Math.PI * life); size *= 1 + life * 1.2; }
					if (layer == 0) { span *= 0.30; size *= 0.8; }
					Point local = new Point(Math.cos(angle) * span, Math.sin(angle) * span, x);
					// Only the head layers (0 to 4) are reshaped by the core.
					if (layer < 5) local = core(local, visual, angle, life, radius);
					// Maps local (x, y, z) onto the side, cap and axis vectors.
					Point p = axis.scale(local.z).add(side.scale(local.x)).add(cap.scale(local.y));
					yield projectileAccent(p, element, layer, life, angle, time, axis, side, cap, radius);
				}
				case "beam" -> {
					// A golden-ratio stride spreads samples evenly along the beam. Every third
					// layer bulges toward the beam's middle, and the rest keep a thin 0.028
					// jitter.
					double u = fract(a + i * 0.61803398875), offset = layer % 3 == 0 ? Math.sin(u * Math.PI) * (0.18+0.32*b) : 0.028;
					offset *= Math.sin(u * 61 + Math.sin(time * 0.18) * 2); size *= 0.65; amount *= 0.6 + 0.4 * Math.pow(Math.sin(time * 0.65 + b * TAU), 2);
					// The beam's side vector uses the same near-vertical fallback to +X as the
					// projectile basis.
					Point n = frame.end.normalized().cross(Math.abs(frame.end.normalized().y) > 0.9 ? new Point(1,0,0) : UP).normalized();
					// u runs from the origin (0) to end (1), then is pushed sideways by the
					// offset.
					yield frame.end.scale(u).add(n.scale(offset));
				}
				case "wall" -> {
					// The wall faces the horizontal part of end, and t is that normal rotated a
					// quarter turn in XZ. When end is vertical, normalized falls back to +Z.
					Point n = new Point(frame.end.x,0,frame.end.z).normalized(), t = new Point(n.z,0,-n.x);
					// along spans from -radius to +radius. Ice and fire walls get a height profile
					// shaped by count, and other elements are a flat 3 units tall.
					double along = (a * 2 - 1) * radius, height = element.equals("ice") ? 1.2 + 1.9*Math.abs(Math.sin(a*visual.count()*Math.PI)) : element.equals("fire") ? 1.1+1.9*(0.5+0.5*Math.sin(a*visual.count()*Math.PI+time*0.08)) : 3;
					double py = life * height, off = (b - 0.5) * 0.22 + Math.sin(time * 0.08 + a * 12) * 0.06;
					if (element.equals("earth")) py = Math.sin(life * Math.PI) * height;
					Point p = t.scale(along).add(n.scale(off)).add(new Point(0,py,0));
					// Layer 0 is pinned to the base line just above the ground.
					if (layer == 0) p = t.scale(along).add(new Point(0,0.08,0));
					size *= element.equals("ice") ? 1.4 : 1.0; amount *= 0.8; yield p;
				}
				case "cast", "release" -> {
					// For cast, charge grows with progress; for release it shrinks, so the ring
					// expands while charging and contracts while releasing.
					double charge = frame.shape.equals("release") ? 1 - frame.progress : frame.progress, ring = (0.45 + 0.28 * charge) * visual.spread();
					Point p;
					// Layers 0 to 3 draw a ground ring with count petals, and layers 2 and 3 are
					// also pulled toward the core shape. Layers 4 to 7 orbit two points 0.3 to
					// either side at about 1.15 units up.
					if (layer < 4) {
						double sectors = visual.count(), arc = angle + Math.sin(angle * sectors) * visual.turn() * 0.12, gathering = charge * 0.8 + 0.2, petal = 1 + Math.sin(arc * sectors) * (0.06 + visual.spread() * 0.14);
						p = new Point(Math.cos(arc) * ring * petal, 0.06 + layer * 0.012, Math.sin(arc) * ring / Math.sqrt(visual.aspect()) * petal);
						if (layer >= 2) p = core(p, visual, arc, gathering, 0.3);
					} else {
						double hand = layer % 2 == 0 ? -0.3 : 0.3;
						p = new Point(hand + Math.cos(angle) * 0.13, 1.15 + 0.15 * Math.sin(angle), 0.25 + 0.12 * Math.cos(angle));
					}
					size *= 0.75; amount *= 0.75; yield p;
				}
				case "ward", "phase", "mend", "light" -> {
					// light puts a small ring at about 2.05 up, shifted 0.32 along x. The other
					// shapes make a column rising from 0.08 to 1.88 over each life.
					double ring = (frame.shape.equals("light") ? 0.17 : 0.48+0.12*b) * Math.sqrt(visual.spread()), py = frame.shape.equals("light") ? 2.05 + 0.15*Math.sin(angle) : 0.08 + 1.8*life;
					// mend shrinks its ring to 30% as life ends; phase makes it breathe between
					// 0.74 and 1.06 of its size.
					if (frame.shape.equals("mend")) ring *= 1 - 0.7*life; if (frame.shape.equals("phase")) ring *= 0.9 + 0.16*Math.sin(time * 0.13 + a * 11);
					double distort = 1 + 0.12*Math.sin(angle*visual.count());
					Point p = new Point(Math.cos(angle)*ring*distort,py,Math.sin(angle)*ring*distort/Math.sqrt(visual.aspect()));
					if (frame.shape.equals("light")) p = p.add(new Point(0.32,0,0)); size *= 0.8; amount *= 0.8; yield p;
				}
				case "fissure" -> {
					// The opening envelope widens over the first 15% of progress and closes over
					// the last 20%.
					double open = smooth(frame.progress / 0.15) * (1 - smooth((frame.progress - 0.80) / 0.20));
					// Even and odd layers fall on opposite lips of the crack. The vertical span is
					// capped at 5 units and centered 1.8 up.
					Point p = new Point((layer % 2 == 0 ? -1 : 1) * open * (0.12+0.42*Math.sin(a * Math.PI)) + 0.07*Math.sin(a*39+time*0.08), (a-0.5)*Math.min(5, radius*1.6)+1.8, (b-0.5)*0.38);
					// Layers 5 to 7 become a spiral that rises to 2.8 units and closes inward as
					// life ends.
					if (layer >= 5) { double r = (1 - life) * Math.min(radius,3); p = new Point(Math.cos(angle)*r, 0.2+life*2.6, Math.sin(angle)*r*0.6); }
					amount *= Math.sin(Math.PI * life); size *= 1.05; yield p;
				}
				default -> {
					// Layers 0 and 1 sit on a rim at 0.93 of the radius. Other layers use sqrt(a)
					// so they spread evenly over the disc's area, growing with progress for burst
					// and with life otherwise.
					boolean explosion = "burst".equals(frame.shape); double distance = radius * (layer < 2 ? 0.93 : Math.sqrt(a) * (0.3+0.7*(explosion ? smooth(frame.progress) : life))) * visual.spread();
					distance = Math.min(radius, distance);
					// For layers 3 and up, earth arcs up and back down, while ice, fire and the
					// rest rise to different heights.
					if (layer >= 3) y = element.equals("earth") ? 0.05 + Math.sin(life * Math.PI) * (0.3+0.8*b) : 0.10 + life * (element.equals("ice")?2.2:element.equals("fire")?1.1:0.65);
					// A burst lifts particles as progress rises while fading them out, reaching
					// zero alpha at progress 1.
					if (explosion) { y = 0.06 + Math.sin(a * Math.PI) * frame.progress * (1.4 + b); amount *= 1 - frame.progress; }
					if (layer == 0) amount *= 0.75;
					yield elementField(element, visual, distance, y, angle, life, a, b, layer, time, explosion, radius, frame.progress);
				}
			};
			// Aether replaces the shaped point for every shape except cast and release;
			// aetherField keeps the point only for core and motif pairs it does not list.
			if ("aether".equals(element) && !"cast".equals(frame.shape) && !"release".equals(frame.shape)) point = aetherField(point, visual, layer, angle, life, a, b, time, radius, frame.progress);
			point = motif(point, visual, layer, angle, time, radius);
			// Only rise, fall and zigzag add an offset here; other modes act only through the
			// angle.
			if ("rise".equals(visual.motion())) point = point.add(new Point(0,pulse*0.18,0)); else if ("fall".equals(visual.motion())) point = point.add(new Point(0,-pulse*0.12,0)); else if ("zigzag".equals(visual.motion())) point = point.add(side.scale(Math.sin(time * 0.24 + a * 7) * 0.05));
			if ("aether".equals(element)) {
				point = point.add(new Point(Math.sin(time*0.13+a*13)*0.045, Math.sin(time*0.19+b*9)*0.055, 0));
				amount *= 0.68 + 0.32 * Math.pow(Math.sin(time * 0.10 + a * 11), 2);
				// Aether particles are 55% larger, brighter except on layer 6, and flicker through
				// the squared sine above.
				size *= 1.55; amount *= layer == 6 ? 0.80 : 1.18;
			}
			Sprite sprite = sprite(element, layer, visual.motif());
			// Mist turns layers 2 to 6 into soft, larger and fainter wisp or void sprites.
			if (mist && layer >= 2 && layer <= 6) { sprite = element.equals("dark") ? Sprite.VOID : Sprite.WISP; amount *= 0.55; size *= 1.5; }
			if (!"aether".equals(element)) { size *= layer < 3 ? 1.42 : 1.20; amount *= layer < 3 ? 1.10 : 1.0; }
			double width = size, height = size;
			// Each sprite gets its own aspect ratio: flames and filaments tall and thin, wisps
			// wide.
			if (sprite == Sprite.FLAME) { width *= 0.75; height *= 2.4; }
			if (sprite == Sprite.FILAMENT || sprite == Sprite.FRACTURE) { width *= 0.32; height *= 3.3; }
			if (sprite == Sprite.WISP || sprite == Sprite.VOID) { width *= 2.6; height *= 2.1; }
			if (sprite == Sprite.ICE || sprite == Sprite.LEAF) { height *= 1.7; width *= 0.65; }
			if (layer == 7) { width *= 1.2; height *= 1.2; }
			// Layer 0 motes are never smaller than 0.58 on either side.
			if (layer == 0) { width = Math.max(0.58,width); height = Math.max(0.58,height); }
			if (sprite == Sprite.FILAMENT || sprite == Sprite.FRACTURE) { width = Math.max(0.20,width); height = Math.max(0.90,height); }
			// Width is clamped to [0.012, 1.30] and height to [0.012, 2.00]. Alpha is capped at
			// 0.95 × 255 = 242, and a NaN amount gives alpha 0.
			width = bound(width, 0.012, 1.30); height = bound(height, 0.012, 2.00); int alpha = (int) (255 * bound(amount, 0, 0.95));
			// Faint or non-finite particles are skipped without being counted.
			if (alpha < 2 || !finite(point)) continue;
			int color = color(element,layer);
			// Layers 0, 2, 4 and 7 of aether get an extra shadow particle, 1.48 times larger at
			// 68% of the alpha. It is drawn first, and only when there is room for both it and the
			// main particle.
			if ("aether".equals(element) && (layer == 0 || layer == 2 || layer == 4 || layer == 7) && emitted + 1 < limit) {
				int dark = (int) (alpha * 0.68); if (dark >= 2) { sink.particle(new Particle(point,sprite,Math.min(1.30,width*1.48),Math.min(2.00,height*1.48),angle*0.35+time*0.007,dark<<24|0x080808,true,layer,-i-1)); emitted++; }
			}
			// Particles are luminous except on layer 6; earth is also non-luminous except on layer
			// 4.
			sink.particle(new Particle(point,sprite,width,height,angle*0.35+time*0.007,alpha<<24|color,layer != 6 && (!element.equals("earth") || layer==4),layer,i));
			emitted++;
		}
		return emitted;
	}

	/**
	 * Bends projectile particles on layers 3 and up according to the element. trail is capped at
	 * 0.45, and wave peaks at mid-life so the bend fades at both ends.
	 */
	private static Point projectileAccent(Point point, String element, int layer, double life, double angle, double time, Point axis, Point side, Point cap, double radius) {
		if (layer < 3) return point;
		double trail = Math.min(0.45, radius * 0.48), wave = Math.sin(life * Math.PI);
		return switch (element) {
			case "fire" -> point.add(cap.scale(wave*(0.18+0.28*life))).add(side.scale(Math.sin(life*13+time*0.08)*trail*wave));
			case "water" -> point.add(axis.scale(-life*0.5)).add(cap.scale(-life*life*0.48)).add(side.scale(Math.sin(angle*2)*trail*wave));
			case "ice" -> point.add(side.scale((layer%2==0?-1:1)*trail*wave)).add(cap.scale(0.17*wave-Math.pow(life,2)*0.20));
			case "earth" -> point.add(cap.scale(-life*life*0.72)).add(side.scale(Math.sin(angle)*trail*(0.3+life)));
			case "air" -> point.add(side.scale(Math.cos(angle+life*5)*trail)).add(cap.scale(Math.sin(angle+life*5)*trail));
			case "lightning" -> point.add(side.scale(Math.sin(life*43+time*0.2)*trail*0.7)).add(cap.scale(Math.sin(life*71-time*0.16)*trail*0.5));
			case "light" -> point.add(axis.scale((1-life)*0.35)).add(cap.scale(wave*0.28)).add(side.scale(Math.sin(angle*3)*trail*0.25));
			case "dark" -> point.add(axis.scale(-wave*0.42)).add(side.scale(Math.sin(angle+life*4)*trail*(1-life)));
			default -> point;
		};
	}

	/**
	 * Listed core and motif pairs replace the point outright with a fixed aether formation,
	 * checked in order, and the first match wins. Any other pair returns the input point.
	 */
	private static Point aetherField(Point point, MagicSpellPresentations.Visual visual, int layer, double angle, double life, double a, double b, double time, double radius, double progress) {
		String core = visual.core(), motif = visual.motif(); double side = layer % 2 == 0 ? -1 : 1;
		if ("rift".equals(core) && "fragments".equals(motif)) { double height = (a * 2 - 1) * (1.4 + Math.min(radius, 3) * 0.65), gap = side * (0.25 + 0.65 * b); return new Point(gap + height * 0.28 + 0.14 * Math.sin(a * 39), height + 1.7, (life - 0.5) * 0.8); }
		if ("rift".equals(core) && "rings".equals(motif)) { int ring = layer % 3; double y = 0.10 + life * 2.8; return new Point(Math.sin(angle) * (0.22 + 0.10 * ring) + (ring - 1) * 0.60, y, ring * 0.80 + Math.sin(time * 0.08 + a * 7) * 0.13); }
		if ("coil".equals(core)) { double spin = angle - side * life * 7; double r = (0.25 + 0.75 * Math.sin(life * Math.PI)) * Math.min(radius, 4); return new Point(Math.cos(spin) * r, 0.15 + (side < 0 ? life : 1 - life) * (1.7 + Math.min(radius, 3)), Math.sin(spin) * r * 0.7); }
		if ("knot".equals(core) && "runes".equals(motif)) { double base = layer % 6 * TAU / 6, collapse = Math.pow(1 - life, 1.55) * Math.min(radius, 4); return new Point(Math.cos(base + angle * 0.16) * collapse, 0.10 + Math.sin(life * Math.PI) * 1.5, Math.sin(base + angle * 0.16) * collapse); }
		if ("halo".equals(core) && "cage".equals(motif)) { double miss = side * (0.22 + 0.10 * Math.sin(time * 0.07)), ring = 0.45 + 0.12 * Math.sin(angle * 4); return new Point(Math.cos(angle) * ring + miss, 0.10 + life * 2.3, Math.sin(angle) * ring * 0.7 + side * 0.22); }
		if ("rift".equals(core) && "cage".equals(motif)) { double open = Math.pow(1 - life, 1.35) * Math.min(radius, 6), twist = angle + Math.sin(life * 6) * 0.6; return new Point(Math.cos(twist) * open, (1 - life) * (1.3 + 2.0 * b) + 0.12 * Math.sin(a * 43), Math.sin(twist) * open * 0.75); }
		if ("halo".equals(core) && "rings".equals(motif)) { int ring = layer % 3; return new Point(Math.cos(angle) * (0.30 + 0.4 * b) + Math.sin(time * 0.075 - ring * 0.85) * (0.4 + Math.min(radius, 3) * 0.4), 0.20 + life * 1.6, Math.sin(angle) * (0.30 + 0.4 * b) + ring * 0.65); }
		// The support rises with the same progress envelope as fissures. Layers 4 to 6 instead
		// form a stream rising to about 5 units while drawing inward.
		if ("rift".equals(core) && "runes".equals(motif)) { double open = smooth(progress / 0.16) * (1 - smooth((progress - 0.80) / 0.20)); double support = side * (0.24 + Math.sin(Math.PI * a) * (0.55 + Math.min(radius,4) * 0.20)) * open, y = (a * 2 - 1) * Math.min(4.2, 1.8 + radius * 0.75) + 2.8; if (layer >= 4 && layer < 7) { double inward = (1 - life); return new Point(Math.cos(angle) * Math.min(radius,4) * inward, 0.20 + life * 4.8, Math.sin(angle) * 1.2 * inward); } return new Point(support + 0.13 * Math.sin(a * 43) + 0.08 * Math.sin(a * 91), y, (b - 0.5) * 0.8); }
		return point;
	}

	/**
	 * Reshapes a local point by core name. size is floored at 0.025 so cores that ignore the point
	 * (coil, knot, halo) still have extent.
	 */
	private static Point core(Point p, MagicSpellPresentations.Visual v, double angle, double life, double radius) {
		double count=v.count(), size=Math.max(0.025,radius), wave=Math.sin(angle*count), round=Math.cos(angle);
		return switch (v.core()) {
			case "spark" -> new Point(p.x*(0.30+0.45*life),p.y*(0.35+0.30*life),p.z*0.45);
			case "dart" -> new Point(p.x*(0.18+0.25*life),p.y*0.30,p.z*1.35+size*0.35);
			case "orb" -> new Point(p.x*(0.85+0.12*wave),p.y*(0.90+0.08*round),p.z*0.80);
			case "blade" -> new Point(p.x*1.35,p.y*0.15,p.z+0.30*size*Math.sin(angle));
			case "spear" -> new Point(p.x*0.17,p.y*0.17,p.z*2+size*0.45);
			case "drop" -> new Point(p.x*(0.18+0.65*life),p.y*(0.18+0.65*life),p.z+size*(1-life)*0.65);
			case "shard" -> new Point(p.x*0.55+size*wave*0.09,p.y*0.65,p.z*1.25+size*Math.sin(angle*3)*0.15);
			case "rock" -> new Point(p.x*(1+0.17*wave),p.y*0.55-size*0.10,p.z*(0.70+0.13*round));
			case "coil" -> new Point(round*size*0.5,Math.sin(angle)*size*0.5,p.z*0.4+size*life*0.6);
			case "knot" -> new Point(Math.sin(angle*2)*size*0.5,Math.cos(angle*3)*size*0.38,p.z+Math.sin(angle*5)*size*0.2);
			case "halo" -> new Point(round*size*0.67,Math.sin(angle)*size*0.67,p.z*0.12);
			case "rift" -> new Point(p.x*0.20+Math.sin(angle*7)*size*0.045,p.y*1.8,p.z*0.35);
			default -> p;
		};
	}

	/**
	 * Places particles for burst and other unlisted shapes. The checks run in priority order:
	 * lightning bolt, explosion, rim layers, then element-specific special cases, then the element
	 * table.
	 */
	private static Point elementField(String element, MagicSpellPresentations.Visual visual, double distance, double y, double angle, double life, double a, double b, int layer, double time, boolean explosion, double radius, double progress) {
		double count=visual.count(), aspect=visual.aspect(), spread=visual.spread(), crown=1+0.10*Math.sin(angle*count), x=Math.cos(angle)*distance, z=Math.sin(angle)*distance;
		// Falling lightning turns layers 0 to 3 into a jagged vertical bolt. Its height drops to
		// zero as progress moves from 0.15 to 0.35.
		if ("lightning".equals(element) && "fall".equals(visual.motion()) && layer < 4) { double height=(1-a)*(7+aspect*1.5)*(1-smooth((progress-0.15)/0.20)), jag=0.12*Math.sin(a*59)+0.08*Math.sin(a*117+count); return new Point(jag + (layer % 2 == 0 ? 0 : Math.sin(a * Math.PI) * 0.7), height, jag * 0.65); }
		// The explosion branch returns before the rim check, so during a burst layers 0 and 1
		// follow the explosion shapes too.
		if (explosion) return "earth".equals(element) ? ("rift".equals(visual.core()) ? new Point((a - 0.5) * radius * 2, 0.04 + Math.sin(life*Math.PI)*0.18, 0.11*Math.sin(a*51)+0.18*Math.sin(a*count*8)) : new Point(x, 0.04 + Math.sin(progress*Math.PI)*(("spear".equals(visual.core()))?aspect*1.4:0.55)*(0.4+0.6*b), z)) : "water".equals(element) ? new Point(x,y*0.38,z) : "air".equals(element) ? new Point(Math.cos(angle+progress*count)*distance,0.08+y*0.5,Math.sin(angle+progress*count)*distance) : ("dark".equals(element)||"aether".equals(element)) ? new Point(x*(1-progress),y*(1-progress),z*(1-progress)) : new Point(x,y,z);
		// Rim layers lie flat just above the ground, with a crown ripple and z squashed by
		// sqrt(aspect).
		if (layer < 2) return new Point(x*crown,0.035+layer*0.03,z*crown/Math.sqrt(aspect));
		if ("fire".equals(element) && "fall".equals(visual.motion()) && "rock".equals(visual.core())) return new Point(x*(0.20+0.80*(1-life))+0.14*Math.sin(time*0.12+a*7), (1-life)*(7+aspect*3), z*(0.20+0.80*(1-life)));
		if ("ice".equals(element) && "counterspin".equals(visual.motion())) { double out=distance,spin=angle-life*count*0.7; return new Point(Math.cos(spin)*out,(1-life)*(1+aspect),Math.sin(spin)*out); }
		if ("ice".equals(element) && "runes".equals(visual.motif())) return new Point(x,0.035+0.16*Math.sin(life*Math.PI),z);
		Point p = switch(element){
			case "fire" -> new Point(x*(1-life*0.30)+Math.sin(time*0.17+a*19)*0.10,y*(0.55+0.25*aspect)+Math.sin(angle*count)*0.09,z*(1-life*0.30)+Math.cos(time*0.13+b*15)*0.08);
			case "water" -> "fall".equals(visual.motion()) ? new Point(x,Math.pow(1-life,0.65)*(1+aspect),z) : new Point(x*(0.55+life*0.45),0.04+Math.sin(life*Math.PI)*(0.15+0.45*aspect),z*(0.55+life*0.45));
			case "air" -> new Point(Math.cos(angle+life*count)*distance*("inhale".equals(visual.motion())?1-0.85*life:0.2+0.8*life),life*(0.4+aspect),Math.sin(angle+life*count)*distance*("inhale".equals(visual.motion())?1-0.85*life:0.2+0.8*life));
			case "earth" -> new Point(x*(0.35+0.65*life),0.03+Math.sin(life*Math.PI)*(0.2+spread*0.6)*(1-life*0.6),z*(0.35+0.65*life));
			case "ice" -> new Point(x*(0.6+0.25*b),0.03+Math.sin(life*Math.PI)*(0.65+1.2*aspect)*Math.abs(Math.sin(angle*count)),z*(0.6+0.25*b));
			case "lightning" -> new Point(x+0.12*Math.sin(a*91+Math.sin(time*0.27)),0.04+life*aspect+Math.sin(a*51)*0.10,z+0.10*Math.cos(b*71));
			case "light" -> new Point(x*(1-0.80*life),0.10+life*(0.8+aspect*0.6),z*(1-0.80*life));
			case "dark" -> new Point(x*(1-0.80*life),0.10+life*(0.5+aspect*0.5)+0.10*Math.sin(time*0.13+a*13),z*(1-0.80*life));
			case "aether" -> new Point(x*(0.55+0.4*Math.sin(life*TAU)),0.10+Math.sin(life*Math.PI*2)*(0.3+aspect*0.4),z*(0.55+0.4*Math.cos(life*TAU)));
			default -> new Point(x,y,z);
		};
		// Every table result gets a small x ripple and a z squash; aspect 4 halves z.
		return new Point(p.x*(1+0.04*Math.sin(angle*count)),p.y,p.z/Math.sqrt(aspect));
	}

	/**
	 * Adds a motif offset to layers 3 and up. The offset size is radius × 0.12, capped at 0.18, so
	 * radius 1 gives 0.12.
	 */
	private static Point motif(Point p, MagicSpellPresentations.Visual v, int layer, double angle, double time, double radius) {
		if (layer < 3) return p; double s=Math.min(0.18,radius*0.12);
		return switch(v.motif()){
			case "rings" -> p.add(new Point(Math.cos(angle*2)*s,0,Math.sin(angle*2)*s));
			case "rays" -> p.scale(1+0.12*Math.sin(angle*v.count()));
			case "fragments" -> p.add(new Point(Math.sin(angle*5)*s,Math.sin(angle*3+time*0.06)*s,0));
			case "chain" -> p.add(new Point(Math.cos(angle*3)*s,Math.sin(angle*3)*s,0));
			case "cage" -> p.add(new Point(Math.cos(angle)*s,Math.abs(Math.sin(angle*v.count()))*s,Math.sin(angle)*s));
			case "arcs" -> p.add(new Point(0,Math.sin(angle*2)*s,Math.cos(angle*2)*s));
			case "crown" -> p.add(new Point(0,Math.pow(Math.max(0,Math.sin(angle*v.count())),3)*s*2,0));
			case "helix" -> p.add(new Point(Math.cos(angle+time*0.03)*s,0,Math.sin(angle+time*0.03)*s));
			default -> p;
		};
	}

	/**
	 * Layer 7 becomes a glyph or rune sprite when the motif or element qualifies; otherwise layer
	 * 0 is always a mote, and layer 6 is a wisp or void haze in every element.
	 */
	private static Sprite sprite(String element, int layer, String motif) {
		if (layer == 7 && (motif.equals("runes") || motif.equals("crown") || element.equals("aether") || element.equals("light"))) return element.equals("aether")?Sprite.GLYPH:Sprite.RUNE;
		if (layer == 0) return Sprite.MOTE;
		return switch(element){ case "fire" -> layer == 6 ? Sprite.WISP : layer >= 4 ? Sprite.EMBER : Sprite.FLAME; case "water" -> layer == 6 ? Sprite.WISP : layer % 2 == 0 ? Sprite.RIPPLE : Sprite.MOTE; case "ice" -> layer == 6 ? Sprite.WISP : layer % 2 == 0 ? Sprite.ICE : Sprite.STAR; case "air" -> layer == 6 ? Sprite.WISP : layer % 3 == 0 ? Sprite.LEAF : Sprite.FILAMENT; case "earth" -> layer == 6 ? Sprite.WISP : layer % 2 == 0 ? Sprite.STONE : Sprite.ASH; case "lightning" -> layer == 6 ? Sprite.WISP : layer % 2 == 0 ? Sprite.FILAMENT : Sprite.SPARK; case "dark" -> layer == 6 ? Sprite.VOID : layer % 3 == 0 ? Sprite.FILAMENT : Sprite.ASH; case "aether" -> layer == 6 ? Sprite.VOID : layer % 2 == 0 ? Sprite.FRACTURE : Sprite.STAR; default -> layer == 6 ? Sprite.WISP : layer % 2 == 0 ? Sprite.STAR : Sprite.MOTE; };
	}

	/**
	 * Returns 24 RGB bits, and the caller adds alpha. Aether has one color per layer. Other
	 * elements pick by layer 0, layer 6, then base (layers 1 to 5) or accent (layers 4 and up),
	 * checked in that order.
	 */
	private static int color(String element,int layer) {
		if("aether".equals(element)) return switch(layer){case 0->0xF2F2F2;case 1->0x0C0C0C;case 2->0xD2D2D2;case 3->0x191919;case 4->0xF4F4F4;case 5->0xB7B7B7;case 6->0x070707;default->0xDDDDDD;};
		if(layer==0)return switch(element){case"fire"->0xFFE0A3;case"water"->0xC2F2FF;case"ice"->0xE3F3FF;case"lightning"->0xE8ECFF;case"air"->0xDDEAE1;case"dark"->0xA9A0C3;case"earth"->0xD4BE91;default->0xFFF2D7;};
		if(layer==6)return switch(element){case"fire"->0x756B69;case"dark"->0x27263C;case"earth"->0xAA9173;default->0xB8D0DC;};
		boolean accent=layer>=4;
		return switch(element){case"fire"->accent?0xFFC073:0xFF7432;case"water"->accent?0xD2F5FF:0x79B5D2;case"ice"->accent?0xEFFAFF:0xA8DBE8;case"earth"->accent?0xBCA37D:0x8F7965;case"air"->accent?0xE2F0DD:0xA5C5C6;case"lightning"->accent?0xFBF0C9:0xCBCDF6;case"dark"->accent?0x8E83B3:0x514C70;default->accent?0xFFF4CE:0xDEBA73;};
	}
	/**
	 * Length multiplier for the projectile head: longer for pointed cores, shorter for ring-like
	 * ones.
	 */
	private static double coreStretch(String core){return switch(core){case"dart","blade","spear"->2.2;case"drop","shard"->1.5;case"halo","coil"->0.6;default->1;};}
	/**
	 * Turns time into a rotation offset in radians. The default speed is 0.025 + |turn| × 0.028,
	 * so turn 1 gives 0.053 per age unit. pulse and the breath modes add a sine swing.
	 */
	private static double motion(String mode,double t,double turn){double speed=0.025+Math.abs(turn)*0.028;return switch(mode){case"counterspin"->-t*speed;case"steady"->t*0.007;case"pulse"->Math.sin(t*0.09)*0.6;case"inhale"->t*speed-Math.sin(t*0.08);case"exhale"->-t*speed+Math.sin(t*0.08);default->t*speed;};}
	/**
	 * A null point counts as not finite.
	 */
	public static boolean finite(Point p){return p!=null&&Double.isFinite(p.x)&&Double.isFinite(p.y)&&Double.isFinite(p.z);}
	// SplitMix64-style hash of (seed, index, channel), mapped to [0, 1)
	private static double random(long seed,int i,int channel){long x=seed+0x9E3779B97F4A7C15L*(i*5L+channel+1);x=(x^(x>>>30))*-4658895280553007687L;x=(x^(x>>>27))*-7723592293110705685L;return ((x^(x>>>31))>>>11)*0x1.0p-53;}
	/**
	 * fract returns a value in [0, 1) even for negatives; -0.25 gives 0.75. smooth clamps to [0,
	 * 1], then applies v²(3 - 2v). bound returns min for any non-finite input.
	 */
	private static double fract(double v){return v-Math.floor(v);} private static double smooth(double v){v=bound(v,0,1);return v*v*(3-2*v);} private static double bound(double v,double min,double max){return Double.isFinite(v)?Math.max(min,Math.min(max,v)):min;}
}
