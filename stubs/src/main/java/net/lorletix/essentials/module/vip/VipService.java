// Stand-in for ShadowEssentials' VIP module (stubs/): the perk values of a player, with only the members the
// plug-in calls; standin.EssentialsPlugin implements it.
package net.lorletix.essentials.module.vip;

import java.util.UUID;

public interface VipService {

    /** The player's value of the perk, or the fallback when the player has none. */
    double multiplier(UUID player, String perk, double fallback);

    /** Whether the player has the perk. */
    boolean flag(UUID player, String perk);
}
