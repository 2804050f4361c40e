/*
 * Lays out, draws and drives a screen for a non-player character's equipment, with six equipment
 * slots above the player's bag. Each time the screen is set up, NpcEquipmentLayout sizes the panel
 * and moves every handler slot to its layout point, so drawing and arrow-key moves share those
 * points. The panel, labels and slot frames are drawn in the background pass, and tooltips are
 * drawn in the render pass. A keyboard mode is switched on by any key press and off by mouse
 * input. In that mode Enter or Space clicks the chosen slot, with Shift doing a quick move, and
 * other keys are passed to the parent with that slot set as hovered.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ui.components.RenrenixNativeButton;
import fr.renrenix.rp.client.ui.components.RenrenixNativePainter;
import fr.renrenix.rp.client.ui.layout.NpcEquipmentLayout;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.mixin.SlotAccessor;
import fr.renrenix.rp.screen.NpcEquipmentScreenHandler;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_465;

public class NpcEquipmentScreen extends class_465<NpcEquipmentScreenHandler> {
    /**
     * Names by slot index, shown as the tooltip for an empty slot whose index is below 6.
     */
    private static final String[] SLOT_NAMES = {"Tête", "Torse", "Jambes", "Pieds", "Main", "Secondaire"};
    /**
     * Art names matching SLOT_NAMES by index; an empty entry draws no engraved placeholder, so the
     * main hand gets none.
     */
    private static final String[] SLOT_ART = {"helmet", "chestplate", "leggings", "boots", "", "offhand"};
    /**
     * keyboardSlot is -1 when the close button has keyboard focus. For example, Tab from -1 goes
     * to 42, which wraps to slot 0, while Shift+Tab from -1 goes to slot 41.
     */
    private NpcEquipmentLayout layout; private RenrenixNativeButton closeButton; private int keyboardSlot=-1; private boolean keyboardNavigation;
    /**
     * The title passed in is ignored and a fixed readable title is used instead.
     */
    public NpcEquipmentScreen(NpcEquipmentScreenHandler handler, class_1661 inventory, class_2561 title){super(handler,inventory,RpText.readable("Équipement du PNJ"));}
    /**
     * The panel size is set before super so the parent centres the panel on it. The layout must
     * have a point for every handler slot. When a slot was chosen before a resize, focus is
     * cleared instead of going to the close button.
     */
    @Override protected void method_25426(){layout=NpcEquipmentLayout.at(this.field_22789,this.field_22790);this.field_2792=layout.width();this.field_2779=layout.height();super.method_25426();for(int i=0;i<this.field_2797.field_7761.size();i++){NpcEquipmentLayout.Point p=layout.slots().get(i);SlotAccessor s=(SlotAccessor)this.field_2797.field_7761.get(i);s.renrenixRp$setX(p.x());s.renrenixRp$setY(p.y());}closeButton=this.method_37063(new RenrenixNativeButton(layout.closeX(),layout.closeY(),160,"Fermer",b->this.method_25419(),false,()->keyboardNavigation));if(keyboardSlot>=0)this.method_25395(null);else this.method_48265(closeButton);}
    /**
     * The overlay is filled only when there is no client or world behind the screen. In keyboard
     * mode the tooltip sits at the slot's lower-right corner, 16 pixels in, and shows the item if
     * there is one, otherwise the slot name.
     */
    @Override public void method_25394(class_332 graphics,int mouseX,int mouseY,float delta){if(this.field_22787==null||this.field_22787.field_1687==null)graphics.method_25294(0,0,this.field_22789,this.field_22790,RenrenixUiTokens.color("overlay"));super.method_25394(graphics,mouseX,mouseY,delta);if(keyboardNavigation&&keyboardSlot>=0){class_1735 s=this.field_2797.method_7611(keyboardSlot);int x=this.field_2776+s.field_7873+16,y=this.field_2800+s.field_7872+16;if(s.method_7681())graphics.method_51446(this.field_22793,s.method_7677(),x,y);else if(s.field_7874<6)graphics.method_51438(this.field_22793,RpText.readable(SLOT_NAMES[s.field_7874]),x,y);}else{this.method_2380(graphics,mouseX,mouseY);if(this.field_2787!=null&&!this.field_2787.method_7681()&&this.field_2787.field_7874<6)graphics.method_51438(this.field_22793,RpText.readable(SLOT_NAMES[this.field_2787.field_7874]),mouseX,mouseY);}}
    @Override protected void method_2389(class_332 graphics,float delta,int mouseX,int mouseY){
        // The title is 16 high in the compact layout and 22 in the normal one.
        RenrenixNativePainter.panel(graphics,this.field_2776,this.field_2800,this.field_2792,this.field_2779,"indigo","border");RenrenixNativePainter.centered(graphics,this.field_22793,"Équipement du PNJ",this.field_2776+this.field_2792/2,this.field_2800+8,layout.compact()?16:22,"accent-strong");
        // The label is centred at x+8, the middle of a 16-pixel slot. The compact layout shortens
        // the label of index 5.
        for(int i=0;i<6;i++){NpcEquipmentLayout.Point p=layout.slots().get(i);String name=layout.compact()&&i==5?"2e main":SLOT_NAMES[i];RenrenixNativePainter.centered(graphics,this.field_22793,name,this.field_2776+p.x()+8,this.field_2800+(layout.compact()?32:65),layout.compact()?11:13,"text-secondary");}
        RenrenixNativePainter.centered(graphics,this.field_22793,"Votre sac",this.field_2776+this.field_2792/2,this.field_2800+(layout.compact()?72:135),13,"text");
        // Each frame is 20 by 20 and starts 2 pixels outside the 16-pixel slot.
        for(NpcEquipmentLayout.Point p:layout.slots())RenrenixNativePainter.panel(graphics,this.field_2776+p.x()-2,this.field_2800+p.y()-2,20,20,"field-background","border-subtle");
        // Blending lets the transparent parts of the engraved art show the frame beneath it, and
        // it is turned off again after the loop.
        RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();
        // Art is drawn only in empty slots, with the whole 256 by 256 texture scaled down to 16 by
        // 16.
        for(int i=0;i<SLOT_ART.length;i++)if(!SLOT_ART[i].isEmpty()&&!this.field_2797.method_7611(i).method_7681()){NpcEquipmentLayout.Point p=layout.slots().get(i);class_2960 id=new class_2960("renrenix_rp","textures/gui/equipment/engraved/"+SLOT_ART[i]+".png");graphics.method_25293(id,this.field_2776+p.x(),this.field_2800+p.y(),16,16,0,0,256,256,256,256);}
        // The keyboard highlight is a 22 by 22 border, 3 pixels outside the slot and 1 pixel
        // outside its frame.
        RenderSystem.disableBlend();if(keyboardNavigation&&keyboardSlot>=0){NpcEquipmentLayout.Point p=layout.slots().get(keyboardSlot);graphics.method_49601(this.field_2776+p.x()-3,this.field_2800+p.y()-3,22,22,RenrenixUiTokens.color("accent-strong"));}
    }
    /**
     * Left empty so the parent adds no text in the foreground pass, since every label is drawn in
     * the background pass.
     */
    @Override protected void method_2388(class_332 graphics,int mouseX,int mouseY){}
    /**
     * Any mouse input ends keyboard mode. A click also clears the chosen slot, so the next arrow
     * key starts at slot 0, while a move or scroll keeps it for arrow keys to continue from.
     */
    @Override public boolean method_25402(double mouseX,double mouseY,int button){keyboardNavigation=false;keyboardSlot=-1;return super.method_25402(mouseX,mouseY,button);}@Override public void method_16014(double x,double y){keyboardNavigation=false;super.method_16014(x,y);}@Override public boolean method_25401(double mouseX,double mouseY,double amount){keyboardNavigation=false;return super.method_25401(mouseX,mouseY,amount);} 
    // Tab cycles through slot positions 0..41, position 42 being the close button.
    @Override public boolean method_25404(int key,int scan,int modifiers){keyboardNavigation=true;if(key==org.lwjgl.glfw.GLFW.GLFW_KEY_TAB){int n=keyboardSlot<0?42:keyboardSlot;n=Math.floorMod(n+((modifiers&org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT)!=0?-1:1),43);keyboardSlot=n==42?-1:n;this.method_25395(keyboardSlot<0?closeButton:null);return true;}if(key==org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT||key==org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT||key==org.lwjgl.glfw.GLFW.GLFW_KEY_UP||key==org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN){if(keyboardSlot<0)keyboardSlot=0;else keyboardSlot=nearest(keyboardSlot,key);this.method_25395(null);return true;}if(keyboardSlot>=0){class_1735 s=this.field_2797.method_7611(keyboardSlot);if(key==org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER||key==org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER||key==org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE){this.method_2383(s,s.field_7874,0,(modifiers&org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT)!=0?class_1713.field_7794:class_1713.field_7790);return true;}this.field_2787=s;}return super.method_25404(key,scan,modifiers);} 
    // Picks the closest slot in the arrow's direction, weighting sideways offset four times.
    private int nearest(int current,int key){NpcEquipmentLayout.Point base=layout.slots().get(current);int best=current;long bestScore=Long.MAX_VALUE;for(int i=0;i<layout.slots().size();i++){NpcEquipmentLayout.Point p=layout.slots().get(i);int dx=p.x()-base.x(),dy=p.y()-base.y();int axis=key==org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT?-dx:key==org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT?dx:key==org.lwjgl.glfw.GLFW.GLFW_KEY_UP?-dy:dy;if(axis<=0)continue;int cross=key==org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT||key==org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT?dy:dx;long score=(long)axis*axis+4L*cross*cross;if(score<bestScore){bestScore=score;best=i;}}return best;}
}
