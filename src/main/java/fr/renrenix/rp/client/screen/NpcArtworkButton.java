/*
 * A clickable widget that runs a supplied Runnable when pressed and draws itself with
 * RenrenixDesignRenderer.drawButton, using its stored tone, its current bounds and a control state
 * taken from its widget flags.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.design.RenrenixDesignRenderer;
import fr.renrenix.rp.client.ui.design.UiRect;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

/** A functional Minecraft button drawn with the Renrenix design renderer. */
final class NpcArtworkButton extends class_4264 {
    /**
     * Never null, because a null action becomes a no-op.
     */
    private final Runnable action;
    /**
     * Falls back to SECONDARY when null is passed.
     */
    private final RenrenixDesignRenderer.ButtonTone tone;

    NpcArtworkButton(int x,int y,int width,int height,String label,Runnable action){this(x,y,width,height,label,RenrenixDesignRenderer.ButtonTone.SECONDARY,action);}

    NpcArtworkButton(int x,int y,int width,int height,String label,RenrenixDesignRenderer.ButtonTone tone,Runnable action){
        // The label passes through RpText.readable before reaching the base widget.
        super(x,y,width,height,RpText.readable(label));
        this.tone=tone==null?RenrenixDesignRenderer.ButtonTone.SECONDARY:tone;
        this.action=action==null?() -> {}:action;
    }

    @Override public void method_25306(){action.run();}

    @Override protected void method_48579(class_332 graphics,int mouseX,int mouseY,float delta){
        // Bounds are read from the widget on every draw, so position or size changes show up
        // immediately.
        UiRect bounds=new UiRect(method_46426(),method_46427(),method_25368(),method_25364());
        // Three widget flags are passed through, and the fourth and fifth state arguments are
        // always false.
        RenrenixDesignRenderer.ControlState state=RenrenixDesignRenderer.ControlState.of(field_22763,method_49606(),method_25370(),false,false);
        RenrenixDesignRenderer.drawButton(graphics,class_310.method_1551().field_1772,bounds,method_25369(),state,tone);
    }

    /**
     * Narration is delegated to the base method_37021.
     */
    @Override protected void method_47399(class_6382 narration){method_37021(narration);}
}
