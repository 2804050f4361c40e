/*
 * Draws an Ether rift around a living target out of coloured dust particles, sent only to players
 * near it. rift finds a center on the target and collects the audience. It then traces one to
 * three wavy seams of seven points, each point pairing a dark dust with a silver one. On onset
 * every seam is drawn, followed by a burst. On later ticks a single seam is drawn per call,
 * rotating every 4 ticks, with a small extra puff every 8 ticks.
 */
package fr.renrenix.rp.jobs.shaman;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.joml.Vector3f;

final class ShamanEtherEffects {
    private static final class_2390 SILVER=new class_2390(new Vector3f(0.83F,0.87F,0.95F),1.05F);
    private static final class_2390 VOID=new class_2390(new Vector3f(0.025F,0.028F,0.042F),1.45F);
    private ShamanEtherEffects(){}
    static void rift(class_3218 world,class_1309 target,ShamanSpiritAbility ability,int tick,boolean onset){
        // The center sits at 55% of the target's height, but never more than 1.5 blocks above its
        // feet.
        class_243 center=target.method_19538().method_1031(0.0,Math.min(1.5,target.method_17682()*0.55),0.0);
        // Only players within 30 blocks of the target receive the particles.
        List<class_3222> audience=world.method_18766(player->player.method_5707(center)<=900.0);
        if(audience.isEmpty()) return;
        // The vertical stretch of the seams ramps from 0 to 1 over 22 ticks for Sentence and over
        // 10 ticks otherwise. Example: Rend at tick 5 gives 0.5, so the seam spans 1.7 × 0.5 =
        // 0.85 blocks.
        double progress=Math.min(1.0,tick/(ability==ShamanSpiritAbility.ETHER_SENTENCE?22.0:10.0));
        int seams=ability==ShamanSpiritAbility.ETHER_SENTENCE?3:ability==ShamanSpiritAbility.ETHER_BINDINGS?2:1;
        for(int seam=0;seam<seams;seam++){
            // After onset, only the seam with index (tick/4) mod seams is drawn. Example: with 3
            // seams at tick 9, 9/4 = 2, so seam 2 is drawn.
            if(!onset&&seam!=(tick/4)%seams) continue;
            // The angle is offset by the entity id, so different targets get differently oriented
            // seams. The seams themselves are spread evenly around the circle.
            double angle=target.method_5628()*0.67+seam*Math.PI*2.0/seams;
            class_243 tangent=new class_243(Math.cos(angle),0.0,Math.sin(angle));
            class_243 anchor=center.method_1019(tangent.method_1021(seams==1?0.2:0.72));
            for(int point=0;point<7;point++){
                double t=point/6.0;
                // Two sine waves bend each seam sideways. The first moves with the tick, so the
                // seam ripples over time.
                double curve=Math.sin(t*11.0+tick*0.16+seam)*0.07+Math.sin(t*23.0+seam)*0.025;
                class_243 p=anchor.method_1019(tangent.method_1021(curve)).method_1031(0.0,(t-0.5)*1.7*progress,0.0);
                emit(world,audience,VOID,p,1,0.018);
                emit(world,audience,SILVER,p.method_1019(tangent.method_1021(0.06*Math.sin(t*Math.PI)*progress)),1,0.022);
            }
        }
        if(onset){
            emit(world,audience,class_2398.field_23190,center,ability==ShamanSpiritAbility.ETHER_SENTENCE?16:8,0.45);
            emit(world,audience,SILVER,center,10,0.4);
        }else if(tick%8==0){emit(world,audience,class_2398.field_11207,center,2,0.45);}
    }
    private static void emit(class_3218 world,List<class_3222> audience,class_2394 effect,class_243 point,int count,double spread){
        // Sends a separate particle packet to each audience member, with the same spread on all
        // three axes.
        for(class_3222 player:audience) world.method_14166(player,effect,true,point.field_1352,point.field_1351,point.field_1350,count,spread,spread,spread,0.01);
    }
}
