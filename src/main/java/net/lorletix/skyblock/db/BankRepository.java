/*
 * Contract for logging island bank transactions and reading back a limited number of recent ones
 * per island.
 */
package net.lorletix.skyblock.db;

import java.util.List;
import java.util.UUID;

import net.lorletix.skyblock.bank.BankTransaction;

public interface BankRepository {

    void log(BankTransaction transaction);

    List<BankTransaction> loadRecent(UUID islandId, int limit);
}
