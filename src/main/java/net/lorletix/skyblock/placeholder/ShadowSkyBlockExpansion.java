/*
 * Exposes island and economy data as PlaceholderAPI placeholders under the identifier given to the
 * constructor. onRequest answers player_money first, without needing an island. Every other key
 * needs a player, whose island is looked up by UUID. has_island answers whether or not an island
 * exists, and the remaining keys read from that island. roleName and offlineName turn the island's
 * owner and the player's role into display text.
 */
package net.lorletix.skyblock.placeholder;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.island.Island;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class ShadowSkyBlockExpansion extends PlaceholderExpansion {

    private final ShadowSkyBlockPlugin plugin;
    private final String identifier;

    public ShadowSkyBlockExpansion(ShadowSkyBlockPlugin plugin, String identifier) {
        this.plugin = plugin;
        this.identifier = identifier;
    }

    @Override
    public @NotNull String getIdentifier() {
        return this.identifier;
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Checked before the null-player guard, so this key is served even when no player is
        // given; without an economy it renders "-".
        if (params.equals("player_money")) {
            return this.plugin.getEconomyService().isAvailable()
                    ? this.plugin.getEconomyService().format(this.plugin.getEconomyService().getBalance(offlinePlayer))
                    : "-";
        }
        // Every key below needs a player, so a null player renders as blank text.
        if (offlinePlayer == null) {
            return "";
        }
        // Null when the player belongs to no island, which the next two branches rely on.
        Island island = this.plugin.getIslandManager().getIslandOf(offlinePlayer.getUniqueId());
        if (params.equals("has_island")) {
            return this.plugin.getMessages().line(island != null ? "scoreboard.has-island-yes" : "scoreboard.has-island-no");
        }
        // For a player without an island every remaining key, including unknown ones, renders as
        // an empty string rather than reaching the switch's null default.
        if (island == null) {
            return "";
        }
        return switch (params) {
            case "island_owner" -> offlineName(island.getOwner());
            case "island_role" -> roleName(island, offlinePlayer);
            // The level is not stored; it is derived from the island's points by the configured
            // level table on each request.
            case "island_level" -> String.valueOf(this.plugin.getConfigManager().getIslandLevelConfig().levelFor(island.getPoints()));
            case "island_points" -> String.valueOf(island.getPoints());
            // Adds one to the member list size for the owner, so two listed members display as
            // "3".
            case "island_members" -> String.valueOf(1 + island.getMembers().size());
            case "island_max_members" -> String.valueOf(island.getMaxMembers());
            case "island_radius" -> String.valueOf(island.getRadius());
            // Uses the economy's currency formatting when it is available, otherwise the raw
            // double text, e.g. "1500.0".
            case "island_bank" -> this.plugin.getEconomyService().isAvailable()
                    ? this.plugin.getEconomyService().format(island.getBankBalance())
                    : String.valueOf(island.getBankBalance());
            case "island_generator_level" -> String.valueOf(island.getGeneratorLevel());
            // With no current prestige, the placeholder renders empty rather than failing.
            case "island_generator_name" -> {
                GeneratorPrestige prestige = this.plugin.getGeneratorService().currentPrestige(island);
                yield prestige != null ? this.plugin.getMessages().translate(prestige.displayName()) : "";
            }
            // Null marks the key as not handled by this expansion.
            default -> null;
        };
    }

    /**
     * The owner is checked first and gets a fixed message line; everyone else is resolved through
     * their stored role id, and "?" is shown when that id has no configured role.
     */
    private String roleName(Island island, OfflinePlayer player) {
        if (island.isOwner(player.getUniqueId())) {
            return this.plugin.getMessages().line("scoreboard.owner-role");
        }
        RoleDefinition role = this.plugin.getConfigManager().getRole(island.getRoleId(player.getUniqueId()));
        return role != null ? this.plugin.getMessages().translate(role.displayName()) : "?";
    }

    /**
     * Falls back to the first eight characters of the UUID when the server knows no name, e.g.
     * "123e4567" for "123e4567-e89b-…".
     */
    private String offlineName(UUID id) {
        OfflinePlayer offline = this.plugin.getServer().getOfflinePlayer(id);
        return offline.getName() != null ? offline.getName() : id.toString().substring(0, 8);
    }
}
