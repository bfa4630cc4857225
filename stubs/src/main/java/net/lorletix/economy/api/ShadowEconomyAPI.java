// Stand-in for ShadowEconomy's API (stubs/): the service the suite's economy plug-in registers with the
// ServicesManager, with only the members the plug-in calls; standin.EconomyPlugin implements it.
package net.lorletix.economy.api;

import java.util.Collection;
import java.util.UUID;

public interface ShadowEconomyAPI {

    double balance(UUID player, String currency);

    boolean has(UUID player, double amount, String currency);

    boolean withdraw(UUID player, double amount, String currency, String reason);

    boolean deposit(UUID player, double amount, String currency, String reason);

    String format(double amount, String currency);

    String defaultCurrency();

    Collection<String> currencies();
}
