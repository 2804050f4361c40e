/*
 * Adds channel tabs, channel-aware sending and typing presence to the chat screen. On init the
 * input field gets a readable text renderer. Each tick reports typing state to
 * SocialPresenceClientNetworking, and closing the screen clears it. render draws one tab per
 * allowed channel in CHANNEL_ORDER, while mouseClicked and keyPressed pick a channel from that
 * same order through ChatChannelState.select and refresh the chat HUD when the selection changes.
 * The redirect in sendMessage hands ordinary input to ChatChannelClientNetworking.submit with the
 * active channel, in place of the direct chat send.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ChatChannelClientNetworking;
import fr.renrenix.rp.client.ChatChannelState;
import fr.renrenix.rp.client.ChatHudChannelBridge;
import fr.renrenix.rp.client.ChatOverlayLayout;
import fr.renrenix.rp.client.SocialPresenceClientNetworking;
import fr.renrenix.rp.client.font.RenrenixReadableTextRenderer;
import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.font.TextFieldFontBridge;
import fr.renrenix.rp.client.screen.ClientUiSounds;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.network.ChatChannel;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_634;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_408.class)
public abstract class ChatScreenMixin extends class_437 {
    /**
     * Colour ints passed to ShapeRenderer. The selected, hovered and idle states each pick one
     * border, one top gradient stop and one bottom gradient stop.
     */
    private static final int TAB_SELECTED_BORDER = -862063;
    private static final int TAB_HOVERED_BORDER = -2509730;
    private static final int TAB_IDLE_BORDER = -1596345250;
    private static final int TAB_INNER_BORDER = -1338035882;
    private static final int TAB_SELECTED_TOP = -259766603;
    private static final int TAB_SELECTED_BOTTOM = -262460027;
    private static final int TAB_HOVERED_TOP = -265608126;
    private static final int TAB_HOVERED_BOTTOM = -266923213;
    private static final int TAB_IDLE_TOP = -267644378;
    private static final int TAB_IDLE_BOTTOM = -267973861;
    private static final int TAB_SHADOW = -1979513845;
    private static final int TAB_SELECTED_AURA = 675826256;
    private static final int UNREAD_DOT_COLOR = -1228219;
    private static final int UNREAD_DOT_RING = -15396062;
    /**
     * Fixes both the drawing order and the Alt-key mapping. Disallowed channels are skipped when
     * drawing but keep their index, so if HRP is not allowed, STAFF is drawn as the second tab yet
     * Alt+3 still selects it.
     */
    private static final ChatChannel[] CHANNEL_ORDER = {
            ChatChannel.RP,
            ChatChannel.HRP,
            ChatChannel.STAFF
    };

    @Shadow protected class_342 field_2382;

    protected ChatScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void renrenixRp$useUniformChatInputFont(CallbackInfo ci) {
        // init runs at TAIL, so a fresh renderer is installed on each init; a null field is left
        // alone.
        if (field_2382 != null) {
            ((TextFieldFontBridge) field_2382).renrenixRp$setTextRenderer(
                    new RenrenixReadableTextRenderer(field_22793, 0xE0E0E0, 0xA0A0A0)
            );
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void renrenixRp$publishTypingKeepalive(CallbackInfo ci) {
        // Sent on every tick, so the value acts as a repeated keepalive. It is true only when the
        // field exists, method_25370 is true and its text is not blank, so whitespace-only input
        // counts as not typing.
        SocialPresenceClientNetworking.updateTyping(
                field_2382 != null
                        && field_2382.method_25370()
                        && !field_2382.method_1882().isBlank()
        );
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void renrenixRp$stopTypingIndicator(CallbackInfo ci) {
        // Runs at HEAD of removed because tick stops once the screen is gone, so nothing else
        // would send the final false.
        SocialPresenceClientNetworking.updateTyping(false);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void renrenixRp$renderChannelTabs(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        int x = 5;
        int y = tabY();
        for (ChatChannel channel : CHANNEL_ORDER) {
            // A skipped channel does not advance x, so allowed tabs pack to the left with no gap.
            if (!ChatChannelState.isAllowed(channel)) {
                continue;
            }
            boolean selected = channel == ChatChannelState.active();
            boolean hovered = inside(mouseX, mouseY, x, y);
            // Selection wins over hover, so the active tab keeps its look under the mouse.
            int border = selected ? TAB_SELECTED_BORDER : hovered ? TAB_HOVERED_BORDER : TAB_IDLE_BORDER;
            int top = selected ? TAB_SELECTED_TOP : hovered ? TAB_HOVERED_TOP : TAB_IDLE_TOP;
            int bottom = selected ? TAB_SELECTED_BOTTOM : hovered ? TAB_HOVERED_BOTTOM : TAB_IDLE_BOTTOM;
            if (selected) {
                // Drawn first and 1 pixel larger on every side (50x20 against 48x18), so only a
                // rim of it shows around the tab.
                ShapeRenderer.roundedRect(context, x - 1, y - 1, 50, 20, 10, TAB_SELECTED_AURA);
            }
            // Layers are drawn back to front: a shadow offset by (1,2), then the border, the inner
            // border inset by 1 and the gradient inset by 2. Each inset shrinks the width and
            // height by 2 and the radius by 1.
            ShapeRenderer.roundedRect(context, x + 1, y + 2, 48, 18, 9, TAB_SHADOW);
            ShapeRenderer.roundedRect(context, x, y, 48, 18, 9, border);
            ShapeRenderer.roundedRect(context, x + 1, y + 1, 46, 16, 8, TAB_INNER_BORDER);
            ShapeRenderer.roundedVerticalGradient(context, x + 2, y + 2, 44, 14, 7, top, bottom);
            RenrenixTextRenderer.drawCenteredInBox(
                    context,
                    field_22793,
                    channel.label(),
                    x + 4,
                    y,
                    40,
                    18,
                    selected ? 0xFFFFFFFF : 0xFFF1F1F1,
                    false,
                    RenrenixTextRenderer.Size.BODY
            );
            // The unread dot appears only on unselected tabs. It is a 6x6 dot at x+42, y-2,
            // overlapping the tab's top-right corner.
            if (!selected && ChatChannelState.isUnread(channel)) {
                ShapeRenderer.roundedBorder(context, x + 48 - 6, y - 2, 6, 6, 3, 1, UNREAD_DOT_RING, UNREAD_DOT_COLOR);
            }
            // 48 pixels of tab plus a 5-pixel gap. The click loop uses the same 5 start and 53
            // step so hit areas match the drawn tabs.
            x += 53;
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$selectChannel(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Non-primary buttons return without a value, so vanilla handles them.
        if (button != 0) {
            return;
        }
        int x = 5;
        int y = tabY();
        for (ChatChannel channel : CHANNEL_ORDER) {
            if (!ChatChannelState.isAllowed(channel)) {
                continue;
            }
            // Repeats the render walk, so the k-th allowed channel is hit at x = 5 + 53*k.
            if (inside(mouseX, mouseY, x, y)) {
                // The HUD is refreshed only when select reports a change, but the sound and
                // consumption happen even when the active tab is clicked again.
                boolean changed = ChatChannelState.select(channel);
                if (changed && this.field_22787 != null && this.field_22787.field_1705 != null) {
                    ((ChatHudChannelBridge) this.field_22787.field_1705.method_1743()).renrenixRp$refreshChannels();
                }
                ClientUiSounds.click();
                // Setting a return value cancels vanilla handling, so the click does not also
                // reach the rest of the screen.
                cir.setReturnValue(true);
                return;
            }
            x += 53;
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$channelKeyboard(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Alt + 1..3 selects a channel tab.
        if ((modifiers & GLFW.GLFW_MOD_ALT) == 0) {
            return;
        }
        // GLFW key codes for 1, 2 and 3 are consecutive, so key 1 gives 0. Key 4 gives 3, which
        // fails the length check, and keys below 1 go negative.
        int index = key - GLFW.GLFW_KEY_1;
        if (index < 0 || index >= CHANNEL_ORDER.length) {
            return;
        }
        ChatChannel channel = CHANNEL_ORDER[index];
        // An Alt combination for a disallowed channel is not consumed, so vanilla still sees it.
        if (!ChatChannelState.isAllowed(channel)) {
            return;
        }
        // Unlike the mouse path, the sound plays only when the selection changed and the HUD could
        // be refreshed.
        if (ChatChannelState.select(channel) && this.field_22787 != null && this.field_22787.field_1705 != null) {
            ((ChatHudChannelBridge) this.field_22787.field_1705.method_1743()).renrenixRp$refreshChannels();
            ClientUiSounds.click();
        }
        // The key is consumed even when the channel was already active.
        cir.setReturnValue(true);
    }

    @Redirect(
            method = "sendMessage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/network/ClientPlayNetworkHandler;sendChatMessage(Ljava/lang/String;)V")
    )
    private void renrenixRp$routeOrdinaryInput(class_634 handler, String message) {
        // The channel is read at send time, so a tab switched just before sending takes effect.
        ChatChannelClientNetworking.submit(handler, ChatChannelState.active(), message);
    }

    private int tabY() {
        // Shared by render and mouseClicked so both compute the same row y from field_22790.
        return ChatOverlayLayout.tabY(this.field_22790);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y) {
        // A half-open box: the tab at x=5 covers x 5 to 52. Pixels 53 to 57 fall in the gap before
        // the next tab at 58 and hit nothing.
        return mouseX >= x && mouseX < x + 48 && mouseY >= y && mouseY < y + 18;
    }
}
