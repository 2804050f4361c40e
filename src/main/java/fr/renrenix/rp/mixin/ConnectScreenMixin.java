/*
 * Takes over drawing of the class_412 screen and replaces its buttons. The render injection draws
 * the Renrenix connection panel with a French status derived from field_2413, narrates a fixed
 * line at a throttled rate, lets the superclass draw child widgets, and then cancels the original
 * body. The init injection calls method_37067 and then adds one ANNULER button. That button's
 * highlight follows renrenixRp$keyboardNavigation, which a key press sets and mouse moves, clicks
 * and scrolls clear. Pressing ANNULER sets field_2409, cancels the pending channel future and
 * disconnects any open connection under the screen's monitor, then opens a Renrenix title screen.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.screen.RenrenixMenuButton;
import fr.renrenix.rp.client.screen.RenrenixMenuStyle;
import fr.renrenix.rp.client.screen.RenrenixTitleHtmlScreen;
import fr.renrenix.rp.utils.RpText;

import io.netty.channel.ChannelFuture;

import net.minecraft.class_156;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the vanilla connection screen rendering, status labels and cancel button. */
@Mixin(class_412.class)
public abstract class ConnectScreenMixin extends class_437 {
	@Shadow private class_2561 field_2413;
	@Shadow private volatile class_2535 field_2411;
	@Shadow private ChannelFuture field_44971;
	@Shadow private volatile boolean field_2409;
	@Shadow @Final private class_437 field_2412;

	/**
	 * Time of the last narration, taken from class_156.method_658; it starts at 0, so the first
	 * rendered frame narrates as long as now exceeds 2000.
	 */
	@Unique private long renrenixRp$lastNarrationTime;
	/**
	 * Read through the button's supplier each time the button asks, so the button always sees the
	 * latest input mode instead of a value copied at init.
	 */
	@Unique private boolean renrenixRp$keyboardNavigation;

	protected ConnectScreenMixin(class_2561 title) {
		super(title);
	}

	/**
	 * Runs at the tail, after the original init has finished. The button is centred: with
	 * field_22789 = 400 and a computed width of 200, x = (400 - 200) / 2 = 100.
	 */
	@Inject(method = "init", at = @At("TAIL"))
	private void renrenixRp$replaceCancelButton(CallbackInfo ci) {
		this.method_37067();
		int width = RenrenixMenuStyle.connectionCancelButtonWidth(this.field_22789);
		int y = RenrenixMenuStyle.connectionCancelButtonY(this.field_22790);
		this.method_37063(new RenrenixMenuButton((this.field_22789 - width) / 2, y, width, 24, "ANNULER",
				this::renrenixRp$cancelConnection)
				.withKeyboardNavigation(() -> this.renrenixRp$keyboardNavigation));
	}

	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		// The flag is set before delegating, so it changes even when super consumes the key.
		this.renrenixRp$keyboardNavigation = true;
		return super.method_25404(key, scan, modifiers);
	}

	@Override
	public void method_16014(double mouseX, double mouseY) {
		// Mouse movement, clicks and scrolls each switch back to pointer mode and return super's
		// result unchanged.
		this.renrenixRp$keyboardNavigation = false;
		super.method_16014(mouseX, mouseY);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		this.renrenixRp$keyboardNavigation = false;
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double amount) {
		this.renrenixRp$keyboardNavigation = false;
		return super.method_25401(mouseX, mouseY, amount);
	}

	/**
	 * Cancellable at HEAD: this method draws everything itself, and ci.cancel() then skips the
	 * original render body. super.method_25394 is class_437's render, so child widgets such as
	 * ANNULER are still drawn on top of the panel.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void renrenixRp$renderConnection(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		String currentStatus = renrenixRp$frenchStatus(this.field_2413);
		RenrenixMenuStyle.drawConnection(context, this.field_22789, this.field_22790, "CONNEXION À RENRENIX", currentStatus);
		long now = class_156.method_658();
		// Throttle example: with the last narration at 10_000 and now at 11_500, the gap of 1_500
		// is not above 2_000, so nothing is said; at 12_001 it narrates and stores 12_001.
		if (this.field_22787 != null && now - this.renrenixRp$lastNarrationTime > 2_000L) {
			this.renrenixRp$lastNarrationTime = now;
			this.field_22787.method_44713().method_37015(class_2561.method_43470("Connexion à Renrenix."));
		}
		super.method_25394(context, mouseX, mouseY, delta);
		ci.cancel();
	}

	@Unique
	private static String renrenixRp$frenchStatus(class_2561 status) {
		if (status == null) return "Préparation de la connexion…";
		if (status.method_10851() instanceof class_2588 translatable) {
			return switch (translatable.method_11022()) {
				case "connect.connecting" -> "Ouverture de la connexion…";
				case "connect.authorizing" -> "Vérification de votre identité…";
				case "connect.encrypting" -> "Sécurisation de la connexion…";
				case "connect.negotiating" -> "Synchronisation avec Renrenix…";
				case "connect.joining" -> "Entrée dans le monde…";
				default -> "Connexion à Renrenix…";
			};
		}
		String value = status.getString();
		if ("joining world...".equalsIgnoreCase(value) || "joining world…".equalsIgnoreCase(value)) return "Entrée dans le monde…";
		return value == null || value.isBlank() ? "Préparation de la connexion…" : value;
	}

	@Unique
	private void renrenixRp$cancelConnection() {
		// The flag, the future and the connection are changed together under the screen's monitor.
		// Setting field_44971 to null after cancelling makes a second press skip the cancel.
		synchronized (this) {
			this.field_2409 = true;
			if (this.field_44971 != null) {
				this.field_44971.cancel(true);
				this.field_44971 = null;
			}
			if (this.field_2411 != null) {
				this.field_2411.method_10747(RpText.uniform("Connexion annulée."));
			}
		}
		// Goes back to field_2412 only when it is already an RenrenixTitleHtmlScreen. Any other
		// parent is replaced by a new one.
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.field_2412 instanceof RenrenixTitleHtmlScreen ? this.field_2412 : new RenrenixTitleHtmlScreen());
		}
	}
}
