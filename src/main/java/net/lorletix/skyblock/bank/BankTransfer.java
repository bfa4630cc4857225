package net.lorletix.skyblock.bank;

import java.util.function.BooleanSupplier;
import java.util.function.DoublePredicate;

/**
 * The bank's transfer arithmetic, free of Bukkit. Deposit and withdraw move
 * money between a player and the island bank through economy callbacks.
 *
 * <p>Balance changes happen under the monitor passed in as {@code lock}.
 * The balance is adjusted only after the economy call succeeds, so a refused
 * call never changes the balance. The caller persists afterwards.
 */
final class BankTransfer {

    /** The island's bank, as far as the transfers care. */
    interface Till {
        double balance();

        void balance(double value);
    }

    enum Outcome {DONE, NOT_ENOUGH_BANK_FUNDS, NOT_ENOUGH_PERSONAL_MONEY,
                  PAYOUT_REFUSED, NO_ECONOMY}

    /**
     * The outcome and the balance the bank holds after it, so the caller
     * does not need to re-read the balance.
     */
    record Done(Outcome outcome, double balanceAfter) {
    }

    /**
     * Static helpers only.
     */
    private BankTransfer() {
    }

    /**
     * Moves {@code amount} from the player into the bank.
     *
     * @param takeFromPlayer the balance check and withdraw from the player,
     *                       run outside the lock
     */
    static Done intoBank(Object lock, Till till, double amount,
                         DoublePredicate takeFromPlayer,
                         BooleanSupplier economyThere) {
        // The player pays before the bank changes, so a refusal leaves the balance untouched. The
        // economy's presence tells a player short of money apart from no economy.
        if (!takeFromPlayer.test(amount)) {
            return new Done(economyThere.getAsBoolean()
                ? Outcome.NOT_ENOUGH_PERSONAL_MONEY : Outcome.NO_ECONOMY, Double.NaN);
        }
        // Only the read-add-write needs the lock; doing it atomically keeps concurrent deposits
        // from losing an update.
        synchronized (lock) {
            double after = till.balance() + amount;
            till.balance(after);
            return new Done(Outcome.DONE, after);
        }
    }

    /**
     * Moves {@code amount} from the bank to the player.
     *
     * <p>The balance check, the payout and the deduction all happen inside one
     * critical section: without it, two quick concurrent withdraws could both
     * pass the check against the same balance before either deduction runs and
     * pull out twice what the bank holds.
     *
     * @param payThePlayer the deposit to the player, run under the lock
     */
    static Done outOfBank(Object lock, Till till, double amount,
                          DoublePredicate payThePlayer,
                          BooleanSupplier economyThere) {
        synchronized (lock) {
            double before = till.balance();
            // A balance exactly equal to the amount passes and leaves zero.
            if (before < amount) {
                // Reports the unchanged balance.
                return new Done(Outcome.NOT_ENOUGH_BANK_FUNDS, before);
            }
            if (!payThePlayer.test(amount)) {
                return new Done(economyThere.getAsBoolean()
                    ? Outcome.PAYOUT_REFUSED : Outcome.NO_ECONOMY, before);
            }
            // Deducted only after the payout succeeded, still inside the same lock.
            double after = before - amount;
            till.balance(after);
            return new Done(Outcome.DONE, after);
        }
    }
}
