/*
 * Defines the network message for the two paladin ultimate visuals: start, beam and stop events,
 * keyed by cast id. The constructor validates every instance, including those built by read, so a
 * malformed packet throws instead of producing a record. On the wire, the spell id shrinks to one
 * kind byte, and only the fields the event needs are written.
 */
package fr.renrenix.rp.magic.visual.paladin;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public record PaladinUltimatePayload(int event,UUID castId,String spellId,class_243 center,class_243 look,
    int durationTicks,int elapsedTicks,class_243 beamTarget)
{
    public static final class_2960 CHANNEL=new class_2960("renrenix_rp","paladin_ultimate_visual_v1");
    public static final int START=0,BEAM=1,STOP=2;
    /**
     * STOP needs only a valid cast id. START and BEAM also need a known spell and valid center and
     * look points.
     */
    public PaladinUltimatePayload
    {
        if(event<START || event>STOP || castId==null) throw new IllegalArgumentException("Unknown sacred visual event");
        if(event!=STOP && (!PaladinUltimateVisualPolicy.known(spellId) || !valid(center) || !valid(look)))
            throw new IllegalArgumentException("Malformed sacred visual origin");
        // A START must carry exactly the policy duration for its spell, an elapsed time within [0,
        // duration], and a horizontal look vector close to unit length (squared length 0.9 to 1.1,
        // y within 1e-6).
        if(event==START && (durationTicks!=PaladinUltimateVisualPolicy.duration(spellId)
            || elapsedTicks<0 || elapsedTicks>durationTicks
            || look.method_1027()<0.9 || look.method_1027()>1.1 || Math.abs(look.field_1351)>1.0E-6))
            throw new IllegalArgumentException("Malformed sacred visual clock or direction");
        // Squared distance is compared with 110², which is 12100, so a beam ends at most 110
        // blocks from the center.
        if(event==BEAM && (!valid(beamTarget) || center.method_1025(beamTarget)>110D*110D))
            throw new IllegalArgumentException("Unbounded sacred ray");
    }

    public void write(class_2540 out)
    {
        out.writeByte(event);
        out.method_10797(castId);
        if(event==STOP) return;
        // Spell id is sent as a single kind byte: 0 judgement, 1 cathedral
        out.writeByte(PaladinUltimateVisualPolicy.JUDGEMENT.equals(spellId)?0:1);
        point(out,center);
        if(event==START)
        {
            point(out,look);
            out.method_10804(durationTicks);
            out.method_10804(elapsedTicks);
        }
        else point(out,beamTarget);
    }

    public static PaladinUltimatePayload read(class_2540 in)
    {
        int event=in.readUnsignedByte();UUID cast=in.method_10790();
        // STOP carries nothing after the cast id, so the remaining fields are filled with an empty
        // id and zero vectors, which the constructor does not check for STOP.
        if(event==STOP) return new PaladinUltimatePayload(event,cast,"",class_243.field_1353,class_243.field_1353,0,0,class_243.field_1353);
        // Kinds above 1 are refused. Event bytes above 2 get past the STOP check and reach the
        // final throw.
        int kind=in.readUnsignedByte();if(kind>1) throw new IllegalArgumentException("Unknown sacred manifestation");
        String id=kind==0?PaladinUltimateVisualPolicy.JUDGEMENT:PaladinUltimateVisualPolicy.CATHEDRAL;
        class_243 center=point(in);
        if(event==START) return new PaladinUltimatePayload(event,cast,id,center,point(in),in.method_10816(),in.method_10816(),class_243.field_1353);
        // A BEAM packet has no look, so (0,0,1) is supplied to pass the constructor's look check.
        if(event==BEAM) return new PaladinUltimatePayload(event,cast,id,center,new class_243(0,0,1),0,0,point(in));
        throw new IllegalArgumentException("Unknown sacred visual event");
    }

    private static void point(class_2540 out,class_243 value){out.writeDouble(value.field_1352).writeDouble(value.field_1351).writeDouble(value.field_1350);}
    private static class_243 point(class_2540 in){return new class_243(in.readDouble(),in.readDouble(),in.readDouble());}
    private static boolean valid(class_243 value){return value!=null && PaladinUltimateVisualPolicy.coordinates(value.field_1352,value.field_1351,value.field_1350);}
}
