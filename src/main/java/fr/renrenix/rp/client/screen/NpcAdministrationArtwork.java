package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.design.RenrenixDesignRenderer;
import fr.renrenix.rp.client.ui.design.UiRect;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Direct-draw helpers for the administration form. */
final class NpcAdministrationArtwork {
    static final int PAPER_TEXT=0xFFF2EDF4;
    static final int PAPER_MUTED=0xFFBDB3C2;
    static final int PAPER_HEADING=0xFFF0CF82;

    private NpcAdministrationArtwork() {}

    /** Draws a document surface. */
    static void paperPanel(class_332 graphics,int x,int y,int width,int height){
        // Panels narrower or shorter than 6 are not drawn.
        if(width<6||height<6) return;
        RenrenixDesignRenderer.drawPanel(graphics,new UiRect(x,y,width,height),false);
    }

    /** Highlighted panel separating a group of controls. */
    static void group(class_332 graphics,int x,int y,int width,int height){
        if(width<2||height<2) return;
        RenrenixDesignRenderer.drawPanel(graphics,new UiRect(x,y,width,height),true);
    }

    /** List row with a filled body when selected or hovered, a side marker when selected and an underline when hovered. */
    static void listRow(class_332 graphics,int x,int y,int width,int height,boolean selected,boolean hovered){
        if(width<2||height<2) return;
        RenrenixDesignRenderer.drawPanel(graphics,new UiRect(x,y,width,height),selected||hovered);
        // The body fill is inset 3 on every side, so it needs more than 6 in each dimension.
        // Selected rows get the darker fill.
        if((selected||hovered) && width>6 && height>6) graphics.method_25294(x+3,y+3,x+width-3,y+height-3,selected?0xFF5B2F73:0xFF4A285F);
        // The selected marker is 2 wide at the left edge, inset 4 from top and bottom. A hovered
        // row instead gets a 1-high line near the top, inset 8 at each side.
        if(selected) graphics.method_25294(x,y+4,x+2,y+height-4,0xFFF0CF82);
        else if(hovered) graphics.method_25294(x+8,y+2,x+width-8,y+3,0xFFB27BCF);
    }

    /** Outline, side marker and underline for the selected tab. */
    static void selectedTab(class_332 graphics,NpcScreenLayout.Rect tab){
        // A null tab or one under 6 is skipped. The outline extends 2 beyond the tab on every
        // side.
        if(tab==null||tab.width()<6||tab.height()<6) return;
        graphics.method_49601(tab.x()-2,tab.y()-2,tab.width()+4,tab.height()+4,0xFFD9AE5F);
        graphics.method_25294(tab.x()-2,tab.y()+4,tab.x(),tab.bottom()-4,0xFFF0CF82);
        // The underline is 1 high, 1 below the tab's bottom, inset 8 at each side.
        graphics.method_25294(tab.x()+8,tab.bottom()+1,tab.right()-8,tab.bottom()+2,0xFFB27BCF);
    }

    /** Frame drawn behind a form field. */
    static void fieldFrame(class_332 graphics,int x,int y,int width,int height){
        if(width<2||height<2) return; RenrenixDesignRenderer.drawPanel(graphics,new UiRect(x,y,width,height),true);
    }

    /** Uses the shared highlighted action treatment for section controls. */
    static void button(class_332 graphics,class_327 font,int x,int y,int width,int height,String label,boolean hovered,boolean selected,RenrenixDesignRenderer.ButtonTone tone){
        button(graphics,font,x,y,width,height,label,true,hovered,selected,tone);
    }

    /** Same treatment with explicit unavailability. */
    static void button(class_332 graphics,class_327 font,int x,int y,int width,int height,String label,boolean enabled,boolean hovered,boolean selected,RenrenixDesignRenderer.ButtonTone tone){
        // Negative sizes are clamped to 0, and a null label draws as empty text.
        RenrenixDesignRenderer.drawButton(graphics,font,new UiRect(x,y,Math.max(0,width),Math.max(0,height)),class_2561.method_43470(label==null?"":label),RenrenixDesignRenderer.ControlState.of(enabled,hovered,false,false,selected),tone);
    }
}
