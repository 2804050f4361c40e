/*
 * Replaces the drawing and layout of the class_490 screen with RenrenixInventoryView whenever
 * LimitedInventoryClient.usesLimitedInventory() is true; otherwise every hook returns early, and
 * vanilla runs except for the mouse remapping and the quiver click. init enlarges the background
 * before vanilla lays the screen out, then sets up the view. drawBackground hands drawing to the
 * view, and render ticks the view and adds its tooltip. HandledUiScale.begin in drawBackground and
 * HandledUiScale.end at the tail of render bracket each frame, and the transformed flag carries
 * begin's result between them.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ArcherQuiverClient;
import fr.renrenix.rp.client.LimitedInventoryClient;
import fr.renrenix.rp.client.ui.RenrenixInventoryLayout;
import fr.renrenix.rp.client.ui.RenrenixInventoryView;
import fr.renrenix.rp.client.ui.HandledUiScale;
import fr.renrenix.rp.client.ui.InventoryCompanionHost;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_507;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_490.class)
public abstract class InventoryScreenMixin implements InventoryCompanionHost {
    /**
     * Created lazily on first access, so every hook and every InventoryCompanionHost caller shares
     * one view per screen instance.
     */
    @Unique
    private RenrenixInventoryView renrenixRp$view;
    /**
     * Holds the result of HandledUiScale.begin for the current frame. The render tail hook passes
     * it to end and then resets it to false.
     */
    @Unique
    private boolean renrenixRp$transformed;
    /**
     * The player's field_6012 value at which the view last ticked. Render compares against it, so
     * the view ticks only when that counter changes, not on every frame.
     */
    @Unique
    private int renrenixRp$lastTick = -1;

    /**
     * Also satisfies InventoryCompanionHost, which is how InventoryScreenResizeFocusMixin reaches
     * the view without knowing this class.
     */
    @Override
    public RenrenixInventoryView renrenixRp$inventoryView() {
        if (this.renrenixRp$view == null) {
            this.renrenixRp$view = new RenrenixInventoryView((class_490) (Object) this);
        }
        return this.renrenixRp$view;
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void renrenixRp$size(CallbackInfo ci) {
        if (!LimitedInventoryClient.usesLimitedInventory()) {
            return;
        }
        HandledScreenAccessor accessor = (HandledScreenAccessor) this;
        accessor.renrenixRp$setBackgroundWidth(310);
        accessor.renrenixRp$setBackgroundHeight(180);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void renrenixRp$layout(CallbackInfo ci) {
        if (!LimitedInventoryClient.usesLimitedInventory()) {
            return;
        }
        // When method_2605 reports true, method_2591 is called on the recipe book. Only after that
        // does the view's init run, so the view is set up last, after vanilla init and the recipe
        // book call.
        class_507 book = ((InventoryScreenAccessor) this).renrenixRp$getRecipeBook();
        if (book.method_2605()) {
            book.method_2591();
        }
        this.renrenixRp$inventoryView().init();
    }

    @Inject(method = "drawBackground", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$background(class_332 context, float delta, int mouseX, int mouseY, CallbackInfo ci) {
        if (!LimitedInventoryClient.usesLimitedInventory()) {
            return;
        }
        // begin's result has to be stored because the matching end call comes later, at the tail
        // of render. Cancelling here skips the vanilla background entirely.
        this.renrenixRp$transformed = HandledUiScale.begin(context, this);
        this.renrenixRp$inventoryView().draw(context, mouseX, mouseY);
        ci.cancel();
    }

    @Inject(method = "drawForeground", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$labels(class_332 context, int mouseX, int mouseY, CallbackInfo ci) {
        // Vanilla foreground drawing is cancelled in limited mode, and this hook draws nothing in
        // its place.
        if (LimitedInventoryClient.usesLimitedInventory()) {
            ci.cancel();
        }
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void renrenixRp$refresh(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!LimitedInventoryClient.usesLimitedInventory()) {
            return;
        }
        class_746 player = class_310.method_1551().field_1724;
        // Comparing against the player's field_6012 keeps view.tick() to once per change of that
        // counter, however many frames render draws. A null player skips the tick.
        if (player != null && player.field_6012 != this.renrenixRp$lastTick) {
            this.renrenixRp$lastTick = player.field_6012;
            this.renrenixRp$inventoryView().tick();
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void renrenixRp$tooltip(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!LimitedInventoryClient.usesLimitedInventory()) {
            return;
        }
        this.renrenixRp$inventoryView().tooltip(context, mouseX, mouseY);
        // Ends the transform opened in drawBackground using the stored flag, then clears the flag
        // so a frame where drawBackground did not run cannot end a stale transform.
        HandledUiScale.end(context, this.renrenixRp$transformed);
        this.renrenixRp$transformed = false;
    }

    /**
     * In the open quiver drawer, a click on a quiver slot (ids 56 to 65) with nothing held chooses
     * its ammunition instead of taking it. A Shift-click, or a click holding a stack, goes on.
     */
    @Inject(method = "onMouseClick", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$chooseAmmunition(class_1735 slot, int slotId, int button, class_1713 actionType,
                                             CallbackInfo ci) {
        // Example: slot id 60, action type field_7790, the quiver drawer open and an empty handler
        // cursor stack call ArcherQuiverClient.selectSlot(60), and the vanilla click never runs.
        // Id 66, any other action type, another drawer, or a held stack falls through to vanilla.
        if (slot != null && slot.field_7874 >= 56 && slot.field_7874 < 66 && actionType == class_1713.field_7790
                && this.renrenixRp$inventoryView().drawer() == RenrenixInventoryLayout.Drawer.QUIVER
                && ((HandledScreenAccessor) this).renrenixRp$getHandler().method_34255().method_7960()) {
            ArcherQuiverClient.selectSlot(slot.field_7874);
            ci.cancel();
        }
    }

    /**
     * Both mouse arguments of render are rewritten at HEAD, and ordinals 0 and 1 pick the first
     * and second int parameters. These hooks do not check usesLimitedInventory, so
     * HandledUiScale.mouseX and mouseY alone decide whether the values change.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int renrenixRp$mouseX(int x) {
        return HandledUiScale.mouseX(this, x);
    }

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int renrenixRp$mouseY(int y) {
        return HandledUiScale.mouseY(this, y);
    }
}
