// Stand-in for the ShadowEconomy plug-in (stubs/): added by the stand-in server under the name "ShadowEconomy"
// when the start is asked for it; on enable it registers its ShadowEconomyAPI, an in-memory purse per player and
// currency ("coins", the default, and "gems"), whose balances the driver sets with "money" and reads with "balance".
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.api.ShadowEconomyAPI;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class EconomyPlugin extends JavaPlugin implements ShadowEconomyAPI {

    private static final List<String> CURRENCIES = List.of("coins", "gems");

    private final Map<String, Map<UUID, Double>> purses = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ShadowEconomyAPI.class, this, this, ServicePriority.Normal);
    }

    /** The purse of the currency, or null when there is no such currency. */
    private Map<UUID, Double> purse(String currency) {
        return CURRENCIES.contains(currency) ? purses.computeIfAbsent(currency, c -> new ConcurrentHashMap<>()) : null;
    }

    public void setBalance(UUID player, double amount, String currency) {
        Map<UUID, Double> purse = purse(currency);
        if (purse == null) {
            throw new IllegalArgumentException("no currency " + currency);
        }
        purse.put(player, amount);
    }

    @Override
    public double balance(UUID player, String currency) {
        Map<UUID, Double> purse = purse(currency);
        return purse == null ? 0.0 : purse.getOrDefault(player, 0.0);
    }

    @Override
    public boolean has(UUID player, double amount, String currency) {
        return purse(currency) != null && balance(player, currency) >= amount;
    }

    @Override
    public synchronized boolean withdraw(UUID player, double amount, String currency, String reason) {
        if (amount < 0 || !has(player, amount, currency)) {
            return false;
        }
        setBalance(player, balance(player, currency) - amount, currency);
        return true;
    }

    @Override
    public synchronized boolean deposit(UUID player, double amount, String currency, String reason) {
        if (amount < 0 || purse(currency) == null) {
            return false;
        }
        setBalance(player, balance(player, currency) + amount, currency);
        return true;
    }

    @Override
    public String format(double amount, String currency) {
        return String.format(Locale.ROOT, "%,.2f %s", amount, currency);
    }

    @Override
    public String defaultCurrency() {
        return CURRENCIES.get(0);
    }

    @Override
    public Collection<String> currencies() {
        return CURRENCIES;
    }
}
