/*
 * Validates a bank deposit or withdrawal amount typed as text and hands it to a Transport. It
 * returns a Result that says why nothing was sent, or that sending may have failed. parseAmount is
 * a stateless check, while submit also keeps a pending flag on the instance.
 */
package fr.renrenix.rp.client.ui.economy;

import java.util.Objects;

/**
 * Valide les opérations bancaires avant de les confier au transport.
 * Le montant est volontairement limité aux entiers positifs.
 */
public final class BankTransferController {
    public static final int MAX_AMOUNT = 999_999;

    public enum Action {
        DEPOSIT("deposit"),
        WITHDRAW("withdraw");

        private final String wireValue;

        Action(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }
    }

    public enum Result {
        SENT,
        INVALID,
        CHANNEL_UNAVAILABLE,
        ALREADY_PENDING,
        TRANSMISSION_UNCERTAIN
    }

    /**
     * An empty error marks the amount as valid; invalid amounts carry value 0.
     */
    public record Amount(int value, String error) {
        public boolean valid() {
            return error.isEmpty();
        }
    }

    public interface Transport {
        boolean available();

        void send(Action action, int amount);
    }

    public static Amount parseAmount(String raw) {
        // A null input and surrounding spaces are treated the same as empty input.
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty()) {
            return new Amount(0, "Saisissez le montant de l’opération.");
        }
        // Six digits at most keeps parseInt from overflowing. "0" and "000000" pass this pattern
        // but fail the range check, while "1 234" fails the pattern itself.
        if (!value.matches("[0-9]{1,6}")) {
            return new Amount(0, "Utilisez un entier de 1 à 999 999, sans séparateur.");
        }
        int amount = Integer.parseInt(value);
        if (amount < 1 || amount > MAX_AMOUNT) {
            return new Amount(0, "Le montant doit être compris entre 1 et 999 999.");
        }
        return new Amount(amount, "");
    }

    private boolean pending;

    public boolean pending() {
        return pending;
    }

    public Result submit(Action action, String raw, Transport transport) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(transport, "transport");
        if (pending) {
            return Result.ALREADY_PENDING;
        }
        Amount amount = parseAmount(raw);
        if (!amount.valid()) {
            return Result.INVALID;
        }
        if (!transport.available()) {
            return Result.CHANNEL_UNAVAILABLE;
        }
        // pending is set before send, so a transport that throws still leaves the instance
        // pending. That case is reported as TRANSMISSION_UNCERTAIN, and later submits get
        // ALREADY_PENDING.
        pending = true;
        try {
            transport.send(action, amount.value());
            return Result.SENT;
        } catch (RuntimeException exception) {
            return Result.TRANSMISSION_UNCERTAIN;
        }
    }
}
