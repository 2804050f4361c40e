/*
 * Raises two vertical constants used by the command suggestor when its owner screen, field_21598,
 * is a class_408. Other screens keep the original values.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4717;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_4717.class)
public abstract class ChatInputSuggestorMixin {
    @Shadow
    @Final
    private class_437 field_21598;

    /**
     * In the chat screen, moves the suggestion window and command messages up to leave room
     * for the channel tabs.
     */
    @ModifyConstant(method = "show", constant = @Constant(intValue = 12))
    private int renrenixRp$reserveChannelTabsBelowSuggestionWindow(int original) {
        // The 12 becomes 36, which lifts the suggestion window by an extra 24.
        return field_21598 instanceof class_408 ? 36 : original;
    }

    @ModifyConstant(method = "renderMessages", constant = @Constant(intValue = 13))
    private int renrenixRp$reserveChannelTabsBelowCommandMessages(int original) {
        // The 13 becomes 37, the same extra 24, so the command messages move together with the
        // suggestion window.
        return field_21598 instanceof class_408 ? 37 : original;
    }
}
