/*
 * Turns a spell shape name ("projectile", "beam", "wall" and so on) and an element profile into
 * colored quads, and sends each quad to a Sink as four vertex calls. The draw and drawMinimal
 * methods choose one of three paths. An authored presentation goes to drawIdentity, which builds a
 * core and a motif. The other paths are the mist clouds and the per-profile procedural builders.
 * Every builder passes through the primitives tube, ring, sphere, crystal, rune, helix, spiral and
 * lightning, and all of these reach quad. The quad method scales alpha by opacity. The time and
 * seed values are shared state that drive animation and noise. The segments field sets how finely
 * curves are divided, and drawIdentity lowers it for a while and then restores it.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.magic.visual.MagicSpellPresentations;

import java.util.Locale;

/** Builds colored quad geometry for magic visuals and feeds it to a vertex sink. */
public final class MagicVisualGeometry {
    /**
     * Receives vertices in groups of four, and each group is one quad. All four vertices of a quad
     * carry the same ARGB color, whose alpha has already been scaled by opacity.
     */
    @FunctionalInterface
    public interface Sink { void vertex(double x, double y, double z, int color); }
    /**
     * Immutable 3D vector. add and scale return new points and leave the receiver unchanged.
     */
    public record Point(double x, double y, double z) {
        Point add(Point p) { return new Point(x + p.x, y + p.y, z + p.z); }
        Point scale(double n) { return new Point(x * n, y * n, z * n); }
    }
    /**
     * Shared origin that builders use as their local center.
     */
    private static final Point ZERO = new Point(0, 0, 0);
    /**
     * primary and accent are picked once from the normalized profile and reused by every builder.
     * mist records whether the raw profile carried the "_mist" suffix.
     */
    private final Sink sink; private final String profile; private final boolean mist; private final int primary, accent;
    /**
     * Not final, because drawIdentity lowers it to 6 for minimal rendering and restores it in a
     * finally block.
     */
    private int segments;
    /**
     * time drives rotation and bobbing angles. opacity is held in 0..1 and only scales alpha in
     * quad. seed feeds noise and the burst orbit phase.
     */
    private final double time, opacity; private final long seed;
    private final fr.renrenix.rp.magic.visual.MagicSpellPresentations.Presentation presentation;

    public MagicVisualGeometry(Sink sink, String profile, int detail, double time, double opacity, long seed) {
        this(sink, profile, detail, time, opacity, seed, null);
    }

    public MagicVisualGeometry(Sink sink, String profile, int detail, double time, double opacity, long seed,
            fr.renrenix.rp.magic.visual.MagicSpellPresentations.Presentation presentation) {
        this.sink = sink;
        // "_mist" is removed so that a mist profile reuses its base element's colors and builders.
        // For example, "Water_Mist" becomes "water".
        this.profile = profile.toLowerCase(Locale.ROOT).replace("_mist", "");
        this.presentation = presentation;
        // Tested on the raw lowercased string, so the flag survives the removal above.
        this.mist = profile.toLowerCase(Locale.ROOT).endsWith("_mist");
        // detail is clamped to 0..2, giving 12, 18 or 24 segments. For example, detail 5 gives
        // 12+2*6 = 24 and detail -1 gives 12.
        this.segments = 12 + Math.max(0, Math.min(2, detail)) * 6;
        this.time = time; this.opacity = Math.max(0, Math.min(1, opacity)); this.seed = seed;
        // Any profile without a case, including an empty one, gets the default colors.
        primary = switch (this.profile){case "fire"-> 0xFFFF682A;case "water"-> 0xAA2B91D0;case "ice"-> 0xDD8ADCF1; case "earth"-> 0xFF927657;case "air"-> 0x70CEE3D8;case "lightning"-> 0xFFE0DDFF; case "dark"-> 0xD52B2642; case "aether"-> 0xFFF2EACD; default -> 0xFFFFE9A5;};
        // "lightning" and "air" have no accent case, so they share the default accent.
        accent = switch(this.profile){case "fire"-> 0xFFFFD287;case "water", "ice"-> 0xC4ECFFFF;case "earth"-> 0xFFBAAA83;case "dark"-> 0xFF7B7197; case "aether"-> 0xFF83C9C1; default -> 0xFFF8F5DA;};
    }

    public void draw(String geometry, double radius, Point end, double progress) {
        // Radius is held in 0.15..12, so a zero or huge radius still gives drawable geometry.
        double r = Math.max(.15, Math.min(12, radius));
        // An authored presentation replaces the profile visuals below.
        if (this.presentation != null) {
            drawIdentity(geometry, r, end, progress, false);
            return;
        }
        // Mist changes only zone, wall and projectile. Other shapes with a mist profile fall
        // through to the regular switch below.
        if (mist && ("zone".equals(geometry) || "wall".equals(geometry) || "projectile".equals(geometry))) {
            // Seven flattened spheres sit on a jittered orbit of 0.6r and are lifted 0.35r. The
            // dark profile gets its own cloud color.
            for(int i=0;i<7;i++){Point p=orbit(r*.6,i,time*.004);sphere(new Point(p.x,r*.35+p.y,p.z),r*.55,r*.3,"dark".equals(profile)?0x50211F30:0x30BDDAE1);}
            ring(new Point(0,.04,0),r,.022,0,0,accent);
            return;
        }
        // Any unrecognized shape name falls to the projectile look.
        switch(geometry) {
            case "projectile" -> projectile(r);
            case "beam" -> beam(end,r);
            case "wall" -> wall(r);
            case "zone" -> zone(r,progress);
            case "fissure"->fissure(r);
            case "burst" -> burst(r,progress);
            case "ward" -> ward(r);
            // Ignores radius. The light hangs at a fixed offset and bobs 0.06 up and down with
            // time.
            case "light" -> {
                Point p=new Point(.35,2.1+Math.sin(time*.045)*.06,0); sphere(p,.09,.09,accent);
                for(int i=0;i<3;i++) ring(p,.18+i*.02,.012,time*.025,i,primary);
            }
            // Six runes spaced 60 degrees apart and climbing 0.23 per step form a rising spiral.
            // Each one carries a small dark crystal.
            case "phase" -> {
                for(int i=0;i<6;i++) {
                    double a=i*Math.PI/3+time*.025; Point p=new Point(Math.cos(a)*.52,.3+i*.23,Math.sin(a)*.52);
                    rune(p,.075,-a,i%2==0?0xFFDCD8C2:accent);
                    crystal(p.add(new Point(.025,.07,.015)),.024,.11,0xB0101016);
                }
            }
            // Two rings turning in opposite directions, plus four crystals at quarter turns that
            // orbit at radius r and bob with time.
            case "cast" -> {
                ring(new Point(0,.15,0),r,r*.025,time*.018,0,accent);
                ring(new Point(0,1.2,0),r*.62,r*.022,-time*.022,1,primary);
                for(int i=0;i<4;i++) crystal(new Point(Math.cos(i*Math.PI/2+time*.035)*r,.5+Math.sin(time*.05+i)*.15,Math.sin(i*Math.PI/2+time*.035)*r),.07,.22,accent);
            }
            default -> projectile(r);
        }
    }

    /** Reduced-detail variant of {@link #draw}. */
    public void drawMinimal(String geometry, double radius, Point end, double progress) {
        double r = Math.max(0.15, Math.min(12, radius));
        // The authored path with minimal set, which also drops ring and sphere resolution to 6
        // segments.
        if (presentation != null) { drawIdentity(geometry, r, end, progress, true); return; }
        switch (geometry) {
            // A 4-step bolt instead of the 16 steps that the full beam uses.
            case "beam" -> { if ("lightning".equals(profile)) lightning(ZERO,end,0.055,4); else tube(ZERO,end,0.06,primary); }
            case "zone", "burst" -> { ring(new Point(0,.045,0),r,.035,time*.015,0,primary); crystal(new Point(0,.16,0),.06,.16,accent); }
            case "wall" -> {
                // One translucent panel with its perimeter.
                Point a=new Point(-r,0,0), b=new Point(r,0,0), c=new Point(r,3,0), d=new Point(-r,3,0);
                // Keeps the RGB bits of primary and replaces its alpha byte with 0x48 for a
                // see-through panel.
                quad(a,b,c,d,(primary & 0x00FFFFFF) | 0x48000000);
                tube(a,b,0.035,accent); tube(b,c,0.035,accent); tube(c,d,0.035,accent); tube(d,a,0.035,accent);
            }
            // Ring radii are capped at 1 and 0.65 so large spells stay compact in minimal mode.
            case "cast", "ward" -> { ring(new Point(0,.12,0),Math.min(1,r),.02,time*.012,0,accent); ring(new Point(0,1,0),Math.min(.65,r),.015,-time*.018,1,primary); }
            case "fissure" -> minimalFissure(r);
            case "light" -> { crystal(new Point(.35,2.1,0),.08,.1,accent); ring(new Point(.35,2.1,0),.2,.015,time*.02,1,primary); }
            case "phase" -> { for(int i=0;i<3;i++) rune(new Point(Math.cos(i*2.1)*.5,.4+i*.45,Math.sin(i*2.1)*.5),.1,time*.02+i,accent); }
            // Projectiles and unknown shapes choose a single lightweight element shape by profile.
            default -> {
                switch (profile) {
                    case "water" -> { sphere(ZERO,r*.65,r*1.3,primary); ring(ZERO,r,.03,time*.04,1,accent); }
                    case "ice" -> crystal(ZERO,r*.55,r*2.4,primary);
                    case "dark" -> { crystal(ZERO,r*.65,r,0xEE100F18); ring(ZERO,r*1.2,.025,time*.06,2,accent); }
                    case "earth" -> crystal(ZERO,r,r*1.1,primary);
                    case "air" -> { for(int i=0;i<3;i++) ring(ZERO,r,.035,time*.08,i,primary); }
                    case "lightning" -> lightning(new Point(0,-r*2,0),new Point(0,r*2,0),r*.1,4);
                    case "aether" -> minimalFissure(r*.8);
                    default -> { crystal(ZERO,r*.7,r,primary); crystal(new Point(0,r*.1,0),r*.24,r*.55,accent); }
                }
            }
        }
    }

    /** Renders the authored presentation's core and motif for the given shape. */
    private void drawIdentity(String geometry, double r, Point end, double completion, boolean minimal) {
        // Only reached when presentation is non-null, because both callers test it first.
        var v = presentation.visual();
        // segments is saved before minimal mode overrides it, and the finally block restores it.
        // The restore also runs when an unknown core or motif throws IllegalArgumentException.
        int previousSegments = segments;
        if (minimal) segments = 6;
        try {
            // A NaN or infinite completion becomes 0. Other values are clamped to 0..1.
            double p = Double.isFinite(completion) ? Math.max(0, Math.min(1, completion)) : 0;
            // A single motion value per call animates every core in this shape.
            double motion = motion(v.motion(), p);
            // turn sets the spin speed. For example, turn 2 at time 100 gives an angle of 10
            // radians.
            double angle = time * v.turn() / 20;
            // Minimal mode draws one core and one motif element, whatever v.count() is.
            int count = minimal ? 1 : v.count();
            switch (geometry) {
                case "projectile" -> {
                    identityCore(ZERO, r, v, angle, motion, minimal);
                    identityMotif(ZERO, r * v.spread(), v, angle, minimal);
                }
                case "beam" -> {
                    tube(ZERO, end, Math.max(0.018, Math.min(0.11, r * 0.065)), primary);
                    for (int i = 0; i < count; i++) {
                        // Cores are centered in equal slices of the beam. With count 3 and motion
                        // 0, f is about 0.167, 0.5 and 0.833. Motion shifts them by up to
                        // 0.15/count, and the clamp keeps them on the segment.
                        double f = (i + 0.5 + motion * 0.15) / count;
                        identityCore(end.scale(Math.max(0, Math.min(1, f))), Math.min(0.25, r * 0.3), v, angle + i, motion, minimal);
                    }
                    identityMotif(end.scale(0.5), Math.min(0.42, r), v, angle, minimal);
                }
                case "wall" -> {
                    quad(new Point(-r,0,0), new Point(r,0,0), new Point(r,3,0), new Point(-r,3,0), (primary & 0x00FFFFFF) | 0x38000000);
                    tube(new Point(-r,0,0), new Point(r,0,0), 0.018, accent);
                    tube(new Point(-r,3,0), new Point(r,3,0), 0.018, accent);
                    tube(new Point(-r,0,0), new Point(-r,3,0), 0.018, accent);
                    tube(new Point(r,0,0), new Point(r,3,0), 0.018, accent);
                    // Spread the cores evenly along the wall.
                    for (int i = 0; i < count; i++) {
                        // Cores are spaced evenly across the panel width. With r=2 and count 4, x
                        // comes out at -1.5, -0.5, 0.5 and 1.5.
                        Point anchor = new Point(-r + 2 * r * (i + 0.5) / count, 1.5, 0.06);
                        // Core size shrinks as count grows, so neighbors don't overlap. For
                        // example, r=2 and count 4 give 0.5, capped at 0.48.
                        identityCore(anchor, Math.min(0.48, r / count), v, angle + i, motion, minimal);
                    }
                    identityMotif(new Point(0,1.5,0.08), Math.min(1, r) * 0.72, v, angle, minimal);
                }
                case "zone", "burst" -> {
                    ring(new Point(0,.04,0), r, .028, 0, 0, primary);
                    // A burst's inner ring grows with completion from 0.20r at p=0 to 0.95r at
                    // p=1. A zone's ring breathes around 0.72r by ±0.08r with motion.
                    double radiusFraction = "burst".equals(geometry) ? 0.20 + 0.75 * p : 0.72 + motion * 0.08;
                    ring(new Point(0,.065,0), r * radiusFraction, .019, angle, 0, accent);
                    for (int i = 0; i < count; i++) {
                        double a = angle + i * Math.PI * 2 / count;
                        // In minimal mode, spread 0 stacks the single core at the center.
                        double spread = minimal ? 0 : r * Math.min(0.8, v.spread() * 0.4) * radiusFraction;
                        // Only positive motion lifts the anchors, by up to 0.18. Negative motion
                        // leaves them at 0.25.
                        Point anchor = new Point(Math.cos(a) * spread, 0.25 + Math.max(0, motion) * 0.18, Math.sin(a) * spread);
                        identityCore(anchor, Math.min(0.38, r * 0.18), v, a, motion, minimal);
                    }
                    identityMotif(new Point(0,0.2,0), Math.min(1.1, r * 0.55), v, angle, minimal);
                }
                case "cast" -> {
                    ring(new Point(0,.12,0), Math.min(1,r), .019, angle, 0, accent);
                    Point anchor = new Point(0, 1.15 + motion * 0.10, -0.16);
                    // The charge envelope is 0.55 at the start and end of the cast and peaks at
                    // 1.0 when p=0.5.
                    double charge = 0.55 + 0.45 * Math.sin(p * Math.PI);
                    identityCore(anchor, Math.min(.35, r * .3) * charge, v, angle, motion, minimal);
                    // The motif turns opposite to the core.
                    identityMotif(anchor, Math.min(.62, r * .65) * charge, v, -angle, minimal);
                }
                case "ward", "phase" -> {
                    // Ward and phase ignore the radius and use fixed sizes around the caster.
                    ring(new Point(0,.1,0), .58, .018, angle, 0, primary);
                    for (int i = 0; i < count; i++) {
                        double a = angle + i * Math.PI * 2 / count;
                        identityCore(new Point(Math.cos(a) * .54, .8 + motion * .15, Math.sin(a) * .54), .16, v, a, motion, minimal);
                    }
                    identityMotif(new Point(0,1.1,0), .66, v, angle, minimal);
                }
                case "light" -> {
                    Point anchor = new Point(0.35, 2.1 + 0.05 * motion, 0);
                    identityCore(anchor, 0.11, v, angle, motion, minimal);
                    identityMotif(anchor, 0.11 * v.spread(), v, angle, minimal);
                }
                case "fissure" -> {
                    // Higher aspect widens the tear. For example, aspect 2 gives r*1.1, and the
                    // span caps at 1.4r once aspect reaches 3.2.
                    double span = r * Math.min(1.4, 0.6 + v.aspect() * 0.25);
                    if (minimal) minimalFissure(span); else fissure(span);
                    identityMotif(ZERO, r * v.spread(), v, angle, minimal);
                }
                default -> {
                    identityCore(ZERO, r, v, angle, motion, minimal);
                    identityMotif(ZERO, r * v.spread(), v, angle, minimal);
                }
            }
        } finally { segments = previousSegments; }
    }

    /**
     * Maps a motion name to a scalar from time or completion. spin, counterspin, zigzag and orbit
     * stay within -1..1 and pulse within 0..1. rise and fall are sawtooth ramps that repeat every
     * 20 time units. inhale and exhale follow completion. Unknown names give 0.
     */
    private double motion(String name, double progress) {
        double w = time / 12;
        return switch (name) {
            case "spin" -> Math.sin(w);
            case "counterspin" -> -Math.sin(w * 1.5);
            // The squared sine stays non-negative and runs at twice the spin rate.
            case "pulse" -> Math.sin(w * 2) * Math.sin(w * 2);
            case "rise" -> (time % 20) / 20;
            case "fall" -> 1 - (time % 20) / 20;
            case "zigzag" -> Math.sin(w) * Math.cos(w * 2);
            case "inhale" -> 1 - progress;
            case "exhale" -> progress;
            case "orbit" -> Math.cos(w * .7);
            default -> 0;
        };
    }
    private void identityCore(Point center, double r, fr.renrenix.rp.magic.visual.MagicSpellPresentations.Visual v,
            double angle, double motion, boolean minimal) {
        // Motion swells or shrinks the core by up to 12%, with a floor of 0.015. aspect stretches
        // height relative to width.
        double size = Math.max(.015, r * (1 + motion * .12)), height = size * v.aspect();
        switch (v.core()) {
            case "orb" -> sphere(center, size * .8, height * .8, primary);
            case "spark" -> {
                // At least three rays are drawn. Their colors alternate between primary and
                // accent.
                int rays=minimal?3:Math.max(3,v.count());
                for(int i=0;i<rays;i++){double a=angle+i*Math.PI*2/rays;tube(center,center.add(new Point(Math.cos(a)*size,Math.sin(a)*height,Math.sin(a*2)*size*.45)),size*.09,i%2==0?primary:accent);}
            }
            case "blade" -> {
                Point tip=center.add(new Point(0,height,0)),heel=center.add(new Point(0,-height,0));
                Point side=center.add(new Point(Math.cos(angle)*size,0,Math.sin(angle)*size));
                Point side2=center.add(new Point(-Math.cos(angle)*size,0,-Math.sin(angle)*size));
                Point spine=center.add(new Point(-Math.sin(angle)*size*.12,0,Math.cos(angle)*size*.12));
                // Three quads share the tip and heel, and the third uses primary darkened to 70%.
                quad(tip,side,heel,spine,primary);quad(tip,spine,heel,side2,accent);quad(tip,side2,heel,side,shade(primary,.7));
            }
            case "dart" -> {crystal(center.add(new Point(0,height*.4,0)),size*.25,height,primary);tube(center.add(new Point(0,-height*1.4,0)),center,size*.045,accent);}
            case "spear" -> {tube(center.add(new Point(0,-height*1.6,0)),center.add(new Point(0,height*.4,0)),size*.07,accent);crystal(center.add(new Point(0,height*.7,0)),size*.33,height*.65,primary);}
            case "drop" -> {sphere(center.add(new Point(0,-height*.25,0)),size*.7,height*.65,primary);if(!minimal)crystal(center.add(new Point(0,height*.5,0)),size*.35,height*.7,accent);}
            case "shard" -> {crystal(center,size*.4,height*1.4,primary);if(!minimal)for(int i=0;i<2;i++) crystal(center.add(new Point((i==0?-1:1)*size*.7,-height*.3,size*.2)),size*.14,height*.55,accent);}
            // A box whose top face is the base moved by t, so the top shifts sideways as well as
            // up. The faces use different shades to fake lighting.
            case "rock" -> {
                Point a=center.add(new Point(-size,-height*.55,-size*.65)),b=center.add(new Point(size*.7,-height*.55,-size*.65));
                Point c=center.add(new Point(size*.7,-height*.55,size)),d=center.add(new Point(-size,-height*.55,size));
                Point t=new Point(size*.12,height*1.1,-size*.2);
                quad(a,b,c,d,shade(primary,.6));quad(a.add(t),d.add(t),c.add(t),b.add(t),accent);
                quad(a,a.add(t),b.add(t),b,primary);quad(b,b.add(t),c.add(t),c,shade(primary,.8));
                quad(c,c.add(t),d.add(t),d,primary);quad(d,d.add(t),a.add(t),a,shade(primary,.7));
            }
            case "coil" -> spiral(center,size,height*2.2,angle,minimal?1:2,primary);
            case "rift" -> {
                int slices=minimal?3:7;Point lastB=null,lastT=null;
                // Builds slices+1 rows. depth follows a sine that is zero at both ends, so the
                // tear closes at top and bottom. Odd rows are 0.15*size wider, which gives the
                // edge a jagged look.
                for(int i=0;i<=slices;i++){double y=((double)i/slices-.5)*height*3,depth=Math.sin(Math.PI*i/slices)*size*(.28+(i%2)*.15);
                    Point b=center.add(new Point(-depth,y,0)),t=center.add(new Point(depth,y,size*.06));
                    // The first row only seeds lastB and lastT. Quads and edge tubes start from
                    // the second row, joining each row to the one before.
                    if(lastB!=null){quad(lastB,lastT,t,b,0xFF040609);tube(lastB,b,.013,0xFFF4EACD);if(!minimal)tube(lastT,t,.01,accent);}lastB=b;lastT=t;}
            }
            case "halo" -> {ring(center,size,size*.1,angle,1,primary);if(!minimal)ring(center,size*.65,size*.04,-angle,2,accent);crystal(center,size*.15,height*.35,accent);}
            case "knot" -> {for(int i=0;i<3;i++){double a=angle+i*Math.PI*2/3;Point d=new Point(Math.cos(a)*size,Math.sin(a)*height,Math.sin(a+1)*size);tube(center.add(d),center.add(d.scale(-1)),size*.14,i==0?accent:primary);}}
            // Authored data must use one of the core names above, and anything else is rejected.
            default -> throw new IllegalArgumentException("Unknown authored magic core " + v.core());
        }
    }
    private void identityMotif(Point center, double r, fr.renrenix.rp.magic.visual.MagicSpellPresentations.Visual v, double angle, boolean minimal) {
        // A floor of 0.04 keeps motifs visible around tiny cores.
        int count=minimal?1:v.count();double radius=Math.max(.04,r);
        switch(v.motif()){
            // Rings stack upward by 0.16 radius each, grow by 12% each, and cycle through the
            // three planes.
            case "rings" -> {for(int i=0;i<count;i++){Point p=center.add(new Point(0,i*radius*.16,0));ring(p,radius*(1+i*.12),.012,angle+i,i%3,accent);}}
            case "rays" -> {for(int i=0;i<count;i++){double a=angle+i*Math.PI*2/count;Point dir=new Point(Math.cos(a)*radius,radius*.25,Math.sin(a)*radius);tube(center.add(dir.scale(.55)),center.add(dir),.015,accent);}}
            // Successive runes step 2.4 radians around the center.
            case "runes" -> {for(int i=0;i<count;i++){double a=angle+i*2.4;rune(center.add(new Point(Math.cos(a)*radius,Math.sin(a)*radius,radius*.1)),radius*.14,-angle+i,accent);}}
            case "cage" -> {for(int i=0;i<count;i++){double a=angle+i*Math.PI*2/count;Point p=center.add(new Point(Math.cos(a)*radius,0,Math.sin(a)*radius));tube(p.add(new Point(0,-radius,0)),p.add(new Point(0,radius,0)),.018,accent);}}
            case "arcs" -> {for(int i=0;i<count;i++){Point a=center.add(new Point(-radius,0,i*radius*.15)),m=center.add(new Point(0,radius*.65,i*radius*.15)),b=center.add(new Point(radius,0,i*radius*.15));tube(a,m,.015,accent);tube(m,b,.015,accent);}}
            case "helix" -> spiral(center,radius,radius*2,-angle,minimal?1:Math.min(3,count),accent);
            // Links are centered vertically. With count 3 the offsets are -0.3r, 0 and +0.3r.
            // Planes alternate between 1 and 2 so the links look interlocked.
            case "chain" -> {for(int i=0;i<count;i++){ring(center.add(new Point(0,(i-(count-1)*.5)*radius*.3,0)),radius*.2,.014,angle,i%2+1,accent);}}
            case "crown" -> {for(int i=0;i<count;i++){double a=angle+i*Math.PI*2/count;Point p=center.add(new Point(Math.cos(a)*radius,radius*.4,Math.sin(a)*radius));tube(p,p.add(new Point(0,radius*.5,0)),.02,accent);if(!minimal)crystal(p.add(new Point(0,radius*.55,0)),.035,.08,primary);}}
            case "fragments" -> {for(int i=0;i<count;i++){Point p=center.add(new Point(Math.cos(angle+i*2.4)*radius,Math.sin(angle*.7+i)*radius*.6,Math.sin(angle+i*2.4)*radius));crystal(p,radius*.1,radius*.18,accent);}}
            case "none" -> {}
            // Unknown motif names are rejected, just like unknown cores.
            default -> throw new IllegalArgumentException("Unknown authored magic motif " + v.motif());
        }
    }
    /**
     * Each strand has segments+1 points covering 1.5 turns (3π) over the given height. Strands are
     * phase-offset evenly and joined by thin tubes.
     */
    private void spiral(Point center,double radius,double height,double angle,int strands,int color){for(int s=0;s<strands;s++){Point last=null;for(int i=0;i<=segments;i++){double f=(double)i/segments,a=angle+f*Math.PI*3+s*Math.PI*2/strands;Point p=center.add(new Point(Math.cos(a)*radius,(f-.5)*height,Math.sin(a)*radius));if(last!=null)tube(last,p,.015,color);last=p;}}}

    /**
     * A cheap tear: a dark four-point diamond 4r tall with bright left edges, accent right edges
     * and one rune beside it.
     */
    private void minimalFissure(double r){
        Point a=new Point(0,-r*2,0),b=new Point(-r*.36,r*.1,0),c=new Point(r*.04,r*2,0),d=new Point(r*.35,-r*.1,0);
        quad(a,d,c,b,0xFF040609);tube(a,b,.018,0xFFF4EACD);tube(b,c,.018,0xFFF4EACD);tube(a,d,.012,accent);tube(d,c,.012,accent);
        rune(new Point(r*.65,r*.9,r*.15),r*.1,-time*.02,0xFFF4EACD);
    }
    private void projectile(double r) {
        switch (profile) {
            case "fire" -> {
                sphere(ZERO, r * .7, r, accent);
                // Five flame crystals sit on the shared orbit and bob independently through their
                // index offset.
                for(int i=0;i<5;i++){Point p=orbit(r*.7,i,time*.045);crystal(new Point(p.x,r*.45+Math.sin(time*.24+i)*r*.18,p.z),r*.32,r*1.5,primary);}            }
            case "water" -> {
                sphere(ZERO, r * .85, r * 1.35, primary);
                // A double helix wraps the sphere, and a small drop trails below it.
                helix(r*1.1,r*3.8,accent,2);sphere(new Point(r*.7,-r*1.6,0),r*.19,r*.3,primary);            }
            case "air" -> {
                helix(r,r*4.5,primary,3);ring(ZERO,r,r*.075,time*.15,1,accent);
            }
            case "earth" -> {
                crystal(ZERO,r,r*1.15,primary);for(int i=0;i<4;i++)crystal(orbit(r*1.6,i,time*.05),r*.26,r*.42,shade(primary,.75+i*.06));
            }
            case "lightning" -> lightning(new Point(0,-r*2,0),new Point(0,r*2,0),r*.11,8);
            case "ice" -> {
                crystal(ZERO,r*.6,r*2.4,primary);for(int i=0;i<3;i++)crystal(orbit(r*1.2,i,time*.024),r*.22,r*.85,accent);
            }
            case "dark" -> {
                sphere(ZERO,r*.8,r,0xEE100F18);helix(r*1.3,r*2.7,primary,4);ring(ZERO,r*1.3,r*.035,time*.07,2,accent);
            }
            case "aether" -> fissure(r*.8);
            default -> {
                sphere(ZERO,r*.65,r*.65,accent);for(int i=0;i<3;i++)ring(ZERO,r*(1+i*.08),r*.04,time*.045,i,primary);
            }
        }
    }
    private void ward(double r) {
        // Ward size is held to 0.42..0.75 whatever the spell radius.
        double radius = Math.max(.42, Math.min(.75, r));
        ring(new Point(0,.12,0), radius, .017, time*.012,0,accent);
        ring(new Point(0,1,0), radius, .013, -time*.012,1,primary);
        for (int i=0;i<6;i++){
            double a=i*Math.PI/3+time*.012;
            Point p=new Point(Math.cos(a)*radius,.55+(i%2)*.65,Math.sin(a)*radius);
            // Earth and ice place crystals and other profiles place runes, at alternating heights
            // of 0.55 and 1.2.
            if ("earth".equals(profile) || "ice".equals(profile)) crystal(p,.07,.19,primary); else rune(p,.09,a,accent);
        }
    }

    private void beam(Point end,double r){
        // Lightning replaces the tube beam with a 16-step bolt whose width is capped at 0.14.
        if ("lightning".equals(profile)){lightning(ZERO,end,Math.min(.14,r*.13),16);return;}
        double width=Math.min(.4,r*.16); tube(ZERO,end,width,primary); tube(ZERO,end,width*.32,accent);
        // One node per whole unit of beam length, clamped to 2..12. For example, a beam of length
        // 5.7 gets 5 nodes.
        int nodes=Math.max(2,Math.min(12,(int)length(end)));
        // Taking the fraction modulo 1 makes the nodes slide along the beam with time and wrap
        // back to the start.
        for(int i=0;i<nodes;i++){double t=((double)i/nodes+time*.018)%1;sphere(end.scale(t),width*.8,width*.8,accent);}
    }

    private void wall(double r) {
        int base=primary & 0x00FFFFFF;
        // The earth panel uses a higher alpha byte than the others.
        quad(new Point(-r,0,0),new Point(r,0,0),new Point(r,3,0),new Point(-r,3,0), base | ("earth".equals(profile)?0x38000000:0x26000000));
        // & binds tighter than |, so this keeps accent's RGB and sets alpha to 0x90.
        int rim = accent & 0x00FFFFFF | 0x90000000; tube(new Point(-r,0,0),new Point(r,0,0),.018,rim); tube(new Point(-r,3,0),new Point(r,3,0),.014,rim); tube(new Point(-r,0,0),new Point(-r,3,0),.014,rim); tube(new Point(r,0,0),new Point(r,3,0),.014,rim);
        // Columns evenly divide the panel width.
        int n=Math.max(3,Math.min(11,(int)Math.ceil(r*2))); double dx=2*r/n;
        if("water".equals(profile) || "air".equals(profile) || "fire".equals(profile)) {
            // Flowing profiles offset each column's corners in z by ±y with opposite signs, which
            // twists the strip as it waves.
            for(int i=0;i<n;i++){double x=-r+dx*i,y=Math.sin(time*.09+i*.8)*.12;quad(new Point(x,0,y),new Point(x+dx,0,-y),new Point(x+dx,2.7,y),new Point(x,2.7,-y),primary);tube(new Point(x,.1,y),new Point(x,2.7,-y),.023,accent);}
        } else {
            // Solid profiles stand crystals whose heights (2..2.9) and shades come from seeded
            // noise, so the same seed gives the same skyline.
            for(int i=0;i<n;i++){double h=2+noise(i)*.9; crystal(new Point(-r+dx*(i+.5),h*.45,0),dx*.62,h*.55,shade(primary,.78+noise(i+3)*.22));}
        }
        ring(new Point(0,.035,0),r,.035,0,0,accent);
    }

    private void zone(double r,double progress) {
        ring(new Point(0,.035,0),r,Math.max(.03,r*.018),0,0,primary); ring(new Point(0,.065,0),r*.88,.024,0,0,accent);
        // Aether shows only the two rings and a fissure capped at 2.2.
        if ("aether".equals(profile)) { fissure(Math.min(r*.6,2.2)); return; }
        // Eight markers spaced 45 degrees apart on 0.82r. Only water and air rotate them over
        // time.
        int count=8;
        for(int i=0;i<count;i++) {
            double a=i*Math.PI/4+(("water".equals(profile)||"air".equals(profile))?time*.01:0); Point p=new Point(Math.cos(a)*r*.82,.1,Math.sin(a)*r*.82);
            if("earth".equals(profile)||"ice".equals(profile)) crystal(p,.17,.45+noise(i)*.5,primary);
            else if("fire".equals(profile)) crystal(p.add(new Point(0,.2,0)),.1,.3+.1*Math.sin(time*.2+i),primary);
            else rune(p,.16,a+time*.015,accent);
        }
        if("lightning".equals(profile)) lightning(new Point(0,3.5,0),new Point(r*.3,.1,0),.06,12);
        // A ripple ring whose radius sweeps from 0 to r as time*0.025 wraps.
        if("water".equals(profile)) ring(new Point(0,.12,0),r*((time*.025)%1),.07,0,0,primary);
        if("dark".equals(profile)) helix(r*.35,2,primary,3);
    }

    private void burst(double r,double progress) {
        // The shockwave ring grows from 0.3r to 1.9r over the burst. Its thickness shrinks with
        // (1-progress) down to a floor of 0.025.
        double expand=r*(.3+progress*1.6); ring(ZERO,expand,Math.max(.025,r*.1*(1-progress)),time*.02,0,accent);
        // The orbit phase comes from the seed, so debris positions are fixed per spell. Lift peaks
        // at mid-burst, and the crystals shrink to nothing at progress 1.
        for(int i=0;i<6;i++){Point p=orbit(expand,i,seed*.001);double lift=Math.sin(progress*Math.PI)*r*(.5+noise(i)); crystal(new Point(p.x,lift,p.z),r*.08*(1-progress),r*.18*(1-progress),primary);}        if("aether".equals(profile)) fissure(r*(1-progress)*.8);
    }

    /** Procedural rift: a tear of dark quads with glowing edges and orbiting runes. */
    private void fissure(double r){
        // Width multiplier pulses between 0.70 and 0.86.
        double breathe=.78+Math.sin(time*.065)*.08;
        // 14 bands span y from -2r to +2r, and the sine width pinches both ends closed.
        int bands=14;for(int i=0;i<bands;i++){
            double y0=((double)i/bands-.5)*r*4,y1=((double)(i+1)/bands-.5)*r*4;
            double w0=Math.sin(Math.PI*i/bands)*r*(.22+noise(i)*.25)*breathe;
            double w1=Math.sin(Math.PI*(i+1)/bands)*r*(.22+noise(i+1)*.25)*breathe;
            // Band i's end values use the same noise indices as band i+1's start values, so both
            // width and drift match and the tear is continuous.
            double drift0=(noise(i+30)-.5)*r*.25,drift1=(noise(i+31)-.5)*r*.25;
            Point l0=new Point(drift0-w0,y0,0),l1=new Point(drift1-w1,y1,0);
            Point r0=new Point(drift0+w0,y0,0),r1=new Point(drift1+w1,y1,0);
            quad(l0,r0,r1,l1,0xFF040609);
            // Left edges are always the bright color. Right edges use accent on every third band
            // and a pale color elsewhere.
            tube(l0,l1,.018+r*.009,0xFFF4EACD);tube(r0,r1,.012+r*.007,i%3==0?accent:0xFFE9E2CC);
        }
        for(int i=0;i<7;i++){
            // Runes orbit against time on a radius that wobbles between 0.75r and 1.15r.
            double a=i*Math.PI*2/7-time*.009,orbit=r*(.95+.2*Math.sin(time*.04+i));
            Point p=new Point(Math.cos(a)*orbit,Math.sin(a)*r*1.8,Math.sin(time*.025+i)*r*.3);
            rune(p,r*.12,-a-time*.018,i%2==0?primary:accent);
            // Each rune's companion crystal sits at 74% of its position, pulled toward the center.
            crystal(p.scale(.74),r*.045,r*.14,0xFFD5D2BD);
        }
    }

    /**
     * Splits a-b into steps pieces. x jitter uses noise keyed on i plus (int)(time/3), so the bolt
     * reshapes every 3 time units, while z jitter stays fixed per seed. The last point has no
     * jitter and lands exactly on b, and every fourth point sprouts a short branch.
     */
    private void lightning(Point a,Point b,double width,int steps){Point p=a;double len=length(new Point(b.x-a.x,b.y-a.y,b.z-a.z));for(int i=1;i<=steps;i++){double t=(double)i/steps,jitter=i==steps?0:Math.min(.5,len*.08);Point q=new Point(a.x+(b.x-a.x)*t+(noise(i+(int)(time/3))-.5)*jitter,a.y+(b.y-a.y)*t,a.z+(b.z-a.z)*t+(noise(i+50)-.5)*jitter);tube(p,q,width,0xFFEEEAFE);if(i%4==0)tube(q,q.add(new Point(jitter*1.9,-jitter,jitter)),width*.48,0xBE9EBBE5);p=q;}}
    /**
     * Like spiral, but centered on the origin, self-rotating with time, and with tubes whose width
     * scales with r.
     */
    private void helix(double r,double height,int color,int strands){for(int s=0;s<strands;s++){Point last=null;for(int i=0;i<=segments;i++){double f=(double)i/segments,a=f*Math.PI*3+time*.08+s*Math.PI*2/strands;Point p=new Point(Math.cos(a)*r,(f-.5)*height,Math.sin(a)*r);if(last!=null)tube(last,p,r*.04,color);last=p;}}}
    /**
     * A rune is a triangle with vertices 2.3 radians apart in the XY plane around c, plus one
     * stroke from the center.
     */
    private void rune(Point c,double r,double a,int color){Point p1=new Point(Math.cos(a)*r,Math.sin(a)*r,0).add(c),p2=new Point(Math.cos(a+2.3)*r,Math.sin(a+2.3)*r,0).add(c),p3=new Point(Math.cos(a-2.3)*r,Math.sin(a-2.3)*r,0).add(c);tube(p1,p2,r*.1,color);tube(p2,p3,r*.1,color);tube(p3,p1,r*.1,color);tube(c,p1.add(new Point(-r*.45,r*.75,0)),r*.085,color);}
    /**
     * Builds an annulus from segments quads between radii r-t and r+t. The quad count, and with it
     * the cost, scales with segments.
     */
    private void ring(Point c,double r,double t,double phase,int plane,int color){for(int i=0;i<segments;i++){double a=phase+Math.PI*2*i/segments,b=phase+Math.PI*2*(i+1)/segments;quad(circle(c,r-t,a,plane),circle(c,r+t,a,plane),circle(c,r+t,b,plane),circle(c,r-t,b,plane),color);}}
    /**
     * Plane 0 lies flat in XZ, plane 1 stands in XY, and any other value uses YZ.
     */
    private static Point circle(Point c,double r,double a,int plane){double x=Math.cos(a)*r,y=Math.sin(a)*r;return plane==0?c.add(new Point(x,0,y)):plane==1?c.add(new Point(x,y,0)):c.add(new Point(0,x,y));}
    /**
     * Four latitude bands by segments longitudes. Shade rises from 0.7 at the bottom band to 1.0
     * at the top.
     */
    private void sphere(Point c,double rx,double ry,int color){int lat=4;for(int i=0;i<lat;i++)for(int j=0;j<segments;j++)quad(spherePoint(c,rx,ry,i,j,lat),spherePoint(c,rx,ry,i,j+1,lat),spherePoint(c,rx,ry,i+1,j+1,lat),spherePoint(c,rx,ry,i+1,j,lat),shade(color,.7+.3*i/(lat-1)));}
    /**
     * Latitude runs from -π/2 to +π/2. rx sets the horizontal radius and ry the vertical one, so
     * the shape can be an ellipsoid.
     */
    private Point spherePoint(Point c,double rx,double ry,int lat,int lon,int total){double v=-Math.PI/2+Math.PI*lat/total,u=Math.PI*2*lon/segments;return c.add(new Point(Math.cos(v)*Math.cos(u)*rx,Math.sin(v)*ry,Math.cos(v)*Math.sin(u)*rx));}
    /**
     * A hexagonal bipyramid: the apex is h above c and the bottom point 0.65h below. Repeating a
     * vertex turns each quad into a triangle, and the hexagon slowly turns with time.
     */
    private void crystal(Point c,double r,double h,int color){Point top=c.add(new Point(0,h,0)),bot=c.add(new Point(0,-h*.65,0));for(int i=0;i<6;i++){Point a=circle(c,r,i*Math.PI/3+time*.015,0),b=circle(c,r,(i+1)*Math.PI/3+time*.015,0);quad(a,b,top,top,shade(color,.65+i*.06));quad(b,a,bot,bot,shade(color,.55+i*.045));}}
    /**
     * A tube is three flat quads, one for each axis offset, crossing along a-b. It has no side
     * normals.
     */
    private void tube(Point a,Point b,double r,int color){for(int axis=0;axis<3;axis++){Point d=axis==0?new Point(r,0,0):axis==1?new Point(0,r,0):new Point(0,0,r);quad(a.add(d),a.add(d.scale(-1)),b.add(d.scale(-1)),b.add(d),color);}}
    /**
     * >>> reads alpha unsigned before scaling. For example, alpha 0xAA (170) at opacity 0.5
     * becomes 85, while RGB stays unchanged.
     */
    private void quad(Point a,Point b,Point c,Point d,int color){int visible=(int)((color>>>24)*opacity)<<24|(color&0x00FFFFFF);sink.vertex(a.x,a.y,a.z,visible);sink.vertex(b.x,b.y,b.z,visible);sink.vertex(c.x,c.y,c.z,visible);sink.vertex(d.x,d.y,d.z,visible);}
    /**
     * Each index rotates by a fixed angular step plus the phase. y bobs by ±0.2r with time.
     */
    private Point orbit(double r,int i,double phase){double a=i*2.399963+phase;return new Point(Math.cos(a)*r,Math.sin(i*1.7+time*.06)*r*.2,Math.sin(a)*r);}
    /**
     * The fractional part of a scaled sine gives a value in [0,1) that depends only on seed and i,
     * so it repeats exactly for the same spell.
     */
    private double noise(int i){double x=Math.sin(seed*.013+i*127.1)*43758.5453;return x-Math.floor(x);}
    private static double length(Point p){return Math.sqrt(p.x*p.x+p.y*p.y+p.z*p.z);}
    /**
     * Scales each RGB channel by f and keeps alpha. Every factor used in this class stays at or
     * below 1, so channels never exceed 255.
     */
    private static int shade(int argb, double f){return (argb&0xFF000000)|(int)(((argb>>16)&255)*f)<<16|(int)(((argb>>8)&255)*f)<<8|(int)((argb&255)*f);}
}
