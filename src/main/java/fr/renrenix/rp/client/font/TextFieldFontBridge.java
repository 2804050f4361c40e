package fr.renrenix.rp.client.font;

import net.minecraft.class_327;

/** Injects Renrenix's readability-capable text renderer into a vanilla text field. */
public interface TextFieldFontBridge {
    /** Replaces the text renderer used by this widget. */
    void renrenixRp$setTextRenderer(class_327 textRenderer);
}
