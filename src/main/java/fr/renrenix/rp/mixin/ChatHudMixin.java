/*
 * Adjusts the chat HUD in four ways. It hides two indicator stripes while rendering. It shifts the
 * chat up while RenrenixHudRenderer replaces the vanilla HUD. It drops messages that
 * ChatFilterState hides. It keeps messages tagged for another channel in the history without
 * showing them. A flag links the head and return hooks of render, so the matrix pushed at the head
 * is popped only when it was actually pushed.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.RenrenixHudRenderer;
import fr.renrenix.rp.client.ChannelTaggedText;
import fr.renrenix.rp.client.ChatChannelState;
import fr.renrenix.rp.client.ChatFilterState;
import fr.renrenix.rp.client.ChatHudChannelBridge;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatHudMixin implements ChatHudChannelBridge {
    /**
     * Shadowed message history, kept newest first as the insert at index 0 below shows.
     */
    @Shadow
    @Final
    private List<class_303> field_2061;

    /**
     * True only between a push at the head of render and the matching pop at its return.
     */
    @Unique
    private boolean renrenixRp$translatedForVitals;

    /** Hides the system and not-secure indicator stripes; other chat indicators remain visible. */
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/hud/ChatHudLine$Visible;indicator()Lnet/minecraft/client/gui/hud/MessageIndicator;"))
    private class_7591 renrenixRp$hideServerMessageStripe(class_303.class_7590 line) {
        class_7591 indicator = line.comp_897();
        // Returning null for the indicators equal to method_44751 or method_47391 makes render
        // draw no stripe for those lines, while any other indicator is drawn as usual.
        return class_7591.method_44751().equals(indicator) || class_7591.method_47391().equals(indicator)
                ? null
                : indicator;
    }

    @Shadow
    protected abstract void method_44813();

    @Override
    public void renrenixRp$refreshChannels() {
        // Exposes, through ChatHudChannelBridge, a call to the shadowed method_44813 followed by
        // method_1820 on this instance.
        method_44813();
        ((class_338) (Object) this).method_1820();
    }

    /** Moves the chat up by the custom HUD's offset while that HUD replaces the vanilla one. */
    @Inject(method = "render", at = @At("HEAD"))
    private void renrenixRp$keepChatAboveCustomHud(class_332 context, int currentTick, int mouseX, int mouseY, CallbackInfo ci) {
        // Reset at every render, so a flag left over from a render that did not return cannot
        // cause an unmatched pop.
        renrenixRp$translatedForVitals = false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || !RenrenixHudRenderer.shouldReplaceVanillaHud(client.field_1724)) {
            return;
        }
        // Pushing before the translation lets the pop at return restore exactly the previous
        // matrix.
        context.method_51448().method_22903();
        // A negative Y translation moves the whole chat up by the offset.
        context.method_51448().method_46416(0.0f, -RenrenixHudRenderer.chatVerticalOffset(), 0.0f);
        renrenixRp$translatedForVitals = true;
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void renrenixRp$restoreChatMatrix(class_332 context, int currentTick, int mouseX, int mouseY, CallbackInfo ci) {
        if (!renrenixRp$translatedForVitals) {
            return;
        }
        context.method_51448().method_22909();
        renrenixRp$translatedForVitals = false;
    }

    /**
     * All three addMessage overloads apply the same filter, so a hidden message is dropped through
     * any of them.
     */
    @Inject(method = "addMessage(Lnet/minecraft/text/Text;)V", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$filterSimpleMessage(class_2561 message, CallbackInfo ci) {
        if (ChatFilterState.shouldHide(message)) {
            ci.cancel();
        }
    }

    @Inject(method = "addMessage(Lnet/minecraft/text/Text;Lnet/minecraft/network/message/MessageSignatureData;Lnet/minecraft/client/gui/hud/MessageIndicator;)V", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$filterSignedMessage(class_2561 message, class_7469 signature, class_7591 indicator, CallbackInfo ci) {
        if (ChatFilterState.shouldHide(message)) {
            ci.cancel();
        }
    }

    @Inject(method = "addMessage(Lnet/minecraft/text/Text;Lnet/minecraft/network/message/MessageSignatureData;ILnet/minecraft/client/gui/hud/MessageIndicator;Z)V", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$filterInternalMessage(class_2561 message, class_7469 signature, int ticks, class_7591 indicator, boolean refresh, CallbackInfo ci) {
        if (ChatFilterState.shouldHide(message)) {
            ci.cancel();
            return;
        }

        // Messages tagged for another channel are kept in the history but not displayed;
        // refreshes do not store them a second time.
        if (message instanceof ChannelTaggedText tagged && tagged.channel() != ChatChannelState.active()) {
            if (!refresh) {
                // The hidden message is inserted at the front, like a newest entry.
                field_2061.add(0, new class_303(ticks, message, signature, indicator));
                // Caps the history at 100 entries by dropping the oldest from the end; for
                // example, 101 entries lose the last one.
                while (field_2061.size() > 100) {
                    field_2061.remove(field_2061.size() - 1);
                }
            }
            // Cancelling prevents vanilla from creating a visible line for this message.
            ci.cancel();
            return;
        }
    }
}
