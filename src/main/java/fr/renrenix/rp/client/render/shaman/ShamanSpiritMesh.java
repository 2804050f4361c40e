/*
 * Builds an immutable table of six spirit meshes once, when the class is initialized, and keys it
 * by element signature. Each mesh is a list of named parts. Each part is a set of quads tagged
 * with an attachment joint, a render layer, an optional color tint and a detail flag.
 * buildVariants picks a base generator for each signature: ether, water, or the shared structured
 * skeleton plus an element add-on. It then appends the heart, its corona, the eyes and the
 * decoration set. Every part comes from the shard, lens, leaf, tube or ribbon builders (halo is a
 * closed tube), and all of them emit quads through face(), which computes flat normals, a shade
 * factor and UV rectangles.
 */
package fr.renrenix.rp.client.render.shaman;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Low-poly geometry for the six shaman-spirit variants.
 */
public final class ShamanSpiritMesh {
  /**
   * Attachment pivot for a part. Side -1 maps to LEFT_ARM and side 1 to RIGHT_ARM. Arm coordinates
   * start with the shoulder at (0,0,0) and run toward +y, reaching y 9 at the finger.
   */
  public enum Joint { BODY, HEAD, LEFT_ARM, RIGHT_ARM }
  /** Material, moving light, soft glow, gaze, fine trace, volumetric emission. */
  public enum Layer { MATERIAL, FLOW, CORE, EYES, MARK, AURA }
  /**
   * One corner of a quad. It holds the position, the flat face normal shared by all four corners,
   * and alpha, which is 0 on the faded far end of a tapered tube or ribbon. It also holds the
   * brightness factor computed in face() and the texture coordinates.
   */
  public record Vertex(float x,float y,float z,float nx,float ny,float nz,float alpha,float shade,float u,float v){}
  /**
   * Quad in a,b,c,d order. face() derives the normal from a, b and c only, and the leaf, shard and
   * lens builders create quads whose four corners need not be coplanar.
   */
  public record Face(Vertex a,Vertex b,Vertex c,Vertex d){}
  /**
   * tint is a 24-bit color value such as 0x18202B, or -1 when none was set. detail is true only
   * for parts added through ornament().
   */
  public record Part(String name,Joint joint,Layer layer,List<Face> faces,int tint,boolean detail) {
    /**
     * Untinted, non-detail form used by the primitive builders. tinted() and ornament() rebuild
     * the record with a color.
     */
    public Part(String name,Joint joint,Layer layer,List<Face> faces) { this(name,joint,layer,faces,-1,false); }
  }
  /**
   * Immutable float vector for building geometry. normal() falls back to (0,0,-1) when the length
   * is under 1e-6, so zero tangents or collapsed faces still yield a unit vector instead of NaN.
   */
  private record Point(float x,float y,float z) { Point add(Point p){return point(x+p.x,y+p.y,z+p.z);} Point sub(Point p){return point(x-p.x,y-p.y,z-p.z);} Point mul(float t){return point(x*t,y*t,z*t);} Point cross(Point p){return point(y*p.z-z*p.y,z*p.x-x*p.z,x*p.y-y*p.x);} Point normal(){ float l=(float)Math.sqrt(x*x+y*y+z*z); return l<1.0E-6f?point(0,0,-1):mul(1/l);}}
  /**
   * UV given to all four corners of any face whose accent is negative, so such faces sample one
   * fixed point instead of an accent quadrant.
   */
  public static final float WHITE_UV=0.12695312f;
  /**
   * CORE_Y equals the y of the heart and corona shards built in buildVariants.
   */
  public static final float HEAD_Y=-10f, ARM_Y=-6.2f, ARM_X=5.5f, CORE_Y=-3f;
  /**
   * Built eagerly during class initialization, so each mesh is generated once and shared by every
   * caller. The map and each part list are unmodifiable copies.
   */
  private static final Map<String,List<Part>> VARIANTS=buildVariants();
  private ShamanSpiritMesh() {}

  public static List<Part> family() { return family("soin"); }
  /**
   * Signatures outside the six built keys fall back to the "soin" mesh rather than returning null.
   * For example, family("air") returns the same list as family().
   */
  public static List<Part> family(String signature) { return VARIANTS.getOrDefault(signature,VARIANTS.get("soin")); }

  /**
   * For each signature the order of generation is body geometry, heart, corona, eyes, then
   * decorations, and parts stay in the order they are added.
   */
  private static Map<String,List<Part>> buildVariants() {
    Map<String,List<Part>> variants=new LinkedHashMap<>();
    for(String signature:List.of("terre","feu","soin","eau","foudre","ether")) {
      List<Part> parts=new ArrayList<>();
      if(signature.equals("ether")) ether(parts);
      else if(signature.equals("eau")) water(parts); else structured(parts,signature);
      // Sets the horizontal heart width: terre 1.40, feu 1.25, soin 1.05, eau 1.28. foudre and
      // ether take the default 1.10, which for ether only sizes the corona.
      float body=switch(signature){case "terre"->1.40f; case "feu"->1.25f; case "soin"->1.05f; case "eau"->1.28f; default->1.10f;};
      // The heart shard is seeded with the signature's hashCode, so each element gets a distinct
      // but repeatable jitter. Accent -1 gives it the flat WHITE_UV.
      if(signature.equals("ether")) fracturedHeart(parts); else parts.add(shard("elemental_heart",Joint.BODY,Layer.CORE,0,-3f,-.28f,body,1.9f,1.04f,signature.hashCode(),-1));
      // The corona shares the heart's center and seed but is 30% wider (terre: 1.40 becomes 1.82),
      // with height 2.45 and depth 1.44, on the AURA layer.
      parts.add(shard("heart_corona",Joint.BODY,Layer.AURA,0,-3f,-.28f,body*1.30f,2.45f,1.44f,signature.hashCode(),-1));
      // List.copyOf freezes the list, so callers of family() cannot change the shared meshes.
      eyes(parts,signature); decorate(parts,signature); variants.put(signature,List.copyOf(parts));
    }
    return Map.copyOf(variants);
  }

  /**
   * Shared skeleton for terre, feu, soin and foudre. It adds mirrored shard plates for head, torso
   * and arms, scaled in x by an element width and textured from one accent quadrant. It then adds
   * the element add-on and a tapered thread under the last fragment.
   */
  private static void structured(List<Part> p,String sig) {
    // The accent picks the UV quadrant in face(): 0 and 1 share v origin 0, while 2 and 3 share v
    // origin 0.5. Only foudre reaches the default 3 here.
    int accent=switch(sig){case "terre"->0; case "feu"->1; case "soin"->2; default->3;};
    // The width factor scales most x sizes; for example, feu makes the brow 2.15 × 1.05 ≈ 2.26
    // wide. Neck fragments and finger spindles ignore it.
    float width=switch(sig){case "terre"->1.13f; case "feu"->1.05f; case "soin"->.86f; default->.90f;};
    p.add(shard("brow_fragment",Joint.HEAD,Layer.MATERIAL,0,-1.8f,0,2.15f*width,1,1.55f,11,accent));
    // Side -1 and 1 mirror x. Seeds add side, so left and right pieces get different jitter; for
    // example, the clavicle seeds are 29 and 31.
    for(int side:new int[]{-1,1}){ Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;
      p.add(shard("cheek_fragment_"+side,Joint.HEAD,Layer.MATERIAL,side*1.2f,.18f,.05f,.72f*width,1.18f,1.25f,22+side,accent));
      p.add(shard("neck_fragment_"+side,Joint.BODY,Layer.MATERIAL,side*.78f,-7.7f,.2f,.44f,.88f,.5f,23+side,accent));
      p.add(shard("clavicle_"+side,Joint.BODY,Layer.MATERIAL,side*2.5f,-6.1f,0,1.9f*width,.77f,1.42f,30+side,accent));
      p.add(shard("rib_guard_"+side,Joint.BODY,Layer.MATERIAL,side*2.72f,-3.08f,.1f,1.02f*width,2.08f,1.40f,35+side,accent));
      p.add(shard("lower_rib_"+side,Joint.BODY,Layer.MATERIAL,side*2.2f,.23f,.15f,1f*width,1.09f,1.05f,39+side,accent));
      // Arm pieces are placed relative to the arm joint: the shoulder sits at the origin, and the
      // upper arm, forearm and finger follow at y 3.05, 6.36 and 9.
      p.add(shard("shoulder_"+side,arm,Layer.MATERIAL,0,0,0,1.72f*width,1.25f,1.50f,46+side,accent));
      p.add(shard("upper_arm_"+side,arm,Layer.MATERIAL,side*.2f,3.05f,.15f,1.01f*width,1.35f,1.08f,50+side,accent));
      p.add(shard("forearm_"+side,arm,Layer.MATERIAL,side*.57f,6.36f,-.1f,1f*width,1.55f,.97f,55+side,accent));
      p.add(shard("finger_spindle_"+side,arm,Layer.MATERIAL,side*.73f,9f,-.32f,.52f,.89f,.57f,58+side,accent));
      // Three floating pieces per side step inward, downward and smaller. With terre (width 1.13),
      // x runs 2.26, 1.86 and 1.47 times side at y 3.6, 6.4 and 9.2, with seeds 65+3j+side.
      for(int j=0;j<3;j++) p.add(shard("floating_lower_"+side+"_"+j,Joint.BODY,Layer.MATERIAL,side*(2f-j*.35f)*width,3.6f+j*2.8f,.32f+j*.15f,(1f-j*.16f)*width,1.08f-j*.12f,.87f-j*.12f,65+j*3+side,accent));
    }
    p.add(shard("terminal_fragment",Joint.BODY,Layer.MATERIAL,.1f,12.2f,.35f,.56f,.70f,.55f,84,accent));
    // Adds the element-specific pieces. foudre, the only other signature that reaches this point,
    // falls to lightning.
    switch(sig){case "terre"->earth(p);case "feu"->fire(p);case "soin"->healing(p);default->lightning(p);}
    // The thread runs from just above the terminal fragment (y 11.7) to y 14.8. It tapers to a
    // point, and its last segment fades to alpha 0.
    p.add(tube("terminal_thread",Joint.BODY,Layer.MARK,List.of(point(.1f,11.7f,.30f),point(.15f,13.1f,.2f),point(0,14.8f,0)),.10f,4,-1,true));
  }

  /**
   * The root_ prefix makes tube() smooth each root's five control points into nine samples.
   * heart_root_filament lacks that prefix and keeps its four points. Moss leaves are near-flat
   * shards (depth 0.08) on the FLOW layer without an accent.
   */
  private static void earth(List<Part> p) {
    for(int side:new int[]{-1,1}){ Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;
      p.add(tube("root_shoulder_"+side,arm,Layer.MATERIAL,List.of(point(-side*.4f,-.8f,-1.2f),point(side*1.2f,1f,-.4f),point(side*.45f,3.4f,-1f),point(-side*.1f,5f,-.2f),point(side*.7f,7.3f,-.9f)),.28f,5,0,false));
      p.add(tube("root_rib_"+side,Joint.BODY,Layer.MATERIAL,List.of(point(side*1.8f,-6.7f,1.1f),point(side*3.4f,-4.3f,1f),point(side*2.1f,-.3f,1f),point(side*2.7f,3.2f,.7f),point(side*.8f,7.9f,.4f)),.27f,5,0,false));
      for(int j=0;j<3;j++) p.add(shard("moss_leaf_"+side+"_"+j,Joint.BODY,Layer.FLOW,side*(3.45f-j*.46f),-5.5f+j*3.4f,-.38f,.42f,.85f,.08f,100+j+side,-1));
      p.add(shard("crown_lichen_"+side,Joint.HEAD,Layer.MATERIAL,side*.62f,-3.85f,.30f,.40f,.95f,.45f,112+side,0));
    }
    p.add(tube("heart_root_filament",Joint.BODY,Layer.MARK,List.of(point(-1f,-5.8f,-.2f),point(0,-3f,0),point(.6f,.5f,.2f),point(-.3f,5.5f,.4f)),.12f,5,-1,false));
  }
  /**
   * The crown_flame tubes are smoothed by tube() from four points to seven and tapered. The magma
   * fissures keep their six raw points.
   */
  private static void fire(List<Part> p) {
    for(int side:new int[]{-1,1}){ Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;
      p.add(tube("magma_arm_fissure_"+side,arm,Layer.MARK,List.of(point(-side*.6f,-.7f,-1.1f),point(side*.3f,1.8f,-.9f),point(-side*.3f,3f,-1f),point(side*.55f,4.8f,-.8f),point(side*.17f,6.5f,-1f),point(side*.9f,8.8f,-.5f)),.13f,4,-1,false));
      p.add(tube("magma_rib_fissure_"+side,Joint.BODY,Layer.MARK,List.of(point(side*.5f,-6.7f,-.8f),point(side*2.2f,-5.7f,-1.4f),point(side*2.7f,-3f,-1.3f),point(side*2f,.9f,-.9f),point(side*1.7f,4.7f,-.5f),point(side*.5f,10.3f,.2f)),.14f,4,-1,false));
      p.add(tube("crown_flame_"+side,Joint.HEAD,Layer.FLOW,List.of(point(side*1.5f,-2.2f,.1f),point(side*1.7f,-3.2f,.1f),point(side*.7f,-4.3f,.35f),point(side*.45f,-4.8f,.15f)),.34f,5,-1,true));
    }
    // Cinders alternate sides by the parity of j: x is -3.70, 3.82, -3.94 and 4.06 at y -1.8, 0.6,
    // 3.0 and 5.4.
    for(int j=0;j<4;j++) p.add(shard("orbiting_cinder_"+j,Joint.BODY,Layer.MATERIAL,(j%2==0?-1:1)*(3.7f+j*.12f),-1.8f+j*2.4f,.7f,.32f,.48f,.4f,160+j,1));
  }
  /**
   * crown_halo and shoulder_halo are horizontal ellipses built by halo(). crown_spire starts with
   * crown_ but not crown_flame, so tube() does not smooth it.
   */
  private static void healing(List<Part> p) {
    p.add(halo("crown_halo",Joint.HEAD,-3.85f,3.6f,.12f,36,.22f)); p.add(halo("shoulder_halo",Joint.BODY,-5.1f,5f,.075f,40,.10f));
    p.add(tube("crown_spire",Joint.HEAD,Layer.MARK,List.of(point(0,-4.8f,0),point(0,-3.7f,0),point(0,-2f,0)),.075f,4,-1,true));
    for(int side:new int[]{-1,1}){
      p.add(tube("ordered_rib_light_"+side,Joint.BODY,Layer.MARK,List.of(point(side*2.2f,-6.3f,-1.1f),point(side*1.1f,-4.9f,-1.4f),point(side*1.7f,-3f,-1.5f),point(side*.9f,-1.1f,-1.15f),point(side*1.4f,2.5f,-.6f),point(side*.45f,10.1f,.15f)),.09f,4,-1,false));
      // Three ivory arch shards per side step inward by 0.65 and down by 3 (x 3.4, 2.75, 2.1 times
      // side) and use accent 2.
      for(int j=0;j<3;j++) p.add(shard("ivory_suspended_arch_"+side+"_"+j,Joint.BODY,Layer.MATERIAL,side*(3.4f-j*.65f),3f+j*3f,-.4f,.28f,1.32f,.36f,180+j+side,2));
    }
  }
  private static void lightning(List<Part> p) {
    p.add(halo("charged_crown",Joint.HEAD,-3.83f,3.48f,.095f,28,.22f)); p.add(tube("charged_spire",Joint.HEAD,Layer.MARK,List.of(point(0,-4.8f,0),point(.30f,-4.1f,0),point(0,-2.2f,-.2f)),.085f,4,-1,true));
    for(int side:new int[]{-1,1}){ Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;
      p.add(tube("lightning_arc_arm_"+side,arm,Layer.MARK,List.of(point(0,-.8f,-1.3f),point(side*.9f,1.5f,-.7f),point(-side*.45f,2.3f,-1.3f),point(side*.65f,3.6f,-.7f),point(-side*.2f,5f,-1f),point(side*1f,6.4f,-.7f),point(side*.6f,9.5f,-.4f)),.075f,4,-1,false));
      p.add(tube("lightning_arc_torso_"+side,Joint.BODY,Layer.MARK,List.of(point(side*.8f,-7.3f,.3f),point(side*2.2f,-5.8f,-.9f),point(side*1.2f,-3.5f,-1.3f),point(side*2.8f,-1.4f,-.8f),point(side*1.4f,.8f,-1f),point(side*2f,4.6f,.3f),point(side*.4f,9.5f,.4f)),.085f,4,-1,false));
      // Each branch starts at the torso arc's fourth control point (±2.8, -1.4, -0.8), so it forks
      // out of that arc, and it tapers to a faded tip.
      p.add(tube("lightning_arc_branch_"+side,Joint.BODY,Layer.MARK,List.of(point(side*2.8f,-1.4f,-.8f),point(side*4.2f,-.3f,-.7f),point(side*3.6f,1.4f,-.4f),point(side*4.9f,3.1f,0)),.050f,4,-1,true));
    }
  }
  /**
   * Builds the eau body from flowing ribbons instead of shards. Each ribbon is paired with a thin
   * MARK tube over the same path so its edge reads as a line.
   */
  private static void water(List<Part> p) {
    // Builds three helical strands 120° apart. Each has 25 samples with y from -7.2 to 14.8 and an
    // angle sweeping 7 radians. The radius shrinks from 3.02 at y -7.2 to about 0.1 at y 14.8,
    // with an 18% sine wobble. At 25 points the water_ prefix does not trigger smoothing.
    for(int strand=0;strand<3;strand++){List<Point> path=new ArrayList<>();for(int j=0;j<=24;j++){float t=j/24f,y=-7.2f+t*22f;double a=strand*Math.PI*2/3+t*7f;float r=(2.9f*(1-t)+.12f)*(1+.18f*(float)Math.sin(t*11f));path.add(point(Math.cos(a)*r,y,Math.sin(a)*r));}p.add(ribbon("water_vortex_"+strand,Joint.BODY,Layer.FLOW,path,1.12f,true));p.add(tube("water_vortex_edge_"+strand,Joint.BODY,Layer.MARK,path,.065f,4,-1,true));}
    // Each face current has 17 points over 1.75π around the head. Each band sits 1.15 lower and
    // 0.25 narrower in x than the one before.
    for(int band=0;band<3;band++){List<Point> path=new ArrayList<>();for(int j=0;j<=16;j++){double a=j/16.0*Math.PI*1.75+band*.7;path.add(point(Math.cos(a)*(2.3-band*.25),-2.4+band*1.15+Math.sin(a)*.28,Math.sin(a)*1.65));}p.add(ribbon("water_face_current_"+band,Joint.HEAD,Layer.FLOW,path,.67f,false));p.add(tube("water_brow_edge_"+band,Joint.HEAD,Layer.MARK,path,.065f,4,-1,false));}
    // The path has only three points, but the water_ prefix makes tube() smooth it to five.
    p.add(tube("water_crown_splash",Joint.HEAD,Layer.FLOW,List.of(point(1.8f,-2.3f,.3f),point(1.2f,-3.6f,.6f),point(-.3f,-4.8f,.3f)),.28f,5,-1,true));
    // ribbon() uses 3 divisions and tube() uses 2. So the clavicle ribbon grows from 3 to 7
    // samples and the arm ribbon from 5 to 13, while the arm edge tube over the same arc becomes
    // 9.
    for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;p.add(ribbon("water_clavicle_"+side,arm,Layer.FLOW,List.of(point(side*.2f,-.7f,0),point(-side*2.2f,-.25f,-.8f),point(-side*3.8f,.7f,-.3f)),1.6f,false));List<Point> arc=List.of(point(0,0,0),point(side*.7f,2f,-.4f),point(side*.4f,4.3f,.8f),point(-side*.3f,6.2f,.25f),point(side*.4f,8.9f,-.3f));p.add(ribbon("water_arm_"+side,arm,Layer.FLOW,arc,1.45f,true));p.add(tube("water_arm_edge_"+side,arm,Layer.MARK,arc,.075f,4,-1,true));}
  }

  private static void decorate(List<Part> p,String sig) {
    // Only soin reaches the default branch and gets the healing details.
    switch(sig){case "terre"->earthDetails(p);case "feu"->fireDetails(p);case "foudre"->lightningDetails(p);case "eau"->waterDetails(p);case "ether"->etherDetails(p);default->healingDetails(p);}
  }
  /**
   * Every piece goes through ornament(), so it is tinted and flagged as detail. Shoulder leaves
   * fan across x -0.705 to 0.705; the middle pair sits at y -0.265 and the outer pair at y 0.005,
   * so the middle leaves sit higher. The arm branch starts on the engraving's second point. The
   * detail_root names do not start with root_, so they are not smoothed.
   */
  private static void earthDetails(List<Part> p){for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;for(int j=0;j<4;j++){double x=(j-1.5)*.47,y=-.4+Math.abs(j-1.5)*.27;ornament(p,leaf("detail_leaf_shoulder_"+side+"_"+j,arm,Layer.MATERIAL,x,y,-1.53,.27,.57,side*.15,0),j%2==0?0xA7C66B:0x68934E);}for(int j=0;j<3;j++){double x=side*(.16+j*.36),y=5.72+j*.44;ornament(p,leaf("detail_leaf_forearm_"+side+"_"+j,arm,Layer.MATERIAL,x,y,-1.11,.21,.48,side*.22,0),j%2==0?0x89AD56:0xB1BF62);ornament(p,leaf("detail_leaf_rib_"+side+"_"+j,Joint.BODY,Layer.MATERIAL,side*(3.15+j*.10),-4.16+j*.75,-1.26,.19,.42,-side*.18,0),0x729747);}ornament(p,tube("detail_root_engraving_arm_"+side,arm,Layer.MATERIAL,List.of(point(-side*.55f,-.75f,-1.53f),point(-side*.24f,-.10f,-1.55f),point(side*.43f,.64f,-1.35f),point(side*.61f,2.70f,-.94f),point(side*.21f,3.75f,-.88f)),.075f,4,0,false),0xD2BA87);ornament(p,tube("detail_root_branch_arm_"+side,arm,Layer.MATERIAL,List.of(point(-side*.24f,-.10f,-1.55f),point(-side*.67f,.26f,-1.45f),point(-side*1.14f,.37f,-1.14f)),.052f,3,0,false),0xBDA273);ornament(p,tube("detail_root_engraving_rib_"+side,Joint.BODY,Layer.MATERIAL,List.of(point(side*3.15f,-4.85f,-.86f),point(side*3.37f,-3.80f,-1.17f),point(side*3.03f,-2.85f,-1.22f),point(side*2.97f,-1.61f,-.87f)),.072f,4,0,false),0xC6B584);ornament(p,tube("detail_root_leaf_vein_"+side,arm,Layer.MARK,List.of(point(side*.42f,5.45f,-1.20f),point(side*.57f,6.04f,-1.20f),point(side*.78f,6.70f,-1.19f)),.032f,3,-1,true),0x91B656);ornament(p,leaf("detail_leaf_brow_"+side,Joint.HEAD,Layer.MATERIAL,side*1.65,-2.06,-1.18,.25,.44,side*.26,0),0x91AF60);}}
  /**
   * The shoulder and forearm branches start on a control point of their matching crack and taper,
   * so they grow out of it. The other magma tubes are untapered. Cinder shards use the FLOW layer
   * without an accent.
   */
  private static void fireDetails(List<Part> p){for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;ornament(p,tube("detail_magma_shoulder_"+side,arm,Layer.MARK,List.of(point(-side*1.20f,-.43f,-1.03f),point(-side*.61f,-.15f,-1.49f),point(-side*.27f,.31f,-1.57f),point(side*.35f,.15f,-1.52f),point(side*.95f,.59f,-1.12f)),.075f,4,-1,false),0xFF9A36);ornament(p,tube("detail_magma_shoulder_branch_"+side,arm,Layer.MARK,List.of(point(-side*.27f,.31f,-1.57f),point(-side*.10f,.72f,-1.23f),point(side*.25f,.95f,-.90f)),.049f,3,-1,true),0xF45B1C);ornament(p,tube("detail_magma_forearm_"+side,arm,Layer.MARK,List.of(point(side*.85f,5.12f,-.77f),point(side*.32f,5.86f,-1.07f),point(side*.79f,6.22f,-1.09f),point(side*.34f,6.85f,-1.02f),point(side*.60f,7.58f,-.70f)),.081f,4,-1,false),0xFFB047);ornament(p,tube("detail_magma_forearm_branch_"+side,arm,Layer.MARK,List.of(point(side*.79f,6.22f,-1.09f),point(side*1.12f,6.52f,-.93f),point(side*1.22f,7.04f,-.73f)),.049f,3,-1,true),0xE84B19);ornament(p,tube("detail_magma_rib_branch_"+side,Joint.BODY,Layer.MARK,List.of(point(side*2.88f,-4.52f,-.94f),point(side*3.33f,-3.96f,-1.11f),point(side*2.95f,-3.53f,-1.38f),point(side*3.27f,-2.92f,-1.24f)),.071f,4,-1,false),0xFF8A2B);ornament(p,tube("detail_magma_lower_branch_"+side,Joint.BODY,Layer.MARK,List.of(point(side*2.10f,2.82f,-.17f),point(side*2.40f,3.44f,-.62f),point(side*1.89f,3.92f,-.51f)),.062f,3,-1,false),0xE95924);for(int j=0;j<2;j++)ornament(p,shard("detail_cinder_arm_"+side+"_"+j,arm,Layer.FLOW,side*(.32f+j*.52f),1.63f+j*3.06f,-.72f,.14f,.24f,.13f,220+j+side,-1),j==0?0xFFD086:0xFF8131);ornament(p,tube("detail_magma_temple_"+side,Joint.HEAD,Layer.MARK,List.of(point(side*1.71f,-2.25f,-1.04f),point(side*1.91f,-1.67f,-1.16f),point(side*1.57f,-1.29f,-1.35f)),.05f,3,-1,false),0xF77829);}}
  /**
   * Inlays, runes and temple marks are untapered, while arcs taper. The gold anchor is the only
   * shard and the only piece with an accent (3).
   */
  private static void lightningDetails(List<Part> p){for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;ornament(p,tube("detail_lightning_inlay_shoulder_"+side,arm,Layer.MARK,List.of(point(-side*.94f,-.39f,-1.14f),point(-side*.39f,-.59f,-1.37f),point(side*.15f,.10f,-1.50f),point(side*.91f,.02f,-1.14f)),.067f,4,-1,false),0xA8CAFF);ornament(p,tube("detail_lightning_inlay_forearm_"+side,arm,Layer.MARK,List.of(point(side*.38f,5.45f,-.84f),point(side*.08f,6.03f,-1.06f),point(side*.62f,6.60f,-1.10f),point(side*.41f,7.27f,-.81f)),.066f,4,-1,false),0x7DC2FF);ornament(p,tube("detail_lightning_arc_shoulder_"+side,arm,Layer.MARK,List.of(point(side*.77f,.12f,-1.11f),point(side*1.04f,1.01f,-.91f),point(side*.36f,1.37f,-1.23f),point(side*.56f,1.92f,-.83f)),.048f,3,-1,true),0xD8E6FF);ornament(p,tube("detail_lightning_arc_elbow_"+side,arm,Layer.MARK,List.of(point(side*.45f,3.93f,-.81f),point(-side*.02f,4.23f,-.95f),point(side*.34f,4.57f,-.74f),point(side*.28f,5.05f,-.91f)),.048f,3,-1,true),0x98ADFF);ornament(p,tube("detail_lightning_arc_lower_"+side,Joint.BODY,Layer.MARK,List.of(point(side*1.84f,4.40f,-.15f),point(side*2.14f,4.83f,-.27f),point(side*1.42f,5.13f,-.20f),point(side*1.67f,5.61f,-.03f)),.053f,3,-1,true),0xBBDFFF);ornament(p,tube("detail_lightning_rune_rib_"+side,Joint.BODY,Layer.MARK,List.of(point(side*3.03f,-4.33f,-.96f),point(side*2.67f,-3.81f,-1.39f),point(side*3.20f,-3.38f,-1.25f),point(side*2.85f,-2.79f,-1.31f)),.055f,3,-1,false),0xEBD793);ornament(p,shard("detail_lightning_gold_anchor_"+side,arm,Layer.MATERIAL,side*.55f,6.37f,-1.07f,.14f,.31f,.12f,250+side,3),0xFFE4A0);ornament(p,tube("detail_lightning_temple_"+side,Joint.HEAD,Layer.MARK,List.of(point(side*1.50f,-2.03f,-1.31f),point(side*1.79f,-1.72f,-1.20f),point(side*1.49f,-1.34f,-1.44f)),.043f,3,-1,false),0xA7CAFF);}}
  /**
   * The strand curves reuse the vortex formula over t 0.11 to 0.87 (11 samples), rotated 0.13
   * radians and pushed 0.14 outward, so they trace just outside each vortex ribbon. Brow lines are
   * 9-point arcs of 1.6 radians, starting at angle π on the left and 0 on the right.
   */
  private static void waterDetails(List<Part> p){for(int strand=0;strand<3;strand++){List<Point> curve=new ArrayList<>();for(int j=0;j<=10;j++){float t=.11f+j*.076f,y=-7.2f+t*22f;double a=strand*Math.PI*2/3+t*7f+.13;float r=(2.9f*(1-t)+.12f)*(1+.18f*(float)Math.sin(t*11f))+.14f;curve.add(point(Math.cos(a)*r,y,Math.sin(a)*r));}ornament(p,tube("detail_water_current_"+strand,Joint.BODY,Layer.FLOW,curve,.085f,3,-1,true),strand==1?0x7FDBEB:0xB4F0F5);}for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;for(int j=0;j<2;j++)ornament(p,shard("detail_water_drop_arm_"+side+"_"+j,arm,Layer.FLOW,side*(.57f-j*.52f),2.05f+j*3.85f,-.54f,.18f,.39f,.19f,270+j+side,-1),j==0?0xA5EBF5:0x68BCE8);ornament(p,shard("detail_water_drop_lower_"+side,Joint.BODY,Layer.FLOW,side*1.06f,8f,-.45f,.16f,.31f,.17f,280+side,-1),0x92DDEB);ornament(p,tube("detail_water_current_arm_"+side,arm,Layer.FLOW,List.of(point(-side*.32f,.55f,-.25f),point(side*.12f,2.04f,-.73f),point(side*.13f,3.61f,.35f),point(-side*.58f,5.98f,.18f),point(side*.09f,7.80f,-.31f)),.090f,3,-1,true),0xB2F1F3);List<Point> browLine=new ArrayList<>();for(int j=0;j<=8;j++){double a=(side<0?Math.PI:0)+j*.2;browLine.add(point(Math.cos(a)*2.02,-2.17+Math.sin(a)*.24,Math.sin(a)*1.56));}ornament(p,tube("detail_water_current_brow_"+side,Joint.HEAD,Layer.FLOW,browLine,.070f,3,-1,true),0xBAF3F3);}}
  /**
   * The forearm rune is a closed loop (first and last points equal) crossed by a stem. Gold arches
   * follow the ivory arches' x positions and span y 1.98 to 3.65 around each center at 3+3j. The
   * eight crown runes sit at 45° steps on crown_halo's ellipse, each a short tick from 0.966 to
   * 1.025 of its radius so it crosses the halo.
   */
  private static void healingDetails(List<Part> p){for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;ornament(p,tube("detail_gold_shoulder_"+side,arm,Layer.MARK,List.of(point(-side*1.00f,-.49f,-.98f),point(-side*.44f,-.78f,-1.11f),point(side*.32f,-.76f,-1.15f),point(side*1.02f,-.38f,-.93f)),.060f,4,-1,false),0xDBB859);ornament(p,tube("detail_gold_forearm_"+side,arm,Layer.MARK,List.of(point(side*.42f,5.19f,-.81f),point(side*.13f,5.93f,-1.06f),point(side*.37f,6.89f,-1.09f),point(side*.75f,7.41f,-.78f)),.057f,4,-1,false),0xE3BF62);ornament(p,tube("detail_gold_rib_"+side,Joint.BODY,Layer.MARK,List.of(point(side*2.95f,-4.68f,-.75f),point(side*3.25f,-3.65f,-1.04f),point(side*3.00f,-2.54f,-1.21f),point(side*2.78f,-1.54f,-.77f)),.053f,4,-1,false),0xD6AC52);ornament(p,tube("detail_rune_forearm_"+side,arm,Layer.MARK,List.of(point(side*.55f,5.80f,-1.17f),point(side*.27f,6.21f,-1.21f),point(side*.53f,6.68f,-1.20f),point(side*.86f,6.28f,-1.16f),point(side*.55f,5.80f,-1.17f)),.045f,3,-1,false),0xFFE5A6);ornament(p,tube("detail_rune_forearm_stem_"+side,arm,Layer.MARK,List.of(point(side*.54f,5.57f,-1.12f),point(side*.54f,6.98f,-1.12f)),.036f,3,-1,false),0xFFE5A6);for(int j=0;j<3;j++) ornament(p,tube("detail_gold_suspended_arch_"+side+"_"+j,Joint.BODY,Layer.MARK,List.of(point(side*(3.4-j*.65),1.98+j*3,-.63),point(side*(3.56-j*.65),2.70+j*3,-.73),point(side*(3.39-j*.65),3.65+j*3,-.66)),.046f,3,-1,false),0xD6AC52);ornament(p,tube("detail_gold_temple_"+side,Joint.HEAD,Layer.MARK,List.of(point(side*1.18f,-2.36f,-1.09f),point(side*1.66f,-1.94f,-1.21f),point(side*1.55f,-1.4f,-1.37f)),.05f,3,-1,false),0xFFE4A0);}for(int j=0;j<8;j++){double a=j*Math.PI/4,x=Math.cos(a)*3.6,z=Math.sin(a)*3.6*.72,y=-3.85+Math.sin(a)*.22;ornament(p,tube("detail_rune_crown_"+j,Joint.HEAD,Layer.MARK,List.of(point(x*.966,y-.12,z*.966),point(x,y,z),point(x*1.025,y+.12,z*1.025)),.047f,3,-1,false),j%2==0?0xFFD88C:0xD7B45B);}}
  private static void eyes(List<Part> p,String sig) {
    // Sets the accent: terre 0, feu and ether 1, soin 2, eau and foudre 3. eau lids drop it.
    int accent=switch(sig){case "terre"->0; case "feu","ether"->1; case "soin"->2; default->3;}; boolean water=sig.equals("eau"),ether=sig.equals("ether");
    for(int side:new int[]{-1,1}) {
      // The eye bulges toward -z to about -1.735 (z minus 1.025 × depth). The pupil starts at
      // -1.733 and the glint at -1.745, so both sit on its front with their own tints.
      float cx=side*.90f,cy=-.68f,z=-1.52f; p.add(lens("eye_"+side,Joint.HEAD,Layer.EYES,cx,cy,z,.46f,.31f,.21f));
      p.add(tinted(lens("gaze_pupil_"+side,Joint.HEAD,Layer.MARK,cx+side*.025f,cy,z-.213f,.10f,.19f,.025f),0x18202B));
      p.add(tinted(lens("gaze_glint_"+side,Joint.HEAD,Layer.MARK,cx-.105f,cy-.095f,z-.225f,.055f,.052f,.022f),0xFFF9E7));
      // Each lid has 9 samples with dx from -0.56 to 0.56. The upper lid arcs toward -y by up to
      // 0.31 and the lower toward +y by 0.30. The -0.08*side*dx term tilts both, mirrored per
      // side, and z grows with |dx| so the corners curve back. Water lids use the FLOW layer.
      Layer lid=water?Layer.FLOW:Layer.MATERIAL; List<Point> upper=new ArrayList<>(),lower=new ArrayList<>(); for(int j=0;j<=8;j++){double t=j/8.0,dx=(t-.5)*1.12,arcY=Math.sin(t*Math.PI); upper.add(point(cx+dx,cy-.31*arcY-.08*side*dx,z+.03+.16*Math.abs(dx))); lower.add(point(cx+dx,cy+.30*arcY-.08*side*dx,z+.035+.16*Math.abs(dx)));}
      // Ether only adds a grey tint and keeps accent-1 UVs. Water lids get accent -1 and no tint.
      Part socketUpper=tube("gaze_upper_socket_"+side,Joint.HEAD,lid,upper,.115f,5,water?-1:accent,false),socketLower=tube("gaze_lower_socket_"+side,Joint.HEAD,lid,lower,.085f,5,water?-1:accent,false); p.add(ether?tinted(socketUpper,0x8A929B):socketUpper); p.add(ether?tinted(socketLower,0x40454E):socketLower);
    }
  }
  /**
   * Builds an elliptical cap bulging toward -z from three rings of 8 points at scales 1, 0.68 and
   * 0.18, stepped forward by 0, 0.78 and 1 of depth. That gives 16 side quads plus 4 quads fanning
   * from a center point, each covering two ring segments: 20 faces, all with accent -1.
   */
  private static Part lens(String name,Joint joint,Layer layer,float cx,float cy,float z,float rx,float ry,float depth) {
    List<Face> faces=new ArrayList<>(); Point[][] rings=new Point[3][8]; float[] scale={1,.68f,.18f},reach={0,.78f,1}; for(int ring=0;ring<3;ring++)for(int i=0;i<8;i++){double t=Math.PI*i/4;float s=(float)Math.sin(t),c=(float)Math.cos(t);rings[ring][i]=point(cx+c*rx*scale[ring],cy+s*ry*scale[ring]*(.88+.12*Math.abs(s)),z-reach[ring]*depth);}
    for(int ring=0;ring<2;ring++)for(int i=0;i<8;i++){int n=(i+1)%8;faces.add(face(rings[ring][i],rings[ring+1][i],rings[ring+1][n],rings[ring][n],1,1,1,1,-1,0));}
    Point center=point(cx,cy,z-depth*1.025); for(int i=0;i<4;i++){int j=i*2;faces.add(face(center,rings[2][(j+2)%8],rings[2][(j+1)%8],rings[2][j],1,1,1,1,-1,0));} return new Part(name,joint,layer,List.copyOf(faces));
  }

  /**
   * Builds ether from tinted shards, ribbons and tubes without the structured skeleton. Arm shards
   * step down by 3.14 per j, a spacing that etherDetails reuses. The microtear ribbon has no
   * water_ prefix, so it is flat and unsmoothed. It is filled near-black and rimmed by a tapered
   * tube over the same five points.
   */
  private static void ether(List<Part> p) {
    for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;p.add(tinted(shard("ether_mask_shard_"+side,Joint.HEAD,Layer.MATERIAL,side*1.05f,-1.5f+side*.20f,.25f,.88f,2.15f,1.30f,410+side,1),0x343B48));p.add(tinted(shard("ether_broken_brow_"+side,Joint.HEAD,Layer.MATERIAL,side*.7f,-2.66f,-.20f,.83f,.60f,1.01f,412+side,3),0xC8CED5));p.add(tinted(shard("ether_horn_"+side,Joint.HEAD,Layer.MATERIAL,side*1.40f,-3.98f,.35f,.42f,.68f,.44f,415+side,1),0x343946));for(int j=0;j<3;j++){float y=-6f+j*3.05f+side*.26f,x=side*(3.08f-j*.17f);p.add(tinted(shard("ether_rib_shard_"+side+"_"+j,Joint.BODY,Layer.MATERIAL,x,y,.2f+side*.28f,1.02f-j*.10f,1.46f,1.13f,420+j*4+side,1),j==1?0x444954:0x292E37));p.add(tinted(shard("ether_arm_shard_"+side+"_"+j,arm,Layer.MATERIAL,side*.23f*j,j*3.14f,.1f-side*.20f,1.1f-j*.17f,1.31f-j*.06f,1.13f-j*.13f,440+j*4+side,1),0x343B49));p.add(tinted(shard("ether_silver_fracture_"+side+"_"+j,arm,Layer.MATERIAL,side*.20f*j+.2f,.22f+j*3.14f,-.9f+j*.06f,.28f,.65f,.17f,452+j*4+side,3),0xD7DAE2));}p.add(tinted(shard("ether_finger_"+side,arm,Layer.MATERIAL,side*.6f,8.65f,-.14f,.35f,.80f,.45f,480+side,1),0x6A7381));for(int j=0;j<4;j++)p.add(tinted(shard("ether_descending_fragment_"+side+"_"+j,Joint.BODY,Layer.MATERIAL,side*(2.55f-j*.54f),3.15f+j*2.65f+side*.15f,.40f+side*.38f,.57f-j*.085f,.91f-j*.08f,.62f-j*.07f,490+j*7+side,1),j%2==0?0x404650:0x777D8A));List<Point> tear=List.of(point(side*4.3f,-5.7f,.2f),point(side*4.55f,-4.9f,-.05f),point(side*4.17f,-4.3f,.02f),point(side*4.46f,-3.45f,-.1f),point(side*4.1f,-2.7f,.16f));p.add(tinted(ribbon("ether_microtear_void_"+side,Joint.BODY,Layer.FLOW,tear,.37f,true),0x03050A));p.add(tinted(tube("ether_microtear_rim_"+side,Joint.BODY,Layer.MARK,tear,.059f,4,-1,true),0xE1E6EF));}
    p.add(tinted(shard("ether_terminal_fragment",Joint.BODY,Layer.MATERIAL,.22f,12.75f,.28f,.27f,.66f,.32f,530,1),0x787F8C));p.add(tinted(tube("ether_final_fracture",Joint.BODY,Layer.MARK,List.of(point(.3f,12.5f,.3f),point(-.18f,13.2f,.25f),point(.08f,14.8f,.2f)),.085f,4,-1,true),0xD9DDE5));
  }
  /**
   * Concatenates the faces of three shards into one untinted CORE part, so their names are dropped
   * and the heart renders as a single part. The fault tube beside it is tinted.
   */
  private static void fracturedHeart(List<Part> p){List<Face> shards=new ArrayList<>();shards.addAll(shard("central",Joint.BODY,Layer.CORE,-.18f,-3.08f,-.40f,.73f,1.56f,.72f,580,-1).faces());shards.addAll(shard("upper",Joint.BODY,Layer.CORE,.73f,-4.20f,-.11f,.38f,.68f,.47f,581,-1).faces());shards.addAll(shard("lower",Joint.BODY,Layer.CORE,.46f,-1.53f,-.20f,.36f,.65f,.43f,582,-1).faces());p.add(new Part("ether_fractured_heart",Joint.BODY,Layer.CORE,List.copyOf(shards)));p.add(tinted(tube("ether_heart_fault",Joint.BODY,Layer.MARK,List.of(point(-.80f,-4.05f,-.74f),point(-.90f,-3.54f,-.91f),point(-.80f,-2.85f,-.88f),point(-.67f,-2.25f,-.75f)),.086f,4,-1,false),0x303946));}
  /**
   * Inscriptions are centered on y j*3.14, the spacing of ether_arm_shard, so each lies over one
   * arm shard.
   */
  private static void etherDetails(List<Part> p){for(int side:new int[]{-1,1}){Joint arm=side<0?Joint.LEFT_ARM:Joint.RIGHT_ARM;for(int j=0;j<3;j++){ornament(p,tube("detail_ether_inscription_"+side+"_"+j,arm,Layer.MARK,List.of(point(side*.15-.45,j*3.14-.50,-.91),point(side*.15-.10,j*3.14-.18,-1.10),point(side*.15-.28,j*3.14+.28,-1.08),point(side*.15+.35,j*3.14+.52,-.95)),.046f,3,-1,false),0xCED9E8);
    ornament(p,shard("detail_ether_orbit_shard_"+side+"_"+j,Joint.BODY,Layer.MATERIAL,side*(3.2f-j*.38f),1.4f+j*2.7f,-.54f,.17f,.42f,.21f,590+j+side,3),0xCBD2DD);}ornament(p,tube("detail_ether_temple_fault_"+side,Joint.HEAD,Layer.MARK,List.of(point(side*1.60f,-2.7f,-.68f),point(side*1.31f,-2.19f,-1.10f),point(side*1.65f,-1.73f,-.91f)),.050f,3,-1,false),0xCFDBEA);}}
  /**
   * tinted() returns a copy with the color set and detail reset to false. ornament() adds a copy
   * with the color set and detail true. Both reuse the same face list.
   */
  private static Part tinted(Part part,int color){return new Part(part.name,part.joint,part.layer,part.faces,color,false);} private static void ornament(List<Part> p,Part part,int color){p.add(new Part(part.name,part.joint,part.layer,part.faces,color,true));}
  /**
   * Builds a diamond from five points. Tips a and b sit at ±length in y, shifted by ±lean in x.
   * Side points c and d sit at ±width, set back 0.025 in z, and the center e is raised 0.075
   * toward -z. Two quads form the front halves; the same corners in reverse order form the back.
   * Seeds 2 and 3 give different UV insets.
   */
  private static Part leaf(String name,Joint joint,Layer layer,double x,double y,double z,double width,double length,double lean,int accent){Point a=point((float)(x+lean),(float)(y-length),(float)z),b=point((float)(x-lean),(float)(y+length),(float)z),c=point((float)(x-width),(float)y,(float)(z+.025)),d=point((float)(x+width),(float)y,(float)(z+.025)),e=point((float)x,(float)y,(float)(z-.075));return new Part(name,joint,layer,List.of(face(a,c,b,e,1,1,1,1,accent,2),face(a,e,b,d,1,1,1,1,accent,3),face(e,b,c,a,1,1,1,1,accent,2),face(d,b,e,a,1,1,1,1,accent,3)));}

  /**
   * Builds a crystal spindle from four rings of eight points at heights -1, -0.42, 0.47 and 1
   * times sy, with radii 0.24, 1, 0.91 and 0.20. Sine terms of seed jitter the angle and the
   * radius (±12%), and add an x/z skew and a small y wobble. Because the jitter depends only on
   * seed, the same seed always yields the same shape.
   */
  private static Part shard(String name,Joint joint,Layer layer,float cx,float cy,float cz,float sx,float sy,float sz,int seed,int accent) {
    List<Face> faces=new ArrayList<>(); Point[][] rings=new Point[4][8]; float[] yy={-1f,-.42f,.47f,1f},radius={.24f,1f,.91f,.20f};
    for(int r=0;r<4;r++)for(int i=0;i<8;i++){double angle=Math.PI*i/4+.14*Math.sin(seed*.61+r*.31);float n=1+.12f*(float)Math.sin(seed+i*4.71+r*.65),skew=(float)Math.sin(seed*.37+r*.83)*.095f;rings[r][i]=point(cx+(Math.cos(angle)*radius[r]*n+skew)*sx,cy+(yy[r]+Math.sin(seed+i*1.4)*.045*radius[r])*sy,cz+(Math.sin(angle)*radius[r]*n+skew*.65)*sz);}
    // Builds 24 side quads between adjacent rings. Per-face seeds seed+r*7+i vary the UV inset in
    // face().
    for(int r=0;r<3;r++)for(int i=0;i<8;i++){int n=(i+1)%8;faces.add(face(rings[r][i],rings[r+1][i],rings[r+1][n],rings[r][n],1,1,1,1,accent,seed+r*7+i));}
    // Each end gets four quads fanning from a tip 3.5% beyond the end ring, each quad covering two
    // ring segments. The corner order is reversed on the last ring relative to the first, so the
    // two caps face opposite ways. That makes 32 faces in all.
    for(int cap:new int[]{0,3})for(int i=0;i<4;i++){int j=i*2,k=(j+1)%8,l=(j+2)%8;Point tip=point(cx+sx*.07*Math.sin(seed),cy+yy[cap]*sy*1.035f,cz+sz*.055*Math.cos(seed));faces.add(cap==0?face(tip,rings[cap][j],rings[cap][k],rings[cap][l],1,1,1,1,accent,seed+i):face(tip,rings[cap][l],rings[cap][k],rings[cap][j],1,1,1,1,accent,seed+i));}
    return new Part(name,joint,layer,List.copyOf(faces));
  }
  private static Part halo(String name,Joint joint,float y,float radius,float thickness,int segments,float ripple) {
    // Uses segments+1 points so the last equals the first and the ring closes. z is squashed to
    // 72% to form an ellipse, and y ripples by ±ripple once around.
    List<Point> ring=new ArrayList<>(); for(int j=0;j<=segments;j++){double t=Math.PI*2*j/segments;ring.add(point((float)(Math.cos(t)*radius),y+Math.sin(t)*ripple,(float)(Math.sin(t)*radius*.72)));} return tube(name,joint,Layer.MARK,ring,thickness,4,-1,false);
  }
  private static Part tube(String name,Joint joint,Layer layer,List<Point> source,float radius,int sides,int accent,boolean tapered) {
    // Smoothing applies only to paths under 9 points whose name starts with root_, crown_flame or
    // water_; for example, 4 points become 7. No detail_ name qualifies.
    List<Point> path=source.size()<9&&(name.startsWith("root_")||name.startsWith("crown_flame")||name.startsWith("water_"))?flowingPath(source,2):source;
    // Each ring uses its own frame. The tangent comes from a central difference, one-sided at the
    // ends. Right is tangent × +y, or tangent × +z when |tangent.y| > 0.9, so the cross product
    // never vanishes. Down is tangent × right. Tapered rings scale by 1 - j/(n-1) with a 0.025
    // floor: 1, 0.75, 0.5, 0.25, 0.025 for five points. Untapered rings scale by 0.99.
    List<Face> faces=new ArrayList<>(); Point[][] rings=new Point[path.size()][sides]; for(int j=0;j<path.size();j++){Point tangent=path.get(Math.min(path.size()-1,j+1)).sub(path.get(Math.max(0,j-1))).normal(),right=tangent.cross(Math.abs(tangent.y)>.9f?point(0,0,1):point(0,1,0)).normal(),down=tangent.cross(right).normal();float ring=tapered?Math.max(.025f,1-(float)j/(path.size()-1)):.99f;for(int i=0;i<sides;i++){double a=Math.PI*2*i/sides;rings[j][i]=path.get(j).add(right.mul((float)Math.cos(a)*radius*ring)).add(down.mul((float)Math.sin(a)*radius*ring));}}
    // A tapered tube's last segment gets alpha 0 on its far ring, so the tip fades out. Seeds are
    // the name's hashCode plus the side index.
    for(int j=0;j<path.size()-1;j++)for(int i=0;i<sides;i++){int n=(i+1)%sides;float a=tapered&&j==path.size()-2?0:1;faces.add(face(rings[j][i],rings[j][n],rings[j+1][n],rings[j+1][i],1,1,a,a,accent,name.hashCode()+i));}
    return new Part(name,joint,layer,List.copyOf(faces));
  }
  private static Part ribbon(String name,Joint joint,Layer layer,List<Point> source,float width,boolean tapered) {
    // The width axis is tangent × the horizontal direction from the y axis to the point, so the
    // strip lies across that radial direction; on the axis itself normal() falls back to -z.
    // water_ ribbons under 9 points are smoothed with 3 divisions. They also get a third edge
    // raised 0.14 of the width along tangent × right, which creases the front into two quads.
    List<Point> path=name.startsWith("water_")&&source.size()<9?flowingPath(source,3):source; boolean irregular=name.startsWith("water_"); List<Face> faces=new ArrayList<>(); Point[][] edges=new Point[path.size()][irregular?3:2]; for(int j=0;j<path.size();j++){Point center=path.get(j),tangent=path.get(Math.min(path.size()-1,j+1)).sub(path.get(Math.max(0,j-1))).normal(),right=tangent.cross(point(center.x,0,center.z).normal()).normal();float ring=tapered?Math.max(.025f,1-(float)j/(path.size()-1)):1;edges[j][0]=center.add(right.mul(width*.5f*ring));edges[j][1]=center.sub(right.mul(width*.5f*ring));if(irregular)edges[j][2]=center.add(tangent.cross(right).normal().mul(width*.14f*ring));}
    // Each segment also gets one flat back quad in reverse order, with the alphas moved to its
    // first two corners, so both sides fade at the same far end.
    for(int j=0;j<path.size()-1;j++){float a=tapered&&j==path.size()-2?0:1;if(irregular){faces.add(face(edges[j][0],edges[j][2],edges[j+1][2],edges[j+1][0],1,1,a,a,-1,0));faces.add(face(edges[j][2],edges[j][1],edges[j+1][1],edges[j+1][2],1,1,a,a,-1,0));}else faces.add(face(edges[j][0],edges[j][1],edges[j+1][1],edges[j+1][0],1,1,a,a,-1,0));faces.add(face(edges[j+1][0],edges[j+1][1],edges[j][1],edges[j][0],a,a,1,1,-1,0));}
    return new Part(name,joint,layer,List.copyOf(faces));
  }
  /** Catmull-Rom subdivision of the control points. */
  private static List<Point> flowingPath(List<Point> source,int divisions) {
    // Uses uniform Catmull-Rom with each end point repeated as its own outer neighbour. Samples
    // are taken at t = k/divisions for k below divisions, so every control point is kept. This
    // gives (n-1)*divisions+1 points; for example, 5 points with 2 divisions give 9.
    List<Point> samples=new ArrayList<>(); for(int j=0;j<source.size()-1;j++)for(int k=0;k<divisions;k++){Point p0=source.get(Math.max(0,j-1)),p1=source.get(j),p2=source.get(j+1),p3=source.get(Math.min(source.size()-1,j+2));float t=k/(float)divisions,t2=t*t,t3=t2*t;samples.add(p1.mul(2).add(p2.sub(p0).mul(t)).add(p0.mul(2).sub(p1.mul(5)).add(p2.mul(4)).sub(p3).mul(t2)).add(p0.mul(-1).add(p1.mul(3)).sub(p2.mul(3)).add(p3).mul(t3)).mul(.5f));}
    // The final control point must be appended because t never reaches 1 inside the loop.
    samples.add(source.get(source.size()-1)); return samples;
  }
  /**
   * The flat normal comes from (b-a)×(c-a) and is shared by all four corners. Shade is 0.64 plus
   * 0.36 times max(0, -0.55·n.y - 0.45·n.z): n=(0,-1,0) gives 0.838, n=(0,0,-1) gives 0.802, and
   * other facings drop toward 0.64. Accent ≥ 0 picks a quadrant (u origin accent%2×0.5, v origin
   * accent/2×0.5) with a 0.024 margin and an inset of floorMod(seed,7)×0.018. For example, accent
   * 3 with seed 10 spans 0.578 to 0.920 in both u and v.
   */
  private static Face face(Point a,Point b,Point c,Point d,float aa,float ba,float ca,float da,int accent,int seed){Point n=b.sub(a).cross(c.sub(a)).normal();float s=.64f+.36f*Math.max(0,-n.y*.55f-n.z*.45f),u0=WHITE_UV,v0=WHITE_UV,u1=WHITE_UV,v1=WHITE_UV;if(accent>=0){float inset=Math.floorMod(seed,7)*.018f;u0=accent%2*.5f+.024f+inset;v0=accent/2*.5f+.024f+inset;u1=accent%2*.5f+.474f-inset;v1=accent/2*.5f+.474f-inset;}return new Face(vertex(a,n,aa,s,u0,v0),vertex(b,n,ba,s,u0,v1),vertex(c,n,ca,s,u1,v1),vertex(d,n,da,s,u1,v0));}
  /**
   * point() narrows doubles to float, so callers can mix double and float arithmetic when building
   * coordinates.
   */
  private static Vertex vertex(Point p,Point n,float a,float s,float u,float v){return new Vertex(p.x,p.y,p.z,n.x,n.y,n.z,a,s,u,v);} private static Point point(double x,double y,double z){return new Point((float)x,(float)y,(float)z);}
}
