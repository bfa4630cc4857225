/*
 * Chooses one money provider when constructed and again on each re-detection, preferring
 * ShadowEconomy over Vault. It then routes balance checks, charges, payouts and formatting to that
 * provider through reflection, against classes loaded from the providing plugin's class loader.
 * The chosen provider lives in one volatile field: detect and useCurrency are synchronized and
 * replace it, while each money method reads it once into a local. A null provider, a null player,
 * a non-finite amount or a failing reflective call turns a money call into false, 0.0 or a plain
 * decimal. The last provider line and the last currency warning are remembered, so a repeated
 * detection with the same outcome logs nothing new.
 */
package net.lorletix.skyblock.economy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.lorletix.skyblock.Messages;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Finds SkyBlock's economy: ShadowEconomy through its API service registration (a plugin
 * whose API does not have the expected shape is treated as absent), otherwise Vault's
 * economy, otherwise none.
 *
 * <p>All reflection targets ShadowEconomy's public API ({@code net.lorletix.economy.api}),
 * loaded through ShadowEconomy's own class loader.</p>
 */
public class EconomyService {

	private static final String SHADOW_PLUGIN    = "ShadowEconomy";
	/**
	 * Loaded by name through ShadowEconomy's class loader, then used both as the
	 * service-registration key and as the type whose methods are looked up.
	 */
	private static final String SHADOW_API       = "net.lorletix.economy.api.ShadowEconomyAPI";

	private static final String VAULT_PLUGIN     = "Vault";
	/**
	 * Vault's economy interface, resolved and used the same way as the ShadowEconomy API.
	 */
	private static final String VAULT_ECONOMY    = "net.milkbowl.vault.economy.Economy";

	private final JavaPlugin plugin;

	/**
	 * Null when no provider attached. It is volatile because detect writes it under the monitor
	 * while the unsynchronized money methods read it without locking.
	 */
	private volatile Money money;

	/** The currency the economy config asks for; empty = use ShadowEconomy's default. */
	private String configuredCurrency = "";

	/**
	 * Last provider line logged; a detection producing the same line logs nothing.
	 */
	private String announced = "";

	/**
	 * Last currency warning logged, or empty when the last detection had none.
	 */
	private String currencyWarned = "";

	public EconomyService(JavaPlugin plugin) {
		this.plugin = plugin;

		// The configured currency is still empty here, so ShadowEconomy starts on its default
		// currency until useCurrency names one.
		detect();
	}

	/** (Re)detects the provider; logs the source only when it changes. */
	public synchronized void detect() {
		// Both providers are attached on every pass and one is dropped. SkyBlock's plugin name
		// becomes the reason ShadowEconomy receives with each withdraw and deposit.
		ShadowMoney shadow = ShadowMoney.attach(configuredCurrency, plugin.getName());
		VaultMoney vault = VaultMoney.attach();

		// ShadowEconomy wins when both attach; NONE leaves money null, which turns every money
		// call into its empty answer.
		EconomySource source = EconomySource.pick(shadow != null, vault != null);
		Money chosen = switch(source) {
			case SHADOW -> shadow;
			case VAULT -> vault;
			case NONE -> null;
		};

		this.money = chosen;

		announce(source, chosen);
	}

	/** Applies the currency the economy config names, resolved against ShadowEconomy's
	 * registry on detection. Re-detects only on change. */
	public synchronized void useCurrency(String currency) {
		// Null and surrounding whitespace collapse to the empty string, meaning the ShadowEconomy
		// default.
		String wanted = currency == null ? "" : currency.trim();

		// Same name returns early, so reapplying an unchanged setting neither re-detects nor
		// re-logs. The comparison is case-sensitive, so 'Gold' after 'gold' re-detects even though
		// resolution ignores case.
		if(wanted.equals(configuredCurrency)) {
			return;
		}

		this.configuredCurrency = wanted;

		detect();
	}

	private void announce(EconomySource source, Money chosen) {
		// Only the VAULT line uses the name; with NONE, chosen is null and empty is passed.
		String line = source.logLine(chosen == null ? "" : chosen.name());

		if(!line.equals(announced)) {
			this.announced = line;

			plugin.getLogger().info(line);
		}

		// Example: configured 'gems' with ShadowEconomy resolving to its default 'coins' yields a
		// warning, while configured 'Coins' resolved to 'coins' yields null because the check
		// ignores case.
		String note = EconomySource.currencyNote(
				source,
				configuredCurrency,
				chosen == null ? "" : chosen.currency()
		);

		// Clearing on null means a warning that goes away and later returns is logged again.
		if(note == null) {
			this.currencyWarned = "";
		} else if(!note.equals(currencyWarned)) {
			this.currencyWarned = note;

			plugin.getLogger().warning(note);
		}
	}

	public boolean isAvailable() {
		return money != null;
	}

	/**
	 * Derived from the runtime class of the current provider, so it cannot disagree with money.
	 */
	public EconomySource source() {
		Money current = money;

		if(current instanceof ShadowMoney) {
			return EconomySource.SHADOW;
		} else if(current instanceof VaultMoney) {
			return EconomySource.VAULT;
		}

		return EconomySource.NONE;
	}

	/** The provider's localized display line. */
	public String sourceName(Messages messages) {
		Money current = money;

		if(current == null) {
			return messages.raw("suite.economy-none");
		}

		return current.describe(messages);
	}

	public boolean has(OfflinePlayer player, double amount) {
		Money current = money;

		// NaN and infinities are refused here; zero and negative amounts go on to the provider
		// unchecked.
		if(current == null || player == null || !Double.isFinite(amount)) {
			return false;
		}

		return current.has(player, amount);
	}

	public boolean withdraw(OfflinePlayer player, double amount) {
		Money current = money;

		if(current == null || player == null || !Double.isFinite(amount)) {
			return false;
		}

		return current.withdraw(player, amount);
	}

	public boolean deposit(OfflinePlayer player, double amount) {
		Money current = money;

		if(current == null || player == null || !Double.isFinite(amount)) {
			return false;
		}

		return current.deposit(player, amount);
	}

	public double getBalance(OfflinePlayer player) {
		Money current = money;

		// A missing provider or player reads as 0.0, the same as an empty account.
		if(current == null || player == null) {
			return 0.0;
		}

		return current.balance(player);
	}

	/** The provider's own rendering of the amount; plain decimal when it has none. */
	public String format(double amount) {
		Money current = money;

		// A null answer from the provider, including a failed reflective call, falls back to
		// String.valueOf, so 12.5 renders as '12.5'.
		if(current != null) {
			String formatted = current.format(amount);

			if(formatted != null) {
				return formatted;
			}
		}

		return String.valueOf(amount);
	}

	/**
	 * Common face of both adapters, letting the public methods dispatch without knowing which
	 * provider is attached.
	 */
	private interface Money {
		String name();

		/** The currency this provider moves; empty means the provider has no notion of
		 * currencies (Vault: one economy, one balance). */
		String currency();

		/** The provider's localized display line. */
		String describe(Messages messages);

		boolean has(OfflinePlayer player, double amount);

		boolean withdraw(OfflinePlayer player, double amount);

		boolean deposit(OfflinePlayer player, double amount);

		double balance(OfflinePlayer player);

		String format(double amount);
	}

	/**
	 * Dealing in the configured currency when ShadowEconomy knows it, otherwise in the
	 * currency ShadowEconomy says is the server's default.
	 */
	private static final class ShadowMoney implements Money {

		/**
		 * Provider object from ShadowEconomy's service registration; every reflected method below
		 * is invoked on it.
		 */
		private final Object api;
		private final String currency;
		/**
		 * Passed as the last argument of withdraw and deposit.
		 */
		private final String reason;

		private final Method balance;
		private final Method has;
		private final Method withdraw;
		private final Method deposit;
		private final Method format;

		private ShadowMoney(Object api, Class<?> type, String currency, String reason) throws NoSuchMethodException {
			this.api = api;
			this.currency = currency;
			this.reason = reason;

			// A missing signature throws NoSuchMethodException, which attach turns into null, so a
			// ShadowEconomy with a different API counts as absent and Vault can be picked instead.
			this.balance = type.getMethod("balance", UUID.class, String.class);
			this.has = type.getMethod("has", UUID.class, double.class, String.class);
			this.withdraw = type.getMethod("withdraw", UUID.class, double.class, String.class, String.class);
			this.deposit = type.getMethod("deposit", UUID.class, double.class, String.class, String.class);
			this.format = type.getMethod("format", double.class, String.class);
		}

		static ShadowMoney attach(String configuredCurrency, String reason) {
			Plugin owner = Bukkit.getPluginManager().getPlugin(SHADOW_PLUGIN);

			if(owner == null || !owner.isEnabled()) {
				return null;
			}

			try {
				// Loaded without initialization through ShadowEconomy's loader, so the Class
				// object is the one the service is registered under.
				Class<?> type = Class.forName(SHADOW_API, false, owner.getClass().getClassLoader());

				RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);

				if(registration == null || registration.getProvider() == null) {
					return null;
				}

				Object api = registration.getProvider();

				// A null default becomes the empty string, which EconomySource.currency returns
				// when the configured name is empty or unknown.
				Object fallback = type.getMethod("defaultCurrency").invoke(api);

				// The config picks among the server's known currencies; anything ShadowEconomy
				// does not know falls back to the default currency.
				String currency = EconomySource.currency(
						configuredCurrency,
						fallback == null ? "" : fallback.toString(),
						knownCurrencies(type, api)
				);

				return new ShadowMoney(api, type, currency, reason);
			} catch(Throwable ignored) {
				return null;
			}
		}

		/**
		 * Collects non-null ids as strings; a missing currencies method, a failing call or a
		 * non-collection result leaves the list empty.
		 */
		private static List<String> knownCurrencies(Class<?> type, Object api) {
			List<String> known = new ArrayList<>();

			try {
				if(type.getMethod("currencies").invoke(api) instanceof Collection<?> all) {
					for(Object id : all) {
						if(id != null) {
							known.add(id.toString());
						}
					}
				}
			} catch(Throwable ignored) {
				// an empty list makes the configured currency be taken verbatim
			}

			return known;
		}

		@Override
		public String name() {
			return SHADOW_PLUGIN;
		}

		@Override
		public String currency() {
			return this.currency;
		}

		@Override
		public String describe(Messages messages) {
			return messages.raw("suite.economy-shadow").replace("%currency%", this.currency);
		}

		@Override
		public boolean has(OfflinePlayer player, double amount) {
			// Arguments follow the has(UUID, double, String) signature fetched in the constructor.
			// Anything but Boolean.TRUE, including null from a failed call, reads as false.
			return Boolean.TRUE.equals(call(this.has, this.api, player.getUniqueId(), amount, this.currency));
		}

		@Override
		public boolean withdraw(OfflinePlayer player, double amount) {
			return Boolean.TRUE.equals(call(
					this.withdraw, this.api, player.getUniqueId(), amount, this.currency, this.reason));
		}

		@Override
		public boolean deposit(OfflinePlayer player, double amount) {
			return Boolean.TRUE.equals(call(
					this.deposit, this.api, player.getUniqueId(), amount, this.currency, this.reason));
		}

		@Override
		public double balance(OfflinePlayer player) {
			Object result = call(this.balance, this.api, player.getUniqueId(), this.currency);

			// Non-numeric or failed results read as 0.0.
			return result instanceof Number number ? number.doubleValue() : 0.0;
		}

		@Override
		public String format(double amount) {
			Object formatted = call(this.format, this.api, amount, this.currency);

			return formatted == null ? null : formatted.toString();
		}
	}

	/**
	 * Adapter for Vault's economy: it passes the OfflinePlayer itself and knows one balance per
	 * player, with no currency.
	 */
	private static final class VaultMoney implements Money {

		private final Object economy;
		private final String name;

		private final Method has;
		private final Method withdraw;
		private final Method deposit;
		private final Method balance;
		private final Method format;

		private VaultMoney(Object economy, Class<?> type, String name) throws NoSuchMethodException {
			this.economy = economy;
			this.name = name;

			this.has = type.getMethod("has", OfflinePlayer.class, double.class);
			// withdrawPlayer and depositPlayer return a response object rather than a boolean,
			// which succeeded inspects.
			this.withdraw = type.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
			this.deposit = type.getMethod("depositPlayer", OfflinePlayer.class, double.class);
			this.balance = type.getMethod("getBalance", OfflinePlayer.class);
			this.format = type.getMethod("format", double.class);
		}

		static VaultMoney attach() {
			Plugin vault = Bukkit.getPluginManager().getPlugin(VAULT_PLUGIN);

			if(vault == null || !vault.isEnabled()) {
				return null;
			}

			try {
				Class<?> type = Class.forName(VAULT_ECONOMY, false, vault.getClass().getClassLoader());

				RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);

				if(registration == null || registration.getProvider() == null) {
					return null;
				}

				Object economy = registration.getProvider();

				Object name = type.getMethod("getName").invoke(economy);

				// The provider's reported name, or '?' when it returns null; it feeds both the log
				// line and the display line.
				return new VaultMoney(economy, type, name == null ? "?" : name.toString());
			} catch(Throwable ignored) {
				return null;
			}
		}

		@Override
		public String name() {
			return this.name;
		}

		@Override
		public String currency() {
			return ""; // Vault has one economy — there is no currency to restrict
		}

		@Override
		public String describe(Messages messages) {
			// Not localized: messages is ignored and the text is built from the provider name
			// alone.
			return "Vault (" + this.name + ")";
		}

		@Override
		public boolean has(OfflinePlayer player, double amount) {
			return Boolean.TRUE.equals(call(this.has, this.economy, player, amount));
		}

		@Override
		public boolean withdraw(OfflinePlayer player, double amount) {
			return succeeded(call(this.withdraw, this.economy, player, amount));
		}

		@Override
		public boolean deposit(OfflinePlayer player, double amount) {
			return succeeded(call(this.deposit, this.economy, player, amount));
		}

		@Override
		public double balance(OfflinePlayer player) {
			Object result = call(this.balance, this.economy, player);

			return result instanceof Number number ? number.doubleValue() : 0.0;
		}

		@Override
		public String format(double amount) {
			Object formatted = call(this.format, this.economy, amount);

			return formatted == null ? null : formatted.toString();
		}

		/**
		 * Reads transactionSuccess reflectively from the response; a null response, a missing
		 * method or any thrown error counts as unsuccessful.
		 */
		private static boolean succeeded(Object response) {
			if(response == null) {
				return false;
			}

			try {
				Object ok = response.getClass().getMethod("transactionSuccess").invoke(response);

				return Boolean.TRUE.equals(ok);
			} catch(Throwable ignored) {
				return false;
			}
		}
	}

	/**
	 * Shared by both adapters: anything thrown by invoke, including an exception raised inside the
	 * provider, becomes null, which each caller maps to false, 0.0 or a null format.
	 */
	private static Object call(Method method, Object target, Object... args) {
		try {
			return method.invoke(target, args);
		} catch(Throwable ignored) {
			return null;
		}
	}
}
