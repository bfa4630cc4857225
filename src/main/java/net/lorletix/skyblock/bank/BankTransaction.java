/*
 * Immutable record of one completed bank deposit or withdrawal, logged after each transfer.
 */
package net.lorletix.skyblock.bank;

import java.util.UUID;

public record BankTransaction(
    UUID islandId,
    UUID playerId,
    String playerName,
    Type type,
    double amount,
    double balanceAfter,
    long timestamp
) {
    public enum Type { DEPOSIT, WITHDRAW }
}
