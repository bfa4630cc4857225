// Stand-in for the Vault plug-in (stubs/): added by the stand-in server under the name "Vault"; on enable it
// registers an in-memory Economy, whose balances the driver sets with "money" and reads with "balance".
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps player balances in memory by UUID and registers itself as the Economy service on enable,
 * unlike the real Vault plug-in, which stores no balances and only links to a separate economy
 * plug-in.
 */
public class VaultPlugin extends JavaPlugin implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance < amount) {
            return new EconomyResponse(ResponseType.FAILURE);
        }
        setBalance(player, balance - amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(ResponseType.FAILURE);
        }
        setBalance(player, balance + amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }
}
