/*
 * Shown while the player is downed: displays the remaining countdown, offers self-revival when it
 * is allowed, and offers leaving after confirmation, both sent through a LeaveTransport.
 * method_25393 polls the state revision, the rounded-up second and the permission, and refreshes
 * only when one of them changes. When the revision moves, it also takes a request snapshot. The
 * public constructor wires packets and DeathClientState, while the development factories use fixed
 * values and refuse to run outside an explicit gallery capture.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.DeathClientState;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** Screen shown while the player is downed; Escape and regular closing are ignored. */
public final class DownedScreen extends RenrenixWorkflowScreen {
    /**
     * The self-revive defaults report the channel as unavailable and throw if called, so an
     * implementation that does not override them can never send a revival.
     */
    public interface LeaveTransport {
        boolean available();

        void send();

        default boolean selfReviveAvailable() {
            return false;
        }

        default void selfRevive() {
            throw new IllegalStateException("Self-revival channel unavailable");
        }
    }

    private final LeaveTransport transport;
    private final LongSupplier remaining;
    private final BooleanSupplier selfReviveAllowed;
    private final boolean developmentPreview;
    /**
     * The -1 sentinels make the first poll differ from any real revision and second, which forces
     * an initial refresh.
     */
    private long seenRevision = -1L;
    private long displayedSecond = -1L;
    private boolean displayedPermission;

    public DownedScreen() {
        this(new LeaveTransport() {
            @Override
            public boolean available() {
                return ClientPlayNetworking.canSend(RenrenixPackets.DEATH_LEAVE);
            }

            @Override
            public void send() {
                ClientPlayNetworking.send(RenrenixPackets.DEATH_LEAVE, new class_2540(Unpooled.buffer()));
            }

            @Override
            public boolean selfReviveAvailable() {
                return ClientPlayNetworking.canSend(RenrenixPackets.DEATH_SELF_REVIVE);
            }

            @Override
            public void selfRevive() {
                ClientPlayNetworking.send(RenrenixPackets.DEATH_SELF_REVIVE, new class_2540(Unpooled.buffer()));
            }
        }, DeathClientState::remainingMillis, DeathClientState::canSelfRevive, false);
    }

    private DownedScreen(LeaveTransport transport, LongSupplier remaining,
            BooleanSupplier selfReviveAllowed, boolean developmentPreview) {
        super("À terre", "ui/screens/interaction/downed.html");
        this.transport = Objects.requireNonNull(transport);
        this.remaining = Objects.requireNonNull(remaining);
        this.selfReviveAllowed = Objects.requireNonNull(selfReviveAllowed);
        this.developmentPreview = developmentPreview;
        this.status = "Un grimoire de réanimation peut vous sauver avant la fin du délai.";
    }

    /** Development-only factory; requires the gallery capture system property. */
    public static DownedScreen createDevelopmentGalleryScreen(LeaveTransport transport) {
        // 5 × 60 × 1000 = 300000 ms, that is five minutes, with self-revival off.
        return createDevelopmentGalleryScreen(transport, 5L * 60L * 1_000L, false);
    }

    public static DownedScreen createDevelopmentGalleryScreen(LeaveTransport transport,
            long remainingMillis, boolean selfReviveAllowed) {
        // Needs both a development environment and the system property set to true; otherwise no
        // screen is created.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Explicit development gallery required");
        }
        // Preview screens report a constant revision of 0, so only second and permission changes
        // trigger refreshes.
        return new DownedScreen(transport, () -> remainingMillis, () -> selfReviveAllowed, true);
    }

    @Override
    protected void bindScreen(BindingContext bindings) {
        // Placeholder until refreshScreen writes the formatted countdown.
        bindings.define("downed.remaining", "05:00");
    }

    @Override
    protected boolean channelAvailable() {
        return transport.available();
    }

    @Override
    protected void prepareScreen() {
        focus("downed-leave");
    }

    @Override
    protected void refreshScreen() {
        bindings().set("downed.remaining", DeathClientState.countdown(remaining.getAsLong()));
        boolean allowed = selfReviveAllowed.getAsBoolean();
        hidden("downed-self-revive", !allowed);
        // The self-revive button is hidden when not allowed, and also disabled when the channel is
        // missing or maySend refuses.
        disabled("downed-self-revive", !allowed || !transport.selfReviveAvailable() || !maySend());
        disabled("downed-leave", !maySend());
    }

    @Override
    public void method_25393() {
        super.method_25393();
        long revision = developmentPreview ? 0L : DeathClientState.revision();
        // Rounds up to whole seconds: 1500 ms gives 2499 / 1000 = 2, 1 ms gives 1 and 0 gives 0,
        // while -5000 gives -4001, which is clamped to 0.
        long second = Math.max(0L, remaining.getAsLong() + 999L) / 1_000L;
        boolean permission = selfReviveAllowed.getAsBoolean();
        if (revision != seenRevision || second != displayedSecond
                || permission != displayedPermission) {
            if (revision != seenRevision) {
                request.snapshot();
            }
            seenRevision = revision;
            displayedSecond = second;
            displayedPermission = permission;
            refresh();
        }
    }

    @UIAction("downed.self-revive")
    private void selfRevive() {
        // All three conditions are rechecked here because the E key calls this directly, bypassing
        // the button's disabled state.
        if (selfReviveAllowed.getAsBoolean() && transport.selfReviveAvailable() && maySend()) {
            transmit(transport::selfRevive);
        }
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // E is consumed even when the guard in selfRevive rejects the request; it falls through
        // only while a confirmation is pending.
        if (key == GLFW.GLFW_KEY_E && !confirming()) {
            selfRevive();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @UIAction("downed.leave")
    private void leave() {
        if (!maySend()) {
            return;
        }
        confirm("Quitter Renrenix ?",
                "Votre réanimation sera interrompue. Votre corps restera sur place jusqu’à la fin "
                        + "du délai. Vous serez déconnecté.",
                () -> {
                    // maySend is checked again when the confirmation is accepted, since the state
                    // can change while the dialog is open.
                    if (maySend()) {
                        transmit(transport::send);
                    }
                });
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("État à terre indisponible"),
                PilotRecoveryScreen.ExitPolicy.QUIT_GAME);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing is intentionally ignored while downed.
    }
}
