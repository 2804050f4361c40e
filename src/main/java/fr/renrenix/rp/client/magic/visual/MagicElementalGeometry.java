/*
 * Builds animated spell visuals as streams of textured quads. draw picks a routine by shape name.
 * Each routine combines a few primitives: crossed billboard puffs, flame ribbons, lathed noisy
 * bodies, twisting strands, and wall or rift meshes. Every primitive ends in quad, which applies
 * opacity, enforces a per-draw quad budget and hands four vertices to the Sink. The profile picks
 * materials, colors and layouts; detail and the minimal flag scale segment counts; time drives
 * motion and phase-in; the seed fixes per-instance random offsets. draw resets the shared counters
 * quads, budget and minimal, and floor must be called before draw for ground scars to appear.
 */
package fr.renrenix.rp.client.magic.visual;

import java.util.Set;

public final class MagicElementalGeometry {
	public static final Set<String> PILOTS = Set.of(
			"orbe_incandescente","eclat_de_givre","mur_de_pierre","arc_voltaique",
			"sacre_soin_mineur","voile_ombre","ether_faille");
	/**
	 * Each constant pairs a sprite path with two flags that reach the Sink with every vertex; the
	 * sprites prefixed "block/" are exactly the ones with particleAtlas false.
	 */
	public enum Material{
		FIRE("block/fire_0",false,true),EMBER("flame",true,true),SMOKE("big_smoke_4",true,false),
		MIST("generic_5",true,false),WATER("block/water_still",false,false),FOAM("splash_2",true,false),
		ICE("block/packed_ice",false,false),STONE("block/tuff",false,false),DUST("block/coarse_dirt",false,false),
		LIGHT("glow",true,true),SHADOW("big_smoke_7",true,false),VOID("block/white_concrete",false,true),
		IVORY("block/calcite",false,true),SPARK("spark_2",true,true);
		public final String sprite;public final boolean particleAtlas;public final boolean luminous;
		Material(String sprite,boolean particleAtlas,boolean luminous){this.sprite=sprite;this.particleAtlas=particleAtlas;this.luminous=luminous;}
	}
	/**
	 * unit falls back to straight up (0,1,0) below length 1e-9, so degenerate quads and
	 * zero-length strands get a usable direction instead of NaN.
	 */
	public record Point(double x,double y,double z){
			Point add(Point o){return new Point(x+o.x,y+o.y,z+o.z);}
			Point scale(double k){return new Point(x*k,y*k,z*k);}
			Point sub(Point o){return add(o.scale(-1));}
			Point cross(Point o){return new Point(y*o.z-z*o.y,z*o.x-x*o.z,x*o.y-y*o.x);}
			Point unit(){double l=Math.sqrt(x*x+y*y+z*z);return l<1.0E-9?new Point(0,1,0):scale(1/l);}
	}
	/**
	 * Each quad arrives as four consecutive calls in corner order a, b, c, d, sharing one color,
	 * material and face normal.
	 */
	@FunctionalInterface public interface Sink{void vertex(Point pos,double u,double v,int argb,Material material,Point normal);}
	private static final Point ZERO=new Point(0,0,0);
	private final Sink sink;private final String profile;private final int detail;private final double time;private final double opacity;private final long seed;
	/**
	 * quads counts what the current draw has emitted and budget caps it; floor stays NaN until
	 * floor() accepts a height, and NaN disables ground scars.
	 */
	private int quads;private int budget;private boolean minimal;private double floor=Double.NaN;
	/**
	 * Any "_mist" text is removed from the profile, so "ice_mist" renders as "ice"; detail is
	 * clamped to 0..2, a negative or non-finite time becomes 0, and opacity is clamped to 0..1
	 * with NaN becoming 0.
	 */
	public MagicElementalGeometry(Sink sink,String profile,int detail,double time,double opacity,long seed){this.sink=sink;this.profile=profile.replace("_mist","");this.detail=Math.max(0,Math.min(2,detail));this.time=Double.isFinite(time)?Math.max(0D,time):0D;this.opacity=clamp(opacity,0,1);this.seed=seed;}
	/**
	 * Only heights in [-1, 0.1] are kept; anything else, NaN included, clears the floor. Returns
	 * this for chaining before draw.
	 */
	public MagicElementalGeometry floor(double y){floor=Double.isFinite(y)&&y>=-1&&y<=0.1D?y:Double.NaN;return this;}
	public void draw(String shape,double scale,Point endpoint,double progress,boolean minimal){
		// Budget is 60 quads when minimal, otherwise 180, 300 or 420 for detail 0, 1 or 2.
		this.minimal=minimal;quads=0;budget=minimal?60:180+detail*120;
		// clamp maps non-finite input to its minimum, so a NaN scale becomes .15 and a NaN
		// progress 0.
		double s=clamp(scale,.15,12),p=clamp(progress,0,1);
		switch(shape){
			case "light"->matter(new Point(.28D,2.05D,0),.12D,1);
			case "cast","release"->gather(s,p,shape.equals("release"));
			case "beam"->beam(endpoint==null?ZERO:endpoint,s);
			case "zone"->ground(s,p,false);
			case "burst"->ground(s,p,true);
			case "wall"->wall(s,p);
			case "fissure"->tear(ZERO,s,p);
			case "ward","phase","mend"->support(p);
			// Unknown shapes draw the element at the origin fading in with time: alpha .2 at time
			// 0, .7 at time 2, full from 3.2 on.
			default->matter(ZERO,s,Math.min(1,.2+time/4));
		}
	}
	/**
	 * Material for the drifting particles in gather; profiles without a case, such as "ice" and
	 * "earth", get MIST.
	 */
	private Material soft(){return switch(profile){case "fire"->Material.EMBER;case "dark"->Material.SHADOW;case "light","aether"->Material.LIGHT;case "lightning"->Material.SPARK;default->Material.MIST;};}
	private int tint(){return switch(profile){case "fire"->0xEFFFBC80;case "ice"->0xC5D5E5E8;case "earth"->0xAAB6A48A;case "dark"->0xAC74677F;case "aether"->0xE0E9E3D1;default->0xD9EEDDBB;};}
	// Seeded pseudo-random value in [0,1) for the given salt
	private double hash(int salt){return fract(Math.sin(salt*127.1D+(seed&0xFFFFL)*.013D)*43758.5453D);}
	/**
	 * Smooth noise in [-1,1] from two sines weighted .67 and .33 with seed-dependent phases; hash
	 * reads only the seed's low 16 bits.
	 */
	private double noise(double period,double t){return Math.sin(period*1.713D+t+hash(33)*6.28D)*.67D+Math.sin(period*.617D+t*1.91D+hash(57)*6.28D)*.33D;}
	/**
	 * smooth is the cubic smoothstep, e.g. smooth(.25)=.15625 and smooth(.5)=.5.
	 */
	private static double fract(double v){return v-Math.floor(v);}private static double smooth(double t){return t*t*(3-2*t);}private static double clamp(double v,double min,double max){return Double.isFinite(v)?Math.max(min,Math.min(max,v)):min;}
	/**
	 * Default UVs put a at (0,1), b at (1,1), c at (1,0) and d at (0,0), the full texture with v
	 * flipped.
	 */
	private void quad(Point a,Point b,Point c,Point d,Material material,int argb,double alpha){quad(a,b,c,d,material,argb,alpha,0,1,1,0);}
	// Scales the color's alpha by alpha*opacity; fully transparent quads and quads over budget are skipped
	private void quad(Point a,Point b,Point c,Point d,Material material,int argb,double alpha,double u0,double v0,double u1,double v1){
		// Example: base alpha 0xEF (239) at alpha .5 and opacity 1 gives round(119.5)=120.
		// Transparent quads return before counting, so they use no budget. The normal is
		// (b−a)×(d−a), so corner winding decides which side it faces.
		int color=(argb&0xFFFFFF)|((int)Math.round(((argb>>>24)*clamp(alpha*opacity,0,1)))<<24);if(color>>>24==0||quads>=budget)return;quads++;Point normal=b.sub(a).cross(d.sub(a)).unit();
		sink.vertex(a,clamp(u0,0,1),clamp(v0,0,1),color,material,normal);sink.vertex(b,clamp(u1,0,1),clamp(v0,0,1),color,material,normal);
		sink.vertex(c,clamp(u1,0,1),clamp(v1,0,1),color,material,normal);sink.vertex(d,clamp(u0,0,1),clamp(v1,0,1),color,material,normal);
	}
	private void mass(Point center,double width,double height,Material material,int argb,boolean sharp,double alpha){mass(center,width,height,material,argb,sharp,alpha,budget-quads);}
	private void mass(Point center,double width,double height,Material material,int argb,boolean sharp,double alpha,int allowance){
		// The mesh costs sides×rings quads. If that exceeds what is available, rings first drop to
		// 2, then sides to 4, and if it still does not fit nothing is drawn, so quad's cap never
		// cuts a body in half. Example: detail 2 wants 11×5=55; with 30 left, rings fall to 2 for
		// 22.
		int sides=(minimal?5:7+detail*2),rings=(minimal?2:3+detail),available=Math.min(allowance,budget-quads);while(sides*rings>available&&rings>2)rings--;while(sides*rings>available&&sides>4)sides--;if(sides*rings>available)return;
		for(int ring=0;ring<rings;ring++)for(int side=0;side<sides;side++){
			double a0=Math.PI*2*side/sides,a1=Math.PI*2*(side+1)/sides;
			// u follows the angle around the body; v runs from 1 at the bottom ring to 0 at the
			// top.
			quad(surface(center,width,height,a0,(double)ring/rings,sharp),surface(center,width,height,a1,(double)ring/rings,sharp),surface(center,width,height,a1,(ring+1D)/rings,sharp),surface(center,width,height,a0,(ring+1D)/rings,sharp),material,argb,alpha,(double)side/sides,1-(double)ring/rings,(side+1D)/sides,1-(ring+1D)/rings);
		}
	}
	/**
	 * Maps an angle and height fraction t in 0..1 to a point on a lathed, noise-wobbled body whose
	 * y spans roughly center±height and whose z radius is narrower than x.
	 */
	private Point surface(Point center,double width,double height,double angle,double t,boolean sharp){
		// Sharp bodies pinch to .07 at the ends and bulge unevenly; soft ones keep at least .14
		// and stay rounder.
		double shape=sharp?.07+.93*Math.pow(Math.sin(Math.PI*t),.72)*(1.25-t*.55):.14+.86*Math.pow(Math.sin(Math.PI*t),.3);
		double noise=1+.27*(Math.sin(angle*3+t*6.4+hash(42)*3)+.45*Math.cos(angle*5-t*3.7));
		double lean=(t-.5)*width*.35;
		return center.add(new Point(Math.cos(angle)*width*shape*noise+lean,(t-.5)*height*2+Math.sin(angle*2+hash(21)*4)*height*.085*Math.sin(t*Math.PI),Math.sin(angle)*width*shape*(.78+.13*Math.sin(t*7+angle))+lean*.3));
	}
	/**
	 * Ribbon of stacked segments between the side −1 and +1 edges from ribbon: 2 segments when
	 * minimal, else 4 to 6.
	 */
	private void tongue(Point base,double width,double height,double angle,int salt,Material material,int argb,double alpha){
		int segments=minimal?2:4+detail;for(int s=0;s<segments;s++){double t0=(double)s/segments,t1=(s+1D)/segments;quad(ribbon(base,width,height,angle,salt,t0,-1),ribbon(base,width,height,angle,salt,t0,1),ribbon(base,width,height,angle,salt,t1,1),ribbon(base,width,height,angle,salt,t1,-1),material,argb,alpha,0,1-t0,1,1-t1);} 
	}
	private Point ribbon(Point base,double width,double height,double angle,int salt,double t,int side){
		// curl is the half-width profile along t, never below .045 so the tip keeps some width;
		// swing adds time-driven sway growing from .15 to .83 of width toward the tip.
		double curl=Math.max(.045,Math.sin((.16+t*.81)*Math.PI));double swing=side*width*curl*.53+noise(salt+71,time*.065-t*1.4)*width*(.15+.68*t);
		// The ribbon starts .2×height below base and ends .8×height above it; the sideways terms
		// rotate with angle so each tongue bends its own way.
		return base.add(new Point(Math.cos(angle)*swing+Math.sin(angle)*noise(salt+28,time*.038+t)*width*.24,height*t-height*.2,Math.sin(angle)*swing-Math.cos(angle)*noise(salt+29,time*.042+t*1.8)*width*.32));
	}
	/**
	 * Crossed vertical planes, one when minimal, the second turned 90°; salt spreads yaws between
	 * puffs and adds slow wobble.
	 */
	private void puff(Point center,double w,double h,Material material,int argb,double alpha,int salt){
		for(int plane=0;plane<(minimal?1:2);plane++){double yaw=salt*2.399+plane*Math.PI/2+noise(salt+19,time*.018)*.16;Point x=new Point(Math.cos(yaw)*w,0,Math.sin(yaw)*w),y=new Point(w*.09D,h,w*.05D);quad(center.sub(x).sub(y),center.add(x).sub(y),center.add(x).add(y),center.sub(x).add(y),material,argb,alpha);} 
	}
	/**
	 * Cluster of 3, or 5 to 7, puffs spread by index around center; the first has no x offset, and
	 * sizes vary per index via hash.
	 */
	private void cloud(Point center,double w,double h,Material material,int argb,double alpha){int n=minimal?3:5+detail;for(int i=0;i<n;i++){double a=i*2.399+time*.006;Point p=center.add(new Point(Math.cos(a)*w*(i==0?0:.36),noise(i+61,time*.024)*h*.4,Math.sin(a)*w*.36));puff(p,w*(.62+.18*hash(i+41)),h*(.6+.23*hash(i+31)),material,argb,alpha,i);}}
	private void strand(Point from,Point to,double width,Material material,int argb,int salt,double alpha,boolean sharp){
		// Builds a frame u, v perpendicular to the axis; the helper vector switches from up to x
		// when the axis is within about 26° of vertical, where crossing with up would collapse.
		Point axis=to.sub(from),f=axis.unit();Point u=f.cross(Math.abs(f.y)<.9?new Point(0,1,0):new Point(1,0,0)).unit(),v=f.cross(u).unit();int sections=minimal?4:9+detail*3;
		// Each section emits two crossed quads, the v one at 80% alpha, narrowing to 85% at the
		// far end; taper starts near .51 and peaks mid-strand.
		for(int section=0;section<sections;section++){double t0=(double)section/sections,t1=(section+1D)/sections;Point p0=stream(from,axis,u,v,t0,salt,width,sharp),p1=stream(from,axis,u,v,t1,salt,width,sharp);double taper=.35+.65*Math.sin(Math.PI*(t0*.84+.08));Point cu=u.scale(width*taper),cv=v.scale(width*taper*.73);quad(p0.sub(cu),p0.add(cu),p1.add(cu.scale(.85)),p1.sub(cu.scale(.85)),material,argb,alpha);quad(p0.sub(cv),p0.add(cv),p1.add(cv.scale(.85)),p1.sub(cv.scale(.85)),material,argb,alpha*.80);} 
	}
	/**
	 * Sideways offset is scaled by sin(tπ), so the strand stays pinned at from and to. Sharp
	 * strands swing 7× width with fast time; soft ones 2.5× and slow.
	 */
	private Point stream(Point from,Point axis,Point u,Point v,double t,int salt,double width,boolean sharp){double envelope=Math.sin(t*Math.PI),scale=sharp?7D:2.5D;return from.add(axis.scale(t)).add(u.scale(noise(salt+t*19,time*(sharp?.24:.035))*width*scale*envelope)).add(v.scale(noise(salt+33+t*23,time*.043)*width*scale*.70*envelope));}
	/**
	 * Profiles without their own case, such as "light", get the warm glow of the default branch.
	 */
	private void matter(Point center,double scale,double alpha){
		switch(profile){
			// Fire: ember core, tongues around it with the first at the center, and a smoke layer
			// below unless minimal.
			case "fire"->{cloud(center,scale*.65D,scale*.7D,Material.EMBER,0xFFF3C38A,alpha);int tongues=minimal?3:6+detail*2;for(int i=0;i<tongues;i++){double a=i*2.399+time*.013;double r=scale*(i==0?0:.35D);tongue(center.add(new Point(Math.cos(a)*r,-scale*.4,Math.sin(a)*r)),scale*(.85+.2*hash(i)),scale*(1.3+.7*hash(i+17)),a,i,Material.FIRE,0xEFFFFFFF,alpha);}if(!minimal)cloud(center.add(new Point(0,-scale*.6,0)),scale*.8,scale*.3,Material.SMOKE,0x64746C64,alpha*.7);}
			// Ice: a central sharp crystal plus smaller shards around it, with mist beneath unless
			// minimal.
			case "ice"->{mass(center,scale*.46,scale*1.12,Material.ICE,0xCCD1E2E8,true,alpha);for(int i=0;i<(minimal?2:3+detail);i++){double a=i*2.399+.4;mass(center.add(new Point(Math.cos(a)*scale*.38,scale*(hash(i+27)-.5)*.88,Math.sin(a)*scale*.38)),scale*(.17+.09*hash(i+7)),scale*(.27+.2*hash(i+13)),Material.ICE,0xD8EAF2F4,true,alpha);}if(!minimal)cloud(center.add(new Point(0,-scale,0)),scale*.85,scale*.25,Material.MIST,0x659EACB7,alpha);}
			case "earth"->{mass(center,scale,scale*.85,Material.STONE,0xFFD7CBB8,false,alpha);if(!minimal)for(int i=0;i<3;i++){double a=i*2.399;mass(center.add(new Point(Math.cos(a)*scale,scale*(hash(i+7)-.5),Math.sin(a)*scale)),scale*.16,scale*.22,Material.DUST,0xDBBEAE8D,false,alpha);}}
			case "dark"->{cloud(center,scale,scale*.85,Material.SHADOW,0xDF292630,alpha);int n=minimal?2:4;for(int i=0;i<n;i++){double a=i*2.399+time*.008;tongue(center.add(new Point(Math.cos(a)*scale*.66,-scale*.24,Math.sin(a)*scale*.66)),scale*.35,scale*1.2,a,i,Material.MIST,0x789589A4,alpha);}}
			case "aether"->tear(center,scale*.65D,clamp(time/16,0,1));
			case "lightning"->bolt(center.add(new Point(0,-scale,0)),center.add(new Point(0,scale,0)),scale,alpha);
			default->{cloud(center,scale*.75D,scale*.9D,Material.LIGHT,0x80F6DFB5,alpha);int n=minimal?2:4;for(int i=0;i<n;i++){double a=i*2.399;tongue(center.add(new Point(Math.cos(a)*scale*.4,-scale*.35,Math.sin(a)*scale*.4)),scale*.23,scale*1.3,a,i,Material.LIGHT,0xCFFFECC5,alpha);}}
		}
	}
	/**
	 * arrive eases from 0 at progress .25 to 1 at .9; e.g. .575 gives (.575−.25)/.65=.5 and
	 * smooth(.5)=.5. On release everything fades with 1−progress and the hand point moves up to
	 * .65 along −z. Particles cycle with time, moving inward while casting and outward on release.
	 */
	private void gather(double r,double progress,boolean release){double arrive=smooth(clamp((progress-.25)/.65,0,1)),fade=release?1-progress:1;Point hand=new Point(.21D,1.17D,-.48D-(release?progress*.65D:0));matter(hand,Math.min(.27D,r*.26D)*(release?1:.16+.84*arrive),fade);for(int i=0;i<(minimal?2:6);i++){double a=hash(i+31)*Math.PI*2,phase=fract(time*(.026+hash(i+6)*.01)+hash(i+74)),dist=(release?phase:1-phase)*0.43;Point p=hand.add(new Point(Math.cos(a)*dist,noise(i+13,time*.022)*dist,Math.sin(a)*dist));puff(p,.025,.045,soft(),tint(),(.15+.75*arrive)*fade,i);}}
	/**
	 * pulse repeats every 7 time units: 1 for the first 1.4, .42 until 3, then .09. Unless
	 * minimal, branches leave the bolt at 35%, 47% and 59% of its length.
	 */
	private void bolt(Point from,Point to,double scale,double alpha){double charge=time%7D,pulse=charge<1.4?1D:charge<3D?.42:.09;strand(from,to,Math.max(.012D,scale*.085D),Material.SPARK,0xFFF5E9D6,21,alpha*pulse,true);if(!minimal)for(int i=0;i<3;i++){double a=i*2.399;Point start=from.add(to.sub(from).scale(.35+i*.12));strand(start,start.add(new Point(Math.cos(a)*scale*.80,scale*(.22+hash(i+7)),Math.sin(a)*scale*.80)),scale*.034D,Material.LIGHT,0xA6CFD9EA,31+i,alpha*pulse*.75,true);}} 
	/**
	 * Lightning draws a bolt with scale capped at .75. Other profiles draw ribbons whose start and
	 * end share one small offset, keeping each parallel to the origin-to-endpoint line.
	 */
	private void beam(Point to,double scale){if(profile.equals("lightning")){bolt(ZERO,to,Math.min(.75D,scale),1);return;}int ribbons=minimal?2:4;for(int i=0;i<ribbons;i++){Point offset=new Point(noise(i+3,time*.025)*.045,noise(i+31,time*.028)*.04,noise(i+49,time*.023)*.04);strand(offset,to.add(offset),.035D+i*.008,Material.LIGHT,0xB7F6E7C8,i+4,.7,false);}}
	/**
	 * Sparks circle at radius .43 and rise from y .35 to 1.25 as rise cycles, fading with 1−rise;
	 * dark uses shadow tongues at fixed alpha and skips the glow.
	 */
	private void support(double progress){int sparks=minimal?3:6;for(int i=0;i<sparks;i++){double a=i*2.399+time*.011,rise=fract(time*.02+hash(i+37));Point p=new Point(Math.cos(a)*.43D,.35+rise*.9,Math.sin(a)*.43D);if(profile.equals("dark"))tongue(p,.15,.5,a,i,Material.SHADOW,0xB33A3541,.65);else puff(p,.12,.19,Material.LIGHT,0xBFF6D15F,(1-rise)*.75,i);}
		if(!profile.equals("dark"))cloud(new Point(0,.95D,0),.34,.38,Material.LIGHT,0x60EEDDAB,.6);
	}
	/**
	 * A burst spreads with sqrt(progress); a zone grows in over the first 12 time units regardless
	 * of progress.
	 */
	private void ground(double scale,double progress,boolean expand){
		double grow=expand?Math.sqrt(progress):smooth(clamp(time/12,0,1));
		// Bursts start with a flash that fades out by time 3.5, only for fire, lightning and ice.
		if(expand){double flash=Math.max(0D,1-time/3.5D);if(profile.equals("fire")||profile.equals("lightning"))cloud(new Point(0,.1D,0),scale*.3D,scale*.32D,Material.LIGHT,0xE9FFE1B0,flash);else if(profile.equals("ice"))cloud(ZERO,scale*.3D,scale*.2D,Material.MIST,0xC3DCE9EF,flash);}
		if(Double.isFinite(floor))scar(scale,progress);
		int aperture=minimal?5:8+detail*2;
		// Burst radius runs .12 to .84 of scale and lifts items on a sin(progress·π) arc; zone
		// radius is a fixed per-index .2 to .78 of scale. Item size is capped at .35.
		for(int i=0;i<aperture;i++){double a=i*2.399+noise(i+27,time*.013)*.12,radius=scale*(expand?.12+.72*grow:.2+.58*hash(i+14)),lift=expand?Math.sin(progress*Math.PI)*scale*(.12+.18*hash(i+9)):0;Point p=new Point(Math.cos(a)*radius,.06+lift,Math.sin(a)*radius);double s=Math.min(.35D,scale*(.09+.07*hash(i+6)));
			// Fire switches from tongues to smoke at time 7, lightning from strands to sparks at
			// 8. Ice and earth give each mass an equal share of the remaining budget, e.g. 300
			// left over 12 items gives 25, so later items are not starved.
			if(profile.equals("fire")){if(time<7D)tongue(p,s,s*(1.8+hash(i)),a,i,Material.FIRE,0xDFFFFFFF,1-progress);else puff(p.add(new Point(0,progress*scale*.35,0)),s*1.2,s,Material.SMOKE,0x737B746B,1-progress,i);}
			else if(profile.equals("ice")||profile.equals("earth"))mass(p,s*(.7+hash(i+5)*.3),s*(profile.equals("ice")?1.8:1),profile.equals("ice")?Material.ICE:Material.STONE,profile.equals("ice")?0xBBCADFE7:0xCABCAA90,profile.equals("ice"),1-progress*.8,(budget-quads)/(aperture-i));
			else if(profile.equals("dark"))cloud(p,s*1.7,s*.72,Material.SHADOW,0xB92B2932,.85-progress*.5);
			else if(profile.equals("lightning")){if(time<8D)strand(p,p.add(new Point(s,.15+s*.8,-s*.35)),.015D,Material.SPARK,0xD7E3E9E6,i,1-progress,true);else puff(p,s*.15,s*.23,Material.SPARK,0xBDDDD2BB,1-progress,i);}
			else if(profile.equals("aether"))mass(p.scale(1-progress*.65).add(new Point(0,progress*.27,0)),s*.3,s*.6,Material.IVORY,0xD2D8D0B7,true,1-progress);
			else puff(p.add(new Point(0,progress*.75,0)),s,s*1.4,Material.LIGHT,0x9DF3E5C5,1-progress*.8,i);
		}
	}
	/**
	 * Flat patches at floor height, only for ice, earth, fire and dark; fire and dark both use
	 * shadow.
	 */
	private void scar(double scale,double progress){
		// Radius caps at 1.8; alpha ramps in over 3 time units, fades with progress and peaks at
		// .38.
		double radius=Math.min(scale*.66,1.8),alpha=Math.min(1D,time/3D)*(1-progress)*.38;
		Material m=profile.equals("ice")?Material.MIST:profile.equals("earth")?Material.SMOKE:Material.SHADOW;int argb=profile.equals("ice")?0xAACDDDE2:profile.equals("earth")?0x887F705B:0x91302B28;
		if(!profile.equals("ice")&&!profile.equals("earth")&&!profile.equals("fire")&&!profile.equals("dark"))return;
		// Each patch is a skewed quadrilateral raised .012 so it does not lie in the floor plane
		// itself.
		for(int i=0;i<(minimal?3:6);i++){double a=i*2.399,ox=Math.cos(a)*radius*.36,oz=Math.sin(a)*radius*.36,half=radius*(.24+.20*hash(i+11));quad(new Point(ox-half,floor+.012,oz-half*.76),new Point(ox+half*.83,floor+.012,oz-half),new Point(ox+half,floor+.012,oz+half*.65),new Point(ox-half*.78,floor+.012,oz+half),m,argb,alpha);}
	}
	/**
	 * With detail 2: two faces of 11×6, an 11-quad top and 2×6 end quads give 155, plus up to 6
	 * for puffs, within 420. Minimal gives 41 plus 3, within 60.
	 */
	private void wall(double scale,double progress){
		// grow rises from 0 at time 2 to 1 at time 11; dust puffs fade out by time 16.
		double grow=smooth(clamp((time-2)/9,0,1));int xs=minimal?5:7+detail*2,ys=minimal?3:4+detail;
		for(int side:new int[]{-1,1})for(int x=0;x<xs;x++)for(int y=0;y<ys;y++){double u=(double)x/xs,v=(double)y/ys,du=1D/xs,dv=1D/ys;quad(crust(scale,u,v,side,grow),crust(scale,u+du,v,side,grow),crust(scale,u+du,v+dv,side,grow),crust(scale,u,v+dv,side,grow),Material.STONE,0xFFD0C4B0,.97,u,1-v,u+du,1-v-dv);}
		for(int x=0;x<xs;x++){double u0=(double)x/xs,u1=(x+1D)/xs;quad(crust(scale,u0,1,-1,grow),crust(scale,u1,1,-1,grow),crust(scale,u1,1,1,grow),crust(scale,u0,1,1,grow),Material.STONE,0xFFBCAF98,.97);}
		for(double end:new double[]{0,1})for(int y=0;y<ys;y++){double v0=(double)y/ys,v1=(y+1D)/ys;quad(crust(scale,end,v0,-1,grow),crust(scale,end,v0,1,grow),crust(scale,end,v1,1,grow),crust(scale,end,v1,-1,grow),Material.STONE,0xFFAC9E86,.95);} 
		if(time<16)for(int i=0;i<3;i++)puff(new Point(scale*.9*(i-1),.95,0),scale*.48,1.2,Material.MIST,0x829C8D76,(1-time/16)*.7,i);
	}
	/**
	 * Ignores time, so both faces at the same (u,v) share x and y and differ only by mirrored
	 * depth, letting the top and end caps meet them.
	 */
	private Point crust(double scale,double u,double v,int side,double grow){
		double height=3.18+.12*noise(41,u*19)+.06*noise(25,u*41),arc=Math.sin(u*Math.PI),x=-scale+2*scale*u+arc*.07*noise(59,u*23+v*11),depth=.24+.10*noise(14,u*27+v*18)+.04*noise(91,u*52-v*31);
		// At grow 0 the wall is squashed to 1.5% of its height, and its base sits at or just below
		// y 0.
		return new Point(x,-.04+(.04+v*height)*(.015+.985*grow),side*depth+.05*noise(79,u*11+v*13));
	}
	/**
	 * Vertical rift: a recessed dark channel between ragged edges, ivory lips, drifting ivory
	 * fragments and, unless minimal, shadow wisps.
	 */
	private void tear(Point center,double radius,double progress){
		// grow rises from 0 at time 3 to 1 at time 16.
		double grow=smooth(clamp((time-3)/13,0,1));int sections=minimal?5:10+detail*2;
		// Per section, three VOID quads form left wall, back and right wall with u bands 0–.27,
		// .27–.73 and .73–1; the lips sit outward by lip in x and slightly forward in z.
		for(int s=0;s<sections;s++){double t0=(double)s/sections,t1=(s+1D)/sections;Point l0=edge(center,radius,t0,-1,grow),l1=edge(center,radius,t1,-1,grow),r0=edge(center,radius,t0,1,grow),r1=edge(center,radius,t1,1,grow);Point il0=riftDepth(l0,r0,radius,t0,grow),il1=riftDepth(l1,r1,radius,t1,grow),ir0=riftDepth(r0,l0,radius,t0,grow),ir1=riftDepth(r1,l1,radius,t1,grow);quad(l0,il0,il1,l1,Material.VOID,0xFF040609,1,0,1-t0,.27,1-t1);quad(il0,ir0,ir1,il1,Material.VOID,0xFF040609,1,.27,1-t0,.73,1-t1);quad(ir0,r0,r1,ir1,Material.VOID,0xFF040609,1,.73,1-t0,1,1-t1);double lip=.02+radius*.018;quad(l0.add(new Point(-lip,0,.02)),l0,l1,l1.add(new Point(-lip,0,.02)),Material.IVORY,0xFFF4EACD,.95);quad(r0,r0.add(new Point(lip,0,.018)),r1.add(new Point(lip,0,.018)),r1,Material.IVORY,0xFFF4EACD,.95);}
		// Fragments move inward as t cycles (radius factor .78 to .35) and rise up to .3; minimal
		// uses puffs instead of masses.
		for(int i=0;i<(minimal?3:5);i++){double a=i*2.399,t=fract(time*.013+hash(i+19));Point p=center.add(new Point(Math.cos(a)*radius*(.78-.43*t),radius*(hash(i+31)-.5)+t*.3,Math.sin(a)*radius*(.78-.43*t)*.38));if(minimal)puff(p,radius*.045,radius*.12,Material.IVORY,0xFFDCD6C0,.85,i);else mass(p,radius*(.035+.025*hash(i)),radius*.11,Material.IVORY,0xFFDCD6C0,true,.85);}
		if(!minimal)for(int i=0;i<4;i++){double t=fract(time*.031+hash(i+47)),a=i*2.399;puff(center.add(new Point(Math.cos(a)*radius*(.65-t*.4),(hash(i+29)-.5)*radius*1.9,Math.sin(a)*radius*.35)),radius*.22,radius*.45,Material.SHADOW,0x94635776,(1-t)*.65,i);} 
	}
	/**
	 * The inner point lies 36% toward the opposite edge and is pushed along −z by
	 * radius·(.13+.34·grow)·sin(tπ), so the channel is deepest mid-height.
	 */
	private Point riftDepth(Point edge,Point opposite,double radius,double t,double grow){Point base=edge.scale(.64).add(opposite.scale(.36));double end=Math.sin(t*Math.PI);return base.add(new Point(radius*.035*noise(143,t*13+time*.017),0,-radius*(.13+.34*grow)*end*(.85+.15*noise(161,t*17))));}
	/**
	 * Half-width is radius·taper·(.035+.23·grow), with taper pinching toward the ends but never
	 * below .008^.65≈.043; height spans 2.8·radius.
	 */
	private Point edge(Point center,double radius,double t,int side,double grow){double taper=Math.pow(Math.max(.008,Math.sin(t*Math.PI)),.65);return center.add(new Point(radius*(noise(31,t*7+time*.009)*.09+side*taper*(.035+grow*.23)),(t-.5)*radius*2.8,radius*.045*noise(81,t*9+time*.007)));}
}
