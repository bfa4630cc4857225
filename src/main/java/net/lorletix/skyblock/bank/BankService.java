/*
 * Runs player bank deposits and withdrawals on an island: each call passes a license gate, an
 * economy check and amount bounds before money moves through BankTransfer, with the island object
 * as the lock and an adapter over its balance. A failed transfer is mapped to a Result and nothing
 * is saved; a completed one saves the island and queues a log entry, and deposits also advance
 * mission progress. History is loaded off-thread and handed back through the viewer's scheduler.
 */
package net.lorletix.skyblock.bank;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.BankRepository;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.MissionObjectiveType;

import org.bukkit.entity.Player;

public class BankService {

    /**
     * PAYOUT_REFUSED and NOT_ENOUGH_BANK_FUNDS come only from withdraw, NOT_ENOUGH_PERSONAL_MONEY
     * only from deposit.
     */
    public enum Result {
        SUCCESS, NO_ECONOMY, INVALID_AMOUNT, NOT_ENOUGH_PERSONAL_MONEY,
        NOT_ENOUGH_BANK_FUNDS, PAYOUT_REFUSED,
        /** License-gated bank feature. */
        PREMIUM_ONLY
    }

    private final ShadowSkyBlockPlugin plugin;
    private final BankRepository repository;

    public BankService(ShadowSkyBlockPlugin plugin, BankRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public Result deposit(Player player, Island island, double amount) {
        // Premium gate first.
        if (!plugin.getLicense().require(player, "license.feature.bank")) {
            return Result.PREMIUM_ONLY;
        }
        // Availability is checked before the amount bounds, so with no economy even an invalid
        // amount reports NO_ECONOMY.
        if (!plugin.getEconomyService().isAvailable()) return Result.NO_ECONOMY;
        if (!isValidAmount(amount)) return Result.INVALID_AMOUNT;

        // The player's money is taken first, outside the lock; the bank balance
        // is then raised under the island's monitor.
        BankTransfer.Done done = BankTransfer.intoBank(island, till(island), amount,
            money -> plugin.getEconomyService().withdraw(player, money),
            () -> plugin.getEconomyService().isAvailable());

        // On failure the island is neither saved nor logged; a failed deposit carries a NaN
        // balance, which is never read here.
        if (done.outcome() != BankTransfer.Outcome.DONE) {
            return result(done.outcome());
        }
        finish(player, island, BankTransaction.Type.DEPOSIT, amount, done.balanceAfter());
        // Mission progress gets the amount rounded to a whole number, so a deposit of 12.5 counts
        // as 13.
        plugin.getMissionService().track(player, MissionObjectiveType.DEPOSIT_BANK_MONEY, (int) Math.round(amount));
        return Result.SUCCESS;
    }

    public Result withdraw(Player player, Island island, double amount) {
        if (!plugin.getLicense().require(player, "license.feature.bank")) {
            return Result.PREMIUM_ONLY;
        }
        if (!plugin.getEconomyService().isAvailable()) return Result.NO_ECONOMY;
        if (!isValidAmount(amount)) return Result.INVALID_AMOUNT;

        // Balance check, payout and deduction in one critical section on the
        // island's monitor, so two concurrent withdraws cannot both pass the
        // check against the same balance. A refused payout leaves the balance
        // untouched.
        BankTransfer.Done done = BankTransfer.outOfBank(island, till(island), amount,
            money -> plugin.getEconomyService().deposit(player, money),
            () -> plugin.getEconomyService().isAvailable());

        if (done.outcome() != BankTransfer.Outcome.DONE) {
            return result(done.outcome());
        }
        finish(player, island, BankTransaction.Type.WITHDRAW, amount, done.balanceAfter());
        return Result.SUCCESS;
    }

    /** The island's bank balance as a till. */
    private static BankTransfer.Till till(Island island) {
        // Reads and writes go straight to the island; the locking around them comes from
        // BankTransfer synchronizing on the same island.
        return new BankTransfer.Till() {
            @Override
            public double balance() {
                return island.getBankBalance();
            }

            @Override
            public void balance(double v) {
                island.setBankBalance(v);
            }
        };
    }

    /**
     * Callers pass only non-DONE outcomes, but the switch covers every outcome so it needs no
     * default branch.
     */
    private static Result result(BankTransfer.Outcome outcome) {
        return switch (outcome) {
            case DONE -> Result.SUCCESS;
            case NOT_ENOUGH_BANK_FUNDS -> Result.NOT_ENOUGH_BANK_FUNDS;
            case NOT_ENOUGH_PERSONAL_MONEY -> Result.NOT_ENOUGH_PERSONAL_MONEY;
            case PAYOUT_REFUSED -> Result.PAYOUT_REFUSED;
            case NO_ECONOMY -> Result.NO_ECONOMY;
        };
    }

    private boolean isValidAmount(double amount) {
        // NaN and infinities are rejected before the range check; both bounds are inclusive, so
        // with a minimum of 1 and a maximum of 1000, 1000 passes and 1000.01 fails.
        if (!Double.isFinite(amount)) return false;
        return amount >= plugin.getConfigManager().getBankMinTransaction()
            && amount <= plugin.getConfigManager().getBankMaxTransaction();
    }

    /** Persists a completed deposit/withdraw and logs the transaction. */
    private void finish(Player player, Island island, BankTransaction.Type type,
                        double amount, double balanceAfter) {
        plugin.getIslandManager().save(island);
        // The logged balance comes from the transfer result rather than a fresh read of the
        // island, so it reflects this transaction alone.
        BankTransaction transaction = new BankTransaction(
            island.getId(), player.getUniqueId(), player.getName(),
            type, amount, balanceAfter, System.currentTimeMillis()
        );
        // Queued after the island save above.
        plugin.getDatabaseWriter().submit(() -> repository.log(transaction));
    }

    public void loadHistoryAsync(UUID islandId, int limit, Player viewer, Consumer<List<BankTransaction>> callback) {
        // Load asynchronously, then deliver on the viewer's thread.
        plugin.scheduler().async(() -> {
            // The limit is passed to the repository unchanged, and the callback receives the list
            // exactly as the repository returns it.
            List<BankTransaction> history = repository.loadRecent(islandId, limit);
            plugin.scheduler().entity(viewer, () -> callback.accept(history));
        });
    }

    public String describe(Result result) {
        Messages m = plugin.getMessages();
        return switch (result) {
            case SUCCESS -> m.raw("bank.success");
            case NO_ECONOMY -> m.raw("bank.no-economy");
            case INVALID_AMOUNT -> m.raw("bank.invalid-amount");
            case NOT_ENOUGH_PERSONAL_MONEY -> m.raw("bank.not-enough-money");
            case NOT_ENOUGH_BANK_FUNDS -> m.raw("bank.not-enough-funds");
            case PAYOUT_REFUSED -> m.raw("economy.payout-refused");
            // No bank message for the premium gate.
            case PREMIUM_ONLY -> "";
        };
    }
}
