package fr.renrenix.rp.mixin;

import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.network.LoginAdmissionDelay;
import fr.renrenix.rp.network.LoginAdmissionQueue;

import net.minecraft.class_2561;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Retient l'acceptation du joueur tant que le délai d'admission n'est pas écoulé et que la file
 * d'admission n'a pas de place ; le staff passe outre la file.
 */
@Mixin(value = class_3248.class, priority = 1001)
public abstract class ServerLoginNetworkHandlerAdmissionMixin {
    @Shadow
    @Final
    private MinecraftServer field_14162;

    @Shadow
    private GameProfile field_14160;

    @Shadow
    private int field_14156;

    /** Instant (System.nanoTime) de la première tentative d'acceptation. */
    @Unique
    private long renrenixRp$admissionStartedAt = Long.MIN_VALUE;

    /** Vrai si le profil connecté appartient au staff. */
    @Unique
    private boolean renrenixRp$exactStaffBypass;

    @Unique
    private boolean renrenixRp$admissionInitialized;

    @Unique
    private boolean renrenixRp$admissionAcquired;

    @Shadow
    public abstract void method_14380(class_2561 disconnectMessage);

    /** Remet le compteur de connexion à zéro tant que le joueur est retenu. */
    @Inject(method = "acceptPlayer", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$holdBeforePlayerAcceptance(CallbackInfo ci) {
        long now = System.nanoTime();
        // acceptPlayer is tried again while the player is held; the start time and staff status
        // are captured only on the first try, so the delay counts from that try.
        if (!renrenixRp$admissionInitialized) {
            renrenixRp$admissionInitialized = true;
            renrenixRp$admissionStartedAt = now;
            renrenixRp$exactStaffBypass = StaffManager.isStaff(field_14162, field_14160);
        }
        if (!LoginAdmissionDelay.mayAccept(renrenixRp$admissionStartedAt, now, renrenixRp$exactStaffBypass)) {
            // The counter goes back to zero so the login timeout never expires while the player is
            // held.
            field_14156 = 0;
            ci.cancel();
            return;
        }
        // Staff skip the queue, and a place already acquired is never requested again on a later
        // try.
        if (renrenixRp$exactStaffBypass || renrenixRp$admissionAcquired) {
            return;
        }
        if (LoginAdmissionQueue.tryAcquire(field_14162, now)) {
            renrenixRp$admissionAcquired = true;
            return;
        }
        // Past the hold limit the player is disconnected with a message rather than waiting
        // without end.
        if (LoginAdmissionDelay.holdExpired(renrenixRp$admissionStartedAt, now)) {
            method_14380(class_2561.method_43470("La file de connexion est temporairement saturée. Veuillez réessayer."));
            ci.cancel();
            return;
        }
        // Still within the limit: wait and try again.
        field_14156 = 0;
        ci.cancel();
    }
}
