/*
 * Holds the constants and pure timing math for the paladin ultimate visuals. Every curve clamps
 * its input with unit, so NaN or infinite input yields 0.
 */
package fr.renrenix.rp.magic.visual.paladin;

public final class PaladinUltimateVisualPolicy
{
    public static final String JUDGEMENT="jugement_divin", CATHEDRAL="cathedrale_sacree";
    public static final int FORMATION_TICKS=40, JUDGEMENT_TICKS=100, CATHEDRAL_TICKS=600;
    public static final int MAX_ACTIVE=16, MAX_DRAWN=4, MAX_BEAMS=48, BEAM_TICKS=12;
    public static final int MAX_FRAME_QUADS=8192;
    public static final double MAX_RADIUS=50D, VIEW_DISTANCE=128D, MAX_BEAM_LENGTH=110D;

    private PaladinUltimateVisualPolicy(){}
    public static boolean known(String id){return JUDGEMENT.equals(id) || CATHEDRAL.equals(id);}
    public static int duration(String id){return JUDGEMENT.equals(id)?JUDGEMENT_TICKS:CATHEDRAL_TICKS;}
    /**
     * Zero until tick 40, then grows linearly to 50 by tick 100; age 70 gives 50·0.5 = 25.
     */
    public static double radiusAt(double age){return MAX_RADIUS*unit((age-FORMATION_TICKS)/60D);}
    public static double formation(double age){return smooth(unit(age/FORMATION_TICKS));}
    public static double opacity(String id,double age,int duration)
    {
        if(!Double.isFinite(age) || age<0 || age>duration+12) return 0D;
        // Fades in linearly over 9 ticks, then smoothly fades out over 12 ticks after the
        // duration; age 4.5 gives 0.5.
        double reveal=Math.min(1D,age/9D), dissolve=smooth(unit((age-duration)/12D)); return reveal*(1D-dissolve);
    }
    public static boolean coordinates(double x,double y,double z)
    {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
            && Math.abs(x)<3.0E7 && Math.abs(z)<3.0E7 && Math.abs(y)<20_000;
    }
    public static boolean distance(double squared){return Double.isFinite(squared) && squared>=0 && squared<=VIEW_DISTANCE*VIEW_DISTANCE;}
    public static double unit(double value){return Double.isFinite(value)?Math.max(0D,Math.min(1D,value)):0D;}
    /**
     * Smoothstep curve 3t²−2t³, where t is the input clamped to [0, 1]; an input of 0.5 gives 0.5.
     */
    public static double smooth(double value){double t=unit(value);return t*t*(3D-2D*t);}
}
