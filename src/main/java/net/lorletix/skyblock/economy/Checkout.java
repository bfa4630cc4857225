package net.lorletix.skyblock.economy;

import java.util.function.DoublePredicate;

/**
 * The rule behind a charge: withdraw first, and hand out nothing the player was not
 * charged for. A zero or negative amount never asks for money.
 */
public final class Checkout {

	private Checkout() {
	}

	/**
	 * Charges {@code money} through {@code withdraw}; a failed charge runs nothing of
	 * {@code takeTheRest}.
	 *
	 * @return whether the checkout went through
	 */
	public static boolean pay(double money, DoublePredicate withdraw, Runnable takeTheRest) {
		// A zero or negative amount skips the withdrawal entirely, so takeTheRest still runs and
		// the checkout reports success.
		if(money > 0.0 && !withdraw.test(money)) {
			return false;
		}
		takeTheRest.run();
		return true;
	}
}
