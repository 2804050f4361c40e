/*
 * This accessor interface exposes the handled screen's x and y for reading and writing, its
 * handler for reading only, and backgroundWidth and backgroundHeight for writing only. Callers
 * cast a screen instance to this interface to use them.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1703;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface HandledScreenAccessor {

    @Accessor("x")
    int renrenixRp$getX();

    @Accessor("x")
    void renrenixRp$setX(int x);

    @Accessor("y")
    int renrenixRp$getY();

    @Accessor("y")
    void renrenixRp$setY(int y);

    @Accessor("handler")
    class_1703 renrenixRp$getHandler();

    @Accessor("backgroundWidth")
    void renrenixRp$setBackgroundWidth(int width);

    @Accessor("backgroundHeight")
    void renrenixRp$setBackgroundHeight(int height);
}
