package net.lorletix.skyblock.economy;

import java.util.Collection;

/**
 * Which economy SkyBlock charges through: ShadowEconomy when present (its own API,
 * independent of Vault), Vault otherwise, none when neither is there. Chosen at every
 * detection.
 */
public enum EconomySource {

	SHADOW,

	VAULT,

	NONE;

	/** ShadowEconomy wins over Vault; absent both, money features are off. */
	public static EconomySource pick(boolean shadowEconomy, boolean vault) {
		// The order is the priority: with both present, ShadowEconomy is chosen and Vault is
		// ignored.
		if(shadowEconomy) {
			return SHADOW;
		} else if(vault) {
			return VAULT;
		}

		return NONE;
	}

	/** The log line naming the provider (Vault's own name in parentheses). */
	public String logLine(String vaultName) {
		return switch(this) {
			case SHADOW -> "Economy: ShadowEconomy (direct)";
			// A null or blank provider name is logged as "?".
			case VAULT -> "Economy: Vault (" + (vaultName == null || vaultName.isBlank() ? "?" : vaultName) + ")";
			case NONE -> "No economy: money features are off";
		};
	}

	/** The short provider name for the stats chart. */
	public String chartLabel() {
		return switch(this) {
			case SHADOW -> "ShadowEconomy";
			case VAULT -> "Vault";
			case NONE -> "none";
		};
	}

	/**
	 * The currency actually used: the configured one in the registry's spelling when it is
	 * among the known currencies (case-insensitively), the default otherwise; with no known
	 * currencies the configured name is taken verbatim.
	 */
	public static String currency(String configured, String defaultCurrency, Collection<String> known) {
		String fallback = defaultCurrency == null ? "" : defaultCurrency;
		String wanted = configured == null ? "" : configured.trim();

		// For example, with default "Coins" and known ["Gold", "Gems"]: "gold" gives "Gold",
		// "ruby" gives "Coins", and "" gives "Coins". With no known list, "ruby" gives "ruby".
		if(wanted.isEmpty()) {
			return fallback;
		} else if(known == null || known.isEmpty()) {
			// no registry knowledge: deal verbatim
			return wanted;
		}

		for(String id : known) {
			if(id != null && id.equalsIgnoreCase(wanted)) {
				return id; // the registry's own spelling
			}
		}

		return fallback;
	}

	/**
	 * The configured-currency note worth logging: why the money will not use the currency
	 * that was named. Null when there is nothing to say — an empty name, or a wanted
	 * currency ShadowEconomy accepted.
	 */
	public static String currencyNote(EconomySource source, String configured, String resolved) {
		String wanted = configured == null ? "" : configured.trim();

		if(wanted.isEmpty()) {
			return null;
		}

		return switch(source) {
			// Case-insensitive because resolved is in the registry's spelling. A verbatim fallback
			// equals wanted, so it also yields no note.
			case SHADOW -> wanted.equalsIgnoreCase(resolved == null ? "" : resolved) ? null
					: "economy.yml asks for the currency '" + wanted + "', which ShadowEconomy"
					+ " does not have: island money uses its default currency '" + resolved + "'.";
			// Vault warns whenever any currency is named, since Vault's currency() is always
			// empty.
			case VAULT -> "economy.yml names the currency '" + wanted + "', but Vault has a"
					+ " single currency: the setting is ignored.";
			// Without an economy there is no money to misdirect, so no note is given.
			case NONE -> null;
		};
	}
}
