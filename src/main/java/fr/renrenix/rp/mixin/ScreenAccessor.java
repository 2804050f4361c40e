package fr.renrenix.rp.mixin;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Expose le moteur de texte et les listes d'éléments d'un écran.
 */
@Mixin(class_437.class)
public interface ScreenAccessor {

    /**
     * Accessors use the mapped field names; the renrenixRp$ prefix keeps them from clashing with
     * other mods' members added to the same class.
     */
    @Accessor("textRenderer")
    class_327 renrenixRp$getTextRenderer();

    @Accessor("textRenderer")
    void renrenixRp$setTextRenderer(class_327 textRenderer);

    @Accessor("drawables")
    List<class_4068> renrenixRp$getDrawables();

    @Accessor("children")
    List<class_364> renrenixRp$getChildren();

    @Accessor("selectables")
    List<class_6379> renrenixRp$getSelectables();
}
